// Stand-in for the host's API: a user of the wiki (its name is the principal's name).
package com.atlassian.user;

import java.security.Principal;

public interface User extends Principal {
    String getFullName();

    String getEmail();
}
