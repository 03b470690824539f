/*
 * Tests the contactForm/sendMessage REST call end to end. A small SMTP listener runs on a loopback
 * port, and the host is started with that port so its mail goes to the listener. The test reads
 * back the recorded SMTP dialogue to check recipients, headers and body. Each listener accepts a
 * single connection, so a new one is armed before every send that should produce a mail. The
 * licence and permission refusals are checked first, while no listener is waiting.
 */
package com.telberia.confluence.plugins.restextender.contactForm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telberia.confluence.plugins.restextender.HostTestBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The contact form mails the administrators of a space through the host's SMTP server. */
class ContactFormTest extends HostTestBase {

    /** A one-message SMTP listener on a free loopback port: answers the dialogue and keeps what the client sent. */
    private static CompletableFuture<String> receiveOneMail(ServerSocket server) {
        // supplyAsync with no executor runs on the common pool, so the test thread can make the
        // REST call while this task blocks in accept().
        return CompletableFuture.supplyAsync(() -> {
            StringBuilder dialogue = new StringBuilder();
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                // An SMTP client waits for this greeting before it sends anything.
                out.print("220 test\r\n");
                out.flush();
                // While data is true, the lines are message body: they are recorded but get no
                // reply until the lone "." that ends the body.
                boolean data = false;
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Every line is kept, commands and body alike, so the assertions can search
                    // the envelope, the headers and the text.
                    dialogue.append(line).append('\n');
                    String reply = null;
                    if (data) {
                        if (line.equals(".")) {
                            data = false;
                            reply = "250 queued";
                        }
                    } else if (line.toUpperCase().startsWith("DATA")) {
                        data = true;
                        reply = "354 go on";
                    } else if (line.toUpperCase().startsWith("QUIT")) {
                        // Breaking out leaves the try block, and closing the writer there flushes
                        // this reply before the socket closes.
                        out.print("221 bye\r\n");
                        break;
                    } else {
                        // Every other command, such as EHLO, MAIL FROM or RCPT TO, is accepted
                        // with 250.
                        reply = "250 ok";
                    }
                    // A null reply means a body line, and body lines are not answered.
                    if (reply != null) out.print(reply + "\r\n");
                    out.flush();
                }
            } catch (Exception e) {
                // An error is written into the returned text instead of failing the future, so it
                // appears in the assertion messages.
                dialogue.append("error: ").append(e);
            }
            return dialogue.toString();
        });
    }

    private static String message(boolean skipConfluenceAdmins) {
        return new JSONObject().put("message", "Hello@@br@@from @@quot@@us@@quot@@").put("spaceKeys", "CT")
                .put("replyTo", "boss@example.com").put("title", "Maintenance tonight")
                .put("skipConfluenceAdmins", skipConfluenceAdmins).put("useBCC", false).toString();
    }

    @Test
    void theSpaceAdministratorsAreMailedWithOrWithoutTheSiteAdministrators() throws Exception {
        // Port 0 picks a free port, and the backlog of 1 suits a single client. The same server
        // socket serves both mails.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The host starts inside the test because it has to be given the listener's port.
            startHost(null, smtp.getLocalPort());
            // Before licensing, even the site administrator is refused.
            assertEquals("license is not valid", post(REST + "/contactForm/sendMessage", "admin", message(true)).json().getString("message"));
            license();
            // After licensing, ctadmin is still refused permission to send.
            assertEquals("permission violation", post(REST + "/contactForm/sendMessage", "ctadmin", message(true)).json().getString("message"));

            // The listener is armed before the post, so the host's connection is accepted.
            CompletableFuture<String> received = receiveOneMail(smtp);
            JSONObject sent = post(REST + "/contactForm/sendMessage", "admin", message(true)).json();
            assertEquals("success", sent.getString("status"));
            assertEquals("ctadmin@example.com", sent.getString("spaceAdminEmails"));
            // Waits at most 10 seconds; if no mail arrives, get throws a TimeoutException and the
            // test fails.
            String mail = received.get(10, TimeUnit.SECONDS);
            assertTrue(mail.contains("RCPT TO:<ctadmin@example.com>"), mail);
            assertTrue(mail.contains("Subject: Maintenance tonight"), mail);
            assertTrue(mail.contains("Reply-To: boss@example.com"), mail);
            // The body may be quoted-printable, so soft line breaks ("=" at the end of a line,
            // with the \r already stripped by readLine) and "=3D" are undone before searching. For
            // example, "Hello<br>fr=\nom" becomes "Hello<br>from".
            assertTrue(mail.replace("=\n", "").replace("=3D", "=").contains("Hello<br>from \"us\""), mail);

            received = receiveOneMail(smtp);
            sent = post(REST + "/contactForm/sendMessage", "admin", message(false)).json();
            // With skipConfluenceAdmins false, the site administrator's address is added after the
            // space administrator's, separated by a comma.
            assertEquals("ctadmin@example.com,admin@example.com", sent.getString("spaceAdminEmails"));
            assertTrue(received.get(10, TimeUnit.SECONDS).contains("RCPT TO:<admin@example.com>"));
        }
    }
}
