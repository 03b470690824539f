/*
 * Exercises the space endpoints of the REST extension against a running host, calling them as the
 * users admin, spaceadmin and user. Each test calls license() first, then checks the effects both
 * in the JSON replies and directly in the host's Model component, which holds the spaces, contents
 * and index. The helpers content, awaitDone and message are shared: a background task is started,
 * polled until its status reads "done", and its effect is then read from the model. Some tests
 * change shared state (archive status, access mode, plugin settings, a configuration switch) and
 * set it back, some in finally blocks, so later tests start from the same data.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Model;

/** Space tools: find and replace, shortcuts, creator, status, key, reports, and the rules they share. */
class SpacesTest extends HostTestBase {
    /**
     * SPACE is the base of every space path used here; STATUS is the status-change endpoint that
     * the archive, rights and read-only tests all call.
     */
    private static final String SPACE = REST + "/space";
    private static final String STATUS = SPACE + "/changeSpaceStatus";

    /**
     * Fetched from the host on each call; tests read its maps and also change them directly, as
     * addSpace and spaces.remove do in the report test.
     */
    static Model model() {
        return host.component(Model.class);
    }

    /** The page or blog post of the space with the title, trashed ones too. */
    static AbstractPage content(String spaceKey, String title) {
        // Scans every content object in the model rather than a space listing, so drafts and
        // trashed pages are found too; the first object matching both space key and title is
        // returned, and an AssertionError makes a missing fixture fail the test.
        for (ContentEntityObject content : model().contents.values()) {
            if (content instanceof AbstractPage page && spaceKey.equals(page.getSpaceKey()) && title.equals(page.getTitle())) return page;
        }
        throw new AssertionError("no content " + title);
    }

    /** Polls a background task's status until it says "done". */
    static void awaitDone(String path) throws InterruptedException {
        // Tries 200 times with 50 ms pauses, about ten seconds in all, polling as admin; on
        // timeout the last status body goes into the failure message.
        for (int i = 0; i < 200; i++) {
            if (get(path, "admin").json().getString("status").equals("done")) return;
            Thread.sleep(50);
        }
        throw new AssertionError("task still running: " + get(path, "admin").body());
    }

    /** The "message" of a JSON answer. */
    static String message(Reply reply) {
        // Checks that the body starts with a JSON object before parsing it, so a non-JSON reply
        // fails with its status and body shown instead of a parse error.
        assertTrue(reply.body().startsWith("{"), reply.status() + " " + reply.body());
        return reply.json().getString("message");
    }

    @Test
    void replaceAllChangesTheSpacesPagesInTheBackground() throws Exception {
        license();
        // With ignoreCase true, "Old Name" matches as well as "old name", which is why both words
        // in the home page's body are replaced.
        Reply started = post(SPACE + "/TOOLS/content/replaceAll", "spaceadmin", "{\"find\":\"old name\",\"replace\":\"new name\",\"ignoreCase\":true}");
        assertEquals("task `replaceAll' for space 'TOOLS' has been started in the background", message(started));
        // The status path has no space key in it: one replaceAll task status is read for the whole
        // host.
        awaitDone(SPACE + "/content/replaceAll/taskStatus");

        AbstractPage home = content("TOOLS", "Tools home");
        assertEquals("<p>new name and new name.</p>", home.getBodyAsString());
        // The rewrite is saved as a new version: the page goes from version 1 to 2, the former
        // body becomes historical version 0, and the caller spaceadmin is recorded as last
        // modifier.
        assertEquals(2, home.getVersion());
        assertEquals("<p>Old Name and old name.</p>", home.getHistoricalVersions().get(0).getBodyAsString());
        assertEquals("spaceadmin", home.getLastModifier().getName());
        assertEquals("<p>The new name plan</p>", content("TOOLS", "Plan").getBodyAsString());
        // Draft and News still read "old name" after the task, so not every content object of the
        // space is rewritten; Unrelated staying at version 1 shows it was not saved.
        assertEquals("<p>old name</p>", content("TOOLS", "Draft").getBodyAsString());
        assertEquals("<p>old name news</p>", content("TOOLS", "News").getBodyAsString());
        assertEquals(1, content("TOOLS", "Unrelated").getVersion());

        String task = "com.telberia.confluence.plugins.restextender.space.replaceAll";
        // A value stored under the task's global plugin-settings key makes the host treat a
        // replaceAll task as running: a new request answers "waiting" and the status reads "in
        // progress" until a reset.
        host.component(PluginSettingsFactory.class).createGlobalSettings().put(task, "left over");
        assertEquals("waiting", post(SPACE + "/DS/content/replaceAll", "admin", "{\"find\":\"a\",\"replace\":\"b\"}").json().getString("status"));
        assertEquals("in progress", get(SPACE + "/content/replaceAll/taskStatus", "admin").json().getString("status"));
        // Reset is refused for an ordinary user and leaves the status unchanged; only the admin's
        // reset turns it back to "done".
        assertEquals("permission violation", message(post(SPACE + "/content/replaceAll/reset", "user", null)));
        assertEquals("in progress", get(SPACE + "/content/replaceAll/taskStatus", "admin").json().getString("status"));
        post(SPACE + "/content/replaceAll/reset", "admin", null);
        assertEquals("done", get(SPACE + "/content/replaceAll/taskStatus", "admin").json().getString("status"));
    }

