// Stand-in for the host's API: renders storage format into another representation (e.g. the editor's).
package com.atlassian.confluence.content.render.xhtml;

public interface Renderer {
    String render(String storageFormat, ConversionContext conversionContext);
}
