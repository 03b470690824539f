/*
 * Exposes two REST endpoints for exporting Confluence spaces. POST /export/space/{spaceKey} checks
 * the license, that the space exists and that the caller may export it. It then builds an XML or
 * HTML export context and runs an ExportSpaceLongRunningTask, either as a background task or
 * directly in the request thread. GET /export/task/{taskId} reports that task's progress and, once
 * it has finished well, the archive name and download link. The two endpoints share a per-user
 * plugin-data entry holding "taskId@@@@spaceKey", which the POST endpoint writes when it starts a
 * background export and reads to refuse a new export while the stored one is still running.
 * isLongRunningTaskSupported picks the mode from the servlet container the plugin runs in.
 */
package com.telberia.confluence.plugins.restextender.space.backup;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.importexport.DefaultExportContext;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.importexport.actions.ExportSpaceLongRunningTask;
import com.atlassian.confluence.importexport.impl.ExportScope;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ExtenderConfiguration;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import java.util.HashMap;
import java.util.Map;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/export")
public class ExportRestApi {
    private static final Logger log = LoggerFactory.getLogger(ExportRestApi.class);

    /**
     * SpaceManager Component
     */
    private final SpaceManager spaceManager;

    /**
     * ImportExportManager Component
     */
    private final ImportExportManager importExportManager;

    /**
     * GateKeeper Component
     */
    private final GateKeeper gateKeeper;

    /**
     * LongRunningTaskManager Component
     */
    private final LongRunningTaskManager longRunningTaskManager;

    /**
     * PermissionManager Component
     */
    private final PermissionManager permissionManager;

    /**
     * ServletContextFactory Component
     */
    private final ServletContextFactory servletContextFactory;

    /**
     * ExtenderConfiguration Component
     */
    private final ExtenderConfiguration extenderConfiguration;

    /**
     * GroupManager Component
     */
    private final GroupManager groupManager;

    /**
     * Supplies the license check, the current-user and space lookups, the space permission manager
     * and the prebuilt error responses used by both endpoints.
     */
    private ToolsHelper toolsHelper;

    @Inject
    public ExportRestApi(@ConfluenceImport SpaceManager spaceManager,
                         @ConfluenceImport ImportExportManager importExportManager,
                         @ConfluenceImport GateKeeper gateKeeper,
                         @ConfluenceImport PermissionManager permissionManager,
                         @ConfluenceImport LongRunningTaskManager longRunningTaskManager,
                         @ConfluenceImport ServletContextFactory servletContextFactory,
                         @ConfluenceImport GroupManager groupManager,
                         ToolsHelper toolsHelper,
                         ExtenderConfiguration extenderConfiguration) {
        this.spaceManager = spaceManager;
        this.groupManager = groupManager;
        this.toolsHelper = toolsHelper;
        this.importExportManager = importExportManager;
        this.gateKeeper = gateKeeper;
        this.permissionManager = permissionManager;
        this.longRunningTaskManager = longRunningTaskManager;
        this.servletContextFactory = servletContextFactory;
        this.extenderConfiguration = extenderConfiguration;
    }

