// Stand-in for the host's API: one synchronisation round of a user directory.
package com.atlassian.crowd.embedded.api;

public class DirectorySynchronisationRoundInformation {
    private final long startTime;
    private final long durationMs;
    private final String statusKey;

    public DirectorySynchronisationRoundInformation(long startTime, long durationMs, String statusKey) {
        this.startTime = startTime;
        this.durationMs = durationMs;
        this.statusKey = statusKey;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getStatusKey() {
        return statusKey;
    }
}
