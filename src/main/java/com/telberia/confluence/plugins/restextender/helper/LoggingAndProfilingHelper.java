/*
 * Holds per-package logger level settings as a JSON array and applies them through Confluence's
 * logging configuration service, first on the local node and then on every cluster node. The
 * stored definition comes from ToolsHelper, and getLoggingDefinition parses it. onAppStart applies
 * each entry's loggingLevel, and onAppShutdown applies its actualLevel, or INFO when that is
 * absent. changeLogging does the local change, then sends a serializable task that repeats the
 * same reflective call on each node the cluster manager reports. Every failure in these level
 * changes is swallowed and shows up only in debug logging.
 */
package com.telberia.confluence.plugins.restextender.helper;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeExecution;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.component.ComponentLocator;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(LoggingAndProfilingHelper.class)
@SuppressWarnings({"java:S1192", "java:S6813", "java:S6813", "java:S3011", "java:S3740"})
@Named("loggingAndProfilingHelper")
public class LoggingAndProfilingHelper {

    private static final Logger log = LoggerFactory.getLogger(LoggingAndProfilingHelper.class);

    // Looked up once in the constructor rather than injected; it may be null, in which case
    // getAllNodes returns an empty list and level changes stay local.
    private ClusterManager clusterManager;
    private final ToolsHelper toolsHelper;

    // Ordered from least to most severe; the same list instance is handed out by getLogLevels.
    private static final List<String> LOG_LEVEL = Arrays.asList("ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL");

    @Inject
    public LoggingAndProfilingHelper(final ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.clusterManager = ComponentLocator.getComponent(ClusterManager.class);
    }

    public void setLoggingAndProfiling(final String jsonString) {
        this.toolsHelper.setLoggingAndProfiling(jsonString);
    }
    // Returns an empty array, never null, for a null, empty, unparseable or non-array definition;
    // for null this happens because isEmpty in the try block throws and the catch supplies the
    // array.
    public JSONArray getLoggingDefinition() {
        JSONArray loggingJsonArray = null;
        final String loggingDefinition = this.toolsHelper.getLoggingAndProfiling();
        if (loggingDefinition == null || loggingDefinition.isEmpty())
            loggingJsonArray = new JSONArray();

        if (log.isDebugEnabled()) log.debug("loggingDefinition {}", loggingDefinition);
        try {
            if (!loggingDefinition.isEmpty())
                loggingJsonArray = new JSONArray(loggingDefinition);
        }
        catch (final Exception ex) {
            loggingJsonArray = new JSONArray();
        }
        return loggingJsonArray;
    }

    // Errors from the local reflective call do not stop the cluster step, and errors from either
    // step are not rethrown, so callers cannot tell whether a level was applied.
    public void changeLogging(final String packageName, final String loggingLevel) {
        // Confluence's loggingConfigService is reached via reflection on MemoizingComponentReference
        try {
            // The service is resolved by its container name on each call, so nothing is cached
            // between level changes.
            final Class<?> memoizingComponentReferenceClass = Class.forName("com.atlassian.confluence.util.MemoizingComponentReference");
            final Method containerComponentMethod = memoizingComponentReferenceClass.getMethod("containerComponent", String.class);
            final Object loggingConfigServiceRef = containerComponentMethod.invoke(null, "loggingConfigService");

            final Method getMethod = loggingConfigServiceRef.getClass().getMethod("get");
            final Object loggingConfigService = getMethod.invoke(loggingConfigServiceRef);

            final Method setLevelForLoggerMethod = loggingConfigService.getClass().getMethod("setLevelForLogger", String.class, String.class);
            setLevelForLoggerMethod.invoke(loggingConfigService, packageName, loggingLevel);

            if (log.isDebugEnabled()) log.debug("\nchangeLogging loggingConfigService DONE");
        }
        catch (final Exception ex) {
            if (log.isDebugEnabled()) log.debug("\nchangeLogging loggingConfigService EXCEPTION = " + ExceptionUtils.getStackTrace(ex));
        }

        if (log.isDebugEnabled())
            if (log.isDebugEnabled())
                for (final ClusterNodeInformation clusterNodeInformation: getAllNodes()) {
                    log.debug("clusterNodeInformation {}", clusterNodeInformation.toString());
                    log.debug("clusterNodeInformation isLocal {}", clusterNodeInformation.isLocal());
                    log.debug("clusterNodeInformation humanReadableNodeName {}", clusterNodeInformation.humanReadableNodeName().orElse("NONAME"));
                    log.debug("clusterNodeInformation getAnonymizedNodeIdentifier {}", clusterNodeInformation.getAnonymizedNodeIdentifier());
                    log.debug("clusterNodeInformation getLocalSocketAddress {}", clusterNodeInformation.getLocalSocketAddress().getAddress());
                }

        // propagate the level change to every cluster node
        if (!getAllNodes().isEmpty()) {
            final SaveLoggersTask saveLoggersTask = new SaveLoggersTask(packageName, loggingLevel);
            try {
                if (log.isDebugEnabled()) log.debug("Send LOGERS to all nodes");
                this.execute(saveLoggersTask);
                if (log.isDebugEnabled()) log.debug("Send LOGERS to all nodes DONE");
            }
            catch (final Exception e) {
                if (log.isDebugEnabled()) log.debug("Send LOGERS to all nodes EXCEPTION = " + ExceptionUtils.getStackTrace(e));
            }
        }
    }

    // Trims, removes each platform line separator and then all remaining whitespace; for example "
    // a b\n c " becomes "abc". The separator is used as a regex pattern, and a null text throws.
    public String clearString(final String text) {
        return text.trim().replaceAll(System.getProperty("line.separator"), "").replaceAll("\\s+", "");
    }

