// The stand-in host's mail server: sends through angus-mail over SMTP at the configured host and port
// (none when the host setting is empty) and records what it sent in the model.
package standin;

import com.atlassian.confluence.mail.ConfluenceMailServerManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
public class SmtpMail implements ConfluenceMailServerManager, SMTPMailServer {
    private final Model model;
    private final HostConfig config;

    public SmtpMail(Model model, HostConfig config) {
        this.model = model;
        this.config = config;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return config.smtpHost() == null || config.smtpHost().isEmpty() ? null : this;
    }

    @Override
    public void send(Email email) throws MailException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", config.smtpHost());
        properties.put("mail.smtp.port", String.valueOf(config.smtpPort()));
        properties.put("mail.smtp.connectiontimeout", "5000");
        properties.put("mail.smtp.timeout", "5000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            // The sender is always wiki@ followed by the SMTP host, and the email's own from
            // address is never used, unlike atlassian-mail, which sends from that address when one
            // is set.
            message.setFrom(new InternetAddress("wiki@" + config.smtpHost()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo() == null ? "" : email.getTo()));
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(email.getCc() == null ? "" : email.getCc()));
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(email.getBcc() == null ? "" : email.getBcc()));
            if (email.getReplyTo() != null) message.setReplyTo(InternetAddress.parse(email.getReplyTo()));
            message.setSubject(email.getSubject(), "UTF-8");
            message.setContent(email.getBody(), email.getMimeType());
            Transport.send(message);
        } catch (MessagingException e) {
            throw new MailException("could not send mail: " + e.getMessage(), e);
        }
        model.sentMail.add(email);
    }
}
