// Stand-in for the host's API: the host's home folders and start-up properties.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {
    File getLocalHome();

    File getSharedHome();

    Object getFilePathProperty(String key);
}
