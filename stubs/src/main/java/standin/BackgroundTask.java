// The stand-in host's common part of its background tasks: runs the work once and keeps its progress for polling.
package standin;

import com.atlassian.core.task.longrunning.LongRunningTask;

import org.apache.commons.lang3.time.DurationFormatUtils;

public abstract class BackgroundTask implements LongRunningTask {
    private final String name;
    private volatile String status = "waiting to start";
    private volatile boolean successful;
    private volatile boolean complete;
    private volatile long started;
    private volatile long finished;

    protected BackgroundTask(String name) {
        this.name = name;
    }

    /** Does the work; answers the status text on success. */
    protected abstract String perform() throws Exception;

    @Override
    public final void run() {
        started = System.currentTimeMillis();
        status = "running";
        try {
            status = perform();
            successful = true;
        } catch (Exception e) {
            status = "failed: " + e.getMessage();
        } finally {
            finished = System.currentTimeMillis();
            complete = true;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCurrentStatus() {
        return status;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    /** The work is one step: 0 until it is done, then 100. */
    @Override
    public int getPercentageComplete() {
        return complete ? 100 : 0;
    }

    @Override
    public String getPrettyElapsedTime() {
        long end = complete ? finished : System.currentTimeMillis();
        return DurationFormatUtils.formatDurationWords(started == 0 ? 0 : end - started, true, true);
    }

    @Override
    public String getPrettyTimeRemaining() {
        return complete ? DurationFormatUtils.formatDurationWords(0, true, true) : "unknown";
    }
}
