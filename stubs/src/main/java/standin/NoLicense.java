// The stand-in host's licensing: the app store answers "no licence" and the host is not licensed for Data Center.
// Only a test's own call may change either.
package standin;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.springframework.stereotype.Component;

@Component
public class NoLicense implements PluginLicenseManager, LicenseService {
    private volatile PluginLicense licenseForTests;
    private volatile boolean dataCenterForTests;

    @Override
    public Option<PluginLicense> getLicense() {
        return licenseForTests == null ? Option.none() : Option.some(licenseForTests);
    }

    @Override
    public boolean isLicensedForDataCenter() {
        return dataCenterForTests;
    }

    /** Test-only: a test gives the plug-in a licence so it can reach what lies behind the check. */
    public void setLicenseForTestOnly(PluginLicense license) {
        this.licenseForTests = license;
    }

    /** Test-only: a test makes the host answer that it is licensed for Data Center. */
    public void setDataCenterForTestOnly(boolean dataCenter) {
        this.dataCenterForTests = dataCenter;
    }
}
