/*
 * Exposes REST endpoints under /content that read and change Confluence pages, blog posts,
 * attachments and per-space content-tool settings. Most endpoints run the same sequence through
 * ToolsHelper: check the license, refuse writes in read-only mode, resolve the target (a page
 * first, then a blog post, or an attachment), check administrator, space-administrator or content
 * permissions, validate the optional spaceKey parameter, and only then act through the Confluence
 * managers. Body edits run inside a TransactionTemplate and save a new version, while creator
 * changes save the entity directly. Results are maps that the JAX-RS layer serialises as JSON, and
 * failures use the prebuilt responses of ToolsHelper.
 */
package com.telberia.confluence.plugins.restextender.content;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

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
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/content")
public class ContentRestApi {
    private static final Logger log = LoggerFactory.getLogger(ContentRestApi.class);
    /**
     * Confluence managers from the constructor: pageManager does saves and moves,
     * permissionManager the VIEW, EDIT and SET_PERMISSIONS checks, attachmentManager attachment
     * lookups and removals, and contentPermissionManager the content-level restriction checks.
     */
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final AttachmentManager attachmentManager;
    private final ContentPermissionManager contentPermissionManager;
    /**
     * Shared helper that every endpoint calls for license and read-only checks, user, space and
     * content lookups, admin checks, settings storage and the prebuilt error responses.
     */
    private ToolsHelper toolsHelper;

    /**
     * Receives four components imported from Confluence plus the plugin's ToolsHelper and only
     * stores them, so every lookup happens per request.
     */
    @Inject
    public ContentRestApi(@ConfluenceImport PageManager pageManager,
                          @ConfluenceImport PermissionManager permissionManager,
                          @ConfluenceImport AttachmentManager attachmentManager,
                          @ConfluenceImport ContentPermissionManager contentPermissionManager, ToolsHelper toolsHelper) {
        this.pageManager = pageManager;
        this.toolsHelper = toolsHelper;
        this.permissionManager = permissionManager;
        this.contentPermissionManager = contentPermissionManager;
        this.attachmentManager = attachmentManager;
    }

