/*
 * Shows a web resource only to a logged-in user who belongs to an allowed group, and only when the
 * license check passes. The allowed groups are stored as one global Bandana value, either a single
 * group name or several names joined by "@@@". UserAccessor and ToolsHelper are injected, while
 * BandanaManager is fetched from ComponentLocator when the object is built. Nothing is added to
 * the resource URL.
 */
package com.telberia.confluence.plugins.restextender.condition;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import java.util.List;
import java.util.Map;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyWatchersCondition implements UrlReadingCondition {
    private static final Logger log = LoggerFactory.getLogger(NotifyWatchersCondition.class);
    private final ToolsHelper toolsHelper;
    private final BandanaManager bandanaManager;
    private final UserAccessor userAccessor;

    /**
     * This Bandana key holds the allowed group names and is read again on every shouldDisplay
     * call.
     */
    private static final String BUTTONS_GROUP = "com.telberia.confluence.plugins.restextender.notifyWatchers.groups";


    @Inject
    public NotifyWatchersCondition(@ConfluenceImport final UserAccessor userAccessor, final ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.bandanaManager = ComponentLocator.getComponent(BandanaManager.class);
        this.userAccessor = userAccessor;
    }

    @Override
    public void init(final Map<String, String> map) throws PluginParseException {

    }

    @Override
    public void addToUrl(final UrlBuilder urlBuilder) {

    }

    @Override
    public boolean shouldDisplay(final QueryParams queryParams) {

        // This reads from the global Confluence context, so one group list applies across the
        // whole site.
        Object groups = bandanaManager.getValue(new ConfluenceBandanaContext(), BUTTONS_GROUP);

        ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
        // Anonymous users, or users without a name, are rejected before any group lookup.
        if (confluenceUser == null || confluenceUser.getName() == null) {
            return false;
        }
        List<String> userGroups = userAccessor.getGroupNamesForUserName(confluenceUser.getName());

        boolean isInGroup = false;
        if (groups != null) {
            // For example, "admins@@@editors" splits into ["admins", "editors"]. A user in
            // "editors" is accepted on the second entry.
            if (groups.toString().contains("@@@")) {
                String[] groupsTable = groups.toString().split("@@@");
                for (int i = 0; i < groupsTable.length; i++) {
                    if (userGroups.contains(groupsTable[i])) {
                        isInGroup = true;
                        // Returns at the first matching group. The result is the same as falling
                        // through to the final return.
                        return toolsHelper.isLicenseIsValid() && isInGroup;
                    }
                }
            } else {
                // A stored empty string matches no group, so the user stays excluded.
                if (!groups.toString().equals("")) {
                    if (userGroups.contains(groups.toString())) {
                        isInGroup = true;
                    }
                }
            }
        }

        // This is reached when the value is null, no listed group matched, or the single-name case
        // was checked. The user still needs a valid license.
        return toolsHelper.isLicenseIsValid() && isInGroup;
    }
}
