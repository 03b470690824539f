/*
 * Exposes a POST endpoint that, once the license check passes, stores a signed-in user's "on" or
 * "off" choice under the compact-view key through the helper, ignoring any other value.
 */
package com.telberia.confluence.plugins.restextender.contentCompactView;

import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import java.util.HashMap;
import java.util.Map;

import jakarta.inject.Inject;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/contentCompactView")
public class ContentCompactViewApi {

    private static final Logger log = LoggerFactory.getLogger(ContentCompactViewApi.class);
    private final ToolsHelper toolsHelper;

    @Inject
    public ContentCompactViewApi(
            ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/state/{state}")
    public Response setState(@PathParam("state") String state) {
        // An invalid license returns the helper's own response before any user or state check.
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        response.put("user", "anonymous");
        response.put("state", "");
        // Anonymous callers get the same reply, with nothing stored.
        if (toolsHelper.getAuthenticatedUser() != null) {
            if (state != null && !state.isEmpty()) {
                // The match is exact and case-sensitive, so "On" is ignored.
                if (state.equals("on") || state.equals("off"))
                    toolsHelper.setBandanaObjectByType(
                            toolsHelper.getContentCompactViewKey(), state);
            }
        }
        // Replies 200 with no body whether or not anything was saved.
        return Response.ok().build();
    }

}
