// Stand-in for the host's API: a condition of a user directory search.
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
