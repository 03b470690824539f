// Stand-in for the host's API: a plug-in licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isEvaluation();

    Iterable<Contact> getContacts();

    Organization getOrganization();

    /** The reason the licence is not valid, if any. */
    Option<String> getError();
}
