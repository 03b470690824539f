// The stand-in host's directory manager: finds the directories and records a synchronisation round of one in the model.
package standin;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.SynchronisationMode;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class DirectorySync implements DirectoryManager {
    private final Model model;
    private final CrowdDirectoryService directories;
    private final Set<Long> synchronising = ConcurrentHashMap.newKeySet();

    public DirectorySync(Model model, CrowdDirectoryService directories) {
        this.model = model;
        this.directories = directories;
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        Directory directory = directories.findDirectoryById(directoryId);
        if (directory == null) throw new DirectoryNotFoundException(directoryId);
        return directory;
    }

    @Override
    public DirectorySynchronisationInformation getDirectorySynchronisationInformation(long directoryId) {
        return new DirectorySynchronisationInformation(model.lastSyncRounds.get(directoryId));
    }

    /**
     * Any active directory counts as synchronisable here, whatever its type, while Crowd answers
     * false for directories that cannot be synchronised, such as internal ones.
     */
    @Override
    public boolean isSynchronisable(long directoryId) throws DirectoryNotFoundException {
        return findDirectoryById(directoryId).isActive();
    }

    @Override
    public boolean isSynchronising(long directoryId) throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        return synchronising.contains(directoryId);
    }

    /** The directory's users are the model's own, so a round reads nothing and records itself as done. */
    @Override
    public void synchroniseCache(long directoryId, SynchronisationMode mode) throws DirectoryNotFoundException {
        findDirectoryById(directoryId);
        synchronising.add(directoryId);
        long start = System.currentTimeMillis();
        try {
            model.lastSyncRounds.put(directoryId, new DirectorySynchronisationRoundInformation(start,
                    System.currentTimeMillis() - start, "directory.caching.sync.completed." + mode.name().toLowerCase()));
        } finally {
            synchronising.remove(directoryId);
        }
    }

    @Override
    public void synchroniseCache(long directoryId, SynchronisationMode mode, boolean runInBackground) throws DirectoryNotFoundException {
        if (!runInBackground) {
            synchroniseCache(directoryId, mode);
            return;
        }
        findDirectoryById(directoryId);
        CompletableFuture.runAsync(() -> {
            try {
                synchroniseCache(directoryId, mode);
            } catch (DirectoryNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
