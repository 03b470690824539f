// Stand-in for the host's API: the description of a space, kept as content.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ContentEntityObject;

public class SpaceDescription extends ContentEntityObject {
    @Override
    public String getType() {
        return "spacedesc";
    }

    public Object getLatestVersion() {
        return this;
    }
}
