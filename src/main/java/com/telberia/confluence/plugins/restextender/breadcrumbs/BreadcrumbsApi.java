/*
 * Handles a POST that records a breadcrumbs display state through the injected helper. After the
 * license check, only an authenticated user sending exactly showAll or hideAll triggers a write;
 * otherwise nothing is stored.
 */
package com.telberia.confluence.plugins.restextender.breadcrumbs;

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

@Path("/breadcrumbs")
public class BreadcrumbsApi {
    private static final Logger log = LoggerFactory.getLogger(BreadcrumbsApi.class);
    private final ToolsHelper toolsHelper;

    @Inject
    public BreadcrumbsApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/state/{state}")
    public Response setState(@PathParam("state") String state) {
        // An invalid license returns the helper's response before any write.
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();
        response.put("user", "anonymous");
        response.put("state", "");

        if (toolsHelper.getAuthenticatedConfluenceUser() != null) {
            // Matching is case-sensitive, so ShowAll or any other value is silently ignored.
            if (state != null && !state.isEmpty() && (state.equals("showAll") || state.equals("hideAll"))) {
                toolsHelper.setBandanaObjectByType(toolsHelper.getBreadcrumbsKey(), state);
            }
        }

        // Returns 200 whether or not a value was stored.
        return Response.ok().build();
    }
}
