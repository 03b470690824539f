// Stand-in for the host's API: builds a condition on one property.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

/**
 * Builds a condition on one property; this stub offers only a contains match, where Crowd's
 * builder has more.
 */
public final class Restriction {
    private Restriction() {
    }

    public static <V> PropertyRestrictionBuilder<V> on(Property<V> property) {
        return new PropertyRestrictionBuilder<>(property);
    }

    public static final class PropertyRestrictionBuilder<V> {
        private final Property<V> property;

        private PropertyRestrictionBuilder(Property<V> property) {
            this.property = property;
        }

        public PropertyRestriction<V> containing(V value) {
            return new TermRestriction<>(property, MatchMode.CONTAINS, value);
        }
    }
}
