package com.telberia.confluence.plugins.restextender.permission;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * REST endpoints that add, manage and remove space permissions for users, groups and anonymous access.
 */
@Path("/permission")
public class PermissionRestApi {

    /**
     * Used only to confirm that a named group exists before its permissions are changed.
     */
    private final GroupManager groupManager;
    private ToolsHelper toolsHelper;

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceKey}/user/{userName}/addSpacePermissions")
    public Response addUserPermissionToSpace(String jsonString,
                                             @PathParam("userName") String userName,
                                             @PathParam("spaceKey") String spaceKey) throws EntityException {

        // The user name arrives URL-encoded in the path and is decoded before every lookup and
        // comparison.
        userName = toolsHelper.decodeUrlParam(userName);
        Map<String, Object> response = new HashMap<>();

        // The checks run in a fixed order: space exists, licence valid, not read-only, caller
        // authorised, target exists. This order decides which error the caller sees when several
        // checks fail at once.
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) { return toolsHelper.spaceNotExist(spaceKey); }
        if (!toolsHelper.isLicenseIsValid()) { return toolsHelper.licenseIsInvalid(); }
        if (toolsHelper.isReadOnly()) { return toolsHelper.readOnlyMode(); }
        // Confluence administrators pass straight through. Anyone else must be an administrator of
        // this space, and the named feature must not be disabled for space administrators.
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) ||
                    toolsHelper.isDisabledForSpaceAdministrator("spaceAddPermissionForUser")) {
                return toolsHelper.permissionViolation();
            }
        }
        // The user is checked only after authorisation, so unauthorised callers cannot use this
        // endpoint to test whether a user name exists.
        if (!toolsHelper.isUserExistByName(userName)) { return toolsHelper.userNotFound(userName); }

        // A body that is not valid JSON makes the JSONObject constructor throw before anything is
        // saved.
        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        User user = toolsHelper.getUserByName(userName);

        // Types not found in SpacePermission.PERMISSION_TYPES are ignored and show up in neither
        // "added" nor "skipped". "total" therefore counts only saved grants: for
        // ["VIEWSPACE","BOGUS"] on a user with no grants, total is 1.
        for (String permission : permissionsList) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                // The existing grant is looked up in the map of users holding this permission
                // type, keyed by the decoded userName. A user already holding the type goes to
                // "skipped", so repeating the call adds nothing new.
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
        // Snapshot of the anonymous permission types the space holds before any change; it is used
        // for the duplicate check below.
        for (SpacePermission spacePermission : space.getPermissions()) {
            if (spacePermission.isAnonymousPermission()) {
                currentAnonymousPermissions.add(spacePermission.getType());
            }
        }

        // Adds run before removes. A permission type is added only if it is a known space
        // permission type, is not already held anonymously, and is not SETPAGEPERMISSIONS or
        // SETSPACEPERMISSIONS, which anonymous access never receives here. Unknown, duplicate and
        // excluded types are dropped silently and are not reported.
        for (String permission : addPermissions) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                if (!currentAnonymousPermissions.contains(permission)) {
                    if (!permission.equalsIgnoreCase("SETPAGEPERMISSIONS") && !permission.equalsIgnoreCase("SETSPACEPERMISSIONS")) {
                        SpacePermission newSpacePermission =
                                SpacePermission.createAnonymousSpacePermission(permission, space);
                        toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                        addedPermissions.add(permission);
                        // Recording the new type keeps a repeated entry in addPermissions, such as
                        // ["VIEWSPACE","VIEWSPACE"], from being saved twice.
                        currentAnonymousPermissions.add(permission);
                    }
                }
            }
        }
        // The loop runs over a copy of the space's permission collection because removePermission
        // may change that collection while it is being walked; iterating the live collection could
        // throw or skip entries.
        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        // Only anonymous entries whose type appears in removePermissions are removed. Removal runs
        // after the add pass, so a type named in both lists is first added and then removed again
        // in the same request.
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

        // Here SETPAGEPERMISSIONS, SETSPACEPERMISSIONS and types already held anonymously are
        // reported as skipped. Types that are not known space permission types are left out of
        // both lists. Unlike the manage endpoint, this list is not updated after a save, so a type
        // repeated in the request is saved once for each occurrence.
        for (String permission : permissionsList) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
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

        // Only the group endpoints check that the group exists. The removal endpoints for users do
        // not check that the user exists; an unknown name just matches nothing and returns total
        // 0.
        if (groupManager.getGroup(groupName) == null) { return toolsHelper.groupNotExit(groupName); }



        JSONObject jsonObject = new JSONObject(jsonString);

        ArrayList<String> addPermissions = toolsHelper.getJSONarray(jsonObject, "addPermissions");
        ArrayList<String> removePermissions = toolsHelper.getJSONarray(jsonObject, "removePermissions");

        List<String> addedPermissions = new ArrayList<>();

        for (String permission : addPermissions) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {

                // Group membership of a type is checked against the live permission manager on
                // every pass. A repeated type in addPermissions is therefore saved once and then
                // treated as already present.
                if (!toolsHelper.getSpacePermissionManager().groupHasPermission(permission, space, groupName)) {
                    SpacePermission newSpacePermission =
                            SpacePermission.createGroupSpacePermission(permission, space, groupName);
                    toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
                    addedPermissions.add(permission);
                }

            }
        }
        // The permission collection is copied before any removal so that removePermission cannot
        // change the list while it is being iterated.
        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        // Group entries are matched case-insensitively on the group name, so a decoded name that
        // differs only in case from the stored one still matches here.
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

        if (groupManager.getGroup(groupName) == null) { return toolsHelper.groupNotExit(groupName); }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();

        for (String permission : permissionsList) {
            if (SpacePermission.PERMISSION_TYPES.contains(permission)) {
                // A group that already holds the type is reported as skipped. Because the check
                // runs against stored state, a repeated entry is added once and skipped after
                // that.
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

        // Copy of the space's permissions made before any removal, so the loop is not walking a
        // collection that removePermission can change.
        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        for (SpacePermission permission : spacePermissionsToRemove) {
            // User entries are matched case-insensitively on the subject's name. A type listed
            // twice in the request still removes each stored entry only once, because the loop
            // walks stored permissions, not request entries.
            if (permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(userName)) {
                if (permissionsList.contains(permission.getType())) {
                    // The type is recorded before removePermission runs. If the removal throws,
                    // the request fails and no response is returned.
                    removedPermissions.add(permission.getType());
                    toolsHelper.getSpacePermissionManager().removePermission(permission);
                }
            }
        }

        response.put("removed", removedPermissions);
        response.put("total", removedPermissions.size());
        return Response.ok(response).build();
    }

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
            // This endpoint uses the same feature switch as removing user permissions, so
            // disabling that switch for space administrators blocks this endpoint too.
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
            // Only anonymous entries whose type is in the request list are removed. An empty list
            // removes nothing and returns total 0.
            if (permission.isAnonymousPermission() && permissionsList.contains(permission.getType())) {
                removedPermissions.add(permission.getType());
                toolsHelper.getSpacePermissionManager().removePermission(permission);
            }
        }

        response.put("removed", removedPermissions);
        response.put("total", removedPermissions.size());
        return Response.ok(response).build();
    }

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

        if (groupManager.getGroup(groupName) == null) { return toolsHelper.groupNotExit(groupName); }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> permissionsList = toolsHelper.getJSONarray(jsonObject, "permissions");

        List<SpacePermission> spacePermissionsToRemove = new ArrayList<>(space.getPermissions());

        List<String> removedPermissions = new ArrayList<>();

        for (SpacePermission permission : spacePermissionsToRemove) {
            if (permission.isGroupPermission() && permission.getGroup().equalsIgnoreCase(groupName)) {
                // Types not currently held by the group are ignored silently and are left out of
                // "removed".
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
            // This endpoint is gated by the feature switch for removing all of a user's
            // permissions, shared with the endpoint that removes everything for a user.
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
            // The match is case-insensitive on the subject's name. No existence check runs first,
            // so an unknown user simply returns an empty result.
            if (permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(userName)) {
                removedPermissions.add(permission.getType());
                toolsHelper.getSpacePermissionManager().removePermission(permission);
            }
        }

        response.put("removed", removedPermissions);
        response.put("total", removedPermissions.size());
        return Response.ok(response).build();
    }

}
