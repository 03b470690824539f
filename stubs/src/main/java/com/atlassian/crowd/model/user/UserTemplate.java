// Stand-in for the host's API: the changed fields of a directory user, handed to an update.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.embedded.api.User;

/**
 * Holds a user's name and changed fields; unlike Crowd's class, this stub cannot set a directory
 * id, so it stays 0.
 */
public class UserTemplate implements User {
    private final String name;
    private String displayName;
    private String emailAddress;
    private boolean active = true;
    private long directoryId;

    public UserTemplate(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }
}
