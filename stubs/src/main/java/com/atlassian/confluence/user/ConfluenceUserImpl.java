// Stand-in for the host's API: the wiki's user object; the stand-in keeps one per user, so a rename shows everywhere.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import java.util.UUID;

public class ConfluenceUserImpl implements ConfluenceUser {
    private final UserKey key;
    private String name;
    private String fullName;
    private String email;

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this(new UserKey(UUID.randomUUID().toString().replace("-", "")), name, fullName, email);
    }

    public ConfluenceUserImpl(UserKey key, String name, String fullName, String email) {
        this.key = key;
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser && key.equals(((ConfluenceUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
