/*
 * Drives the permission REST endpoints through HTTP as three kinds of caller: the global admin,
 * permadmin (who administers space PERM) and the ordinary permuser. Each test checks the JSON
 * replies, both the data and the "message" text of refusals. Paths are built under one shared
 * prefix, and replies are parsed by small helpers. Content ids are looked up directly from the
 * host's page manager rather than through REST. Several tests revert the grants they make, some
 * inside finally blocks, so the data seen by later assertions matches the seed again.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.persistence.dao.SpaceDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Global, space and content permissions through the merged PermissionRestApi (jobs 15-23), seed spaces PERM and PERMB. */
class PermissionsTest extends HostTestBase {
    /**
     * Common prefix for every permission endpoint; the helpers below append only the part after
     * it.
     */
    private static final String P = REST + "/permission";
    /**
     * Refusal text that every authorization check in these endpoints returns in the reply's
     * "message" field.
     */
    private static final String VIOLATION = "permission violation";

    /**
     * Finds a content id by exact title among the space's pages followed by its blog posts, so a
     * page wins over a blog post with the same title. If nothing matches, orElseThrow throws
     * NoSuchElementException, so a missing seed item fails the test here rather than producing a
     * wrong id.
     */
    private static long id(String spaceKey, String title) {
        Space space = host.component(SpaceDao.class).getSpace(spaceKey);
        // Copied into an ArrayList because the blog posts are appended to it next.
        List<AbstractPage> contents = new ArrayList<>(host.component(PageManager.class).getPages(space, true));
        contents.addAll(host.component(PageManager.class).getBlogPosts(space, true));
        return contents.stream().filter(c -> c.getTitle().equals(title)).findFirst().orElseThrow().getId();
    }

    /** One call with a JSON body (also for DELETE), answered as JSON. */
    private static JSONObject send(String method, String path, String user, String json) {
        // The whole body is parsed as a JSON object, so error replies parse too and can be checked
        // with message(). A body that is not a JSON object throws JSONException and fails the
        // test.
        return new JSONObject(call(client(), method, P + path, user, json, "application/json").body());
    }

    /**
     * GET counterpart of send, with no body; the helper parses the reply as JSON.
     */
    private static JSONObject read(String path, String user) {
        return get(P + path, user).json();
    }

    /**
     * Order-insensitive view of a JSON array, used where the reply's ordering is not part of the
     * contract; duplicates collapse into one element.
     */
    private static Set<Object> set(JSONArray array) {
        return Set.copyOf(array.toList());
    }

    /**
     * optString gives an empty string instead of throwing when a successful reply has no
     * "message", so a wrong outcome shows as an assertion mismatch.
     */
    private static String message(JSONObject reply) {
        return reply.optString("message");
    }

    /**
     * Per-API on/off switch kept by the configuration endpoint and set as admin; passing true
     * disables the named API, false enables it again.
     */
    private static void apiSwitch(String name, boolean disabled) {
        post(REST + "/configuration/set/api/" + name + "/" + disabled, "admin", null);
    }

