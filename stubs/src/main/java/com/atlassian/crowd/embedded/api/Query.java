// Stand-in for the host's API: a search of the user directory returning values of one type.
package com.atlassian.crowd.embedded.api;

public interface Query<T> {
    Class<T> getReturnType();
}
