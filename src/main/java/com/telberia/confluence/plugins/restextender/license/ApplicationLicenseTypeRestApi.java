/*
 * Serves GET /license/type, which returns a JSON object with a single isDataCenter flag taken from
 * ToolsHelper's Data Center license check; unlike the permission-guarded endpoints it checks
 * neither administrator rights nor license validity before answering.
 */
package com.telberia.confluence.plugins.restextender.license;

import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class reports whether the instance is licensed for Data Center. */
@Deprecated
@Path("/license")
public class ApplicationLicenseTypeRestApi {
    private static final Logger log = LoggerFactory.getLogger(ApplicationLicenseTypeRestApi.class);

    private final ToolsHelper toolsHelper;

    @Inject
    public ApplicationLicenseTypeRestApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/type")
    public Response getLicenseType(@Context HttpServletRequest request) {
        Map<String, Object> response = new HashMap<>();

        // The injected request is never read, so every caller gets the same answer, which depends
        // only on the instance license.
        response.put("isDataCenter", toolsHelper.isLicensedForDataCenter());
        return Response.ok(response).build();
    }
}
