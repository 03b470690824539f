// Stand-in for the host's API: groups and memberships of the user store.
package com.atlassian.user;

public interface GroupManager {
    Group getGroup(String name) throws EntityException;

    boolean hasMembership(Group group, User user) throws EntityException;

    void removeMembership(Group group, User user) throws EntityException;
}
