package com.telberia.confluence.plugins.restextender.permission;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.administrators.PermissionsAdministrator;
import com.atlassian.confluence.security.administrators.PermissionsAdministratorBuilder;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource under "/permission" that lists, adds and removes global and space permissions for
 * users, groups and anonymous access, and user and group page restrictions, addressed either by
 * content id or by title within a space. It also reports the permissions and restrictions of a
 * page and its ancestors, and whether a group or user can view and edit a page.
 * It walks the page's ancestors, since page restrictions are inherited down the tree.
 */
@SuppressWarnings({"unchecked", "rawtypes"})

@Path("/permission")

public class PermissionRestApi {
    // Every debug call below is wrapped in isDebugEnabled, so its string concatenation only runs
    // when debug logging is on for this class. In overrideAllSpaceContentPermissions the same
    // check also decides whether the parsed maps are added to the response body.
    private static final Logger log = LoggerFactory.getLogger(PermissionRestApi.class);
    // Confirms that a named group exists before any group permission is read or changed; a null
    // from getGroup ends those requests with the group-not-exist response.
    private final GroupManager groupManager;
    // Reads, adds and removes view/edit restrictions on pages and blog posts. Every call to
    // getContentPermissionSets in this class passes "View" or "Edit", either literally, through
    // the ContentPermission constants, or as a value the callers have already mapped to one of
    // them.
    private final ContentPermissionManager contentPermissionManager;
    // Resolves users and groups by name and expands a group into its member names, which is how
    // the peopleWhoCanView option, the count mode of getSpacePermissionActors and the
    // space-administrator list turn groups into people.
    private final UserAccessor userAccessor;
    // Supplies all pages and blog posts of a space for the bulk override and for the
    // permission-modification-date search.
    private final PageManager pageManager;
    // Shared helper for license, read-only and administrator checks, for lookups of users, spaces
    // and pages, for parsing JSON arrays from request bodies, and for the ready-made error
    // responses most endpoints return early with.
    private ToolsHelper toolsHelper;
    // The five global permission names this resource accepts. isValidGlobalPermissionType
    // upper-cases the request value before looking it up here, and /global/permissionTypes returns
    // the list itself.
    List<String> globalPermissions = new ArrayList<>(Arrays.asList("USECONFLUENCE",
            "PERSONALSPACE", "CREATESPACE",
            "ADMINISTRATECONFLUENCE", "SYSTEMADMINISTRATOR"));

    // Host components carry @ConfluenceImport for the plugin scanner; ToolsHelper has no such
    // mark, so it is wired from this plugin's own components. Nothing is computed here, and every
    // lookup happens per request.
    @Inject
    public PermissionRestApi(@ConfluenceImport GroupManager groupManager, @ConfluenceImport ContentPermissionManager contentPermissionManager, @ConfluenceImport UserAccessor userAccessor, @ConfluenceImport PageManager pageManager, ToolsHelper toolsHelper) {
        this.groupManager = groupManager;
        this.userAccessor = userAccessor;
        this.contentPermissionManager = contentPermissionManager;
        this.toolsHelper = toolsHelper;
        this.pageManager = pageManager;
    }

    // Returns, for the page and each of its ancestors, the users and groups that end up able to
    // view and/or edit it, one entry per level from the root down. Missing primitive query
    // parameters arrive as 0 or false, so maxResults 0 later falls back to 50, and
    // showContentDetails and peopleWhoCanView default to off.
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

        // Guards run in a fixed order, each returning its own response: license, page existence,
        // the optional spaceKey check, then the caller's rights. The first failure wins, so an
        // unknown id is reported before any rights problem.
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (log.isDebugEnabled())
            log.debug("contentId :: " + contentId);
        // The helper returns a Page, so everything below works on the page hierarchy through
        // getParent.
        final Page page = toolsHelper.getPageFromPageDao(contentId);
        // Check if the content id is valid
        if (page == null) return toolsHelper.contentIdNotExist(contentId);

        // Check the spaceKey parameter
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, page)) return toolsHelper.permissionViolation();

        // Check if logged user is a confluence administrator  or is a space administrator for the given page
        if (!(toolsHelper.isConfluenceAdministrator() || toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())))
            return toolsHelper.permissionViolation();

        // fullTree=true asks the shared builder for one 'contentTree' node per level instead of
        // only the requested page's result.
        return getInheritedContentPermissionsResponse(page, showContentDetails, true, permissionType, startAt, maxResults, peopleWhoCanView, dateFormatApi);

    }

    // Same guards and the same computation as the tree variant, but the response carries only the
    // requested page's effective permissions plus its depth in 'level'.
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
        final Page page = toolsHelper.getPageFromPageDao(contentId);
        // Check if the content id is valid
        if (page == null) return toolsHelper.contentIdNotExist(contentId);
        // Check the spaceKey parameter
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, page)) return toolsHelper.permissionViolation();

        // Check if logged user is a confluence administrator or is a space administrator for the given page
        if (!(toolsHelper.isConfluenceAdministrator() || toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())))
            return toolsHelper.permissionViolation();
        // fullTree=false: the builder still evaluates every name over the whole chain, because the
        // requested page's answer depends on its ancestors, but it reports only the last element.
        return getInheritedContentPermissionsResponse(page, showContentDetails, false, permissionType, startAt, maxResults, peopleWhoCanView, dateFormatApi);
    }

    // Works out, for one group, whether it can view and/or edit each page of a root-first ancestor
    // chain, and adds one string per page and type to the shared set, for example
    // "group@@devs@@42@@viewtrue". The space-level answer is computed first, with anonymous access
    // counting as a grant, and is then carried down the chain. permissionType limits which of view
    // and edit are computed and recorded. The same set is returned so callers can keep reassigning
    // it while they feed it more users and groups.
    private Set<String> getGroupFullContentPermissionList(Set<String> fullContentPermissionList, String groupName, Space space, List<Page> tree, String permissionType) {
        boolean hasSpaceViewPermission = false;
        boolean hasSpaceEditPermission = false;

        // First check space permission -view
        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
            // If anonymous users may view the space, the group is treated as able to view it too,
            // without asking whether the group itself holds VIEWSPACE.
            if (spaceHasAnonymousPermission(space, SpacePermission.VIEWSPACE_PERMISSION)) {
                hasSpaceViewPermission = true;
            } else {
                // Otherwise the answer is whether the group name is a key of the manager's map of
                // groups holding VIEWSPACE in this space.
                hasSpaceViewPermission = groupHasSpacePermission(groupName, space, SpacePermission.VIEWSPACE_PERMISSION);
            }
        }

        // First check space permission - edit
        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
            // Same rule for EDITSPACE: an anonymous grant counts as the group's own.
            if (spaceHasAnonymousPermission(space, SpacePermission.EDITSPACE_PERMISSION)) {
                hasSpaceEditPermission = true;
            } else {
                hasSpaceEditPermission = groupHasSpacePermission(groupName, space, SpacePermission.EDITSPACE_PERMISSION);
            }
        }

        // Both flags start from the space-level result; the walk below can only turn them off and
        // never grants access the space denies.
        boolean inheritedViewPermission = hasSpaceViewPermission;
        boolean inheritedEditPermission = hasSpaceEditPermission;
        // Now check the page permission that replace the space permission
        String permissionEntry = "";
        for (final Page pageFromTree : tree) {
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
                // Once view is false on some page it stays false for every page below it, without
                // another lookup. Example: space view true, chain [1, 2, 3], page 2 owns a View
                // restriction that does not name the group: view is true at 1 and false at 2 and
                // 3.
                inheritedViewPermission = inheritedViewPermission ? groupHasInheritedContentPermission(inheritedViewPermission, groupName, "View", pageFromTree) : false;
            }
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
                // Edit is decided page by page from the space edit flag, with the current view
                // flag passed as the inherited value, so edit is false wherever view has already
                // become false.
                inheritedEditPermission = hasSpaceEditPermission ? groupHasInheritedContentPermission(inheritedViewPermission, groupName, "Edit", pageFromTree) : false;
            }
            permissionEntry = "";
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
                // The flag is appended right after "@@view", giving "...@@viewtrue" or
                // "...@@viewfalse". The reader only counts entries containing "@@viewtrue", so
                // false entries are stored but never reported.
                permissionEntry = "group@@" + groupName + "@@" + pageFromTree.getIdAsString() + "@@view" + inheritedViewPermission;
                // The set holds plain strings, so a group reached both from the space list and
                // from a page restriction yields one entry per page and type.
                if (!fullContentPermissionList.contains(permissionEntry))
                    fullContentPermissionList.add(permissionEntry);
            }
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
                permissionEntry = "group@@" + groupName + "@@" + pageFromTree.getIdAsString() + "@@edit" + inheritedEditPermission;
                if (!fullContentPermissionList.contains(permissionEntry))
                    fullContentPermissionList.add(permissionEntry);
            }

        }

        // Returns the very set it was given, now extended.
        return fullContentPermissionList;

    }

    // User counterpart of getGroupFullContentPermissionList, producing entries such as
    // "user@@ann@@42@@edittrue". Space access comes from the space permission manager's
    // hasPermission for the resolved user, and each page check goes through the content permission
    // manager's hasContentLevelPermission instead of reading restriction lists by hand.
    private Set<String> getUserFullContentPermissionList(Set<String> fullContentPermissionList, String userName, Space space, List<Page> tree, String permissionType) {

        boolean hasSpaceViewPermission = false;
        boolean hasSpaceEditPermission = false;
        // Resolved once and reused for both space checks and for every per-page check below.
        final ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByName(userName);

        // First check space permission -view
        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
            if (spaceHasAnonymousPermission(space, SpacePermission.VIEWSPACE_PERMISSION)) {
                hasSpaceViewPermission = true;
            } else {
                // Asks the manager directly for this user, unlike the group variant, which looks
                // the name up in the map of groups granted the permission.
                hasSpaceViewPermission = toolsHelper.getSpacePermissionManager().hasPermission(SpacePermission.VIEWSPACE_PERMISSION, space, confluenceUser);
            }
        }

        // First check space permission -edit
        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
            if (spaceHasAnonymousPermission(space, SpacePermission.EDITSPACE_PERMISSION)) {
                hasSpaceEditPermission = true;
            } else {
                hasSpaceEditPermission = toolsHelper.getSpacePermissionManager().hasPermission(SpacePermission.EDITSPACE_PERMISSION, space, confluenceUser);
            }
        }

        boolean inheritedViewPermission = hasSpaceViewPermission;
        boolean inheritedEditPermission = hasSpaceEditPermission;
        // Now check the page permission that replace the space permission
        String permissionEntry = "";
        for (final Page pageFromTree : tree) {
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
                // View is carried down the chain as in the group variant: once a page denies it,
                // every page below is false without asking the manager.
                inheritedViewPermission = inheritedViewPermission ? userHasInheritedContentPermissionPersonalOrGroup(confluenceUser, "View", pageFromTree) : false;
            }
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
                // Edit is asked per page whenever the user holds edit at space level; unlike the
                // group variant it does not consult the view flag.
                inheritedEditPermission = hasSpaceEditPermission ? userHasInheritedContentPermissionPersonalOrGroup(confluenceUser, "Edit", pageFromTree) : false;
            }
            permissionEntry = "";
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view")) {
                // Same encoding as the group entries, with the "user" prefix that the reader uses
                // to tell users from groups.
                permissionEntry = "user@@" + userName + "@@" + pageFromTree.getIdAsString() + "@@view" + inheritedViewPermission;
                if (!fullContentPermissionList.contains(permissionEntry))
                    fullContentPermissionList.add(permissionEntry);
            }
            if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit")) {
                permissionEntry = "user@@" + userName + "@@" + pageFromTree.getIdAsString() + "@@edit" + inheritedEditPermission;
                if (!fullContentPermissionList.contains(permissionEntry))
                    fullContentPermissionList.add(permissionEntry);
            }

        }

        return fullContentPermissionList;

    }

    // Lists the restrictions stored directly on the page and on each of its ancestors, root first,
    // with a 'level' number and the newest restriction creation date per node. Unlike the
    // inherited endpoints it reports what is stored on each page, not the access that results from
    // it.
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
        final Page page = toolsHelper.getPageFromPageDao(contentId);
        // Check if the content id is valid
        if (page == null) return toolsHelper.contentIdNotExist(contentId);

        // Check the spaceKey parameter
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, page)) return toolsHelper.permissionViolation();

        // Check if logged user is a confluence administrator or is a space administrator for the given page
        if (!(toolsHelper.isConfluenceAdministrator() || toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())))
            return toolsHelper.permissionViolation();

        if (log.isDebugEnabled()) log.debug("contentId :: " + contentId);

        // contentId is always present; the descriptive fields are added only when
        // showContentDetails is set.
        Map<String, Object> response = new HashMap<>();
        response.put("contentId", page.getId());
        if (showContentDetails) {
            response.put("spaceKey", page.getSpace().getKey());
            response.put("spaceName", page.getSpace().getName());
            response.put("contentName", page.getTitle());
            response.put("contentType", page.getContentTypeObject().getType());
            // A page whose creator is null reports "not exist" instead of failing on getName.
            response.put("contentCreatorName", page.getCreator() != null ? page.getCreator().getName() : "not exist");

        }

        List<Page> tree = new ArrayList<>();

        // buildTree returns the page followed by its ancestors. Example: page C under B under A
        // gives [C, B, A]; a page without a parent gives a list holding just the page.
        if (page.getParent() != null) buildTree(tree, page);
        else tree.add(page);

        // Reversing puts the root first, so the loop below numbers A as level 1, B as 2 and C as
        // 3, and the requested page is always the last element.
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
            // "all" makes the helper consider both View and Edit restriction sets when picking the
            // newest creation date for this node.
            treeMap = addLastPermissionModificationDate(treeMap, dateFormatApi, pageFromTree, "all");

            // startAt and maxResults are applied to each page's lists separately, not to the tree
            // as a whole, so each node can hold up to maxResults names per category.
            treeMap.put("restrictions", getContentRestrictionMap(pageFromTree, startAt, maxResults, peopleWhoCanView));

            level++;
            treeArray.add(treeMap);
        }

        response.put("contentTree", treeArray);
        // The top-level date belongs to the requested page alone; the per-node dates above cover
        // the ancestors.
        response = addLastPermissionModificationDate(response, dateFormatApi, page, "all");

        return Response.ok(response).build();

    }

    // Shared builder for both inherited endpoints. It seeds a set of permission strings from users
    // and groups holding VIEWSPACE in the page's space and from users and groups named in
    // restrictions on any page of the chain, evaluating each of them over the whole chain.
    // fullTree then decides whether the response lists every level or only the requested page. The
    // work grows with the number of names times the chain length, since every name is checked on
    // every page.
    private Response getInheritedContentPermissionsResponse(Page page, boolean showContentDetails, boolean fullTree, String permissionType, int startAt, int maxResults, boolean peopleWhoCanView, String dateFormatApi) {

        Map<String, Object> response = new HashMap<>();
        // Any value other than edit or view, including null, becomes "all"; "VIEW" passes
        // unchanged because the later tests ignore case.
        if (permissionType == null || (!permissionType.equalsIgnoreCase("edit") && !permissionType.equalsIgnoreCase("view"))) {
            permissionType = "all";
        }
        // One set collects the entries of every user and group over the whole chain; the per-page
        // output later picks its entries out by content id.
        Set<String> fullContentPermissionList = new HashSet<>();
        List<String> groupsWithPermissionsList = new ArrayList<>();
        List<String> usersWithPermissionsList = new ArrayList<>();
        // Get groups with VIEWSPACE permission for the given page/document
        Map<String, Long> groupsWithPermissions = toolsHelper.getSpacePermissionManager().getGroupsForPermissionType(SpacePermission.VIEWSPACE_PERMISSION, page.getSpace());
        // Get users with VIEWSPACE permission for the given page/document
        Map<String, Long> usersWithPermissions = toolsHelper.getSpacePermissionManager().getUsersForPermissionType(SpacePermission.VIEWSPACE_PERMISSION, page.getSpace());
        // Only holders of VIEWSPACE are seeded from the space; a user or group with some other
        // space permission but not VIEWSPACE only enters if a page restriction names it. Only the
        // names are kept, not the map's Long values.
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

        Collections.reverse(tree);

        // Counts levels for the fullTree output only; the other branch reports tree.size()
        // instead.
        int level = 1;
        // Users go first, then restricted users, then groups and restricted groups; the order does
        // not change the result, because entries go into a set.
        for (String userName : usersWithPermissionsList) {
            fullContentPermissionList = getUserFullContentPermissionList(fullContentPermissionList, userName, page.getSpace(), tree, permissionType);

        }

        // Names listed in a page restriction may lack VIEWSPACE, so they are evaluated over the
        // whole chain too. The restriction map is paged by startAt and maxResults, so only names
        // inside that window are picked up here.
        for (final Page pageFromTree : tree) {
            // check if page have content restrictions (edit or view mode)
            final Map<String, Object> pageRestrictions = getContentRestrictionMap(pageFromTree, startAt, maxResults, peopleWhoCanView);
            // The map comes from getContentRestrictionMap, whose 'edit' and 'view' values map
            // "users"/"groups" to sets of names, so the unchecked casts hold. A missing key means
            // that category had no names in the window.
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
            // Each group holding VIEWSPACE is evaluated across the whole chain.
            fullContentPermissionList = getGroupFullContentPermissionList(fullContentPermissionList, groupName, page.getSpace(), tree, permissionType);

        }

        // Second pass over the restriction maps, this time for group names. With peopleWhoCanView
        // set, getContentRestrictionMap expands groups into users and returns no "groups" key, so
        // this pass adds nothing in that mode.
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
        // Tree output: one node per page, root first, each carrying its own slice of the shared
        // set.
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
                // Filtering by this page's id picks its entries out of the set built for the whole
                // chain.
                treeMap.put("permissions", getInheritedContentTreePermissionsResponse(pageFromTree, fullContentPermissionList, startAt, maxResults, peopleWhoCanView));
                // Uses the normalized permissionType, so a view-only request dates each node by
                // its View sets alone.
                treeMap = addLastPermissionModificationDate(treeMap, dateFormatApi, pageFromTree, permissionType);
                level++;
                treeArray.add(treeMap);
            }

            response.put("contentTree", treeArray);

        } else {
            // Without the tree the depth is reported instead: 1 for a root page, 3 for a page two
            // levels below the root.
            response.put("level", tree.size());
            // After the reverse the requested page is the last element of the chain, so
            // tree.size() - 1 indexes it; the list always has at least that page.
            response.put("permissions", getInheritedContentTreePermissionsResponse(tree.get(tree.size() - 1), fullContentPermissionList, startAt, maxResults, peopleWhoCanView));
        }
        // The response-level date is the requested page's, limited to the requested permission
        // type.
        response = addLastPermissionModificationDate(response, dateFormatApi, page, permissionType);

        return Response.ok(response).build();

    }

    // Turns the encoded strings for one content id into the shape used by the inherited endpoints:
    // view/edit maps of user and group names plus totals. Only entries ending in "true" are
    // counted, and each of the four categories has its own window counter, so startAt and
    // maxResults page users and groups independently.
    private Map<String, Object> getInheritedContentTreePermissionsResponse(ContentEntityObject contentObject, Set<String> fullContentPermissionList, int startAt, int maxResults, boolean peopleWhoCanView) {

        Map<String,Set<String>> viewPermissions = new HashMap<>();
        Map<String,Set<String>> editPermissions = new HashMap<>();
        Set<String> viewGroups = new HashSet<>();
        Set<String> viewUsers = new HashSet<>();
        Set<String> editGroups = new HashSet<>();
        Set<String> editUsers = new HashSet<>();

        // maxResults 0 means the query parameter was absent; 50 is used then.
        if(maxResults == 0) maxResults = 50;

//        counters
        int viewUsersTotal = 0;
        // Totals count every matching name, including those outside the window, so clients can
        // page through by raising startAt.
        int editUsersTotal = 0;
        int viewGroupsTotal = 0;
        int editGroupsTotal = 0;

        // Taken once so each entry is compared with the same id string.
        String contentId = contentObject.getIdAsString();

        for (String text : fullContentPermissionList) {
            // The id is matched with its delimiters so content 12 does not pick up entries of
            // content 123: "user@@ann@@123@@viewtrue" contains "@@123@@" but not "@@12@@".
            if (text.contains("@@" + contentId + "@@")) {
                // The prefix tells users from groups, and the name is the second field after
                // splitting on "@@". Entries with "viewfalse" or "editfalse" fall through every
                // branch and are ignored.
                if (text.startsWith("user") && text.contains("@@viewtrue")) {
                    // The counter runs for every match, so the total reports all matching names
                    // while only positions startAt to startAt + maxResults - 1 are added. Example:
                    // startAt 10 and maxResults 5 keep positions 10 to 14. The set is a HashSet,
                    // so which names land at which position follows no defined order.
                    if (startAt <= viewUsersTotal&&viewUsersTotal < startAt + maxResults)
                        viewUsers.add(text.split("@@")[1]);
                    viewUsersTotal ++;
                } else if (text.startsWith("user") && text.contains("@@edittrue")) {
                    if (startAt <= editUsersTotal&&editUsersTotal < startAt + maxResults)
                        editUsers.add(text.split("@@")[1]);
                    editUsersTotal ++;
                } else if (text.startsWith("group") && text.contains("@@viewtrue")) {
                    // With peopleWhoCanView a group is replaced by its members, who are paged and
                    // counted as view users; a member also listed directly lands once in the set
                    // but is counted in the total each time.
                    if(peopleWhoCanView){
                        // A group name that no longer resolves adds no names and no count.
                        Group confluenceUsersGroup = userAccessor.getGroup(text.split("@@")[1]);
                        if(confluenceUsersGroup != null) {
                            List<String> names = userAccessor.getMemberNamesAsList(confluenceUsersGroup);
                            for (String userName : names) {
                                if (startAt <= viewUsersTotal && viewUsersTotal < startAt + maxResults)
                                    viewUsers.add(userName);
                                viewUsersTotal++;
                            }
                        }
                    }else{
                        // Without expansion, group names are paged by their own counter,
                        // independent of the user counter.
                        if (startAt <= viewGroupsTotal && viewGroupsTotal < startAt + maxResults)
                            viewGroups.add(text.split("@@")[1]);
                        viewGroupsTotal ++;
                    }
                } else if (text.startsWith("group") && text.contains("@@edittrue")) {
                    if(peopleWhoCanView){
                        Group confluenceUsersGroup = userAccessor.getGroup(text.split("@@")[1]);
                        if(confluenceUsersGroup != null) {
                            List<String> names = userAccessor.getMemberNamesAsList(confluenceUsersGroup);
                            for (String userName : names) {
                                if (startAt <= editUsersTotal && editUsersTotal < startAt + maxResults)
                                    editUsers.add(userName);
                                editUsersTotal++;
                            }
                        }
                    }else{
                        if (startAt <= editGroupsTotal && editGroupsTotal < startAt + maxResults)
                            editGroups.add(text.split("@@")[1]);
                        editGroupsTotal ++;
                    }
                }
            }
        }

        // Only non-empty sets become keys, so an empty category is absent rather than an empty
        // array.
        if(!viewGroups.isEmpty())
            viewPermissions.put("groups",viewGroups);
        if(!viewUsers.isEmpty())
            viewPermissions.put("users",viewUsers);
        if(!editGroups.isEmpty())
            editPermissions.put("groups",editGroups);
        if(!editUsers.isEmpty())
            editPermissions.put("users",editUsers);

        Map<String,Object> allPermissions = new HashMap<>();
        // 'edit' and 'view' are both added, possibly as empty maps, as soon as any category has a
        // name in its window; otherwise only the totals appear.
        if(!viewGroups.isEmpty() || !viewUsers.isEmpty() ||!editGroups.isEmpty() || !editUsers.isEmpty()){
            allPermissions.put("edit",editPermissions);
            allPermissions.put("view",viewPermissions);
        }
        // User totals are always present, even when zero.
        allPermissions.put("viewUsersTotal",viewUsersTotal);
        allPermissions.put("editUsersTotal",editUsersTotal);

        // Group totals exist only when groups were not expanded into users.
        if(!peopleWhoCanView) {
            allPermissions.put("viewGroupsTotal", viewGroupsTotal);
            allPermissions.put("editGroupsTotal", editGroupsTotal);
        }

        return allPermissions;
    }

    // Reads the restrictions owned by one content object, for View and for Edit, into maps of
    // group and user names with totals, paged by startAt and maxResults per category. Sets
    // returned for the object but owned by other content are skipped by comparing owning-content
    // ids. With peopleWhoCanView, collected groups are replaced after each set by their member
    // names. The 'everyone' label switches when a name appears in both the view and the edit
    // lists.
    private Map<String, Object> getContentRestrictionMap(ContentEntityObject contentObject, int startAt, int maxResults, boolean peopleWhoCanView) {
        // Both lists are fetched up front with the literal type names "View" and "Edit".
        List<ContentPermissionSet> viewPermissionsList = contentPermissionManager.getContentPermissionSets(contentObject, "View");
        List<ContentPermissionSet> editPermissionsList = contentPermissionManager.getContentPermissionSets(contentObject, "Edit");

        // Stays "can view" unless an edit group or edit user is also in the view lists; it is only
        // written to the result when some name was collected.
        String everyone = "can view";

        Map<String,Set<String>> viewPermissions = new HashMap<>();
        Map<String,Set<String>> editPermissions = new HashMap<>();

        // maxResults 0 means the parameter was absent; 50 is used then.
        if(maxResults == 0) maxResults = 50;

//        counters
        int viewUsersTotal = 0;
        int editUsersTotal = 0;
        int viewGroupsTotal = 0;
        int editGroupsTotal = 0;

        Set<String> viewGroups = new HashSet<>();
        Set<String> viewUsers = new HashSet<>();

        // One pass per View set; the window counters and name sets carry across sets, so names are
        // paged over all of this object's sets together.
        for(ContentPermissionSet contentPermissionSet:viewPermissionsList){
            if(log.isDebugEnabled())
                log.debug(contentObject.getContentId().toString() +" :viewPermissions: "+contentPermissionSet.getType().toLowerCase() );

            // The debug line prints the owning content id next to each name, which shows when a
            // set belongs to other content and is skipped.
            for(String groupName: contentPermissionSet.getGroupNames()){
                if(log.isDebugEnabled())
                    log.debug(contentObject.getContentId().toString()  + " :viewPermissions: group: "+groupName + " | "+contentPermissionSet.getOwningContent().getIdAsString());

                // Skips sets owned by other content and names already collected, so a group
                // repeated in two sets of this page is counted once while inside the window.
                if (contentObject.getIdAsString().equals(contentPermissionSet.getOwningContent().getIdAsString()) && !viewGroups.contains(groupName) ) {
                    if (startAt <= viewGroupsTotal&&viewGroupsTotal<startAt+maxResults) {
                        viewGroups.add(groupName);
                    }
                    viewGroupsTotal++;
                }

            }
            for(UserKey userKey: contentPermissionSet.getUserKeys()){
                if(log.isDebugEnabled())
                    log.debug(contentObject.getContentId().toString() +" :viewPermissions: userKey: "+userKey + " | "+contentPermissionSet.getOwningContent().getIdAsString());

                // User entries hold keys; a key that no longer resolves to a user is skipped and
                // not counted.
                ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByKey(userKey.getStringValue());

                // Names, not keys, are stored, so the output matches the login names the other
                // endpoints take.
                if (contentObject.getIdAsString().equals(contentPermissionSet.getOwningContent().getIdAsString()) && confluenceUser!=null && !viewUsers.contains(confluenceUser.getName()) ) {
                    if (startAt <= viewUsersTotal&&viewUsersTotal<startAt+maxResults) {
                        viewUsers.add(confluenceUser.getName());
                    }
                    viewUsersTotal++;
                }
            }

            // Expansion runs at the end of each set, so only groups collected from this set are
            // expanded; their members are paged and counted together with the directly listed
            // users.
            if(peopleWhoCanView){
                for(String groupName: viewGroups) {
                    Group confluenceUsersGroup = userAccessor.getGroup(groupName);
                    if (confluenceUsersGroup != null) {
                        List<String> names = userAccessor.getMemberNamesAsList(confluenceUsersGroup);
                        for (String userName : names) {
                            if (startAt <= viewUsersTotal && viewUsersTotal < startAt + maxResults)
                                viewUsers.add(userName);
                            viewUsersTotal++;
                        }
                    }
                }
                // The group list and count are cleared after expansion, which is why no "groups"
                // key or group totals appear in this mode.
                viewGroupsTotal = 0;
                viewGroups = new HashSet<>();
            }
        }

        // The view map is filled before the edit loop starts; the edit comparisons below read the
        // view sets as they stand at this point.
        if(!viewGroups.isEmpty())
            viewPermissions.put("groups",viewGroups);
        if(!viewUsers.isEmpty())
            viewPermissions.put("users",viewUsers);

        // Edit names are collected separately from view names, with their own counters.
        Set<String> editGroups = new HashSet<>();
        Set<String> editUsers = new HashSet<>();

        for(ContentPermissionSet contentPermissionSet:editPermissionsList){
            if(log.isDebugEnabled())
                log.debug(contentObject.getContentId().toString() +" :editPermissions: "+contentPermissionSet.getType().toLowerCase() );

            for(String groupName: contentPermissionSet.getGroupNames()){
                if(log.isDebugEnabled())
                    log.debug(contentObject.getContentId().toString() +" :editPermissions: group: "+groupName + " | "+contentPermissionSet.getOwningContent().getIdAsString());

                // Same owning-content and duplicate filter as for view groups.
                if (contentObject.getIdAsString().equals(contentPermissionSet.getOwningContent().getIdAsString()) && !editGroups.contains(groupName) ) {
                    if (startAt <= editGroupsTotal&&editGroupsTotal<startAt+maxResults) {
                        editGroups.add(groupName);
                    }
                    editGroupsTotal++;

                    // A group restricted for edit that is also restricted for view switches the
                    // label; in peopleWhoCanView mode viewGroups is already empty, so only the
                    // user check below can switch it then.
                    if (viewGroups.contains(groupName) ) {
                        everyone = "has no access";
                    }
                }

            }
            for(UserKey userKey: contentPermissionSet.getUserKeys()){
                if(log.isDebugEnabled())
                    log.debug(contentObject.getContentId().toString() +" :editPermissions: userKey: "+userKey + " | "+contentPermissionSet.getOwningContent().getIdAsString());

                ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByKey(userKey.getStringValue());

                if (contentObject.getIdAsString().equals(contentPermissionSet.getOwningContent().getIdAsString()) && confluenceUser!=null && !editUsers.contains(confluenceUser.getName()) ) {
                    if (startAt <= editUsersTotal&&editUsersTotal<startAt+maxResults) {
                        editUsers.add(confluenceUser.getName());
                    }
                    editUsersTotal++;

                    // Same switch for a user name present in both lists, which in expansion mode
                    // includes members of expanded view groups.
                    if (viewUsers.contains(confluenceUser.getName()) ) {
                        everyone = "has no access";
                    }
                }
            }

            // Edit groups are expanded into members and then cleared exactly as the view groups
            // were.
            if(peopleWhoCanView){
                for(String groupName: editGroups) {
                    Group confluenceUsersGroup = userAccessor.getGroup(groupName);
                    if (confluenceUsersGroup != null) {
                        List<String> names = userAccessor.getMemberNamesAsList(confluenceUsersGroup);
                        for (String userName : names) {
                            if (startAt <= editUsersTotal && editUsersTotal < startAt + maxResults)
                                editUsers.add(userName);
                            editUsersTotal++;
                        }
                    }
                }
                editGroupsTotal = 0;
                editGroups = new HashSet<>();
            }
        }



        // As with view, only non-empty sets become keys.
        if(!editGroups.isEmpty())
            editPermissions.put("groups",editGroups);
        if(!editUsers.isEmpty())
            editPermissions.put("users",editUsers);

        Map<String,Object> allPermissions = new HashMap<>();

        if(log.isDebugEnabled()){
            log.debug(contentObject.getIdAsString()+ " viewGroups: " + viewGroups);
            log.debug(contentObject.getIdAsString()+ " viewUsers: " + viewUsers);
            log.debug(contentObject.getIdAsString()+ " editGroups: " + editGroups);
            log.debug(contentObject.getIdAsString()+ " editUsers: " + editUsers);
        }

        // 'edit', 'view' and 'everyone' are added only when some name was collected; the user
        // totals below are always present.
        if(!viewGroups.isEmpty() || !viewUsers.isEmpty() ||!editGroups.isEmpty() || !editUsers.isEmpty()){
            allPermissions.put("edit",editPermissions);
            allPermissions.put("view",viewPermissions);
            allPermissions.put("everyone",everyone);
        }

        allPermissions.put("viewUsersTotal",viewUsersTotal);
        allPermissions.put("editUsersTotal",editUsersTotal);

        if(!peopleWhoCanView) {
            allPermissions.put("viewGroupsTotal", viewGroupsTotal);
            allPermissions.put("editGroupsTotal", editGroupsTotal);
        }
        return allPermissions;
    }

