// Stand-in for the host's API: a page template, global (no space) or of one space.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.spaces.Space;

public class PageTemplate {
    private long id;
    private String name;
    private String description;
    private String content;
    private BodyType bodyType = BodyType.XHTML;
    private Space space;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public boolean isGlobalPageTemplate() {
        return space == null;
    }
}
