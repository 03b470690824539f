// Stand-in for the host's API: a user's login history.
package com.atlassian.confluence.security.login;

import java.util.Date;

public interface LoginInfo {
    Date getLastSuccessfulLoginDate();

    Date getLastFailedLoginDate();

    int getCurrentFailedLoginCount();

    int getTotalFailedLoginCount();
}
