// Stand-in for the host's API: creates and lists the links of a space's sidebar.
package com.atlassian.confluence.plugins.ia.service;

import com.atlassian.confluence.plugins.ia.DisplayableSidebarLink;
import com.atlassian.confluence.plugins.ia.SidebarLinkCategory;

import java.util.List;

public interface SidebarLinkService {
    /** A link to content ("page", "attachment", "space", "userinfo") by id. */
    DisplayableSidebarLink create(String spaceKey, String resourceType, Long resourceId, String customTitle, String url);

    /** As above, with a further style class for the link. */
    DisplayableSidebarLink create(String spaceKey, String resourceType, Long resourceId, String customTitle, String url, String styleClass);

    /** A link to an external URL. */
    DisplayableSidebarLink create(String spaceKey, Long pageId, String customTitle, String url);

    List<DisplayableSidebarLink> getLinksForSpace(SidebarLinkCategory category, String spaceKey, boolean includeHidden);
}
