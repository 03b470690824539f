/*
 * Confluence action that answers GET requests only, always returns "success", and gives its view a
 * context map. Confluence supplies the space through setSpace, as the SpaceAware interface
 * provides. Because isSpaceRequired returns false, the action still runs when no space is set, and
 * getSpaceContext allows for that.
 */
package com.telberia.confluence.plugins.restextender.ui;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.struts.httpmethod.HttpMethod;
import com.atlassian.struts.httpmethod.PermittedMethods;

import java.util.HashMap;
import java.util.Map;

public class AdministratorsXWork extends ConfluenceActionSupport implements SpaceAware {
    private Space space;
    private long noOfCalendars;
    private String contentId;
    private Object licenseMessages;

    @PermittedMethods({HttpMethod.GET})
    public String execute() throws Exception {
        return "success";
    }

    public Space getSpace() {
        return this.space;
    }

    /**
     * Builds a new map on every call. The action itself goes under "action" so the view can call
     * its getters, and "collector-key" always carries the same fixed string.
     */
    public Map<String, Object> getSpaceContext() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("action", this);
        // Without a space (isSpaceRequired returns false) the space key and name are left out.
        if (this.space != null) {
            result.put("spaceKey", this.space.getKey());
            result.put("spaceName", this.space.getName());
        }
        result.put("collector-key", "extender-space-administrators-wi");
        return result;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public boolean isSpaceRequired() {
        return false;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }
}
