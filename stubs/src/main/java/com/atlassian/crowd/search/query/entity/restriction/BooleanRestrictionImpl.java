// Stand-in for the host's API: search conditions joined by AND or OR.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Joins conditions with AND or OR, keeping its own copy of the given list.
 */
public class BooleanRestrictionImpl implements BooleanRestriction {
    private final BooleanLogic booleanLogic;
    private final Collection<SearchRestriction> restrictions;

    public BooleanRestrictionImpl(BooleanLogic booleanLogic, Collection<? extends SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = new ArrayList<>(restrictions);
    }

    @Override
    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    @Override
    public Collection<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
