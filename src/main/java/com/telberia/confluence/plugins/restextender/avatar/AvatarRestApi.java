/*
 * Provides REST endpoints that read and replace a user's profile picture. Both setters check, in
 * order, for a valid license, that the wiki is not read-only, that the caller is a Confluence
 * administrator and that the target user exists. Each returns the helper's error response at the
 * first failure; the reader runs the same chain minus the read-only check. Uploaded data, from a
 * multipart file or a JSON base64 string, becomes base64 text that prepareAndReturnAttachment
 * decodes and saveNewAttachment stores as the "user-avatar" attachment on the user's personal
 * information, which is then set as the profile picture. The reader returns the current picture as
 * a data URL.
 */
package com.telberia.confluence.plugins.restextender.avatar;

import com.atlassian.confluence.api.service.exceptions.ServiceException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.core.exception.InfrastructureException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.plugins.rest.api.multipart.FilePart;
import com.atlassian.plugins.rest.api.multipart.MultipartFormParam;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/avatar")
public class AvatarRestApi {
    private static final Logger log = LoggerFactory.getLogger(AvatarRestApi.class);

    private final UserAccessor userAccessor;

    private ToolsHelper toolsHelper;

    @Inject
    public AvatarRestApi(
            @ConfluenceImport UserAccessor userAccessor
            ,ToolsHelper toolsHelper
    ) {

        this.userAccessor = userAccessor;
        this.toolsHelper = toolsHelper;
    }

    /**
     * Returns the authenticated user's name under "string" and runs no license or permission
     * check.
     */
    @GET
    @Produces({"application/json"})
    @Path("/test")
    public Response test() {
        Map<String, Object> response = new HashMap<>();

        response.put("string", toolsHelper.getAuthenticatedUser().getName());
        return Response.ok(response).build();
    }

    @PUT
    @Produces({"application/json"})
    @Path("/image/{userName}")
    @Consumes("multipart/form-data")
    public Response setAvatarImage(@PathParam("userName") String userName,
                                   @MultipartFormParam("file") FilePart filePart) throws JSONException, IOException {
        // The user name arrives URL-encoded in the path and is decoded before any lookup or
        // logging.
        userName = toolsHelper.decodeUrlParam(userName);
        log.debug("RESTAPI - set avatar image");
        log.debug("RESTAPI - userName: " + userName);

        // by default
        Map<String, Object> response = new HashMap<>();

        // license invalid
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // read only mode
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        // permission violation
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // user not found
        if(!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }

        // Reached only after every guard has passed. A null file means writing the upload failed,
        // and the caller gets a server error with a message.
        File file = getFileFromFilePart(filePart);

        if (file == null) {
            response.put("message", "please upload only 1 image");
            return Response.serverError().entity(response).build();
        }

        User confluenceUser = toolsHelper.getUserByName(userName);

        // The file bytes are base64-encoded here only to be decoded again in
        // prepareAndReturnAttachment, so both setters share one save path.
        final Attachment userPhotoAttachment = prepareAndReturnAttachment(
                Base64.encodeBase64String(
                        FileUtils.readFileToByteArray(file)
                ),
                confluenceUser);
        userAccessor.setUserProfilePicture(confluenceUser, userPhotoAttachment);

        response.put("message", "avatar changed");

        // With debug logging on, the response also echoes the stored image as base64, which reads
        // the temp file a second time.
        if (log.isDebugEnabled()) {
            response.put("items", "always 1");
            response.put("image", Base64.encodeBase64String(FileUtils.readFileToByteArray(file)));
        }

        return Response.ok(response).build();
    }

    /**
     * createTempFile reserves a unique name, and the empty file is deleted so filePart.write
     * creates it fresh; a failed delete is only logged. deleteOnExit removes the file when the JVM
     * exits, and any IOException yields null instead of propagating.
     */
    private File getFileFromFilePart(FilePart filePart) throws ServiceException {
        File file = null;
        try {
            file = File.createTempFile("attachment-", ".tmp");
            if (!file.delete()) {
                log.debug("Could not remove newly created temp file. Continuing");
            }
            file.deleteOnExit();
            filePart.write(file);

        } catch (IOException e) {
            return null;
        }
        return file;
    }

