// Stand-in for the host's API: guards downloads of exported files (the plug-in only hands it to the export task).
package com.atlassian.confluence.security;

public interface GateKeeper {
}
