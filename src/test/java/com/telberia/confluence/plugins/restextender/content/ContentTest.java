/*
 * Exercises the content REST endpoints against titled pages, a blog post and attachments in the
 * "CT" space: space tool settings, content details, body edits, attachment versions, the
 * unused-attachment report and changes of creator. Most tests call license() first. Some check the
 * unlicensed answer before calling it. Refusals come back as a JSON "message", and successes carry
 * a "status" such as "done". Tests that change shared settings, such as the contentAppend switch
 * or a space permission, put them back afterwards, in a finally block or with a closing call.
 */
package com.telberia.confluence.plugins.restextender.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.SpacePermission;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Space content tools, content details, body edits, attachments and authorship in the seed's "CT" space. */
class ContentTest extends ContentTestSupport {

    private static final String PERMISSION_VIOLATION = "permission violation";

    /**
     * Reading the space tools needs no licence, but writing them does.
     */
    @Test
    void spaceContentToolsAreSetBySpaceAdminsAndReadBySpaceAndByContent() {
        String tools = REST + "/content/tools/space/" + spaceId();
        // user is not an administrator of CT and is refused even a read.
        assertEquals(PERMISSION_VIOLATION, get(tools, "user").json().getString("message"));
        assertTrue(get(tools, "ctadmin").json().getBoolean("editingComments"));
        assertEquals("license is not valid", post(tools + "/editingInlineComments/false", "ctadmin", null).json().getString("message"));

        license();
        // After licensing, ctadmin can write the setting that was refused before.
        assertEquals(200, post(tools + "/editingInlineComments/false", "ctadmin", null).status());
        // deletingComments has its own key: setting it leaves editingComments as it was
        assertEquals(200, post(tools + "/deletingComments/false", "ctadmin", null).status());
        // editingComments and singleClickToCopyHeadingLinks stay true, because only
        // editingInlineComments and deletingComments were written.
        JSONObject bySpace = get(tools, "ctadmin").json();
        assertTrue(bySpace.getBoolean("editingComments"));
        assertFalse(bySpace.getBoolean("editingInlineComments"));
        assertTrue(bySpace.getBoolean("singleClickToCopyHeadingLinks"));

        // Reading by content, as a plain user, returns exactly the space's map for both a page and
        // a blog post, so per-content tools come from the space.
        JSONObject byContent = get(REST + "/content/tools/content/" + id("Edit Me"), "user").json();
        assertEquals(bySpace.toMap(), byContent.toMap());
        assertEquals(bySpace.toMap(), get(REST + "/content/tools/content/" + id("CT News"), "user").json().toMap());
        // Puts the inline-comments setting back for other tests. It is not in a finally block, so
        // a failed assertion above leaves it false.
        post(tools + "/editingInlineComments/true", "ctadmin", null);
    }

    @Test
    void contentLevelRestrictionRefusesTheContentsTools() {
        license();
        // Tree Hidden carries a content-level restriction that shuts out user but not admin.
        String hidden = REST + "/content/tools/content/" + id("Tree Hidden");
        assertEquals(PERMISSION_VIOLATION, get(hidden, "user").json().getString("message"));
        assertTrue(get(hidden, "admin").json().has("editingComments"));
    }

