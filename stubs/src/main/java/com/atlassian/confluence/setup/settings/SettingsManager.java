// Stand-in for the host's API: reads and stores the global settings.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
    Settings getGlobalSettings();

    void updateGlobalSettings(Settings settings);
}
