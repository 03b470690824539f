// Stand-in for the host's API: a group as the user directory (Crowd) sees it.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
