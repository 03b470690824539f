// Stand-in for the host's API: the global settings of the site.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl;
    private String defaultUsersGroup;
    private boolean externalUserManagement;
    private String maintenanceBannerMessage;
    private boolean maintenanceBannerMessageOn;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getDefaultUsersGroup() {
        return defaultUsersGroup;
    }

    public void setDefaultUsersGroup(String defaultUsersGroup) {
        this.defaultUsersGroup = defaultUsersGroup;
    }

    public boolean isExternalUserManagement() {
        return externalUserManagement;
    }

    public void setExternalUserManagement(boolean externalUserManagement) {
        this.externalUserManagement = externalUserManagement;
    }

    public String getMaintenanceBannerMessage() {
        return maintenanceBannerMessage;
    }

    public void setMaintenanceBannerMessage(String maintenanceBannerMessage) {
        this.maintenanceBannerMessage = maintenanceBannerMessage;
    }

    public boolean isMaintenanceBannerMessageOn() {
        return maintenanceBannerMessageOn;
    }

    public void setMaintenanceBannerMessageOn(boolean maintenanceBannerMessageOn) {
        this.maintenanceBannerMessageOn = maintenanceBannerMessageOn;
    }
}
