// Stand-in for the host's API: the site's date and time formats.
package com.atlassian.confluence.core;

public interface FormatSettingsManager {
    String getDateTimeFormat();
}
