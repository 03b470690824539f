package com.telberia.confluence.plugins.restextender.permission;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoints that report permissions and restrictions for a page and its ancestors,
 * and the helpers that collect user and group permission entries for that tree.
 */
@SuppressWarnings({"unchecked", "rawtypes"})

@Path("/permission")

public class PermissionRestApi {
    private static final Logger log = LoggerFactory.getLogger(PermissionRestApi.class);
    private final GroupManager groupManager;
    private final ContentPermissionManager contentPermissionManager;
    private final UserAccessor userAccessor;
    private final PageManager pageManager;
    private ToolsHelper toolsHelper;
    List<String> globalPermissions = new ArrayList<>(Arrays.asList("USECONFLUENCE",
            "PERSONALSPACE", "CREATESPACE",
            "ADMINISTRATECONFLUENCE", "SYSTEMADMINISTRATOR"));

    @Inject
    public PermissionRestApi(@ConfluenceImport GroupManager groupManager, @ConfluenceImport ContentPermissionManager contentPermissionManager, @ConfluenceImport UserAccessor userAccessor, @ConfluenceImport PageManager pageManager, ToolsHelper toolsHelper) {
        this.groupManager = groupManager;
        this.userAccessor = userAccessor;
        this.contentPermissionManager = contentPermissionManager;
        this.toolsHelper = toolsHelper;
        this.pageManager = pageManager;
    }

