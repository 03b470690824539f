// Stand-in for the host's API: hands out the host's servlet context.
package com.atlassian.plugin.servlet;

import jakarta.servlet.ServletContext;

public interface ServletContextFactory {
    ServletContext getServletContext();
}
