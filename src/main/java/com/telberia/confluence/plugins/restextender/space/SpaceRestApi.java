/*
 * Serves REST endpoints under /space for bulk find-and-replace in a space's pages, creating and
 * listing sidebar shortcuts, reassigning space creators, archiving or restoring spaces, renaming
 * space keys with optional page reindexing, and reading space metadata with date filters. Most
 * endpoints first run the license, read-only and permission checks on the injected ToolsHelper and
 * return its prebuilt error response when one fails. The two long jobs, replaceAll and reindexing
 * after a key change, can run on background threads that report progress as a text marker stored
 * in ExtenderConfiguration plugin data. The status endpoints read that marker, the reset endpoints
 * write an empty string to it, and a non-empty replaceAll marker makes a new replaceAll request
 * answer "waiting" instead of starting another thread.
 */
package com.telberia.confluence.plugins.restextender.space;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.ia.DisplayableSidebarLink;
import com.atlassian.confluence.plugins.ia.SidebarLinkCategory;
import com.atlassian.confluence.plugins.ia.service.SidebarLinkService;
import com.atlassian.confluence.rpc.NotPermittedException;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.IndexManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.persistence.dao.SpaceDao;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ExtenderConfiguration;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS resource rooted at /space; every endpoint builds its JSON body as a HashMap and returns
 * it through Response, mostly with 200 for success and serverError (500) for validation failures
 * that are not delegated to toolsHelper.
 */
@Path("/space")
public class SpaceRestApi {
	private static final Logger log = LoggerFactory.getLogger(SpaceRestApi.class);
	/**
	 * Plugin-data key holding the progress text of the reindex thread started by changeSpaceKey;
	 * an empty string or no value means no task is recorded.
	 */
	private static final String CHANGE_SPACE_KEY = "com.telberia.confluence.plugins.restextender.space.changeSpaceKey";
	/**
	 * Plugin-data key holding the progress text of the replaceAll thread; a non-empty value blocks
	 * a new replaceAll from starting.
	 */
	private static final String REPLACE_ALL_TASK = "com.telberia.confluence.plugins.restextender.space.replaceAll";
	private final SpaceManager spaceManager;
	/**
	 * Taken from ComponentLocator rather than injected; used only to list the spaces created by a
	 * given user in changeSpaceCreator.
	 */
	private final SpaceDao spaceDao;
	private final PageManager pageManager;
    private final SidebarLinkService sidebarLinkService;
    /**
     * Used by changeSpaceKey and ChangeSpaceKeyThread to reindex pages after the key change.
     */
    private final ConfluenceIndexer confluenceIndexer;
    private final PersonalInformationManager personalInformationManager;
    private final ExtenderConfiguration extenderConfiguration;
    private final AttachmentManager attachmentManager;
    private final CQLSearchService cqlSearchService;
    private ToolsHelper toolsHelper;
	
