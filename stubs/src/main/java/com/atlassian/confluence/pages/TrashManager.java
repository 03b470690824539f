// Stand-in for the host's API: the trash of a space.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.List;

public interface TrashManager {
    /** Trashed content of the space, newest first, from index start up to (not including) end. */
    List<ContentEntityObject> getTrashContents(Space space, int start, int end);

    int getNumberOfItemsInTrash(Space space);

    void purge(String spaceKey, long contentId);

    void emptyTrash(Space space);
}
