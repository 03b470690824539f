// The stand-in host's profile content over the model: one PersonalInformation per user, made on first use.
package standin;

import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.user.User;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class InMemoryPersonalInformationManager implements PersonalInformationManager {
    private final Model model;

    public InMemoryPersonalInformationManager(Model model) {
        this.model = model;
    }

    @Override
    public synchronized PersonalInformation getOrCreatePersonalInformation(User user) {
        ConfluenceUserImpl confluenceUser = model.user(user.getName());
        return model.personalInformation.computeIfAbsent(confluenceUser.getKey(), key -> {
            PersonalInformation information = new PersonalInformation();
            information.setUser(confluenceUser);
            information.setCreator(confluenceUser);
            information.setTitle(confluenceUser.getName());
            return model.add(information);
        });
    }

    @Override
    public void savePersonalInformation(User user, String aboutMe, String fullName) {
        PersonalInformation information = getOrCreatePersonalInformation(user);
        information.setBodyAsString(aboutMe);
        information.setLastModificationDate(new Date());
        model.user(user.getName()).setFullName(fullName);
    }
}
