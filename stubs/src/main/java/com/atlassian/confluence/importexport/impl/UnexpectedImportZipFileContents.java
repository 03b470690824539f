// Stand-in for the host's API: a zip to import does not hold what an export writes.
package com.atlassian.confluence.importexport.impl;

public class UnexpectedImportZipFileContents extends Exception {
    public UnexpectedImportZipFileContents(String message) {
        super(message);
    }
}
