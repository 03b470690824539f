// Stand-in for the host's API: a search condition on one property.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public interface PropertyRestriction<V> extends SearchRestriction {
    Property<V> getProperty();

    MatchMode getMatchMode();

    V getValue();
}
