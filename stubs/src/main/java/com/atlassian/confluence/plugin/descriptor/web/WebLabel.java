// Stand-in for the host's API: the label of a web section or item.
package com.atlassian.confluence.plugin.descriptor.web;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

public interface WebLabel {
    /** The i18n key, or null when the label is plain text. */
    String getKey();

    String getDisplayableLabel(HttpServletRequest request, Map<String, Object> context);
}
