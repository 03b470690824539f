/*
 * Decides whether a web resource is shown, based on the current request's session rather than on
 * URL parameters. The resource is shown only when the session holds a non-empty
 * "extender_default_user" attribute, that name belongs to an existing user, and the license check
 * passes. init and addToUrl do nothing, so only shouldDisplay affects the outcome.
 */
package com.telberia.confluence.plugins.restextender.condition;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import java.util.Map;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeContextBackCondition implements UrlReadingCondition {
    private static final Logger log = LoggerFactory.getLogger(ChangeContextBackCondition.class);
    private final ToolsHelper toolsHelper;

    @Inject
    public ChangeContextBackCondition(final ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @Override
    public void init(final Map<String, String> map) throws PluginParseException {

    }

    @Override
    public void addToUrl(final UrlBuilder urlBuilder) {

    }

    @Override
    public boolean shouldDisplay(final QueryParams queryParams) {

        final HttpServletRequest req = ServletContextThreadLocal.getRequest();
        // With no request bound to the current thread, the resource is hidden rather than risking
        // a null dereference.
        if (req == null || req.getSession() == null) {
            return false;
        }
        Object defaultUser = req.getSession().getAttribute("extender_default_user");

        // The license is checked first. A missing or empty attribute short-circuits before the
        // user lookup. The attribute is typed Object, so it is passed to the lookup via toString.
        return toolsHelper.isLicenseIsValid() && !(defaultUser == null || defaultUser.equals("")) && toolsHelper.isUserExistByName(defaultUser.toString());

    }
}
