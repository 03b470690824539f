// Stand-in for the host's API: a space; the stand-in's model holds these objects.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Space {
    private long id;
    private String key;
    private String name;
    private final SpaceDescription description = new SpaceDescription();
    private SpaceType spaceType = SpaceType.GLOBAL;
    private SpaceStatus spaceStatus = SpaceStatus.CURRENT;
    private ConfluenceUser creator;
    private Date creationDate = new Date();
    private Date lastModificationDate = new Date();
    private final List<SpacePermission> permissions = new CopyOnWriteArrayList<>();
    private final List<PageTemplate> pageTemplates = new CopyOnWriteArrayList<>();

    public static boolean isValidGlobalSpaceKey(String key) {
        return key != null && key.matches("[A-Za-z0-9]+");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SpaceDescription getDescription() {
        return description;
    }

    public SpaceType getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(SpaceType spaceType) {
        this.spaceType = spaceType;
    }

    public void setSpaceStatus(SpaceStatus spaceStatus) {
        this.spaceStatus = spaceStatus;
    }

    public boolean isArchived() {
        return spaceStatus == SpaceStatus.ARCHIVED;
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

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    /** The space's permissions; the stand-in's space permission manager adds and removes them. */
    public List<SpacePermission> getPermissions() {
        return permissions;
    }

    public List<PageTemplate> getPageTemplates() {
        return pageTemplates;
    }

    public void addPageTemplate(PageTemplate pageTemplate) {
        pageTemplate.setSpace(this);
        if (!pageTemplates.contains(pageTemplate)) pageTemplates.add(pageTemplate);
    }

    @Override
    public String toString() {
        return "space:" + key;
    }
}
