/*
 * Serves the complexity analysis admin page. Anonymous callers are redirected to login with a
 * return address to this page, and logged-in users who are not Confluence administrators are
 * redirected to the base URL. Administrators get the extender-complexityAnalysis.vm template,
 * filled with license, read-only and token-mode flags, the base URL and the names of all groups
 * from UserAccessor. POST does nothing except redirect to the base URL.
 */
package com.telberia.confluence.plugins.restextender.ui;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.Group;
import com.atlassian.user.search.page.Pager;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexityAnalysisServlet extends HttpServlet {

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final UserAccessor userAccessor;
    private ToolsHelper toolsHelper;

    @Inject
    public ComplexityAnalysisServlet(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport UserManager userManager, @ConfluenceImport LoginUriProvider loginUriProvider,
                                     @ConfluenceImport TemplateRenderer renderer, ToolsHelper toolsHelper) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.toolsHelper = toolsHelper;
        this.userAccessor = userAccessor;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Check if user is logged in
        UserProfile user = userManager.getRemoteUser(request);
        // A null remote user means nobody is signed in, so no page is rendered and the login
        // redirect ends the request.
        if (user == null) {
            redirectToLogin(request, response);
            return;
        } else {
            // The administrator check relies on ToolsHelper. A signed-in user without admin rights
            // sees nothing from this servlet.
            if (!toolsHelper.isConfluenceAdministrator()) {
                String baseUrl = toolsHelper.getBaseUrl();
                response.sendRedirect(baseUrl);
                return;
            }

            // The content type has to be set before the renderer asks the response for its writer,
            // so that the writer encodes in UTF-8.
            response.setContentType("text/html;charset=utf-8");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("isLicenseIsValid", isLicenseIsValid());
            params.put("isReadOnly", toolsHelper.isReadOnly());
            params.put("groups", getConfluenceGroups());
            params.put("baseUrl", toolsHelper.getBaseUrl());
            params.put("tokenSecureMode", toolsHelper.getTokenConfigurationSecureMode());
            params.put("isPluginRemoved", !toolsHelper.isPluginRemoved());
            // ToolsHelper is asked about a sensitive customer only when the license is valid.
            // Otherwise the template gets false.
            params.put("isSensitiveCustomer", isLicenseIsValid() ? toolsHelper.isSensitiveCustomer() : false);

            // Render the template
            renderer.render("templates/extender-complexityAnalysis.vm", params, response.getWriter());
        }
    }

    /**
     * Adds the name of each group that the pager yields, in pager order. With no groups the result
     * is an empty list, not null.
     */
    private List<String> getConfluenceGroups() {
        ArrayList<String> groupsArray = new ArrayList<String>(); //Initiate String array

        Pager<Group> groups = userAccessor.getGroups();

        for (Group group : groups)
            groupsArray.add(group.getName());

        return groupsArray;
    }

    /**
     * POST has no form handling here. Every POST just goes back to the base URL.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String baseUrl = toolsHelper.getBaseUrl();
        response.sendRedirect(baseUrl);
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    /**
     * LoginUriProvider wraps the rebuilt address into a login URI, which is sent as an ASCII
     * string.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the requested URL together with its query. For example, a URL ending in /analysis
     * with query a=1 becomes .../analysis?a=1, and with no query no "?" is added. URI.create
     * throws IllegalArgumentException if the result is not a valid URI.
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
