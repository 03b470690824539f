package com.telberia.confluence.plugins.restextender.permission;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * REST endpoints and helper methods that read permissions for spaces, users, groups and anonymous access.
 */
@Path("/permission")
public class PermissionRestApi {
    private final GroupManager groupManager;
    private final ContentPermissionManager contentPermissionManager;
    private final UserAccessor userAccessor;

    private ToolsHelper toolsHelper;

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
        // Both dates default to now and are ignored unless the matching check flag is set, so an
        // absent bound never filters anything.
        Date from = new Date(), to = new Date();
        boolean checkDateFrom = false, checkDateTo = false;

        String dateFormat = "";
        String fullDateFormat = "";

        // A missing or empty dateFormat falls back to yyyy-MM-dd; the full format always appends a
        // time part so output strings carry hours, minutes and seconds.
        if (dateFormatApi == null || dateFormatApi.equals("")) {
            dateFormat = "yyyy-MM-dd";
            fullDateFormat = dateFormat + " HH:mm:ss";
        } else {
            dateFormat = dateFormatApi;
            fullDateFormat = dateFormatApi +" HH:mm:ss";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);

        if (creationDateFrom != null && !creationDateFrom.equals("")) {
            checkDateFrom = true;
            // A value that does not match the pattern throws ParseException out of the endpoint,
            // and this happens before the license and administrator checks run.
            from = sdf.parse(creationDateFrom);
        }
        if (creationDateTo != null && !creationDateTo.equals("")) {
            checkDateTo = true;
            to = sdf.parse(creationDateTo);
        }
        //Тут при пустых запросах будет вызываться пустой экземпляр с прошередшей текущей даты Date
        //для ослеживания этого будет использоваться checkDate

        int iterator = 0;

