// Stand-in for the host's API: the web sections and items shown to the current user.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.plugin.web.api.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;

import java.util.List;
import java.util.Map;

public interface ConfluenceWebInterfaceManager {
    /** The sections at a location whose conditions pass, by weight. */
    List<? extends WebSectionModuleDescriptor> getDisplayableSections(String location, Map<String, Object> context);

    /** The items of a section ("location/sectionKey") whose conditions pass, by weight. */
    List<? extends WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context);
}
