// Stand-in for the host's API: an extra named value on an audit event.
package com.atlassian.audit.entity;

public class AuditAttribute {
    private final String name;
    private final String value;

    public AuditAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
