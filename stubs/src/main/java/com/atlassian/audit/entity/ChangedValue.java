// Stand-in for the host's API: one value an audited change altered.
package com.atlassian.audit.entity;

public class ChangedValue {
    public ChangedValue(String name, String from, String to) {
    }
}