    @Test
    void globalPermissionsAreListedGrantedAndRevoked() {
        // Before license() runs, the endpoint refuses even the admin with a license message, so
        // every test calls license() first.
        assertEquals("license is not valid", message(read("/global/getAllGlobalPermissions", "admin")));
        license();
        // The global permission types come back in this fixed order, so the comparison uses a list
        // and not a set.
        assertEquals(List.of("USECONFLUENCE", "PERSONALSPACE", "CREATESPACE", "ADMINISTRATECONFLUENCE", "SYSTEMADMINISTRATOR"),
                new JSONArray(get(P + "/global/permissionTypes", "admin").body()).toList());
        // Baseline count of the seeded grants; the later totals are checked relative to it rather
        // than as fixed numbers.
        int total = read("/global/getAllGlobalPermissions", "admin").getInt("total");

        assertEquals("permission added", send("PUT", "/global/group/perm-team/permission/CREATESPACE/addGlobalPermission", "admin", "").getString("status"));
        // Granting the same permission again is not an error; the status only reports that it was
        // omitted, and the total below shows it was not counted twice.
        assertTrue(send("PUT", "/global/group/perm-team/permission/CREATESPACE/addGlobalPermission", "admin", "").getString("status").startsWith("permission is omitted"));
        assertEquals("permission added", send("PUT", "/global/user/permuser/permission/PERSONALSPACE/addGlobalPermission", "admin", "").getString("status"));
        // Two new grants (the duplicate excluded) raise the total by exactly two.
        assertEquals(total + 2, read("/global/getAllGlobalPermissions", "admin").getInt("total"));
        assertTrue(read("/global/group/getAllGlobalPermissions", "admin").getJSONArray("permissions").toList()
                .contains(Map.of("groupName", "perm-team", "permissionType", "CREATESPACE")));
        assertTrue(read("/global/user/getAllGlobalPermissions", "admin").getJSONArray("permissions").toList()
                .contains(Map.of("userName", "permuser", "permissionType", "PERSONALSPACE")));
        // Paging check for each subject kind: one request per index with maxResults=1 and startAt
        // running from 0 to total-1. For a total of 3 that means startAt 0, 1 and 2. Concatenating
        // the pages must reproduce the unpaged list in the same order.
        for (String subject : List.of("group", "user")) {
            JSONObject all = read("/global/" + subject + "/getAllGlobalPermissions", "admin");
            List<Object> paged = new ArrayList<>();
            for (int at = 0; at < all.getInt("total"); at++)
                paged.addAll(read("/global/" + subject + "/getAllGlobalPermissions?maxResults=1&startAt=" + at, "admin").getJSONArray("permissions").toList());
            assertEquals(all.getJSONArray("permissions").toList(), paged, subject);
        }

        assertEquals("permission removed", send("DELETE", "/global/group/perm-team/permission/CREATESPACE/removeGlobalPermission", "admin", "").getString("status"));
        assertEquals("permission removed", send("DELETE", "/global/user/permuser/permission/PERSONALSPACE/removeGlobalPermission", "admin", "").getString("status"));
        // Removing both grants brings the count back to the baseline.
        assertEquals(total, read("/global/getAllGlobalPermissions", "admin").getInt("total"));

        // permadmin administers only a space, so it cannot read global permissions.
        assertEquals(VIOLATION, message(read("/global/getAllGlobalPermissions", "permadmin")));
        // Even the admin is refused when changing the global permissions of the
        // confluence-administrators group.
        assertEquals(VIOLATION, message(send("PUT", "/global/group/confluence-administrators/permission/CREATESPACE/addGlobalPermission", "admin", "")));
        // VIEWSPACE is a space permission, so it is rejected as a global type.
        assertEquals("permission type 'VIEWSPACE' not found", message(send("PUT", "/global/group/perm-team/permission/VIEWSPACE/addGlobalPermission", "admin", "")));
        assertEquals("group 'nogroup' not found", message(send("DELETE", "/global/group/nogroup/permission/CREATESPACE/removeGlobalPermission", "admin", "")));
        assertEquals("user 'nobody' not found", message(send("PUT", "/global/user/nobody/permission/CREATESPACE/addGlobalPermission", "admin", "")));
    }

    @Test
    void spacePermissionsAreReadBySpaceAdministrators() {
        license();
        // A space administrator may read the subject lists of the space it administers.
        assertEquals(Set.of("permadmin", "permuser"), set(read("/space/PERM/allUsersWithAnyPermission", "permadmin").getJSONArray("users")));
        assertEquals(Set.of("confluence-users", "perm-team"), set(read("/space/PERM/allGroupsWithAnyPermission", "permadmin").getJSONArray("groups")));

        // Per permission type, the reply holds the groups, the users and an anonymousAccess flag
        // for that type in PERM.
        JSONObject actors = read("/space/PERM/getSpacePermissionActors/all", "permadmin").getJSONObject("permissions");
        assertEquals(Set.of("confluence-users", "perm-team"), set(actors.getJSONObject("VIEWSPACE").getJSONArray("groups")));
        assertEquals(Set.of("permadmin", "permuser"), set(actors.getJSONObject("VIEWSPACE").getJSONArray("users")));
        assertFalse(actors.getJSONObject("VIEWSPACE").getBoolean("anonymousAccess"));
        // The anonymous flag is set per type: COMMENT is open to anonymous users while VIEWSPACE
        // is not.
        assertTrue(actors.getJSONObject("COMMENT").getBoolean("anonymousAccess"));
        // count=true replies with counts instead of lists, here for VIEWSPACE only.
        JSONObject counts = read("/space/PERM/getSpacePermissionActors/VIEWSPACE?count=true", "permadmin");
        assertEquals(1, counts.getInt("userCount"));
        assertEquals(2, counts.getInt("groupCount"));

        // These lists keep the order the endpoint returns, so they are compared as lists.
        assertEquals(List.of("VIEWSPACE", "EDITSPACE", "SETSPACEPERMISSIONS"), read("/user/permadmin/getPermissionsForSpace/space/PERM", "permadmin").getJSONArray("permissions").toList());
        assertEquals(List.of("VIEWSPACE", "EDITSPACE"), read("/group/perm-team/getPermissionsForSpace/space/PERM", "permadmin").getJSONArray("permissions").toList());
        assertEquals(List.of("COMMENT"), read("/anonymous/getPermissionsForSpace/space/PERM", "permadmin").getJSONArray("permissions").toList());

        // permuser holds space permissions but not SETSPACEPERMISSIONS, so it is refused.
        assertEquals(VIOLATION, message(read("/space/PERM/allUsersWithAnyPermission", "permuser")));
        // Bad permission types, unknown spaces and unknown groups are reported with specific
        // messages, even to the admin.
        assertEquals("permission type 'BOGUS' does not exist", message(read("/space/PERM/getSpacePermissionActors/BOGUS", "admin")));
        assertEquals("space with a key 'NOPE' does not exist", message(read("/anonymous/getPermissionsForSpace/space/NOPE", "admin")));
        assertEquals("group 'nogroup' not found", message(read("/group/nogroup/getPermissionsForSpace/space/PERM", "admin")));
    }