    // Static so it holds no reference to the outer helper, leaving just two strings to serialize
    // when the task is sent to another node.
    @SuppressWarnings({"java:S1948"})
    private static class SaveLoggersTask implements Callable<Void>, Serializable {

        String packageName;
        String loggingLevel;

        SaveLoggersTask(final String packageName, final String loggingLevel) { this.packageName = packageName; this.loggingLevel = loggingLevel; }

        @Override
        public Void call() throws Exception {
            changeLogging(packageName, loggingLevel);
            return null;
        }

        // Duplicates the outer reflective lookup because this code runs on the receiving node,
        // where only the task object is available.
        public void changeLogging(final String packageName, final String loggingLevel) {
            try {
                final Class<?> memoizingComponentReferenceClass = Class.forName("com.atlassian.confluence.util.MemoizingComponentReference");
                final Method containerComponentMethod = memoizingComponentReferenceClass.getMethod("containerComponent", String.class);
                final Object loggingConfigServiceRef = containerComponentMethod.invoke(null, "loggingConfigService");

                final Method getMethod = loggingConfigServiceRef.getClass().getMethod("get");
                final Object loggingConfigService = getMethod.invoke(loggingConfigServiceRef);

                final Method setLevelForLoggerMethod = loggingConfigService.getClass().getMethod("setLevelForLogger", String.class, String.class);
                setLevelForLoggerMethod.invoke(loggingConfigService, packageName, loggingLevel);

                if (log.isDebugEnabled()) log.debug("\nSaveLoggersTask loggingConfigService DONE");
            }
            catch (final Exception ex) {
                if (log.isDebugEnabled()) log.debug("\nSaveLoggersTask loggingConfigService EXCEPTION = " + ExceptionUtils.getStackTrace(ex));
            }
        }
    }

    // Submits to nodes one at a time and blocks on each completion, so a failing node throws out
    // of the loop and later nodes are not reached. The local node is included, so it applies the
    // level a second time. The result is always null.
    private <T> T execute(final Callable<T> task) throws Exception {
        for (final ClusterNodeInformation clusterNodeInformation: getAllNodes()) {
            // trimToNull turns a blank node identifier into null before submission.
            final ClusterNodeExecution<T> execution = clusterManager.submitToNode(StringUtils.trimToNull(clusterNodeInformation.getAnonymizedNodeIdentifier()), task, "cluster-manager-executor");
            execution.getCompletionStage().toCompletableFuture().get();
        }
        return null;
    }

    // Always returns a new list, empty when there is no cluster manager or it reports no nodes, so
    // callers may modify it freely.
    public List<ClusterNodeInformation> getAllNodes() {
        final List<ClusterNodeInformation> clusterNodeInformationList = new ArrayList<>();

        // Each debug line calls getAllNodesInformation again; this only costs extra lookups when
        // debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.debug("this.clusterManager.getAllNodesInformation(0) - " + (clusterManager == null ? "NULL" : "NOT NULL"));
            if (clusterManager != null) {
                log.debug("this.clusterManager.getAllNodesInformation(1) - " + clusterManager.getAllNodesInformation());
                log.debug("this.clusterManager.getAllNodesInformation(2) - " + clusterManager.getAllNodesInformation().stream());
                log.debug("this.clusterManager.getAllNodesInformation(3) - " + clusterManager.getAllNodesInformation().stream().collect(Collectors.toList()));
            }
        }

        if (clusterManager != null && clusterManager.getAllNodesInformation() != null && !clusterManager.getAllNodesInformation().isEmpty()) {
            return clusterManager.getAllNodesInformation().stream().collect(Collectors.toList());
        }
        return clusterNodeInformationList;
    }

    // The list from Arrays.asList is fixed-size but still writable with set, and a set call would
    // change the list for every later caller.
    public List<String> getLogLevels() {
        return LOG_LEVEL;
    }

    // Each array element must be a JSON object with string fields packageName and loggingLevel. A
    // missing field raises JSONException, which aborts the remaining entries, and a non-object
    // element fails the cast.
    public void onAppStart() throws JSONException {

        JSONObject logJsonObject;

        final JSONArray jsonArray = getLoggingDefinition();

        for (int i=0; i<jsonArray.length(); i++ ) {
            logJsonObject = (JSONObject) jsonArray.get(i);

            if (log.isDebugEnabled()) log.debug("onAppStart packageName=" + logJsonObject.getString("packageName") + " | actualLevel=" + logJsonObject.getString("loggingLevel"));
            this.changeLogging(logJsonObject.getString("packageName"), logJsonObject.getString("loggingLevel"));
        }
    }

    // Undoes onAppStart by applying each entry's actualLevel. For example, an entry whose
    // actualLevel is missing, null or "" is reset to INFO.
    public void onAppShutdown() throws JSONException {

        JSONObject logJsonObject;
        String actualLevel;

        final JSONArray jsonArray = getLoggingDefinition();

        for (int i=0; i<jsonArray.length(); i++ ) {
            logJsonObject = (JSONObject) jsonArray.get(i);

            // All three checks are needed because getString would throw on a missing key, and a
            // JSON null or empty string would not be a usable level.
            if (logJsonObject.has("actualLevel") && !logJsonObject.isNull("actualLevel") && !logJsonObject.getString("actualLevel").isEmpty()) {
                actualLevel = logJsonObject.getString("actualLevel");
            }
            else
                actualLevel = "INFO";

            if (log.isDebugEnabled()) log.debug("onAppShutdown packageName=" + logJsonObject.getString("packageName") + " | actualLevel=" + actualLevel);
            this.changeLogging(logJsonObject.getString("packageName"), actualLevel);
        }
    }
}
