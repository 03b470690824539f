// Stand-in for the host's API: the site's configured mail servers.
package com.atlassian.confluence.mail;

import com.atlassian.mail.server.SMTPMailServer;

public interface ConfluenceMailServerManager {
    /** Null when no SMTP server is configured. */
    SMTPMailServer getDefaultSMTPMailServer();
}
