// Stand-in for the host's API: search conditions joined by AND or OR.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.Collection;

public interface BooleanRestriction extends SearchRestriction {
    enum BooleanLogic {
        AND,
        OR
    }

    BooleanLogic getBooleanLogic();

    Collection<SearchRestriction> getRestrictions();
}
