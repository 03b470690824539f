// The stand-in host's secure administrator sessions: enabled; a started one is kept in the HTTP session.
package standin;

import com.atlassian.confluence.security.websudo.WebSudoManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

@Component
public class WebSudo implements WebSudoManager {
    /** The session attribute holding the time the secure session started. */
    public static final String SESSION_KEY = "standin.websudo.started";

    @Override
    public boolean isEnabled() {
        // Always true here; Confluence takes this from its security configuration.
        return true;
    }

    @Override
    public void startSession(HttpServletRequest request, HttpServletResponse response) {
        request.getSession(true).setAttribute(SESSION_KEY, System.currentTimeMillis());
    }
}
