// The stand-in host's Spring context, shared by ComponentLocator and ContainerManager so every route gets the same instance.
package standin;

import org.springframework.context.ApplicationContext;

public final class HostContext {
    private static volatile ApplicationContext context;

    private HostContext() {
    }

    public static ApplicationContext get() {
        return context;
    }

    public static void set(ApplicationContext applicationContext) {
        context = applicationContext;
    }
}
