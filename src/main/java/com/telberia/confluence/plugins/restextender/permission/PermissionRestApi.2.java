package com.telberia.confluence.plugins.restextender.permission;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.administrators.PermissionsAdministrator;
import com.atlassian.confluence.security.administrators.PermissionsAdministratorBuilder;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/permission")
public class PermissionRestApi {
    private static final Logger log = LoggerFactory.getLogger(PermissionRestApi.class);
    private final GroupManager groupManager;
    private final ContentPermissionManager contentPermissionManager;
    private final UserAccessor userAccessor;
    private ToolsHelper toolsHelper;

//    global permission types
    List<String> globalPermissions = new ArrayList<>(Arrays.asList("USECONFLUENCE", "PERSONALSPACE", "CREATESPACE", "ADMINISTRATECONFLUENCE", "SYSTEMADMINISTRATOR"));

    private Map<String, Object> getInheritedContentTreePermissionsResponse(ContentEntityObject contentObject, Set<String> fullContentPermissionList, int startAt, int maxResults, boolean peopleWhoCanView) {

        Map<String,Set<String>> viewPermissions = new HashMap<>();
        Map<String,Set<String>> editPermissions = new HashMap<>();
        Set<String> viewGroups = new HashSet<>();
        Set<String> viewUsers = new HashSet<>();
        Set<String> editGroups = new HashSet<>();
        Set<String> editUsers = new HashSet<>();

        if(maxResults == 0) maxResults = 50;

//        counters
        int viewUsersTotal = 0;
        int editUsersTotal = 0;
        int viewGroupsTotal = 0;
        int editGroupsTotal = 0;

        String contentId = contentObject.getIdAsString();

        for (String text : fullContentPermissionList) {
            // Entries are strings split on "@@": the segment after the kind prefix is the user or
            // group name, and the content id must appear as its own "@@"-delimited segment. Only
            // entries carrying that id count toward this content's lists.
            if (text.contains("@@" + contentId + "@@")) {
                // A "user" entry that is tagged viewtrue never falls through to the edit branches,
                // because this is an else-if chain.
                if (text.startsWith("user") && text.contains("@@viewtrue")) {
                    // Paging is applied per category: each of the four counters has its own window
                    // of [startAt, startAt + maxResults). With startAt 50 and maxResults 50, names
                    // 50 to 99 of each category are kept.
                    if (startAt <= viewUsersTotal&&viewUsersTotal < startAt + maxResults)
                        viewUsers.add(text.split("@@")[1]);
                    // The counter always increments, even outside the window, so the reported
                    // total covers every match and not just the returned page.
                    viewUsersTotal ++;
                } else if (text.startsWith("user") && text.contains("@@edittrue")) {
                    if (startAt <= editUsersTotal&&editUsersTotal < startAt + maxResults)
                        editUsers.add(text.split("@@")[1]);
                    editUsersTotal ++;
                } else if (text.startsWith("group") && text.contains("@@viewtrue")) {
                    // With peopleWhoCanView, a group grant is expanded into its member names, and
                    // those members are paged against the user counter rather than the group
                    // counter.
                    if(peopleWhoCanView){
                        Group confluenceUsersGroup = userAccessor.getGroup(text.split("@@")[1]);
                        // A group name that no longer resolves adds nothing to any list and does
                        // not advance any counter.
                        if(confluenceUsersGroup != null) {
                            List<String> names = userAccessor.getMemberNamesAsList(confluenceUsersGroup);
                            for (String userName : names) {
                                // A user who appears both directly and through a group is counted
                                // once per occurrence, although the set holds the name only once.
                                // Totals can therefore exceed the number of distinct names.
                                if (startAt <= viewUsersTotal && viewUsersTotal < startAt + maxResults)
                                    viewUsers.add(userName);
                                viewUsersTotal++;
                            }
                        }
                    }else{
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

        if(!viewGroups.isEmpty())
            viewPermissions.put("groups",viewGroups);
        if(!viewUsers.isEmpty())
            viewPermissions.put("users",viewUsers);
        if(!editGroups.isEmpty())
            editPermissions.put("groups",editGroups);
        if(!editUsers.isEmpty())
            editPermissions.put("users",editUsers);

        Map<String,Object> allPermissions = new HashMap<>();
        // The "edit" and "view" maps appear only when at least one name landed on the requested
        // page. A page past the end still returns the totals.
        if(!viewGroups.isEmpty() || !viewUsers.isEmpty() ||!editGroups.isEmpty() || !editUsers.isEmpty()){
            allPermissions.put("edit",editPermissions);
            allPermissions.put("view",viewPermissions);
        }
        allPermissions.put("viewUsersTotal",viewUsersTotal);
        allPermissions.put("editUsersTotal",editUsersTotal);

        // Group totals are left out when groups were expanded into people, since group counters
        // stay zero in that mode.
        if(!peopleWhoCanView) {
            allPermissions.put("viewGroupsTotal", viewGroupsTotal);
            allPermissions.put("editGroupsTotal", editGroupsTotal);
        }

        return allPermissions;
    }

    /**
     * Builds the page of view and edit restrictions defined directly on this content. Permission
     * sets owned by other content are skipped by the owning-content id check. The returned totals
     * count every match, even those outside the requested page.
     */
    private Map<String, Object> getContentRestrictionMap(ContentEntityObject contentObject, int startAt, int maxResults, boolean peopleWhoCanView) {
        List<ContentPermissionSet> viewPermissionsList = contentPermissionManager.getContentPermissionSets(contentObject, "View");
        List<ContentPermissionSet> editPermissionsList = contentPermissionManager.getContentPermissionSets(contentObject, "Edit");

        // This starts as "can view" and flips to "has no access" once an edit restriction names a
        // group or user that also holds a view restriction here. It is reported only when some
        // restriction landed on the page.
        String everyone = "can view";

        Map<String,Set<String>> viewPermissions = new HashMap<>();
        Map<String,Set<String>> editPermissions = new HashMap<>();

        if(maxResults == 0) maxResults = 50;

//        counters
        int viewUsersTotal = 0;
        int editUsersTotal = 0;
        int viewGroupsTotal = 0;
        int editGroupsTotal = 0;

        Set<String> viewGroups = new HashSet<>();
        Set<String> viewUsers = new HashSet<>();

        for(ContentPermissionSet contentPermissionSet:viewPermissionsList){
            if(log.isDebugEnabled())
                log.debug(contentObject.getContentId().toString() +" :viewPermissions: "+contentPermissionSet.getType().toLowerCase() );

            for(String groupName: contentPermissionSet.getGroupNames()){
                if(log.isDebugEnabled())
                    log.debug(contentObject.getContentId().toString()  + " :viewPermissions: group: "+groupName + " | "+contentPermissionSet.getOwningContent().getIdAsString());

                // The set lookup blocks counting a name twice, but only for names inside the page.
                // A name outside the window is never added, so it can be counted again if it
                // recurs in a later set.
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

                // Keys that no longer resolve to a user are dropped and not counted.
                ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByKey(userKey.getStringValue());

                if (contentObject.getIdAsString().equals(contentPermissionSet.getOwningContent().getIdAsString()) && confluenceUser!=null && !viewUsers.contains(confluenceUser.getName()) ) {
                    if (startAt <= viewUsersTotal&&viewUsersTotal<startAt+maxResults) {
                        viewUsers.add(confluenceUser.getName());
                    }
                    viewUsersTotal++;
                }
            }

            // The expansion runs after each permission set, over the groups collected so far. The
            // group set and its counter are then cleared, so with peopleWhoCanView the response
            // never contains view groups.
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
                // Clearing here also empties viewGroups before the edit loop runs. In this mode
                // the group overlap check at the "has no access" step never matches.
                viewGroupsTotal = 0;
                viewGroups = new HashSet<>();
            }
        }

        if(!viewGroups.isEmpty())
            viewPermissions.put("groups",viewGroups);
        if(!viewUsers.isEmpty())
            viewPermissions.put("users",viewUsers);

        Set<String> editGroups = new HashSet<>();
        Set<String> editUsers = new HashSet<>();

        for(ContentPermissionSet contentPermissionSet:editPermissionsList){
            if(log.isDebugEnabled())
                log.debug(contentObject.getContentId().toString() +" :editPermissions: "+contentPermissionSet.getType().toLowerCase() );

            for(String groupName: contentPermissionSet.getGroupNames()){
                if(log.isDebugEnabled())
                    log.debug(contentObject.getContentId().toString() +" :editPermissions: group: "+groupName + " | "+contentPermissionSet.getOwningContent().getIdAsString());

                if (contentObject.getIdAsString().equals(contentPermissionSet.getOwningContent().getIdAsString()) && !editGroups.contains(groupName) ) {
                    if (startAt <= editGroupsTotal&&editGroupsTotal<startAt+maxResults) {
                        editGroups.add(groupName);
                    }
                    editGroupsTotal++;

                    // This compares against viewGroups, which holds only the view groups that fell
                    // inside the page window. Groups outside the window are never seen by this
                    // check.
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

                    if (viewUsers.contains(confluenceUser.getName()) ) {
                        everyone = "has no access";
                    }
                }
            }

            // Members of edit groups are added to viewUsers and paged by viewUsersTotal, but each
            // one increments editUsersTotal. The same counter mismatch affects the edit totals.
            if(peopleWhoCanView){
                for(String groupName: editGroups) {
                    Group confluenceUsersGroup = userAccessor.getGroup(groupName);
                    if (confluenceUsersGroup != null) {
                        List<String> names = userAccessor.getMemberNamesAsList(confluenceUsersGroup);
                        for (String userName : names) {
                            if (startAt <= viewUsersTotal && viewUsersTotal < startAt + maxResults)
                                viewUsers.add(userName);
                            editUsersTotal++;
                        }
                    }
                }
                editGroupsTotal = 0;
                editGroups = new HashSet<>();
            }
        }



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

        // An empty page leaves out "edit", "view" and "everyone" entirely. Callers must rely on
        // the totals to tell "no restrictions" apart from "page past the end".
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

        // Checks run in the order license, read-only mode, then administrator, so the first
        // failing condition decides the error response.
        if(!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if(toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        if(!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        int iterator = 0;
        // A missing or zero maxResults defaults to 100 here, against 50 in the restriction
        // helpers.
        if(maxResults == 0) maxResults = 100;

        Map<String, Object> response = new HashMap<>();

        PermissionsAdministratorBuilder permissionsAdministratorBuilder = ( PermissionsAdministratorBuilder ) ComponentLocator.getComponent( PermissionsAdministratorBuilder.class );
        PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();


        List<Map<String, Object>> allPermissions = new ArrayList<>();
        // The page window is applied to the permission list in the order getPermissions returns
        // it. The total is read from a second getPermissions call.
        for (SpacePermission spacePermission : permissionsAdministrator.getPermissions()) {
            if (startAt <= iterator && iterator < startAt + maxResults) {
                Map<String, Object> permissionObject = new HashMap<>();

                permissionObject.put("isGroupPermission", spacePermission.isGroupPermission());

                if (spacePermission.isGroupPermission())
                    permissionObject.put("groupName", spacePermission.getGroup());

                permissionObject.put("isAnonymousPermission", spacePermission.isAnonymousPermission());
                permissionObject.put("isUserPermission", spacePermission.isUserPermission());

                // A user permission whose subject cannot be resolved is still listed, with the
                // placeholder name "unknown user".
                if (spacePermission.isUserPermission()){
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

        if(!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if(toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        if(!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        int iterator = 0;
        if(maxResults == 0) maxResults = 100;

        Map<String, Object> response = new HashMap<>();

        PermissionsAdministratorBuilder permissionsAdministratorBuilder = ( PermissionsAdministratorBuilder ) ComponentLocator.getComponent( PermissionsAdministratorBuilder.class );
        PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();


        List<Map<String, Object>> allPermissions = new ArrayList<>();
        int totalPermissions = 0;
        for (SpacePermission spacePermission : permissionsAdministrator.getPermissions()) {
            // The window runs over all global permissions, but only group permissions are emitted.
            // A page can therefore hold fewer than maxResults entries, while "total" counts only
            // group permissions. The two do not line up for paging.
            if (startAt <= iterator && iterator < startAt + maxResults) {
                Map<String, Object> permissionObject = new HashMap<>();
                if (spacePermission.isGroupPermission()) {
                    permissionObject.put("groupName", spacePermission.getGroup());
                    permissionObject.put("permissionType", spacePermission.getType());
                    allPermissions.add(permissionObject);
                }
            }
            if(spacePermission.isGroupPermission()){
                totalPermissions++;
            }
            iterator++;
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
        if(!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if(toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        if(!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        int iterator = 0;
        if(maxResults == 0) maxResults = 100;

        Map<String, Object> response = new HashMap<>();

        PermissionsAdministratorBuilder permissionsAdministratorBuilder = ( PermissionsAdministratorBuilder ) ComponentLocator.getComponent( PermissionsAdministratorBuilder.class );
        PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();


        List<Map<String, Object>> allPermissions = new ArrayList<>();
        int totalPermissions = 0;
        for (SpacePermission spacePermission : permissionsAdministrator.getPermissions()) {
            // Same behaviour as the group variant: the window spans every permission, while
            // "total" counts only user permissions.
            if (startAt <= iterator && iterator < startAt + maxResults) {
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
            if(spacePermission.isUserPermission()){
                totalPermissions++;
            }
            iterator++;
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
        // The group name arrives URL-encoded in the path and is decoded before any lookup or
        // comparison.
        groupName = toolsHelper.decodeUrlParam(groupName);

        if(!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if(toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        // The existence check runs before the administrator check, so any non-administrator caller
        // can still learn whether a group exists.
        if(groupManager.getGroup(groupName)==null)
            return toolsHelper.groupNotExit(groupName);

        if(!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        // An administrator who is not a system administrator may neither grant SYSTEMADMINISTRATOR
        // nor change a group that already has it.
        if(toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()){
            if (permissionType.equalsIgnoreCase("SYSTEMADMINISTRATOR") ){
                return toolsHelper.permissionViolation();
            }
            if(toolsHelper.objectHasGlobalPermission("group", groupName,"SYSTEMADMINISTRATOR")){
                return toolsHelper.permissionViolation();
            }
        }

        // The built-in administrators group cannot be changed through this endpoint, whatever the
        // caller's rights. The match is case-insensitive.
        if (groupName.equalsIgnoreCase("confluence-administrators")){
            return toolsHelper.permissionViolation();
        }

        // Only the five types in globalPermissions are accepted. This check runs after the
        // privilege checks, so an unknown type may first produce a permission error.
        if(!isValidGlobalPermissionType(permissionType))
            return toolsHelper.permissionTypeNotExist(permissionType);

        Map<String, Object> response = new HashMap<>();

        // The endpoint is idempotent: an existing grant is reported as omitted rather than saved
        // twice. A null space makes this a global permission.
        if(!toolsHelper.objectHasGlobalPermission("group", groupName,permissionType)){
            SpacePermission newSpacePermission = SpacePermission.createGroupSpacePermission(permissionType, null, groupName);
            toolsHelper.getSpacePermissionManager().savePermission(newSpacePermission);
            response.put("status", "permission added");

        }else {
            response.put("status", "permission is omitted, group '" + groupName + "' has '" + permissionType + "' permission");
        }

        return Response.ok(response).build();
    }
}
