// Stand-in for the host's API: the kind of a user directory.
package com.atlassian.crowd.embedded.api;

/**
 * This stub has only INTERNAL; Crowd's enum also has CONNECTOR, DELEGATING, CROWD and other kinds.
 */
public enum DirectoryType {
    INTERNAL
}
