// Stand-in for the host's API: a message an upgrade task reports.
package com.atlassian.sal.api.message;

public interface Message {
    String getKey();
}
