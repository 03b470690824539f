// Stand-in for the host's API: a directory user with its creation and update dates.
package com.atlassian.crowd.model.user;

import com.atlassian.crowd.embedded.api.User;

import java.util.Date;

public interface TimestampedUser extends User {
    Date getCreatedDate();

    Date getUpdatedDate();
}
