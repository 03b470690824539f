/*
 * Tests moving pages between parents, reordering siblings and watching a whole page tree in the
 * "CT" space, each through a REST call followed by a check of the host's own page or notification
 * state. Request bodies are built from page titles, and the titles are resolved to ids at call
 * time. Each test licenses first. The watch test lowers the tree-size limit and restores it in a
 * finally block.
 */
package com.telberia.confluence.plugins.restextender.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Model;

/** Moving and reordering pages, and watching a page tree, in the seed's "CT" space. */
class PageTreeTest extends ContentTestSupport {

    /**
     * Ids are looked up by title on every call, and position is passed through unchecked, so the
     * server decides which values are valid.
     */
    private static String move(String source, String target, String position) {
        return "{\"sourcePageId\":" + id(source) + ",\"targetPageId\":" + id(target) + ",\"position\":\"" + position + "\"}";
    }

    @Test
    void pagesAreMovedAndReordered() {
        license();
        // ctadmin is refused the move of Files under Tree Hidden.
        assertEquals("permission violation", post(REST + "/content/movePage", "ctadmin", move("Files", "Tree Hidden", "append")).json().getString("message"));
        // "append" makes the source the last child of the target: Move Me's parent becomes Tree
        // Child.
        JSONObject moved = post(REST + "/content/movePage", "user", move("Move Me", "Tree Child", "append")).json();
        assertEquals("done", moved.getString("status"));
        assertEquals("Tree Child", page("Move Me").getParent().getTitle());

        post(REST + "/content/reorderPage", "user", move("Move Me", "Tree Grandchild", "above"));
        assertEquals(List.of("Move Me", "Tree Grandchild"), page("Tree Child").getChildren().stream().map(Page::getTitle).toList());
        post(REST + "/content/reorderPage?spaceKey=CT", "user", move("Move Me", "Tree Grandchild", "below"));
        assertEquals(List.of("Tree Grandchild", "Move Me"), page("Tree Child").getChildren().stream().map(Page::getTitle).toList());
        // "inside" is not accepted by reorderPage, and the error message quotes the rejected
        // value.
        assertTrue(post(REST + "/content/reorderPage", "user", move("Move Me", "Tree Child", "inside")).json().getString("message").contains("'inside'"));
    }

    @Test
    void aPageIsNotMovedIntoItsOwnTree() {
        license();
        String below = "A page cannot be moved below itself or one of its descendants.";
        // Both moves would put a page under its own descendant. Appending Tree Root to its
        // grandchild, or placing Tree Child above its own child, is refused, and the parents stay
        // as they were.
        assertEquals(below, post(REST + "/content/movePage", "admin", move("Tree Root", "Tree Grandchild", "append")).json().getString("message"));
        assertEquals(below, post(REST + "/content/movePage", "admin", move("Tree Child", "Tree Grandchild", "above")).json().getString("message"));
        assertEquals("CT Home", page("Tree Root").getParent().getTitle());
        assertEquals("Tree Child", page("Tree Grandchild").getParent().getTitle());
    }

    @Test
    void aPageTreeIsWatchedAndUnwatched() {
        license();
        String tree = REST + "/watch/tree/content/" + id("Tree Root");
        // An empty state means the tree is not watched.
        assertEquals("", get(tree + "/state", "user").json().getString("state"));

        // The reply also carries a translated label under "i18-watching.page".
        JSONObject watched = post(tree + "/true", "user", null).json();
        assertEquals("done", watched.getString("state"));
        assertEquals("Watching", watched.getString("i18-watching.page"));
        assertEquals("tree", get(tree + "/state", "user").json().getString("state"));
        NotificationManager notifications = host.component(NotificationManager.class);
        Model model = host.component(Model.class);
        // Watching the tree reaches a grandchild. It does not reach Tree Hidden, which user is not
        // allowed to see.
        assertTrue(notifications.isWatchingContent(model.user("user"), page("Tree Grandchild")));
        assertFalse(notifications.isWatchingContent(model.user("user"), page("Tree Hidden")));

        // With the limit at 1, the tree is larger than allowed and its state reads "limit" instead
        // of "tree". The limit goes back to 2000 in the finally block.
        post(REST + "/watch/tree/content/limit/1", "admin", null);
        try {
            assertEquals("limit", get(tree + "/state", "user").json().getString("state"));
        } finally {
            post(REST + "/watch/tree/content/limit/2000", "admin", null);
        }

        // Unwatching clears the state and removes the watches on descendant pages.
        post(tree + "/false", "user", null);
        assertEquals("", get(tree + "/state", "user").json().getString("state"));
        assertFalse(notifications.isWatchingContent(model.user("user"), page("Tree Child")));
    }
}
