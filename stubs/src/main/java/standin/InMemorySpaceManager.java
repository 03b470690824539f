// The stand-in host's space manager and search index over the model (the index never rebuilds in the background).
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.IndexManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component("indexManager")
public class InMemorySpaceManager implements SpaceManager, IndexManager, ConfluenceIndexer {
    private final Model model;

    public InMemorySpaceManager(Model model) {
        this.model = model;
    }

    @Override
    public Space getSpace(long id) {
        return model.spaces.get(id);
    }

    @Override
    public void saveSpace(Space space) {
        space.setLastModificationDate(new Date());
        model.addSpace(space);
    }

    @Override
    public boolean isReIndexing() {
        // Always false in this stub, while Confluence reports true while a full reindex runs.
        return false;
    }

    @Override
    public void reIndex(ContentEntityObject content) {
        model.indexed.put(content.getId(), new Date());
    }
}
