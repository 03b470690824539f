// Stand-in for the host's API: global or personal space (one instance each, so != compares them).
package com.atlassian.confluence.spaces;

public final class SpaceType {
    public static final SpaceType GLOBAL = new SpaceType("global");
    public static final SpaceType PERSONAL = new SpaceType("personal");

    private final String name;

    private SpaceType(String name) {
        this.name = name;
    }

    public static SpaceType getSpaceType(String name) {
        return PERSONAL.name.equalsIgnoreCase(name) ? PERSONAL : GLOBAL;
    }

    @Override
    public String toString() {
        return name;
    }
}
