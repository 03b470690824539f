// The stand-in host's page and blog post lookups over the model.
package standin;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.persistence.dao.BlogPostDao;
import com.atlassian.confluence.pages.persistence.dao.PageDao;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class InMemoryContentDao implements PageDao, BlogPostDao, ContentEntityManager {
    private final Model model;

    public InMemoryContentDao(Model model) {
        this.model = model;
    }

    /** A page by id, in the trash too. */
    @Override
    public Page getPageById(Long id) {
        ContentEntityObject content = id == null ? null : model.contents.get(id);
        return content instanceof Page ? (Page) content : null;
    }

    /** The current page of the space with the title. */
    @Override
    public Page getPage(Space space, String title) {
        for (Page page : model.pages(space)) {
            if (!page.isDeleted() && page.getTitle().equals(title)) return page;
        }
        return null;
    }

    @Override
    public List<Page> getRecentlyUpdatedPages(int maxResults, String spaceKey) {
        List<Page> pages = new ArrayList<>();
        for (Page page : model.pages(model.space(spaceKey))) {
            if (!page.isDeleted()) pages.add(page);
        }
        pages.sort(Comparator.comparing(Page::getLastModificationDate).reversed());
        return pages.subList(0, Math.min(maxResults, pages.size()));
    }

    @Override
    public int getAuthoredPagesCountByUser(ConfluenceUser user) {
        int count = 0;
        for (ContentEntityObject content : model.contents.values()) {
            if (content instanceof Page && !content.isDeleted() && user != null && user.equals(content.getCreator())) count++;
        }
        return count;
    }

    @Override
    public BlogPost getById(Long id) {
        ContentEntityObject content = id == null ? null : model.contents.get(id);
        return content instanceof BlogPost ? (BlogPost) content : null;
    }

    @Override
    public BlogPost getBlogPostByTitle(String spaceKey, String title) {
        for (BlogPost blogPost : model.blogPosts(model.space(spaceKey))) {
            if (!blogPost.isDeleted() && blogPost.getTitle().equals(title)) return blogPost;
        }
        return null;
    }

    @Override
    public List<ContentEntityObject> getContentAuthoredByUser(ConfluenceUser user) {
        List<ContentEntityObject> contents = new ArrayList<>();
        for (ContentEntityObject content : model.contents.values()) {
            if (user != null && user.equals(content.getCreator()) && !content.isDeleted()) contents.add(content);
        }
        return contents;
    }

    /** The version of the content with the number: the content itself or one of its kept earlier versions; null if none. */
    @Override
    public ContentEntityObject getOtherVersion(ContentEntityObject content, int version) {
        if (content.getVersion() == version) return content;
        for (ContentEntityObject old : content.getHistoricalVersions()) {
            if (old.getVersion() == version) return old;
        }
        return null;
    }
}
