// The plug-in descriptor (atlassian-plugin.xml) as the stand-in host reads it.
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Descriptor {
    /** One module of the descriptor: its element name, attributes and the element itself. */
    public record Module(String type, String key, Element element) {
        public String attribute(String name) {
            return element.getAttribute(name);
        }

        /** The text of the first child element of that name, or null. */
        public String child(String name) {
            Element child = first(element, name);
            return child == null ? null : child.getTextContent().trim();
        }

        public List<Element> children(String name) {
            return Descriptor.children(element, name);
        }
    }

    private final String pluginKey;
    private final List<Module> modules = new ArrayList<>();

    private Descriptor(Document document) {
        Element root = document.getDocumentElement();
        this.pluginKey = root.getAttribute("key");
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element element && !element.getTagName().equals("plugin-info")) {
                modules.add(new Module(element.getTagName(), element.getAttribute("key"), element));
            }
        }
    }

    public static Descriptor load() throws Exception {
        try (InputStream in = Descriptor.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
            return new Descriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
        }
    }

    public String pluginKey() {
        return pluginKey;
    }

    public List<Module> modules(String type) {
        List<Module> result = new ArrayList<>();
        for (Module module : modules) {
            if (module.type().equals(type)) result.add(module);
        }
        return result;
    }

    public Module module(String key) {
        for (Module module : modules) {
            if (module.key().equals(key)) return module;
        }
        return null;
    }

    /** The name/value params of an element's param children. */
    public static Map<String, String> params(Element element) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Element param : children(element, "param")) {
            params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
        }
        return params;
    }

    static Element first(Element element, String name) {
        List<Element> children = children(element, name);
        return children.isEmpty() ? null : children.get(0);
    }

    static List<Element> children(Element element, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element child && child.getTagName().equals(name)) result.add(child);
        }
        return result;
    }
}
