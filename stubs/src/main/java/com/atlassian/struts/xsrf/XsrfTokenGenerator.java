// Stand-in for the host's API: the token that guards form posts against cross-site requests.
package com.atlassian.struts.xsrf;

import jakarta.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    String generateToken(HttpServletRequest request);
}
