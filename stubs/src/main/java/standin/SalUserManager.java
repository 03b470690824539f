// The stand-in host's SAL user manager: the signed-in user and admin rights from the model's global permissions.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

@Component
public class SalUserManager implements UserManager {
    private final Model model;

    public SalUserManager(Model model) {
        this.model = model;
    }

    /** SAL's view of one of the model's users. */
    record Profile(ConfluenceUser user) implements UserProfile {
        @Override
        public UserKey getUserKey() {
            return user.getKey();
        }

        @Override
        public String getUsername() {
            return user.getName();
        }

        @Override
        public String getFullName() {
            return user.getFullName();
        }

        @Override
        public String getEmail() {
            return user.getEmail();
        }
    }

    private static UserProfile profile(ConfluenceUser user) {
        return user == null ? null : new Profile(user);
    }

    @Override
    public UserProfile getRemoteUser() {
        return profile(AuthenticatedUserThreadLocal.get());
    }

    /** The stand-in's sign-in sets the request's user on the serving thread. */
    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        // The request argument is not read, and the user comes from the serving thread's sign-in;
        // so a call made on any other thread gives null, unlike SAL, whose contract resolves the
        // user from the request itself.
        return getRemoteUser();
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? null : user.getKey();
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return profile(model.user(username));
    }

    @Override
    public UserProfile getUserProfile(UserKey userKey) {
        return profile(model.userByKey(userKey));
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return model.hasGlobalPermission(model.userByKey(userKey), "SYSTEMADMINISTRATOR");
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        ConfluenceUser user = model.userByKey(userKey);
        return model.hasGlobalPermission(user, "ADMINISTRATECONFLUENCE") || model.hasGlobalPermission(user, "SYSTEMADMINISTRATOR");
    }
}