    @Test
    void oneSubjectsPermissionsAcrossSpacesAndAnonymousSpaces() {
        license();
        // total counts the spaces in which the user has any permission; permuser has them only in
        // PERM.
        JSONObject user = read("/user/permuser/getAllSpacesWithPermissions", "admin");
        assertEquals(1, user.getInt("total"));
        assertEquals(List.of("VIEWSPACE"), user.getJSONObject("spaces").getJSONObject("PERM").getJSONArray("permissions").toList());
        // spacesAsArray=true turns "spaces" from an object keyed by space key into an array of
        // entries.
        JSONObject group = read("/group/perm-team/getAllSpacesWithPermissions?spacesAsArray=true", "admin");
        assertEquals(1, group.getInt("total"));
        assertEquals(List.of("VIEWSPACE", "EDITSPACE"), group.getJSONArray("spaces").getJSONObject(0).getJSONArray("permissions").toList());

        // The spaceKey filter narrows the anonymous-access report to PERM, where anonymous users
        // hold only COMMENT.
        JSONObject anonymous = read("/space/getSpacesWithAnonymousPermissions?spaceKey=PERM", "admin");
        assertEquals(1, anonymous.getInt("total"));
        assertEquals(List.of("COMMENT"), anonymous.getJSONObject("spaces").getJSONObject("PERM").getJSONArray("permissions").toList());
        // A creationDateTo cut-off that lies before PERM was created filters the space out, so the
        // total drops to zero.
        assertEquals(0, read("/space/getSpacesWithAnonymousPermissions?spaceKey=PERM&creationDateTo=2000-01-01", "admin").getInt("total"));

        // Another user's permissions across all spaces are visible only to the admin, not to a
        // space administrator.
        assertEquals(VIOLATION, message(read("/user/permuser/getAllSpacesWithPermissions", "permadmin")));
        assertEquals("group 'nogroup' not found", message(read("/group/nogroup/getAllSpacesWithPermissions", "admin")));
    }

