// Stand-in for the host's API: stores, finds and removes attachments and their versions.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface AttachmentManager {
    Attachment getAttachment(long id);

    /** The latest version of the content's attachment with that file name. */
    Attachment getAttachment(ContentEntityObject content, String fileName);

    /** Every version of the attachment, newest first. */
    List<Attachment> getAllVersions(Attachment attachment);

    List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content);

    /** Saves the attachment's new data; a previous version given is kept as an older version. */
    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException;

    void removeAttachmentFromServer(Attachment attachment);

    void removeAttachmentWithoutNotifications(Attachment attachment);

    void removeAttachmentVersionFromServer(Attachment attachment);
}
