package com.telberia.confluence.plugins.restextender.condition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;

/**
 * Test-only REST resource (on the test classpath only, so the host serves it in tests only): puts the
 * name of the user switched from into the session under "extender_default_user", as the plug-in's own
 * switch (changeContext/SwitchContextApi, joined by another issue) does, so the switch-back condition
 * can be tried without that switch.
 */
@Path("/test-only/switchedFrom")
public class SwitchedSessionForTests {
    @GET
    @Path("/{userName}")
    public String switchedFrom(@PathParam("userName") String userName, @Context HttpServletRequest request) {
        request.getSession().setAttribute("extender_default_user", userName);
        return "";
    }
}
