// The stand-in host's login history over the model; the stand-in's sign-in records successes and failures here.
package standin;

import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.user.User;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class InMemoryLoginManager implements LoginManager {
    private final Model model;

    public InMemoryLoginManager(Model model) {
        this.model = model;
    }

    /** An unknown user has an empty history. */
    @Override
    public LoginInfo getLoginInfo(String userName) {
        Model.UserRecord record = model.userRecord(userName);
        Model.UserRecord info = record == null ? new Model.UserRecord(null) : record;
        return new LoginInfo() {
            @Override
            public Date getLastSuccessfulLoginDate() {
                return info.lastSuccessfulLogin;
            }

            @Override
            public Date getLastFailedLoginDate() {
                return info.lastFailedLogin;
            }

            @Override
            public int getCurrentFailedLoginCount() {
                return info.currentFailedLogins;
            }

            @Override
            public int getTotalFailedLoginCount() {
                return info.totalFailedLogins;
            }
        };
    }

    @Override
    public void resetFailedLoginCount(User user) {
        Model.UserRecord record = user == null ? null : model.userRecord(user.getName());
        if (record != null) record.currentFailedLogins = 0;
    }

    /** A captcha is asked for after three failed sign-ins in a row. */
    @Override
    public boolean requiresElevatedSecurityCheck(String userName) {
        Model.UserRecord record = model.userRecord(userName);
        // The limit is fixed at three failures in this stub, whereas Confluence takes the maximum
        // number of authentication attempts from its security configuration.
        return record != null && record.currentFailedLogins >= 3;
    }

    void onSuccessfulLoginAttempt(Model.UserRecord record) {
        record.lastSuccessfulLogin = new Date();
        record.currentFailedLogins = 0;
    }

    void onFailedLoginAttempt(Model.UserRecord record) {
        record.lastFailedLogin = new Date();
        record.currentFailedLogins++;
        record.totalFailedLogins++;
    }
}
