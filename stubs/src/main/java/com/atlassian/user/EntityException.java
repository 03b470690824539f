// Stand-in for the host's API: failure of a user or group store.
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
