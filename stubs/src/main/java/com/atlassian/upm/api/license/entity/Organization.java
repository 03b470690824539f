// Stand-in for the host's API: the organisation a licence is issued to.
package com.atlassian.upm.api.license.entity;

public interface Organization {
    String getName();
}
