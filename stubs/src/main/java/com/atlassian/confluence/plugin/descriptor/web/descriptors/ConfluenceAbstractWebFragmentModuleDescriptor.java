// Stand-in for the host's API: what web sections and items declare (key, name, label, weight, description).
package com.atlassian.confluence.plugin.descriptor.web.descriptors;

import com.atlassian.confluence.plugin.descriptor.web.WebLabel;

public abstract class ConfluenceAbstractWebFragmentModuleDescriptor {
    private final String key;
    private final String completeKey;
    private final String displayName;
    private final int weight;
    private final String description;
    private final String descriptionKey;
    private final WebLabel webLabel;

    protected ConfluenceAbstractWebFragmentModuleDescriptor(String key, String completeKey, String displayName, int weight,
                                                            String description, String descriptionKey, WebLabel webLabel) {
        this.key = key;
        this.completeKey = completeKey;
        this.displayName = displayName;
        this.weight = weight;
        this.description = description;
        this.descriptionKey = descriptionKey;
        this.webLabel = webLabel;
    }

    public String getKey() {
        return key;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getWeight() {
        return weight;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public WebLabel getWebLabel() {
        return webLabel;
    }
}
