/*
 * Supplies a web resource with a JSON object of per-request flags for the client side. get returns
 * a Jsonable whose lambda builds the object only when the framework writes it, so each write reads
 * the helper's current state. getBodyContentJsonObject collects license, administrator,
 * feature-visibility and token settings. addBreadcrumbsData and addContentViewData then append
 * user and stored view state, each starting from anonymous defaults.
 */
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
        // Building happens inside the lambda rather than in get. A failure while collecting data
        // is therefore caught here and logged with its full stack trace, and no JSON is written
        // for that call instead of the exception reaching the caller.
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
        // changeContextBack reads the current HTTP session, so this value depends on the request
        // thread and not only on the helper.
        pluginData.put("changeContextBack", changeContextBack());
        // True when the value returned by getDisabledApiConfiguration contains the text logDebug.
        pluginData.put("logDebug", toolsHelper.getDisabledApiConfiguration().contains("logDebug"));

        addBreadcrumbsData(pluginData);
        addContentViewData(pluginData);

        return pluginData;
    }



    /**
     * True only when all of these hold: a current request with a session exists, the license is
     * valid, and the session attribute extender_default_user is set to a non-empty value naming a
     * user the helper finds. Any missing piece yields false.
     */
    private boolean changeContextBack() {
        HttpServletRequest req = ServletContextThreadLocal.getRequest();
        if (req == null || req.getSession() == null) {
            return false;
        }
        Object defaultUser = req.getSession().getAttribute("extender_default_user");
        return toolsHelper.isLicenseIsValid() && defaultUser != null && !defaultUser.equals("") && toolsHelper.isUserExistByName(defaultUser.toString());
    }

    private void addBreadcrumbsData(JSONObject pluginData) {
        // Defaults are written before the license check so the keys are always present. With an
        // invalid license the client receives anonymous and an empty state.
        pluginData.put("breadcrumbs-user", "anonymous");
        pluginData.put("breadcrumbs-state", "");
        if (!toolsHelper.isLicenseIsValid()) return;

        if (toolsHelper.getAuthenticatedConfluenceUser() != null) {
            pluginData.put("breadcrumbs-user", "authenticatedUser");
        }
        // A stored state is copied only when its text is non-empty, so a null or blank entry keeps
        // the empty default.
        Object breadcrumbsState = toolsHelper.getBandanaObjectByType(toolsHelper.getBreadcrumbsKey());
        if (breadcrumbsState != null && !breadcrumbsState.toString().isEmpty()) {
            pluginData.put("breadcrumbs-state", breadcrumbsState.toString());
        }
    }

    /**
     * Follows the same scheme as addBreadcrumbsData for two views: defaults first, then the
     * authenticated flag set on both at once, then each stored state copied only when non-empty.
     */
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
        Object viewState = toolsHelper.getBandanaObjectByType(toolsHelper.getContentCompactViewKey());
        if (viewState != null && !viewState.toString().isEmpty()) {
            pluginData.put("contentCompactView-state", viewState.toString());
        }
        // viewState is reused for the second lookup. The full-screen state is checked
        // independently of the compact one.
        viewState = toolsHelper.getBandanaObjectByType(toolsHelper.getContentFullScreenViewKey());
        if (viewState != null && !viewState.toString().isEmpty()) {
            pluginData.put("contentFullScreenView-state", viewState.toString());
        }
    }
}