        // A missing maxResults binds to 0, which is treated as a page size of 100.
        if (maxResults == 0) maxResults = 100;

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator()) return toolsHelper.permissionViolation();

        List<Space> spaceList = toolsHelper.getAllSpacesFormSpaceDao();

        // A given spaceKey narrows the scan to that one space, and an unknown key returns the
        // space-not-exist response instead of an empty list.
        if (spaceKey != null && !spaceKey.equals(""))  {
            Space requestedSpace = toolsHelper.getSpaceFromSpaceDao(spaceKey);
            if (requestedSpace == null) return toolsHelper.spaceNotExist(spaceKey);
            spaceList = new ArrayList<>();
            spaceList.add(requestedSpace);
        }

        for (Space space : spaceList) {
            // Each bound applies only when its query value was given; both bounds are inclusive.
            // With only creationDateTo, a space created at or before that instant passes. Because
            // the parser uses the date pattern alone, "2024-03-01" means midnight at the start of
            // that day, so spaces created later that day are excluded.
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
                        // Several anonymous permissions on one space share a single entry keyed by
                        // space key; the details are looked up and reused rather than replaced, so
                        // the permission list accumulates.
                        Map<String, Object> spaceDetails = spaces.get(spaceKeyFromSpace) == null ? new HashMap<>() : (Map<String, Object>) spaces.get(spaceKeyFromSpace);
                        List<String> permissionsList = spaceDetails.get("permissions") == null ? new ArrayList<>() : (List<String>) spaceDetails.get("permissions");
                        // Keeps each permission type once per space even when several anonymous
                        // permission records carry the same type.
                        if (!permissionsList.contains(permissionType)) {
                            permissionsList.add(permissionType);
                            spaceDetails.put("permissions", permissionsList);
                        }
                        // These fields are rewritten for every matching permission, which is
                        // harmless because they depend only on the space.
                        spaceDetails.put("creationDate", space.getCreationDate());
                        spaceDetails.put("creationDateString", sdfFull.format(space.getCreationDate()));
                        spaceDetails.put("lastModificationDate", space.getLastModificationDate());
                        spaceDetails.put("lastModificationDateString", sdfFull.format(space.getLastModificationDate()));
                        // A space whose creator is null reports the literal "not exist" rather
                        // than failing.
                        spaceDetails.put("creatorName", space.getCreator() != null ? space.getCreator().getName() : "not exist");
                        spaceDetails.put("key", space.getKey());
                        spaceDetails.put("name", space.getName());
                        spaces.put(spaceKeyFromSpace, spaceDetails);
                    }
                }
            }
        }

        Map<String, Object> spaceToResponse = new HashMap<>();
        for (Map.Entry<String, Object> entry : spaces.entrySet()) {
            // Pages over the keys of a HashMap, whose iteration order is not defined, so the same
            // startAt may return different spaces between calls. Example: startAt 100, maxResults
            // 100 keeps the entries at positions 100 through 199; "total" still counts every
            // matching space.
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
        userName = toolsHelper.decodeUrlParam(userName);
        Map<String, Object> response = new HashMap<>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        // The space lookup comes before the license and permission checks, so an unknown key
        // answers with the not-exist response even for callers who are not allowed in.
        if (space == null) return toolsHelper.spaceNotExist(spaceKey);

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();

        List<String> permissionList = new ArrayList<>();

        Map<String, Long> users = toolsHelper.getSpacePermissionManager().getUsersForPermissionType(SpacePermission.VIEWSPACE_PERMISSION, space);

        // The user must hold VIEWSPACE in the space before any other generic permission is looked
        // for; without it the list stays empty. Each generic permission then costs one lookup of
        // all its users.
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
        Map<String, Object> response = new HashMap<>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) return toolsHelper.spaceNotExist(spaceKey);

        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();

        List<String> permissionList = new ArrayList<>();

        // Lists the type of every anonymous permission record, so the same type may appear more
        // than once if several records carry it.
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
        groupName = toolsHelper.decodeUrlParam(groupName);
        Map<String, Object> response = new HashMap<>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) return toolsHelper.spaceNotExist(spaceKey);
        if (!toolsHelper.isLicenseIsValid()) return toolsHelper.licenseIsInvalid();
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))
            return toolsHelper.permissionViolation();
        // An unknown group stops the request with the group-not-exist response before any
        // permission lookup.
        if (groupManager.getGroup(groupName) == null) return toolsHelper.groupNotExit(groupName);

        List<String> permissionList = new ArrayList<>();

        // The group must appear among groups holding any permission in the space; each generic
        // permission is then looked up by the decoded group name.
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

    /**
     * Collects names of users who can set permissions in the space, either directly or as members
     * of a group with that permission. Group names that no longer resolve are skipped. The Set
     * removes duplicates when a user qualifies both ways. showBasicDetails is not read.
     */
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
                spaceAdministrators.addAll(userAccessor.getMemberNamesAsList(group));
            }
        }

        return spaceAdministrators;
    }

    /**
     * Writes into currentMap the newest creation date among the object's content permission sets
     * and returns the same map. permissionType "view" or "edit" (any case) limits the sets read;
     * null or any other value means both.
     */
    private Map<String, Object> addLastPermissionModificationDate(Map<String, Object> currentMap, String dateFormatApi, ContentEntityObject contentObject, String permissionType) {
        if (permissionType == null || (!permissionType.equalsIgnoreCase("edit") && !permissionType.equalsIgnoreCase("view")))
            permissionType = "all";

        List<ContentPermissionSet> allPermissionsList = new ArrayList<>();

        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("view"))
            allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(contentObject, ContentPermission.VIEW_PERMISSION));

        if (permissionType.equalsIgnoreCase("all") || permissionType.equalsIgnoreCase("edit"))
            allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(contentObject, ContentPermission.EDIT_PERMISSION));

        // Starts below any real epoch time so the first set's date always wins. Example: sets
        // created at 1000 and 5000 ms leave 5000.
        long lastPermissionModificationLong = -1;
        Date lastPermissionModificationDate = null;

        for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
            Date creationDate = contentPermissionSet.getCreationDate();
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

        // With no permission sets both keys are still present, holding empty strings, so callers
        // get the same shape either way.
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
