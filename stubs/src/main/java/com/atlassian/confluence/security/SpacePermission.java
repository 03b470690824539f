// Stand-in for the host's API: a permission of a group, a user or anonymous users, in a space or (with no space) global.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;
import java.util.List;

public class SpacePermission {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String EDITSPACE_PERMISSION = "EDITSPACE";
    public static final String SET_PERMISSIONS_PERMISSION = "SETSPACEPERMISSIONS";

    /** The permission types a space can grant. */
    public static final List<String> GENERIC_SPACE_PERMISSIONS = List.of(
            "VIEWSPACE", "REMOVEOWNCONTENT", "EDITSPACE", "REMOVEPAGE", "EDITBLOG", "REMOVEBLOG",
            "CREATEATTACHMENT", "REMOVEATTACHMENT", "COMMENT", "REMOVECOMMENT", "SETPAGEPERMISSIONS",
            "REMOVEMAIL", "EXPORTSPACE", "SETSPACEPERMISSIONS");

    /** Every permission type: the global ones and the space ones. */
    public static final List<String> PERMISSION_TYPES = List.of(
            "USECONFLUENCE", "PERSONALSPACE", "CREATESPACE", "ADMINISTRATECONFLUENCE", "SYSTEMADMINISTRATOR",
            "VIEWSPACE", "REMOVEOWNCONTENT", "EDITSPACE", "REMOVEPAGE", "EDITBLOG", "REMOVEBLOG",
            "CREATEATTACHMENT", "REMOVEATTACHMENT", "COMMENT", "REMOVECOMMENT", "SETPAGEPERMISSIONS",
            "REMOVEMAIL", "EXPORTSPACE", "SETSPACEPERMISSIONS");

    private final String type;
    private Space space;
    private final String group;
    private final ConfluenceUser userSubject;
    private final Date creationDate = new Date();

    public SpacePermission(String type, Space space, String group, ConfluenceUser userSubject) {
        this.type = type;
        this.space = space;
        this.group = group;
        this.userSubject = userSubject;
    }

    public static SpacePermission createGroupSpacePermission(String type, Space space, String group) {
        return new SpacePermission(type, space, group, null);
    }

    public static SpacePermission createUserSpacePermission(String type, Space space, ConfluenceUser user) {
        return new SpacePermission(type, space, null, user);
    }

    public static SpacePermission createAnonymousSpacePermission(String type, Space space) {
        return new SpacePermission(type, space, null, null);
    }

    public String getType() {
        return type;
    }

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getGroup() {
        return group;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public boolean isGroupPermission() {
        return group != null;
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }

    public boolean isAnonymousPermission() {
        return group == null && userSubject == null;
    }

    @Override
    public String toString() {
        return type + (space == null ? "" : "@" + space.getKey()) + (group != null ? " group:" + group : userSubject != null ? " user:" + userSubject.getName() : " anonymous");
    }
}
