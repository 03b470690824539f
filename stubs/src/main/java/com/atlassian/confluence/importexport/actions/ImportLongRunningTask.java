// Stand-in for the host's API: imports an export zip as a background task.
package com.atlassian.confluence.importexport.actions;

import com.atlassian.confluence.importexport.DefaultImportContext;
import com.atlassian.confluence.importexport.ImportExportManager;
import com.atlassian.confluence.search.IndexManager;
import com.atlassian.event.api.EventPublisher;

import standin.BackgroundTask;

public class ImportLongRunningTask extends BackgroundTask {
    private final ImportExportManager importExportManager;
    private final DefaultImportContext context;

    /**
     * The event publisher and index manager go unused in this stub, so no reindex follows the
     * import, unlike the host's task, which can rebuild the index.
     */
    public ImportLongRunningTask(EventPublisher eventPublisher, IndexManager indexManager, ImportExportManager importExportManager, DefaultImportContext context) {
        super("Import of " + context.getSpaceKeyOfSpaceImport());
        this.importExportManager = importExportManager;
        this.context = context;
    }

    @Override
    protected String perform() throws Exception {
        importExportManager.importSpace(context);
        return "Import complete.";
    }
}
