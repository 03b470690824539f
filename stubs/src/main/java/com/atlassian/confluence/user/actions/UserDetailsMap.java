// Stand-in for the host's API: a user's profile properties, read from and written back to the UserDetailsManager.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.user.User;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserDetailsMap {
    private final User user;
    private final UserDetailsManager userDetailsManager;
    private final Map<String, String> properties = new LinkedHashMap<>();

    public UserDetailsMap(User user, UserDetailsManager userDetailsManager) {
        this.user = user;
        this.userDetailsManager = userDetailsManager;
        for (String group : userDetailsManager.getProfileGroups()) {
            for (String key : userDetailsManager.getProfileKeys(group)) {
                String value = userDetailsManager.getStringProperty(user, key);
                if (value != null) properties.put(key, value);
            }
        }
    }

    public void copyPropertiesToManager() {
        properties.forEach((key, value) -> userDetailsManager.setStringProperty(user, key, value));
    }
}
