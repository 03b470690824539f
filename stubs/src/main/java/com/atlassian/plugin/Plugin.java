// Stand-in for the host's API: an installed plug-in.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();
}
