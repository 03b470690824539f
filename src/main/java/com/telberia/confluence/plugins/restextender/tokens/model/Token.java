/*
 * Holds one API token as a JAXB-bound bean whose fields map straight onto XML elements through
 * field access. The seven-argument constructor fills the label, author, user, token value, expiry
 * and limit, and stamps the creation date itself. ip, lastUsed and counter have no setters, so
 * they keep their defaults unless unmarshalling fills them. JAXB needs the no-argument constructor
 * to create instances when reading.
 */
package com.telberia.confluence.plugins.restextender.tokens.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * One stored API token, held in TokenContainer. Fields are bound directly, so renaming one changes
 * the stored XML element name. Usage details (ip, lastUsed, counter) are only read here.
 */
@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Token {
    @XmlElement
    String label;

    @XmlElement
    String authorKey;

    @XmlElement
    String user;

    @XmlElement
    String userKey;

    @XmlElement
    String token;

    @XmlElement
    Date validUntil;

    @XmlElement
    String limitTo;

    @XmlElement
    Date dateCreated;

    @XmlElement
    String ip;

    @XmlElement
    Date lastUsed;

    /**
     * A primitive int, so a token read without a counter element holds 0, not null.
     */
    @XmlElement
    int counter;

    public Token() {
    }

    /**
     * dateCreated comes from the clock at construction, not from a parameter, so two tokens built
     * from the same arguments still differ in it.
     */
    public Token(String label, String authorKey, String user, String userKey, String token, Date validUntil, String limitTo) {
        this.label = label;
        this.authorKey = authorKey;
        this.user = user;
        this.userKey = userKey;
        this.token = token;
        this.validUntil = validUntil;
        this.limitTo = limitTo;
        this.dateCreated = new Date();
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAuthorKey() {
        return this.authorKey;
    }

    public String getUser() {
        return this.user;
    }

    public String getUserKey() {
        return this.userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getToken() {
        return this.token;
    }

    public Date getValidUntil() {
        return this.validUntil;
    }

    public String getLimitTo() {
        return this.limitTo;
    }

    public void setLimitTo(String limitTo) {
        this.limitTo = limitTo;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public String getIp() {
        return this.ip;
    }

    public Date getLastUsed() {
        return this.lastUsed;
    }

    public int getCounter() {
        return this.counter;
    }
}
