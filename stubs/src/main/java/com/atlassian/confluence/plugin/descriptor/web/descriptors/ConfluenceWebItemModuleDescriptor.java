// Stand-in for the host's API: a declared web item with its link.
package com.atlassian.confluence.plugin.descriptor.web.descriptors;

import com.atlassian.confluence.plugin.descriptor.web.WebLabel;
import com.atlassian.confluence.plugin.descriptor.web.WebLink;
import com.atlassian.plugin.web.api.descriptors.WebItemModuleDescriptor;

public class ConfluenceWebItemModuleDescriptor extends ConfluenceAbstractWebFragmentModuleDescriptor implements WebItemModuleDescriptor {
    private final WebLink link;

    public ConfluenceWebItemModuleDescriptor(String key, String completeKey, String displayName, int weight,
                                             String description, String descriptionKey, WebLabel webLabel, WebLink link) {
        super(key, completeKey, displayName, weight, description, descriptionKey, webLabel);
        this.link = link;
    }

    public WebLink getLink() {
        return link;
    }
}
