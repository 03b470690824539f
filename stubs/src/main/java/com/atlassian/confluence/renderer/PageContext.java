// Stand-in for the host's API: the rendering context of a page (its content and space key).
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {
    private final ContentEntityObject entity;

    public PageContext() {
        this(null);
    }

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getSpaceKey() {
        if (entity instanceof AbstractPage) return ((AbstractPage) entity).getSpaceKey();
        if (entity instanceof Attachment && ((Attachment) entity).getSpace() != null) return ((Attachment) entity).getSpace().getKey();
        return null;
    }
}
