/*
 * Exposes two REST endpoints under /import for restoring a Confluence backup file and for polling
 * the progress of the import task that restore starts. importFile checks the caller, reads its
 * options from a JSON body, and resolves the file inside the restore folder of the shared or local
 * home. It then builds an import context and task, and either hands the task to the long-running
 * task manager or runs it on the request thread. The id of the last asynchronously started import
 * is kept in plugin data under IMPORT_TASK, so a later call can see that an import is still
 * running. getTaskIdInfo reads any task's state by id.
 */
package com.telberia.confluence.plugins.restextender.space.backup;

import com.atlassian.confluence.importexport.DefaultImportContext;
import com.atlassian.confluence.importexport.ImportExportException;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.importexport.actions.ImportLongRunningTask;
import com.atlassian.confluence.importexport.impl.ExportDescriptor;
import com.atlassian.confluence.importexport.impl.UnexpectedImportZipFileContents;
import com.atlassian.confluence.search.IndexManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ExtenderConfiguration;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import java.io.File;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class contains methods related to Space Backup and Restore
 * </p>
 */
@Path("/import")
public class ImportRestApi {

  private static final Logger log = LoggerFactory.getLogger(ImportRestApi.class);

  /**
   * Looked up through ComponentLocator rather than injected; it is handed to every import task
   * created here.
   */
  private final ImportExportManager importExportManager;
  private final LongRunningTaskManager longRunningTaskManager;
  private final ServletContextFactory servletContextFactory;
  private final ExtenderConfiguration extenderConfiguration;

  /**
   * Also looked up rather than injected; each import task gets it so the index can be rebuilt when
   * the context asks for that.
   */
  private final IndexManager indexManager;

  private final EventPublisher eventPublisher;

  private ToolsHelper toolsHelper;

  /**
   * Plugin-data key holding the id of the most recently started asynchronous import. Only the
   * asynchronous branch of importFile writes it, so synchronous runs never show up as in progress.
   */
  private static final String IMPORT_TASK = "com.telberia.confluence.plugins.restextender.import.taskId";
  public static final String RESTORE_DIR = "restore";

  /**
   * Mixes constructor injection with ComponentLocator lookups for the import manager and index
   * manager.
   */
  @Inject
  public ImportRestApi(@ConfluenceImport LongRunningTaskManager longRunningTaskManager, @ConfluenceImport ServletContextFactory servletContextFactory,
      @ConfluenceImport EventPublisher eventPublisher, ToolsHelper toolsHelper, ExtenderConfiguration extenderConfiguration) {
    this.toolsHelper = toolsHelper;
    importExportManager = ComponentLocator.getComponent(ImportExportManager.class);
    this.longRunningTaskManager = longRunningTaskManager;
    this.servletContextFactory = servletContextFactory;
    this.eventPublisher = eventPublisher;
    this.extenderConfiguration = extenderConfiguration;
    this.indexManager = ComponentLocator.getComponent(IndexManager.class);
  }

  
  /**
   * <p>
   * get information about the restore in progress
   * </p>
   * 
   * @param taskId
   * @return task information
   */

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/task/{taskId}")
  public Response getTaskIdInfo(@PathParam("taskId") String taskId) {

    // Guards run in order and each one returns early: license first, then administrator rights. No
    // read-only check here, since this endpoint only reads task state.
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    }

    if (!toolsHelper.isConfluenceAdministrator()) {
      return toolsHelper.permissionViolation();
    }
    
    Map<String, Object> response = new HashMap<String, Object>();

    // The task is looked up with the current user together with the id parsed from the path.
    LongRunningTask longRunningTask = longRunningTaskManager
        .getLongRunningTask(toolsHelper.getAuthenticatedUser(), LongRunningTaskId.valueOf(taskId));