    /**
     * Polling endpoint for a task id returned by exportSpace; the lookup is scoped to the
     * authenticated user, so only that user's tasks are found.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/task/{taskId}")
    public Response getTaskIdInfo(@PathParam("taskId") String taskId) {

        // The license is checked before any task lookup, so an invalid license answers every
        // request the same way.
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<String, Object>();

        LongRunningTask longRunningTask = this.longRunningTaskManager.getLongRunningTask(this.toolsHelper.getAuthenticatedUser(), LongRunningTaskId.valueOf(taskId));
        // A null task or one without a name counts as unknown and yields the task-not-found
        // response instead of a partial progress map.
        if (!longRunningTaskExist(longRunningTask)) {
            return toolsHelper.taskIdNotExist(taskId);
        }
        response.put("name", longRunningTask.getName());
        response.put("currentStatus", longRunningTask.getCurrentStatus());
        response.put("isComplete", longRunningTask.isComplete());
        response.put("isSuccessful", longRunningTask.isSuccessful());

        response.put("percentageComplete", longRunningTask.getPercentageComplete());
        response.put("prettyElapsedTime", longRunningTask.getPrettyElapsedTime());
        response.put("prettyTimeRemaining", longRunningTask.getPrettyTimeRemaining());

        // The link fields are added only when the task is both complete and successful; a finished
        // but failed task returns only the progress fields.
        if (longRunningTask.isSuccessful() && longRunningTask.isComplete()) {
            String path = longRunningTask.getCurrentStatus();

            // the file name and download link are extracted from the status message; ignored if absent
            try {
                // Example: for a status containing href="/dl/Confluence-space-export-1.zip",
                // fileName runs from "Confluence-space-export" to the end of ".zip", giving
                // "Confluence-space-export-1.zip". downloadPath starts six characters after
                // "href=", skipping the quote, and gives "/dl/Confluence-space-export-1.zip".
                response.put("fileName", path.substring(path.indexOf("Confluence-space-export"), path.indexOf(".zip") + 4));
                response.put("downloadPath", path.substring(path.indexOf("href=") + 6, path.indexOf(".zip") + 4));
            } catch (Exception e) {

            }
        }

        return Response.ok(response).build();

    }


    /**
     * Export Confluence spaces in xml or html format.
     *
     * @param jsonString request body, e.g.
     * {
     * "exportType":"xml",
     * "exportComments":"true",
     * "exportAttachments":"true"
     * }
     * @param spaceKey key of the space to export
     * @throws EntityException
     */

