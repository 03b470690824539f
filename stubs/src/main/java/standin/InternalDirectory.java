// The stand-in host's one user directory: the internal directory holding the model's users.
package standin;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * This stands for one internal directory. findAllDirectories returns only this one, while
 * Confluence returns every configured directory, and the updated date always equals the creation
 * time.
 */
@Component
public class InternalDirectory implements CrowdDirectoryService, Directory {
    private final Date created = new Date();

    @Override
    public List<Directory> findAllDirectories() {
        return List.of(this);
    }

    @Override
    public Directory findDirectoryById(long id) {
        return id == Model.INTERNAL_DIRECTORY_ID ? this : null;
    }

    @Override
    public Long getId() {
        return Model.INTERNAL_DIRECTORY_ID;
    }

    @Override
    public String getName() {
        return "Confluence Internal Directory";
    }

    @Override
    public String getDescription() {
        return "The stand-in host's internal user directory";
    }

    @Override
    public DirectoryType getType() {
        return DirectoryType.INTERNAL;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public Date getCreatedDate() {
        return created;
    }

    @Override
    public Date getUpdatedDate() {
        return created;
    }

    @Override
    public String getImplementationClass() {
        return "standin.InternalDirectory";
    }

    @Override
    public String getEncryptionType() {
        return "atlassian-security";
    }

    @Override
    public Set<OperationType> getAllowedOperations() {
        return EnumSet.allOf(OperationType.class);
    }

    @Override
    public Map<String, String> getAttributes() {
        return Map.of("user_encryption_method", "atlassian-security");
    }
}
