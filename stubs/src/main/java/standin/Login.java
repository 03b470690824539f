// The stand-in host's sign-in address (/login.action): asks for HTTP Basic credentials, then sends the user back.
package standin;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.auth.LoginUriProvider;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

/**
 * An anonymous request to the sign-in page gets an HTTP Basic challenge instead of the HTML login
 * form that Confluence serves at /login.action.
 */
@Component
public class Login implements LoginUriProvider {
    static final String PATH = "/login.action";
    private final SettingsManager settingsManager;

    public Login(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(settingsManager.getGlobalSettings().getBaseUrl() + PATH + "?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }

    /** The sign-in page: an anonymous request gets the Basic challenge; a signed-in one goes on to os_destination. */
    static class Page extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (AuthenticatedUserThreadLocal.get() == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            String destination = request.getParameter("os_destination");
            response.sendRedirect(destination == null ? "/" : destination);
        }
    }
}
