// Stand-in for the host's API: where to send a user to sign in.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {
    /** The sign-in address that brings the user back to returnUri afterwards. */
    URI getLoginUri(URI returnUri);
}