    // Returns the inherited permissions for every page from the top of the tree down to the
    // requested page. Only Confluence administrators or administrators of the page's space may
    // call it.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/content/{contentId}/getInheritedContentTreePermissions")
    public Response getInheritedContentTreePermissions(@PathParam("contentId") final long contentId,
                                                       @QueryParam("showContentDetails") final boolean showContentDetails,
                                                       @QueryParam("permissionType") final String permissionType,
                                                       @QueryParam("startAt") final int startAt,
                                                       @QueryParam("peopleWhoCanView") final boolean peopleWhoCanView,
                                                       @QueryParam("maxResults") final int maxResults,
                                                       @QueryParam("spaceKey") final String spaceKey,
                                                       @QueryParam("dateFormat") final String dateFormatApi) throws EntityException {

        // The license check runs before the page is looked up, so an invalid license gives the
        // license response even for an unknown id.
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (log.isDebugEnabled())
            log.debug("contentId :: " + contentId);
        final Page page = toolsHelper.getPageFormPageDao(contentId);
        // Check if the content id is valid
        if (page == null) return toolsHelper.contentIdNotExist(contentId);

        // Check the spaceKey parameter
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, page)) return toolsHelper.permissionViolation();

        // Check if logged user is a confluence administrator  or is a space administrator for the given page
        if (!(toolsHelper.isConfluenceAdministrator() || toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())))
            return toolsHelper.permissionViolation();

        // Passing true asks for one entry per tree level instead of only the requested page.
        return getInheritedContentPermissionsResponse(page, showContentDetails, true, permissionType, startAt, maxResults, peopleWhoCanView, dateFormatApi);

    }

    // This is the single-page form of the endpoint above. The access checks are the same, but the
    // result is for the requested page alone.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/content/{contentId}/getInheritedContentPermissions")
    public Response getInheritedContentPermissions(@PathParam("contentId") final long contentId,
                                                   @QueryParam("showContentDetails") final boolean showContentDetails,
                                                   @QueryParam("permissionType") final String permissionType,
                                                   @QueryParam("startAt") final int startAt,
                                                   @QueryParam("peopleWhoCanView") final boolean peopleWhoCanView,
                                                   @QueryParam("maxResults") final int maxResults,
                                                   @QueryParam("spaceKey") final String spaceKey,
                                                   @QueryParam("dateFormat") final String dateFormatApi) throws EntityException {

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (log.isDebugEnabled())
            log.debug("contentId :: " + contentId);
        final Page page = toolsHelper.getPageFormPageDao(contentId);
        // Check if the content id is valid
        if (page == null) return toolsHelper.contentIdNotExist(contentId);
        // Check the spaceKey parameter
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, page)) return toolsHelper.permissionViolation();

        // Check if logged user is a confluence administrator or is a space administrator for the given page
        if (!(toolsHelper.isConfluenceAdministrator() || toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())))
            return toolsHelper.permissionViolation();
        // Passing false makes the response carry only the requested page's permissions, plus its
        // depth as level.
        return getInheritedContentPermissionsResponse(page, showContentDetails, false, permissionType, startAt, maxResults, peopleWhoCanView, dateFormatApi);
    }

    // Adds one entry per tree page for each requested mode, saying whether the group ends up with
    // that permission on that page. The set passed in is changed and then returned. permissionType
    // must already be normalised to non-null.
    private Set<String> getGroupFullContentPermissionList(Set<String> fullContentPermissionList, String groupName, Space space, List<Page> tree, String permissionType) {
        boolean hasSpaceViewPermission = false;
        boolean hasSpaceEditPermission = false;

        // First check space permission -view
        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
            // If anonymous users can view the space, view counts as granted for every group,
            // whatever the group's own space permissions.
            if (spaceHasAnonymousPermission(space, SpacePermission.VIEWSPACE_PERMISSION)) {
                hasSpaceViewPermission = true;
            } else {
                hasSpaceViewPermission = groupHasSpacePermission(groupName, space, SpacePermission.VIEWSPACE_PERMISSION);
            }
        }

        // First check space permission - edit
        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
            if (spaceHasAnonymousPermission(space, SpacePermission.EDITSPACE_PERMISSION)) {
                hasSpaceEditPermission = true;
            } else {
                hasSpaceEditPermission = groupHasSpacePermission(groupName, space, SpacePermission.EDITSPACE_PERMISSION);
            }
        }

        // These start from the space-level result and are carried down the tree from the top page.
        boolean inheriteViewPermission = hasSpaceViewPermission;
        boolean inheriteEditPermission = hasSpaceEditPermission;
        // Now check the page permission that replace the space permission
        String temp = "";
        for (final Page pageFromTree : tree) {
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
                // Once view is denied on a page, it stays denied for every page below it, because
                // later pages are only checked while the flag is still true.
                inheriteViewPermission = inheriteViewPermission ? groupHasInheritedContentPermission(inheriteViewPermission, groupName, "View", pageFromTree) : false;
            }
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
                inheriteEditPermission = hasSpaceEditPermission ? groupHasInheritedContentPermission(inheriteViewPermission, groupName, "Edit", pageFromTree) : false;
            }
            temp = "";
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
                // Entry format: kind, name, page id and mode plus the boolean, joined by "@@". For
                // example, group "devs" on page 42 with view granted gives
                // "group@@devs@@42@@viewtrue".
                temp = "group@@" + groupName + "@@" + pageFromTree.getIdAsString() + "@@view" + inheriteViewPermission;
                if (!fullContentPermissionList.contains(temp))
                    fullContentPermissionList.add(temp);
            }
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
                temp = "group@@" + groupName + "@@" + pageFromTree.getIdAsString() + "@@edit" + inheriteEditPermission;
                if (!fullContentPermissionList.contains(temp))
                    fullContentPermissionList.add(temp);
            }

        }

        return fullContentPermissionList;

    }

    // Does the same as the group version, but for a single user. It also accepts personal or group
    // restrictions on each page.
    private Set<String> getUserFullContentPermissionList(Set<String> fullContentPermissionList, String userName, Space space, List<Page> tree, String permissionType) {

        boolean hasSpaceViewPermission = false;
        boolean hasSpaceEditPermission = false;
        // This user object is used for both the space check and each page check, so an unknown
        // name decides both.
        final ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByName(userName);

        // First check space permission -view
        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
            if (spaceHasAnonymousPermission(space, SpacePermission.VIEWSPACE_PERMISSION)) {
                hasSpaceViewPermission = true;
            } else {
                hasSpaceViewPermission = toolsHelper.getSpacePermissionManager().hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, confluenceUser);
            }
        }

        // First check space permission -edit
        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
            // Anonymous edit on the space counts as edit for every user, in the same way as for
            // groups.
            if (spaceHasAnonymousPermission(space, SpacePermission.EDITSPACE_PERMISSION)) {
                hasSpaceEditPermission = true;
            } else {
                hasSpaceEditPermission = toolsHelper.getSpacePermissionManager().hasPermission(SpacePermission.EDITSPACE_PERMISSION, space, confluenceUser);
            }
        }

        boolean inheriteViewPermission = hasSpaceViewPermission;
        boolean inheriteEditPermission = hasSpaceEditPermission;
        // Now check the page permission that replace the space permission
        String temp = "";
        for (final Page pageFromTree : tree) {
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
                // A view denial on an upper page carries down to all later pages in the tree.
                inheriteViewPermission = inheriteViewPermission ? userHasInheritedContentPermissionPersonalOrGroup(confluenceUser, "View", pageFromTree) : false;
            }
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
                inheriteEditPermission = hasSpaceEditPermission ? userHasInheritedContentPermissionPersonalOrGroup(confluenceUser, "Edit", pageFromTree) : false;
            }
            temp = "";
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
                // Same key format as the group entries, but with "user" as the kind. For example,
                // "user@@jdoe@@42@@editfalse".
                temp = "user@@" + userName + "@@" + pageFromTree.getIdAsString() + "@@view" + inheriteViewPermission;
                if (!fullContentPermissionList.contains(temp))
                    fullContentPermissionList.add(temp);
            }
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
                temp = "user@@" + userName + "@@" + pageFromTree.getIdAsString() + "@@edit" + inheriteEditPermission;
                if (!fullContentPermissionList.contains(temp))
                    fullContentPermissionList.add(temp);
            }

        }

        return fullContentPermissionList;

    }

    // Lists the restrictions on each page from the top of the tree down to the requested page. The
    // same license, id, space and administrator checks apply.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/content/{contentId}/getContentTreeRestrictions")
    public Response getContentTreeRestrictions(@PathParam("contentId") final long contentId,
                                               @QueryParam("showContentDetails") final boolean showContentDetails,
                                               @QueryParam("startAt") final int startAt,
                                               @QueryParam("peopleWhoCanView") final boolean peopleWhoCanView,
                                               @QueryParam("maxResults") final int maxResults,
                                               @QueryParam("spaceKey") final String spaceKey,
                                               @QueryParam("dateFormat") final String dateFormatApi) throws EntityException {

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        final Page page = toolsHelper.getPageFormPageDao(contentId);
        // Check if the content id is valid
        if (page == null) return toolsHelper.contentIdNotExist(contentId);

        // Check the spaceKey parameter
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, page)) return toolsHelper.permissionViolation();

        // Check if logged user is a confluence administrator or is a space administrator for the given page
        if (!(toolsHelper.isConfluenceAdministrator() || toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())))
            return toolsHelper.permissionViolation();

        // The id is logged only after the access checks, unlike the permission endpoints, which
        // log it before any lookup.
        if (log.isDebugEnabled()) log.debug("contentId :: " + contentId);

        Map<String, Object> response = new HashMap<>();
        response.put("contentId", page.getId());
        if (showContentDetails) {
            response.put("spaceKey", page.getSpace().getKey());
            response.put("spaceName", page.getSpace().getName());
            response.put("contentName", page.getTitle());
            response.put("contentType", page.getContentTypeObject().getType());
            // A page whose creator is null reports "not exist" instead of a name.
            response.put("contentCreatorName", page.getCreator() != null ? page.getCreator().getName() : "not exist");

        }

        List<Page> tree = new ArrayList<>();

        // Pages without a parent skip tree building and report themselves as level 1.
        if (page.getParent() != null) buildTree(tree, page);
        else tree.add(page);

        Collections.reverse(tree);

        int level = 1;
        ArrayList<Map<String, Object>> treeArray = new ArrayList<Map<String, Object>>();
        for (final Page pageFromTree : tree) {
            Map<String, Object> treeMap = new HashMap<>();
            if (showContentDetails) {
                treeMap.put("contentName", pageFromTree.getTitle());
                treeMap.put("contentType", pageFromTree.getContentTypeObject().getType());
                treeMap.put("contentCreatorName", pageFromTree.getCreator() != null ? pageFromTree.getCreator().getName() : "not exist");

            }
            treeMap.put("contentId", pageFromTree.getId());
            treeMap.put("level", level);
            // Restrictions are not filtered by mode, so "all" is used for the modification date.
            treeMap = addLastPermissionModificationDate(treeMap, dateFormatApi, pageFromTree, "all");

            // startAt, maxResults and peopleWhoCanView are passed through unchanged to each page's
            // restriction lookup.
            treeMap.put("restrictions", getContentRestrictionMap(pageFromTree, startAt, maxResults, peopleWhoCanView));

            level++;
            treeArray.add(treeMap);
        }

        response.put("contentTree", treeArray);
        // The top-level date is taken from the requested page, not from the tree root.
        response = addLastPermissionModificationDate(response, dateFormatApi, page, "all");

        return Response.ok(response).build();

    }

    // Builds the permission report for a page and its ancestors. The permission type is normalised
    // first, so every later equalsIgnoreCase call gets a non-null value. Space-level user and
    // group entries are collected before entries from page restrictions. With fullTree the result
    // is one entry per tree page; otherwise it covers only the last page in the tree.
    private Response getInheritedContentPermissionsResponse(Page page, boolean showContentDetails, boolean fullTree, String permissionType, int startAt, int maxResults, boolean peopleWhoCanView, String dateFormatApi) {

        Map<String, Object> response = new HashMap<>();
        // A null, empty or unknown permissionType becomes "all", so a bad query value widens the
        // report rather than failing it.
        if (permissionType == null || (!permissionType.equalsIgnoreCase("edit") && !permissionType.equalsIgnoreCase("view"))) {
            permissionType = "all";
        }
        // The entries are kept in a Set, so a user or group reached by several routes gives one
        // entry per page and mode.
        Set<String> fullContentPermissionList = new HashSet<>();
        List<String> groupsWithPermissionsList = new ArrayList<>();
        List<String> usersWithPermissionsList = new ArrayList<>();
        // Get groups with VIEWSPACE permission for the given page/document
        Map<String, Long> groupsWithPermissions = toolsHelper.getSpacePermissionManager().getGroupsForPermissionType(SpacePermission.VIEWSPACE_PERMISSION, page.getSpace());
        // Get users with VIEWSPACE permission for the given page/document
        Map<String, Long> usersWithPermissions = toolsHelper.getSpacePermissionManager().getUsersForPermissionType(SpacePermission.VIEWSPACE_PERMISSION, page.getSpace());
        for (Map.Entry<String, Long> entry : groupsWithPermissions.entrySet()) {
            groupsWithPermissionsList.add(entry.getKey());
        }
        for (Map.Entry<String, Long> entry : usersWithPermissions.entrySet()) {
            usersWithPermissionsList.add(entry.getKey());
        }
        if (log.isDebugEnabled()) {
            log.debug("groupsWithPermissionsList: " + groupsWithPermissionsList);
            log.debug("usersWithPermissionsList: " + usersWithPermissionsList);

        }
        response.put("contentId", page.getId());
        if (showContentDetails) {
            response.put("spaceKey", page.getSpace().getKey());
            response.put("spaceName", page.getSpace().getName());
            response.put("contentName", page.getTitle());
            response.put("contentType", page.getContentTypeObject().getType());
            response.put("contentCreatorName", page.getCreator() != null ? page.getCreator().getName() : "not exist");

        }

        List<Page> tree = new ArrayList<>();

        if (page.getParent() != null) buildTree(tree, page);
        else tree.add(page);

        // After the reverse, the requested page is taken as the last element below and levels
        // count up from 1 at the first element. If the page has no parent, the list holds only
        // that page and the reverse changes nothing.
        Collections.reverse(tree);

        // The level counter is only read in the fullTree branch, after all permission entries have
        // been collected.
        int level = 1;
        // The first pass covers users who hold space VIEWSPACE directly.
        for (String userName : usersWithPermissionsList) {
            fullContentPermissionList = getUserFullContentPermissionList(fullContentPermissionList, userName, page.getSpace(), tree, permissionType);

        }

        // Users named in any tree page's view or edit restriction are added too, even without
        // direct space permission. Each of them is evaluated against the whole tree, not just the
        // page that names them.
        for (final Page pageFromTree : tree) {
            // check if page have content restrictions (edit or view mode)
            final Map<String, Object> pageRestrictions = getContentRestrictionMap(pageFromTree, startAt, maxResults, peopleWhoCanView);
            // A restriction map has optional "edit" and "view" entries, each holding optional
            // "users" and "groups" sets. A missing key means that page has no such restriction.
            if (pageRestrictions.get("edit") != null) {
                final Map<String, Set<String>> editMap = (Map<String, Set<String>>) pageRestrictions.get("edit");
                if (editMap.get("users") != null) {
                    Set<String> users = editMap.get("users");
                    for (final String userContentRestriction : users) {
                        fullContentPermissionList = getUserFullContentPermissionList(fullContentPermissionList, userContentRestriction, page.getSpace(), tree, permissionType);
                    }
                }
            }
            if (pageRestrictions.get("view") != null) {
                final Map<String, Set<String>> viewMap = (Map<String, Set<String>>) pageRestrictions.get("view");
                if (viewMap.get("users") != null) {
                    Set<String> users = viewMap.get("users");
                    for (final String userContentRestriction : users) {
                        fullContentPermissionList = getUserFullContentPermissionList(fullContentPermissionList, userContentRestriction, page.getSpace(), tree, permissionType);
                    }
                }
            }
        }
        // For each group we have to check how it inherites permissions for every page that will be checked
        for (String groupName : groupsWithPermissionsList) {
            fullContentPermissionList = getGroupFullContentPermissionList(fullContentPermissionList, groupName, page.getSpace(), tree, permissionType);

        }

        for (final Page pageFromTree : tree) {
            // check if page have content restrictions (edit or view mode)
            final Map<String, Object> pageRestrictions = getContentRestrictionMap(pageFromTree, startAt, maxResults, peopleWhoCanView);
            if (pageRestrictions.get("edit") != null) {
                final Map<String, Set<String>> editMap = (Map<String, Set<String>>) pageRestrictions.get("edit");
                if (editMap.get("groups") != null) {
                    Set<String> groups = editMap.get("groups");
                    for (final String groupContentRestriction : groups) {
                        fullContentPermissionList = getGroupFullContentPermissionList(fullContentPermissionList, groupContentRestriction, page.getSpace(), tree, permissionType);
                    }
                }
            }
            if (pageRestrictions.get("view") != null) {
                final Map<String, Set<String>> viewMap = (Map<String, Set<String>>) pageRestrictions.get("view");
                if (viewMap.get("groups") != null) {
                    Set<String> groups = viewMap.get("groups");
                    for (final String groupContentRestriction : groups) {
                        fullContentPermissionList = getGroupFullContentPermissionList(fullContentPermissionList, groupContentRestriction, page.getSpace(), tree, permissionType);
                    }
                }
            }
        }
        if (log.isDebugEnabled())
            log.debug("fullContentPermissionList: " + fullContentPermissionList);
        if (fullTree) {
            ArrayList<Map<String, Object>> treeArray = new ArrayList<Map<String, Object>>();

            for (final Page pageFromTree : tree) {
                Map<String, Object> treeMap = new HashMap<>();
                if (showContentDetails) {
                    treeMap.put("contentName", pageFromTree.getTitle());
                    treeMap.put("contentType", pageFromTree.getContentTypeObject().getType());
                    treeMap.put("contentCreatorName", pageFromTree.getCreator() != null ? pageFromTree.getCreator().getName() : "not exist");

                }
                treeMap.put("contentId", pageFromTree.getId());
                treeMap.put("level", level);
                treeMap.put("permissions", getInheritedContentTreePermissionsResponse(pageFromTree, fullContentPermissionList, startAt, maxResults, peopleWhoCanView));
                treeMap = addLastPermissionModificationDate(treeMap, dateFormatApi, pageFromTree, permissionType);
                level++;
                treeArray.add(treeMap);
            }

            response.put("contentTree", treeArray);

        } else {
            // Without fullTree, level is the depth of the requested page. For example, a page
            // under two ancestors gives a three-entry tree and level 3.
            response.put("level", tree.size());
            // The last tree element is the requested page after the reverse above. The tree is
            // never empty here, because either buildTree fills it or the page itself is added.
            response.put("permissions", getInheritedContentTreePermissionsResponse(tree.get(tree.size() - 1), fullContentPermissionList, startAt, maxResults, peopleWhoCanView));
        }
        // This is applied to the top-level response using the requested page, separately from the
        // per-node dates in the tree.
        response = addLastPermissionModificationDate(response, dateFormatApi, page, permissionType);

        return Response.ok(response).build();

    }

}
