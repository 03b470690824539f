// Stand-in for the host's API: the searchable properties of a directory user.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {
    public static final Property<String> USERNAME = new Property<>("name");
    public static final Property<String> EMAIL = new Property<>("email");
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName");
    public static final Property<Boolean> ACTIVE = new Property<>("active");

    private UserTermKeys() {
    }
}
