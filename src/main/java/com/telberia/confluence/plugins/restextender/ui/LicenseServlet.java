/*
 * Serves the license page only to administrators. On a GET, anonymous users go to the login page
 * with a URI that brings them back here, and logged-in non-administrators go to the base URL. For
 * an administrator, it fills a parameter map from ToolsHelper and LicenseHelper and renders the
 * template into the response writer. A POST only redirects to the base URL.
 */
package com.telberia.confluence.plugins.restextender.ui;

import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.telberia.confluence.plugins.restextender.helper.LicenseHelper;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class LicenseServlet extends HttpServlet {
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private LicenseHelper licenseHelper;
    private ToolsHelper toolsHelper;

    @Inject
    public LicenseServlet(@ConfluenceImport UserManager userManager,
                          @ConfluenceImport LoginUriProvider loginUriProvider,
                          @ConfluenceImport TemplateRenderer renderer,
                          ToolsHelper toolsHelper, LicenseHelper licenseHelper) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.toolsHelper=toolsHelper;
        this.licenseHelper=licenseHelper;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // A null profile means no user is logged in for this request.
        UserProfile user = userManager.getRemoteUser(request);
        if (user == null) {
            redirectToLogin(request, response);
            return;
        }
        if (!toolsHelper.isConfluenceAdministrator()){
            String baseUrl = toolsHelper.getBaseUrl();
            response.sendRedirect(baseUrl);
            return;
        }
        // The charset must be set before getWriter is called, or the writer will not encode the
        // rendered page as UTF-8.
        response.setContentType("text/html;charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        params.put("isLicenseIsValid",(isLicenseIsValid()));
        params.put("isReadOnly",toolsHelper.isReadOnly());
        params.put("baseUrl", toolsHelper.getBaseUrl());
        params.put("license",licenseHelper.getLicenseDetails());
        // The sensitive-customer flag is looked up only when the license is valid and is false
        // otherwise, so the validity check runs a second time here.
        params.put("isSensitiveCustomer",isLicenseIsValid()?toolsHelper.isSensitiveCustomer():false);

        renderer.render("templates/extender-license.vm", params, response.getWriter());
    }
    public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        String baseUrl = toolsHelper.getBaseUrl();
        response.sendRedirect(baseUrl);
    }
    /**
     * Returns ToolsHelper's license result unchanged.
     */
    public boolean isLicenseIsValid(){

        if(toolsHelper.isLicenseIsValid()){
            return true;
        }else {
            return false;
        }
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // toASCIIString percent-encodes any non-ASCII characters so the redirect target is plain
        // ASCII.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * getRequestURL leaves out the query string, so it is added back: a path and query of "x=1"
     * becomes path?x=1. URI.create throws IllegalArgumentException on a URL it cannot parse.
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
