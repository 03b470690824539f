/*
 * Opens the plugin's admin pages, the space and profile actions and the admin-menu search over
 * HTTP, checking who may see each. open sends one GET with optional Basic credentials and keeps
 * the Location header, and sendsToLogin checks that an anonymous request is redirected to
 * login.action with the full page URL as os_destination. The parameterized test covers five admin
 * servlets; the other tests cover the content options, space administrators and user tokens pages
 * and the webModuleDescriptors search, including how an item's description is read from the
 * descriptor XML.
 */
package com.telberia.confluence.plugins.restextender.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telberia.confluence.plugins.restextender.HostTestBase;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Element;

import standin.Descriptor;
import standin.Model;

/** The admin pages, the space and profile actions, and the admin-menu search, over HTTP. */
class AdminPagesTest extends HostTestBase {

    /** One GET without following redirects: status, body and Location. */
    record Page(int status, String body, String location) {
    }

    /**
     * Each user's password is their own name, so admin signs in as admin:admin encoded in Base64;
     * a null user sends no Authorization header.
     */
    static Page open(String path, String user) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.baseUrl() + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        try {
            HttpResponse<String> response = client().send(request.build(), HttpResponse.BodyHandlers.ofString());
            // location is null when the response carries no Location header.
            return new Page(response.statusCode(), response.body(), response.headers().firstValue("Location").orElse(null));
        } catch (IOException | InterruptedException e) {
            // Send failures are rethrown unchecked, so the tests calling open need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** An anonymous visitor is sent to the host's sign-in, which brings them back to the page. */
    static void sendsToLogin(String path) {
        Page page = open(path, null);
        assertEquals(302, page.status());
        // The destination is the full page URL encoded as one query value, so its colon and
        // slashes appear as %3A and %2F.
        assertEquals(host.baseUrl() + "/login.action?os_destination=" + URLEncoder.encode(host.baseUrl() + path, StandardCharsets.UTF_8), page.location());
    }

    @ParameterizedTest
    @CsvSource({
            "/plugins/servlet/extender/complexity, /complexity/addGroup/confluence-users",
            "/plugins/servlet/extender/favorite-macros, /favoriteMacros/addGroup/confluence-users",
            "/plugins/servlet/extender/notify-watchers, Now: save.",
            "/plugins/servlet/extender/source-editor, /sourceEditor/addGroup/confluence-users",
            "/plugins/servlet/extender/license, No licence is installed"})
    void adminPagesShowToAdministratorsOnly(String path, String shown) {
        // Each page is opened as admin without license() having been called, so every body must
        // also show the licence warning.
        Page page = open(path, "admin");
        assertEquals(200, page.status());
        assertTrue(page.body().contains(shown), page.body());
        // settings change through POST buttons, never through links
        assertFalse(page.body().matches("(?s).*href=\"[^\"]*/(allowAll|disallowAll|addGroup|removeGroup|set|reset)\\b.*"), page.body());
        assertTrue(page.body().contains("licence is not valid"), page.body());
        sendsToLogin(path);
        // A signed-in non-administrator is redirected to the base URL rather than to the sign-in
        // page.
        assertEquals(host.baseUrl(), open(path, "user").location());
    }

    @Test
    void sourceEditorPageOffersNoConversion() {
        String body = open("/plugins/servlet/extender/source-editor", "admin").body();
        assertFalse(body.contains("/convert/"), body);
    }

    @Test
    void licencePageShowsTheInstalledLicence() {
        license();
        String body = open("/plugins/servlet/extender/license", "admin").body();
        // After license() the licence page shows the licence details and no longer carries the
        // warning every admin page shows without a licence.
        assertTrue(body.contains("Evaluation: false."), body);
        assertTrue(!body.contains("licence is not valid"), body);
    }

    @Test
    void contentOptionsForSpaceAdministratorsOthersToTheReorderPage() {
        long id = host.component(Model.class).space("DS").getId();
        String path = "/plugins/servlet/extender/content-options?spaceId=" + id;
        Page page = open(path, "admin");
        assertEquals(200, page.status());
        // The link to the space's content tools is matched with its closing quote, so a longer id
        // beginning with the same digits would not match.
        assertTrue(page.body().contains("/content/tools/space/" + id + "\""), page.body());
        sendsToLogin(path);
        // user is sent to the reorder pages action keyed by DS, the key found from the id; a space
        // id that is not a number sends even admin to the base URL.
        assertEquals(host.baseUrl() + "/pages/reorderpages.action?key=DS", open(path, "user").location());
        assertEquals(host.baseUrl(), open("/plugins/servlet/extender/content-options?spaceId=x", "admin").location());
    }

    @Test
    void spaceAdministratorsActionShowsTheSpace() {
        String path = "/plugins/extender/space-administrators.action?key=DS";
        Page page = open(path, "admin");
        assertEquals(200, page.status());
        assertTrue(page.body().contains("Space administrators of Demonstration Space (DS)"), page.body());
        // The page reads the space's SETSPACEPERMISSIONS actors through the permission endpoint.
        assertTrue(page.body().contains("permission/space/DS/getSpacePermissionActors/SETSPACEPERMISSIONS"), page.body());
        sendsToLogin(path);
    }

    @Test
    void userTokensProfilePageShowsTheSignedInUser() {
        String path = "/plugins/extender/user-tokens.action";
        // Opened as user rather than admin: the heading names that user's full name, and the page
        // script calls the tokenTools endpoints.
        Page page = open(path, "user");
        assertEquals(200, page.status());
        assertTrue(page.body().contains("API tokens of Ordinary User"), page.body());
        assertTrue(page.body().contains(host.baseUrl() + "/rest/restextender/1.0/tokenTools/get"), page.body());
        assertTrue(page.body().contains("'/tokenTools/edit', JSON.stringify({token: value('token'), label: value('newLabel')})"), page.body());
        assertTrue(page.body().contains("'/tokenTools/delete', JSON.stringify({token: value('token')})"), page.body());
        sendsToLogin(path);
    }

    @Test
    void adminMenuSearchFindsThePluginsAdminPages() {
        // The search endpoint refuses admin for the license before license() is called, and
        // refuses user for permission after it.
        assertEquals("license is not valid", get(REST + "/webModuleDescriptors/all", "admin").json().getString("message"));
        license();
        assertEquals("permission violation", get(REST + "/webModuleDescriptors/all", "user").json().getString("message"));

        JSONArray sections = get(REST + "/webModuleDescriptors/all", "admin").json().getJSONArray("sections");
        assertEquals(1, sections.length());
        JSONObject section = sections.getJSONObject(0);
        assertEquals("REST API Extender", section.getString("name"));
        assertEquals("com.telberia.confluence.plugins.restapi-extender:extender-admin-section", section.getString("completeKey"));
        // The plugin's admin section holds five items, with the complexity page first.
        assertEquals(5, section.getJSONArray("items").length());
        assertEquals("extender-complexity-wi", section.getJSONArray("items").getJSONObject(0).getString("key"));

        // Text absent from the item name still matches: "pages in storage" finds only the source
        // editor.
        JSONArray found = get(REST + "/webModuleDescriptors/all?search=pages%20in%20storage", "admin").json()
                .getJSONArray("sections").getJSONObject(0).getJSONArray("items");
        assertEquals(1, found.length());
        assertEquals("Source editor", found.getJSONObject(0).getString("name"));
        assertEquals("/plugins/servlet/extender/source-editor", found.getJSONObject(0).getString("link"));
        // When no item matches, the section itself is left out, so sections is empty.
        assertEquals(0, get(REST + "/webModuleDescriptors/all?search=nothing-like-this", "admin").json().getJSONArray("sections").length());

        // an item with a plain description and no description key keeps its description
        Element description = (Element) host.component(Descriptor.class).module("extender-license-wi").element()
                .getElementsByTagName("description").item(0);
        // The descriptor's XML element is changed in place, so the next search reads the plain
        // text in place of a keyed description.
        description.removeAttribute("key");
        description.setTextContent("Shows the installed licence");
        assertEquals("Shows the installed licence", get(REST + "/webModuleDescriptors/all?search=installed%20licence", "admin").json()
                .getJSONArray("sections").getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("description"));
    }
}
