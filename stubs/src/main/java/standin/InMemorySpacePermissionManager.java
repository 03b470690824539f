// The stand-in host's space and global permissions over the model.
package standin;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.administrators.PermissionsAdministrator;
import com.atlassian.confluence.security.administrators.PermissionsAdministratorBuilder;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Space and global permissions are kept only in the in-memory model, so they last only as long as
 * the process, unlike Confluence, which stores them in its database.
 */
@Component
public class InMemorySpacePermissionManager implements SpacePermissionManager, PermissionsAdministratorBuilder {
    private final Model model;

    public InMemorySpacePermissionManager(Model model) {
        this.model = model;
    }

    private List<SpacePermission> permissionsOf(Space space) {
        return space == null ? model.globalPermissions : space.getPermissions();
    }

    /**
     * A deactivated user has no permission. Otherwise a permission counts when granted to the user,
     * to one of the user's groups, or to anonymous users (which every user is at least).
     */
    @Override
    public boolean hasPermission(String permissionType, Space space, User user) {
        if (user != null && model.userRecord(user.getName()) != null && !model.userRecord(user.getName()).active) return false;
        List<String> groups = user == null ? List.of() : model.groupsOf(user.getName());
        for (SpacePermission permission : permissionsOf(space)) {
            if (!permission.getType().equals(permissionType)) continue;
            if (permission.isAnonymousPermission() && space != null) return true;
            if (user == null) continue;
            if (permission.isUserPermission() && permission.getUserSubject().getName().equalsIgnoreCase(user.getName())) return true;
            if (permission.isGroupPermission() && groups.stream().anyMatch(g -> g.equalsIgnoreCase(permission.getGroup()))) return true;
        }
        return false;
    }

    @Override
    public boolean hasAllPermissions(List<String> permissionTypes, Space space, User user) {
        for (String type : permissionTypes) {
            if (!hasPermission(type, space, user)) return false;
        }
        return true;
    }

    @Override
    public boolean groupHasPermission(String permissionType, Space space, String group) {
        for (SpacePermission permission : permissionsOf(space)) {
            if (permission.getType().equals(permissionType) && permission.isGroupPermission() && permission.getGroup().equals(group)) return true;
        }
        return false;
    }

    @Override
    public Map<String, Long> getUsersForPermissionType(String permissionType, Space space) {
        Map<String, Long> users = new LinkedHashMap<>();
        for (SpacePermission permission : permissionsOf(space)) {
            if (permission.getType().equals(permissionType) && permission.isUserPermission()) {
                users.merge(permission.getUserSubject().getName(), 1L, Long::sum);
            }
        }
        return users;
    }

    @Override
    public Map<String, Long> getGroupsForPermissionType(String permissionType, Space space) {
        Map<String, Long> groups = new LinkedHashMap<>();
        for (SpacePermission permission : permissionsOf(space)) {
            if (permission.getType().equals(permissionType) && permission.isGroupPermission()) {
                groups.merge(permission.getGroup(), 1L, Long::sum);
            }
        }
        return groups;
    }

    @Override
    public Collection<Group> getGroupsWithPermissions(Space space) {
        Set<Group> groups = new LinkedHashSet<>();
        for (SpacePermission permission : permissionsOf(space)) {
            if (permission.isGroupPermission()) groups.add(new ModelGroup(permission.getGroup()));
        }
        return groups;
    }

    /** The group's permissions in every space and globally. */
    @Override
    public List<SpacePermission> getAllPermissionsForGroup(String group) {
        List<SpacePermission> result = new ArrayList<>();
        for (SpacePermission permission : model.globalPermissions) {
            if (group.equals(permission.getGroup())) result.add(permission);
        }
        for (Space space : model.spaces.values()) {
            for (SpacePermission permission : space.getPermissions()) {
                if (group.equals(permission.getGroup())) result.add(permission);
            }
        }
        return result;
    }

    @Override
    public void savePermission(SpacePermission permission) {
        permissionsOf(permission.getSpace()).add(permission);
    }

    @Override
    public void removePermission(SpacePermission permission) {
        permissionsOf(permission.getSpace()).remove(permission);
    }

    @Override
    public PermissionsAdministrator buildGlobalPermissionAdministrator() {
        return () -> new ArrayList<>(model.globalPermissions);
    }
}
