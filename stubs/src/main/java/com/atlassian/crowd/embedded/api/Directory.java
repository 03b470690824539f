// Stand-in for the host's API: a user directory.
package com.atlassian.crowd.embedded.api;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface Directory {
    Long getId();

    String getName();

    String getDescription();

    DirectoryType getType();

    boolean isActive();

    Date getCreatedDate();

    Date getUpdatedDate();

    String getImplementationClass();

    String getEncryptionType();

    Set<OperationType> getAllowedOperations();

    Map<String, String> getAttributes();
}
