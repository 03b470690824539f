// Stand-in for the host's API: login history and failed login counts.
package com.atlassian.confluence.security.login;

import com.atlassian.user.User;

public interface LoginManager {
    LoginInfo getLoginInfo(String userName);

    void resetFailedLoginCount(User user);

    boolean requiresElevatedSecurityCheck(String userName);
}