    @Test
    void shortcutsAreCreatedAndListedWithTheirResources() {
        license();
        long home = content("TOOLS", "Tools home").getId();
        long news = content("TOOLS", "News").getId();
        long attachment = content("TOOLS", "Tools home").getAttachments().get(0).getId();
        long demo = model().space("DS").getId();
        // One body per shortcut type; page and attachment ids are sent as strings, the space id as
        // a number, the profile by user name and the link by url. Only the news shortcut carries
        // its own title; the others take their titles from their resource, as the expected map
        // shows.
        String[] bodies = {
                "{\"type\":\"pinned_page\",\"resourceId\":\"" + home + "\"}",
                "{\"type\":\"pinned_page\",\"resourceId\":\"" + news + "\",\"title\":\"Latest news\"}",
                "{\"type\":\"pinned_attachment\",\"resourceId\":\"" + attachment + "\"}",
                "{\"type\":\"pinned_space\",\"resourceId\":" + demo + "}",
                "{\"type\":\"pinned_profile\",\"userName\":\"admin\"}",
                "{\"type\":\"external_link\",\"url\":\"https://example.com\",\"title\":\"Example\"}"};
        for (String body : bodies) {
            assertEquals("shortcut created", message(put(SPACE + "/TOOLS/shortcut", "spaceadmin", body)), body);
        }
        // A javascript: url is refused with a message beginning "url is not valid", and id 1 names
        // no page or blog post.
        assertTrue(message(put(SPACE + "/TOOLS/shortcut", "spaceadmin", "{\"type\":\"external_link\",\"url\":\"javascript:alert(1)\"}")).startsWith("url is not valid"));
        assertEquals("page or blog post with id '1' does not exist", message(put(SPACE + "/TOOLS/shortcut", "spaceadmin", "{\"type\":\"pinned_page\",\"resourceId\":\"1\"}")));

        JSONArray shortcuts = get(SPACE + "/TOOLS/shortcuts", "spaceadmin").json().getJSONArray("spaceShortcuts");
        // Keyed by title and type joined with "|", so the comparison does not depend on list
        // order; the external link's resourceId reads as empty.
        Map<String, String> resources = new HashMap<>();
        for (int i = 0; i < shortcuts.length(); i++) {
            JSONObject shortcut = shortcuts.getJSONObject(i);
            resources.put(shortcut.getString("title") + "|" + shortcut.getString("type"), shortcut.getString("resourceId"));
        }
        // The profile shortcut's resourceId is the id of admin's PersonalInformation, not the user
        // name sent when creating it.
        String profile = host.component(PersonalInformationManager.class)
                .getOrCreatePersonalInformation(model().user("admin")).getIdAsString();
        assertEquals(Map.of("Tools home|pinned_page", "" + home, "Latest news|pinned_page", "" + news,
                "notes.txt|pinned_attachment", "" + attachment, "Demonstration Space|pinned_space", "" + demo,
                "Administrator|pinned_profile", profile, "Example|external_link", ""), resources);
        // The external link, created last, is listed first; this is the only check on order.
        assertEquals("Example", shortcuts.getJSONObject(0).getString("title"));
    }

