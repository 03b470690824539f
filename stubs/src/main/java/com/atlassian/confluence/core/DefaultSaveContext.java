// Stand-in for the host's API: the usual ways of saving content (the stand-in sends no notifications anyway).
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    public static final SaveContext SUPPRESS_NOTIFICATIONS = new DefaultSaveContext();
}
