// Stand-in for the host's API: looks up pages.
package com.atlassian.confluence.pages.persistence.dao;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

public interface PageDao {
    Page getPageById(Long id);

    Page getPage(Space space, String title);

    List<Page> getRecentlyUpdatedPages(int maxResults, String spaceKey);

    int getAuthoredPagesCountByUser(ConfluenceUser user);
}
