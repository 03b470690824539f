// Stand-in for the host's API: how much of a user directory a synchronisation reads.
package com.atlassian.crowd.manager.directory;

public enum SynchronisationMode {
    FULL,
    INCREMENTAL
}
