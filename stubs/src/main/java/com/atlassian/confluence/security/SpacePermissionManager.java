// Stand-in for the host's API: reads and changes the permissions of spaces.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SpacePermissionManager {
    boolean hasPermission(String permissionType, Space space, User user);

    boolean hasAllPermissions(List<String> permissionTypes, Space space, User user);

    boolean groupHasPermission(String permissionType, Space space, String group);

    /** Names of the users granted the type directly, each with the number of such permissions. */
    Map<String, Long> getUsersForPermissionType(String permissionType, Space space);

    /** Names of the groups granted the type, each with the number of such permissions. */
    Map<String, Long> getGroupsForPermissionType(String permissionType, Space space);

    Collection<Group> getGroupsWithPermissions(Space space);

    List<SpacePermission> getAllPermissionsForGroup(String group);

    void savePermission(SpacePermission permission);

    void removePermission(SpacePermission permission);
}
