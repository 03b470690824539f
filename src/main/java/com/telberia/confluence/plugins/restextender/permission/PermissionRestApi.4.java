package com.telberia.confluence.plugins.restextender.permission;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource for adding, removing and listing user and group page restrictions, addressed
 * either by content id or by title within a space.
 */
@Path("/permission")
public class PermissionRestApi {

    private static final Logger log = LoggerFactory.getLogger(PermissionRestApi.class);

    private final GroupManager groupManager;

    private final ContentPermissionManager contentPermissionManager;

    private final UserAccessor userAccessor;

    private ToolsHelper toolsHelper;

    /**
     * Adds a user restriction to each listed page id and reports added and skipped ids. Per page,
     * only Confluence or space administrators may change it.
     */
    private Response addUserContentIdPermission(String userName, String jsonString, String permissionType, String spaceKey) {

        // Decoding must happen before the existence check, otherwise encoded names would not be
        // found.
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

        // The body must be a JSON object with a "contents" array of ids. Malformed JSON throws
        // here, before any page is changed.
        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<Long> contentList = toolsHelper.getLongJSONarray(jsonObject, "contents");
        List<Long> added = new ArrayList<>();
        List<Long> skipped = new ArrayList<>();

        // getting pages from page dao
        for (Long contentId : contentList) {
            Page page = toolsHelper.getPageFormPageDao(contentId);

            // Pages that do not exist, or that fail the helper's space check against the optional
            // spaceKey, are skipped without any permission check.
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

                // The lookup is repeated for every page even though userName is constant within
                // the request.
                ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                // The admin check runs per page against that page's space, so one request can add
                // to some pages and skip others. A rejected page is reported as skipped, not as an
                // error.
                if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())) {
                    skippedFlag = true;
                }

                else if (permissionType.equals("edit")) {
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
        // total counts only the added pages, so a request of 5 ids with 2 skipped reports total 2.
        response.put("total", added.size());

        response.put("status", "done");

        return Response.ok(response).build();
    }

