// Stand-in for the host's API: who watches which content.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;

public interface NotificationManager {
    boolean isWatchingContent(User user, ContentEntityObject content);

    void addContentNotification(User user, ContentEntityObject content);

    void removeContentNotification(User user, ContentEntityObject content);
}
