// Stand-in for the host's API: the link of a web item.
package com.atlassian.confluence.plugin.descriptor.web;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

public interface WebLink {
    String getDisplayableUrl(HttpServletRequest request, Map<String, Object> context);
}