    @Inject
    public SpaceRestApi(@ConfluenceImport PageManager pageManager,
                        @ConfluenceImport SpaceManager spaceManager,
                        @ConfluenceImport SidebarLinkService sidebarLinkService,
                        @ConfluenceImport PersonalInformationManager personalInformationManager,
                        @ConfluenceImport AttachmentManager attachmentManager,
                        @ConfluenceImport CQLSearchService cqlSearchService,
                        ToolsHelper toolsHelper,
                        ExtenderConfiguration extenderConfiguration) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        // ConfluenceIndexer and SpaceDao are looked up through ComponentLocator while the resource
        // is being constructed, not passed in like the other services.
        this.confluenceIndexer = ComponentLocator.getComponent(ConfluenceIndexer.class);
        this.toolsHelper = toolsHelper;
        this.spaceDao = ComponentLocator.getComponent(SpaceDao.class);
        this.sidebarLinkService = sidebarLinkService;
        this.personalInformationManager = personalInformationManager;
        this.attachmentManager = attachmentManager;
        this.cqlSearchService = cqlSearchService;
        this.extenderConfiguration = extenderConfiguration;
    }

    /**
     * Reads the replaceAll marker: a non-empty value is echoed as the message with status "in
     * progress", otherwise a fixed message with status "done". Only the license check runs before
     * this read.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/replaceAll/taskStatus")
    public Response replaceAllTaskStatus() {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();

        Object replaceAllTask = extenderConfiguration.getPluginDataValue(REPLACE_ALL_TASK);

        // Null and an empty string both mean idle, because the reset endpoint and the finishing
        // thread write "" rather than removing the value.
        if (replaceAllTask != null && !replaceAllTask.toString().equals("")) {
            response.put("message", replaceAllTask.toString());
            response.put("status", "in progress");

            return Response.ok(response).build();
        }

        response.put("message", "no 'replaceAll' job for the space is running");
        response.put("status", "done");

        return Response.ok(response).build();
    }

    /**
     * Writes an empty marker for Confluence administrators. This does not stop a running
     * UpdateSpaceContentThread, which writes fresh progress text after each page it handles and
     * sets "" again when it finishes.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/content/replaceAll/reset")
    public Response replaceAllReset() {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        extenderConfiguration.setPluginDataValue(REPLACE_ALL_TASK, "");

        Map<String, Object> response = new HashMap<>();
        response.put("status", "done");

        return Response.ok(response).build();
    }

    /**
     * Starts a background find-and-replace over the pages of one space. The body must hold "find"
     * and "replace" strings and may hold a boolean "ignoreCase"; the response returns as soon as
     * the thread is started, and progress is then read from replaceAllTaskStatus.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{spaceKey}/content/replaceAll")
    public Response replaceAll(String jsonString,
                               @PathParam("spaceKey") String spaceKey)
            throws EntityException {

        // The space is looked up before the license check, so an unknown key yields spaceNotExist
        // whatever the license state.
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (null == space) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        // Confluence administrators always pass; anyone else must be an administrator of this
        // space, and the "replaceAll" feature must not be disabled for space administrators.
        if (!toolsHelper.isConfluenceAdministrator() && (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) || toolsHelper.isDisabledForSpaceAdministrator("replaceAll"))) {
            return toolsHelper.permissionViolation();
        }

        // org.json throws a JSONException for a body that is not a JSON object; that exception is
        // not caught here.
        JSONObject jsonObject = new JSONObject(jsonString);

        if (!jsonObject.has("find")) {
            return toolsHelper.fieldRequired("find");
        }

        if (!jsonObject.has("replace")) {
            return toolsHelper.fieldRequired("replace");
        }

        // ignoreCase is false unless the body carries the key.
        boolean ignoreCase = jsonObject.has("ignoreCase") ? jsonObject.getBoolean("ignoreCase") : false;
        final String find = jsonObject.getString("find");
        final String replace = jsonObject.getString("replace");
        // The CQL only narrows the candidate pages; the thread checks each stored body for the
        // find text again. Each double quote in the space key and find text is replaced by a fixed
        // escape sequence before being put inside the quoted CQL values, e.g. key DEV and find foo
        // give space="DEV" AND type=page AND text ~ "foo".
        final String searchQuery = "space=\"" + spaceKey.replace("\"", "%5C%22") + "\" AND type=page AND text ~ \"" + find.replace("\"", "%5C%22") + "\"";

        Map<String, Object> response = new HashMap<>();

		Object replaceAllTask = extenderConfiguration.getPluginDataValue(REPLACE_ALL_TASK);

		// A job already recorded gets status "waiting" with its progress text and no second thread
		// is started.
		if (replaceAllTask != null && !replaceAllTask.toString().equals("")) {
			response.put("message", replaceAllTask.toString());
			response.put("status", "waiting");

			return Response.ok(response).build();
		}

        // The marker is set before the thread starts, so a status request sent right after this
        // response already sees "in progress".
        extenderConfiguration.setPluginDataValue(REPLACE_ALL_TASK, "API 'replaceAll' for space '" + spaceKey + "' is in progress, wait for it to finish [In progress ...]");

        // The authenticated user is read here on the request thread and handed to the worker,
        // because AuthenticatedUserThreadLocal is per thread; the worker installs it through
        // getContentCqlQuery.
        Thread updateSpaceContentThread = new UpdateSpaceContentThread(
        		cqlSearchService,
				extenderConfiguration,
				toolsHelper.getAuthenticatedConfluenceUser(),
                spaceKey,
                searchQuery,
                find,
                replace,
                ignoreCase
        );

        updateSpaceContentThread.start();

        // === GOOD RESPONSE ===
        response.put("message", "task `replaceAll' for space '" + spaceKey + "' has been started in the background");
        // "done" here only confirms that the job was started, not that any page was changed.
        response.put("status", "done");

        return Response.ok(response).build();
    }

    /**
     * Installs the given user as the authenticated user of the calling thread, then fetches up to
     * 50 results from offset 0 with no expansions. The offset is always 0 because
     * UpdateSpaceContentThread excludes already handled ids in the query instead of paging. The
     * thread-local user stays set after the call returns.
     */
    private PageResponse<Content> getContentCqlQuery(String searchQuery, ConfluenceUser currentUser) {
        int pageMaxSize = 50;

        AuthenticatedUserThreadLocal.set(currentUser);

        return cqlSearchService.searchContent(
                searchQuery,
                SearchContext.builder().build(),
                new SimplePageRequest(0, pageMaxSize),
                new Expansion[]{});
    }


    /**
     * Non-static inner class, so it uses the outer pageManager, toolsHelper, log and
     * getContentCqlQuery. It handles pages in batches of up to 50, rewrites bodies that contain
     * the find text, and keeps the replaceAll marker updated until it clears it at the end.
     */
    public class UpdateSpaceContentThread extends Thread {
        private final CQLSearchService cqlSearchService;
        private final ExtenderConfiguration extenderConfiguration;
        private final ConfluenceUser currentUser;
        private final String spaceKey;
        /**
         * Not final because run appends id exclusion clauses to searchQuery after each batch.
         */
        private String searchQuery;
        private String find;
        private String replace;
        private boolean ignoreCase;

        public UpdateSpaceContentThread(CQLSearchService cqlSearchService,
                                        ExtenderConfiguration extenderConfiguration,
                                        ConfluenceUser currentUser,
                                        String spaceKey,
                                        String searchQuery,
                                        String find,
                                        String replace,
                                        boolean ignoreCase) {
            this.searchQuery = searchQuery;
            this.find = find;
            this.replace = replace;
            this.ignoreCase = ignoreCase;
            this.cqlSearchService = cqlSearchService;
            this.currentUser = currentUser;
            this.extenderConfiguration = extenderConfiguration;
            this.spaceKey = spaceKey;
        }

        @Override
        public void run() {
            // loop only numbers the batches in debug output.
            int loop = 1;

            // This first query also installs currentUser on this worker thread, before
            // countContent runs on the next line.
            PageResponse<Content> pageResponse = getContentCqlQuery(this.searchQuery, currentUser);
            // total is counted once from the original query and used only in the progress text; it
            // is not recounted as the query grows.
            int total = cqlSearchService.countContent(searchQuery, SearchContext.builder().build());
            boolean pagesLeft = false;

            // If the first query returns nothing, the loop is skipped and the marker is cleared at
            // once.
            if (pageResponse.size() > 0) {
                pagesLeft = true;
            }

            if (log.isDebugEnabled()) {
                log.debug("searchQuery: " + searchQuery);
                log.debug("total: " + total);
                log.debug("pageResponse.size(): " + pageResponse.size());
            }

            // Ids of every page handled so far, changed or not; they feed the "id not in" clause
            // so that no batch fetches a page twice.
            List<Long> processedPages = new ArrayList<Long>();

            while (pagesLeft) {
                if (log.isDebugEnabled()) {
                    log.debug("[SPACE][replaceAll] :: START :: " + loop);
                    log.debug("[SPACE][replaceAll] :: START :: searchQuery: " + searchQuery);
                    log.debug("[SPACE][replaceAll] :: START :: total: " + total);
                    log.debug("[SPACE][replaceAll] :: START :: pageResponse.size(): " + pageResponse.size());
                }

                // The lambda below needs an effectively final reference, and pageResponse is
                // reassigned at the end of each pass.
                PageResponse<Content> finalPageResponse = pageResponse;

                // Each batch runs in its own TransactionTemplate callback, so the saves of one
                // batch are grouped apart from the saves of the other batches.
                TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
                transactionTemplate.execute(() -> {
                    for (Content content : finalPageResponse.getResults()) {
                        long contentId = content.getId().asLong();
                        Page page = toolsHelper.getPageFromPageDao(contentId);
                        // This is the stored body string, markup included, so the find text can
                        // also match inside tags and attributes, not only in visible text.
                        String body = page.getEntity().getBodyAsString();
                        String newBody;
                        boolean saveNewContent = false;

                        // With ignoreCase the match is tested on lowercased copies and
                        // StringUtils.replaceIgnoreCase replaces every occurrence; otherwise
                        // String.replace replaces every exact occurrence. Example: body "Foo foo",
                        // find "foo", replace "bar" gives "bar bar" with ignoreCase and "Foo bar"
                        // without it.
                        if (ignoreCase && body.toLowerCase().contains(find.toLowerCase())) {
                            saveNewContent = true;
                            newBody = StringUtils.replaceIgnoreCase(body, find, replace);
                        } else if (body.contains(find)) {
                            saveNewContent = true;
                            newBody = body.replace(find, replace);
                        } else {
                            saveNewContent = false;
                            newBody = body;
                        }

                        if (saveNewContent) {
                            // Only bodies that changed are saved; saveNewVersion applies the new
                            // body through the callback and stores it as a new page version.
                            pageManager.saveNewVersion(page, modifiedPage -> modifiedPage.getEntity().setBodyAsString(newBody));
                        }

                        // Ids are recorded even when nothing changed; a page that the search
                        // matched but the body test did not is still excluded from later queries
                        // and is not fetched again.
                        processedPages.add(page.getId());
                        log.warn("[EXTENDER][USCT][replaceAll] contentId: " + contentId + " :: processing ...");
                        // Progress is written after each page, e.g. "[3 of 120]" after the third
                        // page of 120 counted matches.
                        extenderConfiguration.setPluginDataValue(REPLACE_ALL_TASK, "API 'replaceAll' for space '" + spaceKey + "' is in progress, wait for it to finish [" + processedPages.size() + " of " + total + "]");
                    }
                    return null;
                });

                if (log.isDebugEnabled()) {
                    log.debug("[SPACE][replaceAll] :: END :: " + loop);
                }

                // Each pass appends one new clause listing every id handled so far, so clauses
                // pile up: after ids 11,12 the query ends with "AND id not in (11,12)", and after
                // 13,14 it also ends with "AND id not in (11,12,13,14)".
                if (pageResponse.hasMore()) {
                    searchQuery = searchQuery + (processedPages.size() > 0 ? " AND id not in (" + StringUtils.join(processedPages, ",") + ")" : "");
                    pageResponse = getContentCqlQuery(this.searchQuery, currentUser);
                } else {
                    // The loop ends when the last fetched batch reports no more results.
                    pagesLeft = false;
                }

                loop++;
            }

            // Clears the marker on normal completion so that status reads "done" and a new
            // replaceAll can start.
            extenderConfiguration.setPluginDataValue(REPLACE_ALL_TASK, "");
        }
    }

	/**
	 * Creates a sidebar quick link in the space. The body needs "type" and, depending on the type,
	 * "resourceId", "userName" or "url"; "title" is optional. Types starting with "pinned_" link
	 * to existing content, and "external_link" links to a URL.
	 */
	@PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{spaceKey}/shortcut")
    public Response createShortcut(@PathParam("spaceKey") String spaceKey,
                                   String jsonString,
                                   @Context HttpServletRequest request)
            throws EntityException, NotPermittedException {

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (null == space) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        // Same permission rule as replaceAll, but checked against the "addShortcut" feature
        // switch.
        if (!toolsHelper.isConfluenceAdministrator() && (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) || toolsHelper.isDisabledForSpaceAdministrator("addShortcut"))) {
            return toolsHelper.permissionViolation();
        }

        Map<String, Object> response = new HashMap<>();

        if (log.isDebugEnabled()) {
            log.debug("jsonString: " + jsonString);
        }

        JSONObject jsonObject = new JSONObject(jsonString);

        if (!jsonObject.has("type")) {
            return toolsHelper.fieldRequired("type");
        }

        String type = jsonObject.getString("type");

        // Four types are compared case-insensitively, but the page type only has to start with
        // "pinned_page" (case-sensitive). This admits variants such as "pinned_page extra", whose
        // remainder is passed to the sidebar service further down.
        if (!type.equalsIgnoreCase("pinned_space")
                && !type.equalsIgnoreCase("pinned_attachment")
                && !type.equalsIgnoreCase("pinned_profile")
                && !type.startsWith("pinned_page")
                && !type.equalsIgnoreCase("external_link")) {

            response.put("message", "'type' is not valid (list of valid type's: \"pinned_attachment\", \"pinned_profile\", \"pinned_page\", \"pinned_space\", \"external_link\")");
            return Response.serverError().entity(response).build();
        }

        // Without a title, an empty string is passed to the service, and external links fall back
        // to the URL as title.
        String title = "";

        if (jsonObject.has("title")) {
            title = jsonObject.getString("title");
        }

        String resourceId = "", url = "";

        // The pinned types resolve a resourceId, and external_link validates a url instead.
        if (type.equalsIgnoreCase("pinned_space")
                || type.equalsIgnoreCase("pinned_attachment")
                || type.equalsIgnoreCase("pinned_profile")
                || type.startsWith("pinned_page")) {

            if (type.equalsIgnoreCase("pinned_profile")) {
                String userName = "";

                // A profile link accepts either a userName or a resourceId; when both are given,
                // userName wins.
                if (!jsonObject.has("resourceId") && !jsonObject.has("userName")) {
                    response.put("message", "field 'resourceId' or 'userName' is required");
                    return Response.serverError().entity(response).build();
                }

                if (jsonObject.has("userName")) {
                    userName = jsonObject.getString("userName");

                    User confluenceUser = toolsHelper.getUserByName(userName);

                    if (confluenceUser == null) {
                        return toolsHelper.userNotFound(userName);
                    }

                    // The profile resource id is the id of the user's personal information entity,
                    // which is created if it does not exist yet.
                    resourceId = personalInformationManager.getOrCreatePersonalInformation(confluenceUser).getIdAsString();
                } else {
                    // resourceId may arrive as a JSON number or a string; numbers are read with
                    // getLong and turned into text, e.g. 12345 becomes "12345", so later code
                    // parses a single format.
                    resourceId = !(jsonObject.get("resourceId") instanceof String) ? jsonObject.getLong("resourceId") + "" : jsonObject.getString("resourceId");
                }
            } else {
                if (!jsonObject.has("resourceId")) {
                    return toolsHelper.fieldRequired("resourceId");
                }

                resourceId = !(jsonObject.get("resourceId") instanceof String) ? jsonObject.getLong("resourceId") + "" : jsonObject.getString("resourceId");
            }
        } else {
            if (!jsonObject.has("url")) {
                return toolsHelper.fieldRequired("url");
            }

            url = jsonObject.getString("url");

            List<String> urls = Arrays.asList("http://", "https://", "mailto:", "skype:", "callto:", "facetime:", "git:", "irc:", "irc6:", "news:", "nntp:", "feed:", "cvs:", "svn:", "mvn:", "ssh:", "itms:", "notes:", "smb:", "hipchat:");
            boolean safeUrl = false;

            // The loop does not stop at the first hit; it only records whether any prefix matched.
            for (String prefixUrl : urls) {
                if (url.startsWith(prefixUrl)) {
                    safeUrl = true;
                }
            }

            if (!safeUrl) {
                response.put(
                        "message",
                        "url is not valid (list of valid URI's: \"http://\", \"https://\", \"mailto:\", \"skype:\", \"callto:\", \"facetime:\", \"git:\", \"irc:\", \"irc6:\", \"news:\", \"nntp:\", \"feed:\", \"cvs:\", \"svn:\", \"mvn:\", \"ssh:\", \"itms:\", \"notes:\", \"smb:\", \"hipchat:\")"
                );

                return Response.serverError().entity(response).build();
            }
        }

        DisplayableSidebarLink sidebarLinkBean = null;

        String message = "", stackTrace = "";

        // Any exception thrown below, including NumberFormatException from Long.parseLong on a
        // non-numeric resourceId, is caught and reported through the null-bean branch after the
        // try.
        try {
            if (type.equalsIgnoreCase("pinned_space")
                    || type.equalsIgnoreCase("pinned_attachment")
                    || type.equalsIgnoreCase("pinned_profile")
                    || type.startsWith("pinned_page")) {

                String finalResourceType = "";

                if (type.equalsIgnoreCase("pinned_attachment")) {
                    finalResourceType = "attachment";

                    // Attachment links are rejected with a 500 and a message when no attachment
                    // has that id.
                    if (attachmentManager.getAttachment(Long.parseLong(resourceId)) == null) {
                        response.put("message", "attachment with id '" + resourceId + "' does not exist");
                        return Response.serverError().entity(response).build();
                    }

                    sidebarLinkBean = sidebarLinkService.create(
                            spaceKey,
                            finalResourceType,
                            Long.parseLong(resourceId),
                            title.equals("") ? "" : title,
                            null
                    );
                } else if (type.equalsIgnoreCase("pinned_profile")) {
                    finalResourceType = "userinfo";

                    // Any failure while creating a profile link is reported as a missing user
                    // profile, whatever its actual cause.
                    try {
                        sidebarLinkBean = sidebarLinkService.create(
                                spaceKey,
                                finalResourceType,
                                Long.parseLong(resourceId),
                                title.equals("") ? "" : title,
                                null
                        );
                    } catch (Exception ex) {
                        response.put("message", "user with profile id '" + resourceId + "' does not exist");
                        return Response.serverError().entity(response).build();
                    }
                } else if (type.equalsIgnoreCase("pinned_space")) {
                    finalResourceType = "space";

                    // For pinned_space the resourceId is the numeric space id, not a space key.
                    Space resourceSpace = toolsHelper.getSpaceFromSpaceDao(Long.parseLong(resourceId));

                    if (resourceSpace == null) return toolsHelper.spaceNotExist(spaceKey);

                    sidebarLinkBean = sidebarLinkService.create(
                            spaceKey,
                            finalResourceType,
                            Long.parseLong(resourceId),
                            title.equals("") ? "" : title,
                            null
                    );
                } else {
                    finalResourceType = "page";

                    // The id is looked up as both a page and a blog post; finding either one is
                    // enough.
                    Page page = toolsHelper.getPageFromPageDao(Long.parseLong(resourceId));
                    BlogPost blogPost = toolsHelper.getBlogPostFromPageDao(Long.parseLong(resourceId));

                    if (page == null && blogPost == null) {
                        response.put("message", "page or blog post with id '" + resourceId + "' does not exist");
                        return Response.serverError().entity(response).build();
                    }

                    // An exact "pinned_page" uses the five-argument create; any longer variant
                    // also passes the remainder after removing "pinned_page", trimmed, e.g.
                    // "pinned_page custom" passes "custom".
                    if (type.equalsIgnoreCase("pinned_page")) {
                        sidebarLinkBean = sidebarLinkService.create(
                                spaceKey,
                                finalResourceType,
                                Long.parseLong(resourceId),
                                title.equals("") ? "" : title,
                                null
                        );
                    } else {
                        sidebarLinkBean = sidebarLinkService.create(
                                spaceKey,
                                finalResourceType,
                                Long.parseLong(resourceId),
                                title.equals("") ? "" : title,
                                null,
                                type.replace("pinned_page", "").trim()
                        );
                    }
                }
            } else {
                // External links call the four-argument create with a null resource type, and the
                // URL stands in for a missing title.
                sidebarLinkBean = sidebarLinkService.create(
                        spaceKey,
                        null,
                        title.equals("") ? url : title,
                        url
                );
            }
        } catch (Exception ex) {
            message = ex.getMessage();
            stackTrace = ExceptionUtils.getStackTrace(ex);
        }

        // A null bean means an exception was caught above, or create returned null; the response
        // then carries the exception message and stack trace, which are empty strings in the
        // second case.
        if (sidebarLinkBean == null) {
            response.put("message", message);
            response.put("stackTrace", stackTrace);

            return Response.serverError().entity(response).build();
        }

        // === GOOD RESPONSE ===
        response.put("message", "shortcut created");
        // The response combines what the service stored (title, id, url) with the request's type
        // and the resourceId string.
        response.put("title", sidebarLinkBean.getTitle());
        response.put("type", type);
        response.put("id", sidebarLinkBean.getId());
        response.put("url", sidebarLinkBean.getUrl());
        response.put("resourceId", resourceId);

        return Response.ok(response).build();
    }

    /**
     * Lists the space's QUICK sidebar links with a 1-based position and works out a resourceId for
     * each one by parsing its URL according to its style class. Confluence administrators and
     * administrators of this space may call it.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/{spaceKey}/shortcuts")
    public Response getShortcuts(@PathParam("spaceKey") String spaceKey,
                                 @Context HttpServletRequest request)
            throws EntityException {

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (null == space) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
            return toolsHelper.permissionViolation();
        }

        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> spaceShortcuts = new ArrayList<>();

        List<DisplayableSidebarLink> sidebarLinkBeanList = sidebarLinkService.getLinksForSpace(SidebarLinkCategory.QUICK, spaceKey, false);
        // The list is reversed in place before numbering, so position 1 goes to the last link the
        // service returned.
        Collections.reverse(sidebarLinkBeanList);

        int position = 1;

        for (DisplayableSidebarLink linkBean : sidebarLinkBeanList) {
            // The style class is compared with the same type names that createShortcut accepts.
            String linkUrl = linkBean.getUrl(),
                    type = linkBean.getStyleClass();

            Map<String, Object> sidebarLinkMap = new HashMap<>();

            sidebarLinkMap.put("title", linkBean.getTitle());
            sidebarLinkMap.put("position", position++);
            sidebarLinkMap.put("type", type);
            sidebarLinkMap.put("id", linkBean.getId());
            sidebarLinkMap.put("url", linkBean.getUrl());

            String pageId = "";

            if (type.equalsIgnoreCase("external_link")) {
                pageId = "";
            } else if (type.equalsIgnoreCase("pinned_attachment")) {
                // For attachments the id is cut from the URL. Example:
                // "...?pageId=100&preview=%2F100%2F200%2Ff.png": the part after "pageId=" up to
                // "&" is "100"; after "preview=" and removal of "%2F100%2F" the text is
                // "200%2Ff.png"; the part before the next "%2F" is "200". The variable pageId ends
                // up holding that attachment id.
                pageId = linkUrl.substring(linkUrl.indexOf("pageId=") + 7);

                if (pageId.contains("&")) {
                    pageId = pageId.substring(0, pageId.indexOf("&"));
                }

                String attachmentId = linkUrl.substring(linkUrl.indexOf("preview=") + 8).replace("%2F" + pageId + "%2F", "");
                pageId = attachmentId.split("%2F")[0];
            } else if (type.equalsIgnoreCase("pinned_profile")) {
                // The user name is the segment between the first and second "~", e.g. ".../~user1"
                // gives "user1"; the resourceId stays empty when no such user exists.
                String userName = linkUrl.split("~")[1];
                User confluenceUser = toolsHelper.getUserByName(userName);

                if (confluenceUser != null) {
                    pageId = personalInformationManager.getOrCreatePersonalInformation(confluenceUser).getIdAsString();
                }
            } else if (type.equalsIgnoreCase("pinned_space")) {
                // The last path segment is taken as the space key, e.g. ".../display/DEV" gives
                // "DEV"; the resourceId is the numeric space id, the same form createShortcut
                // accepts.
                String[] urlPatterns = linkUrl.split("/");
                String spaceKeyFromPattern = urlPatterns[urlPatterns.length - 1];
                Space spaceFromPattern = toolsHelper.getSpaceFromSpaceDao(spaceKeyFromPattern);

                if (spaceFromPattern != null) {
                    pageId = spaceFromPattern.getId() + "";
                }
            } else {
                // With "pageId=" in the URL, everything after it becomes the resourceId. Otherwise
                // the last segment is URL-decoded as the title and the one before it is used as
                // the space key, e.g. ".../DEV/My+Page" gives space "DEV" and title "My Page".
                // When both a page and a blog post are found, the blog post id wins because it is
                // assigned last.
                if (linkUrl.contains("pageId=")) {
                    pageId = linkUrl.substring(linkUrl.indexOf("pageId=") + 7);
                } else {
                    String[] linkUrlSplit = linkUrl.split("/");
                    String pageName = "";
                    // If decoding fails, pageName stays "" and the lookups below run with an empty
                    // title.
                    try {
                        pageName = URLDecoder.decode(linkUrlSplit[(linkUrlSplit.length - 1)], "UTF-8");

                        if (log.isDebugEnabled()) {
                            log.debug("pageName  :" + pageName);
                        }
                    } catch (Exception ex) {
                    }

                    Page page = toolsHelper.getPageFromPageDao(linkUrlSplit[(linkUrlSplit.length - 2)], pageName);
                    BlogPost blogPost = toolsHelper.getBlogPostFromPageDao(linkUrlSplit[(linkUrlSplit.length - 2)], pageName);

                    if (page != null) {
                        pageId = page.getIdAsString();
                    }

                    if (blogPost != null) {
                        pageId = blogPost.getIdAsString();
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("pageId  : " + pageId);
                        log.debug("page    : " + (page != null));
                        log.debug("blogPost: " + (blogPost != null));
                    }
                }
            }

            sidebarLinkMap.put("resourceId", pageId);
            spaceShortcuts.add(sidebarLinkMap);
        }

        response.put("spaceShortcuts", spaceShortcuts);

        return Response.ok(response).build();
    }

    /**
     * Moves the creator of each non-personal space created by the user in the path to the user
     * named in "newCreatorName". The optional spaceKey query parameter is handed to
     * toolsHelper.skipParamSpaceValidation for each space. Only Confluence administrators may call
     * it, and the response lists the changed and skipped space keys.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/changeSpaceCreator/user/{userNameOrKey}")
    public Response changeSpaceCreator(String jsonString,
                                       @PathParam("userNameOrKey") String userNameOrKey,
                                       @QueryParam("spaceKey") String spaceKey) {

        // The path parameter goes through toolsHelper.decodeUrlParam before any lookup.
        userNameOrKey = toolsHelper.decodeUrlParam(userNameOrKey);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        final JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, Object> response = new HashMap<>();

        // org.json's isNull is true for a missing key as well as for JSON null, so an absent, null
        // or empty newCreatorName all lead to fieldRequired.
        final String newCreatorName = jsonObject.isNull("newCreatorName") || jsonObject.getString("newCreatorName").equals("") ? "" : jsonObject.getString("newCreatorName");

        if (newCreatorName.equals(""))
            return toolsHelper.fieldRequired("newCreatorName");
        else {
            ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByName(newCreatorName);

            if (confluenceUser == null) return toolsHelper.userNotFound(newCreatorName);

            // The old user is looked up by name first, then by user key.
            ConfluenceUser oldConfluenceUser = toolsHelper.getConfluenceUserByName(userNameOrKey);

            if (oldConfluenceUser == null) oldConfluenceUser = toolsHelper.getConfluenceUserByKey(userNameOrKey);
            if (oldConfluenceUser == null) return toolsHelper.userNotFound(userNameOrKey);

            if (log.isDebugEnabled()) {
                log.debug("userNameOrKey : " + userNameOrKey);
                log.debug("newCreatorName : " + newCreatorName);
                log.debug("spaceKey : " + spaceKey);
            }

            ArrayList<String> spacesChanged = new ArrayList<>();
            ArrayList<String> spacesSkipped = new ArrayList<>();

            int spaceCount = 0;

            for (Space space : spaceDao.getSpacesCreatedByUser(oldConfluenceUser)) {
                // A space is changed only if it is not personal and passes
                // skipParamSpaceValidation for the spaceKey parameter; every other space goes to
                // the skipped list.
                if (space != null && space.getSpaceType() != SpaceType.PERSONAL && toolsHelper.skipParamSpaceValidation(spaceKey, space)) {
                    space.setCreator(confluenceUser);
                    spaceManager.saveSpace(space);

                    spacesChanged.add(space.getKey());
                    spaceCount++;
                } else {
                    spacesSkipped.add(space.getKey());
                }
            }

            response.put("spacesSipped", spacesSkipped);
            response.put("spacesChanged", spacesChanged);
            // total counts the changed spaces and always equals the size of spacesChanged.
            response.put("total", spaceCount);

            // === GOOD RESPONSE ===
            response.put("message", "success");

            return Response.ok(response).build();
        }
    }

    /**
     * Sets a new creator on one global space. Confluence administrators may always call it; a
     * space administrator may call it unless the "changeSpaceCreatorSpaceKey" feature is disabled
     * for them.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/changeSpaceCreator/space/{spaceKey}")
    public Response changeSpaceCreatorBySpaceKey(String jsonString,
                                                 @PathParam("spaceKey") String spaceKey) {

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        // The body is parsed before the space lookup, so a malformed body fails before an unknown
        // key is reported.
        final JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, Object> response = new HashMap<>();

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        if (!toolsHelper.isConfluenceAdministrator() && (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) || toolsHelper.isDisabledForSpaceAdministrator("changeSpaceCreatorSpaceKey"))) {
            return toolsHelper.permissionViolation();
        }

        // Personal spaces are refused with spaceIsNotGlobal.
        if (space.getSpaceType().equals(SpaceType.PERSONAL)) {
            return toolsHelper.spaceIsNotGlobal(spaceKey);
        }

        final String newCreatorName = jsonObject.isNull("newCreatorName") || jsonObject.getString("newCreatorName").equals("") ? "" : jsonObject.getString("newCreatorName");

        if (newCreatorName.equals(""))
            return toolsHelper.fieldRequired("newCreatorName");
        else {
            ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByName(newCreatorName);

            if (confluenceUser == null) return toolsHelper.userNotFound(newCreatorName);

            if (log.isDebugEnabled()) {
                log.debug("spaceKey : " + spaceKey);
                log.debug("newCreatorName : " + newCreatorName);
            }

            space.setCreator(confluenceUser);
            spaceManager.saveSpace(space);

            // === GOOD RESPONSE ===
            response.put("message", "success");
            return Response.ok(response).build();
        }
    }

    /**
     * Archives or restores the space named by "spaceKey" in the JSON body. The spaceKey query
     * parameter only feeds skipParamSpaceValidation, and a failure there is answered as a
     * permission violation.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/changeSpaceStatus")
    public Response changeSpaceStatus(String jsonString,
                              @QueryParam("spaceKey") String spaceKey) {

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        String spaceKeyFromJson = "", status = "";

        if (!jsonObject.has("spaceKey") || jsonObject.isNull("spaceKey")) {
            return toolsHelper.fieldRequired("spaceKey");
        } else {
            spaceKeyFromJson = jsonObject.getString("spaceKey");
        }

        if (!jsonObject.has("status") || jsonObject.isNull("status")) {
            return toolsHelper.fieldRequired("status");
        } else {
            status = jsonObject.getString("status");
        }

        // Any status other than "archived" or "current" (case-insensitive) gets the same
        // fieldRequired("status") response as a missing one.
        if (!status.equalsIgnoreCase("archived") && !status.equalsIgnoreCase("current")) {
            return toolsHelper.fieldRequired("status");
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKeyFromJson);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKeyFromJson);
        }

        if (!toolsHelper.isConfluenceAdministrator() && (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) || toolsHelper.isDisabledForSpaceAdministrator("changeSpaceStatus"))) {
            return toolsHelper.permissionViolation();
        }

        if (!toolsHelper.skipParamSpaceValidation(spaceKey, space)) return toolsHelper.permissionViolation();

        // The case-insensitive check means "Archived" maps to ARCHIVED and any accepted value
        // other than archived maps to CURRENT.
        space.setSpaceStatus(status.equalsIgnoreCase("archived") ? SpaceStatus.ARCHIVED : SpaceStatus.CURRENT);
        spaceManager.saveSpace(space);

        // === GOOD RESPONSE ===
        Map<String, Object> response = new HashMap<>();
        response.put("message", "space status set to '" + status.toLowerCase() + "'");

        return Response.ok(response).build();
    }

    /**
     * Writes an empty marker for the key-change reindex and returns 200 with no body; a running
     * ChangeSpaceKeyThread keeps going and writes progress again after each page.
     */
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/changeSpaceKey/task/reset")
    public Response changeSpaceKeyTaskReset() {

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        extenderConfiguration.setPluginDataValue(CHANGE_SPACE_KEY, "");
        return Response.ok().build();
    }

    /**
     * Reports the reindex marker to Confluence administrators: "in progress" with the marker text,
     * or "done" with an empty message.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/changeSpaceKey/task")
    public Response checkChangeSpaceKeyTask() {

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        Map<String, Object> response = new HashMap<>();
        Object asyncTask = extenderConfiguration.getPluginDataValue(CHANGE_SPACE_KEY);

        if (asyncTask != null && !asyncTask.toString().isEmpty()) {
            response.put("status", "in progress");
            response.put("message", asyncTask.toString());

            return Response.ok(response).build();
        }

        response.put("status", "done");
        response.put("message", "");

        return Response.ok(response).build();
    }

    /**
     * Renames the key of a global space. The body needs "currentSpaceKey" and "newSpaceKey" and
     * may set "reindexSpace"; the asynchronous query flag decides whether reindexing runs on a
     * thread or inside this request. Only Confluence administrators may call it.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/changeSpaceKey")
    public Response changeSpaceKey(String jsonString,
                                   @QueryParam("spaceKey") String spaceKey,
                                   @QueryParam("asynchronous") boolean asynchronous) {

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        Map<String, Object> response = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        String currentSpaceKey = "", newSpaceKey = "";
        boolean reindexSpace = false;

        try {
            // getString throws when the key is missing or the value is not a string, and both
            // cases are answered as fieldRequired.
            currentSpaceKey = jsonObject.getString("currentSpaceKey");
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("currentSpaceKey is empty");
            }

            return toolsHelper.fieldRequired("currentSpaceKey");
        }

        if (currentSpaceKey == null || currentSpaceKey.equals("")) {
            return toolsHelper.fieldRequired("currentSpaceKey");
        }

        try {
            // A failure here is only logged; the empty check below then answers with
            // fieldRequired.
            newSpaceKey = jsonObject.getString("newSpaceKey");
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("newSpaceKey is empty");
            }
        }

        if (newSpaceKey == null || newSpaceKey.equals("")) {
            return toolsHelper.fieldRequired("newSpaceKey");
        }

        try {
            // reindexSpace stays false when the key is missing or not a boolean.
            reindexSpace = jsonObject.getBoolean("reindexSpace");
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("reindexSpace is set - serror");
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("currentSpaceKey : " + currentSpaceKey);
            log.debug("newSpaceKey : " + newSpaceKey);
            log.debug("reindexSpace : " + reindexSpace);
        }

        Space spaceOld = toolsHelper.getSpaceFromSpaceDao(currentSpaceKey);

        if (spaceOld == null) {
            return toolsHelper.spaceNotExist(currentSpaceKey);
        }

        if (spaceOld.getSpaceType().equals(SpaceType.PERSONAL)) {
            return toolsHelper.spaceIsNotGlobal(currentSpaceKey);
        }

        // The optional spaceKey query parameter can restrict which space may be renamed; a failure
        // is answered as a permission violation.
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, spaceOld)) return toolsHelper.permissionViolation();

        // The new key must be unused and a valid global space key, checked in this order.
        Space spaceNew = toolsHelper.getSpaceFromSpaceDao(newSpaceKey);

        if (spaceNew != null) {
            return toolsHelper.spaceExists(newSpaceKey);
        }

        if (!Space.isValidGlobalSpaceKey(newSpaceKey)) {
            return toolsHelper.invalidSpaceKey(newSpaceKey);
        }

        // refuse the key change while Confluence is re-indexing
        IndexManager indexManager = ContainerManager.getComponent("indexManager", IndexManager.class);

        if (indexManager.isReIndexing()) {
            response.put("message", "Confluence is re-indexing");
            return Response.serverError().entity(response).build();
        }

        // The rename is saved before any reindexing, and the page list below is loaded under the
        // new key, which only resolves after this save.
        spaceOld.setKey(newSpaceKey);
        spaceManager.saveSpace(spaceOld);

        if (reindexSpace) {
            List<Page> pages = pageManager.getPages(toolsHelper.getSpaceFromSpaceDao(newSpaceKey), true);

            // Without the asynchronous flag (false when absent), every page is reindexed before
            // the response is sent.
            if (asynchronous) {
                // The marker is set before the thread starts, so checkChangeSpaceKeyTask already
                // reports the job as in progress.
                extenderConfiguration.setPluginDataValue(CHANGE_SPACE_KEY, "Reindexing space with key '" + newSpaceKey + "' is in progress, wait for it to finish [In progress ...]");

                Thread changeSpaceKeyThread = new ChangeSpaceKeyThread(
                        pages,
                        extenderConfiguration,
                        confluenceIndexer,
                        toolsHelper.getAuthenticatedConfluenceUser(),
                        newSpaceKey
                );

                // A failed reindexing also clears the task marker before the usual handling.
                changeSpaceKeyThread.setUncaughtExceptionHandler((thread, ex) -> {
                    extenderConfiguration.setPluginDataValue(CHANGE_SPACE_KEY, "");
                    // After the marker is cleared, the exception is passed to the thread group,
                    // which applies the JVM's default handling (default handler or printed stack
                    // trace).
                    thread.getThreadGroup().uncaughtException(thread, ex);
                });
                changeSpaceKeyThread.start();
            } else {
                // The synchronous path runs one transaction per page, unlike ChangeSpaceKeyThread,
                // which wraps all pages in a single transaction.
                for (Page page : pages) {
                    TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
                    transactionTemplate.execute(() -> {
                        // rebuild the ancestor chain from the parent before reindexing
                        page.getAncestors().clear();

                        if (page.getParent() != null) {
                            // The ancestors become the parent's ancestors followed by the parent:
                            // a parent P whose ancestors are [R] gives [R, P]. The result
                            // therefore depends on the parent's own ancestor list.
                            page.getAncestors().addAll(page.getParent().getAncestors());
                            page.getAncestors().add(page.getParent());
                        }

                        // Reindexing comes after the ancestor rebuild so the index sees the
                        // rebuilt chain.
                        confluenceIndexer.reIndex(page);
                        return null;
                    });
                }
            }
        }

        // === GOOD RESPONSE ===
        response.put("message", "space key '" + currentSpaceKey + "' changed to '" + newSpaceKey + "'");

        return Response.ok(response).build();
    }

    /**
     * Non-static inner class that rebuilds the ancestor chain of each given page and reindexes it,
     * all inside one transaction callback, and updates the CHANGE_SPACE_KEY marker after every
     * page.
     */
    public class ChangeSpaceKeyThread extends Thread {
        private final ExtenderConfiguration extenderConfiguration;
        private final ConfluenceUser currentUser;
        private final ConfluenceIndexer confluenceIndexer;
        private final String newSpaceKey;
        private List<Page> pages;

        public ChangeSpaceKeyThread(List<Page> pages,
                                    ExtenderConfiguration extenderConfiguration,
                                    ConfluenceIndexer confluenceIndexer,
                                    ConfluenceUser currentUser,
                                    String newSpaceKey) {
            this.pages = pages;
            this.currentUser = currentUser;
            this.extenderConfiguration = extenderConfiguration;
            this.newSpaceKey = newSpaceKey;
            this.confluenceIndexer = confluenceIndexer;
        }

        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("pages: " + pages);
                log.debug("newSpaceKey: " + newSpaceKey);
                log.debug("pages.size(): " + pages.size());
            }

            int total = pages.size();

            // AtomicInteger serves only as a counter the lambda can change; all work happens on
            // this one thread.
            AtomicInteger countIndex = new AtomicInteger();
            TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
            // The whole loop and the final marker reset run in one TransactionTemplate callback.
            transactionTemplate.execute(() -> {
                for (Page page : pages) {
                    countIndex.set(countIndex.get() + 1);

                    page.getAncestors().clear();

                    if (page.getParent() != null) {
                        page.getAncestors().addAll(page.getParent().getAncestors());
                        page.getAncestors().add(page.getParent());
                    }

                    log.warn("[EXTENDER][CSKT][changeSpaceKey] Reindexing space with key '" + newSpaceKey + "' is in progress, wait for it to finish [" + countIndex.get() + " of " + total + "]");

                    confluenceIndexer.reIndex(page);
                    // Progress is written after each reindex, e.g. "[5 of 40]" after the fifth of
                    // forty pages.
                    extenderConfiguration.setPluginDataValue(CHANGE_SPACE_KEY, "Reindexing space with key '" + newSpaceKey + "' is in progress, wait for it to finish [" + countIndex.get() + " of " + total + "]");
                }

                log.warn("[EXTENDER][CSKT][changeSpaceKey] Reindexing space with key '" + newSpaceKey + "' is DONE");
                // Cleared on normal completion; if an exception escapes, the handler installed in
                // changeSpaceKey clears it instead.
                extenderConfiguration.setPluginDataValue(CHANGE_SPACE_KEY, "");

                return null;
            });
        }
    }

    /**
     * Lists spaces page by page for Confluence administrators, with optional creation-date and
     * last-permission-change filters. Dates are parsed with dateFormat (default "yyyy-MM-dd"), and
     * output strings use that format plus " HH:mm:ss". Results come back as a map keyed by space
     * key, or as an array when spacesAsArray is set.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getAllSpaces")
    public Response getAllSpaces(
            @QueryParam("startAt") int startAt,
            @QueryParam("maxResults") int maxResults,
            @QueryParam("creationDateFrom") String creationDateFrom,
            @QueryParam("creationDateTo") String creationDateTo,
            @QueryParam("lastPermissionModificationDateFrom") String lastPermissionModificationDateFrom,
            @QueryParam("lastPermissionModificationDateTo") String lastPermissionModificationDateTo,
            @QueryParam("dateFormat") String dateFormatApi,
            @QueryParam("spaceKey") String spaceKey,
            @QueryParam("spacesAsArray") boolean spacesAsArray) throws ParseException {

        Map<String, Object> response = new HashMap<>();
        Map<String, Object> spaces = new HashMap<>();
        List spacesArray = new ArrayList<>();
        // These default to now, but each one is used only when its check flag is set.
        Date from = new Date(), to = new Date(), lastPermissionModificationFrom = new Date(), lastPermissionModificationTo = new Date();
        boolean checkDateFrom = false,
                checkDateTo = false,
                checkLastPermissionModificationDateFrom = false,
                checkLastPermissionModificationDateTo = false;
        String dateFormat = "", fullDateFormat = "";

        if (dateFormatApi != null && !dateFormatApi.equals("")) {
            dateFormat = dateFormatApi;
            fullDateFormat = dateFormatApi + " HH:mm:ss";
        } else {
            dateFormat = "yyyy-MM-dd";
            fullDateFormat = dateFormat + " HH:mm:ss";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat),
                sdfFull = new SimpleDateFormat(fullDateFormat);

        if (creationDateFrom != null && !creationDateFrom.equals("")) {
            checkDateFrom = true;
            // The date is parsed before the license and permission checks, so text that does not
            // fit the format throws ParseException out of the method. A plain day parses to the
            // start of that day, so with the default format a space created later on the "to" day
            // fails the <= test.
            from = sdf.parse(creationDateFrom);
        }

        if (creationDateTo != null && !creationDateTo.equals("")) {
            checkDateTo = true;
            to = sdf.parse(creationDateTo);
        }

        if (lastPermissionModificationDateFrom != null && !lastPermissionModificationDateFrom.equals("")) {
            checkLastPermissionModificationDateFrom = true;
            lastPermissionModificationFrom = sdf.parse(lastPermissionModificationDateFrom);
        }

        if (lastPermissionModificationDateTo != null && !lastPermissionModificationDateTo.equals("")) {
            checkLastPermissionModificationDateTo = true;
            lastPermissionModificationTo = sdf.parse(lastPermissionModificationDateTo);
        }

        int iterator = 0, total = 0;

        // An absent maxResults arrives as 0 and becomes 100; other values, negative ones included,
        // are kept.
        if (maxResults == 0) {
            maxResults = 100;
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        List<Space> spaceList = toolsHelper.getAllSpacesFromSpaceDao();

        // A spaceKey limits the list to that one space, and an unknown key is answered with
        // spaceNotExist.
        if (spaceKey != null && !spaceKey.equals("")) {
            spaceList = new ArrayList<>();
            Space requestedSpace = toolsHelper.getSpaceFromSpaceDao(spaceKey);
            if (requestedSpace == null) {
                return toolsHelper.spaceNotExist(spaceKey);
            }
            spaceList.add(requestedSpace);
        }

        // The requested permission filter flags are saved here because the loop turns them off for
        // spaces that have no permissions.
        final boolean checkPermissionDateFrom = checkLastPermissionModificationDateFrom, checkPermissionDateTo = checkLastPermissionModificationDateTo;

        for (Space space : spaceList) {
            long lastPermissionModificationLong = -1;
            Date lastPermissionModificationDate = null;
            checkLastPermissionModificationDateFrom = checkPermissionDateFrom;
            checkLastPermissionModificationDateTo = checkPermissionDateTo;

            // The latest permission creation date is found by scanning all of the space's
            // permissions. A space with none drops the permission filters for itself only, so it
            // is judged by the creation filters, or passes when none are set.
            if (checkLastPermissionModificationDateFrom || checkLastPermissionModificationDateTo) {
                for (SpacePermission spacePermission : space.getPermissions()) {
                    Date creationDate = spacePermission.getCreationDate();

                    if (creationDate.getTime() > lastPermissionModificationLong) {
                        lastPermissionModificationLong = creationDate.getTime();
                        lastPermissionModificationDate = creationDate;
                    }
                }

                if (lastPermissionModificationDate == null) {
                    checkLastPermissionModificationDateFrom = false;
                    checkLastPermissionModificationDateTo = false;
                }
            }

            if (spaceValidCondition(
                    space,
                    checkDateFrom,
                    checkDateTo,
                    checkLastPermissionModificationDateFrom,
                    checkLastPermissionModificationDateTo,
                    to,
                    from,
                    lastPermissionModificationDate,
                    lastPermissionModificationTo,
                    lastPermissionModificationFrom
            )) {
                // iterator counts matching spaces, and only matches numbered startAt to
                // startAt+maxResults-1 (0-based) are emitted, e.g. startAt=100, maxResults=50
                // emits matches 100 to 149. total still counts every match.
                if (startAt <= iterator && iterator < (startAt + maxResults)) {
                    String spaceKeyFromSpace = space.getKey();

                    // In map mode an existing entry for the same key is reused and overwritten;
                    // otherwise a new map is created.
                    Map<String, Object> spaceDetails = (Map<String, Object>) (spaces.get(spaceKeyFromSpace) == null ? new HashMap<>() : spaces.get(spaceKeyFromSpace));

                    spaceDetails.put("creationDate", space.getCreationDate());
                    spaceDetails.put("creationDateString", sdfFull.format(space.getCreationDate()));

                    spaceDetails.put("lastModificationDate", space.getLastModificationDate());
                    spaceDetails.put("lastModificationDateString", sdfFull.format(space.getLastModificationDate()));

                    // The last modified page comes from toolsHelper; when there is none, the three
                    // fields are empty strings.
                    Page contentEntityObject = toolsHelper.getLastModifiedFromPageDao(space);

                    if (contentEntityObject != null) {
                        spaceDetails.put("lastContentModificationDate", contentEntityObject.getLastModificationDate());
                        spaceDetails.put("lastContentModificationId", contentEntityObject.getIdAsString());
                        spaceDetails.put("lastContentModificationDateString", sdfFull.format(contentEntityObject.getLastModificationDate()));
                    } else {
                        spaceDetails.put("lastContentModificationDate", "");
                        spaceDetails.put("lastContentModificationId", "");
                        spaceDetails.put("lastContentModificationDateString", "");
                    }

                    // When a permission filter was active, the latest date was already found
                    // above; otherwise it is computed here for the output.
                    if (!checkLastPermissionModificationDateFrom && !checkLastPermissionModificationDateTo) {
                        lastPermissionModificationLong = -1;
                        lastPermissionModificationDate = null;

                        for (SpacePermission spacePermission : space.getPermissions()) {
                            Date creationDate = spacePermission.getCreationDate();

                            if (creationDate.getTime() > lastPermissionModificationLong) {
                                lastPermissionModificationLong = creationDate.getTime();
                                lastPermissionModificationDate = creationDate;
                            }
                        }
                    }

                    if (lastPermissionModificationDate != null) {
                        spaceDetails.put("lastPermissionModificationDate", lastPermissionModificationDate);
                        spaceDetails.put("lastPermissionModificationDateString", sdfFull.format(lastPermissionModificationDate));
                    } else {
                        spaceDetails.put("lastPermissionModificationDate", "");
                        spaceDetails.put("lastPermissionModificationDateString", "");
                    }

                    // Spaces without a creator report "not exist" as creatorName.
                    spaceDetails.put("creatorName", space.getCreator() != null ? space.getCreator().getName() : "not exist");
                    spaceDetails.put("key", space.getKey());
                    spaceDetails.put("id", space.getId());
                    spaceDetails.put("name", space.getName());
                    spaceDetails.put("status", space.isArchived() ? "archived" : "current");

                    if (spacesAsArray) {
                        spacesArray.add(spaceDetails);
                    } else {
                        spaces.put(spaceKeyFromSpace, spaceDetails);
                    }
                }

                iterator++;
                total++;
            }
        }

        response.put("startAt", startAt);
        response.put("maxResults", maxResults);

        if (spacesAsArray) {
            response.put("spaces", spacesArray);
        } else {
            response.put("spaces", spaces);
        }

        response.put("total", total);

        return Response.ok(response).build();
    }

    /**
     * Returns true when no filter is active. Otherwise a space qualifies if the creation filters
     * are set and its creation date lies within the given bounds, inclusive, or if the permission
     * filters are set and its latest permission date lies within theirs. The two groups are joined
     * by OR: with both set, passing either one is enough, e.g. a space inside the creation range
     * but outside the permission range is still listed.
     */
    private boolean spaceValidCondition(
            Space space,
            boolean checkDateFrom,
            boolean checkDateTo,
            boolean checkLastPermissionModificationDateFrom,
            boolean checkLastPermissionModificationDateTo,
            Date to,
            Date from,
            Date lastPermissionModificationDate,
            Date lastPermissionModificationTo,
            Date lastPermissionModificationFrom) {

        return (!checkDateFrom && !checkDateTo && !checkLastPermissionModificationDateFrom && !checkLastPermissionModificationDateTo
                || (checkDateFrom || checkDateTo)
                && (!checkDateFrom && checkDateTo && space.getCreationDate().compareTo(to) <= 0
                || checkDateFrom && !checkDateTo && space.getCreationDate().compareTo(from) >= 0
                || checkDateFrom && space.getCreationDate().compareTo(from) >= 0 && checkDateTo && space.getCreationDate().compareTo(to) <= 0)
                || (checkLastPermissionModificationDateFrom || checkLastPermissionModificationDateTo)
                && (lastPermissionModificationDate != null && !checkLastPermissionModificationDateFrom && checkLastPermissionModificationDateTo && lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0
                || lastPermissionModificationDate != null && checkLastPermissionModificationDateFrom && !checkLastPermissionModificationDateTo && lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0
                || lastPermissionModificationDate != null && checkLastPermissionModificationDateFrom && lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0 && checkLastPermissionModificationDateTo && lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0)
        );
    }

    /**
     * Returns the same details that getAllSpaces builds for one space, to Confluence
     * administrators and administrators of that space; dateFormat only changes the formatted
     * strings.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/getSpace/{spaceKey}")
    public Response getSpace(@PathParam("spaceKey") String spaceKey,
                             @QueryParam("dateFormat") String dateFormatApi) {
        Map<String, Object> response = new HashMap<>();
        // The space is looked up before the license check, so an unknown key yields spaceNotExist
        // first.
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (null == space) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
            return toolsHelper.permissionViolation();
        }

        String fullDateFormat = "";

        if (dateFormatApi != null && !dateFormatApi.equals("")) {
            fullDateFormat = dateFormatApi + " HH:mm:ss";
        } else {
            fullDateFormat = "yyyy-MM-dd HH:mm:ss";
        }

        SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);

        response.put("creationDate", space.getCreationDate());
        response.put("creationDateString", sdfFull.format(space.getCreationDate()));

        response.put("lastModificationDate", space.getLastModificationDate());
        response.put("lastModificationDateString", sdfFull.format(space.getLastModificationDate()));

        ContentEntityObject contentEntityObject = toolsHelper.getLastModifiedFromPageDao(space);

        if (contentEntityObject != null) {
            response.put("lastContentModificationDate", contentEntityObject.getLastModificationDate());
            response.put("lastContentModificationId", contentEntityObject.getIdAsString());
            response.put("lastContentModificationDateString", sdfFull.format(contentEntityObject.getLastModificationDate()));
        } else {
            response.put("lastContentModificationDate", "");
            response.put("lastContentModificationId", "");
            response.put("lastContentModificationDateString", "");
        }

        long lastPermissionModificationLong = -1;
        Date lastPermissionModificationDate = null;

        // The latest permission creation date is found by scanning every permission, and it stays
        // null for a space with no permissions.
        for (SpacePermission spacePermission : space.getPermissions()) {
            Date creationDate = spacePermission.getCreationDate();

            if (creationDate.getTime() > lastPermissionModificationLong) {
                lastPermissionModificationLong = creationDate.getTime();
                lastPermissionModificationDate = creationDate;
            }
        }

        if (lastPermissionModificationDate != null) {
            response.put("lastPermissionModificationDate", lastPermissionModificationDate);
            response.put("lastPermissionModificationDateString", sdfFull.format(lastPermissionModificationDate));
        } else {
            response.put("lastPermissionModificationDate", "");
            response.put("lastPermissionModificationDateString", "");
        }

        response.put("creatorName", space.getCreator() != null ? space.getCreator().getName() : "not exist");
        response.put("key", space.getKey());
        response.put("id", space.getId());
        response.put("name", space.getName());
        response.put("status", space.isArchived() ? "archived" : "current");

        return Response.ok(response).build();
    }
}
