package com.telberia.confluence.plugins.restextender.resources;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProvider implements WebResourceDataProvider {
    private static final Logger log = LoggerFactory.getLogger(DataProvider.class);
    private final ToolsHelper toolsHelper;

    @Inject
    public DataProvider(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @Override
    public Jsonable get() {
        return writer -> {
            try {
                getBodyContentJsonObject().write(writer);

            } catch (Exception ex) {
                log.error("Exception: " + ExceptionUtils.getStackTrace(ex));
            }
        };
    }

    private JSONObject getBodyContentJsonObject() throws JSONException {
        JSONObject pluginData = new JSONObject();
        pluginData.put("baseUrl", toolsHelper.getBaseUrl());
        pluginData.put("isConfluenceAdministrator", toolsHelper.isConfluenceAdministrator());
        pluginData.put("isLicenseIsValid", toolsHelper.isLicenseIsValid());
        pluginData.put("isPluginRemoved", !toolsHelper.isPluginRemoved());
        pluginData.put("isSourceEditorVisible", toolsHelper.isSourceEditorVisibleForUser());
        pluginData.put("isComplexityAnalysisVisibleForUser", toolsHelper.isComplexityAnalysisVisibleForUser());
        pluginData.put("isNotifyWatchersVisibleForUser", toolsHelper.isNotifyWatchersVisibleForUser());
        pluginData.put("isFavoriteMacrosVisibleForUser", toolsHelper.isFavoriteMacrosVisibleForUser());
        pluginData.put("tokenSecureMode", toolsHelper.getTokenConfigurationSecureMode());
        pluginData.put("changeContextBack", changeContextBack());
        pluginData.put("logDebug", toolsHelper.getDisabledApiConfiguration().contains("logDebug"));

        addBreadcrumbsData(pluginData);
        addContentViewData(pluginData);

        return pluginData;
    }



    private boolean changeContextBack() {
        HttpServletRequest req = ServletContextThreadLocal.getRequest();
        if (req == null || req.getSession() == null) {
            return false;
        }
        Object param = req.getSession().getAttribute("extender_default_user");
        return toolsHelper.isLicenseIsValid() && param != null && !param.equals("") && toolsHelper.isUserExistByName(param.toString());
    }

    private void addBreadcrumbsData(JSONObject pluginData) {
        pluginData.put("breadcrumbs-user", "anonymous");
        pluginData.put("breadcrumbs-state", "");
        if (!toolsHelper.isLicenseIsValid()) return;

        if (toolsHelper.getAuthenticatedConfluenceUser() != null) {
            pluginData.put("breadcrumbs-user", "authenticatedUser");
        }
        Object userBreadcrumbsKey = toolsHelper.getBandanaObjectByType(toolsHelper.getBreadcrumbsKey());
        if (userBreadcrumbsKey != null && !userBreadcrumbsKey.toString().isEmpty()) {
            pluginData.put("breadcrumbs-state", userBreadcrumbsKey.toString());
        }
    }

    private void addContentViewData(JSONObject pluginData) {
        pluginData.put("contentCompactView-user", "anonymous");
        pluginData.put("contentCompactView-state", "");
        pluginData.put("contentFullScreenView-user", "anonymous");
        pluginData.put("contentFullScreenView-state", "");
        if (!toolsHelper.isLicenseIsValid()) return;

        if (toolsHelper.getAuthenticatedConfluenceUser() != null) {
            pluginData.put("contentCompactView-user", "authenticatedUser");
            pluginData.put("contentFullScreenView-user", "authenticatedUser");
        }
        Object viewKey = toolsHelper.getBandanaObjectByType(toolsHelper.getContentCompactViewKey());
        if (viewKey != null && !viewKey.toString().isEmpty()) {
            pluginData.put("contentCompactView-state", viewKey.toString());
        }
        viewKey = toolsHelper.getBandanaObjectByType(toolsHelper.getContentFullScreenViewKey());
        if (viewKey != null && !viewKey.toString().isEmpty()) {
            pluginData.put("contentFullScreenView-state", viewKey.toString());
        }
    }
}
