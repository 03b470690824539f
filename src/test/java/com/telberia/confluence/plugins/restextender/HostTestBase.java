package com.telberia.confluence.plugins.restextender;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.upm.api.license.entity.Contact;
import com.atlassian.upm.api.license.entity.Organization;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import standin.Host;
import standin.HostConfig;
import standin.NoLicense;

/**
 * Starts the stand-in host in-process on a free port, once per test class, and calls it over HTTP
 * as a user would. Seed users sign in with their name as password.
 */
public abstract class HostTestBase {
    protected static final String REST = "/rest/restextender/1.0";
    protected static Host host;

    /** The response of one call: status and body. */
    public record Reply(int status, String body) {
        public JSONObject json() {
            return new JSONObject(body);
        }
    }

    @BeforeAll
    static void startHost() throws Exception {
        startHost(null);
    }

    /** Starts the host with a seed of the test's own (null for the default seed). */
    protected static void startHost(String seedJson) throws Exception {
        // 2525 is the default SMTP port for tests that pass none.
        startHost(seedJson, 2525);
    }

    /** Starts the host with a seed of the test's own and its mail server at 127.0.0.1:smtpPort. */
    protected static void startHost(String seedJson, int smtpPort) throws Exception {
        // Any running host is stopped first, so a class can restart with its own seed. Each start
        // gets a new temporary home, so nothing carries over between starts.
        stopHost();
        Path home = Files.createTempDirectory("standin-home");
        String seedPath = null;
        if (seedJson != null) {
            seedPath = home.resolve("seed.json").toString();
            Files.writeString(Path.of(seedPath), seedJson);
        }
        // Port 0 leaves the choice to the host. Calls go through baseUrl, which reports the port
        // actually used.
        host = new Host(new HostConfig(0, seedPath, home.toFile(), "127.0.0.1", smtpPort));
        host.start();
    }

    /** Each test starts without a licence and in read-write mode. */
    @AfterEach
    void resetLicenceAndAccessMode() {
        // host is null when a start failed or the class has already stopped it.
        if (host == null) return;
        host.component(NoLicense.class).setLicenseForTestOnly(null);
        host.component(NoLicense.class).setDataCenterForTestOnly(false);
        host.component(AccessModeService.class).updateAccessMode(AccessMode.READ_WRITE);
    }

    @AfterAll
    static void stopHost() {
        if (host != null) host.stop();
        // Cleared so the reset after each test and a second stop both do nothing.
        host = null;
    }

    /** Gives the plug-in a licence through the stand-in's test-only call. */
    protected static void license() {
        // A licence that is not an evaluation and carries no error. Contacts are empty and the
        // organization is null.
        host.component(NoLicense.class).setLicenseForTestOnly(new PluginLicense() {
            @Override
            public boolean isEvaluation() {
                return false;
            }

            @Override
            public Iterable<Contact> getContacts() {
                return List.of();
            }

            @Override
            public Organization getOrganization() {
                return null;
            }

            @Override
            public Option<String> getError() {
                return Option.none();
            }
        });
    }

    /** A client keeping its own cookies, so a session lasts across its calls. */
    protected static HttpClient client() {
        // get, post, put and delete each build a new client, so no session outlives one call. Each
        // request authenticates on its own.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    protected static Reply get(String path, String user) {
        return call(client(), "GET", path, user, null, null);
    }

    protected static Reply post(String path, String user, String json) {
        return call(client(), "POST", path, user, json, "application/json");
    }

    protected static Reply put(String path, String user, String json) {
        return call(client(), "PUT", path, user, json, "application/json");
    }

    protected static Reply delete(String path, String user) {
        return call(client(), "DELETE", path, user, null, null);
    }

    /** One call; user null is anonymous. Paths starting with "/" are taken from the host's root. */
    protected static Reply call(HttpClient client, String method, String path, String user, String body, String contentType) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            // The password is the user name, matching how the seed users are set up.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) request.header("Content-Type", contentType);
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON the plug-in's DataProvider gives the host's page for the user. */
    protected static JSONObject pageData(String user) {
        // Takes the text from the end of the tag after the extender-data marker up to the next
        // </script> and parses it as JSON.
        String page = get("/", user).body();
        int start = page.indexOf('>', page.indexOf("extender-resources.extender-data")) + 1;
        return new JSONObject(page.substring(start, page.indexOf("</script>", start)));
    }
}
