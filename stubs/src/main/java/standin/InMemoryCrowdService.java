// The stand-in host's user directory service (Crowd) over the model: lookups, searches, updates.
package standin;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class InMemoryCrowdService implements CrowdService {
    private final Model model;

    public InMemoryCrowdService(Model model) {
        this.model = model;
    }

    /** A directory user seen through the model's record. */
    static final class DirectoryUser implements TimestampedUser {
        private final Model.UserRecord record;

        DirectoryUser(Model.UserRecord record) {
            this.record = record;
        }

        @Override
        public String getName() {
            return record.user.getName();
        }

        @Override
        public long getDirectoryId() {
            return record.directoryId;
        }

        @Override
        public boolean isActive() {
            return record.active;
        }

        @Override
        public String getEmailAddress() {
            return record.user.getEmail();
        }

        @Override
        public String getDisplayName() {
            return record.user.getFullName();
        }

        @Override
        public Date getCreatedDate() {
            return record.created;
        }

        @Override
        public Date getUpdatedDate() {
            return record.updated;
        }
    }

    @Override
    public User getUser(String name) {
        Model.UserRecord record = model.userRecord(name);
        return record == null ? null : new DirectoryUser(record);
    }

    @Override
    public Group getGroup(String name) {
        String groupName = model.groupName(name);
        return groupName == null ? null : new ModelGroup(groupName);
    }

    /** Searches answer user names: users matching a restriction, or the members of a group. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(Query<T> query) {
        // Only name searches are served: a return type other than String throws here, while
        // Crowd's own service also returns User or Group objects for such queries.
        if (query.getReturnType() != String.class) {
            throw new UnsupportedOperationException("the stand-in searches return names only");
        }
        List<String> names = new ArrayList<>();
        if (query instanceof MembershipQuery) {
            MembershipQuery<T> membership = (MembershipQuery<T>) query;
            String groupName = model.groupName(membership.getEntityNameToMatch());
            if (groupName != null) {
                for (String member : model.groups.get(groupName)) {
                    Model.UserRecord record = model.userRecord(member);
                    if (record != null) names.add(record.user.getName());
                }
            }
            // The membership query's start index is ignored, so paging always begins at the first
            // member, unlike Crowd, which skips the first getStartIndex() results.
            return (Iterable<T>) limit(names, 0, membership.getMaxResults());
        }
        EntityQuery<T> entityQuery = (EntityQuery<T>) query;
        for (Model.UserRecord record : model.users.values()) {
            if (matches(entityQuery.getSearchRestriction(), record)) names.add(record.user.getName());
        }
        return (Iterable<T>) limit(names, entityQuery.getStartIndex(), entityQuery.getMaxResults());
    }

    private static List<String> limit(List<String> names, int start, int max) {
        int from = Math.min(Math.max(start, 0), names.size());
        int to = max < 0 ? names.size() : Math.min(names.size(), from + max);
        return new ArrayList<>(names.subList(from, to));
    }

    private static boolean matches(SearchRestriction restriction, Model.UserRecord record) {
        if (restriction == null) return true;
        if (restriction instanceof BooleanRestriction) {
            BooleanRestriction bool = (BooleanRestriction) restriction;
            boolean and = bool.getBooleanLogic() == BooleanRestriction.BooleanLogic.AND;
            for (SearchRestriction part : bool.getRestrictions()) {
                boolean match = matches(part, record);
                if (and && !match) return false;
                if (!and && match) return true;
            }
            return and;
        }
        PropertyRestriction<?> term = (PropertyRestriction<?>) restriction;
        Object actual;
        switch (term.getProperty().getPropertyName()) {
            case "name": actual = record.user.getName(); break;
            case "email": actual = record.user.getEmail(); break;
            case "displayName": actual = record.user.getFullName(); break;
            case "active": actual = record.active; break;
            default: throw new UnsupportedOperationException("property " + term.getProperty().getPropertyName());
        }
        Object wanted = term.getValue();
        if (actual instanceof Boolean || wanted instanceof Boolean) {
            return String.valueOf(actual).equals(String.valueOf(wanted));
        }
        if (actual == null || wanted == null) return false;
        String value = actual.toString().toLowerCase();
        String text = wanted.toString().toLowerCase();
        // Any mode but CONTAINS, STARTS_WITH included, is an exact case-blind comparison here,
        // whereas Crowd matches STARTS_WITH on a prefix.
        return term.getMatchMode() == MatchMode.CONTAINS ? value.contains(text) : value.equals(text);
    }

    @Override
    public User updateUser(UserTemplate user) {
        Model.UserRecord record = model.userRecord(user.getName());
        // An unknown user gives null here; Crowd's updateUser throws UserNotFoundException
        // instead.
        if (record == null) return null;
        if (user.getDisplayName() != null) record.user.setFullName(user.getDisplayName());
        if (user.getEmailAddress() != null) record.user.setEmail(user.getEmailAddress());
        record.active = user.isActive();
        record.updated = new Date();
        return new DirectoryUser(record);
    }

    @Override
    public void updateUserCredential(User user, String password) {
        Model.UserRecord record = model.userRecord(user.getName());
        // An unknown user is skipped silently here, where Crowd throws UserNotFoundException.
        if (record != null) {
            record.password = password;
            record.updated = new Date();
        }
    }

    @Override
    public boolean addUserToGroup(User user, Group group) {
        String groupName = model.groupName(group.getName());
        return groupName != null && model.userRecord(user.getName()) != null
                && model.groups.get(groupName).add(user.getName().toLowerCase());
    }

    @Override
    public boolean removeUserFromGroup(User user, Group group) {
        String groupName = model.groupName(group.getName());
        return groupName != null && model.groups.get(groupName).remove(user.getName().toLowerCase());
    }

    @Override
    public boolean removeGroup(Group group) {
        String groupName = model.groupName(group.getName());
        if (groupName == null) return false;
        model.groups.remove(groupName);
        model.globalPermissions.removeIf(p -> groupName.equalsIgnoreCase(p.getGroup()));
        return true;
    }
}
