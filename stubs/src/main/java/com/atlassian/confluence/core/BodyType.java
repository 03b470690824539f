// Stand-in for the host's API: the format of a body.
package com.atlassian.confluence.core;

public enum BodyType {
    XHTML
}
