// Stand-in for the host's API: users' profile content.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface PersonalInformationManager {
    PersonalInformation getOrCreatePersonalInformation(User user);

    /** Saves the "about me" text and the full name. */
    void savePersonalInformation(User user, String aboutMe, String fullName);
}
