// Stand-in for the host's API: whether a user may do something with the application or a piece of content.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** The whole application as a permission target. */
    Object TARGET_APPLICATION = new Object() {
        @Override
        public String toString() {
            return "application";
        }
    };

    boolean hasPermission(User user, Permission permission, Object target);
}
