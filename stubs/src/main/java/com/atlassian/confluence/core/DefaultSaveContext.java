// Stand-in for the host's API: the usual ways of saving content.
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    public static final SaveContext SUPPRESS_NOTIFICATIONS = new DefaultSaveContext(true);

    private final boolean suppressNotifications;

    private DefaultSaveContext(boolean suppressNotifications) {
        this.suppressNotifications = suppressNotifications;
    }

    @Override
    public boolean isSuppressNotifications() {
        return suppressNotifications;
    }
}
