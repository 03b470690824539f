// Stand-in for the host's API: no user directory has the id.
package com.atlassian.crowd.exception;

public class DirectoryNotFoundException extends Exception {
    public DirectoryNotFoundException(Long directoryId) {
        super("directory " + directoryId + " not found");
    }
}