    @Test
    void spaceCreatorChangesByUserAndBySpace() {
        license();
        // Changing by user moves the spaces spaceadmin created to admin, except the personal space
        // ~spaceadmin, which is reported under "spacesSipped" and keeps its creator.
        JSONObject byUser = put(SPACE + "/changeSpaceCreator/user/spaceadmin", "admin", "{\"newCreatorName\":\"admin\"}").json();
        assertEquals("[\"TOOLS\"]", byUser.getJSONArray("spacesChanged").toString());
        assertEquals("[\"~spaceadmin\"]", byUser.getJSONArray("spacesSipped").toString());
        assertEquals("admin", model().space("TOOLS").getCreator().getName());
        assertEquals("spaceadmin", model().space("~spaceadmin").getCreator().getName());

        assertEquals("success", message(put(SPACE + "/changeSpaceCreator/space/DS", "admin", "{\"newCreatorName\":\"user\"}")));
        assertEquals("user", model().space("DS").getCreator().getName());
        // An unknown new creator is refused with a message naming that user.
        assertEquals("user 'nobody' not found", message(put(SPACE + "/changeSpaceCreator/space/DS", "admin", "{\"newCreatorName\":\"nobody\"}")));
    }

    @Test
    void spaceIsArchivedAndMadeCurrentAgain() {
        license();
        assertEquals("space status set to 'archived'", message(put(STATUS, "admin", "{\"spaceKey\":\"TOOLS\",\"status\":\"archived\"}")));
        assertTrue(model().space("TOOLS").isArchived());
        assertEquals("archived", get(SPACE + "/getSpace/TOOLS", "admin").json().getString("status"));
        // An unknown status value is answered as if the field had not been sent at all.
        assertEquals("field 'status' is required", message(put(STATUS, "admin", "{\"spaceKey\":\"TOOLS\",\"status\":\"gone\"}")));
        // Set back to current so TOOLS is not archived for later tests.
        put(STATUS, "admin", "{\"spaceKey\":\"TOOLS\",\"status\":\"current\"}");
        assertFalse(model().space("TOOLS").isArchived());
    }

    @Test
    void spaceKeyChangesAndThePagesAreReindexedInTheBackground() throws Exception {
        license();
        // With asynchronous=true the reply carries the change message at once while the work runs
        // as a task; reindexSpace=true is checked afterwards through model().indexed for each
        // page.
        Reply changed = put(SPACE + "/changeSpaceKey?asynchronous=true", "admin", "{\"currentSpaceKey\":\"KEYS\",\"newSpaceKey\":\"KEYS2\",\"reindexSpace\":true}");
        assertEquals("space key 'KEYS' changed to 'KEYS2'", message(changed));
        awaitDone(SPACE + "/changeSpaceKey/task");
        // The old key no longer resolves, both pages are now under KEYS2, and the space keeps its
        // name.
        assertNull(model().space("KEYS"));
        assertEquals(2, model().pages(model().space("KEYS2")).size());
        model().pages(model().space("KEYS2")).forEach(page -> assertNotNull(model().indexed.get(page.getId()), page.getTitle()));
        assertEquals("Key Change", get(SPACE + "/getSpace/KEYS2", "admin").json().getString("name"));

        // A key already in use is refused, and so is one containing a hyphen.
        assertEquals("space with a key 'DS' already exists", message(put(SPACE + "/changeSpaceKey", "admin", "{\"currentSpaceKey\":\"KEYS2\",\"newSpaceKey\":\"DS\"}")));
        assertTrue(message(put(SPACE + "/changeSpaceKey", "admin", "{\"currentSpaceKey\":\"KEYS2\",\"newSpaceKey\":\"NO-KEY\"}")).startsWith("space keys may only consist"));

        String task = "com.telberia.confluence.plugins.restextender.space.changeSpaceKey";
        // Same stuck-task pattern as replaceAll: a value under the task key shows "in progress",
        // and an admin reset answers 200 and returns the status to "done".
        host.component(PluginSettingsFactory.class).createGlobalSettings().put(task, "left over");
        assertEquals("in progress", get(SPACE + "/changeSpaceKey/task", "admin").json().getString("status"));
        assertEquals(200, post(SPACE + "/changeSpaceKey/task/reset", "admin", null).status());
        assertEquals("done", get(SPACE + "/changeSpaceKey/task", "admin").json().getString("status"));
    }

