// Stand-in for the host's API: one value an audited change altered.
package com.atlassian.audit.entity;

public class ChangedValue {
    private final String name;
    private final String from;
    private final String to;

    public ChangedValue(String name, String from, String to) {
        this.name = name;
        this.from = from;
        this.to = to;
    }

    public String getName() {
        return name;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
