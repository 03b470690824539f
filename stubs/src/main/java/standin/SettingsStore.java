// The stand-in host's plug-in settings and Bandana store: the global settings and the global Bandana context are one map.
package standin;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class SettingsStore implements PluginSettingsFactory, BandanaManager {
    private final Model model;

    public SettingsStore(Model model) {
        this.model = model;
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                return model.settings.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                return value == null ? model.settings.remove(key) : model.settings.put(key, value);
            }

            @Override
            public Object remove(String key) {
                return model.settings.remove(key);
            }
        };
    }

    private Map<String, Object> store(BandanaContext context) {
        String spaceKey = context instanceof ConfluenceBandanaContext ? ((ConfluenceBandanaContext) context).getSpaceKey() : null;
        return spaceKey == null ? model.settings : model.spaceSettings.computeIfAbsent(spaceKey, k -> new ConcurrentHashMap<>());
    }

    @Override
    public Iterable<String> getKeys(BandanaContext context) {
        return new ArrayList<>(store(context).keySet());
    }

    /**
     * Space lookups here never fall back to global values, unlike Confluence's Bandana, which
     * inherits them from the global context.
     */
    @Override
    public Object getValue(BandanaContext context, String key) {
        return store(context).get(key);
    }
}
