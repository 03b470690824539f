// Stand-in for the host's API: the view or edit restrictions of one piece of content.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final String type;
    private final ContentEntityObject owningContent;
    private final List<ContentPermission> permissions = new CopyOnWriteArrayList<>();
    private final Date creationDate = new Date();
    private Date lastModificationDate = new Date();

    public ContentPermissionSet(String type, ContentEntityObject owningContent) {
        this.type = type;
        this.owningContent = owningContent;
    }

    public String getType() {
        return type;
    }

    public ContentEntityObject getOwningContent() {
        return owningContent;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void addContentPermission(ContentPermission permission) {
        permission.setOwningSet(this);
        permissions.add(permission);
        lastModificationDate = new Date();
    }

    public void removeContentPermission(ContentPermission permission) {
        permissions.remove(permission);
        lastModificationDate = new Date();
    }

    public List<ContentPermission> getContentPermissionsCopy() {
        return new ArrayList<>(permissions);
    }

    public List<String> getGroupNames() {
        List<String> names = new ArrayList<>();
        for (ContentPermission permission : permissions) {
            if (permission.isGroupPermission()) names.add(permission.getGroupName());
        }
        return names;
    }

    public List<UserKey> getUserKeys() {
        List<UserKey> keys = new ArrayList<>();
        for (ContentPermission permission : permissions) {
            if (permission.isUserPermission()) keys.add(permission.getUserSubject().getKey());
        }
        return keys;
    }

    public boolean isEmpty() {
        return permissions.isEmpty();
    }

    public int size() {
        return permissions.size();
    }

    @Override
    public Iterator<ContentPermission> iterator() {
        return permissions.iterator();
    }
}
