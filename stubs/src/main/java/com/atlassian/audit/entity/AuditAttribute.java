// Stand-in for the host's API: an extra named value on an audit event.
package com.atlassian.audit.entity;

public class AuditAttribute {
    public AuditAttribute(String name, String value) {
    }
}
