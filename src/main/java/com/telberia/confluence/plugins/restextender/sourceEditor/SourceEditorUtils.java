/*
 * Exposes REST endpoints under /sourceEditor that let a Confluence administrator read and edit a
 * source-editor group list and an allow-all flag, both kept in Bandana storage through
 * ToolsHelper. The group list is one string with names joined by "@@@": getGroups splits it,
 * addGroup appends to it and removeGroup rebuilds it without the named group. allowAll and
 * disallowAll overwrite the flag with a fixed word, and getConfig reports "allowAll" only when
 * that word is stored. Every endpoint first checks administrator rights and otherwise returns the
 * helper's permission response.
 */
package com.telberia.confluence.plugins.restextender.sourceEditor;

import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/sourceEditor")
public class SourceEditorUtils {
    private static final Logger log = LoggerFactory.getLogger(SourceEditorUtils.class);
    private final ToolsHelper toolsHelper;

    @Inject
    public SourceEditorUtils(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }


    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getGroups")
    public Response getGroups() {

        if (!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        Map<String, Object> response = new HashMap<>();
        ArrayList<String> groupsArray = new ArrayList<>();
        // The stored value may be null when it was never set, or an empty string after the last
        // group was removed.
        Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getSourceEditorGroups());

        if (groups != null) {
            // String.split drops trailing empty pieces, so "a@@@b" gives [a, b] and "a@@@" gives
            // just [a].
            if (groups.toString().contains("@@@")) {
                String groupsTable[] = groups.toString().split("@@@");
                groupsArray.addAll(Arrays.asList(groupsTable));
            } else if (!groups.toString().isEmpty()) {
                groupsArray.add(groups.toString());
            }
        }

        response.put("groups", groupsArray);
        return Response.ok(response).build();
    }


    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/allowAll")
    public Response allowAll() {

        if (!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        // Overwrites the flag outright; getConfig matches this word case-insensitively.
        toolsHelper.setBandanaObjectByType(toolsHelper.getSourceEditorAllowAll(), "allowAll");
        return Response.ok().build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/disallowAll")
    public Response disallowAll() {

        if (!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        toolsHelper.setBandanaObjectByType(toolsHelper.getSourceEditorAllowAll(), "disallowAll");
        return Response.ok().build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/removeGroup/{groupName}")
    public Response removeGroup(@PathParam("groupName") String groupName) {

        if (!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        StringBuilder newGroups = new StringBuilder();
        Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getSourceEditorGroups());

        if (groups != null) {
            if (groups.toString().contains("@@@")) {
                String[] groupsTable = groups.toString().split("@@@");
                for (String groupTableName : groupsTable) {
                    // The match ignores case and the loop does not stop at the first hit, so every
                    // copy of the name is dropped. The separator is added only between kept names,
                    // so removing "b" from "a@@@b@@@c" stores "a@@@c" with no stray "@@@".
                    if (!groupTableName.equalsIgnoreCase(groupName)) {
                        if (newGroups.length() > 0) newGroups.append("@@@");
                        newGroups.append(groupTableName);
                    }
                }
            } else if (!groups.toString().isEmpty()) {
                // If the single stored name matches, newGroups stays empty and an empty string is
                // stored.
                if (!groups.toString().equalsIgnoreCase(groupName))
                    newGroups = new StringBuilder(groups.toString());
            }

            // The value is rewritten even when nothing matched. When nothing was stored at all,
            // nothing is written.
            toolsHelper.setBandanaObjectByType(toolsHelper.getSourceEditorGroups(), newGroups.toString());
        }

        return Response.ok().build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/configuration")
    public Response getConfig() {
        if (!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        Map<String, Object> response = new HashMap<>();
        // The default empty string covers both a stored "disallowAll" and a flag that was never
        // set.
        response.put("limitSourceCode", "");

        Object allowAll = toolsHelper.getBandanaObjectByType(toolsHelper.getSourceEditorAllowAll());
        if (allowAll != null && allowAll.toString() != null && allowAll.toString().equalsIgnoreCase("allowAll")) {
            response.put("limitSourceCode", "allowAll");
        }

        return Response.ok(response).build();
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/addGroup/{groupName}")
    public Response addGroup(@PathParam("groupName") String groupName) {

        if (!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getSourceEditorGroups());
        // No duplicate check is made, so adding an existing name stores it twice. An empty or
        // missing value gets the bare name, which avoids a leading "@@@".
        if (groups != null && !groups.toString().isEmpty())
            toolsHelper.setBandanaObjectByType(toolsHelper.getSourceEditorGroups(), groups.toString() + "@@@" + groupName);
        else toolsHelper.setBandanaObjectByType(toolsHelper.getSourceEditorGroups(), groupName);

        return Response.ok().build();
    }
}
