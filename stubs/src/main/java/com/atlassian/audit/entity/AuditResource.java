// Stand-in for the host's API: an object an audit event is about.
package com.atlassian.audit.entity;

public class AuditResource {
    private final String name;
    private final String type;

    private AuditResource(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static Builder builder(String name, String type) {
        return new Builder(name, type);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public static class Builder {
        private final String name;
        private final String type;

        private Builder(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public AuditResource build() {
            return new AuditResource(name, type);
        }
    }
}
