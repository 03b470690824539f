// Stand-in for the host's API: a user as the user directory (Crowd) sees it.
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

public interface User extends Principal {
    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();
}
