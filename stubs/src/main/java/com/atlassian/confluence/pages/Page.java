// Stand-in for the host's API: a page in a space's page tree.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Page extends AbstractPage {
    private Page parent;
    private Integer position;
    private final List<Page> children = new CopyOnWriteArrayList<>();

    @Override
    public String getType() {
        return "page";
    }

    public ContentType getContentTypeObject() {
        return new ContentType(getType());
    }

    public Page getParent() {
        return parent;
    }

    public void setParent(Page parent) {
        this.parent = parent;
    }

    /** Ancestors from the root of the tree down to the parent. */
    public List<Page> getAncestors() {
        List<Page> ancestors = new ArrayList<>();
        for (Page p = parent; p != null; p = p.getParent()) {
            ancestors.add(0, p);
        }
        return ancestors;
    }

    /** Children in their order (by position, then title). */
    public List<Page> getChildren() {
        List<Page> sorted = new ArrayList<>(children);
        sorted.sort(Comparator.comparing((Page p) -> p.getPosition() == null ? Integer.MAX_VALUE : p.getPosition())
                .thenComparing(p -> p.getTitle() == null ? "" : p.getTitle()));
        return sorted;
    }

    public void addChild(Page child) {
        children.add(child);
    }

    public void removeChild(Page child) {
        children.remove(child);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    /** The kind of content, as the host's content type object names it. */
    public static class ContentType {
        private final String type;

        ContentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
