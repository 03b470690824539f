// Stand-in for the host's API: the global Bandana context, or that of one space.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {
    private final String spaceKey;

    public ConfluenceBandanaContext() {
        this(null);
    }

    public ConfluenceBandanaContext(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
