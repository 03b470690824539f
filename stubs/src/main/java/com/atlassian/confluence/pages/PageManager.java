// Stand-in for the host's API: saves, moves and restores pages and blog posts.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface PageManager {
    <T extends ContentEntityObject> void saveNewVersion(T content, Modification<T> modification);

    void saveContentEntity(ContentEntityObject content, SaveContext saveContext);

    List<Page> getPages(Space space, boolean currentOnly);

    List<BlogPost> getBlogPosts(Space space, boolean currentOnly);

    List<Page> getDescendants(Page page);

    List<Long> getDescendantIds(Page page);

    List<String> getDescendantTitles(Page page);

    void movePageAfter(Page page, Page target);

    void movePageBefore(Page page, Page target);

    void movePageAsChild(Page page, Page newParent);

    void restorePage(AbstractPage page);
}
