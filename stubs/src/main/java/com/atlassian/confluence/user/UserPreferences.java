// Stand-in for the host's API: a user's stored preferences.
package com.atlassian.confluence.user;

import java.util.Optional;

public interface UserPreferences {
    Optional<String> getString(String key);
}
