// Stand-in for the host's API: an e-mail to send.
package com.atlassian.mail;

/**
 * Holds one mail's recipients, subject, body, MIME type and reply address; given only a recipient,
 * cc and bcc are empty strings.
 */
public class Email {
    private final String to;
    private final String cc;
    private String bcc;
    private String subject;
    private String body;
    private String mimeType = "text/plain";
    private String replyTo;

    public Email(String to) {
        this(to, "", "");
    }

    public Email(String to, String cc, String bcc) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }
}
