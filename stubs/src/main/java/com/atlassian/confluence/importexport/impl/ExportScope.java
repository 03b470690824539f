// Stand-in for the host's API: what an export covers.
package com.atlassian.confluence.importexport.impl;

public enum ExportScope {
    SPACE
}
