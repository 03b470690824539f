// Stand-in for the host's API: a contact named on a licence.
package com.atlassian.upm.api.license.entity;

public interface Contact {
    String getEmail();
}
