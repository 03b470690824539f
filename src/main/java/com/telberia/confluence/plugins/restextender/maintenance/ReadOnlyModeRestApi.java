package com.telberia.confluence.plugins.restextender.maintenance;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.sal.api.component.ComponentLocator;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** This class share api, which can change read-only mode and the banner message field. */
@Path("/maintenance")
public class ReadOnlyModeRestApi {

    private static final Logger log = LoggerFactory.getLogger(ReadOnlyModeRestApi.class);

    private final ToolsHelper toolsHelper;

    @Inject
    public ReadOnlyModeRestApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/status")
    public Response getMaintenanceState(@Context HttpServletRequest request) {
        if(!toolsHelper.isSystemAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if(!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        // Read-only mode is only offered on Data Center, so other instances get a server error
        // with a status and message.
        if (!toolsHelper.isLicensedForDataCenter()) {
            response.put("status", "error");
            response.put("message", "The instance is not a Data Center");
            return Response
                    .serverError()
                    .entity(response)
                    .build();
        }
        Settings settings = toolsHelper.getGlobalSettings();
        response.put("readOnlyMode", toolsHelper.isReadOnly());
        response.put("bannerMessageOn", settings.isMaintenanceBannerMessageOn());
        // A null banner message is returned as an empty string.
        response.put("bannerMessageText", settings.getMaintenanceBannerMessage() == null ? "" : settings.getMaintenanceBannerMessage());

        return Response.ok(response).build();
    }

    /**
     * Read-only access is allowed here so the same endpoint can switch read-only mode off again.
     */
    @POST
    @ReadOnlyAccessAllowed
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/set")
    public Response setMaintenanceState(String requestJson, @Context HttpServletRequest request) {
        if(!toolsHelper.isSystemAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if(!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        if (!toolsHelper.isLicensedForDataCenter()) {
            response.put("status", "error");
            response.put("message", "The instance is not a Data Center");
            return Response
                    .serverError()
                    .entity(response)
                    .build();
        }

        JSONObject jsonObject = new JSONObject(requestJson);

        // At least one of readOnlyMode or bannerMessageOn must be present; bannerMessageText alone
        // is rejected.
        if(!jsonObject.has("readOnlyMode") && !jsonObject.has("bannerMessageOn")) {
            response.put("message", "field 'readOnlyMode' or 'bannerMessageOn' is required");
            return Response
                    .serverError()
                    .entity(response)
                    .build();
        }

        // These two locals are never read; the branches below test the JSON directly.
        boolean isReadOnlyModeEnabled = false;
        if(jsonObject.has("readOnlyMode")) {
            isReadOnlyModeEnabled = jsonObject.getBoolean("readOnlyMode");
        }

        boolean isBannerMessageOn = false;
        if(jsonObject.has("bannerMessageOn")) {
            isBannerMessageOn = jsonObject.getBoolean("bannerMessageOn");
        }

        AccessModeService accessModeService =
                ComponentLocator.getComponent(AccessModeService.class);

        Settings settings = toolsHelper.getGlobalSettings();

        if(jsonObject.has("bannerMessageText")) {
            String bannerMessageText = jsonObject.getString("bannerMessageText");
            // The text is stored HTML-escaped, and the response escapes it again, so e.g. "a<b" is
            // stored as "a&lt;b" and reported as "a&amp;lt;b".
            settings.setMaintenanceBannerMessage(StringEscapeUtils.escapeHtml4(bannerMessageText));
        }

        //If the request readOnlyMode is ON and maintenance banner will be ON everyway
        if(jsonObject.has("readOnlyMode") && jsonObject.getBoolean("readOnlyMode")) {
            // Turning read-only on always forces the banner on, whatever bannerMessageOn says.
            settings.setMaintenanceBannerMessageOn(true);
            accessModeService.updateAccessMode(AccessMode.READ_ONLY);
        }
        //If the request readOnlyMode is OFF, read-only mode is OFF
        //And the request bannerMessageOn is ON, then banner will be ON
        //If the request bannerMessageOn is OFF, then banner will be OFF
        //If the request bannerMessageOn is absent, the banner is left unchanged
        if(jsonObject.has("readOnlyMode") && !jsonObject.getBoolean("readOnlyMode")) {

            if(jsonObject.has("bannerMessageOn") && jsonObject.getBoolean("bannerMessageOn")) {
                settings.setMaintenanceBannerMessageOn(true);
                accessModeService.updateAccessMode(AccessMode.READ_WRITE);
            } else if(jsonObject.has("bannerMessageOn") && !jsonObject.getBoolean("bannerMessageOn")) {
                settings.setMaintenanceBannerMessageOn(false);
                accessModeService.updateAccessMode(AccessMode.READ_WRITE);
            } else {
                accessModeService.updateAccessMode(AccessMode.READ_WRITE);
            }
        }

        //If the request readOnlyMode is absent
        //And the request bannerMessageOn is ON
        //Then banner will be ON and read-only mode is ignored
        //If the request bannerMessageOn is OFF and the instance is not read-only
        //Then banner will be OFF and read-only mode is ignored
        if(!jsonObject.has("readOnlyMode")) {
            if (jsonObject.has("bannerMessageOn") && jsonObject.getBoolean("bannerMessageOn")) {
                settings.setMaintenanceBannerMessageOn(true);
            } else if (jsonObject.has("bannerMessageOn") && !jsonObject.getBoolean("bannerMessageOn") &&
                    (!toolsHelper.isReadOnly())) {
                        settings.setMaintenanceBannerMessageOn(false);
            }
        }

        // Banner changes are only persisted here, after the access mode has already been changed,
        // so a failure in this call leaves the access mode updated without the banner settings.
        toolsHelper.getSettingsManager().updateGlobalSettings(settings);

        response.put("status", "done");
        // The message reads the current state back, so it reflects what actually took effect
        // rather than what was requested.
        String message = "Read-only mode set to '" + (toolsHelper.isReadOnly() ? "ON" : "OFF") + "', the banner set to '" +
                (settings.isMaintenanceBannerMessageOn() ? "ON" : "OFF") + "' and its message is set to '" +
                        StringEscapeUtils.escapeHtml4(settings.getMaintenanceBannerMessage()) + "'";
        response.put("message", message);

        return Response.ok(response).build();
    }
}
