// The stand-in host program: starts the plug-in the way the wiki host would and serves it over HTTP on 127.0.0.1.
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Servlet;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class Host {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    static final String PLUGIN_PACKAGE = "com.telberia.confluence.plugins.restextender";
    /** Jersey warns that resource instances are not providers; kept here so the quieter level stays set. */
    private static final java.util.logging.Logger JERSEY_PROVIDERS = java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    static {
        JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
    }

    private final HostConfig config;
    private AnnotationConfigApplicationContext context;
    private Server server;
    private Descriptor descriptor;
    private String baseUrl;

    public Host(HostConfig config) {
        this.config = config;
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(HostConfig.fromSystemProperties());
        host.start();
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        log.info("Stand-in host serving the plug-in at {}", host.baseUrl());
        host.server.join();
    }

    public synchronized void start() throws Exception {
        Model model = Seed.load(config.seedPath());
        new File(config.home(), "restore").mkdirs();
        new File(config.home(), "shared-home").mkdirs();
        descriptor = Descriptor.load();

        context = new AnnotationConfigApplicationContext();
        HostContext.set(context);
        context.getBeanFactory().registerSingleton("model", model);
        context.getBeanFactory().registerSingleton("hostConfig", config);
        context.getBeanFactory().registerSingleton("descriptor", descriptor);
        context.scan(Host.class.getPackageName(), PLUGIN_PACKAGE);
        context.refresh();
        for (Descriptor.Module resource : descriptor.modules("resource")) {
            if ("i18n".equals(resource.attribute("type"))) {
                context.getBean(HostServices.class).loadTexts(resource.attribute("location").replace('.', '/') + ".properties");
            }
        }

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(config.port());
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        context.getBean(HostServletContext.class).set(handler.getServletContext());
        handler.addFilter(new FilterHolder(new SignInFilter(model, context.getBean(InMemoryLoginManager.class))), "/*", EnumSet.of(DispatcherType.REQUEST));
        serveRest(handler);
        serveServlets(handler);
        serveActions(handler);
        handler.addServlet(new ServletHolder(new Login.Page()), Login.PATH);
        handler.addServlet(new ServletHolder(new HostPage(descriptor, context)), "/");
        server.setHandler(handler);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
        model.globalSettings.setBaseUrl(baseUrl);

        runUpgradeTasks();
        context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(descriptor::pluginKey));
    }

    public synchronized void stop() {
        if (context == null) return;
        try {
            context.getBean(EventPublisher.class).publish(new PluginDisablingEvent(descriptor::pluginKey));
            server.stop();
        } catch (Exception e) {
            log.warn("stopping the stand-in host", e);
        } finally {
            context.close();
            HostContext.set(null);
            context = null;
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The host's components, for tests that call a stand-in's test-only method. */
    public <T> T component(Class<T> type) {
        return context.getBean(type);
    }

    /** The REST module: resources and providers of the plug-in, made by Spring, at /rest/<path>/<version>. */
    private void serveRest(ServletContextHandler handler) {
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        for (Descriptor.Module rest : descriptor.modules("rest")) {
            ResourceConfig resources = new ResourceConfig();
            resources.register(MultiPartFeature.class);
            resources.register(JacksonFeature.class);
            resources.register(new FilePartParams());
            String packageName = rest.child("package") == null ? PLUGIN_PACKAGE : rest.child("package");
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
            for (BeanDefinition candidate : scanner.findCandidateComponents(packageName)) {
                resources.register(factory.createBean(load(candidate.getBeanClassName())));
            }
            handler.addServlet(new ServletHolder(new ServletContainer(resources)), "/rest" + rest.attribute("path") + "/" + rest.attribute("version") + "/*");
        }
    }

    /** Servlet modules at /plugins/servlet/<url-pattern>. */
    private void serveServlets(ServletContextHandler handler) {
        for (Descriptor.Module servlet : descriptor.modules("servlet")) {
            Servlet instance = (Servlet) context.getAutowireCapableBeanFactory().createBean(load(servlet.attribute("class")));
            for (org.w3c.dom.Element pattern : servlet.children("url-pattern")) {
                handler.addServlet(new ServletHolder(instance), "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
    }

    /** Actions of xwork modules at /plugins/<namespace>/<name>.action. */
    private void serveActions(ServletContextHandler handler) {
        for (Descriptor.Module xwork : descriptor.modules("xwork")) {
            for (org.w3c.dom.Element actions : xwork.children("package")) {
                for (org.w3c.dom.Element action : Descriptor.children(actions, "action")) {
                    handler.addServlet(new ServletHolder(new ActionServlet(action, context)),
                            "/plugins" + actions.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action");
                }
            }
        }
    }

    /** Each upgrade task of this plug-in runs once: the highest build done is kept in the plug-in settings. */
    private void runUpgradeTasks() throws Exception {
        PluginSettings settings = context.getBean(PluginSettingsFactory.class).createGlobalSettings();
        String buildKey = descriptor.pluginKey() + ":build";
        List<PluginUpgradeTask> tasks = new ArrayList<>(context.getBeansOfType(PluginUpgradeTask.class).values());
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            Object done = settings.get(buildKey);
            // Tasks with another plug-in's key are skipped, unlike the host, which runs them for
            // their own plug-in. The build number is stored after each task, so a task that throws
            // leaves the builds before it recorded and runs again on the next start.
            if (task.getPluginKey().equals(descriptor.pluginKey()) && (done == null || Integer.parseInt(done.toString()) < task.getBuildNumber())) {
                log.info("Upgrade task {}: {}", task.getBuildNumber(), task.getShortDescription());
                task.doUpgrade();
                settings.put(buildKey, String.valueOf(task.getBuildNumber()));
            }
        }
    }

    static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("descriptor names a missing class " + className, e);
        }
    }
}
