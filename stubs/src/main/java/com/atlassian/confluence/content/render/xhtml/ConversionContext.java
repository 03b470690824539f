// Stand-in for the host's API: the context a conversion between storage and editor format runs in.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