    @Test
    void spaceReportsFilterByDateAndPage() {
        license();
        // creationDateTo=2021-01-01 keeps only TOOLS, created 2020-01-15; spacesAsArray=true gives
        // an array, while without it "spaces" is an object whose length() counts entries, so
        // maxResults=2 yields two entries while total still counts every space.
        JSONObject old = get(SPACE + "/getAllSpaces?creationDateTo=2021-01-01&spacesAsArray=true", "admin").json();
        assertEquals(1, old.getInt("total"));
        assertEquals("TOOLS", old.getJSONArray("spaces").getJSONObject(0).getString("key"));
        JSONObject firstTwo = get(SPACE + "/getAllSpaces?maxResults=2", "admin").json();
        assertEquals(model().spaces.size(), firstTwo.getInt("total"));
        assertEquals(2, firstTwo.getJSONObject("spaces").length());

        // Added straight into the model with only a key and a creation date at the epoch; removed
        // in finally so other tests' space counts stay as they were.
        Space empty = new Space();
        empty.setKey("EMPTY");
        empty.setCreationDate(new Date(0));
        model().addSpace(empty);
        try {
            // With lastPermissionModificationDateTo, EMPTY comes first and every listed space
            // reports an empty lastPermissionModificationDateString; the key is the failure
            // message so the offending space is named.
            JSONArray listed = get(SPACE + "/getAllSpaces?lastPermissionModificationDateTo=2020-01-01&spacesAsArray=true", "admin").json().getJSONArray("spaces");
            assertEquals("EMPTY", listed.getJSONObject(0).getString("key"));
            for (int i = 0; i < listed.length(); i++) {
                assertEquals("", listed.getJSONObject(i).getString("lastPermissionModificationDateString"), listed.getJSONObject(i).getString("key"));
            }
        } finally {
            model().spaces.remove(empty.getId());
        }

        JSONObject tools = get(SPACE + "/getSpace/TOOLS", "spaceadmin").json();
        assertEquals("Space Tools", tools.getString("name"));
        assertEquals("2020-01-15 00:00:00", tools.getString("creationDateString"));
        // lastContentModificationId is sent as a string of digits.
        assertTrue(tools.getString("lastContentModificationId").matches("\\d+"));
        // An ordinary user may not read the space's details.
        assertEquals("permission violation", message(get(SPACE + "/getSpace/TOOLS", "user")));
    }

    @Test
    void spaceAdministratorsActUnlessTheirSwitchIsOff() {
        license();
        String archive = "{\"spaceKey\":\"TOOLS\",\"status\":\"archived\"}";
        // Space administrators may change the status by default; setting the configuration switch
        // api/changeSpaceStatus to true withdraws that for spaceadmin, for both the status and the
        // key change.
        assertEquals("permission violation", message(put(STATUS, "user", archive)));
        assertEquals("space status set to 'archived'", message(put(STATUS, "spaceadmin", archive)));
        post(REST + "/configuration/set/api/changeSpaceStatus/true", "admin", null);
        try {
            assertEquals("permission violation", message(put(STATUS, "spaceadmin", "{\"spaceKey\":\"TOOLS\",\"status\":\"current\"}")));
            assertTrue(model().space("TOOLS").isArchived());
            assertEquals("permission violation", message(put(SPACE + "/changeSpaceKey", "spaceadmin", "{\"currentSpaceKey\":\"TOOLS\",\"newSpaceKey\":\"T2\"}")));
        } finally {
            // Switch off again and TOOLS made current as admin, even if an assertion failed.
            post(REST + "/configuration/set/api/changeSpaceStatus/false", "admin", null);
            put(STATUS, "admin", "{\"spaceKey\":\"TOOLS\",\"status\":\"current\"}");
        }
    }

