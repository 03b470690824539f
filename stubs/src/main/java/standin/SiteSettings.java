// The stand-in host's site settings: global settings, read-only mode, home folders, locale and date format.
package standin;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.user.User;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.springframework.stereotype.Component;

@Component
public class SiteSettings implements SettingsManager, AccessModeService, BootstrapManager, LocaleManager, FormatSettingsManager {
    private final Model model;
    private final HostConfig config;

    public SiteSettings(Model model, HostConfig config) {
        this.model = model;
        this.config = config;
    }

    @Override
    public Settings getGlobalSettings() {
        return model.globalSettings;
    }

    @Override
    public void updateGlobalSettings(Settings settings) {
        model.globalSettings = settings;
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return model.readOnly;
    }

    @Override
    public void updateAccessMode(AccessMode accessMode) {
        model.readOnly = accessMode == AccessMode.READ_ONLY;
    }

    @Override
    public File getLocalHome() {
        return config.home();
    }

    @Override
    public File getSharedHome() {
        return new File(config.home(), "shared-home");
    }

    @Override
    public Object getFilePathProperty(String key) {
        return model.bootstrapProperties.get(key);
    }

    /** The user's locale preference (as "de_DE"), else English. */
    @Override
    public Locale getLocale(User user) {
        Model.UserRecord record = user == null ? null : model.userRecord(user.getName());
        String tag = record == null ? null : record.properties.get("confluence.user.locale");
        return tag == null ? Locale.ENGLISH : LocaleUtils.toLocale(tag);
    }

    @Override
    public String getDateTimeFormat() {
        // This is always the same pattern, unlike Confluence, where an administrator can change
        // the date-time format in the site's formatting settings.
        return "MMM dd, yyyy HH:mm";
    }
}
