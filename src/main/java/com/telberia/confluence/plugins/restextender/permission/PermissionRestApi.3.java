package com.telberia.confluence.plugins.restextender.permission;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.administrators.PermissionsAdministrator;
import com.atlassian.confluence.security.administrators.PermissionsAdministratorBuilder;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/permission")
public class PermissionRestApi {

    private static final Logger log = LoggerFactory.getLogger(PermissionRestApi.class);
    private final GroupManager groupManager;
    private final ContentPermissionManager contentPermissionManager;
    private final UserAccessor userAccessor;
    private ToolsHelper toolsHelper;

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/global/user/{userName}/permission/{permissionType}/addGlobalPermission")
    public Response globalAddUserPermission(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType) throws EntityException {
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

        User user = toolsHelper.getUserByName(userName);
        Map<String, Object> response = new HashMap<>();

        if (!toolsHelper.objectHasGlobalPermission("user", userName, permissionType)) {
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
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (groupManager.getGroup(groupName) == null) {
            return toolsHelper.groupNotExit(groupName);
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
        if (groupName.equalsIgnoreCase("confluence-administrators")) {
            return toolsHelper.permissionViolation();
        }
        if (!isValidGlobalPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        Map<String, Object> response = new HashMap<>();
        if (toolsHelper.objectHasGlobalPermission("group", groupName, permissionType)) {
            PermissionsAdministratorBuilder permissionsAdministratorBuilder = (PermissionsAdministratorBuilder) ComponentLocator.getComponent(PermissionsAdministratorBuilder.class);
            PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();
            for (SpacePermission permission : permissionsAdministrator.getPermissions()) {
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
            PermissionsAdministratorBuilder permissionsAdministratorBuilder = (PermissionsAdministratorBuilder) ComponentLocator.getComponent(PermissionsAdministratorBuilder.class);
            PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();
            for (SpacePermission permission : permissionsAdministrator.getPermissions()) {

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
            userGroups.add(group.replaceAll("'", "''"));
        }
        List<?> matchingResults = this.toolsHelper.getDataBaseResults("SELECT p.USERNAME, p.GROUPNAME, p.CP_TYPE, s.CONTENT_ID, c.SPACEID FROM CONTENT_PERM p JOIN CONTENT_PERM_SET s ON p.CPS_ID = s.ID JOIN CONTENT c ON s.CONTENT_ID = c.CONTENTID WHERE p.USERNAME = '" + confluenceUser.getKey() + "'" + (includeUserGroups ? "OR GROUPNAME in ('" + String.join("','", userGroups) + "')" : ""), "permissionsForUser", true);

        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> permissionList = new ArrayList<>();
        Map<Object, String> tempSpaces = new HashMap<>();

        for (Object object : matchingResults) {
            if (iterator > startAt+maxResults) {
                break;
            }
            if (startAt <= iterator && iterator < startAt + maxResults) {
                ToolsHelper toolsHelper = this.toolsHelper;
                List<?> value = ToolsHelper.convertObjectToList(object);

                Map<String, Object> permissionMap = new HashMap<>();

                if (tempSpaces.get(value.get(4)) != null) {
                    permissionMap.put("spaceKey", tempSpaces.get(value.get(4)));
                } else {
                    Space space = this.toolsHelper.getSpaceFromSpaceDao(Long.valueOf(Long.parseLong(value.get(4).toString())));
                    if (space != null) {
                        permissionMap.put("spaceKey", space.getKey());
                        tempSpaces.put(value.get(4), space.getKey());
                    } else {
                        permissionMap.put("spaceKey", "not exist");
                    }
                }
                permissionMap.put("spaceId", value.get(4));

                permissionMap.put("contentId", value.get(3));
                permissionMap.put("permissionType", value.get(2));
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
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (groupManager.getGroup(groupName) == null) {
            return toolsHelper.groupNotExit(groupName);
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        this.contentPermissionManager.removeAllGroupPermissions(groupName);

        Map<String, Object> response = new HashMap<>();
        response.put("status", "done");
        return Response.ok(response).build();
    }

    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/removeAllContentPermission")
    public Response removeAllUserContentPermissions(@PathParam(value = "userName") String userName) {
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

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/permission/{permissionType}/addContentPermission")
    public Response addGroupContentIdPermissionView(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType, @QueryParam("spaceKey") String spaceKey) throws EntityException {
        return addGroupContentIdPermission(groupName,jsonString,permissionType,spaceKey);
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/group/{groupName}/permission/{permissionType}/space/{spaceKey}/addContentPermission")
    public Response addGroupContentNamePermissionView(String jsonString, @PathParam("groupName") String groupName, @PathParam("permissionType") String permissionType, @PathParam("spaceKey") String spaceKey) throws EntityException {
        return addGroupContentNamePermission(groupName,spaceKey,jsonString,permissionType);
    }

    private Response addGroupContentNamePermission(String groupName, String spaceKey, String jsonString, String permissionType) throws EntityException {
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (groupManager.getGroup(groupName) == null) {
            return toolsHelper.groupNotExit(groupName);
        }
        Space space = this.toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) {
            return this.toolsHelper.spaceNotExist(spaceKey);
        }
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
            if (!toolsHelper.isDisabledForSpaceAdministrator("addContentPermissionGroupByName")) {
                return this.toolsHelper.permissionViolation();
            }
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<String> contentList = this.toolsHelper.getJSONarray(jsonObject, "contents");

        List<String> added = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (String contentName : contentList) {
            Page page = this.toolsHelper.getPageFormPageDao(spaceKey, contentName);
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
            if (permissionType.equals("edit")) {
                skippedFlag = addGroupContentPermission("Edit", page, groupName);
            } else {
                skippedFlag = addGroupContentPermission("View", page, groupName);
            }
            if (skippedFlag) {
                skipped.add(contentName);
            } else {
                added.add(contentName);
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("skipped", skipped);
        response.put("added", added);
        response.put("total", added.size());
        response.put("status", "done");
        return Response.ok(response).build();
    }

    private Response addGroupContentIdPermission(String groupName, String jsonString, String permissionType, String spaceKey) throws EntityException {
        groupName = toolsHelper.decodeUrlParam(groupName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        if (groupManager.getGroup(groupName) == null) {
            return toolsHelper.groupNotExit(groupName);
        }
        if (!isValidPermissionType(permissionType)) {
            return toolsHelper.permissionTypeNotExist(permissionType);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        ArrayList<Long> contentList = this.toolsHelper.getLongJSONarray(jsonObject, "contents");

        List<Long> added = new ArrayList<>();
        List<Long> skipped = new ArrayList<>();
        for (Long contentId : contentList) {
            Page page = this.toolsHelper.getPageFormPageDao(contentId);
            if (page == null) {
                skipped.add(contentId);
                continue;
            } else {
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
            if (!toolsHelper.isConfluenceAdministrator()
                    && !toolsHelper.isCurrentUserIsSpaceAdministrator(page.getSpace())) {
                skippedFlag = true;
            } else {
                if (permissionType.equals("edit")) {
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
        return  addUserContentIdPermission(userName,jsonString,permissionType,spaceKey);
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/user/{userName}/permission/{permissionType}/space/{spaceKey}/addContentPermission")
    public Response addUserContentNamePermissionView(String jsonString, @PathParam("userName") String userName, @PathParam("permissionType") String permissionType, @PathParam("spaceKey") String spaceKey) {
        return addUserContentNamePermission(userName,spaceKey,jsonString,permissionType);
    }

}
