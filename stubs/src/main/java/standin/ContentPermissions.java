// The stand-in host's content restrictions and permission checks over the model.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ContentPermissions implements ContentPermissionManager, PermissionManager {
    private final Model model;
    private final SpacePermissionManager spacePermissionManager;

    public ContentPermissions(Model model, SpacePermissionManager spacePermissionManager) {
        this.model = model;
        this.spacePermissionManager = spacePermissionManager;
    }

    @Override
    public List<ContentPermissionSet> getContentPermissionSets(ContentEntityObject content, String permissionType) {
        List<ContentPermissionSet> sets = new ArrayList<>();
        if (content == null) return sets;
        List<ContentEntityObject> chain = new ArrayList<>();
        chain.add(content);
        if (ContentPermission.VIEW_PERMISSION.equals(permissionType) && content instanceof Page) {
            chain.addAll(((Page) content).getAncestors());
        }
        for (ContentEntityObject item : chain) {
            for (ContentPermissionSet set : item.getContentPermissionSets()) {
                if (set.getType().equals(permissionType) && !set.isEmpty()) sets.add(set);
            }
        }
        return sets;
    }

    /** Every applicable set that is not empty must name the user or one of the user's groups; edit needs view too. */
    @Override
    public boolean hasContentLevelPermission(User user, String permissionType, ContentEntityObject content) {
        if (ContentPermission.EDIT_PERMISSION.equals(permissionType) && !hasContentLevelPermission(user, ContentPermission.VIEW_PERMISSION, content)) return false;
        List<String> groups = user == null ? List.of() : model.groupsOf(user.getName());
        for (ContentPermissionSet set : getContentPermissionSets(content, permissionType)) {
            boolean granted = false;
            for (ContentPermission permission : set) {
                if (user != null && permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(user.getName())) granted = true;
                if (permission.isGroupPermission() && groups.stream().anyMatch(g -> g.equalsIgnoreCase(permission.getGroupName()))) granted = true;
            }
            if (!granted) return false;
        }
        return true;
    }

    @Override
    public void addContentPermission(ContentPermission permission, ContentEntityObject content) {
        ContentPermissionSet target = null;
        for (ContentPermissionSet set : content.getContentPermissionSets()) {
            if (set.getType().equals(permission.getType())) target = set;
        }
        if (target == null) {
            target = new ContentPermissionSet(permission.getType(), content);
            content.getContentPermissionSets().add(target);
        }
        target.addContentPermission(permission);
    }

    @Override
    public void removeContentPermission(ContentPermission permission) {
        ContentPermissionSet set = permission.getOwningSet();
        if (set == null) return;
        set.removeContentPermission(permission);
        if (set.isEmpty()) set.getOwningContent().getContentPermissionSets().remove(set);
    }

    @Override
    public void removeAllGroupPermissions(String group) {
        for (ContentPermission permission : allPermissions()) {
            if (permission.isGroupPermission() && permission.getGroupName().equals(group)) removeContentPermission(permission);
        }
    }

    @Override
    public void removeAllUserPermissions(User user) {
        for (ContentPermission permission : allPermissions()) {
            if (user != null && permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(user.getName())) {
                removeContentPermission(permission);
            }
        }
    }

    private List<ContentPermission> allPermissions() {
        List<ContentPermission> permissions = new ArrayList<>();
        for (ContentEntityObject content : model.contents.values()) {
            for (ContentPermissionSet set : content.getContentPermissionSets()) permissions.addAll(set.getContentPermissionsCopy());
        }
        return permissions;
    }

    /**
     * The application: the global "use" permission. A space: view, edit or administer it. Content:
     * the space's permission for its kind and the content's own restrictions.
     */
    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (target == PermissionManager.TARGET_APPLICATION) {
            return spacePermissionManager.hasPermission("USECONFLUENCE", null, user);
        }
        if (target instanceof Space) {
            return spacePermissionManager.hasPermission(spaceType(permission, false), (Space) target, user);
        }
        if (target instanceof Attachment) {
            return hasPermission(user, permission, ((Attachment) target).getContainer());
        }
        if (target instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) target;
            boolean view = spacePermissionManager.hasPermission("VIEWSPACE", page.getSpace(), user)
                    && hasContentLevelPermission(user, ContentPermission.VIEW_PERMISSION, page);
            if (permission == Permission.VIEW || !view) return view;
            boolean edit = spacePermissionManager.hasPermission(spaceType(Permission.EDIT, page instanceof BlogPost), page.getSpace(), user)
                    && hasContentLevelPermission(user, ContentPermission.EDIT_PERMISSION, page);
            if (permission == Permission.EDIT || !edit) return edit;
            return spacePermissionManager.hasPermission("SETPAGEPERMISSIONS", page.getSpace(), user);
        }
        // Any other kind of target, such as a comment or a user, is refused here, while
        // Confluence's permission manager also answers for those kinds.
        return false;
    }

    private static String spaceType(Permission permission, boolean blog) {
        if (permission == Permission.VIEW) return "VIEWSPACE";
        if (permission == Permission.EDIT) return blog ? "EDITBLOG" : "EDITSPACE";
        return "SETSPACEPERMISSIONS";
    }
}
