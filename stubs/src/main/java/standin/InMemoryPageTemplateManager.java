// The stand-in host's page templates over the model: global ones and those of each space.
package standin;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class InMemoryPageTemplateManager implements PageTemplateManager {
    private final Model model;

    public InMemoryPageTemplateManager(Model model) {
        this.model = model;
    }

    private List<PageTemplate> all() {
        List<PageTemplate> templates = new ArrayList<>(model.globalTemplates);
        for (Space space : model.spaces.values()) templates.addAll(space.getPageTemplates());
        return templates;
    }

    @Override
    public PageTemplate getPageTemplate(long id) {
        for (PageTemplate template : all()) {
            if (template.getId() == id) return template;
        }
        return null;
    }

    @Override
    public List<PageTemplate> getPageTemplates(Space space) {
        return new ArrayList<>(space.getPageTemplates());
    }

    @Override
    public List<PageTemplate> getGlobalPageTemplates() {
        return new ArrayList<>(model.globalTemplates);
    }

    @Override
    public PageTemplate getGlobalPageTemplate(String name) {
        for (PageTemplate template : model.globalTemplates) {
            if (template.getName().equals(name)) return template;
        }
        return null;
    }

    /** A template without an id is new: it gets one and joins its space, or the global ones. */
    @Override
    public synchronized void savePageTemplate(PageTemplate pageTemplate, PageTemplate originalPageTemplate) {
        if (pageTemplate.getId() != 0 && getPageTemplate(pageTemplate.getId()) != null) return;
        pageTemplate.setId(model.nextId());
        if (pageTemplate.getSpace() == null) model.globalTemplates.add(pageTemplate);
        else if (!pageTemplate.getSpace().getPageTemplates().contains(pageTemplate)) pageTemplate.getSpace().addPageTemplate(pageTemplate);
    }

    @Override
    public void removePageTemplate(PageTemplate pageTemplate) {
        model.globalTemplates.remove(pageTemplate);
        if (pageTemplate.getSpace() != null) pageTemplate.getSpace().getPageTemplates().remove(pageTemplate);
    }
}
