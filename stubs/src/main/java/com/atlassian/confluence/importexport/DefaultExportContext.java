// Stand-in for the host's API: what an export should write and for whom (the stand-in's format leaves out comments and attachments).
package com.atlassian.confluence.importexport;

import com.atlassian.confluence.importexport.impl.ExportScope;
import com.atlassian.confluence.user.ConfluenceUser;

public class DefaultExportContext {
    private ExportScope exportScope;
    private String type;
    private boolean exportComments;
    private boolean exportAttachments;
    private ConfluenceUser user;
    private String spaceKey;

    public void setExportScope(ExportScope exportScope) {
        this.exportScope = exportScope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setExportComments(boolean exportComments) {
        this.exportComments = exportComments;
    }

    public void setExportAttachments(boolean exportAttachments) {
        this.exportAttachments = exportAttachments;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public void setUser(ConfluenceUser user) {
        this.user = user;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }
}
