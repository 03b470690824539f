// Stand-in for the host's API: looks up the host's components by name, from the same context as ComponentLocator.
package com.atlassian.spring.container;

import org.springframework.context.ApplicationContext;

import standin.HostContext;

public final class ContainerManager {
    private ContainerManager() {
    }

    public static Object getComponent(String name) {
        ApplicationContext context = HostContext.get();
        return context != null && context.containsBean(name) ? context.getBean(name) : null;
    }

    public static <T> T getComponent(String name, Class<T> type) {
        ApplicationContext context = HostContext.get();
        return context != null && context.containsBean(name) ? context.getBean(name, type) : null;
    }
}