//     global permissions Api endpoints

    @GET()
    @Produces({"application/json"})
    @Path("/global/permissionTypes")
    public Response getGlobalPermissions() {
        // Returns the fixed list without any license or rights check.
        return Response.ok(globalPermissions).build();
    }

    /**
     * @urlParam startAt - start at counter for pagination
     * @urlParam maxResults - maximum results per page
     *
     * */
    @GET
    @Produces({"application/json"})
    @Path("/global/getAllGlobalPermissions")
    public Response globalGetAllPermissions(@QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults) {

        // Lists every global permission entry, user, group and anonymous alike, paged by one
        // counter over all of them. Guards run as license, read-only mode, then Confluence
        // administrator, so read-only mode blocks this listing as well.
        if(!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if(toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        if(!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        int iterator = 0;
        // maxResults 0 means the parameter was absent; 100 is used here.
        if(maxResults == 0) maxResults = 100;

        Map<String, Object> response = new HashMap<>();

        // The global permission administrator is obtained through the static ComponentLocator on
        // each call rather than injected.
        PermissionsAdministratorBuilder permissionsAdministratorBuilder = ComponentLocator.getComponent( PermissionsAdministratorBuilder.class );
        PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();


        List<Map<String, Object>> allPermissions = new ArrayList<>();
        for (SpacePermission spacePermission : permissionsAdministrator.getPermissions()) {
            // Entries outside the window are skipped but still advance the index. Example: startAt
            // 2 and maxResults 3 return the third to fifth entries.
            if (startAt <= iterator && iterator < startAt + maxResults) {
                Map<String, Object> permissionObject = new HashMap<>();

                // All three kind flags are reported so a client can tell the subject; groupName
                // and userName appear only for the matching kind.
                permissionObject.put("isGroupPermission", spacePermission.isGroupPermission());

                if (spacePermission.isGroupPermission())
                    permissionObject.put("groupName", spacePermission.getGroup());

                permissionObject.put("isAnonymousPermission", spacePermission.isAnonymousPermission());
                permissionObject.put("isUserPermission", spacePermission.isUserPermission());

                if (spacePermission.isUserPermission()){
                    // A user permission whose subject no longer resolves is reported as "unknown
                    // user" instead of failing.
                    if(spacePermission.getUserSubject()!=null)
                        permissionObject.put("userName", spacePermission.getUserSubject().getName());
                    else
                        permissionObject.put("userName", "unknown user");
                }

                permissionObject.put("permissionType", spacePermission.getType());

                allPermissions.add(permissionObject);
            }
            iterator++;
        }

        response.put("permissions", allPermissions);
        // total counts every entry, from a second getPermissions call, not just the page returned.
        response.put("total", permissionsAdministrator.getPermissions().size());
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);


        return Response.ok(response).build();
    }

    /**
     * @urlParam startAt - start at counter for pagination
     * @urlParam maxResults - maximum results per page
     */
    @GET
    @Produces({"application/json"})
    @Path("/global/group/getAllGlobalPermissions")
    public Response getAllGroupsGlobalPermissions(@QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults) {

        // Lists global permissions granted to groups, paged by a counter that advances on group
        // entries only, under the same guards as the full listing.
        if(!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if(toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        if(!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        if(maxResults == 0) maxResults = 100;

        Map<String, Object> response = new HashMap<>();

        PermissionsAdministratorBuilder permissionsAdministratorBuilder = ComponentLocator.getComponent( PermissionsAdministratorBuilder.class );
        PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();


        List<Map<String, Object>> allPermissions = new ArrayList<>();
        // Counts group entries seen so far; it is both the window position and the final total.
        // Example: entries [user, group A, group B] with startAt 1: group A has position 0 and is
        // skipped, group B has position 1 and is returned, total 2.
        int totalPermissions = 0;
        for (SpacePermission spacePermission : permissionsAdministrator.getPermissions()) {
            // The window runs over the group permissions only, the same count as "total".
            if (startAt <= totalPermissions && totalPermissions < startAt + maxResults) {
                Map<String, Object> permissionObject = new HashMap<>();
                if (spacePermission.isGroupPermission()) {
                    permissionObject.put("groupName", spacePermission.getGroup());
                    permissionObject.put("permissionType", spacePermission.getType());
                    allPermissions.add(permissionObject);
                }
            }
            // The count only moves after the window test, so the entry at position startAt is the
            // first one returned.
            if(spacePermission.isGroupPermission()){
                totalPermissions++;
            }
        }


        response.put("permissions", allPermissions);
        response.put("total", totalPermissions);
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);


        return Response.ok(response).build();
    }

    /**
     * @urlParam startAt - start at counter for pagination
     * @urlParam maxResults - maximum results per page
     */
    @GET
    @Produces({"application/json"})
    @Path("/global/user/getAllGlobalPermissions")
    public Response getAllUsersGlobalPermissions(@QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults) {
        // User counterpart of the group listing, under the same guards.
        if(!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if(toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        if(!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        if(maxResults == 0) maxResults = 100;

        Map<String, Object> response = new HashMap<>();

        PermissionsAdministratorBuilder permissionsAdministratorBuilder = ComponentLocator.getComponent( PermissionsAdministratorBuilder.class );
        PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();


        List<Map<String, Object>> allPermissions = new ArrayList<>();
        // Counts user entries only; anonymous and group entries neither fill the window nor raise
        // the total.
        int totalPermissions = 0;
        for (SpacePermission spacePermission : permissionsAdministrator.getPermissions()) {
            // As in the group variant, the window runs over the user permissions only, as "total".
            if (startAt <= totalPermissions && totalPermissions < startAt + maxResults) {
                Map<String, Object> permissionObject = new HashMap<>();
                if (spacePermission.isUserPermission()) {

                    if(spacePermission.getUserSubject()!=null)
                        permissionObject.put("userName", spacePermission.getUserSubject().getName());
                    else
                        permissionObject.put("userName", "unknown user");

                    permissionObject.put("permissionType", spacePermission.getType());
                    allPermissions.add(permissionObject);
                }
            }
            // Incremented after the window test, as in the group variant, so positions and total
            // agree.
            if(spacePermission.isUserPermission()){
                totalPermissions++;
            }
        }


        response.put("permissions", allPermissions);
        response.put("total", totalPermissions);
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);


        return Response.ok(response).build();
    }

    /**
     * @urlParam groupName - name of the group to grant the global permission to
     * @urlParam permissionType - global permission type to add
     */
    @PUT
    @Produces({"application/json"})
    @Path("/global/group/{groupName}/permission/{permissionType}/addGlobalPermission")
    public Response globalAddGroupPermission(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType) throws EntityException {
        // Grants a global permission to a group. The name is decoded before any check, and the
        // guards run in this order: license, read-only, group exists, caller is a Confluence
        // administrator, system-administrator protections, the confluence-administrators group,
        // then a known permission type; each returns its own response.
        groupName = toolsHelper.decodeUrlParam(groupName);

        if(!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if(toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        // The group is checked before the caller's rights, so an unknown group gets the
        // group-not-exist response even from a non-administrator.
        if(groupManager.getGroup(groupName)==null)
            return toolsHelper.groupNotExist(groupName);

        if(!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        // Only a system administrator may grant SYSTEMADMINISTRATOR or change a group that already
        // holds it. The isConfluenceAdministrator part is always true at this point, since
        // non-administrators returned above.
        if(toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()){
            if (permissionType.equalsIgnoreCase("SYSTEMADMINISTRATOR") ){
                return toolsHelper.permissionViolation();
            }
            if(toolsHelper.objectHasGlobalPermission("group", groupName,"SYSTEMADMINISTRATOR")){
                return toolsHelper.permissionViolation();
            }
        }

        // This group name is refused for every caller, system administrators included, and is
        // compared without case.
        if (groupName.equalsIgnoreCase("confluence-administrators")){
            return toolsHelper.permissionViolation();
        }

        // Validation upper-cases the value, so "createspace" passes, while the value as sent is
        // what the check and the save below receive.
        if(!isValidGlobalPermissionType(permissionType))
            return toolsHelper.permissionTypeNotExist(permissionType);

        Map<String, Object> response = new HashMap<>();

        // Adds only when missing; an existing grant still answers 200 with an explanatory status,
        // so repeating the call is harmless.
        if(!toolsHelper.objectHasGlobalPermission("group", groupName,permissionType)){
            // The null space makes this a global permission rather than a space one.
            SpacePermission newSpacePermission = SpacePermission.createGroupSpacePermission(permissionType, null, groupName);
            toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
            response.put("status", "permission added");

        }else {
            response.put("status", "permission is omitted, group '" + groupName + "' has '" + permissionType + "' permission");
        }

        return Response.ok(response).build();
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/global/user/{userName}/permission/{permissionType}/addGlobalPermission")
    public Response globalAddUserPermission(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType) throws EntityException {
        // Grants a global permission to a user. The guard order matches the group variant, except
        // that the protections look at whether the target user is a system administrator, and no
        // user name is refused outright.
        userName = toolsHelper.decodeUrlParam(userName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        // A caller who is not a system administrator cannot grant SYSTEMADMINISTRATOR.
        if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()) {
            if (permissionType.equalsIgnoreCase("SYSTEMADMINISTRATOR")) {
                return toolsHelper.permissionViolation();
            }
        }
        // Nor may such a caller change a user who already is a system administrator.
        if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()) {
            if (toolsHelper.isSystemAdministrator(userName)) {
                return toolsHelper.permissionViolation();
            }
        }
        if (!isValidGlobalPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        // Fetched as a User and cast to ConfluenceUser when the permission is built.
        User user = toolsHelper.getUserByName(userName);
        Map<String, Object> response = new HashMap<>();

        if (!toolsHelper.objectHasGlobalPermission("user", userName, permissionType)) {
            // The null space makes this a global permission; it is saved only when the user does
            // not already hold it.
            SpacePermission newSpacePermission = SpacePermission.createUserSpacePermission(permissionType, null, (ConfluenceUser) user);
            toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
            response.put("status", "permission added");
        } else {
            response.put("status", "permission is omitted, user '" +userName +"' has '" + permissionType + "' permission");
        }
        return Response.ok(response).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/global/group/{groupName}/permission/{permissionType}/removeGlobalPermission")
    public Response globalRemoveGroupPermission(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType) throws EntityException {
        // Removes a global permission from a group, under the same guards and protections as the
        // group grant.
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (groupManager.getGroup(groupName) == null) {
            return toolsHelper.groupNotExist(groupName);
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()) {
            if (permissionType.equalsIgnoreCase("SYSTEMADMINISTRATOR")) {
                return toolsHelper.permissionViolation();
            }
            if (toolsHelper.objectHasGlobalPermission("group", groupName, "SYSTEMADMINISTRATOR")) {
                return toolsHelper.permissionViolation();
            }
        }
        // As for grants, the confluence-administrators group cannot be changed here by anyone.
        if (groupName.equalsIgnoreCase("confluence-administrators")) {
            return toolsHelper.permissionViolation();
        }
        if (!isValidGlobalPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        Map<String, Object> response = new HashMap<>();
        // Entries are searched only when the group holds the permission; otherwise a status
        // explains that nothing was removed, still with 200.
        if (toolsHelper.objectHasGlobalPermission("group", groupName, permissionType)) {
            PermissionsAdministratorBuilder permissionsAdministratorBuilder = ComponentLocator.getComponent(PermissionsAdministratorBuilder.class);
            PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();
            for (SpacePermission permission : permissionsAdministrator.getPermissions()) {
                // Group name and type are compared without case here, and every matching entry is
                // removed, so duplicate grants go together.
                if (permission.isGroupPermission() && permission.getGroup().equalsIgnoreCase(groupName)) {
                    if (permission.getType().equalsIgnoreCase(permissionType)) {
                        toolsHelper.getSpacePermissionManager().removePermission(permission);
                    }
                }
            }
            response.put("status", "permission removed");
        } else {
            response.put("status", "permission is omitted, group '" + groupName + "' does not have '" + permissionType +"' permission");
        }
        return Response.ok(response).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/global/user/{userName}/permission/{permissionType}/removeGlobalPermission")
    public Response globalRemoveUserPermission(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType) throws EntityException {
        // Removes a global permission from a user, under the same guards as the user grant.
        userName = toolsHelper.decodeUrlParam(userName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()) {
            if (permissionType.equalsIgnoreCase("SYSTEMADMINISTRATOR")) {
                return toolsHelper.permissionViolation();
            }
        }
        if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()) {
            if (toolsHelper.isSystemAdministrator(userName)) {
                return toolsHelper.permissionViolation();
            }
        }
        if (!isValidGlobalPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        Map<String, Object> response = new HashMap<>();
        if (toolsHelper.objectHasGlobalPermission("user", userName, permissionType)) {
            PermissionsAdministratorBuilder permissionsAdministratorBuilder = ComponentLocator.getComponent(PermissionsAdministratorBuilder.class);
            PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();
            for (SpacePermission permission : permissionsAdministrator.getPermissions()) {

                // User entries match on exact login name and on type without case; entries whose
                // subject no longer resolves are passed over.
                if (permission.isUserPermission()) {
                    if (permission.getType().equalsIgnoreCase(permissionType)) {
                        if (permission.getUserSubject() != null) {
                            if (permission.getUserSubject().getName().equals(userName)) {
                                toolsHelper.getSpacePermissionManager().removePermission(permission);
                            }
                        }
                    }
                }
            }
            response.put("status", "permission removed");
        } else {
            response.put("status", "permission is omitted, user '" + userName + "' does not have '" + permissionType +"' permission");
        }
        return Response.ok(response).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/getAllContentPermissions")
    public Response getUserContentPermission(@PathParam("userName") String userName, @QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults, @QueryParam("includeUserGroups") boolean includeUserGroups, @Context HttpServletRequest request) {

        // Lists the content restrictions that name a user, optionally also those naming any of the
        // user's groups, read straight from the database tables. Unlike most endpoints the
        // administrator check runs before the license check, and there is no read-only check.
        if (!this.toolsHelper.isConfluenceAdministrator()) {
            return this.toolsHelper.permissionViolation();
        }
        if (!this.toolsHelper.isLicenseIsValid()) {
            return this.toolsHelper.licenseIsInvalid();
        }

        userName = this.toolsHelper.decodeUrlParam(userName);

        ConfluenceUser confluenceUser = this.toolsHelper.getConfluenceUserByName(userName);
        if (confluenceUser == null) {
            return this.toolsHelper.userNotFound(userName);
        }

        int iterator = 0;
        // maxResults 0 means the parameter was absent; 50 is used then.
        if (maxResults == 0) {
            maxResults = 50;
        }
        if (log.isDebugEnabled()) {
            log.debug("RESTAPI - getUserContentPermission - startAt:" + startAt);
            log.debug("RESTAPI - getUserContentPermission - maxResults:" + maxResults);
            log.debug("RESTAPI - getUserContentPermission - show: " + maxResults);
            log.debug("RESTAPI - getUserContentPermission - includeUserGroups: " + includeUserGroups);
        }

        List<String> userGroups = new ArrayList<>();
        for (String group : this.userAccessor.getGroupNames(confluenceUser)) {
            // Doubling single quotes is how a quote is written inside an SQL string literal; group
            // names are placed inside quotes in the query text below.
            userGroups.add(group.replaceAll("'", "''"));
        }
        // Columns come back as USERNAME, GROUPNAME, CP_TYPE, CONTENT_ID, SPACEID and are read
        // below as positions 0 to 4. The USERNAME column is compared with the user's key, not the
        // login name. With includeUserGroups and no groups the list becomes IN (''), which only
        // matches an empty group name.
        List<?> matchingResults = this.toolsHelper.getDataBaseResults("SELECT p.USERNAME, p.GROUPNAME, p.CP_TYPE, s.CONTENT_ID, c.SPACEID FROM CONTENT_PERM p JOIN CONTENT_PERM_SET s ON p.CPS_ID = s.ID JOIN CONTENT c ON s.CONTENT_ID = c.CONTENTID WHERE p.USERNAME = '" + confluenceUser.getKey() + "'" + (includeUserGroups ? "OR GROUPNAME in ('" + String.join("','", userGroups) + "')" : ""), "permissionsForUser", true);

        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> permissionList = new ArrayList<>();
        Map<Object, String> spaceKeysById = new HashMap<>();

        for (Object object : matchingResults) {
            // Stops reading once the index passes the end of the window; 'total' still comes from
            // the full result size.
            if (iterator > startAt+maxResults) {
                break;
            }
            if (startAt <= iterator && iterator < startAt + maxResults) {
                // Each row is converted to a list so its columns can be read by position.
                List<?> value = ToolsHelper.convertObjectToList(object);

                Map<String, Object> permissionMap = new HashMap<>();

                // Space keys are cached per space id for this request, so many rows from one space
                // cost one lookup; ids that resolve to no space are not cached and report "not
                // exist".
                if (spaceKeysById.get(value.get(4)) != null) {
                    permissionMap.put("spaceKey", spaceKeysById.get(value.get(4)));
                } else {
                    Space space = this.toolsHelper.getSpaceFromSpaceDao(Long.valueOf(value.get(4).toString()));
                    if (space != null) {
                        permissionMap.put("spaceKey", space.getKey());
                        spaceKeysById.put(value.get(4), space.getKey());
                    } else {
                        permissionMap.put("spaceKey", "not exist");
                    }
                }
                permissionMap.put("spaceId", value.get(4));

                permissionMap.put("contentId", value.get(3));
                permissionMap.put("permissionType", value.get(2));
                // A non-empty group name means the row grants through a group; otherwise it was
                // granted to the user directly.
                if (value.get(1) != null && !value.get(1).toString().equals("")) {
                    permissionMap.put("grantedByGroup", true);
                    permissionMap.put("grantedIndividually", false);
                    permissionMap.put("groupName", value.get(1));
                } else {
                    permissionMap.put("grantedByGroup", false);
                    permissionMap.put("grantedIndividually", true);
                }

                permissionList.add(permissionMap);


                if (log.isDebugEnabled()) {
                    log.debug("OBJECT: " + value.get(1) + " - " + value.get(2) + " - " + value.get(3) + " - " + value.get(4));
                }
            }
            iterator = iterator + 1;
        }
        // total counts every row the query returned, not only the window.
        response.put("total", matchingResults.size());
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);
        response.put("contentPermissions", permissionList);
        return Response.ok(response).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/removeAllContentPermission")
    public Response removeAllGroupContentPermissions(@PathParam("groupName") String groupName) throws EntityException {
        // Clears every content restriction naming the group, across all content, in one manager
        // call after the usual guards.
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (groupManager.getGroup(groupName) == null) {
            return toolsHelper.groupNotExist(groupName);
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // The manager does the removal; this endpoint reports "done" without a count.
        this.contentPermissionManager.removeAllGroupPermissions(groupName);

        Map<String, Object> response = new HashMap<>();
        response.put("status", "done");
        return Response.ok(response).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/removeAllContentPermission")
    public Response removeAllUserContentPermissions(@PathParam(value = "userName") String userName) {
        // Clears every content restriction naming the user; the user is resolved again through the
        // user accessor after the helper confirmed the name exists.
        userName = this.toolsHelper.decodeUrlParam(userName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        ConfluenceUser confluenceUser = this.userAccessor.getUserByName(userName);
        this.contentPermissionManager.removeAllUserPermissions(confluenceUser);

        Map<String, Object> response = new HashMap<>();
        response.put("status", "done");
        return Response.ok(response).build();
    }

    // Wraps the id-based helper; spaceKey is an optional query filter. The helper takes the group
    // name before the JSON body.
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/permission/{permissionType}/addContentPermission")
    public Response addGroupContentIdPermissionView(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType, @QueryParam("spaceKey") String spaceKey) throws EntityException {
        return addGroupContentIdPermission(groupName,jsonString,permissionType,spaceKey);
    }

    // Wraps the title-based helper; here the space key is a required path segment.
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/permission/{permissionType}/space/{spaceKey}/addContentPermission")
    public Response addGroupContentNamePermissionView(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType, @PathParam("spaceKey") String spaceKey) throws EntityException {
        return addGroupContentNamePermission(groupName,spaceKey,jsonString,permissionType);
    }

    // Adds a view or edit restriction for a group on pages named by title in one space, with body
    // {"contents": [titles]}. Titles matching no page, and pages where the group is already
    // restricted for this type, are reported in 'skipped'; 'total' counts additions only.
    private Response addGroupContentNamePermission(String groupName, String spaceKey, String jsonString, String permissionType) throws EntityException {
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (groupManager.getGroup(groupName) == null) {
            return toolsHelper.groupNotExist(groupName);
        }
        Space space = this.toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) {
            return this.toolsHelper.spaceNotExist(spaceKey);
        }
        // Confluence administrators pass straight through; anyone else must be a space
        // administrator of this space, and the helper must not report
        // "addContentPermissionGroupByName" as disabled for that role.
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) || toolsHelper.isDisabledForSpaceAdministrator("addContentPermissionGroupByName")) {
                return this.toolsHelper.permissionViolation();
            }
        }
        // The type is validated after the rights checks, so a caller without rights is refused
        // before the type is looked at.
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> contentList = this.toolsHelper.getJSONarray(jsonObject, "contents");

        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (String contentName : contentList) {
            // Looked up by space key and title as sent; no @hash@ replacement is applied on this
            // path.
            Page page = this.toolsHelper.getPageFromPageDao(spaceKey, contentName);
            if (page == null) {
                skipped.add(contentName);
                continue;
            }
            if (log.isDebugEnabled()) {
                log.debug("groupName :: " + groupName);
                log.debug("contentId :: " + contentName);
                log.debug("permissionType :: " + permissionType);
            }

            boolean skippedFlag = false;
            // "edit" in any case maps to "Edit"; the only other value that passes validation is
            // view, which maps to "View".
            if (permissionType.equalsIgnoreCase("edit")) {
                skippedFlag = addGroupContentPermission("Edit", page, groupName);
            } else {
                skippedFlag = addGroupContentPermission("View", page, groupName);
            }
            // addGroupContentPermission returns true when nothing was added, so true means
            // skipped.
            if (skippedFlag) {
                skipped.add(contentName);
            } else {
                added.add(contentName);
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("added", added);
        // total is the number of pages that received a new restriction.
        response.put("total", added.size());
        response.put("status", "done");
        return Response.ok(response).build();
    }

    // Id-based counterpart, with body {"contents": [ids]}. There is no up-front rights check;
    // instead each page is skipped unless the caller administers Confluence or that page's space,
    // so one request can mix permitted and refused pages.
    private Response addGroupContentIdPermission(String groupName, String jsonString, String permissionType, String spaceKey) throws EntityException {
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (groupManager.getGroup(groupName) == null) {
            return toolsHelper.groupNotExist(groupName);
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<Long> contentList = this.toolsHelper.getLongJSONarray(jsonObject, "contents");

        List<Long> added = new ArrayList<>();
        List<Long> skipped = new ArrayList<>();
        for (Long contentId : contentList) {
            Page page = this.toolsHelper.getPageFromPageDao(contentId);
            if (page == null) {
                skipped.add(contentId);
                continue;
            } else {
                // A false result from the helper for the optional spaceKey skips the page rather
                // than failing the request.
                if (!this.toolsHelper.skipParamSpaceValidation(spaceKey, page)) {
                    skipped.add(contentId);
                    continue;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("groupName :: " + groupName);
                log.debug("contentId :: " + contentId);
                log.debug("permissionType :: " + permissionType);
            }

            boolean skippedFlag = false;
            // Pages in spaces the caller does not administer are reported as skipped,
            // indistinguishable from pages that already had the restriction.
            if (!toolsHelper.isConfluenceAdministrator()
                    && !toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())) {
                skippedFlag = true;
            } else {
                if (permissionType.equalsIgnoreCase("edit")) {
                    skippedFlag = addGroupContentPermission("Edit", page, groupName);
                } else {
                    skippedFlag = addGroupContentPermission("View", page, groupName);
                }
            }

            if (skippedFlag) {
                skipped.add(contentId);
            } else {
                added.add(contentId);
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("added", added);
        response.put("total", added.size());
        response.put("status", "done");
        return Response.ok(response).build();
    }

    // Adds a group restriction of the given type unless the group already appears in a restriction
    // of that type owned by this object, so repeating a request does not stack duplicates. Returns
    // true when it skipped and false when it added.
    private boolean addGroupContentPermission(String permissionType, ContentEntityObject contentObject, String groupName) {
        if (!groupIsAddedToContentPermission(contentObject, permissionType, groupName)) {
            ContentPermission newPermission = ContentPermission.createGroupPermission(permissionType, groupName);
            this.contentPermissionManager.addContentPermission(newPermission, contentObject);
            return false;
        } else {
            return true;
        }
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/permission/{permissionType}/addContentPermission")
    public Response addUserContentIdPermissionView(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType, @QueryParam("spaceKey") String spaceKey) {
        // Wraps the id-based user helper; spaceKey is an optional query filter.
        return  addUserContentIdPermission(userName,jsonString,permissionType,spaceKey);
    }

    // Wraps the title-based user helper with the space key from the path.
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/permission/{permissionType}/space/{spaceKey}/addContentPermission")
    public Response addUserContentNamePermissionView(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType, @PathParam("spaceKey") String spaceKey) {
        return addUserContentNamePermission(userName,spaceKey,jsonString,permissionType);
    }

    // Adds a user restriction to pages given by id, with the same per-page rights check and
    // skipped/added reporting as the group variant.
    private Response addUserContentIdPermission(String userName, String jsonString, String permissionType, String spaceKey) {

        userName = toolsHelper.decodeUrlParam(userName);

        // checking if the query can be executed
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<Long> contentList = toolsHelper.getLongJSONarray(jsonObject, "contents");
        List<Long> added = new ArrayList<>();
        List<Long> skipped = new ArrayList<>();

        // getting pages from page dao
        for (Long contentId : contentList) {
            Page page = toolsHelper.getPageFromPageDao(contentId);

            // Missing pages and pages that fail the optional spaceKey check are both reported as
            // skipped.
            if (page == null || !(toolsHelper.skipParamSpaceValidation(spaceKey, page))) {
                skipped.add(contentId);
            }
            // checking if current user is allowed to change permissions of this page
            else {
                if (log.isDebugEnabled()) {
                    log.debug("userName :: " + userName);
                    log.debug("contentId :: " + contentId);
                }

                boolean skippedFlag = false;

                // The user is fetched again for each page; the name was confirmed to exist above.
                ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                // Without Confluence or space administration rights the page is skipped rather
                // than the whole request failing.
                if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())) {
                    skippedFlag = true;
                }

                else if (permissionType.equalsIgnoreCase("edit")) {
                    skippedFlag = addUserContentPermission("Edit", page, confluenceUser);
                }
                else {
                    skippedFlag = addUserContentPermission("View", page, confluenceUser);
                }

                if (skippedFlag) {
                    skipped.add(contentId);
                }
                else {
                    added.add(contentId);
                }
            }
        }

        // creating the response as a map
        // in the end, the map will be automatically transformed to json
        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("added", added);
        response.put("total", added.size());

        response.put("status", "done");

        return Response.ok(response).build();
    }

    // Adds a user restriction to pages named by title in one space; rights are checked once for
    // the space, with "addContentPermissionUserByName" as the key space administrators must not
    // have disabled.
    private Response addUserContentNamePermission(String userName, String spaceKey, String jsonString, String permissionType) {

        userName = toolsHelper.decodeUrlParam(userName);

        // checking if the query can be executed
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }
        if (!(toolsHelper.isConfluenceAdministrator() || (toolsHelper.isCurrentUserIsSpaceAdministrator(space) &&
                !toolsHelper.isDisabledForSpaceAdministrator("addContentPermissionUserByName")))) {
            return toolsHelper.permissionViolation();
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> contentList = toolsHelper.getJSONarray(jsonObject, "contents");
        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        for (String contentName : contentList) {

            // The title is looked up as sent; the @hash@ replacement appears only in the debug
            // output below.
            Page page = toolsHelper.getPageFromPageDao(spaceKey, contentName);
            if (page == null) {
                skipped.add(contentName);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("userName :: " + userName);
                    log.debug("spaceKey :: " + spaceKey);
                    log.debug("contentName :: " + contentName);
                    log.debug("contentName :: " + contentName.replaceAll("@hash@", "#").replaceAll("@HASH@", "#"));
                }

                boolean skippedFlag = false;

                // Resolved per page, like the id-based variant.
                ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                if (permissionType.equalsIgnoreCase("edit")) {
                    skippedFlag = addUserContentPermission("Edit", page, confluenceUser);
                }
                else {
                    skippedFlag = addUserContentPermission("View", page, confluenceUser);
                }

                if (skippedFlag) {
                    skipped.add(contentName);
                }
                else {
                    added.add(contentName);
                }
            }
        }

        // creating the response as a map
        // in the end, the map will be automatically transformed to json
        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("added", added);
        response.put("total", added.size());
        response.put("status", "done");

        return Response.ok(response).build();
    }

    private boolean addUserContentPermission(String permissionType, ContentEntityObject contentObject, ConfluenceUser user) {

        // Returns true, with nothing written, when the user already appears in a restriction of
        // this type owned by the object.
        if (!userIsAddedToContentPermission(contentObject, permissionType, user)) {
            // The type is passed as "Edit" or "View", mapped from the request value, in any case, by
            // the callers.
            ContentPermission permission = ContentPermission.createUserPermission(permissionType, user);
            contentPermissionManager.addContentPermission(permission, contentObject);
            return false;
        }
        return true;
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/permission/{permissionType}/removeContentPermission")
    public Response removeGroupContentIdPermissionView(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType, @QueryParam("spaceKey") String spaceKey) throws EntityException {
        // Wraps the id-based group removal; spaceKey is an optional query filter.
        return removeGroupContentIdPermission(groupName, jsonString, permissionType, spaceKey);
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/permission/{permissionType}/space/{spaceKey}/removeContentPermission")
    public Response removeGroupContentNamePermissionView(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType, @PathParam("spaceKey") String spaceKey) throws EntityException {
        // Wraps the title-based group removal with the space key from the path.
        return removeGroupContentNamePermission(groupName, spaceKey, jsonString, permissionType);
    }

    // Removes a group's view or edit restriction from pages named by title in one space. Pages
    // without a matching entry land in 'skipped', so 'removed' lists only pages that actually
    // changed.
    private Response removeGroupContentNamePermission(String groupName, String spaceKey, String jsonString, String permissionType) throws EntityException {

        groupName = toolsHelper.decodeUrlParam(groupName);

        // checking if the query can be executed
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        Group group = groupManager.getGroup(groupName);

        if (group == null) {
            return toolsHelper.groupNotExist(groupName);
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        // Confluence administrators, or space administrators of this space when
        // "removeContentPermissionGroupByName" is not disabled for them.
        if (!(toolsHelper.isConfluenceAdministrator() || (toolsHelper.isCurrentUserIsSpaceAdministrator(space) &&
                !toolsHelper.isDisabledForSpaceAdministrator("removeContentPermissionGroupByName")))) {
            return toolsHelper.permissionViolation();
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> contentList = toolsHelper.getJSONarray(jsonObject, "contents");
        List<String> removed = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        // getting pages from page dao
        for (String contentName : contentList) {
            // Titles are matched as sent, without @hash@ replacement.
            Page page = toolsHelper.getPageFromPageDao(spaceKey, contentName);
            if (page == null) {
                skipped.add(contentName);
            }
            else {

                if (log.isDebugEnabled()) {
                    log.debug("groupName :: " + groupName);
                    log.debug("spaceKey :: " + spaceKey);
                    log.debug("contentName :: " + contentName);
                    log.debug("contentName :: " + contentName.replaceAll("@hash@", "#").replaceAll("@HASH@", "#"));
                }

                boolean skippedFlag = false;
                // The type match is case-insensitive, as in isValidPermissionType.
                if (permissionType.equalsIgnoreCase("edit")) {
                    skippedFlag = removeGroupContentPermission("Edit", page, groupName);
                }
                else {
                    skippedFlag = removeGroupContentPermission("View", page, groupName);
                }

                if (skippedFlag) {
                    skipped.add(contentName);
                }
                else {
                    removed.add(contentName);
                }

            }
        }

        // creating the response as a map
        // in the end, the map will be automatically transformed to json
        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("removed", removed);
        response.put("total", removed.size());

        response.put("status", "done");

        return Response.ok(response).build();
    }

    // Id-based removal for a group. Only Confluence administrators may use it; space
    // administrators get the permission violation, unlike the id-based add, which lets them change
    // pages in their spaces.
    private Response removeGroupContentIdPermission(String groupName, String jsonString, String permissionType, String spaceKey) throws EntityException {

        groupName = toolsHelper.decodeUrlParam(groupName);

        // checking if the query can be executed
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        Group group = groupManager.getGroup(groupName);

        if (group == null) {
            return toolsHelper.groupNotExist(groupName);
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<Long> contentList = toolsHelper.getLongJSONarray(jsonObject, "contents");
        List<Long> removed = new ArrayList<>();
        List<Long> skipped = new ArrayList<>();

        // getting pages from page dao
        for (Long contentId : contentList) {
            Page page = toolsHelper.getPageFromPageDao(contentId);

            // Missing pages and pages failing the optional spaceKey check are reported as skipped.
            if (page == null || !(toolsHelper.skipParamSpaceValidation(spaceKey, page))) {
                skipped.add(contentId);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("groupName :: " + groupName);
                    log.debug("contentId :: " + contentId);
                    log.debug("permissionType :: " + permissionType);
                }

                boolean skippedFlag = false;
                if (permissionType.equalsIgnoreCase("edit")) {
                    skippedFlag = removeGroupContentPermission("Edit", page, groupName);
                }
                else {
                    skippedFlag = removeGroupContentPermission("View", page, groupName);
                }

                if (skippedFlag) {
                    skipped.add(contentId);
                }
                else {
                    removed.add(contentId);
                }

            }
        }

        // creating the response as a map
        // in the end, the map will be automatically transformed to json
        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("removed", removed);
        response.put("total", removed.size());

        response.put("status", "done");

        return Response.ok(response).build();
    }

    // Collects every entry of the given type for this group from the restriction sets owned by the
    // object, then removes them in a second loop so no set changes while it is read. Type and name
    // are compared exactly, so callers must pass "Edit" or "View". Returns true when there was
    // nothing to remove, which callers report as skipped.
    private boolean removeGroupContentPermission(String permissionType, ContentEntityObject contentObject, String groupName) {

        List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
        List<ContentPermission> contentPermissionToRemove = new ArrayList<>();

        for (ContentPermissionSet contentPermissionSet : permissions) {
            // Sets owned by other content are left untouched.
            if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
                for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
                    if (contentPermission.isGroupPermission() && contentPermission.getType().equals(permissionType)
                            && contentPermission.getGroupName().equals(groupName)) {
                        contentPermissionToRemove.add(contentPermission);
                    }
                }
            }
        }

        // removing restrictions
        for (ContentPermission contentPermission : contentPermissionToRemove) {
            // Removal happens only after all owned sets were read.
            contentPermissionManager.removeContentPermission(contentPermission);
        }

        // true means skipped, matching the convention of the add helpers.
        if (contentPermissionToRemove.isEmpty()) {
            return true;
        }
        else {
            return false;
        }
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/permission/{permissionType}/removeContentPermission")
    public Response removeUserContentIdPermissionView(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType) {
        // This id-based user removal takes no spaceKey parameter, so pages from any space are
        // accepted.
        return removeUserContentIdPermission(userName, jsonString, permissionType);
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/permission/{permissionType}/space/{spaceKey}/removeContentPermission")
    public Response removeUserContentNamePermissionView(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType, @PathParam("spaceKey") String spaceKey) {
        // Wraps the title-based user removal with the space key from the path.
        return removeUserContentNamePermission(userName, spaceKey, jsonString, permissionType);
    }

    // Removes a user's restriction from pages named by title; rights are checked once for the
    // space, with "removeContentPermissionUserByName" as the key space administrators must not
    // have disabled.
    private Response removeUserContentNamePermission(String userName, String spaceKey, String jsonString, String permissionType) {

        userName = toolsHelper.decodeUrlParam(userName);

        // checking if the query can be executed
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }
        if (!(toolsHelper.isConfluenceAdministrator() || (toolsHelper.isCurrentUserIsSpaceAdministrator(space) &&
                !toolsHelper.isDisabledForSpaceAdministrator("removeContentPermissionUserByName")))) {
            return toolsHelper.permissionViolation();
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> contentList = toolsHelper.getJSONarray(jsonObject, "contents");
        List<String> removed = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        for (String contentName : contentList) {

            Page page = toolsHelper.getPageFromPageDao(spaceKey, contentName);
            if (page == null) {
                skipped.add(contentName);
            }
            else {
                // The title goes into 'removed' as soon as the page is found, before removal is
                // attempted and whether or not the user had an entry, since
                // removeUserContentPermission reports nothing back.
                removed.add(contentName);
                if (log.isDebugEnabled()) {
                    log.debug("userName :: " + userName);
                    log.debug("spaceKey :: " + spaceKey);
                    log.debug("contentName :: " + contentName);
                    log.debug("contentName :: " + contentName.replaceAll("@hash@", "#").replaceAll("@HASH@", "#"));
                }

                ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                if (permissionType.equalsIgnoreCase("edit")) {
                    removeUserContentPermission("Edit", page, confluenceUser);
                }
                else {
                    removeUserContentPermission("View", page, confluenceUser);
                }
            }
        }

        // creating the response as a map
        // in the end, the map will be automatically transformed to json
        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("removed", removed);
        response.put("total", removed.size());

        response.put("status", "done");

        return Response.ok(response).build();
    }

    // Id-based user removal, for Confluence administrators only.
    private Response removeUserContentIdPermission(String userName, String jsonString, String permissionType) {

        userName = toolsHelper.decodeUrlParam(userName);

        // checking if the query can be executed
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<Long> contentList = toolsHelper.getLongJSONarray(jsonObject, "contents");
        List<Long> removed = new ArrayList<>();
        List<Long> skipped = new ArrayList<>();

        // getting pages from page dao
        for (Long contentId : contentList) {
            Page page = toolsHelper.getPageFromPageDao(contentId);
            if (page == null) {
                skipped.add(contentId);
            }

            else {
                // As in the title variant, every found page is listed as removed regardless of
                // whether an entry existed.
                removed.add(contentId);

                if (log.isDebugEnabled()) {
                    log.debug("userName :: " + userName);
                    log.debug("contentId :: " + contentId);
                }

                ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                if (permissionType.equalsIgnoreCase("edit")) {
                    removeUserContentPermission("Edit", page, confluenceUser);
                }
                else {
                    removeUserContentPermission("View", page, confluenceUser);
                }
            }
        }

        // creating the response as a map
        // in the end, the map will be automatically transformed to json
        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("removed", removed);
        response.put("total", removed.size());

        response.put("status", "done");

        return Response.ok(response).build();
    }

    // Removes every entry naming this user, matched by user key, from the sets of the given type
    // owned by the object; entries are gathered first and removed afterwards. Unlike the group
    // version it returns nothing.
    private void removeUserContentPermission(String permissionType, ContentEntityObject contentObject, ConfluenceUser user) {

        List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
        List<ContentPermission> contentPermissionToRemove = new ArrayList<>();

        // searching permissions for removal
        for (ContentPermissionSet contentPermissionSet : permissions) {
            if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
                for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
                    // Matching is by user key, so a renamed user is still found.
                    if (contentPermission.isUserPermission() && contentPermission.getUserSubject().getKey().equals(user.getKey())) {
                        contentPermissionToRemove.add(contentPermission);
                    }
                }
            }
        }

        // removing restrictions
        for (ContentPermission contentPermission : contentPermissionToRemove) {
            contentPermissionManager.removeContentPermission(contentPermission);
        }
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentId}/user/{userName}/getContentPermission")
    public Response getUserContentRestrictionsPageAll(@PathParam("userName") String userName, @PathParam("contentId") Long contentId, @QueryParam("showContentDetails") boolean showContentDetails, @QueryParam("spaceKey") String spaceKey) {
        // Direct check for one user on one page by id: contentTree false, so only restrictions
        // stored on this page itself are read, and no space administrators are listed.
        return getUserContentWithRestrictions(userName, contentId, showContentDetails, false, false, false, spaceKey);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentName}/user/{userName}/space/{spaceKey}/getContentPermission")
    public Response getUserContentRestrictionsPageByNameAll(@PathParam("userName") String userName, @PathParam("spaceKey") String spaceKey, @PathParam("contentName") String contentName, @QueryParam("showContentDetails") boolean showContentDetails) {
        // By-title form of the direct user check; the title may carry @hash@ or @HASH@ in place of
        // '#'.
        return getUserContentWithRestrictionsByName(userName, spaceKey, contentName, showContentDetails, false, false, false);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentId}/group/{groupName}/getContentPermission")
    public Response getGroupContentRestrictionsPageAll(@PathParam("groupName") String groupName, @PathParam("contentId") Long contentId, @QueryParam("showContentDetails") boolean showContentDetails, @QueryParam("spaceKey") String spaceKey) throws EntityException {
        // Direct check for one group on one page by id.
        return getGroupContentWithRestrictions(groupName, contentId, showContentDetails, false, false, false, spaceKey);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentName}/group/{groupName}/space/{spaceKey}/getContentPermission")
    public Response getGroupContentRestrictionsPageByNameAll(@PathParam("groupName") String groupName, @PathParam("spaceKey") String spaceKey, @PathParam("contentName") String contentName, @QueryParam("showContentDetails") boolean showContentDetails) throws EntityException {
        // By-title form of the direct group check.
        return getGroupContentWithRestrictionsByName(groupName, spaceKey, contentName, showContentDetails, false, false, false);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentId}/user/{userName}/getInheritedContentPermission")
    public Response getUserInheritedContentRestrictionsPageAll(@PathParam("userName") String userName, @PathParam("contentId") Long contentId, @QueryParam("showContentDetails") boolean showContentDetails, @QueryParam("showSpaceAdministrators") boolean showSpaceAdministrators, @QueryParam("showBasicDetails") boolean showBasicDetails, @QueryParam("spaceKey") String spaceKey) {
        // Inherited check: contentTree true walks the chain from the root, and
        // showSpaceAdministrators adds the names of space administrators.
        return getUserContentWithRestrictions(userName, contentId, showContentDetails, true, showSpaceAdministrators, showBasicDetails, spaceKey);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentName}/user/{userName}/space/{spaceKey}/getInheritedContentPermission")
    public Response getUserInheritedContentRestrictionsPageByNameAll(@PathParam("userName") String userName, @PathParam("spaceKey") String spaceKey, @PathParam("contentName") String contentName, @QueryParam("showContentDetails") boolean showContentDetails, @QueryParam("showSpaceAdministrators") boolean showSpaceAdministrators, @QueryParam("showBasicDetails") boolean showBasicDetails) {
        // By-title form of the inherited user check.
        return getUserContentWithRestrictionsByName(userName, spaceKey, contentName, showContentDetails, true, showSpaceAdministrators, showBasicDetails);
    }

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/content/{contentId}/group/{groupName}/getInheritedContentPermission")                      
  public Response getGroupInheritedContentRestrictionsPageAll(@PathParam(value = "groupName") String groupName,
                                                @PathParam(value = "contentId") Long contentId,
                                                @QueryParam(value = "showContentDetails") boolean showContentDetails,
                                                @QueryParam(value = "showSpaceAdministrators") boolean showSpaceAdministrators,
                                                @QueryParam(value = "showBasicDetails") boolean showBasicDetails,
                                                @QueryParam(value = "spaceKey") String spaceKey
                                                      ) throws EntityException {
    // Inherited group check by id, with the same optional space administrator listing.
    return getGroupContentWithRestrictions(groupName, contentId, showContentDetails,
                                           true, showSpaceAdministrators, showBasicDetails, spaceKey);
  }  
  
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/content/{contentName}/group/{groupName}/space/{spaceKey}/getInheritedContentPermission")                      
  public Response getGroupInheritedContentRestrictionsPageByNameAll(@PathParam(value = "groupName") String groupName,
                                                @PathParam(value = "spaceKey") String spaceKey,
                                                @PathParam(value = "contentName") String contentName,
                                                @QueryParam(value = "showContentDetails") boolean showContentDetails,
                                                @QueryParam(value = "showSpaceAdministrators") boolean showSpaceAdministrators,
                                                @QueryParam(value = "showBasicDetails") boolean showBasicDetails
                                                      ) throws EntityException {
    // Inherited group check by title.
    return getGroupContentWithRestrictionsByName(groupName, spaceKey, contentName, showContentDetails,
                                           true, showSpaceAdministrators, showBasicDetails);
  }
  
  private Response getGroupContentWithRestrictionsByName(String groupName,
                                                    String spaceKey,
                                                    String contentName, 
                                                    boolean showContentDetails, 
                                                    boolean contentTree, 
                                                    boolean showSpaceAdministrators, 
                                                    boolean showBasicDetails ) throws EntityException {
    // Resolves a group and a page by space key and title, after the license, group, space and
    // rights checks, and hands over to the shared builder.
    groupName  = toolsHelper.decodeUrlParam(groupName);
    
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    } else if (groupManager.getGroup(groupName) == null) {
      return toolsHelper.groupNotExist(groupName);
    }
    
    Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
    
    if (space == null) {
      // Confluence administrators or administrators of this space only.
      return toolsHelper.spaceNotExist(spaceKey);
    } else if (toolsHelper.isConfluenceAdministrator() == false
               && toolsHelper.isCurrentUserIsSpaceAdministrator(space) == false) {
      return toolsHelper.permissionViolation();
    }
    
    if (log.isDebugEnabled()) {
      log.debug("groupName :: " + groupName);   
      log.debug("spaceKey :: " + spaceKey);
      log.debug("contentTree :: " + contentTree);
      log.debug("contentName :: " + contentName);
      log.debug("contentName :: " + contentName.replaceAll("@hash@", "#")
                                               .replaceAll("@HASH@", "#"));
    }
    
    // @hash@ and @HASH@ in the title become '#', which lets a title containing '#' travel in a URL
    // path segment. Example: "C@hash@ notes" becomes "C# notes".
    Page page = toolsHelper.getPageFromPageDao(spaceKey,  contentName.replaceAll("@hash@", "#")
                                                                      .replaceAll("@HASH@", "#"));
    if (page == null) {
      return toolsHelper.contentNameNotExist(contentName);
    }
    
    return getGroupContentWithRestrictionsGlobal(page, groupName, showContentDetails, contentTree, 
                                                 showSpaceAdministrators, showBasicDetails);
  }
  
  private Response getGroupContentWithRestrictions(String groupName, 
                                                   Long contentId, 
                                                   boolean showContentDetails, 
                                                   boolean contentTree, 
                                                   boolean showSpaceAdministrators, 
                                                   boolean showBasicDetails, 
                                                   String spaceKey) throws EntityException {
    // Id-based resolver: the rights check uses the page's own space, and the optional spaceKey
    // check runs after it, so a wrong key is also reported as a permission violation.
    groupName = toolsHelper.decodeUrlParam(groupName);
    
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    } else if (groupManager.getGroup(groupName) == null) {
      return toolsHelper.groupNotExist(groupName);
    }

    Page page = toolsHelper.getPageFromPageDao(contentId);    
    
    if (page == null) {
      return toolsHelper.contentIdNotExist(contentId);
    } else if (toolsHelper.isConfluenceAdministrator() == false
               && toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace()) == false) {
      return toolsHelper.permissionViolation();
    }  
    
    if (toolsHelper.skipParamSpaceValidation(spaceKey, page) == false) {
      return toolsHelper.permissionViolation();
    }    
    
    if (log.isDebugEnabled()) {
      log.debug("groupName :: " + groupName);   
      log.debug("contentId :: " + contentId);
      log.debug("contentTree :: " + contentTree);
    }
   
    return getGroupContentWithRestrictionsGlobal(page, groupName, showContentDetails, contentTree, 
                                                 showSpaceAdministrators, showBasicDetails);
  }
  
  // Builds the per-group answer. With contentTree the space-level view and edit flags are carried
  // down the root-first chain as in getGroupFullContentPermissionList, and each level records its
  // own flags. Without it the answer is only whether the group is named in a restriction owned by
  // the page itself.
  private Response getGroupContentWithRestrictionsGlobal(Page page,
                                                         String groupName, 
                                                         boolean showContentDetails, 
                                                         boolean contentTree, 
                                                         boolean showSpaceAdministrators, 
                                                         boolean showBasicDetails ) {
        
    Map<String, Object> response = new HashMap<String, Object>();
    
    boolean hasSpaceViewPermission;
    // Anonymous VIEWSPACE counts as the group having it.
    if (spaceHasAnonymousPermission(page.getSpace(), "VIEWSPACE") == true) {
      hasSpaceViewPermission = true;
    } else {
      hasSpaceViewPermission = groupHasSpacePermission(groupName, page.getSpace(), "VIEWSPACE");
    }
    
    boolean hasSpaceEditPermission;
    // Same for EDITSPACE.
    if (spaceHasAnonymousPermission(page.getSpace(), "EDITSPACE") == true) {
      hasSpaceEditPermission = true;
    } else {
      hasSpaceEditPermission = groupHasSpacePermission(groupName, page.getSpace(), "EDITSPACE");
    }

    response.put("contentId", page.getId());

    if (showContentDetails) {
      response.put("spaceKey", page.getSpace().getKey());
      response.put("spaceName", page.getSpace().getName());
      response.put("contentName", page.getTitle());
      response.put("contentType", page.getContentTypeObject().getType());
      response.put("contentCreatorName", (page.getCreator() != null)? page.getCreator().getName() :  "not exist");
    }
    
    boolean inheritedViewPermission = hasSpaceViewPermission;
    boolean inheritedEditPermission = hasSpaceEditPermission;    

    // The space-level flags are reported only in tree mode.
    if (contentTree) {
      response.put("hasSpaceViewPermission", hasSpaceViewPermission);
      response.put("hasSpaceEditPermission", hasSpaceEditPermission);
      
      List<Page> tree = new ArrayList<>();
      if (page.getParent() != null ) {
        buildTree(tree, page);
      } else {
        tree.add(page);
      }
      Collections.reverse(tree);

      int level = 1;
      ArrayList<Map<String, Object>> treeArray = new ArrayList<>();

      for (Page pageFromTree : tree) {
        Map<String, Object> treeMap = new HashMap<String, Object>();

        // View stays false for every level below the first page that denies it.
        inheritedViewPermission = (inheritedViewPermission == true) ?
            groupHasInheritedContentPermission(inheritedViewPermission, groupName, ContentPermission.VIEW_PERMISSION, pageFromTree) :
                false;

        // Edit is decided per page from the space edit flag and the current view flag, so it is
        // false wherever view is false.
        inheritedEditPermission = (hasSpaceEditPermission == true) ?
            groupHasInheritedContentPermission(inheritedViewPermission, groupName, ContentPermission.EDIT_PERMISSION, pageFromTree) :
                 false;

        if (showContentDetails) {
          treeMap.put("contentName", pageFromTree.getTitle());
          treeMap.put("contentType", pageFromTree.getContentTypeObject().getType());
          treeMap.put("contentCreatorName", (pageFromTree.getCreator() != null)? pageFromTree.getCreator().getName() :  "not exist");
        }
        treeMap.put("contentId", pageFromTree.getId());
        treeMap.put("level", level);
        treeMap.put("hasContentViewPermission", inheritedViewPermission);
        treeMap.put("hasContentEditPermission", inheritedEditPermission);
        level ++;

        treeArray.add(treeMap);

      }
      // After the loop these hold the values for the last element, the requested page, so the
      // top-level flags repeat its tree entry.
      response.put("hasContentViewPermission", inheritedViewPermission);
      response.put("hasContentEditPermission", inheritedEditPermission);

      response.put("contentTree", treeArray);

    } else {
      // Here a page without any restriction gives false, whereas the tree mode treats a missing
      // restriction as passing the space access through.
      response.put("hasContentViewPermission", groupHasContentPermission(groupName, ContentPermission.VIEW_PERMISSION, page));
      response.put("hasContentEditPermission", groupHasContentPermission(groupName, ContentPermission.EDIT_PERMISSION, page));
    }

    // Names from user grants and from members of groups holding the set-permissions permission,
    // merged without duplicates.
    if (showSpaceAdministrators) {
      response.put("spaceAdministrators", getSpaceAdministrators(page.getSpace(), showBasicDetails));
    }

    return Response.ok(response).build();
  }
  
  private Response getUserContentWithRestrictionsByName(String userName,
                                                   String spaceKey,
                                                   String contentName,
                                                   boolean showContentDetails, 
                                                   boolean contentTree, 
                                                   boolean showSpaceAdministrators, 
                                                   boolean showBasicDetails) {
    // Same resolution flow as the group variant, with a user-existence check in place of the group
    // check.
    userName = toolsHelper.decodeUrlParam(userName);
    
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    } else if (toolsHelper.isUserExistByName(userName) == false) {
      return toolsHelper.userNotFound(userName);
    }
    

    Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
    
    if (space == null) {
      return toolsHelper.spaceNotExist(spaceKey);
    } else if (toolsHelper.isConfluenceAdministrator() == false
               && toolsHelper.isCurrentUserIsSpaceAdministrator(space) == false) {
      return toolsHelper.permissionViolation();
    }
        
    if (log.isDebugEnabled()) {
      log.debug("userName :: " + userName);
      log.debug("spaceKey :: " + spaceKey); 
      log.debug("contentName :: " + contentName);
      log.debug("contentName :: " + contentName.replaceAll("@hash@", "#")
                                               .replaceAll("@HASH@", "#"));
    }
    
    // Title lookup with the same @hash@ replacement as the group variant.
    Page page = toolsHelper.getPageFromPageDao(spaceKey,  contentName.replaceAll("@hash@", "#")
                                                                      .replaceAll("@HASH@", "#"));
    if (page == null) {
      return toolsHelper.contentNameNotExist(contentName);
    }
    
    return getUserContentWithRestrictionsGlobal(page, userName, showContentDetails, contentTree, 
                                                showSpaceAdministrators, showBasicDetails);
  }
  
  
  private Response getUserContentWithRestrictions(String userName,
                                                  Long contentId,
                                                  boolean showContentDetails, 
                                                  boolean contentTree, 
                                                  boolean showSpaceAdministrators, 
                                                  boolean showBasicDetails, 
                                                  String spaceKey) {
    // Id-based user resolver; rights use the page's own space, then the optional spaceKey check
    // follows.
    userName = toolsHelper.decodeUrlParam(userName);
    
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    } else if (toolsHelper.isUserExistByName(userName) == false) {
      return toolsHelper.userNotFound(userName);
    }
    
    
    Page page = toolsHelper.getPageFromPageDao(contentId);    
    
    if (page == null) {
      return toolsHelper.contentIdNotExist(contentId);
    } else if (toolsHelper.isConfluenceAdministrator() == false
               && toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace()) == false) {
      return toolsHelper.permissionViolation();
    }

    if (toolsHelper.skipParamSpaceValidation(spaceKey, page) == false) {
      return toolsHelper.permissionViolation();
    }
    
    if (log.isDebugEnabled()) {
      log.debug("userName :: " + userName);
      log.debug("contentId :: " + contentId); 
    }
    return getUserContentWithRestrictionsGlobal(page, userName, showContentDetails, contentTree, 
                                                showSpaceAdministrators, showBasicDetails);
  }
  
  // User counterpart of the group builder. The tree mode uses hasContentLevelPermission for each
  // page; the direct mode only reports whether the user is named individually in a restriction on
  // the page, so access through a group does not show there.
  private Response getUserContentWithRestrictionsGlobal(Page page,
                                                        String userName,
                                                        boolean showContentDetails, 
                                                        boolean contentTree, 
                                                        boolean showSpaceAdministrators, 
                                                        boolean showBasicDetails) {
        
    Map<String, Object> response = new HashMap<String, Object>();

    // Fetched as a User and cast so it can be passed to the permission managers.
    ConfluenceUser confluenceUser = (ConfluenceUser) toolsHelper.getUserByName(userName);
        
    boolean hasSpaceViewPermission;
    if (spaceHasAnonymousPermission(page.getSpace(), "VIEWSPACE") == true) {
      hasSpaceViewPermission = true;
    } else {
      hasSpaceViewPermission = toolsHelper.getSpacePermissionManager().hasPermission("VIEWSPACE", page.getSpace(), confluenceUser);
    }
    
    boolean hasSpaceEditPermission;
    if (spaceHasAnonymousPermission(page.getSpace(), "EDITSPACE") == true) {
      hasSpaceEditPermission = true;
    } else {
      hasSpaceEditPermission = toolsHelper.getSpacePermissionManager().hasPermission("EDITSPACE", page.getSpace(), confluenceUser);
    }

    response.put("contentId", page.getId());

    if (showContentDetails) {
      response.put("spaceKey", page.getSpace().getKey());
      response.put("spaceName", page.getSpace().getName());
      response.put("contentName", page.getTitle());
      response.put("contentType", page.getContentTypeObject().getType());
      response.put("contentCreatorName", (page.getCreator() != null)? page.getCreator().getName() :  "not exist");
    }

    boolean inheritedViewPermission = hasSpaceViewPermission;
    boolean inheritedEditPermission = hasSpaceEditPermission;

    if (contentTree) {
      response.put("hasSpaceViewPermission", hasSpaceViewPermission);
      response.put("hasSpaceEditPermission", hasSpaceEditPermission);
      
      List<Page> tree = new ArrayList<>();
      if (page.getParent() != null ) {
        buildTree(tree, page);
      } else {
        tree.add(page);
      }
      Collections.reverse(tree);

      int level = 1;
      ArrayList<Map<String, Object>> treeArray = new ArrayList<>();

      for (Page pageFromTree : tree) {
        Map<String, Object> treeMap = new HashMap<String, Object>();

        // View is carried down as in the group builder.
        inheritedViewPermission = (inheritedViewPermission == true) ?
                       userHasInheritedContentPermissionPersonalOrGroup(confluenceUser, ContentPermission.VIEW_PERMISSION, pageFromTree):
                       false;


        // Edit is asked per page while the user holds space edit, without consulting the view
        // flag.
        inheritedEditPermission = (hasSpaceEditPermission == true) ?
                         userHasInheritedContentPermissionPersonalOrGroup(confluenceUser, ContentPermission.EDIT_PERMISSION, pageFromTree):
                         false;

        if (showContentDetails) {
          treeMap.put("contentName", pageFromTree.getTitle());
          treeMap.put("contentType", pageFromTree.getContentTypeObject().getType());
          treeMap.put("contentCreatorName", (pageFromTree.getCreator() != null)? pageFromTree.getCreator().getName() :  "not exist");
        }
        treeMap.put("contentId", pageFromTree.getId());
        treeMap.put("level", level);
        treeMap.put("hasContentViewPermission", inheritedViewPermission);
        treeMap.put("hasContentEditPermission", inheritedEditPermission);
        level ++;

        treeArray.add(treeMap);

      }
      response.put("hasContentViewPermission", inheritedViewPermission);
      response.put("hasContentEditPermission", inheritedEditPermission);

      response.put("contentTree", treeArray);

    } else {
      // Looks up the user by name and checks the explicit user entries of this page's own
      // restriction sets.
      response.put("hasContentViewPermission", userIsAddedToContentPermission(page, ContentPermission.VIEW_PERMISSION, userName));
      response.put("hasContentEditPermission", userIsAddedToContentPermission(page, ContentPermission.EDIT_PERMISSION, userName));
    }
    
    if (showSpaceAdministrators) {
      response.put("spaceAdministrators", getSpaceAdministrators(page.getSpace(), showBasicDetails));
    }
    
    return Response.ok(response).build();
 }
  
  // True when any space permission is an anonymous grant whose type equals the given name exactly,
  // such as "VIEWSPACE".
  private boolean spaceHasAnonymousPermission(Space space, String permissionType) {
    List<SpacePermission> permissions = space.getPermissions();
    for (SpacePermission spacePermission : permissions) {
      if (spacePermission.isAnonymousPermission() == true
          && spacePermission.getType().equals(permissionType) ) {
        return true;
      }
    }
    return false;
  }
  
  // Answers from the map of group names holding the permission in the space; the name must match a
  // key exactly.
  private boolean groupHasSpacePermission(String groupName, Space space, String permissionType) {
    Map<String, Long>
    groupsWithPermissions = toolsHelper.getSpacePermissionManager().getGroupsForPermissionType(permissionType, space);
    if (log.isDebugEnabled()) {
      log.debug("groupsWithPermissions ::: " + groupsWithPermissions);
    }
    if (groupsWithPermissions.get(groupName) != null) {
      return true;
    }
    return false;
  }
  
  
  // Appends the page, then its parent, and so on recursively up to the root, so the list ends with
  // the topmost ancestor and its length is the page's depth.
  private void buildTree (List<Page> tree, Page page) {
    tree.add(page);
    if (page.getParent() != null) {
      buildTree(tree, page.getParent());
     }
  }
  
  
  // True only when the group is named, with exactly this type, in a restriction set owned by the
  // object; no sets at all means false.
  private boolean groupHasContentPermission(String groupName, String permissionType, ContentEntityObject contentObject) {
    List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
           
    if (permissions == null || permissions.isEmpty()) {
      return false;
    }

    
    for (ContentPermissionSet contentPermissionSet : permissions) {
      if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
        for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
          if (contentPermission.isGroupPermission() 
              && contentPermission.getType().equals(permissionType) 
              && contentPermission.getGroupName().equals(groupName) ) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  // Decides one step of the inherited walk for a group. A false inherited flag stays false. With
  // no restriction sets the flag passes through as true. When the object owns sets, an Edit set
  // never blocks a View check, and otherwise the group must be named with this type. Sets present
  // but owned only by other content also leave it true.
  private boolean groupHasInheritedContentPermission(boolean inheritedPermission,
                                                     String groupName,
                                                     String permissionType,
                                                     ContentEntityObject contentObject
                                                    ){
    if(log.isDebugEnabled()) {
      log.debug(" check permission :: inheritePermission=" + inheritedPermission);
      log.debug(" check permission :: groupName=" + groupName);
      log.debug(" check permission :: permissionType=" + permissionType);
      log.debug(" check permission :: contentObject=" + contentObject.getId());
    }
    
    if (inheritedPermission == false) {
      if(log.isDebugEnabled()) {
        log.debug(" return false :: inheritePermission=" + inheritedPermission);
      }
      return false;
    }
    
    // Fetched only when the inherited flag is still true, so a denied chain costs no further
    // lookups.
    List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
    
    // No restriction of this type at all: the page inherits what was passed in, which is true by
    // now.
    if (permissions == null || permissions.isEmpty()) {
      if(log.isDebugEnabled()) {
        log.debug(" return true :: permissions.isEmpty()");
      }
      return true;
    }

    if(log.isDebugEnabled()) {
      log.debug(" check permission  :: permissions=" + permissions.toString());
    }

    boolean permissionFound = false;
    for (ContentPermissionSet contentPermissionSet : permissions) {
      // Only sets owned by this object decide; permissionFound records that at least one was seen.
      if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
        permissionFound = true;
        if(log.isDebugEnabled()) {
          log.debug(" check content :: content=" +  contentObject.getId());
          log.debug(" check content :: getType=" + contentPermissionSet.getType());
        }
        
        // A set of type "all" grants outright.
        if (contentPermissionSet.getType().equalsIgnoreCase("all")) {
          if (log.isDebugEnabled()) {
            log.debug(" return true :: getType=" + contentPermissionSet.getType());
          }
          return true;
        } else if (contentPermissionSet.getType().equalsIgnoreCase(ContentPermission.EDIT_PERMISSION)) {
          if ( log.isDebugEnabled()) {
            log.debug(" return ???? :: getType=" + contentPermissionSet.getType());
            log.debug(" return ???? :: ContentPermission.VIEW_PERMISSION=" + ContentPermission.VIEW_PERMISSION);
          }
          // Checking View against an Edit set grants, because an edit restriction alone does not
          // stop viewing.
          if (permissionType.equals(ContentPermission.VIEW_PERMISSION)) {
            return true;
          }
          for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
            if (   contentPermission.isGroupPermission() 
                  && contentPermission.getType().equals(permissionType) 
                  && contentPermission.getGroupName().equals(groupName) ) {
              return true;
            } 
          }
        } else {
          if ( log.isDebugEnabled())
            log.debug(" return ???? :: getType=" + contentPermissionSet.getType());
          // A View set, or any other type: the group must be listed with the requested type.
          for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
            if (contentPermission.isGroupPermission() 
                && contentPermission.getType().equals(permissionType) 
                && contentPermission.getGroupName().equals(groupName) ) {
              return true;
            }
          }          
        }
      }
    }
    // Reached when sets exist but none is owned by this object, or when owned sets did not name
    // the group; only the first case returns true, since permissionFound stays false there.
    // Example: checking View for group devs on a page whose own View set lists only qa gives
    // false.
    if ( permissionFound == false && permissions.isEmpty() == false) {
      if(log.isDebugEnabled()) {
        log.debug(" check permission after for - inherite :: permissions=" + permissions.toString());
      }
      return true;
    }
    return false;
  }
  
  // Convenience overload resolving the user name first.
  private boolean userIsAddedToContentPermission(ContentEntityObject contentObject, String permissionType, String userName) {
    ConfluenceUser confluenceUser = userAccessor.getUserByName( userName );
    return userIsAddedToContentPermission(contentObject, permissionType, confluenceUser);
  }

  // True only when the user, matched by user key, is named with exactly this type in a set owned
  // by the object; group membership is not considered.
  private boolean userIsAddedToContentPermission(ContentEntityObject contentObject, String permissionType, ConfluenceUser user) {
    List<ContentPermissionSet> permissions =
        contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
           
    if (permissions == null || permissions.isEmpty())
      return false;
    
    for (ContentPermissionSet contentPermissionSet : permissions) {
      if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
        for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
          if (contentPermission.getType().equals(permissionType) 
              && contentPermission.isUserPermission() 
              && contentPermission.getUserSubject().getKey().equals(user.getKey())) {
            return true;
          }
        }
      }
    }
    return false;
  }

    /**
     * Checks if group is specified with given permissionType in Specified Content Object
     * @param contentObject Content Object
     * @param permissionType Permission Types (view, edit)
     * @param groupName Group name to check
     * @return Boolean if Group has the given Permission Type on the Content Object itself
     */
    private boolean groupIsAddedToContentPermission(ContentEntityObject contentObject, String permissionType, String groupName) {

        // Types are compared exactly, so callers pass "Edit" or "View", as every caller of
        // addGroupContentPermission does.
        List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
        if (permissions != null && !permissions.isEmpty()) {
            for (ContentPermissionSet contentPermissionSet : permissions) {
                if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
                    for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
                        if (contentPermission.getType().equals(permissionType) && contentPermission.isGroupPermission() && contentPermission.getGroupName().equals(groupName)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Checks If user has access to content based on her ( View, Edit ) Permissions
     * @param confluenceUser Confluence User Object for user
     * @param permissionType Permission Types (View / Edit)
     * @param contentObject Content Object
     * @return Returns True if UserName has permission to access Specified Content Object
     */
    private boolean userHasInheritedContentPermissionPersonalOrGroup(ConfluenceUser confluenceUser, String permissionType, ContentEntityObject contentObject) {

        // The manager makes the decision for this one page; callers carry the result down the
        // chain themselves.
        return contentPermissionManager.hasContentLevelPermission(confluenceUser, permissionType, contentObject);

    }

    /**
     * Checks if give permission type is view or edit permission
     * @param permissionType (view, edit)
     * @return Boolean
     */
    private boolean isValidPermissionType(String permissionType) {

        // Accepts view or edit in any case, for example "VIEW"; callers then map the value to
        // "View" or "Edit" themselves.
        if (!permissionType.equalsIgnoreCase("view") && !permissionType.equalsIgnoreCase("edit")) {
            return false;
        }
        return true;
    }

    /**
     * Check if global permission is valid
     * @param permissionType Global Permission Name String
     * @return Boolean True if Permission is valid
     */
    private boolean isValidGlobalPermissionType(String permissionType) {

        // Upper-cases before comparing, so "createspace" is accepted as CREATESPACE.
        return globalPermissions.contains(permissionType.toUpperCase());

    }

    /**
     * Removes any Defined Permissions from Page and Blog Post, Removes and Defined View, Edit, and Any other permissions
     * for newly defined users, groups and removes all other defined permissions if any on page and blog post, then
     * add newly defined permissions to users and groups.
     * @param jsonString Json Object
     * @param spaceKey Space key from Path Param
     * @return Response with the override flags and the number of processed pages and blog posts
     */
    @PUT
    @Produces("application/json")
    @Path("/space/{spaceKey}/content/overrideAllContentPermissions")
    public Response overrideAllSpaceContentPermissions(String jsonString, @PathParam("spaceKey") String spaceKey) {

        // Replaces the restrictions of every page, and optionally every blog post, in a space with
        // those given in the body. The space is looked up before the license check and there is no
        // read-only check. Body example: {"overrideBlogPosts": true, "permissions": [{"groupName":
        // "devs", "permissionTypes": ["view", "edit"]}]}. An empty or missing 'permissions' list
        // removes every restriction owned by the affected content and adds none.
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) return toolsHelper.spaceNotExist(spaceKey);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();
        Map<String, List<String>> usersPermissionsToSet = new HashMap<>();
        Map<String, List<String>> groupPermissionsToSet = new HashMap<>();

        JSONObject jsonObject = new JSONObject(jsonString);
        // Blog posts are left alone unless asked for; pages are processed unless overridePages is
        // explicitly false.
        boolean overrideBlogPosts = false;
        boolean overridePages = true;
        if (jsonObject.has("overrideBlogPosts") && jsonObject.getBoolean("overrideBlogPosts"))
            overrideBlogPosts = true;
        if (jsonObject.has("overridePages") && !jsonObject.getBoolean("overridePages"))
            overridePages = false;

        if (jsonObject.has("permissions")) {
            JSONArray permissions = jsonObject.getJSONArray("permissions");
            for (int i = 0; i < permissions.length(); i++) {

                JSONObject permissionObject = permissions.getJSONObject(i);
                // A missing name becomes "" so the emptiness tests below can decide the kind.
                String userName = permissionObject.has("userName") ? permissionObject.getString("userName") : "";
                String groupName = permissionObject.has("groupName") ? permissionObject.getString("groupName") : "";
                // Each entry needs 'permissionTypes'; org.json's getJSONArray throws JSONException
                // when the key is missing, which ends the request before anything is changed.
                JSONArray permissionTypes = permissionObject.getJSONArray("permissionTypes");
                boolean userPermission = false, groupPermission = false;
                List<String> permissionTypeList = new ArrayList<>();
                for (int j = 0; j < permissionTypes.length(); j++) {

                    String permissionType = permissionTypes.getString(j);
                    // Only view and edit, in any case, are kept, mapped to "View" and "Edit";
                    // other strings are dropped.
                    if (permissionType.equalsIgnoreCase("view")) {
                        permissionTypeList.add("View");
                    }
                    if (permissionType.equalsIgnoreCase("edit")) {
                        permissionTypeList.add("Edit");
                    }
                }
                // userName wins when both names are present; the group is then ignored.
                if (!(userName == null || userName.isEmpty())) userPermission = true;
                else if (!(groupName == null || groupName.isEmpty())) groupPermission = true;
                // Entries with no name or no usable type are dropped, and names that resolve to no
                // user or group are dropped without a message. A later entry for the same name
                // replaces an earlier one in the map.
                if ((userPermission || groupPermission) && !permissionTypeList.isEmpty()) {
                    if (userPermission) {
                        if (toolsHelper.getUserByName(userName) != null) {
                            usersPermissionsToSet.put(userName, permissionTypeList);
                        }
                    } else if (userAccessor.getGroup(groupName) != null) {
                        groupPermissionsToSet.put(groupName, permissionTypeList);
                    }
                }
            }
        }

        Map<String, Object> response = new HashMap<>();
        // Both lists are fetched even when only one of them is overridden.
        List<Page> pages = pageManager.getPages(space, true);
        List<BlogPost> blogPosts = pageManager.getBlogPosts(space, true);
        int totalPages = 0, totalBlogPosts = 0;

        if (overridePages) {
            for (Page page : pages) {
                // Per item the order is: gather its own restrictions, remove them, then add the
                // group and user restrictions, so old entries cannot survive next to the new ones.
                List<ContentPermission> contentPermissionToRemove = getAllContentPermissions(page);
                removeAllContentPermissions(contentPermissionToRemove);
                for (Map.Entry<String, List<String>> groupPermissionToSet : groupPermissionsToSet.entrySet()) {
                    for (String permissionType : groupPermissionToSet.getValue()) {
                        addGroupContentPermission(permissionType, page, groupPermissionToSet.getKey());
                    }
                }
                for (Map.Entry<String, List<String>> userPermissionToSet : usersPermissionsToSet.entrySet()) {
                    for (String permissionType : userPermissionToSet.getValue()) {
                        // The user is resolved again for each page and type.
                        ConfluenceUser confluenceUser = userAccessor.getUserByName(userPermissionToSet.getKey());
                        addUserContentPermission(permissionType, page, confluenceUser);
                    }
                }
                totalPages++;
            }
        }
        if (overrideBlogPosts) {
            for (BlogPost blogPost : blogPosts) {
                List<ContentPermission> contentPermissionToRemove = getAllContentPermissions(blogPost);
                removeAllContentPermissions(contentPermissionToRemove);
                for (Map.Entry<String, List<String>> groupPermissionToSet : groupPermissionsToSet.entrySet()) {
                    for (String permissionType : groupPermissionToSet.getValue()) {
                        addGroupContentPermission(permissionType, blogPost, groupPermissionToSet.getKey());
                    }
                }
                for (Map.Entry<String, List<String>> userPermissionToSet : usersPermissionsToSet.entrySet()) {
                    for (String permissionType : userPermissionToSet.getValue()) {
                        ConfluenceUser confluenceUser = userAccessor.getUserByName(userPermissionToSet.getKey());
                        addUserContentPermission(permissionType, blogPost, confluenceUser);
                    }
                }
                totalBlogPosts++;
            }
        }
        // The parsed maps appear in the response only when debug logging is enabled for this
        // class.
        if (log.isDebugEnabled()) {
            response.put("usersPermissionsToSet", usersPermissionsToSet);
            response.put("groupPermissionsToSet", groupPermissionsToSet);
        }
        response.put("overrideBlogPosts", overrideBlogPosts);
        response.put("overridePages", overridePages);
        response.put("totalPages", totalPages);
        response.put("totalBlogPosts", totalBlogPosts);

        return Response.ok(response).build();
    }

    /**
     * Removes List of ContentPermission from Defined Content
     * @param contentPermissionToRemove List of ContentPermission
     */
    private void removeAllContentPermissions(List<ContentPermission> contentPermissionToRemove) {

        // Removes one entry at a time through the manager.
        for (ContentPermission contentPermission : contentPermissionToRemove) {
            contentPermissionManager.removeContentPermission(contentPermission);
        }
    }

    /**
     * Get List of Content Permission from a ContentObject
     * @param contentEntityObject Content Object
     * @return List of ContentPermission
     */
    private List<ContentPermission> getAllContentPermissions(ContentEntityObject contentEntityObject) {

        // Both View and Edit sets are read, but only sets owned by this object contribute, so
        // restrictions belonging to other content stay.
        List<ContentPermissionSet> allPermissionsList = new ArrayList<ContentPermissionSet>();
        allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(contentEntityObject, "View"));
        allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(contentEntityObject, "Edit"));

        List<ContentPermission> contentPermissionToRemove = new ArrayList<ContentPermission>();
        for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
            // Entries are collected into a new list, which the caller removes one by one after all
            // sets have been read.
            if (contentPermissionSet.getOwningContent().getId() == contentEntityObject.getId()) {
                for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
                    contentPermissionToRemove.add(contentPermission);
                }
            }
        }

        return contentPermissionToRemove;
    }

    /**
     * Get List of Permission Types for Space
     * @return List of Permission Types that are related to space
     */

    @GET
    @Produces("application/json")
    @Path("/space/permissionTypes")
    public Response getSpacePermissions() {

        // Returns the library's constant collection of generic space permission names, with no
        // license or rights check.
        return Response.ok(SpacePermission.GENERIC_SPACE_PERMISSIONS).build();

    }

    /**
     * Get List of User with any permission for Space
     * @param spaceKey String space key
     * @param startAt startAt for pagination
     * @param maxResults Total Chunk for pagination
     * @return List of User name as string
     * @throws EntityException
     */
    @GET
    @Produces("application/json")
    @Path("/space/{spaceKey}/allUsersWithAnyPermission")
    public Response getUsersWithPermForSpace(@PathParam("spaceKey") String spaceKey, @QueryParam("startAt") int startAt,
                                             @QueryParam("maxResults") int maxResults) throws EntityException {
        // Despite the path, the list holds users holding VIEWSPACE in the space; 'total' is the
        // size of that map. The space is looked up before the license check, and the names go into
        // a HashSet, so their order in the response is not defined.
        Map<String, Object> response = new HashMap<>();
        Set<String> usersList = new HashSet<>();
        int iterator = 0;

        if (maxResults == 0) {
            maxResults = 100;
        }
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) return toolsHelper.spaceNotExist(spaceKey);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();

        Map<String, Long> users = toolsHelper.getSpacePermissionManager().getUsersForPermissionType("VIEWSPACE", space);
        for (String userName : users.keySet()) {
            if (log.isDebugEnabled())
                log.debug("getUser : " + userName);
            // Skipped names still advance the index, so windows over consecutive calls do not
            // overlap.
            if (startAt <= iterator && iterator < startAt + maxResults) {
                usersList.add(userName);
            }
            iterator++;
        }

        response.put("users", usersList);
        response.put("total", users.size());
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);

        return Response.ok(response).build();
    }

    /**
     * Get List of Group with any permission for Space
     * @param spaceKey String space key
     * @param startAt startAt for pagination
     * @param maxResults Total Chunk for pagination
     * @return List of Group names
     * @throws EntityException
     */
    @GET
    @Produces("application/json")
    @Path("/space/{spaceKey}/allGroupsWithAnyPermission")
    public Response getGroupsWithPermForSpace(@PathParam("spaceKey") String spaceKey, @QueryParam("startAt") int startAt,
                                              @QueryParam("maxResults") int maxResults) throws EntityException {
        // Lists groups the space permission manager reports as holding any permission in the
        // space, paged in the collection's order.
        Map<String, Object> response = new HashMap<>();
        List<String> groupsList = new ArrayList<>();
        int iterator = 0;

        if (maxResults == 0) {
            maxResults = 100;
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) return toolsHelper.spaceNotExist(spaceKey);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();

        Collection<Group> groups = toolsHelper.getSpacePermissionManager().getGroupsWithPermissions(space);
        for (Group group : groups) {
            if (startAt <= iterator && iterator < startAt + maxResults) {
                groupsList.add(group.getName());
            }
            iterator++;
        }

        response.put("groups", groupsList);
        response.put("total", groups.size());
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);

        return Response.ok(response).build();
    }

    /**
     * Get List of All Spaces and their permission for User
     * @param userName String username
     * @param startAt startAt for pagination
     * @param maxResults Total Chunk for pagination
     * @return List of string format of Space and their Permissions
     * @throws EntityException
     */
    @GET
    @Produces("application/json")
    @Path("/user/{userName}/getAllSpacesWithPermissions")
    public Response getAllSpacesPermissionForUser(@PathParam("userName") String userName, @QueryParam("startAt") int startAt,
                                                  @QueryParam("maxResults") int maxResults, @QueryParam("spacesAsArray") boolean spacesAsArray,
                                                  @QueryParam("spaceKey") String spaceKey) throws EntityException {
        // For one user, lists the spaces where the user holds VIEWSPACE under the login name, each
        // with the generic permissions held there. Only Confluence administrators may call it.
        userName = toolsHelper.decodeUrlParam(userName);

        Map<String, Object> response = new HashMap<>();
        Map<String, Object> spaces = new HashMap<>();
        List spacesArray = new ArrayList<>();
        int iterator = 0;

        if (maxResults == 0) {
            maxResults = 100;
        }
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator()) return toolsHelper.permissionViolation();

        Collection<String> spacePermissions = SpacePermission.GENERIC_SPACE_PERMISSIONS;
        int total = 0;

        List<Space> spaceList = toolsHelper.getAllSpacesFromSpaceDao();
        // A non-empty spaceKey narrows the search to that one space, and an unknown key returns the
        // space-not-exist response.
        if (!(spaceKey == null || spaceKey.equals(""))) {
            Space requestedSpace = toolsHelper.getSpaceFromSpaceDao(spaceKey);
            if (requestedSpace == null) return toolsHelper.spaceNotExist(spaceKey);
            spaceList = new ArrayList<Space>();
            spaceList.add(requestedSpace);
        }
        for (Space space : spaceList) {
            Map<String, Object> spaceMap = new HashMap<>();
            Map<String, Long> users = toolsHelper.getSpacePermissionManager().getUsersForPermissionType("VIEWSPACE", space);
            // Spaces where the user holds no VIEWSPACE are left out, even if other permissions
            // exist there.
            if (users.get(userName) != null) {
                List<String> permissionList = new ArrayList<>();
                // total counts every matching space; only spaces inside the window get the
                // per-type lookups below, one manager call per generic permission type.
                total++;
                if (startAt <= iterator && iterator < startAt + maxResults) {
                    for (String spacePermission : spacePermissions) {
                        if (toolsHelper.getSpacePermissionManager().getUsersForPermissionType(spacePermission, space).get(userName) != null) {
                            permissionList.add(spacePermission);
                        }
                    }
                    spaceMap.put("permissions", permissionList);
                    spaceMap.put("key", space.getKey());
                    spaceMap.put("name", space.getName());
                    // spacesAsArray switches 'spaces' from an object keyed by space key to an
                    // array of the same space maps.
                    if (spacesAsArray)
                        spacesArray.add(spaceMap);
                    else
                        spaces.put(space.getKey(), spaceMap);
                }
                iterator++;
            }
        }

        response.put("startAt", startAt);
        response.put("maxResults", maxResults);
        if (spacesAsArray)
            response.put("spaces", spacesArray);
        else
            response.put("spaces", spaces);
        response.put("total", total);

        return Response.ok(response).build();
    }

    /**
     * Get List of All Spaces and their permission for Group
     * @param groupName String group name
     * @param startAt startAt for pagination
     * @param maxResults Total Chunk for pagination
     * @return List of string format of Space and their Permissions
     * @throws EntityException
     * @throws UnsupportedEncodingException
     */
    @GET
    @Produces("application/json")
    @Path("/group/{groupName}/getAllSpacesWithPermissions")
    public Response getAllSpacesPermissionForGroup(@PathParam("groupName") String groupName, @QueryParam("startAt") int startAt,
                                                   @QueryParam("maxResults") int maxResults, @QueryParam("spacesAsArray") boolean spacesAsArray,
                                                   @QueryParam("spaceKey") String spaceKey) throws EntityException, UnsupportedEncodingException {
        // For one group, gathers its space permissions, merges them per space key, pages the
        // spaces and returns them as an object or an array. Only Confluence administrators may
        // call it.
        groupName = toolsHelper.decodeUrlParam(groupName);
        Map<String, Object> response = new HashMap<>();
        Map<String, Object> spaces = new HashMap<>();
        List spacesArray = new ArrayList<>();
        int iterator = 0;

        if (maxResults == 0) {
            maxResults = 100;
        }
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator()) return toolsHelper.permissionViolation();
        Group group = groupManager.getGroup(groupName);

        if (group == null) return toolsHelper.groupNotExist(groupName);

        List<SpacePermission> spacePermissions = toolsHelper.getSpacePermissionManager().getAllPermissionsForGroup(groupName);
        for (SpacePermission spacePermission : spacePermissions) {
            Map<String, Object> space = new HashMap<>();
            // Grants without a space are global ones and are skipped.
            if (spacePermission.getSpace() != null) {
                String spaceKeyFromSpace = spacePermission.getSpace().getKey();
                String spaceName = spacePermission.getSpace().getName();
                List<String> permissionList = new ArrayList<>();
                // An earlier entry for the same space already holds a list; reusing it makes the
                // types accumulate. Example: VIEWSPACE then EDITSPACE for DEV yield ["VIEWSPACE",
                // "EDITSPACE"].
                if (spaces.get(spaceKeyFromSpace) != null) {
                    Map<String, Object> storedSpace = (Map<String, Object>) spaces.get(spaceKeyFromSpace);
                    permissionList = (List) storedSpace.get("permissions");
                }
                permissionList.add(spacePermission.getType());
                space.put("permissions", permissionList);
                space.put("key", spaceKeyFromSpace);
                space.put("name", spaceName);
                // A false result for the optional spaceKey leaves the space out of the map, which
                // also keeps it out of 'total'.
                if (toolsHelper.skipParamSpaceValidation(spaceKey, spaceKeyFromSpace))
                    spaces.put(spaceKeyFromSpace, space);
            }
        }
        Map<String, Object> spaceToResponse = new HashMap<>();
        // The window runs over a HashMap, so which spaces fall into a given page follows no
        // defined order.
        for (Map.Entry<String, Object> entry : spaces.entrySet()) {
            if (startAt <= iterator && iterator < startAt + maxResults) {
                spaceToResponse.put(entry.getKey(), entry.getValue());
            }
            iterator++;
        }
        if (spacesAsArray)
            for (Map.Entry<String, Object> entry : spaceToResponse.entrySet()) {
                spacesArray.add(entry.getValue());
            }
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);
        if (spacesAsArray)
            response.put("spaces", spacesArray);
        else
            response.put("spaces", spaceToResponse);
        // total is the number of distinct spaces, not of permission entries.
        response.put("total", spaces.size());
        return Response.ok(response).build();
    }

    /**
     * Update User permission against given space
     * @param jsonString Json string
     * @param userName String username
     * @param spaceKey String space key
     * @return Response
     * @throws EntityException
     */
    @PUT
    @Produces("application/json")
    @Path("/space/{spaceKey}/user/{userName}/manageSpacePermissions")
    public Response manageUserSpacePermissions(String jsonString, @PathParam("userName") String userName,
                                           @PathParam("spaceKey") String spaceKey) throws EntityException {
        // Adds and removes a user's space permissions in one request, with body {"addPermissions":
        // [...], "removePermissions": [...]}. Rights are checked before the user's existence.
        userName = toolsHelper.decodeUrlParam(userName);
        Map<String, Object> response = new HashMap<>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) return toolsHelper.spaceNotExist(spaceKey);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (toolsHelper.isReadOnly()) return toolsHelper.readOnlyMode();
        if (!toolsHelper.isConfluenceAdministrator() && (!toolsHelper.isCurrentUserIsSpaceAdministrator(space)
                || toolsHelper.isDisabledForSpaceAdministrator("manageSpacePermissionsForUser"))) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isUserExistByName(userName)) return toolsHelper.userNotFound(userName);

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> addPermissions = toolsHelper.getJSONarray(jsonObject, "addPermissions");
        ArrayList<String> removePermissions = toolsHelper.getJSONarray(jsonObject, "removePermissions");

        List<String> addedPermissions = new ArrayList<>();
        User user = toolsHelper.getUserByName(userName);
        for (String permission : addPermissions) {
            // Only names in SpacePermission.PERMISSION_TYPES, matched exactly, are added; others
            // are ignored without a message. A type the user already holds is not added again.
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                Long perm = toolsHelper.getSpacePermissionManager().getUsersForPermissionType(permission, space).get(userName);
                if (perm == null) {
                    SpacePermission newSpacePermission = SpacePermission.createUserSpacePermission(permission,
                            space, (ConfluenceUser) user);
                    toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                    addedPermissions.add(permission);
                }
            }
        }
        // Removal walks a copy of the space's permissions, so removing an entry cannot change the
        // list being iterated. Types to remove are not checked against PERMISSION_TYPES; they only
        // need to match a held entry exactly.
        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());
        List<String> removedPermissions = new ArrayList<>();
        for (SpacePermission permission : spacePermissionsToRemove) {
            // The user's name is compared without case.
            if (permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(userName) && removePermissions.contains(permission.getType())) {
                toolsHelper.getSpacePermissionManager().removePermission(permission);
                removedPermissions.add(permission.getType());
            }
        }

        response.put("addedPermissions", addedPermissions);
        response.put("removedPermissions", removedPermissions);

        return Response.ok(response).build();
    }

    // Adds space permissions for a user from {"permissions": [...]}. Types already held go to
    // 'skipped'; names outside PERMISSION_TYPES appear in neither list.
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/user/{userName}/addSpacePermissions")
    public Response addUserPermissionToSpace(String jsonString,
                                             @PathParam("userName") String userName,
                                             @PathParam("spaceKey") String spaceKey) throws EntityException {

        userName = toolsHelper.decodeUrlParam(userName);
        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceAddPermissionForUser")) {
                return toolsHelper.permissionViolation();
            }
        }
        if (!toolsHelper.isUserExistByName(userName)) { return toolsHelper.userNotFound(userName); }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        User user = toolsHelper.getUserByName(userName);

        for (String permission : permissionsList) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                if (toolsHelper.getSpacePermissionManager().getUsersForPermissionType(permission, space).get(userName) != null) {
                    skipped.add(permission);
                } else {
                    SpacePermission newSpacePermission =
                            SpacePermission.createUserSpacePermission(permission, space, (ConfluenceUser) user);
                    toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                    added.add(permission);
                }

            }
        }
        response.put("added", added);
        response.put("skipped", skipped);
        response.put("total", added.size());
        return Response.ok(response).build();
    }

    // Adds and removes anonymous space permissions. The rights check uses the same disable key as
    // the user variant, "manageSpacePermissionsForUser".
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/anonymous/manageSpacePermissions")
    public Response manageAnonymousSpacePermissions(String jsonString,
                                                    @PathParam("spaceKey") String spaceKey) throws EntityException {

        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("manageSpacePermissionsForUser")) {
                return toolsHelper.permissionViolation();
            }
        }

        JSONObject jsonObject = new JSONObject(jsonString);

        ArrayList<String> addPermissions = toolsHelper.getJSONarray(jsonObject, "addPermissions");
        ArrayList<String> removePermissions = toolsHelper.getJSONarray(jsonObject, "removePermissions");

        List<String> addedPermissions = new ArrayList<>();
        List<String> currentAnonymousPermissions = new ArrayList<>();
        // Current anonymous types are gathered first so a held type is not added twice.
        for (SpacePermission spacePermission : space.getPermissions()) {
            if (spacePermission.isAnonymousPermission()) {
                currentAnonymousPermissions.add(spacePermission.getType());
            }
        }

        for (String permission : addPermissions) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                if (!currentAnonymousPermissions.contains(permission)) {
                    // SETPAGEPERMISSIONS and SETSPACEPERMISSIONS are never granted to anonymous
                    // users, in any case, and are dropped without a message.
                    if (!permission.equalsIgnoreCase("SETPAGEPERMISSIONS") && !permission.equalsIgnoreCase("SETSPACEPERMISSIONS")) {
                        SpacePermission newSpacePermission =
                                SpacePermission.createAnonymousSpacePermission(permission, space);
                        toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                        addedPermissions.add(permission);
                        // Recording the new type keeps a request that lists it twice from saving
                        // it twice.
                        currentAnonymousPermissions.add(permission);
                    }
                }
            }
        }
        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        // Every anonymous entry whose type is listed exactly is removed, walking a copy of the
        // space's permissions.
        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isAnonymousPermission()) {
                if (removePermissions.contains(permission.getType())) {
                    toolsHelper.getSpacePermissionManager().removePermission(permission);
                    removedPermissions.add(permission.getType());
                }
            }
        }

        response.put("addedPermissions", addedPermissions);
        response.put("removedPermissions", removedPermissions);
        return Response.ok(response).build();
    }

    // Adds anonymous space permissions, listing already-held types and the two
    // permission-management types under 'skipped'.
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/anonymous/addSpacePermissions")
    public Response addAnonymousPermissionToSpace(String jsonString,
                                                  @PathParam("spaceKey") String spaceKey) throws EntityException {

        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceAddPermissionForUser")) {
                return toolsHelper.permissionViolation();
            }
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        List<String> currentAnonymousPermissions = new ArrayList<>();
        for (SpacePermission spacePermission : space.getPermissions()) {
            if (spacePermission.isAnonymousPermission()) {
                currentAnonymousPermissions.add(spacePermission.getType());
            }
        }

        for (String permission : permissionsList) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                // The held-type list is read once before the loop, against the exact names in the
                // request.
                if (currentAnonymousPermissions.contains(permission) ||
                        permission.equalsIgnoreCase("SETPAGEPERMISSIONS") ||
                        permission.equalsIgnoreCase("SETSPACEPERMISSIONS")) {
                    skipped.add(permission);
                } else {
                    SpacePermission newSpacePermission =
                            SpacePermission.createAnonymousSpacePermission(permission, space);
                    toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                    added.add(permission);
                }

            }
        }
        response.put("added", added);
        response.put("skipped", skipped);
        response.put("total", added.size());
        return Response.ok(response).build();
    }

    // Same add/remove flow for a group; existing grants are detected with groupHasPermission, and
    // the group name is compared without case on removal.
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/group/{groupName}/manageSpacePermissions")
    public Response manageGroupSpacePermissions(String jsonString,
                                                @PathParam("groupName") String groupName,
                                                @PathParam("spaceKey") String spaceKey) throws EntityException {

        groupName = toolsHelper.decodeUrlParam(groupName);
        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("manageSpacePermissionsForGroup")) {
                return toolsHelper.permissionViolation();
            }
        }

        if (groupManager.getGroup(groupName) == null) { return toolsHelper.groupNotExist(groupName); }



        JSONObject jsonObject = new JSONObject(jsonString);

        ArrayList<String> addPermissions = toolsHelper.getJSONarray(jsonObject, "addPermissions");
        ArrayList<String> removePermissions = toolsHelper.getJSONarray(jsonObject, "removePermissions");

        List<String> addedPermissions = new ArrayList<>();

        for (String permission : addPermissions) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {

                if (!toolsHelper.getSpacePermissionManager().groupHasPermission(permission, space, groupName)) {
                    SpacePermission newSpacePermission =
                            SpacePermission.createGroupSpacePermission(permission, space, groupName);
                    toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                    addedPermissions.add(permission);
                }

            }
        }
        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isGroupPermission() && permission.getGroup().equalsIgnoreCase(groupName)) {
                if (removePermissions.contains(permission.getType())) {
                    toolsHelper.getSpacePermissionManager().removePermission(permission);
                    removedPermissions.add(permission.getType());
                }
            }
        }

        response.put("addedPermissions", addedPermissions);
        response.put("removedPermissions", removedPermissions);
        return Response.ok(response).build();
    }

    // Adds space permissions for a group; held types go to 'skipped', unknown names to neither
    // list.
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/group/{groupName}/addSpacePermissions")
    public Response addGroupsPermissionToSpace(String jsonString,
                                               @PathParam("groupName") String groupName,
                                               @PathParam("spaceKey") String spaceKey) throws EntityException {

        groupName = toolsHelper.decodeUrlParam(groupName);
        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceAddPermissionForGroup")) {
                return toolsHelper.permissionViolation();
            }
        }

        if (groupManager.getGroup(groupName) == null) { return toolsHelper.groupNotExist(groupName); }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        for (String permission : permissionsList) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                if (toolsHelper.getSpacePermissionManager().groupHasPermission(permission, space, groupName)) {
                    skipped.add(permission);
                } else {
                    SpacePermission newSpacePermission =
                            SpacePermission.createGroupSpacePermission(permission, space, groupName);
                    toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                    added.add(permission);
                }

            }
        }
        response.put("added", added);
        response.put("skipped", skipped);
        response.put("total", added.size());
        return Response.ok(response).build();
    }

    // Removes the listed types from a user's grants in the space. No user-existence check is made
    // here, so an unknown name removes nothing and reports an empty list.
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/user/{userName}/removeSpacePermissions")
    public Response removeUserWithPermForSpace(String jsonString,
                                               @PathParam("userName") String userName,
                                               @PathParam("spaceKey") String spaceKey) throws EntityException {

        userName = toolsHelper.decodeUrlParam(userName);
        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceRemovePermissionForUser")) {
                return toolsHelper.permissionViolation();
            }
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(userName)) {
                if (permissionsList.contains(permission.getType())) {
                    // Types are recorded before removal, so 'removed' lists what matched.
                    removedPermissions.add(permission.getType());
                    toolsHelper.getSpacePermissionManager().removePermission(permission);
                }
            }
        }

        response.put("removed", removedPermissions);
        response.put("total", removedPermissions.size());
        return Response.ok(response).build();
    }

    // Removes the listed types from the anonymous grants of the space.
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/anonymous/removeSpacePermissions")
    public Response removeAnonymousWithPermForSpace(String jsonString,
                                                    @PathParam("spaceKey") String spaceKey) throws EntityException {

        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceRemovePermissionForUser")) {
                return toolsHelper.permissionViolation();
            }
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isAnonymousPermission() && permissionsList.contains(permission.getType())) {
                removedPermissions.add(permission.getType());
                toolsHelper.getSpacePermissionManager().removePermission(permission);
            }
        }

        response.put("removed", removedPermissions);
        response.put("total", removedPermissions.size());
        return Response.ok(response).build();
    }

    // Removes the listed types from a group's grants in the space; the group must exist, and its
    // name is compared without case.
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/group/{groupName}/removeSpacePermissions")
    public Response removeGroupsWithPermForSpace(String jsonString,
                                                 @PathParam("groupName") String groupName,
                                                 @PathParam("spaceKey") String spaceKey) throws EntityException {

        groupName = toolsHelper.decodeUrlParam(groupName);
        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceRemovePermissionForGroup")) {
                return toolsHelper.permissionViolation();
            }
        }

        if (groupManager.getGroup(groupName) == null) { return toolsHelper.groupNotExist(groupName); }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isGroupPermission() && permission.getGroup().equalsIgnoreCase(groupName)) {
                if (permissionsList.contains(permission.getType())) {
                    removedPermissions.add(permission.getType());
                    toolsHelper.getSpacePermissionManager().removePermission(permission);
                }
            }
        }

        response.put("removed", removedPermissions);
        response.put("total", removedPermissions.size());
        return Response.ok(response).build();
    }

    // Removes every anonymous grant in the space, whatever its type.
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/anonymous/removeAllSpacePermissions")
    public Response removeAnonymousWithPermForSpace(@PathParam("spaceKey") String spaceKey) throws EntityException {

        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceRemoveAllPermissionForUser")) {
                return toolsHelper.permissionViolation();
            }
        }

        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isAnonymousPermission()) {
                removedPermissions.add(permission.getType());
                toolsHelper.getSpacePermissionManager().removePermission(permission);
            }
        }

        response.put("removed", removedPermissions);
        response.put("total", removedPermissions.size());
        return Response.ok(response).build();
    }

    // Removes every grant of the user in the space, matched by name without case.
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/user/{userName}/removeAllSpacePermissions")
    public Response removeUserWithPermForSpace(@PathParam("userName") String userName,
                                               @PathParam("spaceKey") String spaceKey) throws EntityException {

        userName = toolsHelper.decodeUrlParam(userName);
        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceRemoveAllPermissionForUser")) {
                return toolsHelper.permissionViolation();
            }
        }

        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(userName)) {
                removedPermissions.add(permission.getType());
                toolsHelper.getSpacePermissionManager().removePermission(permission);
            }
        }

        response.put("removed", removedPermissions);
        response.put("total", removedPermissions.size());
        return Response.ok(response).build();
    }

	// Removes every grant of the group in the space, after confirming the group exists.
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/space/{spaceKey}/group/{groupName}/removeAllSpacePermissions")
	public Response removeGroupsWithPermForSpace(@PathParam("groupName") String groupName, @PathParam("spaceKey") String spaceKey)
			throws EntityException {
		groupName = toolsHelper.decodeUrlParam(groupName);
		Map<String, Object> response = new HashMap<String, Object>();
		Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
		if (space == null) {
			return toolsHelper.spaceNotExist(spaceKey);
		}

		if (!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}
		if (toolsHelper.isReadOnly()) {
			return toolsHelper.readOnlyMode();
		}
		if (!toolsHelper.isConfluenceAdministrator()) {
			if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) || toolsHelper.isDisabledForSpaceAdministrator("spaceRemoveAllPermissionForGroup")) {
				return toolsHelper.permissionViolation();
			}
		}
		if (groupManager.getGroup(groupName) == null) {
			return toolsHelper.groupNotExist(groupName);
		}

		List<SpacePermission> spacePermissionsToRemove = new ArrayList<SpacePermission>(space.getPermissions());
		List<String> removedPermissions = new ArrayList<String>();
		for (SpacePermission permission : spacePermissionsToRemove) {
			if (permission.isGroupPermission() && permission.getGroup().equalsIgnoreCase(groupName)) {
				removedPermissions.add(permission.getType());
				toolsHelper.getSpacePermissionManager().removePermission(permission);
			}
		}
		response.put("removed", removedPermissions);
		response.put("total", removedPermissions.size());
		return Response.ok(response).build();
	}

    // Reports, for one space permission type or for "all", who holds it: per type whether
    // anonymous access is granted and which groups and users hold it, or with count=true only
    // numbers. The type is validated before the license and rights checks, and an unknown type
    // gets a 500 response with a message.
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/space/{spaceKey}/getSpacePermissionActors/{spacePermissionType}")
    public Response getSpacePermissionActors(@PathParam("spaceKey") String spaceKey,
            @QueryParam("count") boolean count, @PathParam("spacePermissionType") String spacePermissionType)
            throws EntityException {
        Map<String, Object> response = new HashMap<String, Object>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }
        // The type must be one of the generic names, matched exactly, or "all" in any case.
        if (spacePermissionType == null || spacePermissionType.equals("")
                || (!SpacePermission.GENERIC_SPACE_PERMISSIONS.contains(spacePermissionType)
                        && !spacePermissionType.equalsIgnoreCase("all"))) {
            response.put("message", "permission type '" + spacePermissionType + "' does not exist");
            return Response.serverError().entity(response).build();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
                return toolsHelper.permissionViolation();
            }
        }

        Map<String, Object> permissionMatrix = new HashMap<String, Object>();
        Map<String, Object> permissionTypeMatrix;
        List<String> permissionTypeUser;
        List<String> permissionTypeGroup;
        int userCount = 0;
        int groupCount = 0;
        int usersInGroup = 0;
        List<String> userGroupNames;
        // The caller's own name is left out of both counts below.
        String currentUserName = toolsHelper.getAuthenticatedConfluenceUser().getName();
        for (SpacePermission spacePermission : space.getPermissions()) {

            if (spacePermissionType.equalsIgnoreCase("all")
                    || spacePermission.getType().equalsIgnoreCase(spacePermissionType)) {

                if (permissionMatrix.get(spacePermission.getType()) == null) {
                    permissionTypeMatrix = new HashMap<String, Object>();
                    // Each type starts with anonymousAccess false; an anonymous entry later flips
                    // it.
                    permissionTypeMatrix.put("anonymousAccess", false);
                } else {
                    permissionTypeMatrix = (Map<String, Object>) permissionMatrix.get(spacePermission.getType());
                }

                if (spacePermission.isAnonymousPermission()) {
                    permissionTypeMatrix.put("anonymousAccess", true);
                } else if (spacePermission.isGroupPermission()) {
                    permissionTypeGroup = (permissionTypeMatrix.get("groups") == null) ? new ArrayList<String>()
                            : (List<String>) permissionTypeMatrix.get("groups");
                    // Count mode tallies instead of listing, so no "groups" or "users" lists are
                    // built.
                    if (count) {
                        groupCount++;
                        // usersInGroup adds each group's member count minus the caller, once per
                        // permission entry, so a person in two such groups, or a group holding
                        // several types under "all", is counted each time.
                        userGroupNames = userAccessor.getMemberNamesAsList(userAccessor.getGroup(spacePermission.getGroup()));
                        userGroupNames.remove(currentUserName);
                        usersInGroup += userGroupNames.size();
                    } else {
                        permissionTypeGroup.add(spacePermission.getGroup());
                        permissionTypeMatrix.put("groups", permissionTypeGroup);
                    }
                } else {
                    permissionTypeUser = (permissionTypeMatrix.get("users") == null) ? new ArrayList<String>()
                            : (List<String>) permissionTypeMatrix.get("users");
                    if (spacePermission.getUserSubject() != null) {
                        if (count) {
                            // A user entry for the caller is not counted.
                            if (!spacePermission.getUserSubject().getName().equalsIgnoreCase(currentUserName)) {
                                userCount++;
                            }
                        } else {
                            permissionTypeUser.add(spacePermission.getUserSubject().getName());
                            permissionTypeMatrix.put("users", permissionTypeUser);
                        }
                    }
                }
                // Written back each time so a new type's map is stored on first sight.
                permissionMatrix.put(spacePermission.getType(), permissionTypeMatrix);
            }
        }
        response.put("key", space.getKey());
        response.put("name", space.getName());
        if (count) {
            response.put("userCount", userCount);
            response.put("groupCount", groupCount);
            response.put("usersInGroup", usersInGroup);
        } else {
            response.put("permissions", permissionMatrix);
        }

        return Response.ok(response).build();
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/space/getContentWithPermissionModificationDate")
    public Response getContentWithPermissionModificationDatePost(String jsonString,
            @QueryParam("lastPermissionModificationDateFrom") String lastPermissionModificationDateFrom,
            @QueryParam("lastPermissionModificationDateTo") String lastPermissionModificationDateTo,
            @QueryParam("dateFormat") String dateFormatApi, @QueryParam("startAt") int startAt,
            @QueryParam("maxResults") int maxResults, @QueryParam("debug") boolean debug) throws ParseException {
        // do wybierania po wielu spacach, z prawami admina spejsa
        List<Space> spaces = new ArrayList<Space>();
        // A blank key tells the shared method to use the list built here; only the POST form
        // leaves it blank.
        String spaceKey = "";
        JSONObject jsonObject = new JSONObject(jsonString);
        // The checks short-circuit, so getJSONArray is only called once 'spaces' is known to be an
        // array.
        if (!jsonObject.has("spaces") || (!(jsonObject.get("spaces") instanceof JSONArray)) || (jsonObject.getJSONArray("spaces") == null)
                || (jsonObject.getJSONArray("spaces").isEmpty())) {
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("message", "parameter 'spaces' is required and must be an array");
            return Response.serverError().entity(response).build();
        } else {
            ArrayList<String> spaceIdOrKeys = toolsHelper.getJSONarray(jsonObject, "spaces");
            for (String spaceIdOrKey : spaceIdOrKeys) {
                Space space = null;
                // Numeric strings are read as space ids, anything else as a space key; spaces that
                // do not exist, or that a non-administrator does not administer, are left out
                // without a message.
                if (toolsHelper.isNumeric(spaceIdOrKey)) {
                    space = toolsHelper.getSpaceFromSpaceDao(Long.valueOf(spaceIdOrKey));
                } else {
                    space = toolsHelper.getSpaceFromSpaceDao(spaceIdOrKey);
                }
                if (space == null) {
                    continue;
                }
                ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
                if (!toolsHelper.isConfluenceAdministrator()) {
                    if (!toolsHelper.isUserIsSpaceAdministrator(space, confluenceUser)) {
                        continue;
                    }
                }
                spaces.add(space);
            }
            return getContentWithPermissionModificationDate(spaceKey, spaces, lastPermissionModificationDateFrom, lastPermissionModificationDateTo, dateFormatApi, startAt, maxResults,
                    debug);
        }
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/space/{spaceKey}/getContentWithPermissionModificationDate")
    public Response getContentWithPermissionModificationDateGet(@PathParam("spaceKey") String spaceKey,
            @QueryParam("lastPermissionModificationDateFrom") String lastPermissionModificationDateFrom,
            @QueryParam("lastPermissionModificationDateTo") String lastPermissionModificationDateTo,
            @QueryParam("dateFormat") String dateFormatApi, @QueryParam("startAt") int startAt,
            @QueryParam("maxResults") int maxResults, @QueryParam("debug") boolean debug) throws ParseException {
        // GET form: the path key selects one space, or "*" for every space the caller may
        // administer.
        List<Space> spaces = new ArrayList<Space>();
        return getContentWithPermissionModificationDate(spaceKey, spaces, lastPermissionModificationDateFrom, lastPermissionModificationDateTo, dateFormatApi, startAt, maxResults, debug);
    }

    // Lists pages and blog posts whose newest restriction set was created within a date range,
    // across the chosen spaces, paged by one index that runs over the pages and then the blog
    // posts of each space in turn. At least one bound is required. Dates are parsed with
    // dateFormat, by default yyyy-MM-dd, and printed with the same pattern plus HH:mm:ss.
    private Response getContentWithPermissionModificationDate(String spaceKey, List<Space> spaces,
            String lastPermissionModificationDateFrom, String lastPermissionModificationDateTo, String dateFormatApi,
            int startAt, int maxResults, boolean debug) throws ParseException {

        Map<String, Object> response = new HashMap<String, Object>();

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Both bounds missing is refused with a 500 response and a message.
        if ((lastPermissionModificationDateFrom == null || lastPermissionModificationDateFrom.isEmpty())
                && (lastPermissionModificationDateTo == null || lastPermissionModificationDateTo.isEmpty())) {
            response.put("message",
                    "parameter 'lastPermissionModificationDateTo' or 'lastPermissionModificationDateFrom' is required");
            return Response.serverError().entity(response).build();
        }

        // With debug=true the response gains fields describing how spaces were chosen.
        if (debug) {
            response.put("debug_spaceKey", spaceKey);
        }
        // Only the POST variant fills the list beforehand. If POST skipped every requested space,
        // its blank key skips this branch and the listing is empty.
        if (spaces.isEmpty() && !spaceKey.isEmpty()) {
            // "*" selects every space for Confluence administrators and, for anyone else, only
            // spaces where they are space administrator.
            if (spaceKey.equalsIgnoreCase("*")) {
                if (debug) {
                    response.put("debug_isConfluenceAdministrator", toolsHelper.isConfluenceAdministrator());
                }
                if (toolsHelper.isConfluenceAdministrator()) {
                    spaces = toolsHelper.getAllSpacesFromSpaceDao();
                } else {
                    List<String> adminSpaces = new ArrayList<String>();
                    ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
                    for (Space space : toolsHelper.getAllSpacesFromSpaceDao()) {
                        if (log.isDebugEnabled()) {
                            log.debug("getAllSpacesFromSpaceDao() space " + space.getKey());
                        }
                        if (toolsHelper.isUserIsSpaceAdministrator(space, confluenceUser)) {
                            spaces.add(space);
                            if (debug) {
                                adminSpaces.add(space.getKey());
                            }
                        }
                    }
                    if (debug) {
                        response.put("debug_spaces", adminSpaces);
                    }
                }
            } else {
                // A single key must exist and be administered by the caller.
                Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
                if (space == null) {
                    return toolsHelper.spaceNotExist(spaceKey);
                }
                if (!toolsHelper.isConfluenceAdministrator()) {
                    if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
                        return toolsHelper.permissionViolation();
                    }
                }
                spaces.add(space);
            }
        }

        if (debug) {
            response.put("debug_spacesSize", spaces.size());
        }

        int iterator = 0;
        int total = 0;

		// maxResults 0 means the parameter was absent; 100 is used then.
		if (maxResults == 0) {
			maxResults = 100;
		}

        // The deprecated Date constructor counts years from 1900, so this lower bound lies far in
        // the past; the upper bound defaults to the current moment.
        Date lastPermissionModificationFrom = new Date(0, 0, 1);
        Date lastPermissionModificationTo = new Date();
		String dateFormat = "";
		String fullDateFormat = "";

		if (dateFormatApi == null || dateFormatApi.equals("")) {
			dateFormat = "yyyy-MM-dd";
			fullDateFormat = dateFormat + " HH:mm:ss";
		} else {
			dateFormat = dateFormatApi;
			// The += also changes the local parameter; both now hold the pattern with the time
			// part, so "dd.MM.yyyy" becomes "dd.MM.yyyy HH:mm:ss".
			fullDateFormat = dateFormatApi += " HH:mm:ss";
		}

		// sdf parses the request bounds with the date-only pattern and sdfFull formats results. A
		// date-only 'to' value means the start of that day, so sets created later that day fall
		// outside. A value that does not parse raises ParseException out of the method.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);

		if (lastPermissionModificationDateFrom != null && !lastPermissionModificationDateFrom.equals(""))
			lastPermissionModificationFrom = sdf.parse(lastPermissionModificationDateFrom);
		if (lastPermissionModificationDateTo != null && !lastPermissionModificationDateTo.equals(""))
			lastPermissionModificationTo = sdf.parse(lastPermissionModificationDateTo);

		List<Map<String, Object>> contentList = new ArrayList<Map<String, Object>>();
		for (Space space : spaces) {
			List<Page> pages = pageManager.getPages(space, true);
			List<BlogPost> blogPosts = pageManager.getBlogPosts(space, true);
			if (log.isDebugEnabled()) {
				log.debug("getContentWithPermissionModificationDate pages = " + pages.size());
				log.debug("getContentWithPermissionModificationDate blogPosts = " + blogPosts.size());
				log.debug("getContentWithPermissionModificationDate lastPermissionModificationFrom = " + lastPermissionModificationFrom);
				log.debug("getContentWithPermissionModificationDate lastPermissionModificationTo   = " + lastPermissionModificationTo);
			}

			// The newest creation date over all View and Edit sets returned for the page stands
			// for its last permission change; no owning-content filter is applied here. A page
			// with no sets has no date and is never listed.
			for (Page page : pages) {
				List<ContentPermissionSet> allPermissionsList = new ArrayList<>();
				allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(page, "View"));
				allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(page, "Edit"));
				long lastPermissionModificationLong = -1;
				Date lastPermissionModificationDate = null;
				for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
					Date creationDate = contentPermissionSet.getCreationDate();
					// Starting at -1 lets the first set always win; a tie keeps the earlier set.
					if (creationDate.getTime() > lastPermissionModificationLong) {
						lastPermissionModificationLong = creationDate.getTime();
						lastPermissionModificationDate = creationDate;
					}
				}
				
				if(lastPermissionModificationDate != null && log.isDebugEnabled()) {
                    log.debug("getContentWithPermissionModificationDate lastPermissionModificationDate   = " + lastPermissionModificationDate);
                    log.debug("getContentWithPermissionModificationDate test 1   = " + (lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0));
                    log.debug("getContentWithPermissionModificationDate test 2   = " + (lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0));
				}

				// Both bounds are inclusive.
				if (lastPermissionModificationDate != null && lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0
						&& lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0) {
					// Only positions inside the window produce output, but every match advances
					// the index and the total.
					if (startAt <= iterator && iterator < startAt + maxResults) {
						Map<String, Object> contentMap = new HashMap<String, Object>();
						contentMap.put("id", page.getId());
						contentMap.put("name", page.getNameForComparison());
						contentMap.put("type", page.getType());
						contentMap.put("status", page.getContentStatus());

						if (lastPermissionModificationDate != null) {
							contentMap.put("lastPermissionModificationDate", lastPermissionModificationDate);
							contentMap.put("lastPermissionModificationDateString", sdfFull.format(lastPermissionModificationDate));
						} else {
							contentMap.put("lastPermissionModificationDate", "");
							contentMap.put("lastPermissionModificationDateString", "");
						}

						// Space key and name are added only when more than one space is searched.
						if (spaces.size() > 1) {
							contentMap.put("spaceKey", page.getSpaceKey());
							contentMap.put("spaceName", page.getSpace().getName());
						}
						contentList.add(contentMap);
					}
					iterator += 1;
					total += 1;
				}

			}

            // Blog posts follow the same rule as pages and continue the same index, so a window
            // can span the end of the pages and the start of the posts.
            for (BlogPost blogPost : blogPosts) {
                List<ContentPermissionSet> allPermissionsList = new ArrayList<ContentPermissionSet>();
                allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(blogPost, "View"));
                allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(blogPost, "Edit"));
                long lastPermissionModificationLong = -1;
                Date lastPermissionModificationDate = null;
                for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
                    Date creationDate = contentPermissionSet.getCreationDate();
                    if (creationDate.getTime() > lastPermissionModificationLong) {
                        lastPermissionModificationLong = creationDate.getTime();
                        lastPermissionModificationDate = creationDate;
                    }
                }

                if (lastPermissionModificationDate != null && log.isDebugEnabled()) {
                    log.debug("getContentWithPermissionModificationDate lastPermissionModificationDate   = "
                            + lastPermissionModificationDate);
                    log.debug("getContentWithPermissionModificationDate test 1   = "
                            + (lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0));
                    log.debug("getContentWithPermissionModificationDate test 2   = "
                            + (lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0));
                }
                if (lastPermissionModificationDate != null
                        && lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0
                        && lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0) {
                    if (startAt <= iterator && iterator < startAt + maxResults) {
                        Map<String, Object> contentMap = new HashMap<String, Object>();
                        contentMap.put("id", blogPost.getId());
                        contentMap.put("name", blogPost.getNameForComparison());
                        contentMap.put("type", blogPost.getType());
                        contentMap.put("status", blogPost.getContentStatus());

                        if (lastPermissionModificationDate != null) {
                            contentMap.put("lastPermissionModificationDate", lastPermissionModificationDate);
                            contentMap.put("lastPermissionModificationDateString",
                                    sdfFull.format(lastPermissionModificationDate));
                        } else {
                            contentMap.put("lastPermissionModificationDate", "");
                            contentMap.put("lastPermissionModificationDateString", "");
                        }

						if (spaces.size() > 1) {
							contentMap.put("spaceKey", blogPost.getSpaceKey());
							contentMap.put("spaceName", blogPost.getSpace().getName());
                        }
                        contentList.add(contentMap);
                    }
                    iterator += 1;
                    total += 1;
                }
            }
        }

		response.put("startAt", startAt);
		response.put("maxResults", maxResults);
		response.put("total", total);
		response.put("content", contentList);

		return Response.ok(response).build();
	}

    // Lists spaces that grant anything to anonymous users, optionally limited by space creation
    // date and to one space. Only Confluence administrators may call it; the dates are parsed
    // before the license and rights checks, so a bad date fails first.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/space/getSpacesWithAnonymousPermissions")
    public Response getSpacesWithAnonymousPermissions(@QueryParam("startAt") int startAt,
                                                      @QueryParam("maxResults") int maxResults,
                                                      @QueryParam("creationDateFrom") String creationDateFrom,
                                                      @QueryParam("creationDateTo") String creationDateTo,
                                                      @QueryParam("dateFormat") String dateFormatApi,
                                                      @QueryParam("spaceKey") String spaceKey) throws ParseException {
        Map<String, Object> response = new HashMap<>();
        Map<String, Object> spaces = new HashMap<>();
        // from and to only matter once their flags are set; their initial values are never
        // compared.
        Date from = new Date(), to = new Date();
        boolean checkDateFrom = false, checkDateTo = false;

        String dateFormat = "";
        String fullDateFormat = "";

        if (dateFormatApi == null || dateFormatApi.equals("")) {
            dateFormat = "yyyy-MM-dd";
            fullDateFormat = dateFormat + " HH:mm:ss";
        } else {
            dateFormat = dateFormatApi;
            fullDateFormat = dateFormatApi +" HH:mm:ss";
        }

        // sdf parses the request dates and sdfFull formats the dates in the output.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);

        if (creationDateFrom != null && !creationDateFrom.equals("")) {
            checkDateFrom = true;
            from = sdf.parse(creationDateFrom);
        }
        if (creationDateTo != null && !creationDateTo.equals("")) {
            checkDateTo = true;
            to = sdf.parse(creationDateTo);
        }
        //Тут при пустых запросах будет вызываться пустой экземпляр с прошередшей текущей даты Date
        //для ослеживания этого будет использоваться checkDate

        int iterator = 0;

        if (maxResults == 0) maxResults = 100;

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator()) return toolsHelper.permissionViolation();

        List<Space> spaceList = toolsHelper.getAllSpacesFromSpaceDao();

        if (spaceKey != null && !spaceKey.equals(""))  {
            Space requestedSpace = toolsHelper.getSpaceFromSpaceDao(spaceKey);
            if (requestedSpace == null) return toolsHelper.spaceNotExist(spaceKey);
            spaceList = new ArrayList<>();
            spaceList.add(requestedSpace);
        }

        for (Space space : spaceList) {
            // Each given bound must hold, inclusive; with no bounds every space passes. Example:
            // with only creationDateFrom given, a space passes when its creation date is on or
            // after it.
            if ((!checkDateFrom && !checkDateTo) ||
                    !checkDateFrom && checkDateTo && space.getCreationDate().compareTo(to) <= 0 ||
                    checkDateFrom && !checkDateTo && space.getCreationDate().compareTo(from) >= 0 ||
                    (checkDateFrom && (space.getCreationDate().compareTo(from) >= 0) &&
                            checkDateTo && (space.getCreationDate().compareTo(to) <= 0))
            ) {

                for (SpacePermission spacePermission : space.getPermissions()) {
                    if (spacePermission.isAnonymousPermission()) {
                        String spaceKeyFromSpace = space.getKey();
                        String permissionType = spacePermission.getType();
                        // A space with several anonymous grants is built up across iterations; the
                        // detail fields are rewritten each time with the same values.
                        Map<String, Object> spaceDetails = spaces.get(spaceKeyFromSpace) == null ? new HashMap<>() : (Map<String, Object>) spaces.get(spaceKeyFromSpace);
                        List<String> permissionsList = spaceDetails.get("permissions") == null ? new ArrayList<>() : (List<String>) spaceDetails.get("permissions");
                        if (!permissionsList.contains(permissionType)) {
                            permissionsList.add(permissionType);
                            spaceDetails.put("permissions", permissionsList);
                        }
                        spaceDetails.put("creationDate", space.getCreationDate());
                        spaceDetails.put("creationDateString", sdfFull.format(space.getCreationDate()));
                        spaceDetails.put("lastModificationDate", space.getLastModificationDate());
                        spaceDetails.put("lastModificationDateString", sdfFull.format(space.getLastModificationDate()));
                        spaceDetails.put("creatorName", space.getCreator() != null ? space.getCreator().getName() : "not exist");
                        spaceDetails.put("key", space.getKey());
                        spaceDetails.put("name", space.getName());
                        spaces.put(spaceKeyFromSpace, spaceDetails);
                    }
                }
            }
        }

        Map<String, Object> spaceToResponse = new HashMap<>();
        // Paging runs over a HashMap, so the order is not defined; 'total' counts every matching
        // space.
        for (Map.Entry<String, Object> entry : spaces.entrySet()) {
            if (startAt <= iterator && iterator < (startAt + maxResults))
                spaceToResponse.put(entry.getKey(), entry.getValue());
            iterator++;
        }

        response.put("startAt", startAt);
        response.put("maxResults", maxResults);
        response.put("spaces", spaceToResponse);
        response.put("total", spaces.size());

        return Response.ok(response).build();
    }

    //curl --request GET -u user:pass https://confluence.example.com/rest/restextender/1.0/permission/user/martymcFly/getPermissionsForSpace/space/MCF
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/user/{userName}/getPermissionsForSpace/space/{spaceKey}")
    public Response getPermissionsForSpaceUser(@PathParam("spaceKey") String spaceKey,
                                               @PathParam("userName") String userName) {
        // Returns the generic permissions a user holds in a space, checked one type at a time, but
        // only when the user holds VIEWSPACE under that name; otherwise the list is empty.
        userName = toolsHelper.decodeUrlParam(userName);
        Map<String, Object> response = new HashMap<>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) return toolsHelper.spaceNotExist(spaceKey);

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();

        List<String> permissionList = new ArrayList<>();

        Map<String, Long> users = toolsHelper.getSpacePermissionManager().getUsersForPermissionType(SpacePermission.VIEWSPACE_PERMISSION, space);

        if (users.get(userName) != null) {
            for (String spacePermission : SpacePermission.GENERIC_SPACE_PERMISSIONS) {
                if (toolsHelper.getSpacePermissionManager().getUsersForPermissionType(spacePermission, space).get(userName) != null) {
                    permissionList.add(spacePermission);
                }
            }
        }

        response.put("permissions", permissionList);
        response.put("key", space.getKey());
        response.put("name", space.getName());

        return Response.ok(response).build();
    }

    //curl --request GET -u user:pass https://confluence.example.com/rest/restextender/1.0/permission/anonymous/getPermissionsForSpace/space/MCF
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/anonymous/getPermissionsForSpace/space/{spaceKey}")
    public Response getPermissionsForAnonymous(@PathParam("spaceKey") String spaceKey) {
        // Lists the type of every anonymous grant in the space.
        Map<String, Object> response = new HashMap<>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) return toolsHelper.spaceNotExist(spaceKey);

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();

        List<String> permissionList = new ArrayList<>();

        for (SpacePermission permission : space.getPermissions()) {
            if (permission.isAnonymousPermission())
                permissionList.add(permission.getType());
        }

        response.put("permissions", permissionList);
        response.put("key", space.getKey());
        response.put("name", space.getName());

        return Response.ok(response).build();
    }

    //curl --request GET -u user:pass https://confluence.example.com/rest/restextender/1.0/permission/group/jira-administrators/getPermissionsForSpace/space/MCF
    //curl --request GET -u user:pass https://confluence.example.com/rest/restextender/1.0/permission/group/jira-administrators%20Martys/getPermissionsForSpace/space/MCF
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/group/{groupName}/getPermissionsForSpace/space/{spaceKey}")
    public Response getPermissionsForSpaceGroup(@PathParam("spaceKey") String spaceKey,
                                                @PathParam("groupName") String groupName) throws EntityException {
        // Returns the generic permissions a group holds in a space, provided the manager lists the
        // group among those with any permission there.
        groupName = toolsHelper.decodeUrlParam(groupName);
        Map<String, Object> response = new HashMap<>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) return toolsHelper.spaceNotExist(spaceKey);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();
        if (groupManager.getGroup(groupName) == null) return toolsHelper.groupNotExist(groupName);

        List<String> permissionList = new ArrayList<>();

        // The group object is looked up again and compared with the collection's members; a group
        // with no permission in the space gets an empty list.
        if (toolsHelper.getSpacePermissionManager().getGroupsWithPermissions(space).contains(groupManager.getGroup(groupName))) {
            for (String spacePermission : SpacePermission.GENERIC_SPACE_PERMISSIONS) {
                Map<String, Long> groupsForPermissionType = toolsHelper.getSpacePermissionManager().getGroupsForPermissionType(spacePermission, space);
                if (groupsForPermissionType.get(groupName) != null) {
                    permissionList.add(spacePermission);
                }
            }
        }

        response.put("permissions", permissionList);
        response.put("key", space.getKey());
        response.put("name", space.getName());

        return Response.ok(response).build();
    }

    // Builds the set of space administrator names: users holding the set-permissions permission in
    // the space plus members of groups holding it. The set removes duplicates between the two
    // sources.
    private Set<String> getSpaceAdministrators(Space space, boolean showBasicDetails) {
        Set<String> spaceAdministrators = new HashSet<>();

        Map<String, Long> adminUsers = toolsHelper.getSpacePermissionManager().getUsersForPermissionType(SpacePermission.SET_PERMISSIONS_PERMISSION, space);
        for (Map.Entry<String, Long> entry : adminUsers.entrySet()) {
            spaceAdministrators.add(entry.getKey());
        }

        Map<String, Long> adminGroups = toolsHelper.getSpacePermissionManager().getGroupsForPermissionType(SpacePermission.SET_PERMISSIONS_PERMISSION, space);
        for (Map.Entry<String, Long> entry : adminGroups.entrySet()) {
            Group group = userAccessor.getGroup(entry.getKey());
            if (group != null) {
                // Groups that no longer resolve are skipped.
                spaceAdministrators.addAll(userAccessor.getMemberNamesAsList(group));
            }
        }

        return spaceAdministrators;
    }

    // Adds 'lastPermissionModificationDate' and its formatted string to the given map from the
    // newest creation date among the object's View and/or Edit sets, and returns the same map.
    // With no sets both values are empty strings. The pattern is dateFormat plus HH:mm:ss, by
    // default yyyy-MM-dd HH:mm:ss.
    private Map<String, Object> addLastPermissionModificationDate(Map<String, Object> currentMap, String dateFormatApi, ContentEntityObject contentObject, String permissionType) {
        // Same normalization as the inherited builder: anything but edit or view, including null,
        // becomes "all".
        if (permissionType == null || (!permissionType.equalsIgnoreCase("edit") && !permissionType.equalsIgnoreCase("view")))
            permissionType = "all";

        List<ContentPermissionSet> allPermissionsList = new ArrayList<>();

        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view"))
            allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(contentObject, ContentPermission.VIEW_PERMISSION));

        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit"))
            allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(contentObject, ContentPermission.EDIT_PERMISSION));

        long lastPermissionModificationLong = -1;
        Date lastPermissionModificationDate = null;

        for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
            Date creationDate = contentPermissionSet.getCreationDate();
            // Starting at -1 lets the first set always win; a later set replaces it only when
            // strictly newer.
            if (creationDate.getTime() > lastPermissionModificationLong) {
                lastPermissionModificationLong = creationDate.getTime();
                lastPermissionModificationDate = creationDate;
            }
        }

        String fullDateFormat = "";

        if (dateFormatApi == null || dateFormatApi.equals(""))
            fullDateFormat = "yyyy-MM-dd HH:mm:ss";

        else
            fullDateFormat = dateFormatApi +" HH:mm:ss";

        SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);

        if (lastPermissionModificationDate != null){
            currentMap.put("lastPermissionModificationDate", lastPermissionModificationDate);
            currentMap.put("lastPermissionModificationDateString", sdfFull.format(lastPermissionModificationDate));
        }
        else{
            currentMap.put("lastPermissionModificationDate", "");
            currentMap.put("lastPermissionModificationDateString", "");
        }

        return currentMap;
    }

}
