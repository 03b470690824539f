/*
 * Serves the notify-watchers configuration page to Confluence administrators only. Anonymous
 * callers are redirected to login with a return address, and other signed-in users go to the base
 * URL. Administrators get extender-notifyWatchers.vm, filled with license and read-only flags, the
 * base URL, group names and the primary button choice. getPrimaryButton reads that choice from
 * ExtenderConfiguration and reduces it to "save" or "saveAndNotify". POST only redirects to the
 * base URL.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NotifyWatchersConfigurationServlet extends HttpServlet {

    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final UserAccessor userAccessor;
    private final ToolsHelper toolsHelper;
    private final ExtenderConfiguration extenderConfiguration;
    /**
     * Key in the plugin data whose stored value selects which button the page treats as primary.
     */
    private static final String BUTTONS = "com.telberia.confluence.plugins.restextender.notifyWatchers.button.primary";

    @Inject
    public NotifyWatchersConfigurationServlet(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport UserManager userManager, @ConfluenceImport LoginUriProvider loginUriProvider,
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
        // No remote user means the login redirect ends the request.
        if (user == null) {
            redirectToLogin(request, response);
            return;
        }
        else {
            // Users who are not Confluence administrators are redirected to the base URL and see
            // no settings.
            if (!toolsHelper.isConfluenceAdministrator()) {
                String baseUrl = toolsHelper.getBaseUrl();
                response.sendRedirect(baseUrl);
                return;
            }

            // Set before the renderer takes the writer, so the page is written as UTF-8.
            response.setContentType("text/html;charset=utf-8");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("isLicenseIsValid", isLicenseIsValid());
            params.put("isReadOnly", toolsHelper.isReadOnly());
            // The template always gets one of exactly two strings, which getPrimaryButton
            // normalizes.
            params.put("primaryButton", getPrimaryButton());
            params.put("groups", getConfluenceGroups());
            params.put("baseUrl", toolsHelper.getBaseUrl());
            params.put("isPluginRemoved", !toolsHelper.isPluginRemoved());
            // isSensitiveCustomer is consulted only when the license is valid. Otherwise false is
            // passed.
            params.put("isSensitiveCustomer", isLicenseIsValid() ? toolsHelper.isSensitiveCustomer() : false);

            // Render the template
            renderer.render("templates/extender-notifyWatchers.vm", params, response.getWriter());
        }
    }

    /**
     * Collects group names through a raw Pager iterator in iteration order. No groups yields an
     * empty list.
     */
    private List<String> getConfluenceGroups() {
        ArrayList<String> groupsArray = new ArrayList<String>(); //Initiate String array

        Pager groups = userAccessor.getGroups();

        for (Iterator groupsIterator = groups.iterator(); groupsIterator.hasNext();) {
            // Each element is cast to Group, so any element of another type would throw
            // ClassCastException.
            Group group = (Group)groupsIterator.next();
            groupsArray.add(group.getName());
        }

        return groupsArray;
    }

    /**
     * POST does no work here apart from redirecting to the base URL.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String baseUrl = toolsHelper.getBaseUrl();
        response.sendRedirect(baseUrl);
    }

    public boolean isLicenseIsValid() {
        return toolsHelper.isLicenseIsValid();
    }

    /**
     * Maps the stored value case-insensitively. Null gives "save", and "SAVEANDNOTIFY" gives the
     * canonical "saveAndNotify". Any other value, such as "notify", falls through to "save".
     */
    public String getPrimaryButton() {
        Object primaryButton;
        primaryButton = extenderConfiguration.getPluginDataValue(BUTTONS);

        if (primaryButton == null)
            return "save";
        else if (primaryButton.toString().equalsIgnoreCase("saveAndNotify"))
            return "saveAndNotify";

        return "save";
    }

    /**
     * Sends the caller to the LoginUriProvider login URI, which carries the rebuilt address of
     * this page in ASCII form.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Appends "?" plus the query only when a query exists. For example, .../watchers with query
     * t=1 gives .../watchers?t=1. URI.create throws IllegalArgumentException on invalid text.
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
