// Stand-in for the host's API: a user's profile content ("about me" body and profile attachments).
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.ContentEntityObject;

public class PersonalInformation extends ContentEntityObject {
    private ConfluenceUser user;

    @Override
    public String getType() {
        return "userinfo";
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public void setUser(ConfluenceUser user) {
        this.user = user;
    }
}
