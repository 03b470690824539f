// Stand-in for the host's API: a person as the host's REST model shows it.
package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

public class User {
    private final String username;
    private final String displayName;
    private final UserKey userKey;

    /**
     * This stub drops the profile picture, unlike the real User.
     */
    public User(Object profilePicture, String username, String displayName, UserKey userKey) {
        this.username = username;
        this.displayName = displayName;
        this.userKey = userKey;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public UserKey getUserKey() {
        return userKey;
    }
}
