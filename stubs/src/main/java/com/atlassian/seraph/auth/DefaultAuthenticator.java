// Stand-in for the host's API: the host's authenticator; a principal put in the session becomes the user of later requests.
package com.atlassian.seraph.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

public abstract class DefaultAuthenticator {
    /** The session attribute holding the signed-in principal. */
    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";

    protected abstract Principal getUser(String username);

    protected abstract boolean authenticate(Principal user, String password);

    protected boolean putPrincipalInSessionContext(HttpServletRequest request, Principal principal) {
        request.getSession(true).setAttribute(LOGGED_IN_KEY, principal);
        return true;
    }
}
