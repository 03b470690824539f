package com.telberia.confluence.plugins.restextender.permission;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/permission")
public class PermissionRestApi {

    private static final Logger log = LoggerFactory.getLogger(PermissionRestApi.class);

    private final GroupManager groupManager;
    private final ContentPermissionManager contentPermissionManager;
    private final UserAccessor userAccessor;
    private final PageManager pageManager;

    private ToolsHelper toolsHelper;
    /**
     * These are the global permission names accepted by isValidGlobalPermissionType, in upper
     * case.
     */
    List<String> globalPermissions = new ArrayList<>(Arrays.asList(new String[]{"USECONFLUENCE", "PERSONALSPACE",
            "CREATESPACE", "ADMINISTRATECONFLUENCE", "SYSTEMADMINISTRATOR"}));

    /**
     * Checks if group is specified with given permissionType in Specified Content Object
     * @param contentObject Content Object
     * @param permissionType Permission Types (view, edit)
     * @param groupName Group name to check
     * @return Boolean if Group has the given Permission Type on the Content Object itself
     */
    private boolean groupIsAddedToContentPermission(ContentEntityObject contentObject, String permissionType, String groupName) {

        List<ContentPermissionSet> permissions = contentPermissionManager.getContentPermissionSets(contentObject, permissionType);
        if (permissions != null && !permissions.isEmpty()) {
            for (ContentPermissionSet contentPermissionSet : permissions) {
                // Only sets owned by this object count. getContentPermissionSets can also return
                // sets from ancestors, and a group listed only on a parent page must not count as
                // added here.
                if (contentPermissionSet.getOwningContent().getId() == contentObject.getId()) {
                    for (ContentPermission contentPermission : toolsHelper.getContentPermissionsCopy(contentPermissionSet)) {
                        String tempPermissionType = contentPermission.getType();
                        String tempGroupName = contentPermission.getGroupName();
                        if (tempPermissionType.equals(permissionType) && contentPermission.isGroupPermission() && tempGroupName.equals(groupName)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            // Returns false when no permission sets exist for this type.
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

        // The result includes permissions inherited through groups and from parent content, not
        // only those set directly on this object.
        return contentPermissionManager.hasContentLevelPermission(confluenceUser, permissionType, contentObject);

    }

    /**
     * Checks if give permission type is view or edit permission
     * @param permissionType (view, edit)
     * @return Boolean
     */
    private boolean isValidPermissionType(String permissionType) {

        // The comparison ignores case, so "VIEW" and "Edit" are accepted.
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

        // The name is upper-cased first, so global permission names match regardless of case.
        String tempPermissionType = permissionType.toUpperCase();
        return globalPermissions.contains(tempPermissionType);

    }

    /**
     * Removes any Defined Permissions from Page and Blog Post, Removes and Defined View, Edit, and Any other permissions
     * for newly defined users, groups and removes all other defined permissions if any on page and blog post, then
     * add newly defined permissions to users and groups.
     * @param jsonString Json Object
     * @param spaceName Space key from Path Param
     * @return Response with the override flags and the number of processed pages and blog posts
     */
    @PUT
    @Produces("application/json")
    @Path("/space/{spaceKey}/content/overrideAllContentPermissions")
    public Response overrideAllSpaceContentPermissions(String jsonString, @PathParam("spaceKey") String spaceName) {

        // The space is looked up before the license and permission checks, so an unknown key
        // returns the not-exist response first.
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceName);
        if (space == null) return toolsHelper.spaceNotExist(spaceName);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();
        Map<String, List<String>> usersPermissionsToSet = new HashMap<>();
        Map<String, List<String>> groupPermissionsToSet = new HashMap<>();

        JSONObject jsonObject = new JSONObject(jsonString);
        boolean overrideBlogPosts = false;
        // Pages are overridden unless "overridePages" is explicitly false. Blog posts are
        // overridden only when "overrideBlogPosts" is explicitly true.
        boolean overridePages = true;
        if (jsonObject.has("overrideBlogPosts") && jsonObject.getBoolean("overrideBlogPosts"))
            overrideBlogPosts = true;
        if (jsonObject.has("overridePages") && !jsonObject.getBoolean("overridePages"))
            overridePages = false;

        if (jsonObject.has("permissions")) {
            JSONArray permissions = jsonObject.getJSONArray("permissions");
            for (int i = 0; i < permissions.length(); i++) {

                JSONObject permissionObject = permissions.getJSONObject(i);
                String userName = permissionObject.has("userName") ? permissionObject.getString("userName") : "";
                String groupName = permissionObject.has("groupName") ? permissionObject.getString("groupName") : "";
                JSONArray permissionTypes = permissionObject.getJSONArray("permissionTypes");
                boolean userPermission = false, groupPermission = false;
                List<String> permissionTypeList = new ArrayList<>();
                // Types are normalised to "View" and "Edit", the forms used when reading
                // permission sets. Any other value is ignored, and a repeated type is added twice.
                for (int j = 0; j < permissionTypes.length(); j++) {

                    String permissionType = permissionTypes.getString(j);
                    if (permissionType.equalsIgnoreCase("view")) {
                        permissionTypeList.add("View");
                    }
                    if (permissionType.equalsIgnoreCase("edit")) {
                        permissionTypeList.add("Edit");
                    }
                }
                // A user name wins over a group name. An entry carrying both is applied to the
                // user only, and the group is ignored.
                if (!(userName == null || userName.isEmpty())) userPermission = true;
                else if (!(groupName == null || groupName.isEmpty())) groupPermission = true;
                // Entries are skipped silently when no subject is given, when no type is "view" or
                // "edit" (case ignored), or when the user or group does not exist. A later entry
                // for the same name replaces the earlier one, because the map is keyed by name.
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
        // Lists are read before any changes are made, so each page and blog post is rewritten
        // exactly once.
        List<Page> pages = pageManager.getPages(space, true);
        List<BlogPost> blogPosts = pageManager.getBlogPosts(space, true);
        int totalPages = 0, totalBlogPosts = 0;

        if (overridePages) {
            for (Page page : pages) {
                // Every View and Edit permission defined on the page is removed before the new
                // ones are added. A page ends up with exactly the requested permissions, and with
                // none when the request held no valid entries.
                List<ContentPermission> contentPermissionToRemove = getAllContentPermissions(page);
                removeAllContentPermissions(contentPermissionToRemove);
                for (Map.Entry<String, List<String>> groupPermissionToSet : groupPermissionsToSet.entrySet()) {
                    for (String permissionType : groupPermissionToSet.getValue()) {
                        addGroupContentPermission(permissionType, page, groupPermissionToSet.getKey());
                    }
                }
                for (Map.Entry<String, List<String>> userPermissionToSet : usersPermissionsToSet.entrySet()) {
                    for (String permissionType : userPermissionToSet.getValue()) {
                        // The user is resolved again for every permission type. Existence was
                        // checked earlier with toolsHelper.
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
        // The resolved user and group maps are echoed back only when debug logging is on. This
        // makes it possible to see which entries survived the filtering.
        if (log.isDebugEnabled()) {
            response.put("usersPermissionsToSet", usersPermissionsToSet);
            response.put("groupPermissionsToSet", groupPermissionsToSet);
        }
        response.put("overrideBlogPosts", overrideBlogPosts);
        response.put("overridePages", overridePages);
        // totalPages and totalBlogPosts count the items processed. They stay 0 for a kind whose
        // override flag is off.
        response.put("totalPages", totalPages);
        response.put("totalBlogPosts", totalBlogPosts);

        return Response.ok(response).build();
    }

    /**
     * Removes List of ContentPermission from Defined Content
     * @param contentPermissionToRemove List of ContentPermission
     */
    private void removeAllContentPermissions(List<ContentPermission> contentPermissionToRemove) {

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

        List<ContentPermissionSet> allPermissionsList = new ArrayList<ContentPermissionSet>();
        allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(contentEntityObject, "View"));
        allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(contentEntityObject, "Edit"));

        List<ContentPermission> contentPermissionToRemove = new ArrayList<ContentPermission>();
        for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
            // Collects only permissions owned by this content, so removing them never touches
            // restrictions defined on parent pages. Each set's permissions are read through a
            // copy, so the list does not depend on the live set that removal changes.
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

        // Returns the fixed set of generic space permission types; no space is consulted.
        return Response.ok(SpacePermission.GENERIC_SPACE_PERMISSIONS).build();

    }

    /**
     * Get List of User with any permission for Space
     * @param spaceName String space key
     * @param startAt startAt for pagination
     * @param maxResults Total Chunk for pagination
     * @return List of User name as string
     * @throws EntityException
     */
    @GET
    @Produces("application/json")
    @Path("/space/{spaceKey}/allUsersWithAnyPermission")
    public Response getUsersWithPermForSpace(@PathParam("spaceKey") String spaceName, @QueryParam("startAt") int startAt,
                                             @QueryParam("maxResults") int maxResults) throws EntityException {
        Map<String, Object> response = new HashMap<>();
        Set<String> usersList = new HashSet<>();
        int iterator = 0;

        // A missing or zero maxResults defaults to 100. startAt defaults to 0, so the first page
        // of results is returned.
        if (maxResults == 0) {
            maxResults = 100;
        }
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceName);
        if (space == null) return toolsHelper.spaceNotExist(spaceName);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();

        // Only holders of VIEWSPACE are listed, so a user with other space permissions but no
        // VIEWSPACE is left out.
        Map<String, Long> users = toolsHelper.getSpacePermissionManager().getUsersForPermissionType("VIEWSPACE", space);
        for (String userName : users.keySet()) {
            if (log.isDebugEnabled())
                log.debug("getUser : " + userName);
            // Pagination is done in memory over all matches. For example, startAt=100 and
            // maxResults=100 keeps items 100 to 199, while "total" always reports the full count.
            // Map iteration order is not fixed, so pages may not be stable across calls.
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
     * @param spaceName String space key
     * @param startAt startAt for pagination
     * @param maxResults Total Chunk for pagination
     * @return List of Group names
     * @throws EntityException
     */
    @GET
    @Produces("application/json")
    @Path("/space/{spaceKey}/allGroupsWithAnyPermission")
    public Response getGroupsWithPermForSpace(@PathParam("spaceKey") String spaceName, @QueryParam("startAt") int startAt,
                                              @QueryParam("maxResults") int maxResults) throws EntityException {
        Map<String, Object> response = new HashMap<>();
        List<String> groupsList = new ArrayList<>();
        int iterator = 0;

        if (maxResults == 0) {
            maxResults = 100;
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceName);
        if (space == null) return toolsHelper.spaceNotExist(spaceName);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();

        // "total" is the number of groups with any permission in the space, before paging.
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
        userName = toolsHelper.decodeUrlParam(userName);

        Map<String, Object> response = new HashMap<>();
        Map<String, Object> spaces = new HashMap<>();
        List spacesArray = new ArrayList<>();
        int iterator = 0;

        if (maxResults == 0) {
            maxResults = 100;
        }
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        // Listing permissions across all spaces is limited to Confluence administrators. Space
        // administrators are not enough here.
        if (!toolsHelper.isConfluenceAdministrator()) return toolsHelper.permissionViolation();

        Collection<String> spacePermissions = SpacePermission.GENERIC_SPACE_PERMISSIONS;
        int total = 0;

        List<Space> spaceList = toolsHelper.getAllSpacesFormSpaceDao();
        // A non-empty spaceKey narrows the search to that one space.
        if (!(spaceKey == null || spaceKey.equals(""))) {
            spaceList = new ArrayList<Space>();
            spaceList.add(toolsHelper.getSpaceFromSpaceDao(spaceKey));
        }
        for (Space space : spaceList) {
            Map<String, Object> spaceMap = new HashMap<>();
            Map<String, Long> users = toolsHelper.getSpacePermissionManager().getUsersForPermissionType("VIEWSPACE", space);
            // Only spaces where the user holds VIEWSPACE are counted. "total" counts all of these,
            // while permission lookups run only for spaces inside the page window.
            if (users.get(userName) != null) {
                List<String> permissionList = new ArrayList<>();
                total++;
                if (startAt <= iterator && iterator < startAt + maxResults) {
                    for (String spacePermission : spacePermissions) {
                        Map<String, Long> temp = toolsHelper.getSpacePermissionManager().getUsersForPermissionType(spacePermission, space);
                        if (temp.get(userName) != null) {
                            permissionList.add(spacePermission);
                        }
                    }
                    spaceMap.put("permissions", permissionList);
                    spaceMap.put("key", space.getKey());
                    spaceMap.put("name", space.getName());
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

        if (group == null) return toolsHelper.groupNotExit(groupName);

        List<SpacePermission> spacePermissions = toolsHelper.getSpacePermissionManager().getAllPermissionsForGroup(groupName);
        // Permissions come one per type, so entries are grouped by space key. The list already
        // stored for a space is reused, letting each space gather all its types. Permissions
        // without a space (global ones) are skipped.
        for (SpacePermission spacePermission : spacePermissions) {
            Map<String, Object> space = new HashMap<>();
            if (spacePermission.getSpace() != null) {
                String spaceKeyFromSpace = spacePermission.getSpace().getKey();
                String spaceName = spacePermission.getSpace().getName();
                List<String> permissionList = new ArrayList<>();
                if (spaces.get(spaceKeyFromSpace) != null) {
                    Map<String, Object> temp = (Map<String, Object>) spaces.get(spaceKeyFromSpace);
                    permissionList = (List) temp.get("permissions");
                }
                permissionList.add(spacePermission.getType());
                space.put("permissions", permissionList);
                space.put("key", spaceKeyFromSpace);
                space.put("name", spaceName);
                // The spaceKey filter is applied only when storing the entry, so "total" reflects
                // the filtered map.
                if (toolsHelper.skipParamSpaceValidation(spaceKey, spaceKeyFromSpace))
                    spaces.put(spaceKeyFromSpace, space);
            }
        }
        Map<String, Object> spaceToResponse = new HashMap<>();
        // Paging runs over the grouped spaces, not over the raw permission records. HashMap order
        // decides which spaces land on which page.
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
        response.put("total", spaces.size());
        return Response.ok(response).build();
    }

    /**
     * Update User permission against given space
     * @param jsonString Json string
     * @param userName String username
     * @param spaceName String space key
     * @return Response
     * @throws EntityException
     */
    @PUT
    @Produces("application/json")
    @Path("/space/{spaceKey}/user/{userName}/manageSpacePermissions")
    public Response manageUserSpacePermissions(String jsonString, @PathParam("userName") String userName,
                                           @PathParam("spaceKey") String spaceName) throws EntityException {
        userName = toolsHelper.decodeUrlParam(userName);
        Map<String, Object> response = new HashMap<>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceName);
        if (space == null) return toolsHelper.spaceNotExist(spaceName);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        // Writes are refused in read-only mode before any permission change is attempted.
        if (toolsHelper.isReadOnly()) return toolsHelper.readOnlyMode();
        // A space administrator may proceed only if "manageSpacePermissionsForUser" is not
        // disabled for space administrators. Confluence administrators always pass this check.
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
            // Only names in SpacePermission.PERMISSION_TYPES are added. Others are dropped
            // silently and do not appear in "addedPermissions".
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                // Looks the user up in the holders of this permission type and saves a new
                // permission only when none exists. Calling it twice with the same list adds
                // nothing the second time, and "addedPermissions" lists only what was really
                // created.
                Long perm = toolsHelper.getSpacePermissionManager().getUsersForPermissionType(permission, space).get(userName);
                if (perm == null) {
                    SpacePermission newSpacePermission = SpacePermission.createUserSpacePermission(permission,
                            space, (ConfluenceUser) user);
                    toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                    addedPermissions.add(permission);
                }
            }
        }
        // Iterates over a copy of the space's permission list because removePermission changes the
        // space's permissions while the loop runs. The user name is matched without regard to
        // case, but the permission type must match a "removePermissions" entry exactly.
        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());
        List<String> removedPermissions = new ArrayList<>();
        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(userName) && removePermissions.contains(permission.getType())) {
                toolsHelper.getSpacePermissionManager().removePermission(permission);
                removedPermissions.add(permission.getType());
            }
        }

        response.put("addedPermissions", addedPermissions);
        response.put("removedPermissions", removedPermissions);

        return Response.ok(response).build();
    }

}
