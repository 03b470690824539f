// Stand-in for the host's API: one node of the cluster.
package com.atlassian.confluence.cluster;

import java.net.InetSocketAddress;
import java.util.Optional;

public interface ClusterNodeInformation {
    boolean isLocal();

    Optional<String> humanReadableNodeName();

    String getAnonymizedNodeIdentifier();

    InetSocketAddress getLocalSocketAddress();
}