    @Test
    void contentDetailsForPagesAndBlogPosts() {
        license();
        assertEquals(PERMISSION_VIOLATION, get(REST + "/content/" + id("CT Home"), "user").json().getString("message"));
        JSONObject home = get(REST + "/content/" + id("CT Home") + "?dateFormat=dd.MM.yyyy", "ctadmin").json();
        assertEquals("CT Home", home.getString("name"));
        assertEquals("page", home.getString("type"));
        assertEquals("CT", home.getString("spaceKey"));
        assertEquals("Content Tools", home.getString("spaceName"));
        assertEquals("ctadmin", home.getString("creatorName"));
        assertTrue(home.getBoolean("hasChildren") && home.getBoolean("hasComments") && home.getBoolean("hasLabels"));
        assertFalse(home.getBoolean("hasParent"));
        assertTrue(home.getString("creationDateString").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The value is an empty string when the content's permissions were never changed. Tree
        // Hidden has such a change, so its value is not empty.
        assertEquals("", home.getString("lastPermissionModificationDateString"));

        assertFalse(get(REST + "/content/" + id("Tree Hidden"), "admin").json().getString("lastPermissionModificationDateString").isEmpty());

        JSONObject news = get(REST + "/content/" + id("CT News"), "admin").json();
        assertEquals("blogpost", news.getString("type"));
        assertTrue(news.getBoolean("hasComments") && news.getBoolean("hasLabels"));
        // An unknown id gives a message that quotes the id.
        assertEquals("content with id '1' does not exist", get(REST + "/content/1", "admin").json().getString("message"));
    }

    @Test
    void bodyEditsSaveNewVersions() {
        license();
        long id = id("Edit Me");
        String before = page("Edit Me").getBodyAsString();
        int version = page("Edit Me").getVersion();
        // Prepend with no spaceKey, and append with the content's own key "CT", are both accepted.
        assertEquals("done", post(REST + "/content/" + id + "/prepend", "ctadmin", "{\"text\":\"<p>A</p>\"}").json().getString("status"));
        assertEquals("done", post(REST + "/content/" + id + "/append?spaceKey=CT", "ctadmin", "{\"text\":\"<p>Z</p>\"}").json().getString("status"));
        // ignoreCase lets "WORLD" match the single "World" in the body, so exactly one replacement
        // is made.
        JSONObject replaced = post(REST + "/content/" + id + "/replaceAll", "ctadmin",
                "{\"find\":\"WORLD\",\"replace\":\"there\",\"ignoreCase\":true}").json();
        assertEquals(1, replaced.getInt("numberOfReplacements"));
        assertEquals("<p>A</p>" + before.replace("World", "there") + "<p>Z</p>", page("Edit Me").getBodyAsString());
        // Each of the three edits saves one new version.
        assertEquals(version + 3, page("Edit Me").getVersion());

        post(REST + "/content/" + id("CT News") + "/append", "admin", "{\"text\":\"<p>More.</p>\"}");
        assertTrue(blogPost("CT News").getBodyAsString().endsWith("<p>More.</p>"));
        // user may read the page but may not append to it.
        assertEquals(PERMISSION_VIOLATION, post(REST + "/content/" + id + "/append", "user", "{\"text\":\"x\"}").json().getString("message"));
    }

    @Test
    void aSpaceKeyOtherThanTheContentsIsRefused() {
        license();
        long id = id("Edit Me");
        String before = page("Edit Me").getBodyAsString();
        // DS is a space other than the content's. A mismatched spaceKey is refused even for admin,
        // and changeCreator does not fail but lists the id as skipped.
        assertEquals(PERMISSION_VIOLATION, post(REST + "/content/" + id + "/append?spaceKey=DS", "admin", "{\"text\":\"x\"}").json().getString("message"));
        assertEquals(PERMISSION_VIOLATION, get(REST + "/content/attachment/" + reportId() + "/versions?spaceKey=DS", "admin").json().getString("message"));
        assertEquals("[" + id + "]", put(REST + "/content/changeCreator/contentId?spaceKey=DS", "admin",
                "{\"contentIds\":[" + id + "],\"newCreatorName\":\"admin\"}").json().getJSONArray("contentsSkipped").toString());
        // The unchanged body shows the refusal came before any write.
        assertEquals(before, page("Edit Me").getBodyAsString());

        // The same refusal holds for prepend, append and replaceAll on a blog post.
        String news = REST + "/content/" + id("CT News"), newsBefore = blogPost("CT News").getBodyAsString();
        assertEquals(PERMISSION_VIOLATION, post(news + "/prepend?spaceKey=DS", "admin", "{\"text\":\"x\"}").json().getString("message"));
        assertEquals(PERMISSION_VIOLATION, post(news + "/append?spaceKey=DS", "admin", "{\"text\":\"x\"}").json().getString("message"));
        assertEquals(PERMISSION_VIOLATION, post(news + "/replaceAll?spaceKey=DS", "admin", "{\"find\":\"p\",\"replace\":\"q\"}").json().getString("message"));
        assertEquals(newsBefore, blogPost("CT News").getBodyAsString());
    }

    @Test
    void aSwitchDisablesTheEditForSpaceAdminsOnly() {
        license();
        long id = id("Edit Me");
        // The contentAppend switch turns off append for ctadmin, while prepend stays open to
        // ctadmin and append stays open to admin. The finally block resets the switch so later
        // tests can append.
        post(REST + "/configuration/set/api/contentAppend/true", "admin", null);
        try {
            assertEquals(PERMISSION_VIOLATION, post(REST + "/content/" + id + "/append", "ctadmin", "{\"text\":\"x\"}").json().getString("message"));
            assertEquals("done", post(REST + "/content/" + id + "/prepend", "ctadmin", "{\"text\":\"\"}").json().getString("status"));
            assertEquals("done", post(REST + "/content/" + id + "/append", "admin", "{\"text\":\"\"}").json().getString("status"));
        } finally {
            post(REST + "/configuration/set/api/contentAppend/false", "admin", null);
        }
    }

    /**
     * Finds the report.pdf attachment on the "Files" page and throws if it is absent.
     */
    private static long reportId() {
        for (Attachment attachment : page("Files").getAttachments()) {
            if (attachment.getFileName().equals("report.pdf")) return attachment.getId();
        }
        throw new IllegalStateException("no report.pdf");
    }

    @Test
    void attachmentVersionsAreListedAndDeletedOneOrAll() {
        license();
        long report = reportId();
        String base = REST + "/content/attachment/" + report;
        List<SpacePermission> permissions = page("Files").getSpace().getPermissions();
        SpacePermission view = permissions.stream().filter(p -> p.getType().equals("VIEWSPACE")).findFirst().orElseThrow();
        permissions.remove(view);
        try {
            assertEquals(PERMISSION_VIOLATION, get(base + "/versions", "user").json().getString("message"));
        } finally {
            permissions.add(view);
        }
        // maxResults limits the versions returned, while total still counts all three. Versions
        // are listed newest first, so index 0 is version 3 with its comment and a size of 13
        // bytes.
        JSONObject listed = get(base + "/versions?maxResults=2", "user").json();
        assertEquals(3, listed.getInt("total"));
        assertEquals("pdf", listed.getString("fileExtension"));
        JSONArray versions = listed.getJSONArray("versions");
        assertEquals(2, versions.length());
        assertEquals(3, versions.getJSONObject(0).getInt("version"));
        assertEquals("third", versions.getJSONObject(0).getString("comment"));
        assertEquals(13, versions.getJSONObject(0).getLong("fileSize"));

        // Deleting a version needs more than view rights. A version that does not exist, such as
        // 9, gives a 500 status.
        assertEquals(PERMISSION_VIOLATION, delete(base + "/delete/2", "user").json().getString("message"));
        assertEquals(500, delete(base + "/delete/9", "ctadmin").status());
        assertEquals("done", delete(base + "/delete/2", "ctadmin").json().getString("status"));
        // After version 2 is deleted, versions 3 and 1 remain. startAt=1 skips the newest, which
        // leaves version 1.
        JSONArray left = get(base + "/versions?startAt=1", "user").json().getJSONArray("versions");
        assertEquals(1, left.length());
        assertEquals(1, left.getJSONObject(0).getInt("version"));

        // Deleting with no version number removes the whole attachment, after which listing its
        // versions gives a 500.
        assertEquals("done", delete(base + "/delete?muteNotification=true", "admin").json().getString("status"));
        assertTrue(page("Files").getAttachments().isEmpty());
        assertEquals(500, get(base + "/versions", "admin").status());
    }

    @Test
    void unusedAttachmentsAreReported() {
        // Without a licence the report only says status false and leaves out the details.
        String report = REST + "/attachmentCleanup/content/" + id("CT News");
        JSONObject unlicensed = get(report, "user").json();
        assertFalse(unlicensed.getBoolean("status"));
        assertFalse(unlicensed.has("totalAttachments"));

        license();
        // With showDetails, the report counts both attachments of the blog post and names the one
        // not referenced. fileSize is the latest version's size (5), while fileSizeAllVersions
        // adds every version together (8).
        assertTrue(get(report + "?status=true", "user").json().getBoolean("status"));
        JSONObject detailed = get(report + "?showDetails=true", "user").json();
        assertEquals("blogPost", detailed.getString("contentType"));
        assertEquals(2, detailed.getInt("totalAttachments"));
        JSONArray unused = detailed.getJSONArray("unusedAttachments");
        assertEquals(1, unused.length());
        assertEquals("unused.txt", unused.getJSONObject(0).getString("name"));
        assertEquals(5, unused.getJSONObject(0).getLong("fileSize"));
        assertEquals(8, unused.getJSONObject(0).getLong("fileSizeAllVersions"));

        // a reference kept only by an earlier version still counts as use
        post(REST + "/content/" + id("CT News") + "/replaceAll", "admin", "{\"find\":\"news.png\",\"replace\":\"gone.png\"}");
        // After news.png is renamed in the current body, the count of unused attachments is still
        // one.
        assertEquals(1, get(report, "user").json().getJSONArray("unusedAttachments").length());
    }

    @Test
    void authorshipIsCountedAndChanged() {
        license();
        // Counting content by user is refused for ctadmin and allowed for admin.
        String count = REST + "/content/countContent/user";
        assertEquals(PERMISSION_VIOLATION, get(count, "ctadmin").json().getString("message"));
        assertEquals(2, get(count, "admin").json().getInt("contentCount"));

        // Hands CT content created by "user" to ctadmin. Afterwards the count for user drops to
        // zero, and the blog post's creator is ctadmin.
        JSONObject bySpace = put(REST + "/content/changeCreator/space/CT/user/user", "admin", "{\"newCreatorName\":\"ctadmin\"}").json();
        assertEquals(3, bySpace.getInt("total"));
        assertEquals(0, get(count, "admin").json().getInt("contentCount"));
        assertEquals("ctadmin", blogPost("CT News").getCreator().getName());

        // Id 1 does not exist, so it is skipped while Move Me is changed. That gives a total of 1,
        // and user's count rises back to 1.
        JSONObject byId = put(REST + "/content/changeCreator/contentId?spaceKey=CT", "admin",
                "{\"contentIds\":[" + id("Move Me") + ",1],\"newCreatorName\":\"user\"}").json();
        assertEquals(1, byId.getInt("total"));
        assertEquals("[1]", byId.getJSONArray("contentsSkipped").toString());
        assertEquals(1, get(count, "admin").json().getInt("contentCount"));
    }
}
