// Stand-in for the host's API: HTML and URL helpers.
package com.atlassian.confluence.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class HtmlUtil {
    private HtmlUtil() {
    }

    public static String urlDecode(String text) {
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
