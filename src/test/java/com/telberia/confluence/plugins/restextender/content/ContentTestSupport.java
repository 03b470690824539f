/*
 * Looks up content of the "CT" space by title through the host's DAO components. id() tries a page
 * first and falls back to a blog post, so a title shared by a page and a blog post always resolves
 * to the page.
 */
package com.telberia.confluence.plugins.restextender.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.persistence.dao.BlogPostDao;
import com.atlassian.confluence.pages.persistence.dao.PageDao;
import com.atlassian.confluence.spaces.persistence.dao.SpaceDao;

import com.telberia.confluence.plugins.restextender.HostTestBase;

/** Finds the content of the default seed's "CT" space by title, for the content tests. */
abstract class ContentTestSupport extends HostTestBase {

    static Page page(String title) {
        return host.component(PageDao.class).getPage(host.component(SpaceDao.class).getSpace("CT"), title);
    }

    static BlogPost blogPost(String title) {
        return host.component(BlogPostDao.class).getBlogPostByTitle("CT", title);
    }

    static long id(String title) {
        ContentEntityObject content = page(title);
        // A null page means the title belongs to a blog post, so the blog post lookup supplies the
        // id.
        return content != null ? content.getId() : blogPost(title).getId();
    }

    static long spaceId() {
        return host.component(SpaceDao.class).getSpace("CT").getId();
    }
}
