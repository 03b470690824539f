// Stand-in for the host's API: sending mail failed.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message, Throwable cause) {
        super(message, cause);
    }
}
