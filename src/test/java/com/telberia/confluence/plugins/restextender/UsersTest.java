/*
 * Tests the user endpoints: look-ups, creation with mail, renaming, details, activation, deletion,
 * properties, failed sign-ins, avatars and refusals. Before the host starts, a loopback SMTP
 * listener on a free port is opened and its port handed to startHost, so mail sent on user
 * creation collects in the shared mail buffer. signIn reports only the status of a
 * Basic-authenticated call, key and preview look users up as admin, and names flattens a user list
 * into one string. The fixture users admin, siteadmin, sysadmin, user and former are shared; the
 * sysadmin name and the access mode are set back after changing.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Model;

/** Users: look-ups, lifecycle, properties, login security, avatars, and the rules they rest on. */
class UsersTest extends HostTestBase {
    /**
     * A StringBuffer because the listener thread appends while test threads read it.
     */
    private static final StringBuffer mail = new StringBuffer();
    private static ServerSocket smtp;

    /** The host sends its mail to a one-connection-at-a-time SMTP listener of this test. */
    @BeforeAll
    static void startHostWithMail() throws Exception {
        // Port 0 takes a free port; backlog 5, bound to loopback only.
        smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            // Serves one connection at a time until the socket is closed: a 220 greeting, then 250
            // for every line and 221 for QUIT; after DATA the lines up to a lone "." are appended
            // to mail.
            while (!smtp.isClosed()) {
                try (Socket socket = smtp.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                     PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                    out.print("220 test\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("DATA")) {
                            out.print("354 go\r\n");
                            out.flush();
                            while (!(line = in.readLine()).equals(".")) mail.append(line).append('\n');
                        }
                        out.print(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                        out.flush();
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // Daemon so the thread, blocked in accept, does not keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
        startHost(null, smtp.getLocalPort());
    }

    @AfterAll
    static void stopMail() throws Exception {
        // Closing makes accept throw, which ends the listener loop.
        smtp.close();
    }

    /** A call as the user with the given password. */
    private static int signIn(String user, String password) {
        // Sends Basic credentials straight to currentUser and returns only the status: 200 when
        // accepted and 401 when refused in the tests below; checked exceptions are wrapped
        // unchecked.
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.baseUrl() + REST + "/session/currentUser"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
                .build();
        try {
            return client().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String user) {
        return get(REST + "/user/getUserDetails/" + user, "admin").json().getString("key");
    }

    private static JSONObject preview(String user) {
        return get(REST + "/user/" + key(user) + "/preview", "admin").json();
    }

    /**
     * Names are joined with one space and trimmed; an empty list gives "".
     */
    private static String names(Reply reply) {
        StringBuilder names = new StringBuilder();
        reply.json().getJSONArray("users").forEach(u -> names.append(((JSONObject) u).getString("name")).append(' '));
        return names.toString().trim();
    }

    @Test
    void usersAreLookedUp() {
        license();
        JSONObject details = get(REST + "/user/getUserDetails/siteadmin", "admin").json();
        assertEquals("Site Administrator", details.getString("fullName"));
        assertTrue(details.getBoolean("hasAccessToUseConfluence"));

        JSONObject preview = preview("siteadmin");
        assertEquals("siteadmin", preview.getString("userName"));
        assertEquals("Confluence Internal Directory (Id: 1)", preview.getString("directory"));
        // twoStepVerification is markup, so the state is matched with its surrounding angle
        // brackets.
        assertTrue(preview.getString("twoStepVerification").contains(">enrolled<"));
        assertTrue(preview("user").getString("twoStepVerification").contains(">not enrolled<"));
        assertTrue(preview("user").getString("userHasConfluenceAccess").contains("check.png"));
        assertTrue(preview("former").getString("userHasConfluenceAccess").contains("forbidden.png"));

        assertEquals("former", names(get(REST + "/user/getInactiveUsers", "admin")));
        // Padded with spaces so contains(" user ") matches a whole name only, not part of another.
        String withAccess = " " + names(get(REST + "/user/getUsersWithConfluenceAccess", "admin")) + " ";
        assertTrue(withAccess.contains(" user ") && !withAccess.contains(" former "));
        // Only sysadmin is returned for the upper-case part YSADM, and showBasicDetails=true adds
        // its email.
        Reply found = get(REST + "/user/getAllUsers?username=YSADM&email=nobody&showBasicDetails=true", "admin");
        assertEquals("sysadmin", names(found));
        assertEquals("sysadmin@example.com", found.json().getJSONArray("users").getJSONObject(0).getString("email"));
    }

    @Test
    void userIsCreatedMailedRenamedChangedDeactivatedAndDeleted() {
        license();
        // sendMail true makes the host send the welcome mail through the listener; mailStatus
        // reports it and the buffer holds its subject.
        Reply created = put(REST + "/user/add", "admin", "{\"name\":\"newcomer\",\"fullName\":\"New Comer\","
                + "\"email\":\"newcomer@example.com\",\"password\":\"secret\",\"sendMail\":true}");
        assertEquals("User newcomer (New Comer) was created", created.json().getString("message"));
        assertEquals("successfully sent", created.json().getString("mailStatus"));
        assertTrue(mail.toString().contains("Subject: Your account has been successfully created"));
        assertEquals(200, signIn("newcomer", "secret"));
        assertTrue(get(REST + "/group/getUsers/confluence-users", "admin").body().contains("\"newcomer\""));

        assertEquals("User name 'newcomer' was changed into 'renamed'",
                post(REST + "/user/rename/newcomer", "admin", "{\"name\":\"renamed\"}").json().getString("message"));
        post(REST + "/user/changeDetails/renamed", "admin", "{\"fullName\":\"Re Named\",\"email\":\"re@example.com\",\"password\":\"other\"}");
        JSONObject details = get(REST + "/user/getUserDetails/renamed", "admin").json();
        assertEquals("Re Named", details.getString("fullName"));
        assertEquals("re@example.com", details.getString("email"));
        assertEquals(200, signIn("renamed", "other"));

        // Deactivation adds renamed after former among inactive users and makes sign-in answer
        // 401; activation removes it again.
        post(REST + "/user/deactivate/renamed", "admin", "");
        assertEquals("former renamed", names(get(REST + "/user/getInactiveUsers", "admin")));
        assertEquals(401, signIn("renamed", "other"));
        post(REST + "/user/activate/renamed", "admin", "");
        assertEquals("former", names(get(REST + "/user/getInactiveUsers", "admin")));

        // After deletion the name no longer resolves.
        assertEquals("User 'renamed (Re Named)' was deleted", delete(REST + "/user/delete/renamed", "admin").json().getString("message"));
        assertEquals("user 'renamed' not found", get(REST + "/user/getUserDetails/renamed", "admin").json().getString("message"));
    }

    @Test
    void propertiesAndAboutMeAreSetAndRead() {
        license();
        put(REST + "/user/property/user/phone", "admin", "{\"value\":\"555-0100\"}");
        assertEquals("555-0100", get(REST + "/user/property/user/phone", "admin").json().getString("value"));
        // Last modification set to the epoch so a later time after the aboutMe write shows it was
        // saved through PersonalInformationManager.
        PersonalInformation aboutMe = host.component(PersonalInformationManager.class).getOrCreatePersonalInformation(host.component(Model.class).user("user"));
        aboutMe.setLastModificationDate(new Date(0));
        put(REST + "/user/property/user/aboutMe", "admin", "{\"value\":\"<p>Writes the docs.</p>\"}");
        assertEquals("<p>Writes the docs.</p>", get(REST + "/user/property/user/aboutMe", "admin").json().getString("value"));
        assertTrue(aboutMe.getLastModificationDate().getTime() > 0, "saved through the manager");
        // A property never set reads as an empty string.
        assertEquals("", get(REST + "/user/property/user/location", "admin").json().getString("value"));
    }

    @Test
    void failedSignInsAreCountedAndReset() {
        license();
        // Three wrong passwords raise the current count to 3 and require the elevated check;
        // clearing the captcha resets the current count but keeps the total at 3.
        for (int i = 0; i < 3; i++) assertEquals(401, signIn("user", "wrong"));
        JSONObject preview = preview("user");
        assertEquals(3, preview.getInt("currentFailedLoginCount"));
        assertTrue(preview.getBoolean("isElevatedSecurityCheckRequired"));
        assertEquals("done", delete(REST + "/user/captcha/user", "admin").json().getString("message"));
        preview = preview("user");
        assertEquals(0, preview.getInt("currentFailedLoginCount"));
        assertEquals(3, preview.getInt("totalFailedLoginCount"));
        // A user may clear their own captcha but not admin's.
        assertEquals("permission violation", delete(REST + "/user/captcha/admin", "user").json().getString("message"));
        assertEquals("done", delete(REST + "/user/captcha/user", "user").json().getString("message"));

        // One more failed sign-in, then resetFailedLoginCount by user key brings the current count
        // back to 0.
        signIn("user", "wrong");
        assertEquals(200, post(REST + "/userSessions/resetFailedLoginCount", "admin", "{\"userKey\":\"" + key("user") + "\"}").status());
        assertEquals(0, preview("user").getInt("currentFailedLoginCount"));
        assertEquals(200, post(REST + "/userSessions/wsActivate", "admin", "").status());
    }

    @Test
    void avatarIsUploadedAndReadAsBase64() {
        license();
        String boundary = "b0undary";
        // A multipart body with one part named "file"; it is read back as a jpeg data URI of the
        // same bytes although sent as png.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\n"
                + "Content-Type: image/png\r\n\r\nfirst picture\r\n--" + boundary + "--\r\n";
        Reply uploaded = call(client(), "PUT", REST + "/avatar/image/user", "admin", body, "multipart/form-data; boundary=" + boundary);
        assertEquals("avatar changed", uploaded.json().getString("message"));
        assertEquals("data:image/jpeg;base64," + b64("first picture"), get(REST + "/avatar/base64/user", "admin").json().getString("string"));

        // The base64 PUT replaces the picture the same way; a user without an avatar reads an
        // empty string.
        put(REST + "/avatar/base64/user", "admin", "{\"string\":\"data:image/png;base64," + b64("second picture") + "\"}");
        assertEquals("data:image/jpeg;base64," + b64("second picture"), get(REST + "/avatar/base64/user", "admin").json().getString("string"));
        assertEquals("", get(REST + "/avatar/base64/siteadmin", "admin").json().getString("string"));
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void nonAdministratorsAreRefused() {
        license();
        // Eight requests as an ordinary user across users, sessions, groups, directories and
        // avatars, each refused with the same message.
        for (Reply reply : new Reply[] {
                get(REST + "/user/getAllUsers", "user"),
                put(REST + "/user/add", "user", "{\"name\":\"x\",\"fullName\":\"X\",\"email\":\"x@example.com\"}"),
                post(REST + "/user/deactivate/admin", "user", ""),
                post(REST + "/userSessions/wsActivate", "user", ""),
                put(REST + "/avatar/base64/admin", "user", "{\"string\":\"\"}"),
                post(REST + "/group/addGroups", "user", "{\"groups\":[\"mine\"]}"),
                get(REST + "/userDirectories/all", "user"),
                post(REST + "/session/validate", "user", "{\"toUser\":\"" + key("admin") + "\"}")}) {
            assertEquals("permission violation", reply.json().getString("message"));
        }
        // The refused add left no user x behind.
        assertEquals("user 'x' not found", get(REST + "/user/getUserDetails/x", "admin").json().getString("message"));
    }

    @Test
    void systemAdministratorsAreProtectedFromOtherAdministrators() {
        license();
        // siteadmin cannot change, deactivate or delete sysadmin, nor create a user in
        // system-administrators; admin can change sysadmin, and the last call restores the name.
        assertEquals("permission violation", post(REST + "/user/changeDetails/sysadmin", "siteadmin", "{\"fullName\":\"Taken Over\"}").json().getString("message"));
        assertEquals("permission violation", post(REST + "/user/deactivate/sysadmin", "siteadmin", "").json().getString("message"));
        assertEquals("permission violation", delete(REST + "/user/delete/sysadmin", "siteadmin").json().getString("message"));
        assertEquals("System Administrator", get(REST + "/user/getUserDetails/sysadmin", "admin").json().getString("fullName"));
        assertEquals("permission violation", put(REST + "/user/add", "siteadmin", "{\"name\":\"mole\",\"fullName\":\"Mole\","
                + "\"email\":\"mole@example.com\",\"groups\":[\"system-administrators\"]}").json().getString("message"));
        assertEquals("user 'mole' not found", get(REST + "/user/getUserDetails/mole", "admin").json().getString("message"));

        assertEquals("User sysadmin (Sys Admin) was changed",
                post(REST + "/user/changeDetails/sysadmin", "admin", "{\"fullName\":\"Sys Admin\"}").json().getString("message"));
        post(REST + "/user/changeDetails/sysadmin", "admin", "{\"fullName\":\"System Administrator\"}");
    }

    @Test
    void writesAreRefusedInReadOnlyMode() {
        license();
        // Writes in READ_ONLY mode answer the same message; after READ_WRITE is back, the refused
        // add is shown to have created no user.
        host.component(AccessModeService.class).updateAccessMode(AccessMode.READ_ONLY);
        for (Reply reply : new Reply[] {
                put(REST + "/user/add", "admin", "{\"name\":\"late\",\"fullName\":\"Late\",\"email\":\"late@example.com\"}"),
                put(REST + "/user/property/user/phone", "admin", "{\"value\":\"1\"}"),
                put(REST + "/avatar/base64/user", "admin", "{\"string\":\"" + b64("x") + "\"}"),
                post(REST + "/group/addUsers/confluence-users", "admin", "{\"users\":[\"former\"]}")}) {
            assertEquals("READ_ONLY mode is enabled", reply.json().getString("message"));
        }
        host.component(AccessModeService.class).updateAccessMode(AccessMode.READ_WRITE);
        assertEquals("user 'late' not found", get(REST + "/user/getUserDetails/late", "admin").json().getString("message"));
    }
}
