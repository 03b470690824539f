// Stand-in for the host's API: content across types.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

public interface ContentEntityManager {
    List<ContentEntityObject> getContentAuthoredByUser(ConfluenceUser user);

    ContentEntityObject getOtherVersion(ContentEntityObject content, int version);
}
