// Stand-in for the host's API: the profile properties of users, in groups of keys.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.List;

public interface UserDetailsManager {
    List<String> getProfileGroups();

    List<String> getProfileKeys(String group);

    String getStringProperty(User user, String key);

    void setStringProperty(User user, String key, String value);
}
