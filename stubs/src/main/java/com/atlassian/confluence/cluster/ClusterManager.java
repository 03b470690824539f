// Stand-in for the host's API: the nodes of the cluster and running tasks on them.
package com.atlassian.confluence.cluster;

import java.util.Collection;
import java.util.concurrent.Callable;

public interface ClusterManager {
    Collection<ClusterNodeInformation> getAllNodesInformation();

    <T> ClusterNodeExecution<T> submitToNode(String nodeId, Callable<T> task, String serviceName);
}
