// Stand-in for the host's API: the SMTP server mail is sent through.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

public interface SMTPMailServer {
    void send(Email email) throws MailException;
}
