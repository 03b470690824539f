/*
 * Serves the favorite macros configuration page to Confluence administrators only. Anonymous
 * callers are sent to login with a return address, and other signed-in users go to the base URL.
 * Administrators get extender-favoriteMacros.vm, filled with license, read-only and token-mode
 * flags, the base URL and the name of every group from UserAccessor. POST does nothing except
 * redirect to the base URL.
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
import com.telberia.confluence.plugins.restextender.helper.ExtenderConfiguration;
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

public class FavoriteMacrosConfigurationServlet extends HttpServlet {

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final UserAccessor userAccessor;
    private final ToolsHelper toolsHelper;
    private final ExtenderConfiguration extenderConfiguration;
    private static final String BUTTONS = "com.telberia.confluence.plugins.restextender.notifyWatchers.button.primary";

    @Inject
    public FavoriteMacrosConfigurationServlet(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport UserManager userManager, @ConfluenceImport LoginUriProvider loginUriProvider,
                                              @ConfluenceImport TemplateRenderer renderer, ToolsHelper toolsHelper, ExtenderConfiguration extenderConfiguration) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.toolsHelper = toolsHelper;
        this.extenderConfiguration = extenderConfiguration;
        this.userAccessor = userAccessor;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Check if user is logged in
        UserProfile user = userManager.getRemoteUser(request);
        // Without a remote user the login redirect ends the request before any admin check or
        // rendering.
        if (user == null) {
            redirectToLogin(request, response);
            return;
        }
        else {
            // Only Confluence administrators, as judged by ToolsHelper, get past this point.
            // Others are sent to the base URL.
            if (!toolsHelper.isConfluenceAdministrator()) {
                String baseUrl = toolsHelper.getBaseUrl();
                response.sendRedirect(baseUrl);
                return;
            }

            // Must run before renderer.render obtains the response writer, or the UTF-8 charset
            // would not apply to it.
            response.setContentType("text/html;charset=utf-8");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("isLicenseIsValid", isLicenseIsValid());
            params.put("isReadOnly", toolsHelper.isReadOnly());
            // The group names let the template offer a choice of groups.
            params.put("groups", getConfluenceGroups());
            params.put("baseUrl", toolsHelper.getBaseUrl());
            params.put("tokenSecureMode", toolsHelper.getTokenConfigurationSecureMode());
            params.put("isPluginRemoved", !toolsHelper.isPluginRemoved());

            // The sensitive-customer flag is computed only under a valid license and is false
            // otherwise.
            params.put("isSensitiveCustomer", isLicenseIsValid() ? toolsHelper.isSensitiveCustomer() : false);

            // Render the template
            renderer.render("templates/extender-favoriteMacros.vm", params, response.getWriter());
        }
    }

    /**
     * Turns the pager from UserAccessor into a plain list of group names, in the order the pager
     * returns them. No groups gives an empty list.
     */
    private List<String> getConfluenceGroups() {
        ArrayList<String> groupsArray = new ArrayList<String>(); //Initiate String array

        Pager<Group> groups = userAccessor.getGroups();

        for (Group group : groups)
            groupsArray.add(group.getName());

        return groupsArray;
    }

    /**
     * POST is not processed and only redirects to the base URL.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String baseUrl = toolsHelper.getBaseUrl();
        response.sendRedirect(baseUrl);
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    /**
     * The rebuilt request address is handed to LoginUriProvider so that login returns the user to
     * this page. The resulting URI is sent in ASCII form.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Joins the request URL and its query with "?". For example, .../favorites with query x=2
     * gives .../favorites?x=2, and the "?" is omitted when there is no query. URI.create throws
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
