/*
 * Ties the plugin's start and shutdown to LoggingAndProfilingHelper. PluginStateListener, built
 * with the Confluence EventPublisher, calls onAppStart and onAppShutdown, and each override passes
 * the call straight to the helper. Any Throwable the helper throws is caught and logged by its
 * message, so it does not reach the listener or the event system.
 */
package com.telberia.confluence.plugins.restextender.loggingAndProfiling;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.telberia.confluence.plugins.restextender.helper.LoggingAndProfilingHelper;
import com.telberia.confluence.plugins.restextender.pluginState.PluginStateListener;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**This class listens for app start and shutdown and passes them to loggingAndProfilingHelper **/
@Component
public class LoggingAndProfilingUpdateInitializer extends PluginStateListener{

    private static final Logger log = LoggerFactory.getLogger(LoggingAndProfilingUpdateInitializer.class);

    private final LoggingAndProfilingHelper loggingAndProfilingHelper;


    @Inject
    public LoggingAndProfilingUpdateInitializer(
        @ConfluenceImport EventPublisher eventPublisher,
        LoggingAndProfilingHelper loggingAndProfilingHelper){
        // The parent receives the publisher it needs to deliver the lifecycle callbacks.
        super(eventPublisher);
        this.loggingAndProfilingHelper = loggingAndProfilingHelper;
    }

    @Override
    protected void onAppStart(){
        try {
            // The debug check keeps the concatenated banner text from being built when debug
            // logging is off.
            if (log.isDebugEnabled()) { log.debug("\n\n APP onAppStart \n\n"); }
            loggingAndProfilingHelper.onAppStart();
        } catch (Throwable t) {
            // Only the message is logged, not the stack trace, so a failure shows up here as a
            // single line.
            log.error("APP onAppStart EXCEPTION " + t.getMessage());
        }
    }

    @Override
    protected void onAppShutdown() {
        try {
            if (log.isDebugEnabled()) {
                log.debug("\n\n\n\n\n APP onAppShutdown \n\n\n\n\n");
            }
            loggingAndProfilingHelper.onAppShutdown();
        } catch (Throwable t) {
            log.error("APP onAppShutdown EXCEPTION " + t.getMessage());
        }
    }
}
