// Stand-in for the host's API: a label (the stand-in's space categories are labels in the "team" namespace).
package com.atlassian.confluence.labels;

public class Label {
    private final long id;
    private final String name;
    private final String namespace;

    public Label(long id, String name, String namespace) {
        this.id = id;
        this.name = name;
        this.namespace = namespace;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + name;
    }
}
