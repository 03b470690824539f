// Stand-in for the host's API: a task sent to one cluster node.
package com.atlassian.confluence.cluster;

import java.util.concurrent.CompletionStage;

public interface ClusterNodeExecution<T> {
    CompletionStage<T> getCompletionStage();
}
