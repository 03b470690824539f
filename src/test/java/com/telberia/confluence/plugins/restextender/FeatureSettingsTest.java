/*
 * Checks the notify-watchers, complexity, source-editor conversion and favourite-macro endpoints
 * over HTTP, against a host seeded with one space whose page bodies are sized for the complexity
 * levels. FeatureRulesTest reuses SEED and id(), so changing a page title or body here changes the
 * lookups and tag counts asserted there. Tests in the class share one host, and after each one the
 * licence and access mode go back to unlicensed and read-write.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Model;

/** Feature settings: notify watchers, page complexity, source editor and format conversion, favourite macros. */
class FeatureSettingsTest extends HostTestBase {
    /**
     * A storage-format body holding a non-breaking space entity, an info macro with a title
     * parameter and a rich-text body, and a link to the page Two; the conversion test sends it in
     * both directions.
     */
    static final String MACRO = "<p>a&nbsp;b</p><ac:structured-macro ac:name=\"info\" ac:schema-version=\"1\">"
            + "<ac:parameter ac:name=\"title\">Note</ac:parameter><ac:rich-text-body><p>See <ac:link><ri:page ri:content-title=\"Two\"/></ac:link></p>"
            + "</ac:rich-text-body></ac:structured-macro>";
    /**
     * writer is the only member of writers and admin the only administrator; each signs in with
     * their own name as password. MACRO goes through JSONObject.quote, which escapes its quotes so
     * it sits in the JSON as a string literal.
     */
    static final String SEED = """
            {"groups": ["confluence-administrators", "confluence-users", "writers"],
             "users": [
               {"name": "admin", "password": "admin", "groups": ["confluence-administrators", "confluence-users"]},
               {"name": "user", "password": "user", "groups": ["confluence-users"]},
               {"name": "writer", "password": "writer", "groups": ["confluence-users", "writers"]}],
             "globalPermissions": [
               {"type": "USECONFLUENCE", "group": "confluence-users"},
               {"type": "ADMINISTRATECONFLUENCE", "group": "confluence-administrators"}],
             "spaces": [{"key": "FS", "name": "Feature settings", "creator": "admin",
               "permissions": [{"type": "VIEWSPACE", "group": "confluence-users"}, {"type": "EDITSPACE", "group": "confluence-users"}],
               "pages": [
                 {"title": "Macro", "creator": "admin", "body": %s},
                 {"title": "Two", "creator": "admin", "body": "<p>x</p><p>y</p>"},
                 {"title": "Three", "creator": "admin", "body": "<p>x</p><p>y</p><p>z</p>"},
                 {"title": "Five", "creator": "admin", "body": "<ul><li>a</li><li>b</li></ul><p>x</p><p>y</p>"},
                 {"title": "Nested", "creator": "admin", "body": "<span><span><span><span><span><span>x</span></span></span></span></span></span>"}]}]}
            """.formatted(JSONObject.quote(MACRO));

    @BeforeAll
    static void startWithSeed() throws Exception {
        startHost(SEED);
    }

    /**
     * Finds content by title in the host's model and returns its id. orElseThrow raises
     * NoSuchElementException when no title matches; with duplicate titles, whichever the map's
     * values yield first wins.
     */
    static long id(String title) {
        return host.component(Model.class).contents.values().stream()
                .filter(content -> title.equals(content.getTitle())).findFirst().map(ContentEntityObject::getId).orElseThrow();
    }

    @Test
    void notifyWatchersConfigurationAndTheButtonText() {
        // saveAndNotify and allowAll are both set before the read, so the admin reply shows both;
        // only admin's reply carries limitNotifyWatchers.
        assertEquals(200, post(REST + "/notifyWatchers/set/saveAndNotify", "admin", null).status());
        post(REST + "/notifyWatchers/allowAll", "admin", null);
        JSONObject admin = get(REST + "/notifyWatchers/configuration", "admin").json();
        assertEquals("saveAndNotify", admin.getString("primaryButton"));
        assertEquals("allowAll", admin.getString("limitNotifyWatchers"));
        assertEquals("Notify", admin.getString("notifyText"));
        assertEquals("en", admin.getString("userLang"));

        // Setting user's locale property to es switches user's reply to the text Notify watchers,
        // with notifyTextType i18key.
        host.component(Model.class).userRecord("user").properties.put("confluence.user.locale", "es");
        JSONObject user = get(REST + "/notifyWatchers/configuration", "user").json();
        assertEquals("Notify watchers", user.getString("notifyText"));
        assertEquals("i18key", user.getString("notifyTextType"));
        assertFalse(user.has("limitNotifyWatchers"));
        // The primary button is one setting for all: admin changes it and user reads the new
        // value.
        post(REST + "/notifyWatchers/set/save", "admin", null);
        assertEquals("save", get(REST + "/notifyWatchers/configuration", "user").json().getString("primaryButton"));
    }

