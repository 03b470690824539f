// Stand-in for the host's API: adds parameters to a web resource URL.
package com.atlassian.webresource.api.url;

public interface UrlBuilder {
}
