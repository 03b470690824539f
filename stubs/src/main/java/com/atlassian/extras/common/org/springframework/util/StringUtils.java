// Stand-in for the host's API: the host's bundled string helpers (hands on to Spring's own).
package com.atlassian.extras.common.org.springframework.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static String capitalize(String str) {
        return org.springframework.util.StringUtils.capitalize(str);
    }
}