    @Test
    void personalSpacesAndMismatchedSpaceKeysAreRefused() {
        license();
        // The personal space ~spaceadmin is refused for both creator and key changes.
        assertEquals("space with a key '~spaceadmin' is a personal space", message(put(SPACE + "/changeSpaceCreator/space/~spaceadmin", "admin", "{\"newCreatorName\":\"user\"}")));
        assertEquals("space with a key '~spaceadmin' is a personal space", message(put(SPACE + "/changeSpaceKey", "admin", "{\"currentSpaceKey\":\"~spaceadmin\",\"newSpaceKey\":\"MINE\"}")));
        // A spaceKey query parameter naming a different space than the body makes even admin's
        // request a permission violation.
        assertEquals("permission violation", message(put(STATUS + "?spaceKey=DS", "admin", "{\"spaceKey\":\"TOOLS\",\"status\":\"archived\"}")));
        assertEquals("permission violation", message(put(SPACE + "/changeSpaceKey?spaceKey=DS", "admin", "{\"currentSpaceKey\":\"TOOLS\",\"newSpaceKey\":\"T2\"}")));
        // With spaceKey=NONE the creator change by user changes nothing and answers an empty list.
        assertEquals("[]", put(SPACE + "/changeSpaceCreator/user/admin?spaceKey=NONE", "admin", "{\"newCreatorName\":\"user\"}").json().getJSONArray("spacesChanged").toString());
        // TOOLS is still current, so the refused status request had no effect.
        assertFalse(model().space("TOOLS").isArchived());
    }

    @Test
    void readOnlyModeAndUnknownSpacesAreRefused() {
        license();
        // In READ_ONLY mode each write answers the same message while reading a space still
        // answers 200; the mode is set back before the unknown-key checks.
        host.component(AccessModeService.class).updateAccessMode(AccessMode.READ_ONLY);
        String readOnly = "READ_ONLY mode is enabled";
        assertEquals(readOnly, message(put(STATUS, "admin", "{\"spaceKey\":\"TOOLS\",\"status\":\"archived\"}")));
        assertEquals(readOnly, message(post(SPACE + "/TOOLS/content/replaceAll", "admin", "{\"find\":\"a\",\"replace\":\"b\"}")));
        assertEquals(readOnly, message(put(SPACE + "/TOOLS/shortcut", "admin", "{\"type\":\"external_link\",\"url\":\"https://example.com\"}")));
        assertEquals(200, get(SPACE + "/getSpace/TOOLS", "admin").status());
        host.component(AccessModeService.class).updateAccessMode(AccessMode.READ_WRITE);

        // Reads, listings, the report filter, the status change and the key change all give the
        // same message for a space key that does not exist.
        String unknown = "space with a key 'NOPE' does not exist";
        assertEquals(unknown, message(get(SPACE + "/getSpace/NOPE", "admin")));
        assertEquals(unknown, message(get(SPACE + "/NOPE/shortcuts", "admin")));
        assertEquals(unknown, message(get(SPACE + "/getAllSpaces?spaceKey=NOPE", "admin")));
        assertEquals(unknown, message(put(STATUS, "admin", "{\"spaceKey\":\"NOPE\",\"status\":\"archived\"}")));
        assertEquals(unknown, message(put(SPACE + "/changeSpaceKey", "admin", "{\"currentSpaceKey\":\"NOPE\",\"newSpaceKey\":\"N2\"}")));
    }
}
