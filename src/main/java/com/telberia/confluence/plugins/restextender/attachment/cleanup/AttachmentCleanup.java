/*
 * Reports which attachments of a page or blog post appear unused, as a JSON map. getSimpleReport
 * resolves the content id and decides whether the caller may see results. Unless only the status
 * is asked for, it reads the storage-format body and a markup-free text copy once. It then passes
 * them, with each latest attachment version, to checkAttachment. That method tries several ways a
 * file can be referenced, including a bounded scan of earlier versions through checkPageVersions,
 * and appends each unreferenced file to a list the caller owns. A second shared list of temporary
 * names, filled by diagram matches, is read when the held-back temporary files are checked last.
 */
package com.telberia.confluence.plugins.restextender.attachment.cleanup;

import com.atlassian.confluence.content.ContentEntityExcerpter;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Served under /attachmentCleanup; the only fields are injected collaborators, so each request
 * builds its own lists and maps.
 */
@Path("/attachmentCleanup")
public class AttachmentCleanup {

    private static final Logger log = LoggerFactory.getLogger(AttachmentCleanup.class);

    private final ToolsHelper toolsHelper;

    private final AttachmentManager attachmentManager;

    private final ContentPermissionManager contentPermissionManager;

    @Inject
    public AttachmentCleanup(
            @ConfluenceImport AttachmentManager attachmentManager,
            @ConfluenceImport ContentPermissionManager contentPermissionManager,
            ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
        this.contentPermissionManager = contentPermissionManager;
        this.attachmentManager = attachmentManager;
    }

