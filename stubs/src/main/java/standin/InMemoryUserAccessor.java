// The stand-in host's user accessor and group manager over the model.
package standin;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.springframework.stereotype.Component;

/**
 * Users, groups, memberships, preferences and profile pictures are kept only in the in-memory
 * model, not in Confluence's user directories and database, so none of them outlast the process.
 */
@Component
public class InMemoryUserAccessor implements UserAccessor, GroupManager {
    static final String DEFAULT_PROFILE_PICTURE = "/images/icons/profilepics/default.svg";

    private final Model model;

    public InMemoryUserAccessor(Model model) {
        this.model = model;
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return model.user(name);
    }

    @Override
    public ConfluenceUser getExistingUserByKey(UserKey key) {
        return model.userByKey(key);
    }

    @Override
    public ConfluenceUser createUser(ConfluenceUser user, Credential credential) {
        if (model.userRecord(user.getName()) != null) {
            throw new IllegalArgumentException("user '" + user.getName() + "' already exists");
        }
        Model.UserRecord record = new Model.UserRecord(new ConfluenceUserImpl(user.getKey(), user.getName(), user.getFullName(), user.getEmail()));
        record.password = credential == null ? null : credential.getCredential();
        model.users.put(user.getName().toLowerCase(), record);
        return record.user;
    }

    @Override
    public ConfluenceUser renameUser(ConfluenceUser user, String newName) throws EntityException {
        Model.UserRecord record = model.recordOf(user);
        if (record == null) throw new EntityException("user not found");
        if (model.userRecord(newName) != null) throw new EntityException("user '" + newName + "' already exists");
        String oldName = record.user.getName().toLowerCase();
        model.users.remove(oldName);
        record.user.setName(newName);
        record.updated = new Date();
        model.users.put(newName.toLowerCase(), record);
        for (Set<String> members : model.groups.values()) {
            if (members.remove(oldName)) members.add(newName.toLowerCase());
        }
        return record.user;
    }

    @Override
    public void removeUser(User user) {
        Model.UserRecord record = model.userRecord(user.getName());
        if (record == null) return;
        model.users.remove(user.getName().toLowerCase());
        for (Set<String> members : model.groups.values()) {
            members.remove(user.getName().toLowerCase());
        }
        model.globalPermissions.removeIf(p -> p.isUserPermission() && p.getUserSubject().getKey().equals(record.user.getKey()));
    }

    @Override
    public void deactivateUser(User user) {
        setActive(user, false);
    }

    @Override
    public void reactivateUser(User user) {
        setActive(user, true);
    }

    private void setActive(User user, boolean active) {
        Model.UserRecord record = model.userRecord(user.getName());
        if (record != null) {
            record.active = active;
            record.updated = new Date();
        }
    }

    @Override
    public boolean isDeactivated(User user) {
        return user != null && isDeactivated(user.getName());
    }

    @Override
    public boolean isDeactivated(String name) {
        Model.UserRecord record = model.userRecord(name);
        return record != null && !record.active;
    }

    /** Users of the internal directory can be changed. */
    @Override
    public boolean isReadOnly(User user) {
        Model.UserRecord record = user == null ? null : model.userRecord(user.getName());
        return record != null && record.directoryId != Model.INTERNAL_DIRECTORY_ID;
    }

    @Override
    public boolean isUserRemovable(User user) {
        return user != null && !isReadOnly(user);
    }

    @Override
    public Group getGroup(String name) {
        String groupName = model.groupName(name);
        return groupName == null ? null : new ModelGroup(groupName);
    }

    @Override
    public Group createGroup(String name) {
        model.groups.putIfAbsent(name, new ConcurrentSkipListSet<>());
        return getGroup(name);
    }

    @Override
    public void removeGroup(Group group) {
        String groupName = model.groupName(group.getName());
        if (groupName == null) return;
        model.groups.remove(groupName);
        model.globalPermissions.removeIf(p -> groupName.equalsIgnoreCase(p.getGroup()));
    }

    @Override
    public Pager<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        for (String name : model.groups.keySet()) groups.add(new ModelGroup(name));
        return groups::iterator;
    }

    @Override
    public List<String> getMemberNamesAsList(Group group) {
        List<String> names = new ArrayList<>();
        String groupName = group == null ? null : model.groupName(group.getName());
        if (groupName == null) return names;
        for (String member : model.groups.get(groupName)) {
            ConfluenceUserImpl user = model.user(member);
            if (user != null) names.add(user.getName());
        }
        return names;
    }

    @Override
    public void addMembership(Group group, User user) {
        String groupName = model.groupName(group.getName());
        if (groupName != null && model.userRecord(user.getName()) != null) {
            model.groups.get(groupName).add(user.getName().toLowerCase());
        }
    }

    @Override
    public boolean hasMembership(Group group, User user) {
        String groupName = group == null || user == null ? null : model.groupName(group.getName());
        return groupName != null && model.groups.get(groupName).contains(user.getName().toLowerCase());
    }

    @Override
    public void removeMembership(Group group, User user) {
        String groupName = model.groupName(group.getName());
        if (groupName != null) model.groups.get(groupName).remove(user.getName().toLowerCase());
    }

    @Override
    public List<String> getGroupNames(User user) {
        return user == null ? new ArrayList<>() : model.groupsOf(user.getName());
    }

    @Override
    public List<String> getGroupNamesForUserName(String name) {
        return model.groupsOf(name);
    }

    /** Active users holding the global "use" permission, directly or through a group. */
    @Override
    public List<String> getUserNamesWithConfluenceAccess() {
        List<String> names = new ArrayList<>();
        for (Model.UserRecord record : model.users.values()) {
            if (record.active && model.hasGlobalPermission(record.user, "USECONFLUENCE")) names.add(record.user.getName());
        }
        return names;
    }

    @Override
    public UserPreferences getUserPreferences(User user) {
        Model.UserRecord record = user == null ? null : model.userRecord(user.getName());
        return key -> Optional.ofNullable(record == null ? null : record.properties.get(key));
    }

    @Override
    public ProfilePictureInfo getUserProfilePicture(User user) {
        Model.UserRecord record = user == null ? null : model.userRecord(user.getName());
        Attachment picture = record == null ? null : record.profilePicture;
        if (picture == null) {
            return new ProfilePictureInfo(DEFAULT_PROFILE_PICTURE, new byte[0], "image/svg+xml");
        }
        return new ProfilePictureInfo("/download/attachments/" + picture.getContainer().getId() + "/" + picture.getFileName(),
                picture.getData(), picture.getMediaType());
    }

    @Override
    public void setUserProfilePicture(User user, Attachment attachment) {
        Model.UserRecord record = model.userRecord(user.getName());
        if (record != null) record.profilePicture = attachment;
    }
}
