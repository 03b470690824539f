// The host's page in its plainest form (GET /): for the signed-in user, the descriptor's web items and web resources
// whose conditions pass, with each web resource's data.
package standin;

import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.webresource.api.data.WebResourceDataProvider;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

public class HostPage extends HttpServlet {
    private final Descriptor descriptor;
    private final ApplicationContext context;

    public HostPage(Descriptor descriptor, ApplicationContext context) {
        this.descriptor = descriptor;
        this.context = context;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!"/".equals(request.getServletPath()) || request.getPathInfo() != null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Map<String, Object> pageContext = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> pageContext.put(name, values[0]));
        // Space tools pages name their space by ?spaceid=; links use it as $space.
        if (pageContext.get("spaceid") instanceof String id && id.matches("\\d+")) {
            pageContext.put("space", context.getBean(com.atlassian.confluence.spaces.SpaceManager.class).getSpace(Long.parseLong(id)));
        }
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><title>Stand-in host</title>");
        for (Descriptor.Module resource : descriptor.modules("web-resource")) {
            if (!context.getBean(WebFragments.class).visible(resource.element(), pageContext, request)) continue;
            out.println("<!-- web resource " + resource.key() + " -->");
            for (Element data : Descriptor.children(resource.element(), "data")) {
                WebResourceDataProvider provider = (WebResourceDataProvider) context.getBean(WebFragments.class).create(data.getAttribute("class"));
                StringWriter json = new StringWriter();
                provider.get().write(json);
                out.println("<script type=\"application/json\" data-key=\"" + descriptor.pluginKey() + ":" + resource.key() + "." + data.getAttribute("key") + "\">" + json + "</script>");
            }
        }
        out.println("</head><body>");
        // Sections come out in alphabetical order of their names and items in descriptor order,
        // while the host orders web items by their weight.
        Map<String, StringBuilder> sections = new TreeMap<>();
        for (Descriptor.Module item : descriptor.modules("web-item")) {
            if (!context.getBean(WebFragments.class).visible(item.element(), pageContext, request)) continue;
            sections.computeIfAbsent(item.attribute("section"), s -> new StringBuilder())
                    .append("<li id=\"").append(item.key()).append("\"><a href=\"").append(context.getBean(WebFragments.class).link(item.child("link"), pageContext)).append("\">")
                    .append(label(item)).append("</a></li>\n");
        }
        for (Map.Entry<String, StringBuilder> section : sections.entrySet()) {
            out.println("<h2>" + section.getKey() + "</h2><ul>");
            out.print(section.getValue());
            out.println("</ul>");
        }
        out.println("</body></html>");
    }

    private String label(Descriptor.Module item) {
        Element label = Descriptor.first(item.element(), "label");
        if (label == null) return item.key();
        String key = label.getAttribute("key");
        String text = key.isEmpty() ? key : context.getBean(I18NBeanFactory.class).getI18NBean(Locale.ENGLISH).getText(key);
        return text.isEmpty() || text.equals(key) ? (label.getTextContent().isBlank() ? key : label.getTextContent().trim()) : text;
    }
}
