// Stand-in for the host's API: writes and reads space exports (the plug-in only hands it on; the stand-in's tasks call these).
package com.atlassian.confluence.importexport;

import java.io.File;

public interface ImportExportManager {
    /** Writes the export the context describes and answers the file written. */
    File exportSpace(DefaultExportContext context) throws ImportExportException;

    /** Restores what the context's file holds. */
    void importSpace(DefaultImportContext context) throws ImportExportException;
}