    /**
     * The JSON always holds "status" and "contentType". With status=true nothing else is added.
     * Otherwise "unusedAttachments" is always present, and "totalAttachments" and
     * "totalUnusedAttachments" appear only when access is granted.
     */
    @GET
    @Produces({"application/json;charset=UTF-8"})
    @Path("/content/{contentId}")
    public Response getSimpleReport(
            @PathParam("contentId") long contentId,
            @QueryParam("showDetails") boolean showDetails,
            @QueryParam("status") boolean status) {

        // check current Content entity object
        Page page = null;
        BlogPost blogPost = null;
        // The page DAO is tried before the blog post DAO, and an id matching neither returns the
        // not-exist response before any permission is checked.
        if (toolsHelper.getPageFromPageDao(contentId) != null) {
            page = toolsHelper.getPageFromPageDao(contentId);
        } else if (toolsHelper.getBlogPostFromPageDao(contentId) != null) {
            blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
        } else {
            return toolsHelper.contentIdNotExist(contentId);
        }

        // check permissions
        boolean granted = false;
        // Java's && binds tighter than ||, so access goes to an administrator, or to a user who
        // has both content-level "Edit" on this item and "REMOVEATTACHMENT" in its space.
        if (toolsHelper.currentUserIsInConfluenceAdministratorGroup() ||
                (contentPermissionManager.hasContentLevelPermission(
                        toolsHelper.getAuthenticatedConfluenceUser(),
                        "Edit",
                        page != null ? page : blogPost)) &&
                        toolsHelper.getSpacePermissionManager()
                                .hasPermission(
                                        "REMOVEATTACHMENT",
                                        (page != null ? page : blogPost).getSpace(),
                                        toolsHelper.getAuthenticatedConfluenceUser()
                                )) {
            granted = true;
        }

        // license check
        if (!toolsHelper.isLicenseIsValid()) {
            // An invalid license overrides the grant even for administrators, so the caller sees
            // status false and no scan runs.
            granted = false;
        }

        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> unusedAttachments = new ArrayList<>();
        response.put("status", granted);
        // Content that did not resolve as a page reached this point only as a blog post, so it is
        // labelled "blogPost".
        response.put("contentType", page != null ? "page" : "blogPost");

        // status=true works as a cheap probe: it answers before the body is read or any attachment
        // is loaded.
        if (status) {
            return Response.ok(response).build();
        }

        // Without the grant, the response still carries an empty "unusedAttachments" list but no
        // totals.
        if (granted && !status) {
            String contentStorageFormat = page != null ? page.getBodyAsString() : blogPost.getBodyAsString();
            // body is null sometimes
            if (null == contentStorageFormat) {
                // An empty body keeps the contains() tests in checkAttachment from throwing, and
                // every storage-format test then misses.
                contentStorageFormat = "";
            }

            ContentEntityExcerpter contentEntityExcerpter = new ContentEntityExcerpter();
            String contentStorageFormatNoMarkup = contentEntityExcerpter.getBodyAsStringWithoutMarkup(
                    page != null ? page : blogPost
            ).orElse("");
            if (null == contentStorageFormatNoMarkup) {
                contentStorageFormatNoMarkup = "";
            }
            // The excerpt can carry HTML entities. Unescaping turns "a&amp;b.png" back into
            // "a&b.png" so it can match the raw file name in checkAttachment.
            contentStorageFormatNoMarkup = StringEscapeUtils.unescapeHtml4(contentStorageFormatNoMarkup);

            // checkAttachment fills this with "~stem.tmp" for each diagram whose stem is found in
            // the body. Later checks read it to treat those temporary files as used.
            List<String> temporaryFileNames = new ArrayList<>();
            List<Attachment> temporaryAttachments = new ArrayList<>();

            List<Attachment> contentAttachments = attachmentManager.
                    getLatestVersionsOfAttachments(
                            (page != null ? page : blogPost)
                    );

            // sorting files
            for (Attachment attachment : contentAttachments) {
                // Names that start with "~" and end with ".tmp" in any case are held back, so
                // every diagram has recorded its temporary name first. Example: "flow.png" whose
                // version comment mentions draw.io and whose stem "flow" occurs in the body adds
                // "~flow.tmp", and the later "~flow.tmp" then counts as used.
                if (
                        attachment.getFileName().toLowerCase().startsWith("~") &&
                                attachment.getFileName().toLowerCase().endsWith(".tmp")
                        ) {
                    temporaryAttachments.add(attachment);
                } else {
                    checkAttachment(
                            showDetails,
                            attachment,
                            contentStorageFormat,
                            temporaryFileNames,
                            contentStorageFormatNoMarkup,
                            page,
                            blogPost,
                            unusedAttachments
                    );
                }
            }

            // drawio temporary file checking
            for (Attachment attachment : temporaryAttachments) {
                checkAttachment(
                        showDetails,
                        attachment,
                        contentStorageFormat,
                        temporaryFileNames,
                        contentStorageFormatNoMarkup,
                        page,
                        blogPost,
                        unusedAttachments
                );
            }

            // The total counts ordinary and temporary latest versions together; the unused total
            // is the list size after both loops.
            response.put("totalAttachments", contentAttachments.size());
            response.put("totalUnusedAttachments", unusedAttachments.size());
        }

        response.put("unusedAttachments", unusedAttachments);
        return Response.ok(response).build();
    }

