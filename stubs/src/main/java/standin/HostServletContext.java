// The stand-in host's servlet context (Jetty's), handed out to the plug-in; the host sets it when it builds its web server.
package standin;

import com.atlassian.plugin.servlet.ServletContextFactory;

import jakarta.servlet.ServletContext;

import org.springframework.stereotype.Component;

@Component
public class HostServletContext implements ServletContextFactory {
    private volatile ServletContext servletContext;

    void set(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public ServletContext getServletContext() {
        // This is null until Host.start has set it.
        return servletContext;
    }
}