    @GET
    @Produces({"application/json"})
    @Path("/base64/{userName}")
    public Response getAvatarBase64(@PathParam("userName") String userName,
                                    @Context HttpServletRequest request)
            throws JSONException, IOException {
        // The reader has no read-only check because it changes nothing.
        userName = toolsHelper.decodeUrlParam(userName);
        log.debug("RESTAPI - set avatar base64");
        log.debug("RESTAPI - userName: " + userName);

        // by default
        Map<String, Object> response = new HashMap<>();

        // license invalid
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // permission violation
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // user not found
        if(!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }

        User confluenceUser = toolsHelper.getUserByName(userName);
        ProfilePictureInfo profilePictureInfo = userAccessor.getUserProfilePicture(confluenceUser);
        InputStream inputStream = profilePictureInfo.getBytes();

        String encodedImage = "";
        String contentType = "";
        String dataUrl = "";
        // Read errors are swallowed and logged only at debug level, which leaves both strings
        // empty.
        try {
            encodedImage = Base64.encodeBase64String(
                    IOUtils.toByteArray(inputStream)
            );
            contentType = profilePictureInfo.getContentType();
        } catch (Exception exception) {
            if (log.isDebugEnabled()) {
                log.debug("Exception: " + ExceptionUtils.getStackTrace(exception));
            }
        }

        // A data URL is built only when both parts are non-empty. For example, content type
        // "image/png" gives "data:image/png;base64,<encoded bytes>"; otherwise "string" is
        // returned as "".
        if  (encodedImage != null &&
                contentType != null &&
                !encodedImage.equals("") &&
                !contentType.equals("")) {

            dataUrl = "data:" + contentType + ";base64," + encodedImage;

        }

        response.put("string", dataUrl);

        // return result with 'string' param
        return Response.ok(response).build();
    }

    /**
     * The body is JSON with key "string", and org.json's getString throws JSONException when that
     * key is absent.
     */
    @PUT
    @Produces({"application/json"})
    @Path("/base64/{userName}")
    public Response setAvatarBase64(String userJSON,
                                    @PathParam("userName") String userName,
                                    @Context HttpServletRequest request) throws JSONException {
        userName = toolsHelper.decodeUrlParam(userName);
        log.debug("RESTAPI - set avatar base64");
        log.debug("RESTAPI - userName: " + userName);
        log.debug("RESTAPI - userJSON: " + userJSON);

        // by default
        Map<String, Object> response = new HashMap<>();

        // license invalid
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // read only mode
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }

        // permission violation
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        // user not found
        if (!toolsHelper.isUserExistByName(userName)) {
            return toolsHelper.userNotFound(userName);
        }

        JSONObject jsonObject = new JSONObject(userJSON);
        String base64string = jsonObject.getString("string");
        // A data-URL prefix, matched case-insensitively, is cut just past "base64,", whose seven
        // characters explain the +7. So "data:image/png;base64,XYZ" leaves "XYZ"; plain base64
        // passes through unchanged.
        if (base64string.toLowerCase().startsWith("data:image")) {
            base64string = base64string.substring(base64string.indexOf("base64,") + 7);
        }

        User confluenceUser = toolsHelper.getUserByName(userName);
        final Attachment userPhotoAttachment = prepareAndReturnAttachment(base64string, confluenceUser);
        userAccessor.setUserProfilePicture(confluenceUser, userPhotoAttachment);

        response.put("message", "avatar changed");

        if (log.isDebugEnabled()) {
            response.put("base64string", base64string);
        }

        return Response.ok(response).build();
    }

    /**
     * Each occurrence of the platform line separator, treated as a regex, becomes "+" before
     * decoding; the decoded bytes are then saved for the user.
     */
    private Attachment prepareAndReturnAttachment(String imageBase64, User user) {
        return saveNewAttachment(
                Base64.decodeBase64(
                        imageBase64.replaceAll(System.getProperty("line.separator"), "+")
                ),
                user
        );
    }

    /**
     * Save new attachment based on user's Personal Information object (a.k.a their "home page").
     *
     * @return new attachment object, after it is created
     */
    private Attachment saveNewAttachment(byte[] imageBytes, User user) {
        // Both managers are looked up at call time rather than injected.
        AttachmentManager attachmentManager = ComponentLocator.getComponent(AttachmentManager.class);
        PersonalInformationManager personalInformationManager = ComponentLocator.getComponent(PersonalInformationManager.class);

        PersonalInformation userPersonalInformation = personalInformationManager.getOrCreatePersonalInformation(user);

        // A user has at most one attachment named "user-avatar" on their personal information. If
        // it exists, a clone is kept as previousVersion so saveAttachment can record the new data
        // as a later version of it.
        Attachment attachment = attachmentManager.getAttachment(userPersonalInformation, "user-avatar");
        Attachment previousVersion = null;
        if (attachment == null) {
            attachment = new Attachment();
        } else {
            try {
                previousVersion = (Attachment) attachment.clone();
            } catch (Exception e) {
                // A clone failure is rethrown unchecked as InfrastructureException, before
                // anything is saved.
                throw new InfrastructureException(e);
            }
        }

        // The media type is always "image/jpeg", whatever the decoded bytes hold, and the size is
        // the decoded byte count.
        attachment.setMediaType("image/jpeg");
        attachment.setFileName("user-avatar");
        attachment.setVersionComment("Uploaded Profile Picture [Extender for Confluence]");
        attachment.setFileSize(imageBytes.length);
        userPersonalInformation.addAttachment(attachment);

        // The stream over the bytes is closed in finally whether or not saving succeeds; an
        // IOException surfaces as InfrastructureException with the cause attached.
        InputStream is = new ByteArrayInputStream(imageBytes);
        try {
            attachmentManager.saveAttachment(attachment, previousVersion, is);
        } catch (IOException e) {
            throw new InfrastructureException("Error saving attachment data: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(is,null);
        }

        return attachment;
    }

}
