// Stand-in for the host's API: one module of an installed plug-in, as the descriptor declares it.
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    String getKey();

    String getCompleteKey();

    boolean isEnabled();
}
