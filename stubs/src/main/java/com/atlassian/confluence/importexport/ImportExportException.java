// Stand-in for the host's API: an export or import failed.
package com.atlassian.confluence.importexport;

public class ImportExportException extends Exception {
    public ImportExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
