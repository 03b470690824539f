// Stand-in for the host's API: a searchable property of a directory entity.
package com.atlassian.crowd.search.query.entity.restriction;

public final class Property<V> {
    private final String propertyName;
    private final Class<V> propertyType;

    public Property(String propertyName, Class<V> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class<V> getPropertyType() {
        return propertyType;
    }
}