    // A missing task, or one whose name is null, gets the task-not-exist response instead of a
    // status map.
    if (!longRunningTaskExist(longRunningTask)) {
      return toolsHelper.taskIdNotExist(taskId);
    } else {
      response.put("name", longRunningTask.getName());
      response.put("currentStatus", longRunningTask.getCurrentStatus());
      response.put("isComplete", longRunningTask.isComplete());
      response.put("isSuccessful", longRunningTask.isSuccessful());
      response.put("percentageComplete", longRunningTask.getPercentageComplete());
      response.put("prettyElapsedTime", longRunningTask.getPrettyElapsedTime());
      response.put("prettyTimeRemaining", longRunningTask.getPrettyTimeRemaining());

      return Response.ok(response).build();
    }
  }

  
  /**
   * <p>
   * import file
   * </p>
   * 
   * @param jsonString
   *          dirType
   *          fileName
   *          reindex (optional)
   *          synchronous (optional)
   *          
   * @return taskId
   */
  
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("/file")
  public Response importFile(String jsonString) {

    // Guards run in order: license, read-only mode, administrator rights; the first failure is
    // returned.
    if (!toolsHelper.isLicenseIsValid()) {
      return toolsHelper.licenseIsInvalid();
    }

    if (toolsHelper.isReadOnly()) {
      return toolsHelper.readOnlyMode();
    }

    if (!toolsHelper.isConfluenceAdministrator()) {
      return toolsHelper.permissionViolation();
    }

    Map<String, Object> response = new HashMap<String, Object>();

    User user = toolsHelper.getAuthenticatedUser();

    // A body that is not a JSON object makes this constructor throw, and this method does not
    // catch it.
    JSONObject jsonObject = new JSONObject(jsonString);

    // Defaults to asynchronous when the key is absent.
    boolean synchronous = false;
    if (jsonObject.has("synchronous")) {
      synchronous = jsonObject.getBoolean("synchronous");
    }

    // The guard against concurrent imports applies only when tasks can run in the background.
    // Otherwise every import runs synchronously below and no id is stored.
    if (isLongRunningTaskSupported()) {
      Object taskIdObject = extenderConfiguration.getPluginDataValue(IMPORT_TASK);

      // A null or empty stored value means no import has been recorded yet.
      if (taskIdObject != null && !"".equals(taskIdObject.toString())) {

        LongRunningTask longRunningTask = longRunningTaskManager
            .getLongRunningTask(user, LongRunningTaskId.valueOf(taskIdObject.toString()));

        if (log.isDebugEnabled() && longRunningTask != null) {
          log.debug("getName " + longRunningTask.getName());
          log.debug("isComplete " + longRunningTask.isComplete());
          log.debug("getCurrentStatus " + longRunningTask.getCurrentStatus());
          log.debug("isSuccessful " + longRunningTask.isSuccessful());
        }

        // TODO need to improve
        if (longRunningTaskExist(longRunningTask) && !longRunningTask.isComplete()) {

          response.put("status", "waiting");
          response.put("message", "another import is in progress");
          response.put("taskId", taskIdObject.toString());

          return Response.ok(response).build();
        }
        log.debug("done");
      }
    }

    // Optional. A missing or unreadable value leaves the empty string, which selects the default
    // home directory below.
    String dirType = "";
    try {
      dirType = jsonObject.getString("dirType");
    } catch (Exception ex) {
      log.debug("RESTAPI - dirType - debug:empty");
    }
    String fileName = "";
    try {
      fileName = jsonObject.getString("fileName");
    } catch (Exception ex) {
      log.debug("RESTAPI - fileName - debug:empty");
    }

    // fileName is the only required field; a missing one and an empty one both give the same
    // field-required response.
    if (fileName == null || fileName.equals("")) {
      return toolsHelper.fieldRequired("fileName");
    }

    // Any failure reading the value, including a missing key, leaves reindexing off.
    boolean reindex = false;
    try {
      reindex = jsonObject.getBoolean("reindex");
    } catch (Exception ex) {
      log.debug("RESTAPI - reindex - debug:empty");
    }

    try {

      String homeDir = "";

      // Empty dirType picks the shared home on a Data Center license, otherwise the local home.
      // "sharedHomeDirectory", in any letter case, picks the shared home but falls back to the
      // local home when that is "". Example: dirType "SHAREDHOMEDIRECTORY" with a shared home of
      // "" resolves to the local home. Any other value picks the local home.
      if (dirType.equals("")) {
        
        if (toolsHelper.isLicensedForDataCenter()) {
          homeDir = toolsHelper.getSharedHomeDirectory();
        } else {
          homeDir = toolsHelper.getLocalHomeDirectory();
        }
      } else {
        if (dirType.equalsIgnoreCase("sharedHomeDirectory")) {
          homeDir = toolsHelper.getSharedHomeDirectory();
          if (homeDir.equals("")) {
            homeDir = toolsHelper.getLocalHomeDirectory();
          }
         } else {
          homeDir = toolsHelper.getLocalHomeDirectory();
        }
      }

      if (log.isDebugEnabled()) {
        log.debug("homeDir: " + homeDir);
      }
      
      // Restore files are only read from the "restore" folder directly under the chosen home
      // directory; a file name leading out of it (such as "../x.zip") is refused.
      File restoreDirectory = new File(homeDir + File.separator + RESTORE_DIR);
      if (!restoreDirectory.isDirectory()) {
        return toolsHelper.customMessageError("restore directory doesn't exist, you need to create a directory called 'restore' in your Confluence home folder and then copy your restore file there",
            true);
      }

      File localRestoreFile = new File(restoreDirectory, fileName);

      // Both paths are normalized and compared by whole name elements. "sub/../a.zip" becomes
      // restore/a.zip and passes, while a sibling folder such as restore2 does not count as inside
      // restore.
      if (localRestoreFile == null || !localRestoreFile.toPath().normalize().startsWith(restoreDirectory.toPath().normalize())) {
        return toolsHelper.customMessageError("error loading restore file", true);
      }

      // Existence and file-type checks give separate messages, each echoing the requested
      // fileName.
      if (!localRestoreFile.exists()) {
        return toolsHelper.customMessageError("restore file does not exist: " + fileName, true);
      }

      if (!localRestoreFile.isFile()) {
        return toolsHelper.customMessageError("restore file exists but is not a file: " + fileName, true);
      }

      // The descriptor read from the backup supplies the space key and default user group that go
      // into the import context.
      ExportDescriptor exportDescriptor = ExportDescriptor.getExportDescriptor(localRestoreFile);
      DefaultImportContext context = createImportContext(localRestoreFile, exportDescriptor);
      // Rebuild index after import
      context.setRebuildIndex(reindex);
      // The task is only created here; it runs either through the task manager or directly below.
      LongRunningTask task = createImportTask(context);

      // Runs in the background only when the container allows it and the caller did not ask for a
      // synchronous run; otherwise it runs on this request thread.
      if (isLongRunningTaskSupported() && !synchronous) {

        // The task is started with a null user. Its id is then stored so that later importFile
        // calls can detect that this import is still running.
        LongRunningTaskId taskId = longRunningTaskManager.startLongRunningTask(null, task);

        extenderConfiguration.setPluginDataValue(IMPORT_TASK, taskId.toString());

        if (log.isDebugEnabled()) {
          log.debug("Started log-running task " + taskId + " import file " + fileName);
        }

        response.put("status", "in progress");
        response.put("message", "importing file");
        response.put("taskId", taskId + "");

      } else {
        // Blocks until run returns. "done" is then reported without the task's success flag and
        // without a taskId.
        task.run();
        response.put("status", "done");
      }
    } catch (ImportExportException iee) {
      if (log.isDebugEnabled()) {
        log.debug(iee.getMessage(), iee);
      }
      return toolsHelper.customMessageError("import export exception: " + fileName, true);

    } catch (UnexpectedImportZipFileContents unexpectedImportZipFileContents) {
      if (log.isDebugEnabled()) {
        log.debug(unexpectedImportZipFileContents.getMessage(), unexpectedImportZipFileContents);
      }
      return toolsHelper.customMessageError("unexpected import zip file contents: " + fileName, true);
    }

    return Response.ok(response).build();
  }

  /**
   * The import runs as the authenticated Confluence user against the file's absolute path.
   * Working-file deletion is turned off, and the default user group and space key are copied from
   * the descriptor.
   */
  private DefaultImportContext createImportContext(File restoreFile, ExportDescriptor exportDescriptor) {
    DefaultImportContext defaultImportContext = new DefaultImportContext(restoreFile.getAbsolutePath(), exportDescriptor, toolsHelper.getAuthenticatedConfluenceUser());
    defaultImportContext.setDeleteWorkingFile(false);
    defaultImportContext.setDefaultUsersGroup(exportDescriptor.getDefaultUserGroup());
    defaultImportContext.setSpaceKeyOfSpaceImport(exportDescriptor.getSpaceKey());
    return defaultImportContext;
  }

  /**
   * creates a long-running-task which still needs to be started
   */
  private LongRunningTask createImportTask(DefaultImportContext context) {
    return new ImportLongRunningTask(eventPublisher, indexManager, importExportManager, context);
  }

  /**
   * Reads the comma-separated init parameter unsupportedContainersForExportLongRunningTask. Each
   * trimmed entry is matched as a substring of the lowercased server info. Example: entries
   * "tomcat, jetty" and server info "Apache Tomcat" match on "tomcat", so this returns false.
   * Entries are not lowercased, so "Tomcat" would not match. With no factory or servlet context,
   * background tasks count as supported.
   */
  private boolean isLongRunningTaskSupported() {
    if (servletContextFactory != null && servletContextFactory.getServletContext() != null) {
      String runningServer = servletContextFactory.getServletContext().getServerInfo().toLowerCase();
      String unsupportedContainers = servletContextFactory.getServletContext().getInitParameter("unsupportedContainersForExportLongRunningTask");
      if (StringUtils.isNotBlank(unsupportedContainers)) {
        String[] containers = unsupportedContainers.split(",");

        for (int i = 0; i < containers.length; i++) {
          String container = StringUtils.trim(containers[i]);
          if (runningServer.contains(container)) {
            return false;
          }
        }
      }
      return true;
    }

    return true;
  }

  /**
   * A task counts as existing only when it is non-null and has a non-null name; both endpoints
   * rely on this test.
   */
  private boolean longRunningTaskExist(LongRunningTask longRunningTask) {

    if ((longRunningTask != null) && (longRunningTask.getName() != null)) {
      return true;
    } else {
      return false;
    }

  }

}
