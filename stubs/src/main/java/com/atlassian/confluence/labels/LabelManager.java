// Stand-in for the host's API: labels; team labels are the space categories.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface LabelManager {
    List<Label> getTeamLabels();

    List<Label> getTeamLabelsForSpace(String spaceKey);

    List<Space> getSpacesWithLabel(Label label);

    void deleteLabel(Label label);
}
