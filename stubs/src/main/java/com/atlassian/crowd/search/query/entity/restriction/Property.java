// Stand-in for the host's API: a searchable property of a directory entity.
package com.atlassian.crowd.search.query.entity.restriction;

public final class Property<V> {
    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
