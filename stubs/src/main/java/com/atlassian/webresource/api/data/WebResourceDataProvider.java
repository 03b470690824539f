// Stand-in for the host's API: gives the data of a web resource to the page.
package com.atlassian.webresource.api.data;

import com.atlassian.json.marshal.Jsonable;

public interface WebResourceDataProvider {
    Jsonable get();
}
