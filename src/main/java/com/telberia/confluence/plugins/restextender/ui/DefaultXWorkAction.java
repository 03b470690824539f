/*
 * Confluence user-profile action whose default step always returns "success". It exposes license,
 * token secure mode, base URL and the signed-in user's full name to its view, all taken from
 * ToolsHelper.
 */
package com.telberia.confluence.plugins.restextender.ui;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;

public class DefaultXWorkAction extends AbstractUserProfileAction {

    private ToolsHelper toolsHelper;

    @Inject
    public DefaultXWorkAction(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    public String doDefault() {
        return "success";
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    public boolean isTokenSecureMode() {
        return toolsHelper.getTokenConfigurationSecureMode();
    }

    public String getBaseUrl() { return toolsHelper.getBaseUrl(); }

    /**
     * Requires an authenticated user. If ToolsHelper returns null, the getFullName call throws
     * NullPointerException.
     */
    public String getUserFullName()
    {
        ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
        return confluenceUser.getFullName();
    }
}
