// Stand-in for the host's API: exports one space as a background task; on success its status links the zip written.
package com.atlassian.confluence.importexport.actions;

import com.atlassian.confluence.importexport.DefaultExportContext;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

import standin.BackgroundTask;

public class ExportSpaceLongRunningTask extends BackgroundTask {
    private final String contextPath;
    private final DefaultExportContext context;
    private final ImportExportManager importExportManager;
    private volatile String downloadPath;

    /**
     * This stub ignores the user, the content to include or exclude, the gate keeper, the
     * managers, the type and the content option, unlike the host's task, which uses them to choose
     * what is exported.
     */
    public ExportSpaceLongRunningTask(ConfluenceUser user, String contextPath, DefaultExportContext context, Set<Long> contentToInclude,
            Set<Long> contentToExclude, GateKeeper gateKeeper, ImportExportManager importExportManager, PermissionManager permissionManager,
            SpaceManager spaceManager, String spaceKey, String type, String contentOption) {
        super("Export of space " + spaceKey);
        this.contextPath = contextPath;
        this.context = context;
        this.importExportManager = importExportManager;
    }

    @Override
    protected String perform() throws Exception {
        downloadPath = contextPath + "/download/temp/" + importExportManager.exportSpace(context).getName();
        return "Export complete. <a class=\"space-export-download-path\" href=\"" + downloadPath + "\">Download here</a>";
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
