// The stand-in host's user profile properties over the model.
package standin;

import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.user.User;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Profile properties are kept only in the in-memory model, unlike Confluence, which stores them
 * persistently.
 */
@Component
public class InMemoryUserDetailsManager implements UserDetailsManager {
    private final Model model;

    public InMemoryUserDetailsManager(Model model) {
        this.model = model;
    }

    @Override
    public List<String> getProfileGroups() {
        return List.of("personal", "business");
    }

    @Override
    public List<String> getProfileKeys(String group) {
        return "personal".equals(group) ? List.of("phone", "im", "website") : List.of("position", "department", "location");
    }

    @Override
    public String getStringProperty(User user, String key) {
        Model.UserRecord record = user == null ? null : model.userRecord(user.getName());
        return record == null ? null : record.properties.get(key);
    }

    @Override
    public void setStringProperty(User user, String key, String value) {
        Model.UserRecord record = user == null ? null : model.userRecord(user.getName());
        if (record == null) return;
        if (value == null) record.properties.remove(key);
        else record.properties.put(key, value);
    }
}
