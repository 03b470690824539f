// Stand-in for the host's API: a declared web section.
package com.atlassian.plugin.web.api.descriptors;

public interface WebSectionModuleDescriptor {
    String getKey();

    String getCompleteKey();

    int getWeight();
}
