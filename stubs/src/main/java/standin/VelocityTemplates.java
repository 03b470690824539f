// The stand-in host's template renderer: hands templates from the classpath on to Velocity.
package standin;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Loads templates from the classpath as UTF-8; each call copies the context, so a template's #set
 * leaves the caller's map unchanged.
 */
@Component
public class VelocityTemplates implements TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();

    public VelocityTemplates() {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
        writer.flush();
    }

    /** A Velocity text (a web item's link) rendered with a context. */
    String evaluate(String text, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine.evaluate(new VelocityContext(new HashMap<>(context)), out, "web-item link", text);
        return out.toString();
    }
}
