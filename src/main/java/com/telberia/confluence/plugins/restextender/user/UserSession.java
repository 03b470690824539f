/*
 * Offers two POST endpoints under /userSessions for Confluence administrators: one starts a
 * websudo session for the caller, and one resets a user's failed-login count. Each endpoint checks
 * the administrator permission first and the license second, and returns the helper's error
 * response on the first check that fails. The login and websudo managers are fetched from
 * ComponentLocator once, when the resource is constructed.
 */
package com.telberia.confluence.plugins.restextender.user;

import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.security.websudo.WebSudoManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.component.ComponentLocator;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/userSessions")
public class UserSession {
    private static final Logger log = LoggerFactory.getLogger(UserSession.class);
    private final ToolsHelper toolsHelper;
    private final LoginManager loginManager;
    private final WebSudoManager webSudoManager;

    @Inject
    public UserSession(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.loginManager = ComponentLocator.getComponent(LoginManager.class);
        this.webSudoManager = ComponentLocator.getComponent(WebSudoManager.class);
    }

    /**
     * starts a websudo session for the caller when websudo is enabled
     */
    @POST
    @Produces({"application/json"})
    @Path("/wsActivate")
    public Response wsActivate(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // When websudo is disabled, nothing is started, but the caller still gets 200 with an
        // empty body.
        if (webSudoManager.isEnabled()) {
            webSudoManager.startSession(request, response);
        }

        return Response.ok().build();
    }

    @POST
    @Produces({"application/json"})
    @Path("/resetFailedLoginCount")
    public Response resetFailedLoginCount(String jsonString) {
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // The body must be a JSON object with a string "userKey". org.json throws if the text is
        // not an object or the key is missing, so no 200 is sent in that case.
        JSONObject jsonObject = new JSONObject(jsonString);
        ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByKey(jsonObject.getString("userKey"));
        // An unknown key resolves to null; the call then still returns 200 without changing
        // anything.
        if (confluenceUser != null) {
            loginManager.resetFailedLoginCount(confluenceUser);
        }

        return Response.ok().build();
    }
}