    /**
     * Returns the three content-tool flags of a space, and only to Confluence administrators and
     * administrators of that space. An unknown spaceId gets the space-not-exist response before
     * any permission check runs.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tools/space/{spaceId}")
    public Response getSpaceContentTools(@PathParam("spaceId") long spaceId) {

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceId);
        if (space == null) {
            return toolsHelper.spaceNotExist(spaceId+"");
        }
        // The double negation reduces to "Confluence administrator or space administrator". Anyone
        // else falls through to the permission violation below.
        if (!(!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space))) {

            return getSpaceContentToolsResponse(spaceId);
        }
        return toolsHelper.permissionViolation();

    }

    /**
     * Returns the same flags as the space endpoint, but the space is found through a page or blog
     * post id and the gate is content-level View permission rather than admin rights. Any viewer
     * of the content can therefore read its space's settings.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tools/content/{contentId}")
    public Response getSpaceContentToolsByContentId(@PathParam("contentId") long contentId) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Page page = null;
        BlogPost blogPost = null;
        // The id is tried as a page first and only then as a blog post, so at most one of the two
        // variables ends up set.
        if (toolsHelper.getPageFromPageDao(contentId) != null) {
            page = toolsHelper.getPageFromPageDao(contentId);
        } else {
            blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
        }

        // The check uses whichever of the two was found. "View" is the content-permission type
        // name that the manager expects.
        if (!contentPermissionManager.hasContentLevelPermission(toolsHelper.getAuthenticatedConfluenceUser(), "View", page != null ? page : blogPost)) {
            return toolsHelper.permissionViolation();
        }
        // The lookups run again here to pick the branch. The space id comes from the found content
        // and is passed to the shared builder, which loads the space again.
        if (toolsHelper.getPageFromPageDao(contentId) != null) {
            return getSpaceContentToolsResponse(page.getSpace().getId());
        } else if (toolsHelper.getBlogPostFromPageDao(contentId) !=null) {
            return getSpaceContentToolsResponse(blogPost.getSpace().getId());
        }
        // Reached only when the second round of lookups finds neither a page nor a blog post for
        // the id.
        return toolsHelper.contentIdNotExist(contentId);
    }

    /**
     * Builds the flag map for a space id. Each flag is read as a string from ToolsHelper storage
     * and counts as enabled unless a value other than empty or "true" is stored, so an unset
     * setting reads as enabled. The "deletingComments" option that the setter accepts is not part
     * of this map.
     */
    private Response getSpaceContentToolsResponse(long spaceId) {

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceId);
        if (space == null) {
            return toolsHelper.spaceNotExist(spaceId+"");
        }
        Map<String, Object> response = new HashMap<>();
        String value = toolsHelper.getSpaceContentTools("singleClickToCopyHeadingLinks", spaceId + "");
        // Worked values: null gives true, "" gives true, "true" gives true, "false" gives false,
        // and "TRUE" gives false because equals is case-sensitive.
        response.put("singleClickToCopyHeadingLinks", value == null || value.equals("") || value.equals("true"));
        value = toolsHelper.getSpaceContentTools("editingComments", spaceId + "");
        response.put("editingComments", value == null || value.equals("") || value.equals("true"));
        value = toolsHelper.getSpaceContentTools("editingInlineComments", spaceId + "");
        response.put("editingInlineComments", value == null || value.equals("") || value.equals("true"));
        return Response.ok(response).build();
    }

    @ReadOnlyAccessAllowed
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tools/space/{spaceId}/{option}/{value}")
    public Response setSpaceContentTools(@PathParam("spaceId") long spaceId,
                                          @PathParam("option") String option,
                                          @PathParam("value") boolean value)
    {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceId);
        if (space == null) {
            return toolsHelper.spaceNotExist(spaceId+"");
        }
        if (toolsHelper.isConfluenceAdministrator() || toolsHelper.isCurrentUserIsSpaceAdministrator(space))
        {
            // Only these four option names are stored. Any other name is ignored, and the call
            // still answers 200 OK with an empty body.
            if (
                    option.equals("singleClickToCopyHeadingLinks") ||
                            option.equals("editingComments") ||
                            option.equals("editingInlineComments") ||
                            option.equals("deletingComments")) {


                // The space id and the flag are both stored as strings. For example, spaceId 98306
                // with value false becomes "98306" and "false", which is the form
                // getSpaceContentToolsResponse compares against.
                toolsHelper.setSpaceContentTools(option, spaceId + "", value + "");


            }
            return Response.ok().build();

        } else {
            return toolsHelper.permissionViolation();
        }
    }

    /**
     * Returns metadata for a page or blog post, plus the newest creation time among its View and
     * Edit restriction sets. Only Confluence administrators and administrators of the content's
     * space may call it. The optional dateFormat query parameter supplies the date part of the
     * pattern used for every *String field.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{contentId}")
    public Response getContentDetails(@PathParam("contentId") long contentId,
                                          @QueryParam("dateFormat") String dateFormatApi) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Page page = null;
        BlogPost blogPost = null;

        // A missing id is rejected here, before the permission check, so both later uses of "page
        // or blogPost" always have a non-null target.
        if (toolsHelper.getPageFromPageDao(contentId) != null) {
            page = toolsHelper.getPageFromPageDao(contentId);
        } else if (toolsHelper.getBlogPostFromPageDao(contentId) != null) {
            blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
        } else {
            return toolsHelper.contentIdNotExist(contentId);
        }

        if (toolsHelper.isConfluenceAdministrator() || toolsHelper.isCurrentUserIsSpaceAdministrator((page != null ? page : blogPost).getSpace())) {
            Map<String, Object> response = new HashMap<>();
            List<ContentPermissionSet> allPermissionsList = new ArrayList<>();
            // View and Edit restriction sets go into one list only so that the newest creation
            // date across both kinds can be found.
            allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(page != null ? page : blogPost, "View"));
            allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(page != null ? page : blogPost, "Edit"));
            // Starting the maximum at -1 lets the first set with a non-negative timestamp win, and
            // a later set replaces it only when strictly newer. For example, sets created at 1000
            // ms and 5000 ms give 5000. With no sets, the date stays null.
            long lastPermissionModificationLong = -1;
            Date lastPermissionModificationDate = null;
            for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
                Date creationDate = contentPermissionSet.getCreationDate();
                if (creationDate.getTime() > lastPermissionModificationLong) {
                    lastPermissionModificationLong = creationDate.getTime();
                    lastPermissionModificationDate = creationDate;
                }
            }

            // A missing or empty dateFormat falls back to "yyyy-MM-dd HH:mm:ss". Otherwise the
            // time part is always appended, so "dd.MM.yyyy" becomes "dd.MM.yyyy HH:mm:ss". A
            // pattern that SimpleDateFormat rejects throws IllegalArgumentException when the
            // formatter is built.
            String fullDateFormat = "";
            if (dateFormatApi == null || dateFormatApi.equals("")) {
                fullDateFormat = "yyyy-MM-dd HH:mm:ss";
            } else {
                fullDateFormat = dateFormatApi + " HH:mm:ss";
            }
            SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);

            // With no restrictions, both fields are set to empty strings rather than left out, so
            // clients always find the keys.
            if (lastPermissionModificationDate != null) {
                response.put("lastPermissionModificationDate", lastPermissionModificationDate);
                response.put("lastPermissionModificationDateString", sdfFull.format(lastPermissionModificationDate));
            } else {
                response.put("lastPermissionModificationDate", "");
                response.put("lastPermissionModificationDateString", "");

            }

            // Only pages carry hierarchy data (children, parent, position), and blog posts get the
            // remaining keys. Creator and modifier names fall back to "not exist" when the user
            // reference is null.
            if (page != null) {
                response.put("hasChildren", !page.getChildren().isEmpty());
                response.put("hasParent", page.getParent() != null);
                response.put("position", page.getPosition());
                response.put("id", page.getContentId().asLong());
                response.put("name", page.getNameForComparison());
                response.put("version", page.getVersion());
                response.put("type", page.getType());
                response.put("status", page.getContentStatus());
                response.put("spaceKey", page.getSpaceKey());
                response.put("spaceName", page.getSpace().getName());
                response.put("creationDate", page.getCreationDate());
                response.put("creationDateString", sdfFull.format(page.getCreationDate()));
                response.put("creatorName", page.getCreator() != null ? page.getCreator().getName() : "not exist");
                response.put("lastModificationDate", page.getLastModificationDate());
                response.put("lastModificationDateString", sdfFull.format(page.getLastModificationDate()));
                response.put("lastModifierName", page.getLastModifier() != null ? page.getLastModifier().getName() : "not exist");
                response.put("hasComments", !page.getComments().isEmpty());
                response.put("hasLabels", !page.getLabels().isEmpty());
            } else {
                response.put("id", blogPost.getContentId().asLong());
                response.put("name", blogPost.getNameForComparison());
                response.put("version", blogPost.getVersion());
                response.put("type", blogPost.getType());
                response.put("status", blogPost.getContentStatus());
                response.put("spaceKey", blogPost.getSpaceKey());
                response.put("spaceName", blogPost.getSpace().getName());
                response.put("creationDate", blogPost.getCreationDate());
                response.put("creationDateString", sdfFull.format(blogPost.getCreationDate()));
                response.put("creatorName", blogPost.getCreator() != null ? blogPost.getCreator().getName() : "not exist");
                response.put("lastModificationDate", blogPost.getLastModificationDate());
                response.put("lastModificationDateString", sdfFull.format(blogPost.getLastModificationDate()));
                response.put("lastModifierName", blogPost.getLastModifier() != null ? blogPost.getLastModifier().getName() : "not exist");
                response.put("hasComments", !blogPost.getComments().isEmpty());
                response.put("hasLabels", !blogPost.getLabels().isEmpty());

            }

            return Response.ok(response).build();
        } else {
            return toolsHelper.permissionViolation();
        }
    }

    /**
     * Puts the raw "text" value in front of the stored body of a page or blog post and saves the
     * result as a new version. The text is joined unchanged, so it must already be storage markup.
     * For example, body "<p>a</p>" with text "<p>b</p>" becomes "<p>b</p><p>a</p>".
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{contentId}/prepend")
    public Response prepend(String jsonString,
                            @PathParam("contentId") long contentId,
                            @QueryParam("spaceKey") String spaceKey)
    {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        // Body-changing endpoints refuse to run while Confluence is in read-only mode, before any
        // content lookup.
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Page  page = null;
        BlogPost blogPost = null;
        Space space = null;
        if (toolsHelper.getPageFromPageDao(contentId) != null) {
            page = toolsHelper.getPageFromPageDao(contentId);
            space = page.getSpace();
        } else if (toolsHelper.getBlogPostFromPageDao(contentId) !=null) {
            blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
            space = blogPost.getSpace();
        } else {
            return toolsHelper.contentIdNotExist(contentId);
        }
        // Confluence administrators always pass. Space administrators pass only while ToolsHelper
        // does not report the "contentPrepend" feature as disabled for them.
        if (toolsHelper.isConfluenceAdministrator() || (toolsHelper.isCurrentUserIsSpaceAdministrator(space) && !toolsHelper.isDisabledForSpaceAdministrator("contentPrepend"))) {
            // The request body must be a JSON object; malformed JSON makes the org.json
            // constructor throw JSONException instead of returning a prepared error response.
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.has("text")) {
                return toolsHelper.fieldRequired("text");
            }
            String text = jsonObject.getString("text");

            // The spaceKey check is passed the space of the page or blog post.
            if (!toolsHelper.skipParamSpaceValidation(spaceKey, space)) {
                return toolsHelper.permissionViolation();
            }
            // The TransactionTemplate is fetched through SAL's ComponentLocator on every call
            // rather than injected.
            TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
            if (page != null) {
                // The page is read again inside the transaction, so the new body is built from the
                // body read in that same transaction. saveNewVersion applies the change through
                // its modifier callback, which keeps the previous body as an older version.
                transactionTemplate.execute(() -> {

                    Page pageToChange = toolsHelper.getPageFromPageDao(contentId);
                    String newBody = text + pageToChange.getEntity().getBodyAsString();
                    pageManager.saveNewVersion(pageToChange, pageToModify -> pageToModify.getEntity().setBodyAsString(newBody));
                    return null;
                });
            } else {

                transactionTemplate.execute(() -> {
                    BlogPost blogPostToChange = toolsHelper.getBlogPostFromPageDao(contentId);
                    String newBody =  text + blogPostToChange.getEntity().getBodyAsString();
                    pageManager.saveNewVersion(blogPostToChange, pageToModify -> pageToModify.getEntity().setBodyAsString(newBody));
                    return null;
                });
            }


            // The response only confirms completion. It carries neither the new body nor the
            // version number.
            Map<String, Object> response = new HashMap<>();
            response.put("status", "done");
            return Response.ok(response).build();
        } else {
            return toolsHelper.permissionViolation();
        }
    }

    /**
     * Works like prepend but adds the text after the existing body, so "<p>a</p>" plus "<p>b</p>"
     * becomes "<p>a</p><p>b</p>". Space administrators are gated by the "contentAppend" switch
     * instead.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{contentId}/append")
    public Response append(String jsonString,
                           @PathParam("contentId") long contentId,
                           @QueryParam("spaceKey") String spaceKey
    ) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Page  page = null;
        BlogPost blogPost = null;
        Space space = null;
        if (toolsHelper.getPageFromPageDao(contentId) != null) {
            page = toolsHelper.getPageFromPageDao(contentId);
            space = page.getSpace();
        } else if (toolsHelper.getBlogPostFromPageDao(contentId) !=null) {
            blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
            space = blogPost.getSpace();
        } else {
            return toolsHelper.contentIdNotExist(contentId);
        }
        if (toolsHelper.isConfluenceAdministrator() || (toolsHelper.isCurrentUserIsSpaceAdministrator(space) && !toolsHelper.isDisabledForSpaceAdministrator("contentAppend"))) {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.has("text")) {
                return toolsHelper.fieldRequired("text");
            }
            String text = jsonObject.getString("text");

            // The optional spaceKey is checked against the content's space only after the body is
            // parsed, so a missing "text" field is reported before a space mismatch.
            if (!toolsHelper.skipParamSpaceValidation(spaceKey, space)) {
                return toolsHelper.permissionViolation();
            }
            TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
            if (page != null) {


                transactionTemplate.execute(() -> {
                    Page pageToChange = toolsHelper.getPageFromPageDao(contentId);
                    String newBody = pageToChange.getEntity().getBodyAsString() + text;
                    pageManager.saveNewVersion(pageToChange, pageToModify -> pageToModify.getEntity().setBodyAsString(newBody));
                    return null;

                });
            } else {
                transactionTemplate.execute(() -> {
                    BlogPost blogPostToChange = toolsHelper.getBlogPostFromPageDao(contentId);
                    String newBody = blogPostToChange.getEntity().getBodyAsString() + text;
                    pageManager.saveNewVersion(blogPostToChange, pageToModify -> pageToModify.getEntity().setBodyAsString(newBody));
                    return null;

                });
            }

            Map<String, Object> response = new HashMap<>();
            response.put("status", "done");
            return Response.ok(response).build();
        } else {
            return toolsHelper.permissionViolation();
        }
    }

    /**
     * Replaces every occurrence of "find" with "replace" in the stored body and reports how many
     * matches the original body had. Both fields are required, and "ignoreCase" defaults to false.
     * Matching works on the raw storage markup, so text inside tags and attributes is matched too.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{contentId}/replaceAll")
    public Response replaceAll(String jsonString,
                           @PathParam("contentId") long contentId,
                           @QueryParam("spaceKey") String spaceKey
    ) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Page  page = null;
        BlogPost blogPost = null;
        Space space = null;
        if (toolsHelper.getPageFromPageDao(contentId) != null) {
            page = toolsHelper.getPageFromPageDao(contentId);
            space = page.getSpace();
        } else if (toolsHelper.getBlogPostFromPageDao(contentId) !=null) {
            blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
            space = blogPost.getSpace();
        } else {
            return toolsHelper.contentIdNotExist(contentId);
        }
        if (toolsHelper.isConfluenceAdministrator() || (toolsHelper.isCurrentUserIsSpaceAdministrator(space) && !toolsHelper.isDisabledForSpaceAdministrator("contentReplaceAll"))) {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The count is set inside the transaction lambda, which can only capture effectively
            // final locals. A final AtomicInteger holder lets the lambda hand the value back.
            AtomicInteger numberOfReplacements = new AtomicInteger();
            boolean ignoreCase;
            // "find" is checked before "replace", so a body that lacks both reports only "find".
            if (!jsonObject.has("find")) {
                return toolsHelper.fieldRequired("find");
            }
            if (!jsonObject.has("replace")) {
                return toolsHelper.fieldRequired("replace");
            }

            if (jsonObject.has("ignoreCase")) {
                ignoreCase = jsonObject.getBoolean("ignoreCase");
            } else {
                ignoreCase = false;
            }


            String find = jsonObject.getString("find");
            String replace = jsonObject.getString("replace");

            if (!toolsHelper.skipParamSpaceValidation(spaceKey, space)) {
                return toolsHelper.permissionViolation();
            }
            TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
            if (page != null) {


                transactionTemplate.execute(() -> {
                    Page pageToChange = toolsHelper.getPageFromPageDao(contentId);
                    String body = pageToChange.getEntity().getBodyAsString();
                    String newBody;
                    // Case-insensitive mode swaps matches with StringUtils.replaceIgnoreCase and
                    // counts on lower-cased copies, so body "Foo foo FOO" with find "foo" counts
                    // 3. Case-sensitive mode uses String.replace and countMatches on the raw body
                    // and counts 1 for the same input. Both count non-overlapping matches left to
                    // right, like the replacement itself.
                    if (ignoreCase) {
                        newBody = StringUtils.replaceIgnoreCase(body, find, replace);
                        numberOfReplacements.set(StringUtils.countMatches(body.toLowerCase(), find.toLowerCase()));
                    } else {
                        newBody = body.replace(find, replace);
                        numberOfReplacements.set(StringUtils.countMatches(body, find));
                    }


                    // A new version is saved whether or not any match was found.
                    pageManager.saveNewVersion(pageToChange, pageToModify -> pageToModify.getEntity().setBodyAsString(newBody));
                    return null;
                });
            } else {
                transactionTemplate.execute(() -> {
                    BlogPost blogPostToChange = toolsHelper.getBlogPostFromPageDao(contentId);
                    String body = blogPostToChange.getEntity().getBodyAsString();
                    String newBody;
                    if (ignoreCase) {
                        newBody = StringUtils.replaceIgnoreCase(body, find, replace);
                        numberOfReplacements.set(StringUtils.countMatches(body.toLowerCase(), find.toLowerCase()));
                    } else {
                        newBody = body.replace(find, replace);
                        numberOfReplacements.set(StringUtils.countMatches(body, find));
                    }
                    pageManager.saveNewVersion(blogPostToChange, pageToModify -> pageToModify.getEntity().setBodyAsString(newBody));
                    return null;

                });
            }

            Map<String, Object> response = new HashMap<>();
            response.put("status", "done");
            // The AtomicInteger holder itself goes into the map. Its value was set inside the
            // transaction, which has finished by this point.
            response.put("numberOfReplacements", numberOfReplacements);
            response.put("ignoreCase", ignoreCase);
            return Response.ok(response).build();
        } else {
            return toolsHelper.permissionViolation();
        }
    }

    /**
     * Lists the versions of an attachment one page at a time. Callers outside the Confluence
     * administrator group need VIEW on the attachment's container. Here spaceKey is validated
     * against the space key string, whereas the content endpoints pass a space or content object.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/attachment/{attachmentId}/versions")
    public Response getAttachmentVersions(@PathParam("attachmentId") long attachmentId,
                                          @QueryParam("startAt") int startAt,
                                          @QueryParam("maxResults") int maxResults,
                                          @QueryParam("spaceKey") String spaceKey)
    {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Attachment attachment = attachmentManager.getAttachment(attachmentId);
        if (attachment == null) {
            return toolsHelper.attachmentIdNotExist(attachmentId);
        }
        if (!toolsHelper.currentUserIsInConfluenceAdministratorGroup()) {
            if (!permissionManager.hasPermission(toolsHelper.getAuthenticatedConfluenceUser(), Permission.VIEW, attachment.getContainer())) {
                return toolsHelper.permissionViolation();
            }
        }
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, attachment.getSpace().getKey())) {
            return toolsHelper.permissionViolation();
        }
        Map<String, Object> response = new HashMap<>();
        List<Attachment> attachmentVersions = attachmentManager.getAllVersions(attachment);
        List<Map<String, Object>> attachmentVersionsList = new ArrayList<>();
        response.put("fileExtension", attachment.getFileExtension());
        response.put("name", attachment.getFileName());
        response.put("id", attachment.getId());
        int iterator = 0;
        // A missing query parameter arrives as 0 for the int parameters, so an absent or zero
        // maxResults becomes 10. The adjusted value is echoed back in the response.
        if (maxResults == 0) {
            maxResults = 10;
        }
        // iterator counts every version, but only indices in [startAt, startAt + maxResults) are
        // copied. For example, with 25 versions, startAt 20 and maxResults 0, indices 20 to 24 are
        // returned and total is 25. A negative startAt shifts the window: -5 with 10 gives indices
        // 0 to 4.
        for (Attachment attachmentVersion: attachmentVersions) {
            if (startAt <= iterator && iterator < startAt+maxResults) {
                Map<String, Object> attachmentMap = new HashMap<>();
                // The file name is taken from the attachment that was looked up, not from each
                // version, so every entry carries the same name.
                attachmentMap.put("fileName", attachment.getFileName());
                attachmentMap.put("version", attachmentVersion.getVersion());
                attachmentMap.put("comment", attachmentVersion.getVersionComment() == null ? "" : attachmentVersion.getVersionComment());
                attachmentMap.put("fileSize", attachmentVersion.getFileSize());
                attachmentMap.put("creatorName", attachmentVersion.getCreator()!=null?attachmentVersion.getCreator().getName():"unknown user");
                attachmentMap.put("creationDate", attachmentVersion.getCreationDate());
                attachmentMap.put("fileSizeNice", attachmentVersion.getNiceFileSize());
                attachmentVersionsList.add(attachmentMap);
            }
            iterator++;
        }
        // total counts all versions, not just the returned window, so a client can work out how
        // many pages remain.
        response.put("total", attachmentVersions.size());
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);
        response.put("versions", attachmentVersionsList);
        return Response.ok(response).build();
    }

    /**
     * Removes an attachment together with all its versions. Callers outside the Confluence
     * administrator group need content-level Edit on the container and the REMOVEATTACHMENT space
     * permission.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/attachment/{attachmentId}/delete")
    public Response deleteAttachmentAllVersion(@PathParam("attachmentId") long attachmentId,
                                               @QueryParam("muteNotification") boolean muteNotification,
                                               @QueryParam("spaceKey") String spaceKey) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Attachment attachment = attachmentManager.getAttachment(attachmentId);
        if (attachment == null) {
            return toolsHelper.attachmentIdNotExist(attachmentId);
        }
        if (!toolsHelper.currentUserIsInConfluenceAdministratorGroup()) {
            if (!contentPermissionManager.hasContentLevelPermission(toolsHelper.getAuthenticatedConfluenceUser(), "Edit", attachment.getContainer()) || !toolsHelper.getSpacePermissionManager().hasPermission("REMOVEATTACHMENT", attachment.getSpace(), toolsHelper.getAuthenticatedConfluenceUser())) {
                return toolsHelper.permissionViolation();
            }
        }
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, attachment.getSpace().getKey())) {
            return toolsHelper.permissionViolation();
        }
        Map<String, Object> response = new HashMap<>();
        // The message is built from the file name before the removal call.
        response.put("message", "Attachment '" + attachment.getFileName() + "' deleted.");
        // Notifications are muted only for a Confluence administrator who also sends
        // muteNotification=true; for anyone else the flag is ignored and the normal removal runs.
        // This check uses isConfluenceAdministrator, while the permission bypass above uses
        // currentUserIsInConfluenceAdministratorGroup.
        if (toolsHelper.isConfluenceAdministrator() && muteNotification) {
            attachmentManager.removeAttachmentWithoutNotifications(attachment);
        } else {
            attachmentManager.removeAttachmentFromServer(attachment);
        }
        response.put("status", "done");
        return Response.ok(response).build();
    }

    /**
     * Removes one version of an attachment. Outside the Confluence administrator group, the caller
     * must be able to view the container and administer its space, and the
     * "attachmentDeleteVersionId" switch must not be disabled for space administrators.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/attachment/{attachmentId}/delete/{versionId}")
    public Response deleteAttachmentVersion(@PathParam("attachmentId") long attachmentId,
                                            @PathParam("versionId") long versionId,
                                            @QueryParam("spaceKey") String spaceKey)
    {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Attachment attachment = attachmentManager.getAttachment(attachmentId);
        if (attachment == null) {
            return toolsHelper.attachmentIdNotExist(attachmentId);
        }
        if (!toolsHelper.currentUserIsInConfluenceAdministratorGroup()) {
            if (!contentPermissionManager.hasContentLevelPermission(toolsHelper.getAuthenticatedConfluenceUser(), "View", attachment.getContainer()) || !toolsHelper.isCurrentUserIsSpaceAdministrator(attachment.getSpace()) || toolsHelper.isDisabledForSpaceAdministrator("attachmentDeleteVersionId")) {
                return toolsHelper.permissionViolation();
            }
        }
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, attachment.getSpace().getKey())) {
            return toolsHelper.permissionViolation();
        }
        Attachment attachmentToDelete = null;
        List<Attachment> attachmentVersions = attachmentManager.getAllVersions(attachment);
        // Linear search over all versions by version number, where the first match wins.
        for (Attachment findAttachmentToDelete: attachmentVersions) {
            if (findAttachmentToDelete.getVersion()==versionId) {
                attachmentToDelete = findAttachmentToDelete;
                break;
            }
        }
        if (attachmentToDelete==null) {
            Map<String, Object> response = new HashMap<>();
            response.put("message", "version '" + versionId + "' of the '" + attachment.getFileName() + "' attachment does not exist");
            // An unknown version number is answered with HTTP 500 and a message.
            return Response.serverError().entity(response).build();
        }
        Map<String, Object> response = new HashMap<>();
        response.put("message", "version '" + versionId + "' of the '" + attachment.getFileName() + "' attachment has been removed");
        attachmentManager.removeAttachmentVersionFromServer(attachmentToDelete);
        response.put("status", "done");
        return Response.ok(response).build();
    }

    /**
     * Handles both /content/movePage and /content/reorderPage, because the path template is a
     * regex alternative, so both URLs behave the same. The JSON body names sourcePageId,
     * targetPageId and position, and position is append, above or below in any letter case.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{a:movePage|reorderPage}")
    public Response moveReorderPage(String jsonString,
                             @QueryParam("spaceKey") String spaceKey) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Map<String, Object> response = new HashMap<>();
        List<String> errors = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        // Required fields are checked in a fixed order, so only the first missing one is reported.
        if (!jsonObject.has("sourcePageId")) {
            return toolsHelper.fieldRequired("sourcePageId");
        } else if (!jsonObject.has("targetPageId")) {
            return toolsHelper.fieldRequired("targetPageId");
        } else if (!jsonObject.has("position")) {
            return toolsHelper.fieldRequired("position");
        }

        Page sourcePage = toolsHelper.getPageFromPageDao(jsonObject.getLong("sourcePageId"));
        Page targetPage = toolsHelper.getPageFromPageDao(jsonObject.getLong("targetPageId"));
        String movePoint = jsonObject.getString("position").toLowerCase();
        if (sourcePage == null) {
            response.put("message", toolsHelper.getTranslation("movepage.source.notfound"));
            return Response.serverError().entity(response).build();
        }
        if (targetPage == null) {
            response.put("message", toolsHelper.getTranslation("movepage.target.notfound"));
            return Response.serverError().entity(response).build();
        }
        // Outside the administrator group, the caller needs EDIT on the page being moved but only
        // VIEW on the target it is placed next to or under.
        if (!toolsHelper.currentUserIsInConfluenceAdministratorGroup()) {
            if (!permissionManager.hasPermission(toolsHelper.getAuthenticatedConfluenceUser(), Permission.EDIT, sourcePage)
                    || !permissionManager.hasPermission(toolsHelper.getAuthenticatedConfluenceUser(), Permission.VIEW, targetPage)) {
                return toolsHelper.permissionViolation();
            }
        }
        // Validated after lower-casing, so "Below" is accepted. Any other value is reported with
        // the offending text inserted into the translated message.
        if (!movePoint.equals("append") && !movePoint.equals("above") && !movePoint.equals("below")) {
            response.put("message", toolsHelper.getTranslation("movepage.point.invalid", Collections.singletonList(movePoint)));
            return Response.serverError().entity(response).build();
        }
        // A page positioned relative to itself is refused with a fixed English message rather than
        // a translation.
        if (sourcePage.equals(targetPage)) {
            response.put("message", "The source page cannot be the same as the target page.");
            return Response.serverError().entity(response).build();
        }
        // Moves between spaces add two checks: title clashes in the target space and, if the
        // source carries View or Edit restrictions, SET_PERMISSIONS on the target. Problems are
        // collected rather than returned one by one, so the caller sees all of them together.
        if (sourcePage.getSpace() != targetPage.getSpace()) {
            Space targetSpace = targetPage.getSpace();
            List<String> existPageTitles = listOfPermittedPageTitlesAlreadyExist(sourcePage, targetSpace);
            if (!existPageTitles.isEmpty()) {
                String targetSpaceName = targetSpace.getName();
                for (String title : existPageTitles) {
                    errors.add(toolsHelper.getTranslation("page.already.exists.inspace", Arrays.asList(title, targetSpaceName)));
                }
            }

            if (sourcePage.hasPermissions("View") || sourcePage.hasPermissions("Edit")) {
                if (!permissionManager.hasPermission(toolsHelper.getAuthenticatedConfluenceUser(), Permission.SET_PERMISSIONS, targetPage)) {
                    errors.add(toolsHelper.getTranslation("save.restrictions.not.permitted"));
                }

            }
        }
        // For "append" the source becomes a child of the target, for "above" and "below" its
        // sibling; either way the target must not lie below the source.
        if (targetPage.getAncestors().contains(sourcePage)) {
            errors.add(toolsHelper.getTranslation("movepage.target.invalid"));
        }
        // Collected problems are joined with "; ", so two title clashes produce "first; second",
        // and returned as HTTP 500.
        if (!errors.isEmpty()) {
            response.put("message", String.join("; ", errors));
            return Response.serverError().entity(response).build();
        }
        // The spaceKey check runs after all other validation and is given the source page.
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, sourcePage)) {
            return toolsHelper.permissionViolation();
        }

        // "below" and "above" map directly to movePageAfter and movePageBefore. For "append", the
        // move is made only if the source is not already a child of the target; otherwise no
        // manager call happens, and the response below still reports the page as moved.
        if ("below".equals(movePoint)) {
            pageManager.movePageAfter(sourcePage, targetPage);
        } else if ("above".equals(movePoint)) {
            pageManager.movePageBefore(sourcePage, targetPage);
        } else if (!targetPage.hasChildren() || !targetPage.getChildren().contains(sourcePage)) {
            if ("append".equals(movePoint))
                pageManager.movePageAsChild(sourcePage, targetPage);
        }
        response.put("message", "Page '" + sourcePage.getTitle() + " (Id: " + sourcePage.getIdAsString() + ")' moved.");
        response.put("status", "done");
        return Response.ok(response).build();
    }
    /**
     * Returns the titles from the source page's tree that already exist in the target space, and
     * feeds the cross-space clash errors of moveReorderPage.
     */
    private List<String> listOfPermittedPageTitlesAlreadyExist(Page sourcePage, Space targetSpace) {
        List<String> existTitles = new ArrayList<>();

        // The root title is added without a permission check; descendants need edit permission
        if (toolsHelper.getPageFromPageDao(targetSpace.getKey(), sourcePage.getTitle()) != null)
            existTitles.add(sourcePage.getTitle());

        // Each descendant title is looked up in the target space by title alone. A clash counts
        // only if such a page exists and the current user may edit it.
        List<String>  descendantTitles = pageManager.getDescendantTitles(sourcePage);



        for (String title : descendantTitles) {
            Page page = toolsHelper.getPageFromPageDao(targetSpace.getKey(), title);
            if (page != null)
                if (permissionManager.hasPermission(toolsHelper.getAuthenticatedConfluenceUser(), Permission.EDIT, page))
                    existTitles.add(title);
        }
        return existTitles;
    }

    /**
     * Returns how many pieces of content the named user authored, for Confluence administrators
     * only. The name is URL-decoded before any check, so an encoded name such as "a%20b" is looked
     * up as "a b".
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/countContent/{userName}")
    public Response countContentCreator(@PathParam("userName") String userName) {
        userName = toolsHelper.decodeUrlParam(userName);

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }


        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByName(userName);
        if (confluenceUser == null) {
            return toolsHelper.userNotFound(userName);
        }

        Map<String, Object> response = new HashMap<>();
        response.put("contentCount", toolsHelper.getPageAuthoredPagesCountByUserFromPageDao(confluenceUser));

        response.put("message", "success");
        return Response.ok(response).build();
    }


    /**
     * Sets a new creator on every page and blog post in one global space that the path user
     * authored. The path user may be given as a user name or a user key, while "newCreatorName" in
     * the body must be a user name.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/changeCreator/space/{spaceKey}/user/{userNameOrKey}")
    public Response changeContentCreatorBySpaceKey(String jsonString,
                                                @PathParam("userNameOrKey") String userNameOrKey,
                                                @PathParam("spaceKey") String spaceKey) {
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

        // The path user is tried as a name first and then as a key. The same order is repeated
        // when the content is fetched below.
        if (toolsHelper.getConfluenceUserByName(userNameOrKey) == null && toolsHelper.getConfluenceUserByKey(userNameOrKey) == null) {
            return toolsHelper.userNotFound(userNameOrKey);
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, Object> response = new HashMap<>();

        String newCreatorName = "";
        // org.json isNull is true both for a missing key and for an explicit null, so either case,
        // like an empty string, is reported as a required field.
        if (jsonObject.isNull("newCreatorName") || jsonObject.getString("newCreatorName").equals("")) {
            return toolsHelper.fieldRequired("newCreatorName");
        }
        newCreatorName = jsonObject.getString("newCreatorName");

        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }
        // Personal spaces are refused, so only global spaces are processed.
        if (space.getSpaceType().equals(SpaceType.PERSONAL)) {
            return toolsHelper.spaceIsNotGlobal(spaceKey);
        }
        ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByName(newCreatorName);
        if (confluenceUser == null) {
            return toolsHelper.userNotFound(newCreatorName);
        }




        // The debug calls are guarded so the strings are only concatenated when debug logging is
        // on.
        if (log.isDebugEnabled()) {
            log.debug("spaceKey : " + spaceKey);
            log.debug("userNameOrKey : " + userNameOrKey);
            log.debug("newCreatorName : " + newCreatorName);
        }
        ArrayList<Long> contentsChanged = new ArrayList<>();
        ArrayList<Long> contentsSkipped = new ArrayList<>();
        int contentCount = 0;
        // Content is fetched for whichever user the name-or-key resolved to, then filtered here by
        // type and space.
        List<ContentEntityObject> contentEntityObjects = toolsHelper.getPageContentAuthoredByUser(toolsHelper.getConfluenceUserByName(userNameOrKey) != null ? toolsHelper.getConfluenceUserByName(userNameOrKey): toolsHelper.getConfluenceUserByKey(userNameOrKey));
        for (ContentEntityObject contentEntityObject : contentEntityObjects) {
            if (log.isDebugEnabled()) {
                log.debug("getType " + contentEntityObject.getType());
                log.debug("getId " + contentEntityObject.getId());
            }

            String contentType = contentEntityObject.getType();
            // Types are compared ignoring case, and only pages and blog posts whose space key
            // equals the path key ignoring case are changed. Other content the user authored is
            // left as it is.
            if (contentType.equalsIgnoreCase("blogpost") || contentType.equalsIgnoreCase("page")) {
                if (contentEntityObject.toPageContext().getSpaceKey().equalsIgnoreCase(spaceKey)) {
                    contentEntityObject.setCreator(confluenceUser);
                    // Each item is saved on its own with a null save context, whereas the by-id
                    // endpoint passes SUPPRESS_NOTIFICATIONS.
                    pageManager.saveContentEntity(contentEntityObject, null);

                    contentsChanged.add(contentEntityObject.getId());
                    contentCount++;
                }
            }

        }

        response.put("contentsSkipped", contentsSkipped);
        response.put("contentsChanged", contentsChanged);
        response.put("total", contentCount);
        response.put("message", "success");
        return Response.ok(response).build();
    }

    /**
     * Sets the creator of the listed pages and blog posts to the user named in "newCreatorName",
     * for Confluence administrators only. Each id is handled on its own and reported as changed or
     * skipped.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/changeCreator/contentId")
    public Response changeContentCreatorByContentId(String jsonString, @QueryParam("spaceKey") String spaceKey) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        JSONObject jsonObject = new JSONObject(jsonString);
        Map<String, Object> response = new HashMap<>();

        String newCreatorName = "";
        // contentIds must be a non-empty JSON array. isNull covers a missing key, and getJSONArray
        // throws if the value is not an array.
        if (jsonObject.isNull("contentIds") || jsonObject.getJSONArray("contentIds").length()<1) {
            return toolsHelper.fieldRequired("contentIds");
        }
        ArrayList<Long> contentIds = toolsHelper.getLongJSONarray(jsonObject,"contentIds");

        if (jsonObject.isNull("newCreatorName") || jsonObject.getString("newCreatorName").equals("")) {
            return toolsHelper.fieldRequired("newCreatorName");
        }
        newCreatorName = jsonObject.getString("newCreatorName");

        // The new creator is resolved as a generic User and cast to ConfluenceUser when it is
        // assigned.
        User user = toolsHelper.getUserByName(newCreatorName);
        if (user == null) {
            return toolsHelper.userNotFound(newCreatorName);
        }




        if (log.isDebugEnabled()) {
            log.debug("contentIds : " + contentIds);
            log.debug("creatorName : " + newCreatorName);
        }
        ArrayList<Long> contentsChanged = new ArrayList<>();
        ArrayList<Long> contentsSkipped = new ArrayList<>();
        int contentCount = 0;
        for (Long contentId: contentIds) {

            Page page = toolsHelper.getPageFromPageDao(contentId);
            BlogPost blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
            // The condition reads: change the item if it is a page that passes the spaceKey check,
            // or a blog post that passes it. An id that matches neither, or whose content fails
            // the check, goes to contentsSkipped. When both lookups return something, the page
            // branch is used.
            if (!((page == null || !toolsHelper.skipParamSpaceValidation(spaceKey, page)) && (blogPost == null || !toolsHelper.skipParamSpaceValidation(spaceKey, blogPost)))) {
                if (page != null) {
                    page.setCreator((ConfluenceUser) user);
                    // Saved with SUPPRESS_NOTIFICATIONS, so the creator change is stored without
                    // sending notifications.
                    pageManager.saveContentEntity(page, DefaultSaveContext.SUPPRESS_NOTIFICATIONS);

                    contentsChanged.add(page.getId());

                } else {
                    blogPost.setCreator((ConfluenceUser) user);
                    pageManager.saveContentEntity(blogPost, DefaultSaveContext.SUPPRESS_NOTIFICATIONS);

                    contentsChanged.add(blogPost.getId());

                }
                contentCount++;
            } else {
                contentsSkipped.add(contentId);
            }
        }

        response.put("contentsSkipped", contentsSkipped);
        response.put("contentsChanged", contentsChanged);
        response.put("total", contentCount);
        response.put("message", "success");
        return Response.ok(response).build();
    }

}
