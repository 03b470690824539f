/*
 * Copies the plugin's old settings from Bandana into ExtenderConfiguration, once, as a plugin
 * upgrade task. doUpgrade first reads a flag from ExtenderConfiguration. If the flag is not
 * "true", it walks every key in the global Confluence Bandana context, copies those with one of
 * three key prefixes as strings, and then writes the flag. Later runs find the flag and skip the
 * copy.
 */
package com.telberia.confluence.plugins.restextender.upgrade;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.telberia.confluence.plugins.restextender.helper.ExtenderConfiguration;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
public class BandanaManagerMigrationTask implements PluginUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(BandanaManagerMigrationTask.class);
    private final ExtenderConfiguration extenderConfiguration;
    /**
     * Key of the flag entry in ExtenderConfiguration that marks the copy as done.
     */
    private static final String           BANDANA_DEPRECATED    = "com.telberia.confluence.plugins.restextender.bandanaMigration";
    private static final String           DEFAULT_FALSE_VALUE   = "false";
    private static final String           DEFAULT_EMPTY_VALUE   = "";

    public BandanaManagerMigrationTask(ExtenderConfiguration extenderConfiguration) {
        this.extenderConfiguration = extenderConfiguration;
    }

    @Override
    public int getBuildNumber() {
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "BandanaManager Migration Task - BandanaManager -> PluginSettings";
    }

    @Override
    public Collection<Message> doUpgrade() {
        if (!isMigrated()) {
            migrateBandanaManager();
        }
        // No messages are ever returned, whether the copy ran or was skipped.
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return "com.telberia.confluence.plugins.restapi-extender";
    }

    public boolean isMigrated() {
        // An unset flag comes back as "false". The test is case-insensitive, so "TRUE" also counts
        // as migrated.
        Object migrated = extenderConfiguration.getString(BANDANA_DEPRECATED, DEFAULT_FALSE_VALUE);
        if (migrated == null) {
            return false;
        }
        return migrated.toString().equalsIgnoreCase("true");
    }

    public void migrateBandanaManager() {
        log.warn(" --- EXTENDER --- BandanaManager Migration Task --- START --- ");
        // Looked up at call time, not injected through the constructor.
        BandanaManager bandanaManager = ComponentLocator.getComponent(BandanaManager.class);
        for (String key : bandanaManager.getKeys(new ConfluenceBandanaContext())) {
            // The prefixes are tested on the lowercased key, so a key with mixed case still
            // matches. Null and empty keys are skipped.
            if (key != null && !key.isEmpty()
                    && (key.toLowerCase().startsWith("com.telberia.confluence.plugins.restapi-extender")
                            || key.toLowerCase().startsWith("com.telberia.confluence.plugins.restapiextender")
                            || key.toLowerCase().startsWith("com.telberia.confluence.plugins.extender"))) {
                log.warn(" --- EXTENDER --- BandanaManager Migration Task --- " + key + " --- init --- ");
                Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), key);
                // A null value is stored as the empty string, and any other value as its toString
                // text, so non-string objects keep only that text.
                if (value == null) {
                    extenderConfiguration.setString(key, DEFAULT_EMPTY_VALUE);
                } else {
                    extenderConfiguration.setString(key, value.toString());
                }
                log.warn(" --- EXTENDER --- BandanaManager Migration Task --- " + key + " --- done --- ");
            }
        }
        log.warn(" --- EXTENDER --- BandanaManager Migration Task --- END --- ");
        // The flag is written only after the loop ends. If an exception escapes the loop, the flag
        // stays unset, and the next doUpgrade repeats the copy, overwriting keys already copied.
        extenderConfiguration.setString(BANDANA_DEPRECATED, "true");
    }

}
