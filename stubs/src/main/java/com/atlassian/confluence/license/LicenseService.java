// Stand-in for the host's API: the host's own licence.
package com.atlassian.confluence.license;

public interface LicenseService {
    boolean isLicensedForDataCenter();
}
