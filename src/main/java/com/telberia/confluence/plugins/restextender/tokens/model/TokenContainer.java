/*
 * Holds the stored token list together with two settings flags, one for collecting usage details
 * and one for writing audit records, and both start as true. JAXB reads and writes the fields
 * directly because of field access, so the getters and setters are not needed for binding.
 */
package com.telberia.confluence.plugins.restextender.tokens.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class TokenContainer {
    @XmlElement
    ArrayList<Token> tokens;

    @XmlElement
    boolean collectUsageDetails = true;

    @XmlElement
    boolean addAuditRecord = true;

    /**
     * The list starts empty rather than null, so code that iterates a freshly built container sees
     * no tokens instead of failing.
     */
    public TokenContainer() {
        this.tokens = new ArrayList<Token>();
    }

    public void setTokens(ArrayList<Token> tokens) {
        this.tokens = tokens;
    }

    public ArrayList<Token> getTokens() {
        return this.tokens;
    }

    public boolean getCollectUsageDetails() {
        return this.collectUsageDetails;
    }

    public void setCollectUsageDetails(boolean collectUsageDetails) {
        this.collectUsageDetails = collectUsageDetails;
    }

    public boolean getAddAuditRecord() {
        return this.addAuditRecord;
    }

    public void setAddAuditRecord(boolean addAuditRecord) {
        this.addAuditRecord = addAuditRecord;
    }
}
