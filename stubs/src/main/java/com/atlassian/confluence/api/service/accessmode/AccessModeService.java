// Stand-in for the host's API: the read-only mode of the whole site.
package com.atlassian.confluence.api.service.accessmode;

import com.atlassian.confluence.api.model.accessmode.AccessMode;

public interface AccessModeService {
    boolean isReadOnlyAccessModeEnabled();

    void updateAccessMode(AccessMode accessMode);
}
