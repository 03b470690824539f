// Stand-in for the host's API: a task run in the background whose progress can be read.
package com.atlassian.core.task.longrunning;

public interface LongRunningTask extends Runnable {
    String getName();

    String getCurrentStatus();

    boolean isComplete();

    boolean isSuccessful();

    int getPercentageComplete();

    String getPrettyElapsedTime();

    String getPrettyTimeRemaining();
}
