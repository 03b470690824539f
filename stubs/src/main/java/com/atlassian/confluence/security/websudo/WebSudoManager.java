// Stand-in for the host's API: secure administrator sessions (re-confirmed admin access).
package com.atlassian.confluence.security.websudo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface WebSudoManager {
    boolean isEnabled();

    void startSession(HttpServletRequest request, HttpServletResponse response);
}
