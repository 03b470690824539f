// Stand-in for the host's API: looks up the installed plug-ins' modules.
package com.atlassian.plugin;

public interface PluginAccessor {
    /** The enabled module with that complete key ("pluginKey:moduleKey"), or null. */
    ModuleDescriptor<?> getEnabledPluginModule(String completeKey);
}
