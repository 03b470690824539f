// Stand-in for the host's API: what an import should read and how.
package com.atlassian.confluence.importexport;

import com.atlassian.confluence.importexport.impl.ExportDescriptor;
import com.atlassian.confluence.user.ConfluenceUser;

public class DefaultImportContext {
    private final String workingFile;
    private final ExportDescriptor exportDescriptor;
    private final ConfluenceUser user;
    private boolean deleteWorkingFile = true;
    private String defaultUsersGroup;
    private String spaceKeyOfSpaceImport;
    private boolean rebuildIndex;

    public DefaultImportContext(String workingFile, ExportDescriptor exportDescriptor, ConfluenceUser user) {
        this.workingFile = workingFile;
        this.exportDescriptor = exportDescriptor;
        this.user = user;
    }

    public String getWorkingFile() {
        return workingFile;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public boolean isDeleteWorkingFile() {
        return deleteWorkingFile;
    }

    public void setDeleteWorkingFile(boolean deleteWorkingFile) {
        this.deleteWorkingFile = deleteWorkingFile;
    }

    public void setDefaultUsersGroup(String defaultUsersGroup) {
        this.defaultUsersGroup = defaultUsersGroup;
    }

    public String getSpaceKeyOfSpaceImport() {
        return spaceKeyOfSpaceImport;
    }

    public void setSpaceKeyOfSpaceImport(String spaceKeyOfSpaceImport) {
        this.spaceKeyOfSpaceImport = spaceKeyOfSpaceImport;
    }

    public void setRebuildIndex(boolean rebuildIndex) {
        this.rebuildIndex = rebuildIndex;
    }
}
