// Stand-in for the host's API: any stored content (page, blog post, attachment, comment, profile, space description); the stand-in's model holds these objects.
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.user.ConfluenceUser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContentEntityObject {
    private long id;
    private String title;
    private String bodyAsString = "";
    private ConfluenceUser creator;
    private Date creationDate = new Date();
    private ConfluenceUser lastModifier;
    private Date lastModificationDate = new Date();
    private int version = 1;
    private String contentStatus = "current";
    private final ContentProperties properties = new ContentProperties();
    private final List<Attachment> attachments = new CopyOnWriteArrayList<>();
    private final List<ContentPermissionSet> permissionSets = new CopyOnWriteArrayList<>();
    private final List<ContentEntityObject> historicalVersions = new CopyOnWriteArrayList<>();

    public abstract String getType();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public ContentId getContentId() {
        return ContentId.of(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNameForComparison() {
        return title;
    }

    public ContentEntityObject getEntity() {
        return this;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString == null ? "" : bodyAsString;
    }

    public BodyContent getBodyContent() {
        return new BodyContent(bodyAsString);
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getPreviousVersion() {
        return version - 1;
    }

    /** Earlier versions, oldest first; kept by the stand-in's page manager when a new version is saved. */
    public List<ContentEntityObject> getHistoricalVersions() {
        return historicalVersions;
    }

    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public boolean isDeleted() {
        return "deleted".equals(contentStatus);
    }

    public boolean isCurrent() {
        return "current".equals(contentStatus);
    }

    public ContentProperties getProperties() {
        return properties;
    }

    public Optional<Instant> getTrashDate() {
        long millis = properties.getLongProperty("trash-date", -1L);
        return isDeleted() && millis > 0 ? Optional.of(Instant.ofEpochMilli(millis)) : Optional.empty();
    }

    public List<Attachment> getAttachments() {
        List<Attachment> latest = new ArrayList<>();
        for (Attachment attachment : attachments) {
            if (attachment.isLatestVersion()) latest.add(attachment);
        }
        return latest;
    }

    /** Every attachment version held by this content. */
    public List<Attachment> getAllAttachmentVersions() {
        return attachments;
    }

    public void addAttachment(Attachment attachment) {
        attachment.setContainer(this);
        if (!attachments.contains(attachment)) attachments.add(attachment);
    }

    public void removeAttachment(Attachment attachment) {
        attachments.remove(attachment);
    }

    public List<ContentPermissionSet> getContentPermissionSets() {
        return permissionSets;
    }

    public boolean hasPermissions(String permissionType) {
        for (ContentPermissionSet set : permissionSets) {
            if (set.getType().equals(permissionType) && !set.isEmpty()) return true;
        }
        return false;
    }

    public PageContext toPageContext() {
        return new PageContext(this);
    }

    @Override
    public String toString() {
        return getType() + ":" + id + ":" + title;
    }
}
