/*
 * Serves REST endpoints under /category that list, rename and assign space categories, which the
 * code handles as Confluence team labels through LabelManager and SpaceLabelManager. Listing all
 * categories needs only a valid license. Reading or adding a space's categories also needs the
 * space to exist and the caller to be a Confluence administrator or a space administrator; adding
 * further needs a writable instance. Renaming needs a valid license, a writable instance and
 * Confluence administrator rights. isCurrentUserIsSpaceAdministrator decides space administrator
 * status from the users and groups holding SETSPACEPERMISSIONS on the space, and GroupManager
 * checks group membership.
 */
package com.telberia.confluence.plugins.restextender.space;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.extras.common.org.springframework.util.StringUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/category")
public class CategoryRestApi {

    private static final Logger log = LoggerFactory.getLogger(CategoryRestApi.class);
    private final LabelManager labelManager;
    private final SpaceLabelManager spaceLabelManager;
    private final GroupManager groupManager;
    private ToolsHelper toolsHelper;


    @Inject
    public CategoryRestApi(@ConfluenceImport LabelManager labelManager,
                           @ConfluenceImport SpaceLabelManager spaceLabelManager,
                           @ConfluenceImport GroupManager groupManager,
                           ToolsHelper toolsHelper) {
        this.labelManager = labelManager;
        this.spaceLabelManager = spaceLabelManager;
        this.groupManager = groupManager;
        this.toolsHelper = toolsHelper;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getAllCategories")
    public Response getAllCategories() {
        Map<String, Object> response = new HashMap<>();

        // Only the license is checked here; no permission check follows, so any caller gets the
        // full list.
        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        List<Label> teamLabels = labelManager.getTeamLabels();
        ArrayList<Map<String, Object>> teamLabelsMap = new ArrayList<>();

        Map<String, Object> teamLabel;
        for (Label label : teamLabels) {
            teamLabel = new HashMap<>();
            teamLabel.put("name", label.getName());
            teamLabel.put("id", label.getId());
            // StringUtils.capitalize upper-cases only the first character, so "finance" becomes
            // "Finance" and the rest stays unchanged.
            teamLabel.put("niceName", StringUtils.capitalize(label.getName()));
            teamLabelsMap.add(teamLabel);
        }

        response.put("categories", teamLabelsMap);
        return Response.ok(response).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getSpaceCategories/{spaceKey}")
    public Response getSpaceCategories(@PathParam("spaceKey") String spaceKey) throws EntityException {
        Map<String, Object> response = new HashMap<>();

        // The space lookup runs before the license check, so an unknown key gets the not-exist
        // response even when the license is invalid.
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null)
            return toolsHelper.spaceNotExist(spaceKey);

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        // A Confluence administrator passes without the space administrator lookup, because the ||
        // short-circuits.
        if (!(toolsHelper.isConfluenceAdministrator() || isCurrentUserIsSpaceAdministrator(space)))
            return toolsHelper.permissionViolation();

        List<Label> teamLabelsInSpace = labelManager.getTeamLabelsForSpace(space.getKey());
        ArrayList<Map<String, Object>> teamLabelsInSpaceMap = new ArrayList<>();

        Map<String, Object> teamLabel;
        for (Label label : teamLabelsInSpace) {
            teamLabel = new HashMap<>();
            teamLabel.put("name", label.getName());
            teamLabel.put("id", label.getId());
            teamLabel.put("niceName", StringUtils.capitalize(label.getName()));
            teamLabelsInSpaceMap.add(teamLabel);
        }

        response.put("categories", teamLabelsInSpaceMap);
        response.put("key", space.getKey());
        response.put("name", space.getName());
        return Response.ok(response).build();
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/renameCategory/category/{categoryName}/renameTo/{newCategoryName}")
    public Response renameCategory(@PathParam("categoryName") String categoryName, @PathParam("newCategoryName") String newCategoryName) throws EntityException {
        // Both names are decoded before use, so lookups and status messages see the decoded text.
        categoryName = toolsHelper.decodeUrlParam(categoryName);
        newCategoryName = toolsHelper.decodeUrlParam(newCategoryName);

        Map<String, Object> response = new HashMap<>();

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if (toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        if (!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        List<Label> labels = labelManager.getTeamLabels();
        Label label = null;

        // The match ignores case and the loop does not break, so if several team labels match, the
        // last one wins.
        for (Label labelTeam : labels) {
            if (labelTeam.getName().equalsIgnoreCase(categoryName))
                label = labelTeam;
        }
        // An unknown category is reported as a server error carrying the status message.
        if (label == null) {
            response.put("status", "category '" + categoryName + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        // Spaces are collected through the old label before it is deleted. Each one is given the
        // new name as a label, and only then is the old label removed, which completes the rename.
        List<Space> spacesWithLabel = labelManager.getSpacesWithLabel(label);
        for (Space space : spacesWithLabel) {
            spaceLabelManager.addLabel(space, newCategoryName);
        }
        labelManager.deleteLabel(label);
        response.put("status", "category '" + categoryName + "' renamed to '" + newCategoryName + ")'");
        return Response.ok(response).build();
    }

    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/addSpaceCategory/space/{spaceKey}/category/{categoryName}")
    public Response addCategoryToSpace(@PathParam("spaceKey") String spaceKey, @PathParam("categoryName") String categoryName) throws EntityException {
        categoryName = toolsHelper.decodeUrlParam(categoryName);

        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null)
            return toolsHelper.spaceNotExist(spaceKey);

        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if (toolsHelper.isReadOnly())
            return toolsHelper.readOnlyMode();

        // Confluence administrators always pass; space administrators pass only while the
        // "spaceAddCategory" action is not disabled for them.
        if (!(toolsHelper.isConfluenceAdministrator() || (isCurrentUserIsSpaceAdministrator(space) && !toolsHelper.isDisabledForSpaceAdministrator("spaceAddCategory"))))
            return toolsHelper.permissionViolation();

        spaceLabelManager.addLabel(space, categoryName);
        response.put("status", "category '" + categoryName + "' added to '" + space.getName() + " (" + space.getKey() + ")' space");
        return Response.ok(response).build();
    }

    /**
     * Returns true when the current user holds SETSPACEPERMISSIONS on the space, either directly
     * or through any group. It returns on the first match and false when neither applies.
     */
    private boolean isCurrentUserIsSpaceAdministrator(Space space) throws EntityException {
        UserProfile userProfile = toolsHelper.getCurrentUserProfile();
        // The User object is needed only for the group membership checks below.
        User user = toolsHelper.getUserByName(userProfile.getUsername());

        // Both maps are keyed by name, groups by group name and users by username.
        Map<String, Long> groups = toolsHelper.getSpacePermissionManager().getGroupsForPermissionType("SETSPACEPERMISSIONS", space);
        Map<String, Long> users = toolsHelper.getSpacePermissionManager().getUsersForPermissionType("SETSPACEPERMISSIONS", space);

        if (log.isDebugEnabled()) {
            log.debug("groups: " + groups);
            log.debug("users: " + users);
        }

        // A direct user grant is checked first, which avoids looking up any groups.
        if (users.get(userProfile.getUsername()) != null)
            return true;

        for (Map.Entry<String, Long> entry : groups.entrySet()) {
            Group group = groupManager.getGroup(entry.getKey());
            // Each granted group name is resolved through GroupManager before its membership is
            // tested.
            if (groupManager.hasMembership(group, user)) return true;
        }

        return false;
    }
}
