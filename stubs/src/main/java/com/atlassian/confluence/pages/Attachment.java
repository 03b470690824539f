// Stand-in for the host's API: one version of a file attached to content; older versions point to the latest one.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

public class Attachment extends ContentEntityObject implements Cloneable {
    private ContentEntityObject container;
    private String fileName;
    private long fileSize;
    private String mediaType;
    private String versionComment = "";
    private Attachment latestVersion;
    private byte[] data = new byte[0];

    @Override
    public String getType() {
        return "attachment";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public ContentEntityObject getContainer() {
        return container;
    }

    public void setContainer(ContentEntityObject container) {
        this.container = container;
    }

    public Space getSpace() {
        return container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        setTitle(fileName);
    }

    public String getFileExtension() {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getNiceFileSize() {
        if (fileSize < 1024) return fileSize + " B";
        if (fileSize < 1024 * 1024) return String.format("%.1f kB", fileSize / 1024.0);
        return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment == null ? "" : versionComment;
    }

    public String getRenderedVersionComment() {
        return versionComment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public boolean isLatestVersion() {
        return latestVersion == null;
    }

    /** The latest version this one is an older version of; null for the latest itself. */
    public Attachment getLatestVersion() {
        return latestVersion == null ? this : latestVersion;
    }

    public void setLatestVersion(Attachment latestVersion) {
        this.latestVersion = latestVersion;
    }

    /** The stored bytes of this version (the stand-in keeps them in memory). */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
