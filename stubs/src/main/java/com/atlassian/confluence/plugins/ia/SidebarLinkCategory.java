// Stand-in for the host's API: the groups of links in a space's sidebar.
package com.atlassian.confluence.plugins.ia;

public enum SidebarLinkCategory {
    QUICK
}