    @POST
    @ReadOnlyAccessAllowed
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/space/{spaceKey}")
    public Response exportSpace(String jsonString, @PathParam("spaceKey") String spaceKey) throws EntityException {
        // Steps run in a fixed order: license, space existence, permission, busy check, request
        // fields, then the export. Each early return skips all later steps, so no task is started
        // on any failure.
        Map<String, Object> response = new HashMap<String, Object>();

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        if (log.isDebugEnabled()) {
            log.debug("   isConfluenceAdministrator() - " + toolsHelper.isConfluenceAdministrator());
            log.debug("   hasSpaceExportPermission()  - " + isCurrentUserHasSpaceExportPermission(space));
        }

        // Confluence administrators always pass. Anyone else needs the EXPORTSPACE permission,
        // held directly or through a group, and the "exportSpace" feature must not be disabled for
        // space administrators.
        if (!toolsHelper.isConfluenceAdministrator() && (!isCurrentUserHasSpaceExportPermission(space) || toolsHelper.isDisabledForSpaceAdministrator("exportSpace"))) {
            return toolsHelper.permissionViolation();
        }
        ConfluenceUser authenticatedUser = this.toolsHelper.getAuthenticatedConfluenceUser();

        // A body that is not valid JSON makes the JSONObject constructor throw a JSONException,
        // which leaves this method uncaught.
        JSONObject jsonObject = new JSONObject(jsonString);
        boolean synchronous = false;
        boolean multiple = false;

        // "multiple" true skips the busy check below, and "synchronous" true forces the export to
        // run in the request thread. Both default to false when absent, and a value getBoolean
        // cannot read as a boolean throws out of the method.
        if (jsonObject.has("multiple")) {
            multiple = jsonObject.getBoolean("multiple");
        }
        if (jsonObject.has("synchronous")) {
            synchronous = jsonObject.getBoolean("synchronous");
        }

        // The busy check applies only when background tasks are possible, since synchronous
        // exports never store a task id.
        if (isLongRunningTaskSupported() && !multiple) {
            Object taskIdObject = this.extenderConfiguration.getPluginDataValue(EXPORT_TASK + authenticatedUser.getKey());
            if (taskIdObject != null && !"".equals(taskIdObject.toString())) {
                String taskId = taskIdObject.toString();
                // The stored value has the form "taskId@@@@spaceKey". For example, "abc@@@@DOC"
                // gives taskId "abc" and spaceKey "DOC". The waiting response therefore reports
                // the space of the running export, while the export itself later uses
                // space.getKey().
                if (taskId.contains("@@@@")) {
                    spaceKey = taskId.substring(taskId.indexOf("@@@@") + 4);
                    taskId = taskId.substring(0, taskId.indexOf("@@@@"));
                }
                // The task manager may no longer hold the stored id's task, so it may be null.
                LongRunningTask longRunningTask = this.longRunningTaskManager.getLongRunningTask(this.toolsHelper.getAuthenticatedUser(), LongRunningTaskId.valueOf(taskId));
                if (log.isDebugEnabled() && longRunningTask != null) {
                    log.debug("getName " + longRunningTask.getName());
                    log.debug("isComplete " + longRunningTask.isComplete());/* completed or not. */
                    log.debug("getCurrentStatus " + longRunningTask.getCurrentStatus());/* complete with what message. */
                    log.debug("isSuccessful " + longRunningTask.isSuccessful());
                    log.debug("spaceKey " + spaceKey);
                    log.debug("taskId " + taskId);
                }
                // Reported as busy while a stored task exists and is not complete; once it is
                // complete, successful or not, a new export can start.
                if (longRunningTaskExist(longRunningTask) && !longRunningTask.isComplete()) {
                    response.put("status", "waiting");
                    response.put("spaceKey", spaceKey);
                    response.put("message", "another export is in progress");
                    response.put("taskId", taskId);

                    return Response.ok(response).build();
                }
                log.debug("done");
            }
        }

        // A missing exportType makes getString throw; the value then stays empty and the
        // field-required response is returned.
        String exportType = "";
        try {
            exportType = jsonObject.getString("exportType");
        } catch (Exception e) {
            log.debug("RESTAPI - exportType - debug:empty");
        }

        if (exportType == null || exportType.equals("")) {
            return toolsHelper.fieldRequired("exportType");
        }

        // The match is case-insensitive, so "XML" and "Html" are accepted. Any other value gets a
        // server-error response naming it.
        if (!(exportType.equalsIgnoreCase("xml")) && !(exportType.equalsIgnoreCase("html"))) {
            response.put("message", "exportType '" + exportType + "' does not exist");
            return Response.serverError().entity(response).build();
        }

        // exportComments and exportAttachments default to false when absent or unreadable, unlike
        // exportType, which is required.
        boolean exportComments = false;
        try {
            exportComments = jsonObject.getBoolean("exportComments");
        } catch (Exception e) {
            log.debug("RESTAPI - exportComments - debug:empty");
        }

        boolean exportAttachments = false;
        try {
            exportAttachments = jsonObject.getBoolean("exportAttachments");
        } catch (Exception e) {
            log.debug("RESTAPI - exportAttachments - debug:empty");
        }

        if (log.isDebugEnabled()) {
            log.debug("exportType :" + exportType);
            log.debug("exportAttachments :" + exportAttachments);
            log.debug("exportComments :" + exportComments);
        }

        // The context carries everything the task needs: space scope, type, comment and attachment
        // flags, the requesting user and the space key.
        DefaultExportContext exportContext = new DefaultExportContext();
        exportContext.setExportScope(ExportScope.SPACE);

        if (exportType.equalsIgnoreCase("xml"))
            exportContext.setType("TYPE_XML");
        else
            exportContext.setType("TYPE_HTML");

        exportContext.setExportComments(exportComments);
        exportContext.setExportAttachments(exportAttachments);
        exportContext.setUser(authenticatedUser);
        exportContext.setSpaceKey(space.getKey());
        // Both content-id sets handed to the task are built from this empty array, so they are
        // empty.
        long[] emptyContentToExInclude = {};
        // XML exports use the content option "all" and HTML exports use "visibleOnly".
        String contentOption = "all";
        if (exportContext.getType().equalsIgnoreCase("TYPE_XML"))
            contentOption = "all";
        else if (exportContext.getType().equalsIgnoreCase("TYPE_HTML"))
            contentOption = "visibleOnly";

        ExportSpaceLongRunningTask task = new ExportSpaceLongRunningTask(authenticatedUser,
                this.getContextPath(),
                exportContext,
                com.google.common.collect.Sets.newHashSet(ArrayUtils.toObject(emptyContentToExInclude)),
                com.google.common.collect.Sets.newHashSet(ArrayUtils.toObject(emptyContentToExInclude)),
                this.gateKeeper,
                this.importExportManager,
                this.permissionManager,
                this.spaceManager,
                space.getKey(),
                exportContext.getType(),
                contentOption);

        // In background mode, the task id and space key are stored under this user's key,
        // replacing any earlier entry. The caller gets the task id to poll through GET
        // /export/task/{taskId}.
        if (isLongRunningTaskSupported() && !synchronous) {
            LongRunningTaskId taskId = this.longRunningTaskManager.startLongRunningTask(authenticatedUser, task);
            extenderConfiguration.setPluginDataValue(EXPORT_TASK + authenticatedUser.getKey(), taskId.toString() + "@@@@" + space.getKey());

            if (log.isDebugEnabled()) log.debug("Started log-running task " + taskId + " for export of space " + space.getKey());
            response.put("status", "in progress");
            response.put("message", "writing export");
            response.put("taskId", taskId + "");
        } else {
            if (log.isDebugEnabled()) log.debug("Starting synchronous export of space " + space.getKey() + "; long-running tasks not enabled");
            task.run();
            String downloadPath = task.getDownloadPath();
            response.put("status", "done");
            response.put("downloadPath", downloadPath);
        }

        return Response.ok(response).build();
    }

