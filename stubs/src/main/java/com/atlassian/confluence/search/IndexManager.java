// Stand-in for the host's API: the search index.
package com.atlassian.confluence.search;

public interface IndexManager {
    boolean isReIndexing();
}
