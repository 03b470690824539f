// The stand-in host's page manager over the model: versions, page tree moves, restoring from the trash.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class InMemoryPageManager implements PageManager {
    private final Model model;

    public InMemoryPageManager(Model model) {
        this.model = model;
    }

    /** Keeps the current state as a historical version, applies the change and counts up the version. */
    static <T extends ContentEntityObject> void newVersion(T content, Modification<T> modification) {
        try {
            ContentEntityObject old = content.getClass().getDeclaredConstructor().newInstance();
            old.setId(content.getId());
            old.setTitle(content.getTitle());
            old.setBodyAsString(content.getBodyAsString());
            old.setVersion(content.getVersion());
            old.setCreator(content.getLastModifier());
            old.setCreationDate(content.getLastModificationDate());
            old.setContentStatus("historical");
            content.getHistoricalVersions().add(old);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        modification.modify(content);
        content.setVersion(content.getVersion() + 1);
        content.setLastModificationDate(new Date());
        if (AuthenticatedUserThreadLocal.get() != null) content.setLastModifier(AuthenticatedUserThreadLocal.get());
    }

    @Override
    public <T extends ContentEntityObject> void saveNewVersion(T content, Modification<T> modification) {
        synchronized (model) {
            newVersion(content, modification);
        }
    }

    @Override
    public void saveContentEntity(ContentEntityObject content, SaveContext saveContext) {
        content.setLastModificationDate(new Date());
        model.add(content);
    }

    @Override
    public List<Page> getPages(Space space, boolean currentOnly) {
        List<Page> pages = model.pages(space);
        if (currentOnly) pages.removeIf(ContentEntityObject::isDeleted);
        return pages;
    }

    @Override
    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) {
        List<BlogPost> blogPosts = model.blogPosts(space);
        if (currentOnly) blogPosts.removeIf(ContentEntityObject::isDeleted);
        return blogPosts;
    }

    @Override
    public List<Page> getDescendants(Page page) {
        List<Page> descendants = new ArrayList<>();
        for (Page child : page.getChildren()) {
            descendants.add(child);
            descendants.addAll(getDescendants(child));
        }
        return descendants;
    }

    @Override
    public List<Long> getDescendantIds(Page page) {
        List<Long> ids = new ArrayList<>();
        for (Page descendant : getDescendants(page)) ids.add(descendant.getId());
        return ids;
    }

    @Override
    public List<String> getDescendantTitles(Page page) {
        List<String> titles = new ArrayList<>();
        for (Page descendant : getDescendants(page)) titles.add(descendant.getTitle());
        return titles;
    }

    @Override
    public void movePageAfter(Page page, Page target) {
        moveBeside(page, target, 1);
    }

    @Override
    public void movePageBefore(Page page, Page target) {
        moveBeside(page, target, 0);
    }

    /** Makes the page a sibling of the target, right before (offset 0) or after (offset 1) it. */
    private synchronized void moveBeside(Page page, Page target, int offset) {
        detach(page);
        Page parent = target.getParent();
        List<Page> siblings = parent == null ? topLevel(target.getSpace()) : parent.getChildren();
        siblings.remove(page);
        siblings.add(siblings.indexOf(target) + offset, page);
        if (parent != null) {
            page.setParent(parent);
            parent.addChild(page);
        }
        for (int i = 0; i < siblings.size(); i++) siblings.get(i).setPosition(i);
        moveToSpace(page, target.getSpace());
    }

    @Override
    public synchronized void movePageAsChild(Page page, Page newParent) {
        detach(page);
        page.setParent(newParent);
        page.setPosition(null);
        newParent.addChild(page);
        moveToSpace(page, newParent.getSpace());
    }

    private static void detach(Page page) {
        if (page.getParent() != null) page.getParent().removeChild(page);
        page.setParent(null);
    }

    private List<Page> topLevel(Space space) {
        List<Page> pages = new ArrayList<>();
        for (Page page : model.pages(space)) {
            if (page.getParent() == null && !page.isDeleted()) pages.add(page);
        }
        pages.sort(java.util.Comparator.comparing((Page p) -> p.getPosition() == null ? Integer.MAX_VALUE : p.getPosition()).thenComparing(Page::getTitle));
        return pages;
    }

    private void moveToSpace(Page page, Space space) {
        page.setSpace(space);
        for (Page descendant : getDescendants(page)) descendant.setSpace(space);
    }

    @Override
    public void restorePage(AbstractPage page) {
        page.setContentStatus("current");
        page.getProperties().setStringProperty("deleted-by", null);
        page.getProperties().setLongProperty("trash-date", -1L);
    }
}
