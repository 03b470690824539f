// Stand-in for the host's API: the wiki's users, groups and memberships.
package com.atlassian.confluence.user;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;

import java.util.List;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ConfluenceUser getExistingUserByKey(UserKey key);

    ConfluenceUser createUser(ConfluenceUser user, Credential credential);

    ConfluenceUser renameUser(ConfluenceUser user, String newName) throws EntityException;

    void removeUser(User user);

    void deactivateUser(User user);

    void reactivateUser(User user);

    boolean isDeactivated(User user);

    boolean isDeactivated(String name);

    boolean isReadOnly(User user);

    boolean isUserRemovable(User user);

    Group getGroup(String name);

    Group createGroup(String name);

    void removeGroup(Group group);

    Pager<Group> getGroups();

    List<String> getMemberNamesAsList(Group group);

    void addMembership(Group group, User user);

    boolean hasMembership(Group group, User user);

    List<String> getGroupNames(User user);

    List<String> getGroupNamesForUserName(String name);

    List<String> getUserNamesWithConfluenceAccess();

    UserPreferences getUserPreferences(User user);

    ProfilePictureInfo getUserProfilePicture(User user);

    void setUserProfilePicture(User user, Attachment attachment);
}
