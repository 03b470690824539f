// Stand-in for the host's API: the view and edit restrictions of content.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.user.User;

import java.util.List;

public interface ContentPermissionManager {
    /** The sets of the type that apply to the content: its own and, for view, those of its ancestors. */
    List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String permissionType);

    boolean hasContentLevelPermission(User user, String permissionType, ContentEntityObject content);

    void addContentPermission(ContentPermission permission, ContentEntityObject content);

    void removeContentPermission(ContentPermission permission);

    void removeAllGroupPermissions(String group);

    void removeAllUserPermissions(User user);
}
