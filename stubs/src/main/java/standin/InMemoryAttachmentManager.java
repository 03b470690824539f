// The stand-in host's attachment store over the model: versions are separate objects pointing to the latest one.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class InMemoryAttachmentManager implements AttachmentManager {
    private final Model model;

    public InMemoryAttachmentManager(Model model) {
        this.model = model;
    }

    @Override
    public Attachment getAttachment(long id) {
        return model.contents.get(id) instanceof Attachment attachment ? attachment : null;
    }

    @Override
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        for (Attachment attachment : content.getAttachments()) {
            if (attachment.getFileName().equals(fileName)) return attachment;
        }
        return null;
    }

    @Override
    public List<Attachment> getAllVersions(Attachment attachment) {
        Attachment latest = attachment.getLatestVersion();
        List<Attachment> versions = new ArrayList<>();
        for (Attachment candidate : latest.getContainer().getAllAttachmentVersions()) {
            if (candidate.getLatestVersion() == latest) versions.add(candidate);
        }
        versions.sort(Comparator.comparingInt(Attachment::getVersion).reversed());
        return versions;
    }

    @Override
    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return content.getAttachments();
    }

    @Override
    public synchronized void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        // The whole stream is read into memory and kept on the attachment object rather than in an
        // attachment data store.
        attachment.setData(data.readAllBytes());
        attachment.setFileSize(attachment.getData().length);
        attachment.setCreator(AuthenticatedUserThreadLocal.get());
        attachment.setLastModificationDate(new Date());
        if (previousVersion != null) {
            previousVersion.setId(0);
            previousVersion.setLatestVersion(attachment);
            model.add(previousVersion);
            attachment.getContainer().addAttachment(previousVersion);
            attachment.setVersion(previousVersion.getVersion() + 1);
        } else {
            attachment.setCreationDate(new Date());
        }
        model.add(attachment);
        if (attachment.getContainer() != null) attachment.getContainer().addAttachment(attachment);
    }

    @Override
    public void removeAttachmentFromServer(Attachment attachment) {
        for (Attachment version : getAllVersions(attachment)) removeAttachmentVersionFromServer(version);
    }

    @Override
    public void removeAttachmentWithoutNotifications(Attachment attachment) {
        // Neither removal sends notifications here, so this is the same as
        // removeAttachmentFromServer.
        removeAttachmentFromServer(attachment);
    }

    /** Removing the latest version makes the newest older version the latest. */
    @Override
    public synchronized void removeAttachmentVersionFromServer(Attachment attachment) {
        List<Attachment> versions = getAllVersions(attachment);
        attachment.getContainer().removeAttachment(attachment);
        model.contents.remove(attachment.getId());
        if (attachment.isLatestVersion() && versions.size() > 1) {
            Attachment newLatest = versions.get(1);
            for (Attachment version : versions) {
                if (version != attachment) version.setLatestVersion(version == newLatest ? null : newLatest);
            }
        }
    }
}
