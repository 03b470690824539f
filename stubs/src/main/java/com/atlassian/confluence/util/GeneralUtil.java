// Stand-in for the host's API: facts about the running host.
package com.atlassian.confluence.util;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    /** The host version the stand-in plays. */
    public static String getVersionNumber() {
        return "9.2.0";
    }

    /**
     * Always UTF-8 in this stub; Confluence returns the site's configured character encoding.
     */
    public static String getCharacterEncoding() {
        return "UTF-8";
    }
}