    @Test
    void spacePermissionsAreGrantedManagedAndRevoked() {
        license();
        // The same add, manage and remove sequence runs for a user, a group and the anonymous
        // subject; only the path segment after the space key changes.
        for (String subject : List.of("user/user", "group/confluence-administrators", "anonymous")) {
            String space = "/space/PERM/" + subject;
            // The unknown type BOGUS is dropped without an error. For the anonymous subject,
            // SETPAGEPERMISSIONS is also left out of "added", so only EXPORTSPACE is granted
            // there.
            JSONObject added = send("PUT", space + "/addSpacePermissions", "admin", "{\"permissions\":[\"EXPORTSPACE\",\"SETPAGEPERMISSIONS\",\"BOGUS\"]}");
            assertEquals(subject.equals("anonymous") ? List.of("EXPORTSPACE") : List.of("EXPORTSPACE", "SETPAGEPERMISSIONS"), added.getJSONArray("added").toList(), subject);
            // Re-adding a permission the subject already holds reports it under "skipped" instead
            // of "added".
            assertEquals(List.of("EXPORTSPACE"), send("PUT", space + "/addSpacePermissions", "admin", "{\"permissions\":[\"EXPORTSPACE\"]}").getJSONArray("skipped").toList(), subject);

            // One call adds and removes in the same request and reports each side separately.
            JSONObject managed = send("PUT", space + "/manageSpacePermissions", "admin", "{\"addPermissions\":[\"REMOVEMAIL\"],\"removePermissions\":[\"EXPORTSPACE\"]}");
            assertEquals(List.of("REMOVEMAIL"), managed.getJSONArray("addedPermissions").toList(), subject);
            assertEquals(List.of("EXPORTSPACE"), managed.getJSONArray("removedPermissions").toList(), subject);
            // After the loop the user and the group still hold SETPAGEPERMISSIONS and anonymous
            // still holds its seeded COMMENT; the removeAll checks below rely on exactly that.
            assertEquals(List.of("REMOVEMAIL"), send("DELETE", space + "/removeSpacePermissions", "admin", "{\"permissions\":[\"REMOVEMAIL\"]}").getJSONArray("removed").toList(), subject);
        }
        assertEquals(List.of("SETPAGEPERMISSIONS"), send("DELETE", "/space/PERM/user/user/removeAllSpacePermissions", "admin", null).getJSONArray("removed").toList());
        assertEquals(List.of("SETPAGEPERMISSIONS"), send("DELETE", "/space/PERM/group/confluence-administrators/removeAllSpacePermissions", "admin", null).getJSONArray("removed").toList());
        assertEquals(List.of("COMMENT"), send("DELETE", "/space/PERM/anonymous/removeAllSpacePermissions", "admin", null).getJSONArray("removed").toList());
        assertEquals(List.of(), read("/anonymous/getPermissionsForSpace/space/PERM", "admin").getJSONArray("permissions").toList());
        // Puts back the seeded anonymous COMMENT permission that removeAll just took away.
        send("PUT", "/space/PERM/anonymous/addSpacePermissions", "admin", "{\"permissions\":[\"COMMENT\"]}");

        assertEquals(VIOLATION, message(send("PUT", "/space/PERM/user/user/addSpacePermissions", "permuser", "{\"permissions\":[\"EXPORTSPACE\"]}")));
        // The subject is checked before the body, so even an empty list fails for an unknown user.
        assertEquals("user 'nobody' not found", message(send("PUT", "/space/PERM/user/nobody/addSpacePermissions", "admin", "{\"permissions\":[]}")));
        // An empty JSON body is enough to reach the group check.
        assertEquals("group 'nogroup' not found", message(send("PUT", "/space/PERM/group/nogroup/manageSpacePermissions", "admin", "{}")));
        assertEquals("space with a key 'NOPE' does not exist", message(send("DELETE", "/space/NOPE/anonymous/removeAllSpacePermissions", "admin", null)));
    }

    @Test
    void restrictionsAndEffectiveAccessOnAPage() {
        license();
        long child = id("PERM", "Team Child");
        // Inherited check for a group on the child page; showSpaceAdministrators=true adds the
        // space's administrators to the reply.
        JSONObject team = read("/content/" + child + "/group/perm-team/getInheritedContentPermission?showSpaceAdministrators=true", "permadmin");
        assertEquals(List.of("permadmin"), team.getJSONArray("spaceAdministrators").toList());
        assertTrue(team.getBoolean("hasContentViewPermission"));
        assertTrue(team.getBoolean("hasContentEditPermission"));
        // contentTree lists the page's chain of ancestors starting at the space home page. The
        // overall flags stay true even though the second node's own edit flag is false for this
        // group.
        JSONArray tree = team.getJSONArray("contentTree");
        assertEquals(3, tree.length());
        assertEquals(id("PERM", "Perm Home"), tree.getJSONObject(0).getLong("contentId"));
        assertFalse(tree.getJSONObject(1).getBoolean("hasContentEditPermission"));

        // The same endpoint addressed by URL-encoded title plus space key instead of by content
        // id.
        JSONObject users = read("/content/Team%20Child/group/confluence-users/space/PERM/getInheritedContentPermission", "permadmin");
        assertTrue(users.getBoolean("hasSpaceViewPermission"));
        assertFalse(users.getBoolean("hasSpaceEditPermission"));
        assertTrue(users.getJSONArray("contentTree").getJSONObject(0).getBoolean("hasContentViewPermission"));
        // confluence-users can view the space and the home page but not the child, because a view
        // restriction on the chain does not include them.
        assertFalse(users.getBoolean("hasContentViewPermission"));

        assertTrue(read("/content/Team%20Child/user/permuser/space/PERM/getInheritedContentPermission", "admin").getBoolean("hasContentViewPermission"));
        assertFalse(read("/content/" + child + "/user/user/getInheritedContentPermission", "admin").getBoolean("hasContentViewPermission"));
        // The body is the JSON list of content ids that the view restriction is placed on, here
        // only the home page.
        String home = "{\"contents\":[" + id("PERM", "Perm Home") + "]}";
        // Restricting view of the home page to permadmin alone shuts permuser out of the child,
        // even though permuser is allowed further down the chain; the finally block removes the
        // restriction again.
        send("PUT", "/content/user/permadmin/permission/view/addContentPermission", "admin", home);
        try {
            JSONObject keptOut = read("/content/" + child + "/user/permuser/getInheritedContentPermission", "admin");
            assertFalse(keptOut.getBoolean("hasContentViewPermission") || keptOut.getBoolean("hasContentEditPermission"));
        } finally {
            send("DELETE", "/content/user/permadmin/permission/view/removeContentPermission", "admin", home);
        }
        // This endpoint reads the page's own restriction lists. permuser is named in Team Page's
        // edit list but not its view list, so view is false while edit is true.
        JSONObject own = read("/content/" + id("PERM", "Team Page") + "/user/permuser/getContentPermission", "admin");
        assertFalse(own.getBoolean("hasContentViewPermission"));
        assertTrue(own.getBoolean("hasContentEditPermission"));
        JSONObject group = read("/content/Team%20Page/group/perm-team/space/PERM/getContentPermission", "admin");
        assertTrue(group.getBoolean("hasContentViewPermission"));
        assertFalse(group.getBoolean("hasContentEditPermission"));

        // Reading another subject's content permission needs at least space administration;
        // permuser has neither.
        assertEquals(VIOLATION, message(read("/content/" + child + "/group/perm-team/getContentPermission", "permuser")));
        assertEquals("content with id '999999' does not exist", message(read("/content/999999/user/permuser/getContentPermission", "admin")));
        assertEquals("content with a name 'Nope' does not exist", message(read("/content/Nope/group/perm-team/space/PERM/getContentPermission", "admin")));
        assertEquals("user 'nobody' not found", message(read("/content/" + child + "/user/nobody/getInheritedContentPermission", "admin")));
    }

