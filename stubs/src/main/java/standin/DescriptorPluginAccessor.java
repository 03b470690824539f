// The stand-in host's plug-in accessor: every module the descriptor declares is installed and enabled.
package standin;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;

import org.springframework.stereotype.Component;

@Component
public class DescriptorPluginAccessor implements PluginAccessor {
    private final Descriptor descriptor;

    public DescriptorPluginAccessor(Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public ModuleDescriptor<?> getEnabledPluginModule(String completeKey) {
        String prefix = descriptor.pluginKey() + ":";
        if (completeKey == null || !completeKey.startsWith(prefix)) return null;
        Descriptor.Module module = descriptor.module(completeKey.substring(prefix.length()));
        if (module == null) return null;
        return new ModuleDescriptor<Object>() {
            @Override
            public String getKey() {
                return module.key();
            }

            @Override
            public String getCompleteKey() {
                return completeKey;
            }

            // This is fixed at true, so every module the descriptor declares counts as enabled,
            // whereas the plugin framework's getEnabledPluginModule gives null for a disabled
            // module.
            @Override
            public boolean isEnabled() {
                return true;
            }
        };
    }
}
