// Stand-in for the host's API: a lazy reference to a host component looked up by name.
package com.atlassian.confluence.util;

import com.atlassian.spring.container.ContainerManager;

import java.util.function.Supplier;

public final class MemoizingComponentReference<T> implements Supplier<T> {
    private final String name;
    private T component;

    private MemoizingComponentReference(String name) {
        this.name = name;
    }

    public static <T> MemoizingComponentReference<T> containerComponent(String name) {
        return new MemoizingComponentReference<>(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized T get() {
        if (component == null) component = (T) ContainerManager.getComponent(name);
        return component;
    }
}
