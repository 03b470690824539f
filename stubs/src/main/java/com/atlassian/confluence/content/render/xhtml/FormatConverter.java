// Stand-in for the host's API: converts content to the storage format.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public interface FormatConverter {
    String convertToStorageFormat(String content, PageContext pageContext) throws XhtmlException;
}
