/*
 * Exercises the category, trash and template REST endpoints as admin, spaceadmin and an ordinary
 * user, checking JSON replies and refusal messages. For the trash it also checks the host's
 * content model directly through SpacesTest helpers. The steps inside each test depend on one
 * another: renames, restores, purges and new templates change what the later assertions in that
 * test see. The template test deletes what it creates, so the final listings match the seed.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Space categories, the trash of a space, and page templates. */
class SpaceContentTest extends HostTestBase {
    /**
     * Common prefix of the template endpoints.
     */
    private static final String TEMPLATE = REST + "/template";

    /**
     * Collects one string field from each object in the array, keeping the array's order;
     * getString throws if an object lacks the field.
     */
    private static List<String> names(JSONArray array, String field) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) names.add(array.getJSONObject(i).getString(field));
        return names;
    }

    /**
     * Reads a space's category names as admin.
     */
    private static List<String> categories(String spaceKey) {
        return names(get(REST + "/category/getSpaceCategories/" + spaceKey, "admin").json().getJSONArray("categories"), "name");
    }

    /**
     * Reuses SpacesTest's reading of the error text so both classes judge refusals the same way.
     */
    private static String message(Reply reply) {
        return SpacesTest.message(reply);
    }

    @Test
    void categoriesAreListedAddedAndRenamed() {
        license();
        // Any logged-in user may list the categories; niceName carries a display form of each
        // name.
        JSONArray all = get(REST + "/category/getAllCategories", "user").json().getJSONArray("categories");
        assertEquals(List.of("engineering", "tools"), names(all, "name"));
        assertEquals("Engineering", all.getJSONObject(0).getString("niceName"));
        assertEquals(List.of("engineering", "tools"), names(get(REST + "/category/getSpaceCategories/TOOLS", "spaceadmin").json().getJSONArray("categories"), "name"));

        // The status names the space by its title with the key in parentheses.
        assertEquals("category 'tools' added to 'Demonstration Space (DS)' space", put(REST + "/category/addSpaceCategory/space/DS/category/tools", "admin", "").json().getString("status"));
        assertEquals(List.of("tools"), categories("DS"));
        // spaceadmin does not administer DS, so adding a category there is refused.
        assertEquals("permission violation", message(put(REST + "/category/addSpaceCategory/space/DS/category/other", "spaceadmin", "")));

        // The lookup matches "Tools" to the stored "tools", and the rename reaches every space
        // that uses the category, DS and TOOLS alike.
        assertEquals(200, put(REST + "/category/renameCategory/category/Tools/renameTo/toolbox", "admin", "").status());
        assertEquals(List.of("toolbox"), categories("DS"));
        assertEquals(List.of("engineering", "toolbox"), categories("TOOLS"));
        // Once renamed, the old name no longer exists; this is reported in "status", not in
        // "message".
        assertEquals("category 'tools' does not exist", put(REST + "/category/renameCategory/category/tools/renameTo/x", "admin", "").json().getString("status"));
    }

    @Test
    void trashIsListedRestoredPurgedAndEmptied() {
        license();
        // The spaceadmin may list its space's trash; showAttachments=true is passed, and the total
        // is three items.
        JSONObject trash = get(REST + "/trash/TOOLS?showAttachments=true", "spaceadmin").json();
        assertEquals(3, trash.getInt("total"));
        JSONArray items = trash.getJSONArray("trash");
        assertEquals(List.of("Draft", "Old news", "Scratch"), names(items, "title"));
        assertEquals("spaceadmin", items.getJSONObject(0).getString("deletedByName"));
        // The trash date is given as a date-and-time string down to seconds.
        assertEquals("2024-03-01 00:00:00", items.getJSONObject(0).getString("trashDateString"));
        assertEquals("blogpost", items.getJSONObject(1).getString("type"));
        assertEquals(SpacesTest.content("TOOLS", "Draft").getId(), items.getJSONObject(0).getLong("contentId"));
        assertEquals("permission violation", message(get(REST + "/trash/TOOLS", "user")));

        long draft = SpacesTest.content("TOOLS", "Draft").getId();
        long oldNews = SpacesTest.content("TOOLS", "Old news").getId();
        long home = SpacesTest.content("TOOLS", "Tools home").getId();
        // Only ids of trashed content are restored: the live home page and the non-numeric "x" are
        // left out of "restoredContent" without an error.
        JSONObject restored = post(REST + "/trash/TOOLS/restoreContent", "spaceadmin", "{\"contentId\":[" + draft + "," + home + ",\"x\"]}").json();
        assertEquals("[" + draft + "]", restored.getJSONArray("restoredContent").toString());
        assertTrue(SpacesTest.content("TOOLS", "Draft").isCurrent());

        // DELETE with a JSON body goes through call because delete takes no body. Draft was
        // restored above, so only Old news is purged.
        JSONObject purged = call(client(), "DELETE", REST + "/trash/TOOLS/purgeContent", "admin", "{\"contentId\":[" + oldNews + "," + draft + "]}", "application/json").json();
        assertEquals("[" + oldNews + "]", purged.getJSONArray("removedContent").toString());
        // Purged content is gone from the content model itself, not just marked as deleted.
        assertNull(SpacesTest.model().contents.get(oldNews));

        assertEquals("success", delete(REST + "/trash/TOOLS/purgeAll", "admin").json().getString("status"));
        assertEquals(0, get(REST + "/trash/TOOLS", "admin").json().getInt("total"));
        // After purgeAll, no deleted page of TOOLS remains anywhere in the model.
        assertTrue(SpacesTest.model().contents.values().stream().noneMatch(c -> c instanceof AbstractPage p && p.isDeleted() && "TOOLS".equals(p.getSpaceKey())));
    }

    @Test
    void spaceAndGlobalTemplatesAreCreatedEditedReadAndDeleted() {
        license();
        String space = TEMPLATE + "/space/TOOLS";
        assertEquals(List.of("Meeting notes"), names(get(space, "user").json().getJSONArray("templates"), "title"));

        // The returned templateId is used for the later edit, read and delete calls.
        long retro = put(space + "/create", "spaceadmin", "{\"title\":\"Retro\",\"description\":\"Looking back\",\"content\":\"<p>Went well&nbsp;</p>\"}").json().getLong("templateId");
        // Content that is not well-formed markup is refused at creation.
        assertTrue(message(put(space + "/create", "spaceadmin", "{\"title\":\"Broken\",\"content\":\"<p>unclosed\"}")).startsWith("Incorrect content format"));
        assertEquals("Template with name 'Retro' already exist", message(put(space + "/create", "spaceadmin", "{\"title\":\"Retro\"}")));
        // A spaceKey query parameter naming another space is refused, though the path names TOOLS.
        assertEquals("permission violation", message(put(space + "/create?spaceKey=DS", "spaceadmin", "{\"title\":\"Elsewhere\"}")));
        // Creating in a space the caller does not administer gives a template-specific refusal
        // instead of the common violation text.
        assertEquals("You are not authorized to create template in this space", message(put(TEMPLATE + "/space/DS/create", "spaceadmin", "{\"title\":\"Mine\"}")));
        assertEquals("Another template is already named 'Meeting notes', please provide a different name.", message(put(space + "/edit/" + retro, "spaceadmin", "{\"title\":\"Meeting notes\"}")));
        // A rename to an unused title succeeds; its effect is checked through the reads below.
        assertEquals(200, put(space + "/edit/" + retro, "spaceadmin", "{\"title\":\"Retrospective\"}").status());

        JSONObject read = get(TEMPLATE + "/page/" + retro, "user").json().getJSONObject("template");
        assertEquals("Retrospective", read.getString("title"));
        // Content comes back exactly as stored, entity included.
        assertEquals("<p>Went well&nbsp;</p>", read.getString("content"));
        assertFalse(read.getBoolean("isGlobal"));
        assertEquals(List.of("Meeting notes", "Retrospective"), names(get(space, "user").json().getJSONArray("templates"), "title"));

        // Global templates need the admin; a space administrator is refused.
        assertEquals("You are not authorized to create global template", message(put(TEMPLATE + "/global/create", "spaceadmin", "{\"title\":\"Everywhere\"}")));
        long global = put(TEMPLATE + "/global/create", "admin", "{\"title\":\"Everywhere\",\"content\":\"<p>Hi</p>\"}").json().getLong("templateId");
        // Editing only the description keeps the title, so the template is still found by its old
        // name.
        assertEquals(200, put(TEMPLATE + "/global/edit/" + global, "admin", "{\"description\":\"For all spaces\"}").status());
        JSONObject byName = get(TEMPLATE + "/global/Everywhere", "user").json().getJSONObject("template");
        assertEquals(global, byName.getLong("id"));
        assertEquals("For all spaces", byName.getString("description"));
        assertEquals(List.of("Everywhere"), names(get(TEMPLATE + "/global", "user").json().getJSONArray("templates"), "title"));

        // A space administrator cannot delete a global template, but it can delete a template of
        // its own space.
        assertEquals("You are not authorized to delete this template", message(delete(TEMPLATE + "/page/" + global, "spaceadmin")));
        assertEquals("success", delete(TEMPLATE + "/page/" + global, "admin").json().getString("status"));
        assertEquals("success", delete(TEMPLATE + "/page/" + retro, "spaceadmin").json().getString("status"));
        // After the deletes, the listings are back to their seeded contents.
        assertEquals(0, get(TEMPLATE + "/global", "user").json().getJSONArray("templates").length());
        assertEquals(List.of("Meeting notes"), names(get(space, "user").json().getJSONArray("templates"), "title"));
    }
}
