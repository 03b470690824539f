// Stand-in for the host's API: the administration of a set of permissions.
package com.atlassian.confluence.security.administrators;

import com.atlassian.confluence.security.SpacePermission;

import java.util.List;

public interface PermissionsAdministrator {
    List<SpacePermission> getPermissions();
}
