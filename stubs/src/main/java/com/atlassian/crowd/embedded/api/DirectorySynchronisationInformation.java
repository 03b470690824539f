// Stand-in for the host's API: what is known of a user directory's synchronisations.
package com.atlassian.crowd.embedded.api;

public class DirectorySynchronisationInformation {
    private final DirectorySynchronisationRoundInformation lastRound;

    public DirectorySynchronisationInformation(DirectorySynchronisationRoundInformation lastRound) {
        this.lastRound = lastRound;
    }

    /** The last finished round, null when the directory was never synchronised. */
    public DirectorySynchronisationRoundInformation getLastRound() {
        return lastRound;
    }
}
