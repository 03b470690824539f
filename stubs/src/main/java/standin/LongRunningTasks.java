// The stand-in host's background tasks: each runs on its own thread and is found again by its id for the user who started it
// (a task started without a user is found for any user).
package standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class LongRunningTasks implements LongRunningTaskManager {
    private record Started(String userKey, LongRunningTask task) {
    }

    private final Map<LongRunningTaskId, Started> tasks = new ConcurrentHashMap<>();

    @Override
    public LongRunningTaskId startLongRunningTask(User user, LongRunningTask task) {
        LongRunningTaskId id = LongRunningTaskId.valueOf(UUID.randomUUID().toString());
        tasks.put(id, new Started(key(user), task));
        Thread thread = new Thread(task, "long-running-task-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    @Override
    public LongRunningTask getLongRunningTask(User user, LongRunningTaskId taskId) {
        Started started = tasks.get(taskId);
        if (started == null || started.userKey() != null && !Objects.equals(started.userKey(), key(user))) return null;
        return started.task();
    }

    private static String key(User user) {
        if (user == null) return null;
        return user instanceof ConfluenceUser ? ((ConfluenceUser) user).getKey().getStringValue() : user.getName();
    }
}
