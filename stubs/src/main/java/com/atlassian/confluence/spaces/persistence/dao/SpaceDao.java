// Stand-in for the host's API: looks up spaces.
package com.atlassian.confluence.spaces.persistence.dao;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;
import java.util.List;

public interface SpaceDao {
    Space getSpace(String spaceKey);

    Space getById(Long id);

    List<Space> getSpacesCreatedAfter(Date date);

    List<Space> getSpacesCreatedByUser(ConfluenceUser user);
}