    @Test
    void restrictionReportsOverAPageTree() {
        license();
        long child = id("PERM", "Team Child");
        // The restriction report has one node per page on the chain, in the same root-first order
        // as the inheritance check above.
        JSONArray tree = read("/content/" + child + "/getContentTreeRestrictions", "permadmin").getJSONArray("contentTree");
        assertEquals(3, tree.length());
        // An unrestricted page has no "view" key at all, rather than an empty entry.
        assertFalse(tree.getJSONObject(0).getJSONObject("restrictions").has("view"));
        JSONObject team = tree.getJSONObject(1).getJSONObject("restrictions");
        assertEquals(List.of("perm-team"), team.getJSONObject("view").getJSONArray("groups").toList());
        assertEquals(List.of("permadmin"), team.getJSONObject("view").getJSONArray("users").toList());
        assertEquals(List.of("permuser"), team.getJSONObject("edit").getJSONArray("users").toList());
        // "everyone" summarizes what callers outside the listed users and groups may do on that
        // page.
        assertEquals("can view", team.getString("everyone"));
        JSONObject own = tree.getJSONObject(2).getJSONObject("restrictions");
        assertEquals(List.of("perm-team"), own.getJSONObject("edit").getJSONArray("groups").toList());
        // The view groups total is zero on a node that restricts only edit.
        assertEquals(0, own.getInt("viewGroupsTotal"));
        // peopleWhoCanView=true widens the user lists beyond the explicitly named users, so
        // permuser now appears under view and edit.
        JSONArray people = read("/content/" + child + "/getContentTreeRestrictions?peopleWhoCanView=true", "admin").getJSONArray("contentTree");
        assertTrue(set(people.getJSONObject(1).getJSONObject("restrictions").getJSONObject("view").getJSONArray("users")).containsAll(Set.of("permadmin", "permuser")));
        assertEquals(List.of("permuser"), people.getJSONObject(2).getJSONObject("restrictions").getJSONObject("edit").getJSONArray("users").toList());

        // Merges the view restrictions of all three levels of the chain into single group and user
        // lists; level reports that depth.
        JSONObject inherited = read("/content/" + child + "/getInheritedContentPermissions?permissionType=view", "admin");
        assertEquals(3, inherited.getInt("level"));
        JSONObject view = inherited.getJSONObject("permissions").getJSONObject("view");
        assertEquals(Set.of("perm-team"), set(view.getJSONArray("groups")));
        assertEquals(Set.of("permadmin", "permuser"), set(view.getJSONArray("users")));
        // Unlike the restriction report, this one shows permissions on every node, including
        // groups on the unrestricted home page.
        JSONArray full = read("/content/" + child + "/getInheritedContentTreePermissions", "admin").getJSONArray("contentTree");
        assertEquals(Set.of("confluence-users", "perm-team"), set(full.getJSONObject(0).getJSONObject("permissions").getJSONObject("view").getJSONArray("groups")));
        assertEquals(Set.of("perm-team"), set(full.getJSONObject(2).getJSONObject("permissions").getJSONObject("edit").getJSONArray("groups")));

        assertEquals(VIOLATION, message(read("/content/" + child + "/getInheritedContentPermissions", "permuser")));
        // A spaceKey that does not match the content's space is refused with the violation
        // message, even for the admin.
        assertEquals(VIOLATION, message(read("/content/" + child + "/getContentTreeRestrictions?spaceKey=DS", "admin")));
    }

