// Stand-in for the host's API: user directories and their synchronisation.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.exception.DirectoryNotFoundException;

public interface DirectoryManager {
    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId);

    boolean isSynchronisable(long directoryId) throws DirectoryNotFoundException;

    boolean isSynchronising(long directoryId) throws DirectoryNotFoundException;

    void synchroniseCache(long directoryId, SynchronisationMode mode) throws DirectoryNotFoundException;

    void synchroniseCache(long directoryId, SynchronisationMode mode, boolean runInBackground) throws DirectoryNotFoundException;
}
