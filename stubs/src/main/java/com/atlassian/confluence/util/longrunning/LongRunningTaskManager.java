// Stand-in for the host's API: starts background tasks and finds them again for a user.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.user.User;

public interface LongRunningTaskManager {
    LongRunningTaskId startLongRunningTask(User user, LongRunningTask task);

    LongRunningTask getLongRunningTask(User user, LongRunningTaskId taskId);
}
