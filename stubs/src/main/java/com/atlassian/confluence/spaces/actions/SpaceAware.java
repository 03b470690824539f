// Stand-in for the host's API: an action that works on the space the request names.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

public interface SpaceAware {
    void setSpace(Space space);

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
