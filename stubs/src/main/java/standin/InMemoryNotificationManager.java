// The stand-in host's content watchers over the model (content id to the user keys watching it).
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.springframework.stereotype.Component;

@Component
public class InMemoryNotificationManager implements NotificationManager {
    private final Model model;

    public InMemoryNotificationManager(Model model) {
        this.model = model;
    }

    private ConfluenceUser known(User user) {
        return user == null ? null : model.user(user.getName());
    }

    @Override
    public boolean isWatchingContent(User user, ContentEntityObject content) {
        ConfluenceUser known = known(user);
        return known != null && content != null && model.watchers.getOrDefault(content.getId(), Set.of()).contains(known.getKey());
    }

    @Override
    public void addContentNotification(User user, ContentEntityObject content) {
        ConfluenceUser known = known(user);
        if (known != null && content != null) model.watchers.computeIfAbsent(content.getId(), id -> new CopyOnWriteArraySet<>()).add(known.getKey());
    }

    @Override
    public void removeContentNotification(User user, ContentEntityObject content) {
        ConfluenceUser known = known(user);
        Set<UserKey> keys = content == null ? null : model.watchers.get(content.getId());
        if (known != null && keys != null) keys.remove(known.getKey());
    }
}
