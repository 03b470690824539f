// The stand-in host's one in-memory model: users, groups, permissions, spaces, content, settings, audit and mail.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.plugins.ia.DisplayableSidebarLink;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.mail.Email;
import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

public class Model {

    /** A user of the model: the host's user object and what the user store keeps beside it. */
    public static class UserRecord {
        public final ConfluenceUserImpl user;
        public String password;
        public boolean active = true;
        public long directoryId = Model.INTERNAL_DIRECTORY_ID;
        public Date created = new Date();
        public Date updated = new Date();
        public Date lastSuccessfulLogin;
        public Date lastFailedLogin;
        public int currentFailedLogins;
        public int totalFailedLogins;
        public final Map<String, String> properties = new ConcurrentHashMap<>();
        public Attachment profilePicture;

        public UserRecord(ConfluenceUserImpl user) {
            this.user = user;
        }
    }

    /** One recorded audit event. */
    public record AuditRecord(String category, String summary, String affectedName, String affectedType, Date date) {
    }

    public static final long INTERNAL_DIRECTORY_ID = 1L;

    private final AtomicLong ids = new AtomicLong(1000);

    /** Users by lower-case name. */
    public final Map<String, UserRecord> users = new ConcurrentSkipListMap<>();
    /** Group names (as created) to the lower-case names of their members. */
    public final Map<String, Set<String>> groups = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Global permissions: space permissions with no space. */
    public final List<SpacePermission> globalPermissions = new CopyOnWriteArrayList<>();
    public final Map<Long, Space> spaces = new ConcurrentSkipListMap<>();
    /** Pages, blog posts, comments, attachments and profiles by id. */
    public final Map<Long, ContentEntityObject> contents = new ConcurrentSkipListMap<>();
    public final List<PageTemplate> globalTemplates = new CopyOnWriteArrayList<>();
    /** Labels on spaces, by space id. */
    public final Map<Long, List<Label>> spaceLabels = new ConcurrentHashMap<>();
    /** Global plug-in settings, the same store as the Bandana global context. */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    /** Bandana values of space contexts, by space key. */
    public final Map<String, Map<String, Object>> spaceSettings = new ConcurrentHashMap<>();
    /** Watchers of content: content id to the user keys watching it. */
    public final Map<Long, Set<UserKey>> watchers = new ConcurrentHashMap<>();
    public final List<AuditRecord> auditRecords = new CopyOnWriteArrayList<>();
    public final List<Email> sentMail = new CopyOnWriteArrayList<>();
    /** Users' profile content, by user key. */
    public final Map<UserKey, PersonalInformation> personalInformation = new ConcurrentHashMap<>();
    /** Links of each space's sidebar, by space id, in the order they were made. */
    public final Map<Long, List<DisplayableSidebarLink>> sidebarLinks = new ConcurrentHashMap<>();
    /** When the search index last took each piece of content in, by content id. */
    public final Map<Long, Date> indexed = new ConcurrentHashMap<>();
    public volatile boolean readOnly;
    public volatile Settings globalSettings = new Settings();
    /** The host's start-up properties (BootstrapManager.getFilePathProperty). */
    public final Map<String, String> bootstrapProperties = new ConcurrentHashMap<>();
    /** User keys enrolled in two-step verification (a table of the host's database). */
    public final Set<String> totpEnrolments = new CopyOnWriteArraySet<>();

    /** The last synchronisation round of each user directory, by directory id. */
    public final Map<Long, DirectorySynchronisationRoundInformation> lastSyncRounds = new ConcurrentHashMap<>();

    public long nextId() {
        return ids.incrementAndGet();
    }

    public UserRecord userRecord(String name) {
        return name == null ? null : users.get(name.toLowerCase());
    }

    public ConfluenceUserImpl user(String name) {
        UserRecord record = userRecord(name);
        return record == null ? null : record.user;
    }

    public ConfluenceUserImpl userByKey(UserKey key) {
        if (key == null) return null;
        for (UserRecord record : users.values()) {
            if (record.user.getKey().equals(key)) return record.user;
        }
        return null;
    }

    public UserRecord recordOf(ConfluenceUser user) {
        if (user == null) return null;
        for (UserRecord record : users.values()) {
            if (record.user.getKey().equals(user.getKey())) return record;
        }
        return null;
    }

    public String groupName(String name) {
        if (name == null) return null;
        for (String group : groups.keySet()) {
            if (group.equalsIgnoreCase(name)) return group;
        }
        return null;
    }

    /** The names of the groups the user (by name) is a member of. */
    public List<String> groupsOf(String userName) {
        List<String> result = new ArrayList<>();
        if (userName == null) return result;
        for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
            if (entry.getValue().contains(userName.toLowerCase())) result.add(entry.getKey());
        }
        return result;
    }

    /** Whether the user holds the global permission, directly or through a group. */
    public boolean hasGlobalPermission(ConfluenceUser user, String type) {
        if (user == null) return false;
        List<String> userGroups = groupsOf(user.getName());
        for (SpacePermission permission : globalPermissions) {
            if (!permission.getType().equals(type)) continue;
            if (permission.isUserPermission() && permission.getUserSubject().getKey().equals(user.getKey())) return true;
            if (permission.isGroupPermission() && userGroups.stream().anyMatch(g -> g.equalsIgnoreCase(permission.getGroup()))) return true;
        }
        return false;
    }

    public Space space(String key) {
        if (key == null) return null;
        for (Space space : spaces.values()) {
            if (key.equals(space.getKey())) return space;
        }
        return null;
    }

    public List<Page> pages(Space space) {
        List<Page> result = new ArrayList<>();
        for (ContentEntityObject content : contents.values()) {
            if (content instanceof Page && ((Page) content).getSpace() == space) result.add((Page) content);
        }
        return result;
    }

    public List<BlogPost> blogPosts(Space space) {
        List<BlogPost> result = new ArrayList<>();
        for (ContentEntityObject content : contents.values()) {
            if (content instanceof BlogPost && ((BlogPost) content).getSpace() == space) result.add((BlogPost) content);
        }
        return result;
    }

    public <T extends ContentEntityObject> T add(T content) {
        if (content.getId() == 0) content.setId(nextId());
        contents.put(content.getId(), content);
        return content;
    }

    public void addPage(Page page, Page parent) {
        add(page);
        if (parent != null) {
            page.setParent(parent);
            parent.addChild(page);
        }
    }

    public Space addSpace(Space space) {
        if (space.getId() == 0) space.setId(nextId());
        spaces.put(space.getId(), space);
        return space;
    }

    public void audit(String category, String summary, String affectedName, String affectedType) {
        auditRecords.add(new AuditRecord(category, summary, affectedName, affectedType, new Date()));
    }
}
