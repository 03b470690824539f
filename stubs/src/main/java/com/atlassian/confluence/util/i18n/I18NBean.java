// Stand-in for the host's API: translated texts of one locale.
package com.atlassian.confluence.util.i18n;

import java.util.List;

public interface I18NBean {
    String getText(String key);

    String getText(String key, List<?> args);

    String getUntransformedRawText(String key);
}