    @Test
    void restrictionsAreAddedAndRemovedByIdAndTitle() {
        license();
        long open = id("PERM", "Open Page");
        // Each body holds one existing item and one missing one (by id, then by title) so that
        // every call also exercises the skip path.
        String ids = "{\"contents\":[" + open + ",999999]}";
        String titles = "{\"contents\":[\"Open Page\",\"Nope\"]}";
        JSONObject added = send("PUT", "/content/group/perm-team/permission/view/addContentPermission", "admin", ids);
        // org.json returns numbers as Integer or Long depending on their size, so the ids are
        // widened to long before comparing with the long id.
        assertEquals(List.of(open), added.getJSONArray("added").toList().stream().map(o -> ((Number) o).longValue()).collect(Collectors.toList()));
        // 999999 fits in an int, so it comes back as an Integer and matches List.of(999999)
        // directly.
        assertEquals(List.of(999999), added.getJSONArray("skipped").toList());
        // On a repeat call both entries are skipped: the page already carries the restriction and
        // the other id does not exist.
        assertEquals(2, send("PUT", "/content/group/perm-team/permission/view/addContentPermission", "admin", ids).getJSONArray("skipped").length());
        // The by-title form needs a space key, and the PERM space administrator may use it.
        assertEquals(List.of("Open Page"), send("PUT", "/content/group/perm-team/permission/edit/space/PERM/addContentPermission", "permadmin", titles).getJSONArray("added").toList());
        // total counts only the contents actually restricted, here one of the two ids.
        assertEquals(1, send("PUT", "/content/user/user/permission/view/addContentPermission", "admin", ids).getInt("total"));
        assertEquals(List.of("Open Page"), send("PUT", "/content/user/user/permission/edit/space/PERM/addContentPermission", "admin", titles).getJSONArray("added").toList());
        JSONObject both = read("/content/" + open + "/user/user/getContentPermission", "admin");
        assertTrue(both.getBoolean("hasContentViewPermission") && both.getBoolean("hasContentEditPermission"));
        assertTrue(read("/content/Open%20Page/group/perm-team/space/PERM/getContentPermission", "admin").getBoolean("hasContentEditPermission"));

        assertEquals(1, send("DELETE", "/content/group/perm-team/permission/view/removeContentPermission", "admin", ids).getInt("total"));
        assertEquals(List.of("Open Page"), send("DELETE", "/content/group/perm-team/permission/edit/space/PERM/removeContentPermission", "permadmin", titles).getJSONArray("removed").toList());
        assertEquals(1, send("DELETE", "/content/user/user/permission/view/removeContentPermission", "admin", ids).getInt("total"));
        assertEquals(List.of("Open Page"), send("DELETE", "/content/user/user/permission/edit/space/PERM/removeContentPermission", "admin", titles).getJSONArray("removed").toList());
        // The type is matched case-insensitively, so "Edit" is accepted, while an unknown word
        // such as "read" is refused below.
        send("PUT", "/content/user/user/permission/Edit/addContentPermission", "admin", ids);
        JSONObject edit = read("/content/" + open + "/user/user/getContentPermission", "admin");
        // Adding only an edit restriction leaves the subject without view in this page-level
        // check.
        assertTrue(edit.getBoolean("hasContentEditPermission") && !edit.getBoolean("hasContentViewPermission"));
        send("DELETE", "/content/user/user/permission/Edit/removeContentPermission", "admin", ids);
        JSONObject none = read("/content/" + open + "/user/user/getContentPermission", "admin");
        assertFalse(none.getBoolean("hasContentViewPermission") || none.getBoolean("hasContentEditPermission"));
        // After the last removal the page's node in its own restriction report has no "edit" key
        // left.
        assertFalse(read("/content/" + open + "/getContentTreeRestrictions", "admin").getJSONArray("contentTree").getJSONObject(1).getJSONObject("restrictions").has("edit"));

        assertEquals("permission type 'read' not found", message(send("PUT", "/content/user/user/permission/read/addContentPermission", "admin", ids)));
        assertEquals("group 'nogroup' not found", message(send("PUT", "/content/group/nogroup/permission/view/addContentPermission", "admin", ids)));
        // The id-based form without a space key is refused for permadmin, although the title form
        // with PERM was allowed to it above.
        assertEquals(VIOLATION, message(send("DELETE", "/content/user/user/permission/view/removeContentPermission", "permadmin", ids)));
    }

