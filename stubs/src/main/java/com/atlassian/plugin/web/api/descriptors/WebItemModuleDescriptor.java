// Stand-in for the host's API: a declared web item.
package com.atlassian.plugin.web.api.descriptors;

public interface WebItemModuleDescriptor {
}
