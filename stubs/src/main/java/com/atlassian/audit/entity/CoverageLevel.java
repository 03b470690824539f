// Stand-in for the host's API: how detailed an audit event is.
package com.atlassian.audit.entity;

public enum CoverageLevel {
    BASE
}
