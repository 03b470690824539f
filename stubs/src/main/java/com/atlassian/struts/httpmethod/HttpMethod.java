// Stand-in for the host's API: HTTP methods an action may permit.
package com.atlassian.struts.httpmethod;

public enum HttpMethod {
    GET
}
