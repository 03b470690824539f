// Stand-in for the host's API: the host's store of values per context.
package com.atlassian.bandana;

public interface BandanaManager {
    Iterable<String> getKeys(BandanaContext context);

    Object getValue(BandanaContext context, String key);
}
