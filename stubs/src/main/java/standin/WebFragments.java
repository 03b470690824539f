// The stand-in host's web interface manager: decides which web fragments of the descriptor show (their conditions), and answers its web sections and items, by weight.
package standin;

import com.atlassian.confluence.plugin.descriptor.web.ConfluenceWebInterfaceManager;
import com.atlassian.confluence.plugin.descriptor.web.WebLabel;
import com.atlassian.confluence.plugin.descriptor.web.descriptors.ConfluenceAbstractWebFragmentModuleDescriptor;
import com.atlassian.confluence.plugin.descriptor.web.descriptors.ConfluenceWebItemModuleDescriptor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

/**
 * Filters the descriptor's web-section and web-item modules by location or section and by their
 * conditions, then sorts them by weight; items render their link through VelocityTemplates, and
 * condition classes are made as Spring beans.
 */
@Component
public class WebFragments implements ConfluenceWebInterfaceManager {
    private final Descriptor descriptor;
    private final ApplicationContext context;

    public WebFragments(Descriptor descriptor, ApplicationContext context) {
        this.descriptor = descriptor;
        this.context = context;
    }

    /** A declared web section. */
    static class Section extends ConfluenceAbstractWebFragmentModuleDescriptor implements WebSectionModuleDescriptor {
        Section(String key, String completeKey, String displayName, int weight, String description, String descriptionKey, WebLabel webLabel) {
            super(key, completeKey, displayName, weight, description, descriptionKey, webLabel);
        }
    }

    @Override
    public List<Section> getDisplayableSections(String location, Map<String, Object> pageContext) {
        List<Section> sections = new ArrayList<>();
        for (Descriptor.Module module : displayable("web-section", "location", location, pageContext)) {
            Element description = Descriptor.first(module.element(), "description");
            sections.add(new Section(module.key(), completeKey(module), module.attribute("name"), weight(module),
                    description == null ? null : description.getTextContent().trim(), descriptionKey(description), label(module)));
        }
        return sections;
    }

    @Override
    public List<ConfluenceWebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> pageContext) {
        List<ConfluenceWebItemModuleDescriptor> items = new ArrayList<>();
        for (Descriptor.Module module : displayable("web-item", "section", section, pageContext)) {
            Element description = Descriptor.first(module.element(), "description");
            items.add(new ConfluenceWebItemModuleDescriptor(module.key(), completeKey(module), module.attribute("name"), weight(module),
                    description == null ? null : description.getTextContent().trim(), descriptionKey(description), label(module),
                    (request, itemContext) -> link(module.child("link"), itemContext)));
        }
        return items;
    }

    /** A web item's link, rendered with Velocity against the context (as `$space.id`). */
    String link(String link, Map<String, Object> pageContext) {
        return link == null ? "" : context.getBean(VelocityTemplates.class).evaluate(link, pageContext);
    }

    private List<Descriptor.Module> displayable(String type, String attribute, String value, Map<String, Object> pageContext) {
        List<Descriptor.Module> modules = new ArrayList<>();
        for (Descriptor.Module module : descriptor.modules(type)) {
            if (module.attribute(attribute).equals(value) && visible(module.element(), pageContext, ServletContextThreadLocal.getRequest())) {
                modules.add(module);
            }
        }
        modules.sort(Comparator.comparingInt(WebFragments::weight));
        return modules;
    }

    /** All condition and conditions children must pass (a conditions element of type "OR" needs one). */
    boolean visible(Element element, Map<String, Object> pageContext, HttpServletRequest request) {
        for (Element condition : Descriptor.children(element, "condition")) {
            if (!passes(condition, pageContext, request)) return false;
        }
        // Only condition elements directly inside a conditions element are evaluated here, so a
        // conditions element nested in another is ignored, unlike the plugin framework, which
        // evaluates nested conditions recursively.
        for (Element conditions : Descriptor.children(element, "conditions")) {
            boolean or = "OR".equalsIgnoreCase(conditions.getAttribute("type"));
            boolean result = !or;
            for (Element condition : Descriptor.children(conditions, "condition")) {
                boolean pass = passes(condition, pageContext, request);
                result = or ? result || pass : result && pass;
            }
            if (!result) return false;
        }
        return true;
    }

    /** A Condition gets the page context; a UrlReadingCondition the request's query parameters. */
    private boolean passes(Element condition, Map<String, Object> pageContext, HttpServletRequest request) {
        Object instance = create(condition.getAttribute("class"));
        Map<String, String> params = Descriptor.params(condition);
        boolean result;
        if (instance instanceof UrlReadingCondition urlReading) {
            urlReading.init(params);
            result = urlReading.shouldDisplay(request::getParameter);
        } else {
            ((Condition) instance).init(params);
            result = ((Condition) instance).shouldDisplay(pageContext);
        }
        return "true".equals(condition.getAttribute("invert")) != result;
    }

    /** A class the descriptor names (condition, data provider), made by Spring. */
    Object create(String className) {
        return context.getAutowireCapableBeanFactory().createBean(Host.load(className));
    }

    private String completeKey(Descriptor.Module module) {
        return descriptor.pluginKey() + ":" + module.key();
    }

    private static int weight(Descriptor.Module module) {
        return module.attribute("weight").isEmpty() ? 0 : Integer.parseInt(module.attribute("weight"));
    }

    private static String descriptionKey(Element description) {
        return description == null || description.getAttribute("key").isEmpty() ? null : description.getAttribute("key");
    }

    /** The label's i18n key (null for a plain-text label) and its text. */
    private WebLabel label(Descriptor.Module module) {
        Element label = Descriptor.first(module.element(), "label");
        String key = label == null || label.getAttribute("key").isEmpty() ? null : label.getAttribute("key");
        String text = label == null ? module.key() : label.getTextContent().trim();
        return new WebLabel() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getDisplayableLabel(jakarta.servlet.http.HttpServletRequest request, Map<String, Object> labelContext) {
                // Keyed labels always resolve in English here, whatever the request, unlike
                // Confluence, which resolves them in the current user's locale.
                return key == null ? text : context.getBean(I18NBeanFactory.class).getI18NBean(Locale.ENGLISH).getText(key);
            }
        };
    }
}