    /**
     * Appends one map to unusedAttachments only when every reference test fails, and may add a
     * name to temporaryFileNames as a side effect.
     */
    private void checkAttachment(
            boolean showDetails,
            Attachment attachment,
            String contentStorageFormat,
            List<String> temporaryFileNames,
            String contentStorageFormatNoMarkup,
            Page page,
            BlogPost blogPost,
            List<Map<String, Object>> unusedAttachments) {
        String fileName = attachment.getFileName();
        long fileId = attachment.getId();
        // big magic if attachment has &, >, < symbol in attachment name
        fileName = fileName.replaceAll("&", "&amp;");
        fileName = fileName.replaceAll(">", "&gt;");
        fileName = fileName.replaceAll("<", "&lt;");

        // if versionComment contains gliffy or draw.io - it is diagram
        boolean isDiagramFile = false;
        // An attachment counts as a diagram when its rendered version comment mentions gliffy or
        // draw.io, compared case-insensitively.
        if (attachment.getRenderedVersionComment() != null) {
            String renderedVersionComment = attachment.getRenderedVersionComment().toLowerCase();
            if (
                    renderedVersionComment.contains("gliffy") ||
                            renderedVersionComment.contains("draw.io")) {
                isDiagramFile = true;
            }
        }
        // fix for Drawio macro
        boolean usedDiagramFile = false;
        // fix for different macro
        boolean usedId = contentStorageFormat.contains(fileId + "");
        if (isDiagramFile) {
            // Starts from the unescaped name and strips every ".png", case-sensitive, so
            // "flow.png" is searched as "flow" anywhere in the body.
            String fileNameWoExtension = attachment.getFileName().replace(".png", "");
            if (log.isDebugEnabled()) {
                log.debug("isDiagramFile=" + isDiagramFile + " -- fileNameWoExtension=" + fileNameWoExtension);
                log.debug("isDiagramFile=" + isDiagramFile + " -- contentStorageFormat=" + contentStorageFormat);
            }
            if (contentStorageFormat.contains(fileNameWoExtension)) {
                usedDiagramFile = true;
                temporaryFileNames.add("~" + fileNameWoExtension + ".tmp");
            }
        }
        // end fix for Drawio macro
        if (!contentStorageFormat.contains("\"" + fileName + "\"") &&
                !contentStorageFormatNoMarkup.contains(attachment.getFileName()) &&
                !checkPageVersions(
                        page != null ? page : blogPost,
                        fileName) &&
                !usedDiagramFile && // fix for Drawio macro
                !usedId &&
                !temporaryFileNames.contains(fileName)) {
            Map<String, Object> unusedAttachment = new HashMap<>();
            unusedAttachment.put("name", fileName);
            unusedAttachment.put("id", fileId);
            unusedAttachment.put("fileSize", attachment.getFileSize());
            unusedAttachment.put("niceFileSize", attachment.getNiceFileSize());

            unusedAttachments.add(unusedAttachment);

            long attachmentSize = 0;
            // showDetails sums the byte sizes of every stored version. For example, versions of
            // 100 and 250 bytes give fileSizeAllVersions 350.
            if (showDetails) {
                List<Attachment> attachmentVersions = attachmentManager.getAllVersions(attachment);

                for (Attachment attachmentVersion : attachmentVersions) {
                    if (log.isDebugEnabled()) {
                        log.debug(attachmentVersion.getFileName() + " - " +
                                attachmentVersion.getFileSize() + " - " +
                                attachmentVersion.getFileSize() + " - " +
                                attachmentVersion.getNiceFileSize() + " - " +
                                attachmentVersion.getVersion());
                    }
                    attachmentSize += attachmentVersion.getFileSize();
                }

                unusedAttachment.put("fileSizeAllVersions", attachmentSize);
            }

        }
    }

    /* check whether the body of a previous version references fileName, looping at most over a
    limited number of previous versions */
    public boolean checkPageVersions(ContentEntityObject contentEntityObject, String fileName) {
        boolean attachIsUsed = false;
        int prevVersionContentCount = 0;
        // The stem feeds the ">stem<" test, which matches the name used as element text rather
        // than as a quoted attribute.
        String fileNameWoExtension = fileName.replace(".png", "");
        long contentId = contentEntityObject.getId();
        // check current Content entity object
        Page page = null;
        BlogPost blogPost = null;
        // The object's id must resolve to a page or a blog post through the DAO, because the loop
        // below dereferences whichever one was found.
        if (toolsHelper.getPageFromPageDao(contentId) != null) {
            page = toolsHelper.getPageFromPageDao(contentId);
        } else if (toolsHelper.getBlogPostFromPageDao(contentId) != null) {
            blogPost = toolsHelper.getBlogPostFromPageDao(contentId);
        }
        ContentEntityManager contentEntityManager = ComponentLocator.getComponent(ContentEntityManager.class);
        // The counter is tested with <=10 before each pass, so at most eleven earlier versions are
        // read. Counting starts from the value of getPreviousVersion() and goes down, stopping at
        // the first match or when the version reaches 0.
        for (int version = (page != null ? page : blogPost).getPreviousVersion(); version > 0
                && !attachIsUsed
                && prevVersionContentCount <=10;
             version--,
                     prevVersionContentCount ++) {
            ContentEntityObject previousVersion = contentEntityManager.getOtherVersion(page != null ? page : blogPost, version);
            String body = previousVersion != null ? previousVersion.getBodyAsString() : null;
            // A version that cannot be loaded, or has no body, is skipped rather than counted as a
            // match.
            if (body != null && (body.contains("\"" + fileName + "\"") || body.contains(">" + fileNameWoExtension + "<"))) {
                attachIsUsed = true;
            }
        }
        return attachIsUsed;
    }

}
