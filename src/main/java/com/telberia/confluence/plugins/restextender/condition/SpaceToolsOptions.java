/*
 * Web condition that shows an item only when the render context holds a numeric "spaceid" for an
 * existing space. The current user must also be a Confluence administrator or an administrator of
 * that space, as ToolsHelper reports. ToolsHelper is injected, SpaceManager is looked up through
 * ComponentLocator when the condition is built, and init ignores its parameters.
 */
package com.telberia.confluence.plugins.restextender.condition;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.component.ComponentLocator;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceToolsOptions implements Condition {
    private static final Logger log = LoggerFactory.getLogger(SpaceToolsOptions.class);
    private final SpaceManager spaceManager;
    private final ToolsHelper toolsHelper;

    @Inject
    public SpaceToolsOptions(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        // Looked up once here and reused by every shouldDisplay call.
        this.spaceManager = ComponentLocator.getComponent(SpaceManager.class);
    }


    public void init(Map<String, String> map) throws PluginParseException {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // A null or empty context, or one with no "spaceid" entry, hides the item.
        if (context == null || context.isEmpty() || context.get("spaceid") == null) return false;
        long spaceId;
        Space space;
        try {
            // The value goes through toString first, so a Long 42 and a String "42" both parse,
            // while "abc" throws NumberFormatException and hides the item.
            spaceId = Long.parseLong(context.get("spaceid").toString());
            space = this.spaceManager.getSpace(spaceId);
        } catch (NumberFormatException nfe) {
            return false;
        }
        if (space == null) return false;
        // Either role is enough, so the item is hidden only when the user has neither.
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
            return false;
        }
        return true;

    }
}
