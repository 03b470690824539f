// Stand-in for the host's API: the locale of a user.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public interface LocaleManager {
    Locale getLocale(User user);
}
