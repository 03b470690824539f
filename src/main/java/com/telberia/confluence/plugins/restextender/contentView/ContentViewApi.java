/*
 * REST endpoints that store the current user's compact-view and full-screen-view toggles. Each
 * method first checks the license through ToolsHelper. Then, for a logged-in user sending a state
 * of exactly "on" or "off", it saves the state through setBandanaObjectByType under that toggle's
 * key. Both return an empty 200 response whether or not anything was stored.
 */
package com.telberia.confluence.plugins.restextender.contentView;

import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/contentView")
public class ContentViewApi {
    private static final Logger log = LoggerFactory.getLogger(ContentViewApi.class);
    private final ToolsHelper toolsHelper;

    @Inject
    public ContentViewApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/compact/state/{state}")
    public Response setCompactState(@PathParam("state") final String state) {
        // An invalid license returns ToolsHelper's license response before any state is touched.
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        response.put("user", "anonymous");
        response.put("state", "");

        // Anonymous callers and any other value, such as "ON" or "1", are ignored without error,
        // because the comparison is exact and case-sensitive.
        if (toolsHelper.getAuthenticatedConfluenceUser() != null
                && state != null && !state.isEmpty() && (state.equals("on") || state.equals("off"))) {
            // The key comes from getContentCompactViewKey, and setBandanaObjectByType decides how
            // the stored value is scoped.
            toolsHelper.setBandanaObjectByType(toolsHelper.getContentCompactViewKey(), state);
        }

        return Response.ok().build();
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fullScreen/state/{state}")
    public Response setFullScreenState(@PathParam("state") final String state) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        response.put("user", "anonymous");
        response.put("state", "");

        if (toolsHelper.getAuthenticatedConfluenceUser() != null
                && state != null && !state.isEmpty() && (state.equals("on") || state.equals("off"))) {
            // The rules match the compact toggle, but the state is stored under the full-screen
            // key, so the two toggles are independent.
            toolsHelper.setBandanaObjectByType(toolsHelper.getContentFullScreenViewKey(), state);
        }

        return Response.ok().build();
    }

}
