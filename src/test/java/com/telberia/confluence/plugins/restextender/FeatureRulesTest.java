/*
 * Exercises feature visibility, the source editor's conversion and the complexity badge over HTTP,
 * as admin, user and writer, against a host started with FeatureSettingsTest's seed. All tests in
 * the class share that one host. Each test that opens a feature closes it again, either in a
 * finally block or at its end, so the next test finds it closed. The base class puts the licence
 * and access mode back after each test.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules under the feature settings: who sees a feature, the source editor's refusals and errors, complexity levels. */
class FeatureRulesTest extends HostTestBase {

    @BeforeAll
    static void startWithSeed() throws Exception {
        // Seeds admin, user and writer, the writers group, and the pages Macro, Two, Three, Five
        // and Nested, which FeatureSettingsTest.id looks up by title.
        startHost(FeatureSettingsTest.SEED);
    }

    /**
     * Reads a feature's group list as admin; the assertions expect the groups in the order they
     * were added.
     */
    private static List<Object> groups(String feature) {
        return get(REST + "/" + feature + "/getGroups", "admin").json().getJSONArray("groups").toList();
    }

    @Test
    void groupListsAndAllowAllDecideWhoSeesEachFeature() {
        // Maps each feature's REST path segment to the flag its page data carries. Map.of has no
        // fixed iteration order, so each loop pass must stand on its own, which it does by
        // starting with disallowAll and ending with no groups.
        Map<String, String> flags = Map.of("sourceEditor", "isSourceEditorVisible", "complexity", "isComplexityAnalysisVisibleForUser",
                "notifyWatchers", "isNotifyWatchersVisibleForUser", "favoriteMacros", "isFavoriteMacrosVisibleForUser");
        JSONObject initial = pageData("user");
        // Before any change, only the favourite macros flag is true for a plain user.
        for (String flag : flags.values()) assertEquals(flag.equals("isFavoriteMacrosVisibleForUser"), initial.getBoolean(flag), flag);
        // A non-administrator changing groups gets a message body; its status is not checked.
        assertEquals("permission violation", post(REST + "/sourceEditor/addGroup/confluence-users", "user", null).json().getString("message"));

        for (Map.Entry<String, String> feature : flags.entrySet()) {
            String path = REST + "/" + feature.getKey();
            String flag = feature.getValue();
            post(path + "/disallowAll", "admin", null);
            assertFalse(pageData("user").getBoolean(flag), flag);

            // Adding writers shows the feature to writer but not to user, who is only in
            // confluence-users.
            post(path + "/addGroup/writers", "admin", null);
            assertFalse(pageData("user").getBoolean(flag), flag);
            assertTrue(pageData("writer").getBoolean(flag), flag);
            post(path + "/addGroup/confluence-users", "admin", null);
            assertEquals(List.of("writers", "confluence-users"), groups(feature.getKey()));
            assertTrue(pageData("user").getBoolean(flag), flag);

            post(path + "/removeGroup/confluence-users", "admin", null);
            assertEquals(List.of("writers"), groups(feature.getKey()));
            assertFalse(pageData("user").getBoolean(flag), flag);

            // allowAll opens the feature to user beyond the listed groups, and disallowAll takes
            // that back while writers is still listed.
            post(path + "/allowAll", "admin", null);
            assertTrue(pageData("user").getBoolean(flag), flag);
            post(path + "/disallowAll", "admin", null);
            assertFalse(pageData("user").getBoolean(flag), flag);
            post(path + "/removeGroup/writers", "admin", null);
            assertEquals(List.of(), groups(feature.getKey()));
            assertFalse(pageData("writer").getBoolean(flag), flag);
        }
        // Every feature ends the loop on disallowAll, yet the two configurations report it
        // differently: favourite macros by name, the source editor as an empty string.
        assertEquals("disallowAll", get(REST + "/favoriteMacros/configuration", "admin").json().getString("limitFavoriteMacros"));
        assertEquals("", get(REST + "/sourceEditor/configuration", "admin").json().getString("limitSourceCode"));
    }

