// Stand-in for the host's API: what a user may do with a target.
package com.atlassian.confluence.security;

public interface Permission {
    Permission VIEW = new Named("VIEW");
    Permission EDIT = new Named("EDIT");
    Permission SET_PERMISSIONS = new Named("SET_PERMISSIONS");

    final class Named implements Permission {
        private final String name;

        private Named(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
