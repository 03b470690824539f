// Stand-in for the host's API: puts labels (categories) on spaces.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;

public interface SpaceLabelManager {
    Label addLabel(Space space, String labelName);
}
