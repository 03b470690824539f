// Stand-in for the host's API: looks up the host's components; the stand-in answers from its Spring context.
package com.atlassian.sal.api.component;

import org.springframework.context.ApplicationContext;

import standin.HostContext;

public final class ComponentLocator {
    private ComponentLocator() {
    }

    public static <T> T getComponent(Class<T> type) {
        ApplicationContext context = HostContext.get();
        return context == null ? null : context.getBeanProvider(type).getIfAvailable();
    }
}