    /**
     * Returns true when the servlet context cannot be reached. Otherwise it returns false only if
     * the lowercased server info contains one of the trimmed, comma-separated entries of the init
     * parameter. Example: the entries "jetty, weblogic" and the server info "Jetty/9.4" give
     * "jetty/9.4", which contains "jetty", so the result is false. Because only the server info is
     * lowercased, an entry matches only when written in lowercase.
     */
    private boolean isLongRunningTaskSupported() {
        if (this.servletContextFactory == null || this.servletContextFactory.getServletContext() == null) return true;

        final String runningServer = this.servletContextFactory.getServletContext().getServerInfo().toLowerCase();
        final String unsupportedContainers = this.servletContextFactory.getServletContext().getInitParameter("unsupportedContainersForExportLongRunningTask");
        if (StringUtils.isNotBlank(unsupportedContainers)) {
            String[] containers = unsupportedContainers.split(",");
            for (int i = 0; i < containers.length; i++) {
                String container = StringUtils.trim(containers[i]);
                if (runningServer.contains(container)) return false;
            }
        }
        return true;
    }


    /**
     * Supplies the servlet context path passed as the second argument of the
     * ExportSpaceLongRunningTask constructor.
     */
    private String getContextPath() {
        if (this.servletContextFactory.getServletContext() == null || this.servletContextFactory.getServletContext()
                .getContextPath() == null) {
            this.toolsHelper.getBaseUrl();
        }

        return this.servletContextFactory.getServletContext().getContextPath();
    }

    /**
     * Shared existence test for both endpoints: a task counts only when it is non-null and has a
     * name.
     */
    private boolean longRunningTaskExist(LongRunningTask lrt) {
        if (lrt == null || lrt.getName() == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Key prefix under which the running export task of a user is stored
     */
    private static final String EXPORT_TASK = "com.telberia.confluence.plugins.restextender.export.taskId.";

    /**
     * check if the user or one of its groups has the space export permission.
     *
     * @param space Space Entity
     * @return true if the user or one of its groups has the permission
     */
    private boolean isCurrentUserHasSpaceExportPermission(Space space) throws EntityException {

        // Looks up the User object for the current profile's username, since group membership is
        // checked against that object.
        UserProfile userProfile = toolsHelper.getCurrentUserProfile();
        User user = toolsHelper.getUserByName(userProfile.getUsername());

        // Both maps come from the space permission manager for the EXPORTSPACE permission on this
        // space: group names for the group grants and usernames for the direct user grants.
        Map<String, Long> groups = toolsHelper.getSpacePermissionManager().getGroupsForPermissionType("EXPORTSPACE", space);
        Map<String, Long> users = toolsHelper.getSpacePermissionManager().getUsersForPermissionType("EXPORTSPACE", space);

        if (log.isDebugEnabled()) {
            log.debug("groups: " + groups);
            log.debug("users: " + users);
        }

        // A direct grant is found by username. When both maps are empty, the method falls through
        // to false.
        if (users.get(userProfile.getUsername()) != null)
            return true;

        // Each group holding the permission is fetched by name and tested for membership; the
        // first match returns true, so groups after it are not checked.
        for (Map.Entry<String, Long> entry : groups.entrySet()) {
            Group group = groupManager.getGroup(entry.getKey());
            if (this.groupManager.hasMembership(group, user))
                return true;
        }

        return false;
    }
}
