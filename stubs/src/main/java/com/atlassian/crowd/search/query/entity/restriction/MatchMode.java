// Stand-in for the host's API: how a search term matches a property's value.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHES,
    CONTAINS
}
