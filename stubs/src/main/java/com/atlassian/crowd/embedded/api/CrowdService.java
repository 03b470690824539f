// Stand-in for the host's API: the embedded user directory service.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.model.user.UserTemplate;

public interface CrowdService {
    User getUser(String name);

    Group getGroup(String name);

    <T> Iterable<T> search(Query<T> query);

    User updateUser(UserTemplate user);

    void updateUserCredential(User user, String password);

    boolean addUserToGroup(User user, Group group);

    boolean removeUserFromGroup(User user, Group group);

    boolean removeGroup(Group group);
}
