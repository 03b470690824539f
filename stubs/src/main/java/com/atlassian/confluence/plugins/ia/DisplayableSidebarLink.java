// Stand-in for the host's API: a link of a space's sidebar as it is shown (title, URL, style class).
package com.atlassian.confluence.plugins.ia;

public class DisplayableSidebarLink {
    private final long id;
    private final String title;
    private final String url;
    private final String styleClass;

    public DisplayableSidebarLink(long id, String title, String url, String styleClass) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.styleClass = styleClass;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getStyleClass() {
        return styleClass;
    }
}
