// Stand-in for the host's API: the query parameters of a web resource URL.
package com.atlassian.webresource.api;

public interface QueryParams {
    String get(String name);
}
