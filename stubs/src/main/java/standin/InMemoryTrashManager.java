// The stand-in host's trash over the model: trashed pages and blog posts of a space, purged for good on request.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.TrashManager;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The trash is read from the in-memory model. Each call scans all content for the space's deleted
 * pages and blog posts, where Confluence would query its database.
 */
@Component
public class InMemoryTrashManager implements TrashManager {
    private final Model model;

    public InMemoryTrashManager(Model model) {
        this.model = model;
    }

    private List<ContentEntityObject> trash(Space space) {
        List<ContentEntityObject> trash = new ArrayList<>();
        for (ContentEntityObject content : model.contents.values()) {
            if (content instanceof AbstractPage page && page.getSpace() == space && page.isDeleted()) trash.add(page);
        }
        trash.sort(Comparator.comparingLong((ContentEntityObject c) -> c.getProperties().getLongProperty("trash-date", -1L)).reversed()
                .thenComparingLong(ContentEntityObject::getId));
        return trash;
    }

    @Override
    public List<ContentEntityObject> getTrashContents(Space space, int start, int end) {
        List<ContentEntityObject> trash = trash(space);
        int from = Math.max(0, Math.min(start, trash.size()));
        return new ArrayList<>(trash.subList(from, Math.max(from, Math.min(end, trash.size()))));
    }

    @Override
    public int getNumberOfItemsInTrash(Space space) {
        return trash(space).size();
    }

    /** Removes trashed content of the space for good, with its attachments and comments. */
    @Override
    public synchronized void purge(String spaceKey, long contentId) {
        if (!(model.contents.get(contentId) instanceof AbstractPage page) || !page.isDeleted() || !spaceKey.equals(page.getSpaceKey())) return;
        for (Attachment attachment : page.getAllAttachmentVersions()) model.contents.remove(attachment.getId());
        for (Comment comment : page.getComments()) model.contents.remove(comment.getId());
        if (page instanceof Page child && child.getParent() != null) child.getParent().removeChild(child);
        model.contents.remove(contentId);
        model.watchers.remove(contentId);
    }

    @Override
    public void emptyTrash(Space space) {
        for (ContentEntityObject content : trash(space)) purge(space.getKey(), content.getId());
    }
}