    @Test
    void bulkRestrictionsAreListedRemovedAndOverridden() {
        license();
        long page = id("PERMB", "Bulk Page");
        String listing = "/content/user/user/getAllContentPermissions";
        // The listing spans every space, so it is filtered to PERMB before counting.
        List<JSONObject> own = inBulkSpace(read(listing, "admin"));
        assertEquals(1, own.size());
        assertEquals(page, own.get(0).getLong("contentId"));
        assertEquals("View", own.get(0).getString("permissionType"));
        assertTrue(own.get(0).getBoolean("grantedIndividually"));
        // includeUserGroups=true adds entries that reach the user through its groups; two of the
        // three come from confluence-users.
        List<JSONObject> withGroups = inBulkSpace(read(listing + "?includeUserGroups=true", "admin"));
        assertEquals(3, withGroups.size());
        assertEquals(2, withGroups.stream().filter(p -> "confluence-users".equals(p.optString("groupName"))).count());

        // The user's own entries and the group's entries are removed separately; only both
        // together empty the PERMB listing.
        assertEquals("done", send("DELETE", "/content/user/user/removeAllContentPermission", "admin", null).getString("status"));
        assertEquals("done", send("DELETE", "/content/group/confluence-users/removeAllContentPermission", "admin", null).getString("status"));
        assertEquals(0, inBulkSpace(read(listing + "?includeUserGroups=true", "admin")).size());

        // Replaces the restrictions on every page and, with overrideBlogPosts, every blog post of
        // PERMB. The unknown type "bogus" is ignored, so only view restrictions for
        // confluence-users are written.
        JSONObject override = send("PUT", "/space/PERMB/content/overrideAllContentPermissions", "admin",
                "{\"overrideBlogPosts\":true,\"permissions\":[{\"groupName\":\"confluence-users\",\"permissionTypes\":[\"view\",\"bogus\"]}]}");
        assertEquals(1, override.getInt("totalPages"));
        assertEquals(1, override.getInt("totalBlogPosts"));
        List<JSONObject> overridden = inBulkSpace(read(listing + "?includeUserGroups=true", "admin"));
        // One entry for each of the two overridden items (one page and one blog post), both
        // granted through the group.
        assertEquals(2, overridden.size());
        assertTrue(overridden.stream().allMatch(p -> p.getString("permissionType").equals("View") && p.getBoolean("grantedByGroup")));

        assertEquals(VIOLATION, message(read(listing, "permadmin")));
        assertEquals(VIOLATION, message(send("DELETE", "/content/group/confluence-users/removeAllContentPermission", "permadmin", null)));
        assertEquals("user 'nobody' not found", message(read("/content/user/nobody/getAllContentPermissions", "admin")));
    }

    /**
     * Keeps only the entries whose spaceKey is PERMB, so grants in other seed spaces do not change
     * the counts. getString throws if an entry lacks spaceKey.
     */
    private static List<JSONObject> inBulkSpace(JSONObject listing) {
        List<JSONObject> entries = new ArrayList<>();
        JSONArray all = listing.getJSONArray("contentPermissions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("spaceKey").equals("PERMB")) entries.add(all.getJSONObject(i));
        }
        return entries;
    }

