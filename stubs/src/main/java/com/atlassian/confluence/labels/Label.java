// Stand-in for the host's API: a label (the stand-in keeps space categories as labels of the space).
package com.atlassian.confluence.labels;

public class Label {
    private final long id;
    private final String name;
    public Label(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
