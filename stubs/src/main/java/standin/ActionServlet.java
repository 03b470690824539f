// The stand-in host's web actions at /plugins/<namespace>/<name>.action: made by Spring, run, their Velocity view rendered.
package standin;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.struts.httpmethod.PermittedMethods;
import com.atlassian.templaterenderer.TemplateRenderer;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;

/** Sets the space from ?key= for space-aware actions, runs the action's method and renders its result's view with $action. */
public class ActionServlet extends HttpServlet {
    /**
     * Each instance serves one declared action, taking its class, method (execute unless named)
     * and result-to-view map from the descriptor element. Each request builds a fresh Spring bean
     * and checks the permitted HTTP method, sign-in and space access. It then invokes the method
     * and renders the view its result names.
     */
    private final Class<?> type;
    private final String method;
    private final Map<String, String> views = new HashMap<>();
    private final ApplicationContext context;

    public ActionServlet(Element action, ApplicationContext context) {
        this.type = Host.load(action.getAttribute("class"));
        this.method = action.hasAttribute("method") ? action.getAttribute("method") : "execute";
        for (Element result : Descriptor.children(action, "result")) {
            views.put(result.getAttribute("name"), result.getTextContent().trim());
        }
        this.context = context;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Object action = context.getAutowireCapableBeanFactory().createBean(type);
        Method run;
        try {
            run = type.getMethod(method);
        } catch (NoSuchMethodException e) {
            throw new ServletException(e);
        }
        PermittedMethods permitted = run.getAnnotation(PermittedMethods.class);
        if (permitted != null && Arrays.stream(permitted.value()).noneMatch(m -> m.name().equals(request.getMethod()))) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Profile pages are the signed-in user's; a space-aware action needing view permission needs it on its space.
        boolean allowed = !(action instanceof AbstractUserProfileAction) || user != null;
        if (action instanceof SpaceAware spaceAware) {
            Space space = request.getParameter("key") == null ? null : context.getBean(Model.class).space(request.getParameter("key"));
            if (space == null && spaceAware.isSpaceRequired()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if (space != null && spaceAware.isViewPermissionRequired()
                    && !context.getBean(SpacePermissionManager.class).hasPermission("VIEWSPACE", space, user)) {
                allowed = false;
            }
            spaceAware.setSpace(space);
        }
        if (!allowed) {
            // A signed-in user who is denied gets 403; an anonymous one is sent to sign in and
            // brought back to this URL with its query.
            if (user != null) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            String url = request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
            response.sendRedirect(context.getBean(LoginUriProvider.class).getLoginUri(URI.create(url)).toASCIIString());
            return;
        }
        Object result;
        try {
            result = run.invoke(action);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new ServletException(e);
        }
        String view = views.get(String.valueOf(result));
        if (view == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "no view for the result " + result);
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        context.getBean(TemplateRenderer.class).render(view, Map.of("action", action), response.getWriter());
    }
}