    @Test
    void contentWhoseRestrictionsChangedInADateRange() {
        license();
        // Query reused by the single-space GET and the multi-space POST below; the lower bound
        // lies before any restriction change in the seed.
        String range = "getContentWithPermissionModificationDate?lastPermissionModificationDateFrom=2000-01-01";
        JSONObject changed = read("/space/PERM/" + range, "permadmin");
        assertEquals(3, changed.getInt("total"));
        assertEquals(Set.of("Team Page", "Team Child", "Perm News"), changed.getJSONArray("content").toList().stream()
                .map(c -> ((Map<?, ?>) c).get("name")).collect(Collectors.toSet()));
        // Only an upper bound set before the seeded changes matches nothing.
        assertEquals(0, read("/space/PERM/getContentWithPermissionModificationDate?lastPermissionModificationDateTo=2000-01-01", "admin").getInt("total"));

        // permadmin asks for PERM and DS but receives only PERM's three items, and those entries
        // carry no spaceKey field.
        JSONObject onlyAdministered = send("POST", "/space/" + range, "permadmin", "{\"spaces\":[\"PERM\",\"DS\"]}");
        assertEquals(3, onlyAdministered.getInt("total"));
        assertFalse(onlyAdministered.getJSONArray("content").getJSONObject(0).has("spaceKey"));
        // For the admin, the entries carry their spaceKey; exactly three of them belong to PERM.
        JSONArray both = send("POST", "/space/" + range, "admin", "{\"spaces\":[\"PERM\",\"DS\"]}").getJSONArray("content");
        assertEquals(3, both.toList().stream().filter(c -> "PERM".equals(((Map<?, ?>) c).get("spaceKey"))).count());

        // At least one of the two date bounds must be given.
        assertEquals("parameter 'lastPermissionModificationDateTo' or 'lastPermissionModificationDateFrom' is required",
                message(read("/space/PERM/getContentWithPermissionModificationDate", "admin")));
        // An empty spaces array is rejected the same way as a missing one.
        assertEquals("parameter 'spaces' is required and must be an array", message(send("POST", "/space/" + range, "admin", "{\"spaces\":[]}")));
        assertEquals(VIOLATION, message(read("/space/PERM/" + range, "permuser")));
    }

    @Test
    void switchDisabledSpaceAdministratorsAreRefused() {
        license();
        String byTitle = "/content/group/perm-team/permission/view/space/PERM/addContentPermission";
        String body = "{\"contents\":[\"Open Page\"]}";
        // Turning the two switches off withdraws these APIs from space administrators; the finally
        // block turns them back on even if an assertion fails.
        apiSwitch("addContentPermissionGroupByName", true);
        apiSwitch("spaceAddPermissionForUser", true);
        try {
            // permadmin is refused while the switch is off, although the same call succeeds for it
            // once the switch is back on.
            assertEquals(VIOLATION, message(send("PUT", byTitle, "permadmin", body)));
            // permuser is refused whatever the switch says, since it does not administer PERM.
            assertEquals(VIOLATION, message(send("PUT", byTitle, "permuser", body)));
            assertEquals(VIOLATION, message(send("PUT", "/space/PERM/user/user/addSpacePermissions", "permadmin", "{\"permissions\":[\"EXPORTSPACE\"]}")));
        } finally {
            apiSwitch("addContentPermissionGroupByName", false);
            apiSwitch("spaceAddPermissionForUser", false);
        }
        assertEquals(VIOLATION, message(send("PUT", byTitle, "permuser", body)));
        assertEquals(List.of("Open Page"), send("PUT", byTitle, "permadmin", body).getJSONArray("added").toList());
        assertEquals(List.of("EXPORTSPACE"), send("PUT", "/space/PERM/user/user/addSpacePermissions", "permadmin", "{\"permissions\":[\"EXPORTSPACE\"]}").getJSONArray("added").toList());
        // Undoes the two grants made just above.
        send("DELETE", "/content/group/perm-team/permission/view/space/PERM/removeContentPermission", "permadmin", body);
        send("DELETE", "/space/PERM/user/user/removeAllSpacePermissions", "permadmin", null);
    }

    @Test
    void readOnlyModeRefusesChanges() {
        license();
        // Switches the host into read-only mode through its service directly, not through REST.
        host.component(AccessModeService.class).updateAccessMode(AccessMode.READ_ONLY);
        String readOnly = "READ_ONLY mode is enabled";
        assertEquals(readOnly, message(send("PUT", "/global/user/permuser/permission/CREATESPACE/addGlobalPermission", "admin", "")));
        assertEquals(readOnly, message(send("PUT", "/space/PERM/anonymous/addSpacePermissions", "admin", "{\"permissions\":[\"EXPORTSPACE\"]}")));
        // Even an empty contents list is refused, so the mode is checked before the body is
        // processed.
        assertEquals(readOnly, message(send("PUT", "/content/user/user/permission/view/addContentPermission", "admin", "{\"contents\":[]}")));
        assertEquals(readOnly, message(send("DELETE", "/content/group/perm-team/removeAllContentPermission", "admin", null)));
        // Reads still work, and the seeded anonymous COMMENT permission is unchanged by the
        // refused writes.
        assertEquals(List.of("COMMENT"), read("/anonymous/getPermissionsForSpace/space/PERM", "admin").getJSONArray("permissions").toList());
    }
}
