// The stand-in host's small services: transactions, translations, audit log, XSRF tokens and its one cluster node.
package standin;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeExecution;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.struts.xsrf.XsrfTokenGenerator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.springframework.stereotype.Component;

@Component
public class HostServices implements TransactionTemplate, I18NBeanFactory, AuditService, XsrfTokenGenerator, ClusterManager {
    private final Model model;
    private final Properties texts = new Properties();

    public HostServices(Model model) throws IOException {
        this.model = model;
        loadTexts("standin-i18n.properties");
    }

    /** Adds the texts of a properties resource (the host's own, or a plug-in's i18n resource). */
    public void loadTexts(String resource) throws IOException {
        try (InputStream in = HostServices.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    @Override
    public synchronized <T> T execute(TransactionCallback<T> callback) {
        // The callback runs directly under this object's lock and no transaction is opened, so
        // nothing is rolled back when it throws, unlike SAL's template.
        return callback.doInTransaction();
    }

    /** One set of texts for every locale; an unknown key answers itself. */
    @Override
    public I18NBean getI18NBean(Locale locale) {
        return new I18NBean() {
            @Override
            public String getText(String key) {
                return texts.getProperty(key, key);
            }

            @Override
            public String getText(String key, List<?> args) {
                return MessageFormat.format(texts.getProperty(key, key), args.toArray());
            }

            @Override
            public String getUntransformedRawText(String key) {
                return texts.getProperty(key, key);
            }
        };
    }

    @Override
    public void audit(AuditEvent event) {
        // Only the first affected object is recorded; the others, and the event's remaining
        // fields, are dropped.
        AuditResource affected = event.getAffectedObjects().isEmpty() ? null : event.getAffectedObjects().get(0);
        model.audit(event.getCategoryI18nKey(), event.getActionI18nKey(),
                affected == null ? null : affected.getName(), affected == null ? null : affected.getType());
    }

    /** One token per HTTP session. */
    @Override
    public String generateToken(HttpServletRequest request) {
        if (request == null) return UUID.randomUUID().toString();
        HttpSession session = request.getSession(true);
        Object token = session.getAttribute("atlassian.xsrf.token");
        if (token == null) {
            token = UUID.randomUUID().toString();
            session.setAttribute("atlassian.xsrf.token", token);
        }
        return token.toString();
    }

    private static final ClusterNodeInformation LOCAL_NODE = new ClusterNodeInformation() {
        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public Optional<String> humanReadableNodeName() {
            return Optional.of("standin");
        }

        @Override
        public String getAnonymizedNodeIdentifier() {
            return "standin-node";
        }

        @Override
        public InetSocketAddress getLocalSocketAddress() {
            return new InetSocketAddress("127.0.0.1", 0);
        }
    };

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return List.of(LOCAL_NODE);
    }

    /** The one node is this one: the task runs here, now. */
    @Override
    public <T> ClusterNodeExecution<T> submitToNode(String nodeId, Callable<T> task, String serviceName) {
        // The node id and the service name are ignored, and the returned future is already done.
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return () -> future;
    }
}