    @Test
    void complexityBadgeForAPageBehindTheLicence() {
        long two = id("Two");
        // Without a licence, the badge call answers with a message instead of a badge.
        assertEquals("license is not valid", get(REST + "/complexity/content/" + two, "user").json().getString("message"));

        license();
        // A plain user asking for showDetails still gets no tags, whereas admin with showDetails
        // and showContent gets the tag counts, the storage format and the configuration.
        JSONObject badge = get(REST + "/complexity/content/" + two + "?showDetails=true", "user").json();
        assertEquals("done", badge.getString("status"));
        assertEquals("page", badge.getString("contentType"));
        assertTrue(badge.getString("badge").endsWith("\">Optimal</span>"), badge.toString());
        assertFalse(badge.has("tags"));

        JSONObject details = get(REST + "/complexity/content/" + two + "?showDetails=true&showContent=true", "admin").json();
        // Two's body has two p elements, so p counts 2 and all counts 2; 10000 is the third-level
        // limit in this class's host, where no complexity configuration is saved.
        assertEquals(Map.of("all", 2, "p", 2), details.getJSONObject("tags").toMap());
        assertEquals("<p>x</p><p>y</p>", details.getString("storageFormat"));
        assertEquals("10000", details.getJSONObject("configuration").getString("complexityThirdLevelLimit"));
        // An unknown content id answers a message that names the id.
        assertEquals("content with id '999999' does not exist", get(REST + "/complexity/content/999999", "user").json().getString("message"));
    }

    @Test
    void sourceEditorConvertsStorageToEditorFormatAndBack() {
        license();
        // Only writers may use the source editor here, so the conversions below are made as
        // writer.
        post(REST + "/sourceEditor/addGroup/writers", "admin", null);
        assertEquals(List.of("writers"), get(REST + "/sourceEditor/getGroups", "admin").json().getJSONArray("groups").toList());

        String page = String.valueOf(id("Macro"));
        Reply editor = post(REST + "/convert/toEditorFormat", "writer",
                new JSONObject().put("pageId", page).put("storageFormat", MACRO).toString());
        assertEquals(200, editor.status(), editor.body());
        String editorFormat = editor.json().getString("content");
        // The editor format keeps the plain paragraph as it is and turns the macro into host
        // markup, leaving no ac: elements.
        assertTrue(editorFormat.startsWith("<p>a&nbsp;b</p><span class=\"standin-host-markup\""), editorFormat);
        assertFalse(editorFormat.contains("<ac:"), editorFormat);

        Reply storage = post(REST + "/convert/toStorageFormat", "writer",
                new JSONObject().put("pageId", page).put("editorFormat", editorFormat).toString());
        assertEquals(200, storage.status(), storage.body());
        // The way back gives the macro as indented, line-broken storage format, so the check
        // matches that layout rather than MACRO's single line; the page link is checked on its
        // own.
        assertTrue(storage.json().getString("content").contains("""
                <ac:structured-macro ac:name="info" ac:schema-version="1">
                  <ac:parameter ac:name="title">Note</ac:parameter>
                  <ac:rich-text-body>
                    <p>See <ac:link>
                """), storage.body());
        assertTrue(storage.json().getString("content").contains("<ri:page ri:content-title=\"Two\"/>"), storage.body());
    }

    @Test
    void favouriteMacrosOfTheCurrentUser() {
        assertEquals("license is not valid", get(REST + "/favoriteMacros/get", "user").json().getString("message"));
        license();
        // Adding code twice leaves one entry, and the list keeps the order of adding: info, then
        // code.
        put(REST + "/favoriteMacros/add", "user", "{\"macros\":[{\"macroName\":\"info\"}]}");
        put(REST + "/favoriteMacros/add", "user", "{\"macros\":[{\"macroName\":\"code\"}]}");
        put(REST + "/favoriteMacros/add", "user", "{\"macros\":[{\"macroName\":\"code\"}]}");
        assertEquals("[{\"macroName\":\"info\"},{\"macroName\":\"code\"}]", get(REST + "/favoriteMacros/get", "user").json().getJSONArray("macros").toString());
        // Favourites are per user, so writer's list stays empty.
        assertEquals(0, get(REST + "/favoriteMacros/get", "writer").json().getJSONArray("macros").length());

        // call is used directly because delete() sends no body, while remove takes the macros to
        // drop as a JSON body.
        call(client(), "DELETE", REST + "/favoriteMacros/remove", "user", "{\"macros\":[{\"macroName\":\"info\"}]}", "application/json");
        assertEquals("[{\"macroName\":\"code\"}]", get(REST + "/favoriteMacros/get", "user").json().getJSONArray("macros").toString());
        // reset empties the list, and the configuration stays allowAll because no setting was
        // saved.
        post(REST + "/favoriteMacros/reset", "user", null);
        assertEquals(0, get(REST + "/favoriteMacros/get", "user").json().getJSONArray("macros").length());
        assertEquals("allowAll", get(REST + "/favoriteMacros/configuration", "admin").json().getString("limitFavoriteMacros"));
    }
}
