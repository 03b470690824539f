// Stand-in for the host's API: a password handed to the user store.
package com.atlassian.user.security.password;

public final class Credential {
    private final String password;

    private Credential(String password) {
        this.password = password;
    }

    public static Credential unencrypted(String password) {
        return new Credential(password);
    }

    public String getCredential() {
        return password;
    }
}
