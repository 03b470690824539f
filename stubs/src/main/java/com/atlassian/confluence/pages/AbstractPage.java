// Stand-in for the host's API: what pages and blog posts share (a space, comments, labels).
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractPage extends ContentEntityObject {
    private Space space;
    private final List<Comment> comments = new CopyOnWriteArrayList<>();
    private final List<Label> labels = new CopyOnWriteArrayList<>();

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public List<Comment> getComments() {
        return comments;
    }

    public List<Label> getLabels() {
        return labels;
    }
}
