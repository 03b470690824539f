// Stand-in for the host's API: global and space page templates.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface PageTemplateManager {
    PageTemplate getPageTemplate(long id);

    List<PageTemplate> getPageTemplates(Space space);

    List<PageTemplate> getGlobalPageTemplates();

    PageTemplate getGlobalPageTemplate(String name);

    void savePageTemplate(PageTemplate pageTemplate, PageTemplate originalPageTemplate);

    void removePageTemplate(PageTemplate pageTemplate);
}
