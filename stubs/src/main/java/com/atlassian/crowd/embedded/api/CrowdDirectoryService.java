// Stand-in for the host's API: the configured user directories.
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {
    List<Directory> findAllDirectories();

    Directory findDirectoryById(long id);
}
