// Stand-in for the host's API: the id of a started background task; valueOf reads back what toString gives.
package com.atlassian.confluence.util.longrunning;

import java.util.Objects;

public final class LongRunningTaskId {
    private final String value;

    private LongRunningTaskId(String value) {
        this.value = value;
    }

    public static LongRunningTaskId valueOf(String value) {
        return new LongRunningTaskId(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongRunningTaskId && Objects.equals(value, ((LongRunningTaskId) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
