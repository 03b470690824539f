// Stand-in for the host's API: finds and saves spaces.
package com.atlassian.confluence.spaces;

public interface SpaceManager {
    Space getSpace(long id);

    void saveSpace(Space space);
}
