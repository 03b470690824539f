/*
 * Serves the /watch REST endpoints, which let a user watch or unwatch a page together with every
 * descendant page they can view, and report whether they already do so. An administrator stores
 * the maximum subtree size in the helper's settings, and both tree endpoints read it back. Both
 * tree endpoints first check the licence through the helper and start with user "anonymous" and an
 * empty state. They do any work only when the user is signed in, the page exists and the user can
 * view it. A subtree whose descendant-id count is above the limit gets state "limit" and no
 * further work.
 */
package com.telberia.confluence.plugins.restextender.watchContent;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/watch")
public class WatchContentApi {
    private final static Logger log = LoggerFactory.getLogger(WatchContentApi.class);
    private final ToolsHelper toolsHelper;
    private final PageManager pageManager;
    private final NotificationManager notificationManager;
    private final PermissionManager permissionManager;

    /**
     * Receives three Confluence components and the plugin's own helper. All of them are kept for
     * the life of the resource.
     */
    @Inject
    public WatchContentApi(@ConfluenceImport NotificationManager notificationManager
            , @ConfluenceImport PageManager pageManager
            , @ConfluenceImport PermissionManager permissionManager
            , ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.notificationManager = notificationManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Only users the helper accepts as Confluence administrators may call this. The response reads
     * the limit back as a long, so it shows what was actually stored. For example, a limit of 0
     * makes any page with one or more descendants report "limit", because 1 <= 0 is false.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tree/content/limit/{contentLimit}")
    public Response setConfig(@PathParam("contentLimit") long contentLimit) {
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        toolsHelper.setBandanaObjectByType(toolsHelper.getWatchTreeContentLimit(),
                contentLimit);
        Map<String, Object> response = new HashMap<>();
        response.put("watchTreeContentLimit", toolsHelper.getWatchTreeContentLimitAsLong());
        return Response.ok(response).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tree/content/{contentId}/state")
    public Response statusWatchContentTree(@PathParam("contentId") long contentId
            , @QueryParam("debug") boolean debug) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        response.put("user", "anonymous");
        response.put("state", "");

        ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
        toolsHelper.getAuthenticatedUser();
        if (confluenceUser != null) {
            response.put("user", "authenticatedUser");
        }
        Page page = toolsHelper.getPageFromPageDao(contentId);
        Long watchTreeContentLimit = toolsHelper.getWatchTreeContentLimitAsLong();
        response.put("watchTreeContentLimit", watchTreeContentLimit);
        // If any of these three conditions fails, the response keeps its initial empty state and
        // only the user marker, the limit and the translations are filled in.
        if (confluenceUser == null || page == null
                || !permissionManager.hasPermission(confluenceUser, Permission.VIEW, page)) {
            //nothing
        } else {
            // The limit counts descendants before any permission filtering. With a limit of 50, a
            // page with exactly 50 descendants is checked, while 51 descendants gives "limit".
            if (pageManager.getDescendantIds(page).size() <= watchTreeContentLimit) {
                boolean watchTree = true;
                ArrayList<Page> pageTree = new ArrayList<>();
                List<Page> descendants = pageManager.getDescendants(page);
                // Holds the raw descendant count, taken before the root page and pages without
                // view permission are removed.
                response.put("descendants", descendants.size());

                pageTree.addAll(descendants);
                // Removes the root page if the descendant list contains it, so that only pages
                // below it decide the tree state.
                pageTree.remove(page);
                // With debug on, the page list is recorded once before and once after permission
                // filtering, which shows which pages the filter dropped.
                if (debug) {
                    //adding all pages to debug
                    addPageToResponse(response, confluenceUser, pageTree, "debugAllPages");
                }
                removePagesWithoutViewPermission(confluenceUser, pageTree);
                if (debug) {
                    addPageToResponse(response, confluenceUser, pageTree, "debugFilteredPages");
                }
                // Stops at the first viewable descendant the user does not watch.
                for (Page pageToCheck : pageTree) {
                    if (!notificationManager.isWatchingContent(confluenceUser, pageToCheck)) {
                        watchTree = false;
                        break;
                    }
                }
                // A page with no viewable descendants never reports "tree", even though watchTree
                // stays true.
                if (watchTree && !pageTree.isEmpty()) {
                    response.put("state", "tree");
                }
            } else {
                response.put("descendants", pageManager.getDescendantIds(page).size());
                response.put("state", "limit");
            }
        }
        response.put("i18-watching.page"
                , toolsHelper.getTranslation("confluence.watch.title.watching.page"));
        response.put("i18-watching.page.description"
                , toolsHelper.getTranslation("confluence.watch.title.watching.page.description"));

        return Response.ok(response).build();
    }

    /**
     * Builds one map per page with its title, id, view permission and watch state, and stores the
     * list under the given key. It makes two service queries for each page.
     */
    private void addPageToResponse(Map<String, Object> response
            , ConfluenceUser confluenceUser
            , ArrayList<Page> pageTree
            , String responseKey) {
        ArrayList<Map<String, Object>> debugPageTree = new ArrayList<>();
        for (Page page : pageTree) {
            Map<String, Object> pageMap = new HashMap<>();
            pageMap.put("pageName", page.getTitle());
            pageMap.put("pageId", page.getId());
            pageMap.put("hasViewPermission", permissionManager.hasPermission(
                    confluenceUser
                    , Permission.VIEW
                    , page));
            pageMap.put("isWatchingContent", notificationManager.isWatchingContent(confluenceUser, page));
            debugPageTree.add(pageMap);
        }
        response.put(responseKey, debugPageTree);
    }

    /**
     * Filters the caller's list in place, so the caller continues with the reduced list.
     */
    private void removePagesWithoutViewPermission(ConfluenceUser confluenceUser, List<Page> pages) {
        pages.removeIf(pageToCheck -> !permissionManager.hasPermission(
                confluenceUser
                , Permission.VIEW
                , pageToCheck));
    }

    /**
     * The addWatcher path segment is converted to a boolean: true adds watches and false removes
     * them. The same limit and permission gate as the state endpoint applies.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tree/content/{contentId}/{addWatcher}")
    public Response addWatchContentTree(@PathParam("contentId") long contentId
            , @PathParam("addWatcher") boolean addWatcher
            , @QueryParam("debug") boolean debug) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        response.put("user", "anonymous");
        response.put("state", "");

        ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
        // Notifications are changed for this user object, while the ConfluenceUser is used for the
        // permission checks.
        User user = toolsHelper.getAuthenticatedUser();
        if (confluenceUser != null) {
            response.put("user", "authenticatedUser");
        }
        Page page = toolsHelper.getPageFromPageDao(contentId);
        if (confluenceUser == null || page == null
                || !permissionManager.hasPermission(confluenceUser, Permission.VIEW, page)) {
            //nothing
        } else if (pageManager.getDescendantIds(page).size() > toolsHelper.getWatchTreeContentLimitAsLong()) {
            // Nothing is changed on any page when the subtree is over the limit.
            response.put("state", "limit");
        } else {
            // The root page is updated first, outside the transaction used for the descendants.
            watchContentId(addWatcher, user, page);

            ArrayList<Page> pageTree = new ArrayList<>();
            pageTree.addAll(pageManager.getDescendants(page));
            pageTree.remove(page);
            // Pages the user cannot view are skipped, so their watch state stays as it was.
            removePagesWithoutViewPermission(confluenceUser, pageTree);
            // All descendant updates run inside a single TransactionTemplate callback rather than
            // one call at a time.
            TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
            transactionTemplate.execute(() -> {
                for (Page pageInTransaction : pageTree) {
                    watchContentId(addWatcher, user, pageInTransaction);
                }
                return null;
            });
            // "done" is reported even when the root page had no viewable descendants and only the
            // root changed.
            response.put("state", "done");
        }
        response.put("i18-watching.page"
                , toolsHelper.getTranslation("confluence.watch.title.watching.page"));
        response.put("i18-watching.page.description"
                , toolsHelper.getTranslation("confluence.watch.title.watching.page.description"));

        return Response.ok(response).build();
    }

    /**
     * Picks between adding and removing a content notification for the given user.
     */
    private void watchContentId(boolean addWatcher, User user, ContentEntityObject contentEntityObject) {
        if (addWatcher) {
            notificationManager.addContentNotification(user, contentEntityObject);
        } else {
            notificationManager.removeContentNotification(user, contentEntityObject);
        }
    }
}