    /**
     * Adds a user restriction to pages named by title in one space. The admin check is done once
     * for the space, not per page.
     */
    private Response addUserContentNamePermission(String userName, String spaceKey, String jsonString, String permissionType) {

        // The name is decoded before the existence check, just as in the id variant.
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

        // The space is resolved up front. An unknown key fails the whole request, while an unknown
        // page only skips that entry.
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }
        // Confluence administrators always pass. Space administrators pass only while this
        // operation name is not disabled for them in the helper's settings.
        if (!(toolsHelper.isConfluenceAdministrator() || (toolsHelper.isCurrentUserIsSpaceAdministrator(space) &&
                !toolsHelper.isDisabledForSpaceAdministrator("addContentPermissionUserByName")))) {
            return toolsHelper.permissionViolation();
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        // In the by-name variants, "contents" holds page titles looked up inside spaceKey.
        ArrayList<String> contentList = toolsHelper.getJSONarray(jsonObject, "contents");
        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        for (String contentName : contentList) {

            // Each title is looked up in the given space, so titles from another space are
            // skipped.
            Page page = toolsHelper.getPageFormPageDao(spaceKey, contentName);
            if (page == null) {
                skipped.add(contentName);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("userName :: " + userName);
                    log.debug("spaceKey :: " + spaceKey);
                    log.debug("contentName :: " + contentName);
                    // Logs the title with "@hash@" and "@HASH@" replaced by "#", showing how such
                    // titles are written in requests.
                    log.debug("contentName :: " + contentName.replaceAll("@hash@", "#").replaceAll("@HASH@", "#"));
                }

                boolean skippedFlag = false;

                ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                if (permissionType.equals("edit")) {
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

    /**
     * Returns true, meaning skipped, when the user already holds this restriction, so calling it
     * again never adds a duplicate entry.
     */
    private boolean addUserContentPermission(String permissionType, ContentEntityObject contentObject, ConfluenceUser user) {

        if (!userIsAddedToContentPermission(contentObject, permissionType, user)) {
            // The type is passed as "Edit" or "View", mapped from the lowercase request value by
            // the callers.
            ContentPermission permission = ContentPermission.createUserPermission(permissionType, user);
            contentPermissionManager.addContentPermission(permission, contentObject);
            return false;
        }
        return true;
    }

    /**
     * The spaceKey query parameter is optional here and is handed on for the helper's per-page
     * space check.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/permission/{permissionType}/removeContentPermission")
    public Response removeGroupContentIdPermissionView(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType, @QueryParam("spaceKey") String spaceKey) throws EntityException {
        return removeGroupContentIdPermission(groupName, jsonString, permissionType, spaceKey);
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/permission/{permissionType}/space/{spaceKey}/removeContentPermission")
    public Response removeGroupContentNamePermissionView(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType, @PathParam("spaceKey") String spaceKey) throws EntityException {
        return removeGroupContentNamePermission(groupName, spaceKey, jsonString, permissionType);
    }

    /**
     * Removes a group restriction from pages named by title in one space and reports removed and
     * skipped titles.
     */
    private Response removeGroupContentNamePermission(String groupName, String spaceKey, String jsonString, String permissionType) throws EntityException {

        groupName = toolsHelper.decodeUrlParam(groupName);

        // checking if the query can be executed
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        // A missing group fails the whole request before any page is touched.
        Group group = groupManager.getGroup(groupName);

        if (group == null) {
            return toolsHelper.groupNotExit(groupName);
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        // Same gate as the add path, but keyed by the removal operation name, so the two can be
        // enabled separately for space administrators.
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
            Page page = toolsHelper.getPageFormPageDao(spaceKey, contentName);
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
                // The type match is case-insensitive here, while the user add and id-removal paths
                // compare with equals.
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
        // total equals the size of removed, so skipped entries are not counted.
        response.put("total", removed.size());

        response.put("status", "done");

        return Response.ok(response).build();
    }

    /**
     * Removes a group restriction from pages by id. An unknown group or a non-administrator caller
     * stops the request before the body is parsed.
     */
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
            return toolsHelper.groupNotExit(groupName);
        }
        // Removal by content id is limited to Confluence administrators. Space admins have no path
        // here because the pages may lie in any space.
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
            Page page = toolsHelper.getPageFormPageDao(contentId);

            // Same page filter as the add path: unknown ids and pages rejected by the space check
            // are skipped.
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

    private boolean removeGroupContentPermission(String permissionType, ContentEntityObject contentObject, String groupName) {

        // Permission sets are fetched for the requested type only, so Edit and View restrictions
        // are removed independently.
        List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
        List<ContentPermission> contentPermissionToRemove = new ArrayList<>();

        for (ContentPermissionSet contentPermissionSet : permissions) {
            // Only permission sets owned by this page are searched, so restrictions the page
            // inherits from an ancestor are left untouched and do not count as found.
            if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
                // Iterates over a copy from the helper, so the set's own collection is not walked
                // while removals may change it.
                for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
                    // A match needs all three: a group entry, the exact type string ("Edit" or
                    // "View", case-sensitive) and the exact group name after URL decoding.
                    if (contentPermission.isGroupPermission() && contentPermission.getType().equals(permissionType)
                            && contentPermission.getGroupName().equals(groupName)) {
                        contentPermissionToRemove.add(contentPermission);
                    }
                }
            }
        }

        // removing restrictions
        for (ContentPermission contentPermission : contentPermissionToRemove) {
            contentPermissionManager.removeContentPermission(contentPermission);
        }

        // True means "skipped": nothing matched, so the caller lists the page under skipped rather
        // than removed.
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
        return removeUserContentIdPermission(userName, jsonString, permissionType);
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/permission/{permissionType}/space/{spaceKey}/removeContentPermission")
    public Response removeUserContentNamePermissionView(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType, @PathParam("spaceKey") String spaceKey) {
        return removeUserContentNamePermission(userName, spaceKey, jsonString, permissionType);
    }

    /**
     * Removes every restriction held directly by the user on each named page, after checking the
     * space and the caller's rights.
     */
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

            Page page = toolsHelper.getPageFormPageDao(spaceKey, contentName);
            if (page == null) {
                skipped.add(contentName);
            }
            else {
                // The page is listed as removed as soon as it is found, before removal runs and
                // whether or not the user held any restriction on it.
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

    /**
     * Removes the user's direct restrictions from pages by id. Unlike the group id variant, no
     * space filter is applied to the pages.
     */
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
        // Same rule as the group id variant: only Confluence administrators may remove by content
        // id.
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
            Page page = toolsHelper.getPageFormPageDao(contentId);
            if (page == null) {
                skipped.add(contentId);
            }

            else {
                // As in the by-name variant, every page that is found counts as removed, even when
                // no restriction for the user existed.
                removed.add(contentId);

                if (log.isDebugEnabled()) {
                    log.debug("userName :: " + userName);
                    log.debug("contentId :: " + contentId);
                }

                ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                if (permissionType.equals("edit")) {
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

    /**
     * Unlike the group variant, this returns nothing, so the callers cannot tell whether any
     * restriction was actually removed.
     */
    private void removeUserContentPermission(String permissionType, ContentEntityObject contentObject, ConfluenceUser user) {

        List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
        List<ContentPermission> contentPermissionToRemove = new ArrayList<>();

        // searching permissions for removal
        for (ContentPermissionSet contentPermissionSet : permissions) {
            // As with groups, only restrictions set directly on this page are removed, and
            // inherited ones stay in place.
            if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
                for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
                    // Users are matched by user key rather than by name, and every restriction
                    // type the set holds for that user is removed.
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
        // Direct restrictions only. The three false flags turn off inherited data, space
        // administrators and basic details.
        return getUserContentWithRestrictions(userName, contentId, showContentDetails, false, false, false, spaceKey);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentName}/user/{userName}/space/{spaceKey}/getContentPermission")
    public Response getUserContentRestrictionsPageByNameAll(@PathParam("userName") String userName, @PathParam("spaceKey") String spaceKey, @PathParam("contentName") String contentName, @QueryParam("showContentDetails") boolean showContentDetails) {
        return getUserContentWithRestrictionsByName(userName, spaceKey, contentName, showContentDetails, false, false, false);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentId}/group/{groupName}/getContentPermission")
    public Response getGroupContentRestrictionsPageAll(@PathParam("groupName") String groupName, @PathParam("contentId") Long contentId, @QueryParam("showContentDetails") boolean showContentDetails, @QueryParam("spaceKey") String spaceKey) throws EntityException {
        return getGroupContentWithRestrictions(groupName, contentId, showContentDetails, false, false, false, spaceKey);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentName}/group/{groupName}/space/{spaceKey}/getContentPermission")
    public Response getGroupContentRestrictionsPageByNameAll(@PathParam("groupName") String groupName, @PathParam("spaceKey") String spaceKey, @PathParam("contentName") String contentName, @QueryParam("showContentDetails") boolean showContentDetails) throws EntityException {
        return getGroupContentWithRestrictionsByName(groupName, spaceKey, contentName, showContentDetails, false, false, false);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentId}/user/{userName}/getInheritedContentPermission")
    public Response getUserInheriteContentRestrictionsPageAll(@PathParam("userName") String userName, @PathParam("contentId") Long contentId, @QueryParam("showContentDetails") boolean showContentDetails, @QueryParam("showSpaceAdministrators") boolean showSpaceAdministrators, @QueryParam("showBasicDetails") boolean showBasicDetails, @QueryParam("spaceKey") String spaceKey) {
        // Inherited variant: passing true includes restrictions from ancestors, and the caller
        // chooses whether space administrators and basic details are shown.
        return getUserContentWithRestrictions(userName, contentId, showContentDetails, true, showSpaceAdministrators, showBasicDetails, spaceKey);
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/{contentName}/user/{userName}/space/{spaceKey}/getInheritedContentPermission")
    public Response getUserInheriteContentRestrictionsPageByNameAll(@PathParam("userName") String userName, @PathParam("spaceKey") String spaceKey, @PathParam("contentName") String contentName, @QueryParam("showContentDetails") boolean showContentDetails, @QueryParam("showSpaceAdministrators") boolean showSpaceAdministrators, @QueryParam("showBasicDetails") boolean showBasicDetails) {
        return getUserContentWithRestrictionsByName(userName, spaceKey, contentName, showContentDetails, true, showSpaceAdministrators, showBasicDetails);
    }
}
