/*
 * Serves the source editor configuration page, restricted to Confluence administrators. Anonymous
 * callers are redirected to login with a return address, and other signed-in users to the base
 * URL. Administrators get extender-sourceEditor.vm, filled with license, read-only and token-mode
 * flags, the base URL and all group names from UserAccessor. POST only redirects to the base URL.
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
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SourceEditorConfigurationServlet extends HttpServlet {

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final UserAccessor userAccessor;
    private ToolsHelper toolsHelper;

    @Inject
    public SourceEditorConfigurationServlet(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport UserManager userManager, @ConfluenceImport LoginUriProvider loginUriProvider,
                                            @ConfluenceImport TemplateRenderer renderer, ToolsHelper toolsHelper) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.toolsHelper = toolsHelper;
        this.userAccessor = userAccessor;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Check if user is logged in
        UserProfile user = userManager.getRemoteUser(request);
        // With no signed-in user the login redirect ends the request before anything is rendered.
        if (user == null) {
            redirectToLogin(request, response);
            return;
        } else {
            // The admin check comes before any output. Non-administrators are simply redirected to
            // the base URL.
            if (!toolsHelper.isConfluenceAdministrator()) {
                String baseUrl = toolsHelper.getBaseUrl();
                response.sendRedirect(baseUrl);
                return;
            }
            // The charset is set here, ahead of the render call that obtains the writer, so that
            // the writer encodes UTF-8.
            response.setContentType("text/html;charset=utf-8");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("isLicenseIsValid", isLicenseIsValid());
            params.put("isReadOnly", toolsHelper.isReadOnly());
            params.put("groups", getConfluenceGroups());
            params.put("baseUrl", toolsHelper.getBaseUrl());
            params.put("tokenSecureMode", toolsHelper.getTokenConfigurationSecureMode());
            params.put("isPluginRemoved", !toolsHelper.isPluginRemoved());

            // When the license is not valid the sensitive-customer flag is false without asking
            // ToolsHelper.
            params.put("isSensitiveCustomer", isLicenseIsValid() ? toolsHelper.isSensitiveCustomer() : false);

            // Render the template
            renderer.render("templates/extender-sourceEditor.vm", params, response.getWriter());
        }
    }

    /**
     * Copies the name of each group from the UserAccessor pager into a new list, keeping pager
     * order. It returns an empty list when there are no groups.
     */
    private List<String> getConfluenceGroups() {
        ArrayList<String> groupsArray = new ArrayList<String>(); //Initiate String array

        Pager<Group> groups = userAccessor.getGroups();

        for (Group group : groups)
            groupsArray.add(group.getName());

        return groupsArray;
    }

    /**
     * POST is accepted but simply redirects to the base URL.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String baseUrl = toolsHelper.getBaseUrl();
        response.sendRedirect(baseUrl);
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    /**
     * The return address built by getUri is passed to LoginUriProvider, and the login URI is sent
     * as ASCII.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the address of the current request, adding "?" and the query only if one exists.
     * For example, .../editor with query k=v gives .../editor?k=v. URI.create throws
     * IllegalArgumentException if the text is not a valid URI.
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
