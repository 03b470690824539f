/*
 * Serves the content options page for one space, chosen by the numeric spaceId parameter.
 * Anonymous callers are redirected to login with a return address to this page. A missing,
 * malformed or unresolved space id sends the caller to the base URL. Callers who are neither
 * Confluence administrators nor administrators of that space go to the space's reorder-pages view.
 * Everyone else gets extender-contentOptions.vm, filled with license and read-only flags, the
 * space id, the base URL and a Confluence version check. POST only redirects to the base URL.
 */
package com.telberia.confluence.plugins.restextender.ui;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class ContentOptionsServlet extends HttpServlet {
    /**
     * Name of the request parameter that carries the space id as a decimal string.
     */
    private static final String SPACE_ID_KEY = "spaceId";
    private final UserManager userManager;

    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final SpaceManager spaceManager;

    private ToolsHelper toolsHelper;

    @Inject
    public ContentOptionsServlet(@ConfluenceImport UserManager userManager, @ConfluenceImport LoginUriProvider loginUriProvider, @ConfluenceImport TemplateRenderer renderer,
                                 ToolsHelper toolsHelper) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.toolsHelper = toolsHelper;

        // SpaceManager is not injected but fetched once here through the static ComponentLocator,
        // so it must be available when the servlet is built.
        spaceManager = ComponentLocator.getComponent(SpaceManager.class);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Check if user is logged in
        UserProfile user = userManager.getRemoteUser(request);
        if (user == null) {
            redirectToLogin(request, response);
            return;
        } else {
            Space space = null;
            String spaceIdString = request.getParameter(SPACE_ID_KEY);
            // Without the parameter no lookup is made and space stays null.
            if (spaceIdString != null) {
                try {
                    // Input such as "abc" throws NumberFormatException. The empty catch swallows
                    // it, space stays null, and the request ends in the base-URL redirect below.
                    long spaceId = Long.parseLong(spaceIdString);
                    space = spaceManager.getSpace(spaceId);
                } catch (NumberFormatException e) {

                }
            }

            String baseUrl = toolsHelper.getBaseUrl();
            // A null space here covers a missing, malformed or unresolved id alike.
            if (space == null) {
                response.sendRedirect(baseUrl);
                return;
            } else {
                // Users without admin rights on this space are sent to its page reorder view
                if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
                    // A slash is inserted only when the base URL lacks a trailing one. For key
                    // DEMO, both ".../wiki" and ".../wiki/" give
                    // ".../wiki/pages/reorderpages.action?key=DEMO".
                    response.sendRedirect(baseUrl + ((baseUrl != null && baseUrl.endsWith("/")) ? "" : "/") + "pages/reorderpages.action?key=" + space.getKey());
                    return;
                }
            }

            response.setContentType("text/html;charset=utf-8");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("isLicenseIsValid", isLicenseIsValid());
            params.put("isReadOnly", toolsHelper.isReadOnly());
            // The template gets only the numeric id of the space, not the Space object.
            params.put("spaceId", space.getId());
            params.put("baseUrl", toolsHelper.getBaseUrl());
            params.put("isPluginRemoved", !toolsHelper.isPluginRemoved());
            // Passes the major and minor numbers 9 and 1 to ToolsHelper's version comparison. The
            // resulting boolean lets the template vary by Confluence version.
            params.put("confluenceVersionIsGreaterThanOrEqualTo91", toolsHelper.confluenceVersionIsGreaterThanOrEqualTo(9, 1));

            // The sensitive-customer lookup is skipped, and false is used, whenever the license is
            // not valid.
            params.put("isSensitiveCustomer", isLicenseIsValid() ? toolsHelper.isSensitiveCustomer() : false);

            // Render the template
            renderer.render("templates/extender-contentOptions.vm", params, response.getWriter());
        }
    }

    /**
     * POST shows no page and always redirects to the base URL.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String baseUrl = toolsHelper.getBaseUrl();
        response.sendRedirect(baseUrl);
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Appends "?" and the query string only when a query exists, so the login page can return the
     * user to this exact space. URI.create throws IllegalArgumentException on a malformed result.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
