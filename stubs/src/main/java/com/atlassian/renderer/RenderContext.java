// Stand-in for the host's API: the context a rendering runs in.
package com.atlassian.renderer;

public class RenderContext {
}
