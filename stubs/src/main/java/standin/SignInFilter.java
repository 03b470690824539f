// The stand-in host's sign-in: HTTP Basic against the model's users, or the principal the plug-in put in the session.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.seraph.auth.DefaultAuthenticator;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.Objects;

public class SignInFilter implements Filter {
    private final Model model;
    private final InMemoryLoginManager loginManager;

    public SignInFilter(Model model, InMemoryLoginManager loginManager) {
        this.model = model;
        this.loginManager = loginManager;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        ConfluenceUser user = null;
        HttpSession session = request.getSession(false);
        Object principal = session == null ? null : session.getAttribute(DefaultAuthenticator.LOGGED_IN_KEY);
        if (principal instanceof Principal) {
            user = model.user(((Principal) principal).getName());
        }
        String header = request.getHeader("Authorization");
        if (user == null && header != null && header.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            Model.UserRecord record = model.userRecord(colon < 0 ? credentials : credentials.substring(0, colon));
            String password = colon < 0 ? "" : credentials.substring(colon + 1);
            if (record == null || !record.active || !Objects.equals(record.password, password)) {
                if (record != null) loginManager.onFailedLoginAttempt(record);
                response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            loginManager.onSuccessfulLoginAttempt(record);
            user = record.user;
        }
        AuthenticatedUserThreadLocal.set(user);
        ServletContextThreadLocal.setRequest(request);
        try {
            chain.doFilter(request, response);
        } finally {
            AuthenticatedUserThreadLocal.reset();
            ServletContextThreadLocal.setRequest(null);
        }
    }
}
