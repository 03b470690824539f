// Stand-in for the host's API: a group of users.
package com.atlassian.user;

public interface Group {
    String getName();
}