    @Test
    void sourceEditorRefusesUsersOutsideItsGroupsAndUnknownPages() {
        // The page id is a seeded page, so in the 200 and 403 cases below only the caller and the
        // licence vary.
        String request = new JSONObject().put("pageId", String.valueOf(FeatureSettingsTest.id("Two")))
                .put("storageFormat", "<p>x</p>").put("editorFormat", "<p>x</p>").toString();
        post(REST + "/sourceEditor/addGroup/writers", "admin", null);
        try {
            // Without a licence, even a writer in the allowed group gets 403.
            assertEquals(403, post(REST + "/convert/toEditorFormat", "writer", request).status());
            license();
            assertEquals(200, post(REST + "/convert/toEditorFormat", "writer", request).status());
            assertEquals(403, post(REST + "/convert/toEditorFormat", "user", request).status());
            // admin is not in writers, so administrator rights alone don't open the source editor.
            assertEquals(403, post(REST + "/convert/toStorageFormat", "admin", request).status());

            // Copies the request with only the page id changed to one that no seeded content has.
            Reply unknown = post(REST + "/convert/toStorageFormat", "writer", new JSONObject(request).put("pageId", "999999").toString());
            assertEquals(404, unknown.status());
            assertEquals("We can't find that page", unknown.json().getString("reason"));
        } finally {
            // Restores the empty group list so other tests on this host find the source editor
            // closed.
            post(REST + "/sourceEditor/removeGroup/writers", "admin", null);
        }
    }

    @Test
    void malformedStorageFormatAnswers400WithLineAndColumn() {
        license();
        // allowAll lets the plain user in; page id 0 matches no seeded page, yet the reply is 400,
        // so the malformed body is what gets reported.
        post(REST + "/sourceEditor/allowAll", "admin", null);
        try {
            Reply reply = post(REST + "/convert/toEditorFormat", "user",
                    new JSONObject().put("pageId", "0").put("storageFormat", "<p>a&nbsp;b</p>@@br@@<p>c<br></p>").toString());
            assertEquals(400, reply.status());
            assertEquals(2, reply.json().getInt("lineNumber"));
            assertEquals(11, reply.json().getInt("columnNumber"));
            assertTrue(reply.json().getString("message").contains("\"br\""), reply.body());
        } finally {
            post(REST + "/sourceEditor/disallowAll", "admin", null);
        }
    }

    @Test
    void complexityBadgeLevelsFollowTheConfiguredLimits() {
        license();
        // The limits are strings, and the labels carry a quote and a @@br@@ marker to check how
        // the badge tooltip escapes them.
        JSONObject limits = new JSONObject().put("complexityFirstLevel", "Too \"much\"").put("complexitySecondLevel", "Busy@@br@@page")
                .put("complexityThirdLevel", "Fine").put("complexityThirdLevelLimit", "2").put("complexitySecondLevelLimit", "4")
                .put("excessiveNestedTags", "false");
        assertEquals(200, post(REST + "/complexity/configuration", "admin", limits.toString()).status());
        assertEquals("2", get(REST + "/complexity/configuration", "admin").json().getString("complexityThirdLevelLimit"));

        // Two has 2 tags and Three has 3; Five has one ul, two li and two p, so 5. With limits 2
        // and 4, Two rates Optimal with the third-level label, Three High with the second-level
        // label (marker turned into <br>), and Five Extreme with its quotes written as &#34;.
        assertTrue(badge("Two").endsWith("extender-tooltip=\"Fine\">Optimal</span>"), badge("Two"));
        assertTrue(badge("Three").endsWith("extender-tooltip=\"Busy<br>page\">High</span>"), badge("Three"));
        assertTrue(badge("Five").endsWith("extender-tooltip=\"Too &#34;much&#34;\">Extreme</span>"), badge("Five"));

        post(REST + "/complexity/configuration", "admin", limits.put("complexityThirdLevelLimit", "10")
                .put("complexitySecondLevelLimit", "20").put("excessiveNestedTags", "true").toString());
        // With limits 10 and 20, Five drops to Optimal. Nested's six spans, far under 10 tags,
        // still rate Extreme once excessiveNestedTags is on.
        assertTrue(badge("Five").endsWith(">Optimal</span>"), badge("Five"));
        assertTrue(badge("Nested").endsWith(">Extreme</span>"), badge("Nested"));

        // A non-numeric limit makes the next badge request answer status error with no badge.
        post(REST + "/complexity/configuration", "admin", limits.put("complexityThirdLevelLimit", "ten").toString());
        JSONObject error = get(REST + "/complexity/content/" + FeatureSettingsTest.id("Two"), "user").json();
        assertEquals("error", error.getString("status"));
        assertFalse(error.has("badge"));
    }

    private static String badge(String title) {
        return get(REST + "/complexity/content/" + FeatureSettingsTest.id(title), "user").json().getString("badge");
    }
}
