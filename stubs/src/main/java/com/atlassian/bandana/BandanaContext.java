// Stand-in for the host's API: the scope of Bandana values (global or one space).
package com.atlassian.bandana;

public interface BandanaContext {
}
