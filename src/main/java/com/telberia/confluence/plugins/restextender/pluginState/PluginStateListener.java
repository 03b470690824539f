package com.telberia.confluence.plugins.restextender.pluginState;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

/**
 * Base of the plugin's lifecycle listeners: registers itself with the host's event publisher and
 * calls onAppStart once this plugin has started and onAppShutdown when it is stopping.
 */
public abstract class PluginStateListener {

    private static final String PLUGIN_KEY = "com.telberia.confluence.plugins.restapi-extender";
    private final EventPublisher eventPublisher;

    protected PluginStateListener(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        // Registering here means events can arrive before a subclass constructor has finished
        // setting its own fields.
        this.eventPublisher.register(this);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // Only this plugin's own enable event starts the app. Enables of other plugins pass
        // through.
        if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            onAppStart();
        }
    }

    // Events of other plugins are ignored. After shutdown the listener leaves the publisher.
    @EventListener
    public void onPluginDisabling(PluginDisablingEvent event) {
        if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            onAppShutdown();
            eventPublisher.unregister(this);
        }
    }

    protected abstract void onAppStart();

    protected abstract void onAppShutdown();
}
