/*
 * Exposes a Confluence space's trash over REST under /trash: one endpoint lists trashed content
 * page by page, and the others restore chosen items, purge chosen items or empty the whole trash.
 * Every endpoint first checks the license through ToolsHelper, then that the space key resolves,
 * then the caller's permissions, and only then calls TrashManager or PageManager. The mutating
 * endpoints also refuse to run in read-only mode. Restore and purge read a JSON body whose
 * "contentId" array lists ids, and act only on ids that resolve to a deleted page or blog post in
 * the path's space. Results are returned as maps with "status" set to "success".
 */
package com.telberia.confluence.plugins.restextender.trash;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.TrashManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/trash")
public class TrashRestApi {
    private static final Logger log = LoggerFactory.getLogger(TrashRestApi.class);

    /**
     * Collaborators set once by the constructor and shared by all endpoints; ToolsHelper supplies
     * the license, read-only, lookup, permission and error-response helpers.
     */
    private final ToolsHelper toolsHelper;
    private final TrashManager trashManager;
    private final PageManager pageManager;

    @Inject
    public TrashRestApi(@ConfluenceImport TrashManager trashManager,
                        @ConfluenceImport PageManager pageManager,
                        ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.trashManager = trashManager;
        this.pageManager = pageManager;
    }

    /**
     * Restores trashed pages and blog posts whose ids appear in the body, and returns the ids it
     * acted on under "restoredContent". An empty array still yields a success response with an
     * empty list.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{spaceKey}/restoreContent")
    public Response restoreContent(final String jsonString, @PathParam(value = "spaceKey") String spaceKey,
                                   @Context HttpServletRequest request) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }


        // Confluence administrators, by flag or by group, skip the space check; anyone else must
        // be a space administrator, and the "trashRestoreContent" feature must not be disabled for
        // space administrators.
        if (!toolsHelper.isConfluenceAdministrator()
                && !toolsHelper.currentUserIsInConfluenceAdministratorGroup()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space)
                    || toolsHelper.isDisabledForSpaceAdministrator("trashRestoreContent")) {
                return toolsHelper.permissionViolation();
            }
        }

        // A body that is not valid JSON makes the JSONObject constructor throw JSONException,
        // which is not caught here.
        JSONObject jsonObject = new JSONObject(jsonString);

        if (!jsonObject.has("contentId")) {
            return toolsHelper.fieldRequired("contentId");
        }

        // getJSONArray throws JSONException when "contentId" holds a scalar, so a single id must
        // still be sent as a one-element array.
        JSONArray contentIds = jsonObject.getJSONArray("contentId");
        ArrayList<Long> restoredArrayList = new ArrayList<>();


        if (contentIds != null) {
            int len = contentIds.length();
            for (int i = 0; i < len; i++) {
                // Entries are compared as text, so both 12345 and "12345" are accepted; entries
                // that isNumeric rejects are skipped without any error or mention in the response.
                if (!toolsHelper.isNumeric(contentIds.get(i).toString())) {
                    continue;
                }

                Long contentId = Long.parseLong(contentIds.get(i).toString());
                // The id is looked up both as a page and as a blog post because the request does
                // not say which kind it names.
                Page page = toolsHelper.getPageFromPageDao(contentId);
                BlogPost blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
                // Ids that are not trashed, or that live in another space, fall through silently,
                // so a caller can only restore content in the space whose admin rights were
                // checked.
                if (
                        ((page != null && page.isDeleted() && page.getSpaceKey().equals(spaceKey))
                                || (blogPost != null && blogPost.isDeleted() && blogPost.getSpaceKey().equals(spaceKey)))
                ) {
                    // The list keeps each id once even when the request repeats it.
                    if (!restoredArrayList.contains(contentId)) {
                        restoredArrayList.add(contentId);
                    }
                    // When both lookups return an object the page takes precedence; otherwise the
                    // blog post, known to be non-null from the condition, is restored.
                    pageManager.restorePage(page != null ? page : blogPost);
                }
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("restoredContent", restoredArrayList);
        return Response.ok(response).build();
    }

    /**
     * Uses the same checks and id filtering as restore, but with the "trashPurgeContent" feature
     * key, and reports the purged ids under "removedContent". As a DELETE request it still reads
     * the JSON body.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{spaceKey}/purgeContent")
    public Response purgeContent(final String jsonString, @PathParam(value = "spaceKey") String spaceKey,
                                   @Context HttpServletRequest request) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }


        if (!toolsHelper.isConfluenceAdministrator()
                && !toolsHelper.currentUserIsInConfluenceAdministratorGroup()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space)
                    || toolsHelper.isDisabledForSpaceAdministrator("trashPurgeContent")) {
                return toolsHelper.permissionViolation();
            }
        }

        JSONObject jsonObject = new JSONObject(jsonString);

        if (!jsonObject.has("contentId")) {
            return toolsHelper.fieldRequired("contentId");
        }

        JSONArray contentIds = jsonObject.getJSONArray("contentId");
        ArrayList<Long> removedArrayList = new ArrayList<>();





        if (contentIds != null) {
            int len = contentIds.length();
            for (int i = 0; i < len; i++) {
                if (!toolsHelper.isNumeric(contentIds.get(i).toString())) {
                    continue;
                }

                Long contentId = Long.parseLong(contentIds.get(i).toString());
                Page page = toolsHelper.getPageFromPageDao(contentId);
                BlogPost blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
                if (
                        ((page != null && page.isDeleted() && page.getSpaceKey().equals(spaceKey))
                                || (blogPost != null && blogPost.isDeleted() && blogPost.getSpaceKey().equals(spaceKey)))
                ) {
                    if (!removedArrayList.contains(contentId)) {
                        removedArrayList.add(contentId);
                    }

                    // Purge is addressed by space key and numeric id, unlike restore, which passes
                    // the loaded entity.
                    trashManager.purge(spaceKey, contentId);
                }

            }
        }


        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("removedContent", removedArrayList);
        return Response.ok(response).build();
    }

    /**
     * Empties the whole trash of the space, needs no request body, and is gated by the
     * "trashPurgeAll" feature key for space administrators.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{spaceKey}/purgeAll")
    public Response purgeAll(@PathParam(value = "spaceKey") String spaceKey,
                             @Context HttpServletRequest request) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }


        if (!toolsHelper.isConfluenceAdministrator()
                && !toolsHelper.currentUserIsInConfluenceAdministratorGroup()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space)
                    || toolsHelper.isDisabledForSpaceAdministrator("trashPurgeAll")) {
                return toolsHelper.permissionViolation();
            }
        }

        trashManager.emptyTrash(space);

        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        return Response.ok(response).build();
    }

    /**
     * Lists one page of trash contents. Since it changes nothing it skips the read-only check, and
     * non-administrators need the SETSPACEPERMISSIONS space permission instead of the
     * space-administrator rule.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{spaceKey}")
    public Response getTrashData(@PathParam(value = "spaceKey") String spaceKey,
                                 @QueryParam(value = "startAt") int startAt,
                                 @QueryParam(value = "maxResults") int maxResults,
                                 @QueryParam(value = "showAttachments") boolean showAttachments,
                                 @QueryParam(value = "dateFormat") String dateFormatApi,
                                 @Context HttpServletRequest request) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);

        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }

        if (!toolsHelper.isConfluenceAdministrator()
                && !toolsHelper.currentUserIsInConfluenceAdministratorGroup()
                && !toolsHelper.getSpacePermissionManager().hasPermission("SETSPACEPERMISSIONS", space, toolsHelper.getAuthenticatedConfluenceUser())) {
            return toolsHelper.permissionViolation();
        }


        Map<String, Object> response = new HashMap<>();

        // Query parameters that are absent bind to 0 for primitive ints, so a missing maxResults
        // becomes 50 and a missing startAt means the start; negative values are not adjusted.
        if (maxResults == 0) {
            maxResults = 50;
        }
        // The upper bound passed here is startAt + maxResults, e.g. startAt 20 with maxResults 50
        // gives 70.
        List<ContentEntityObject> trashObjects = trashManager.getTrashContents(space, startAt, startAt + maxResults);

        if (log.isDebugEnabled()) {
            log.debug("trashObjects startAt = " + startAt);
            log.debug("trashObjects startAt+maxResults = " + (startAt + maxResults));
            log.debug("trashObjects trashObjects = " + trashObjects.size());
        }

        // A caller-supplied pattern only covers the date and gets the time appended, e.g.
        // "dd.MM.yyyy" becomes "dd.MM.yyyy HH:mm:ss". A pattern SimpleDateFormat cannot parse
        // throws IllegalArgumentException from its constructor.
        String fullDateFormat = "";
        if (!(dateFormatApi == null) && !dateFormatApi.equals("")) {
            fullDateFormat = dateFormatApi + " HH:mm:ss";
        } else {
            fullDateFormat = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);



        List<Map<String, Object>> objectInTrash = new ArrayList<>();
        // The counter starts at 1, so at most maxResults entries are emitted even if the manager
        // returns more; with maxResults 50 the loop stops on the 51st item.
        int i = 1;
        for (ContentEntityObject trashObject : trashObjects) {
            if (i > maxResults) break;
            i++;

            Map<String, Object> trashObjectMap = new HashMap<>();
            trashObjectMap.put("title", trashObject.getTitle());
            trashObjectMap.put("contentId", trashObject.getContentId());
            trashObjectMap.put("type", trashObject.getType());
            trashObjectMap.put("creatorName", trashObject.getCreator() != null ? trashObject.getCreator().getName() : "");

            // On Confluence 8.7 or later the "deleted-by" property holds a user key, which is
            // resolved to a username; an absent key or an unknown user gives "". Older versions
            // omit deletedByName entirely.
            if (toolsHelper.confluenceVersionIsGreaterThanOrEqualTo(8,7)) {
                String deletedByKey = trashObject.getProperties().getStringProperty("deleted-by");

                String deletedByName = "";
                if (deletedByKey != null && !deletedByKey.isEmpty()) {
                    ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByKey(deletedByKey);
                    if (confluenceUser != null) {
                        deletedByName = confluenceUser.getName();
                    }
                }
                trashObjectMap.put("deletedByName", deletedByName);
            }

            // On 7.14 or later the "trash-date" property is read, with -1 marking a missing or
            // unreadable value; both trashDate and trashDateString are then "".
            // SimpleDateFormat.format treats the Long as milliseconds since the epoch.
            if (toolsHelper.confluenceVersionIsGreaterThanOrEqualTo(7,14)) {
                Long trashDate = -1L;
                try {
                    trashDate = trashObject.getProperties().getLongProperty("trash-date", -1L);
                } catch (Exception ignored) {}
                try {
                    trashObjectMap.put("trashDate", (trashDate == -1) ? "" : trashDate);
                }catch (Exception e){
                    trashObjectMap.put("trashDate", "");
                }
                try {
                    trashObjectMap.put("trashDateString", (trashDate == -1) ? "" : sdfFull.format(trashDate));
                }catch (Exception e){
                    trashObjectMap.put("trashDateString", "");
                }
            }

            List<Map<String, Object>> attachments = new ArrayList<>();
            List<Attachment> attachmentsInTrashObject =  trashObject.getAttachments();
            trashObjectMap.put("type", trashObject.getType());

            // The showAttachments flag defaults to false when absent, and then neither
            // totalAttachments nor attachments appears in the entry.
            if (showAttachments) {
                trashObjectMap.put("totalAttachments", attachmentsInTrashObject.size());
                for (Attachment attachment: attachmentsInTrashObject){
                    Map<String, Object> attachmentMap = new HashMap<>();
                    attachmentMap.put("fileName", attachment.getFileName());
                    attachmentMap.put("version", attachment.getVersion());
                    attachmentMap.put("comment", attachment.getVersionComment() == null ? "" : attachment.getVersionComment());
                    attachmentMap.put("fileSize", attachment.getFileSize());
                    // A missing attachment creator is reported as "unknown user", while a missing
                    // content creator above gives "". A null creation date yields a null
                    // creationDateString.
                    attachmentMap.put("creatorName", attachment.getCreator() != null ? attachment.getCreator().getName() : "unknown user");
                    attachmentMap.put("creationDate", attachment.getCreationDate());
                    attachmentMap.put("creationDateString", attachment.getCreationDate() == null ? null : sdfFull.format(attachment.getCreationDate()));
                    attachmentMap.put("fileSizeNice", attachment.getNiceFileSize());
                    attachments.add(attachmentMap);
                }
                trashObjectMap.put("attachments", attachments);
            }

            objectInTrash.add(trashObjectMap);
        }

        // The total comes from a second fetch bounded at 1000000 that ignores startAt, so clients
        // can page through the results; totalWithAttachments is taken directly from
        // getNumberOfItemsInTrash.
        response.put("total", trashManager.getTrashContents(space, 0, 1000000).size());
        response.put("totalWithAttachments", trashManager.getNumberOfItemsInTrash(space));
        // The effective maxResults is echoed back, so a request that omits it reports 50.
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);
        response.put("trash", objectInTrash);
        return Response.ok(response).build();
    }
}
