// Stand-in for the host's API: builds the administrator of the global permissions.
package com.atlassian.confluence.security.administrators;

public interface PermissionsAdministratorBuilder {
    PermissionsAdministrator buildGlobalPermissionAdministrator();
}
