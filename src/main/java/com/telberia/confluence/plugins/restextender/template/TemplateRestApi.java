/*
 * Exposes JAX-RS endpoints under /template to create, edit, read, list and delete Confluence page
 * templates, either space-scoped or global, and answers with JSON maps. Every endpoint checks the
 * license before it touches templates. Every PUT and the DELETE also refuse in read-only mode.
 * Space routes then resolve a space from a numeric id or a key, check administrator rights and
 * validate the optional spaceKey query parameter. Writes convert submitted content to storage
 * format with FormatConverter before PageTemplateManager saves it. Errors built here are HTTP 500
 * with "status" and "message"; successes are 200.
 */
package com.telberia.confluence.plugins.restextender.template;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/template")
public class TemplateRestApi {

    /**
     * Only the read and delete handlers use this, to log the requested id, name or space at debug
     * level.
     */
    private static final Logger log = LoggerFactory.getLogger(TemplateRestApi.class);

    /**
     * PageTemplateManager loads, lists, saves and removes templates, and FormatConverter turns
     * submitted content into storage format. ToolsHelper supplies the license, read-only,
     * permission and space lookups that every handler calls.
     */
    private final PageTemplateManager pageTemplateManager;
    private final FormatConverter formatConverter;
    private ToolsHelper toolsHelper;

    @Inject
    public TemplateRestApi(ToolsHelper toolsHelper, @ConfluenceImport PageTemplateManager pageTemplateManager, @ConfluenceImport FormatConverter formatConverter) {
        this.pageTemplateManager = pageTemplateManager;
        this.toolsHelper = toolsHelper;
        this.formatConverter = formatConverter;
    }

    /**
     * Creates a space template from a JSON body with a required non-empty "title" and optional
     * "description" and "content". The steps run in this order: license, read-only, space lookup,
     * admin check, spaceKey check, duplicate-title check, content conversion, save. The first step
     * that fails returns, and nothing is stored.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceIdOrKey}/create")
    public Response putSpaceTemplateByIdOrKey(String jsonString, @PathParam("spaceIdOrKey") String spaceIdOrKey, @QueryParam("spaceKey") String spaceKey, @Context final HttpServletRequest request) {
        // The license is checked before read-only mode, so an unlicensed install always gets the
        // license response, even when read-only.
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Map<String, Object> response = new HashMap<>();
        // If the body is not valid JSON, the JSONObject constructor throws JSONException, and this
        // method does not catch it.
        JSONObject jsonObject = new JSONObject(jsonString);
        // A missing or empty title skips the whole body and falls through to
        // fieldRequired("title") in the else branch.
        if (jsonObject.has("title") && !jsonObject.getString("title").equals("")) {
            String title = jsonObject.getString("title");
            // Absent keys stay null, and a null value later skips its setter, so the new template
            // keeps its default for that field.
            String description = jsonObject.has("description") ? jsonObject.getString("description") : null;
            String content = jsonObject.has("content") ? jsonObject.getString("content") : null;
            boolean isTemplateExist = false;
            long spaceId = -1;
            Space space = null;
            boolean checkSpaceByKey = false;
            // When isNumeric accepts the segment, e.g. "98305", it is parsed as a space id;
            // otherwise, e.g. "DEV", it is used as a space key. The flag also picks the word used
            // in the not-found message.
            if (toolsHelper.isNumeric(spaceIdOrKey)) {
                spaceId = Long.parseLong(spaceIdOrKey);
            } else {
                checkSpaceByKey = true;
            }
            if (checkSpaceByKey) {
                space = toolsHelper.getSpaceFromSpaceDao(spaceIdOrKey);
            } else {
                space = toolsHelper.getSpaceFromSpaceDao(spaceId);
            }
            // For example, a key "XYZ" with no matching space yields "Space with key 'XYZ' does
            // not exist".
            if (space == null) {
                response.put("status", "error");
                response.put("message", "Space with " + (checkSpaceByKey ? "key" : "id") + " '" + spaceIdOrKey + "' does not exist");
                return Response.serverError().entity(response).build();
            }
            // Only a Confluence administrator or an administrator of this space may create here,
            // and everyone else is refused before the spaceKey check runs.
            if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
                response.put("status", "error");
                response.put("message", "You are not authorized to create template in this space");
                return Response.serverError().entity(response).build();
            }
            // The optional spaceKey query parameter is passed with the resolved space to
            // skipParamSpaceValidation, and a false result ends the request with
            // permissionViolation.
            if (!toolsHelper.skipParamSpaceValidation(spaceKey, space)) {
                return toolsHelper.permissionViolation();
            }
            PageTemplate pageTemplateToCreate = new PageTemplate();
            // Only space-scoped templates are compared, by exact case-sensitive title, so "Report"
            // and "report" can coexist and a global template with the same title does not block
            // creation. The loop stops at the first match.
            for (PageTemplate pageTemplate : pageTemplateManager.getPageTemplates(space)) {
                if (!pageTemplate.isGlobalPageTemplate() && pageTemplate.getTitle().equals(title)) {
                    isTemplateExist = true;
                    break;
                }
            }
            if (isTemplateExist) {
                response.put("status", "error");
                response.put("message", "Template with name '" + title + "' already exist");
                return Response.serverError().entity(response).build();
            }
            if (title != null && !title.equals("")) {
                pageTemplateToCreate.setName(title);
            }
            if (description != null) {
                pageTemplateToCreate.setDescription(description);
            }
            try {
                if (content != null) {
                    // Content is converted with a fresh PageContext, and the body type is set to
                    // XHTML, only when content was sent. If conversion fails, the exception
                    // message is returned and the save below is skipped.
                    pageTemplateToCreate.setContent(formatConverter.convertToStorageFormat(content, new PageContext()));
                    pageTemplateToCreate.setBodyType(BodyType.XHTML);
                }
            } catch (XhtmlException e) {
                response.put("status", "error");
                response.put("message", "Incorrect content format " + e.getLocalizedMessage());
                return Response.serverError().entity(response).build();
            }
            // The template is attached to the space before it is saved, and its id is read only
            // after savePageTemplate for the response.
            space.addPageTemplate(pageTemplateToCreate);
            pageTemplateManager.savePageTemplate(pageTemplateToCreate, null);
            response.put("status", "done");
            response.put("templateId", pageTemplateToCreate.getId());
            response.put("message", "Template '" + pageTemplateToCreate.getTitle() + " (Id: " + pageTemplateToCreate.getId() + ")' created");
            // Success answers 200 with status "done", the templateId, and a message such as
            // "Template 'Report (Id: 42)' created".
            return Response.ok(response).build();
        } else {
            return toolsHelper.fieldRequired("title");
        }
    }

    /**
     * Edits a space template identified by templateId. Unlike create, every JSON field is
     * optional. The checks mirror create: license, read-only, space lookup, admin, spaceKey, then
     * a search for the template within this space.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceIdOrKey}/edit/{templateId}")
    public Response editSpaceTemplateByIdOrKey(String jsonString, @PathParam("spaceIdOrKey") String spaceIdOrKey, @PathParam("templateId") long templateId, @QueryParam("spaceKey") String spaceKey, @Context final HttpServletRequest request) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Map<String, Object> response = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        // Title may be absent here; both null and "" leave the current name unchanged, and they
        // also disable the name-conflict check.
        String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
        String description = jsonObject.has("description") ? jsonObject.getString("description") : null;
        String content = jsonObject.has("content") ? jsonObject.getString("content") : null;
        boolean isTemplateExist = false;
        long spaceId = -1;
        Space space = null;
        boolean checkSpaceByKey = false;
        boolean isAnotherTemplateHasThisName = false;
        if (toolsHelper.isNumeric(spaceIdOrKey)) {
            spaceId = Long.parseLong(spaceIdOrKey);
        } else {
            checkSpaceByKey = true;
        }
        if (checkSpaceByKey) {
            space = toolsHelper.getSpaceFromSpaceDao(spaceIdOrKey);
        } else {
            space = toolsHelper.getSpaceFromSpaceDao(spaceId);
        }
        if (space == null) {
            response.put("status", "error");
            response.put("message", "Space with " + (checkSpaceByKey ? "key" : "id") + " '" + spaceIdOrKey + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        if (!toolsHelper.isConfluenceAdministrator() && !toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
            response.put("status", "error");
            response.put("message", "You are not authorized to edit template in this space");
            return Response.serverError().entity(response).build();
        }
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, space)) {
            return toolsHelper.permissionViolation();
        }
      // This placeholder is replaced when a matching id is found; if none matches, the method
      // returns before using it.
      PageTemplate pageTemplateToEdit = new PageTemplate();
        // The loop has no break, so both flags are computed over all of the space's templates.
        // Example: with ids 10 "A" and 11 "B", editing 10 with title "B" sets the conflict flag
        // through 11. Editing 10 with title "A" does not, because the id check excludes the
        // template itself.
        for (PageTemplate pageTemplate : pageTemplateManager.getPageTemplates(space)) {
            if (!pageTemplate.isGlobalPageTemplate() && pageTemplate.getId() == templateId) {
                pageTemplateToEdit = pageTemplate;
                isTemplateExist = true;
            }
            if (!pageTemplate.isGlobalPageTemplate() && title != null && !title.equals("") && pageTemplate.getTitle().equals(title) && pageTemplate.getId() != templateId) {
                isAnotherTemplateHasThisName = true;
            }
        }
        // Not-found is checked before a name conflict, so a wrong id never yields the conflict
        // message.
        if (!isTemplateExist) {
            response.put("status", "error");
            response.put("message", "Template with id '" + templateId + "' does not exist");
            return Response.serverError().entity(response).build();
        } else if (isAnotherTemplateHasThisName) {
            response.put("status", "error");
            response.put("message", "Another template is already named '" + title + "', please provide a different name.");
            return Response.serverError().entity(response).build();
        }
        if (title != null && !title.equals("")) {
            pageTemplateToEdit.setName(title);
        }
        if (description != null) {
            pageTemplateToEdit.setDescription(description);
        }
        // If conversion fails, the name and description are already set on the loaded object in
        // memory, but savePageTemplate below is never reached.
        try {
            if (content != null) {
                pageTemplateToEdit.setContent(formatConverter.convertToStorageFormat(content, new PageContext()));
                pageTemplateToEdit.setBodyType(BodyType.XHTML);
            }
        } catch (XhtmlException e) {
            response.put("status", "error");
            response.put("message", "Incorrect content format " + e.getLocalizedMessage());
            return Response.serverError().entity(response).build();
        }
        // The existing template is passed to addPageTemplate on the space and then saved, and the
        // message reads getTitle after the changes above.
        space.addPageTemplate(pageTemplateToEdit);
        pageTemplateManager.savePageTemplate(pageTemplateToEdit, null);
        response.put("status", "done");
        response.put("templateId", pageTemplateToEdit.getId());
        response.put("message", "Template '" + pageTemplateToEdit.getTitle() + " (Id: " + pageTemplateToEdit.getId() + ")' saved");
        return Response.ok(response).build();
    }

    /**
     * Returns one template by id with its id, global flag, content, description, name and title.
     * Access is granted to Confluence administrators, to users with both view and create-page
     * permission on the template's space, and to administrators of that space. There is no
     * read-only check because nothing is written.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/page/{templateId}")
    public Response getPageById(@PathParam("templateId") Long templateId, @Context final HttpServletRequest request) {
        log.debug("RESTAPI - getPageById - " + templateId);
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        // The template is looked up first, so a missing id gets the not-found error before any
        // permission check.
        PageTemplate pageTemplate = pageTemplateManager.getPageTemplate(templateId);
        if (pageTemplate == null) {
            response.put("status", "error");
            response.put("message", "Template with id '" + templateId + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        // Example: a user who has view permission but no create-page permission and is not a space
        // administrator is refused. Granting create-page permission lets the same user read the
        // template.
        if (!toolsHelper.isConfluenceAdministrator() && (!toolsHelper.isCurrentUserHasSpaceViewPermission(pageTemplate.getSpace()) || !toolsHelper.isCurrentUserHasSpaceCreatePagePermission(pageTemplate.getSpace())) && !toolsHelper.isCurrentUserIsSpaceAdministrator(pageTemplate.getSpace())) {
            response.put("status", "error");
            response.put("message", "You are not authorized to view this template");
            return Response.serverError().entity(response).build();
        }
        response.put("status", "success");
        Map<String, Object> template = new HashMap<>();
        template.put("id", pageTemplate.getId());
        template.put("isGlobal", pageTemplate.isGlobalPageTemplate());
        template.put("content", pageTemplate.getContent());
        template.put("description", pageTemplate.getDescription());
        template.put("name", pageTemplate.getName());
        template.put("title", pageTemplate.getTitle());
        response.put("template", template);
        return Response.ok(response).build();
    }

    /**
     * Creates a global template. Only Confluence administrators may do this, and the title rules
     * match the space create path, except that duplicates are checked against global templates
     * only.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/global/create")
    public Response putGlobalTemplate(String jsonString, @Context final HttpServletRequest request) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Map<String, Object> response = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        if (jsonObject.has("title") && !jsonObject.getString("title").equals("")) {
            String title = jsonObject.getString("title");
            String description = jsonObject.has("description") ? jsonObject.getString("description") : null;
            String content = jsonObject.has("content") ? jsonObject.getString("content") : null;
            boolean isTemplateExist = false;
            // The admin check comes after the title check, so a non-admin who sends no title gets
            // the fieldRequired response rather than the authorization error.
            if (!toolsHelper.isConfluenceAdministrator()) {
                response.put("status", "error");
                response.put("message", "You are not authorized to create global template");
                return Response.serverError().entity(response).build();
            }
            PageTemplate pageTemplateToCreate = new PageTemplate();
            // The loop scans the global list with the same isGlobalPageTemplate filter and stops
            // at the first exact title match.
            for (PageTemplate pageTemplate : pageTemplateManager.getGlobalPageTemplates()) {
                if (pageTemplate.isGlobalPageTemplate() && pageTemplate.getTitle().equals(title)) {
                    isTemplateExist = true;
                    break;
                }
            }
            if (isTemplateExist) {
                response.put("status", "error");
                response.put("message", "Template with name '" + title + "' already exist");
                return Response.serverError().entity(response).build();
            }
            if (title != null && !title.equals("")) {
                pageTemplateToCreate.setName(title);
            }
            if (description != null) {
                pageTemplateToCreate.setDescription(description);
            }
            try {
                if (content != null) {
                    pageTemplateToCreate.setContent(formatConverter.convertToStorageFormat(content, new PageContext()));
                    pageTemplateToCreate.setBodyType(BodyType.XHTML);
                }
            } catch (XhtmlException e) {
                response.put("status", "error");
                response.put("message", "Incorrect content format " + e.getLocalizedMessage());
                return Response.serverError().entity(response).build();
            }
            // No space is attached here, unlike the space create path; the template goes straight
            // to savePageTemplate.
            pageTemplateManager.savePageTemplate(pageTemplateToCreate, null);
            response.put("status", "done");
            response.put("templateId", pageTemplateToCreate.getId());
            response.put("message", "Template '" + pageTemplateToCreate.getTitle() + " (Id: " + pageTemplateToCreate.getId() + ")' created");
            return Response.ok(response).build();
        } else {
            return toolsHelper.fieldRequired("title");
        }
    }

    /**
     * The global counterpart of the space edit: administrators only, all JSON fields optional, and
     * the template is found among global templates by id. A new title is rejected when another
     * global template already uses it.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/global/edit/{templateId}")
    public Response editGlobalTemplate(@PathParam("templateId") long templateId, String jsonString, @Context final HttpServletRequest request) {
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Map<String, Object> response = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
        String description = jsonObject.has("description") ? jsonObject.getString("description") : null;
        String content = jsonObject.has("content") ? jsonObject.getString("content") : null;
        boolean isTemplateExist = false;
        boolean isAnotherTemplateHasThisName = false;
        // Unlike global create, the admin check runs before anything else is validated, since
        // title is optional when editing.
        if (!toolsHelper.isConfluenceAdministrator()) {
            response.put("status", "error");
            response.put("message", "You are not authorized to edit global template");
            return Response.serverError().entity(response).build();
        }
       PageTemplate pageTemplateToEdit = new PageTemplate();
        // This is the same full scan as the space edit. One pass sets both the found flag and the
        // conflict flag, and the conflict check ignores the template's own id.
        for (PageTemplate pageTemplate : pageTemplateManager.getGlobalPageTemplates()) {
            if (pageTemplate.isGlobalPageTemplate() && pageTemplate.getId() == templateId) {
                pageTemplateToEdit = pageTemplate;
                isTemplateExist = true;
            }
            if (pageTemplate.isGlobalPageTemplate() && title != null && !title.equals("") && pageTemplate.getTitle().equals(title) && pageTemplate.getId() != templateId) {
                isAnotherTemplateHasThisName = true;
            }
        }
        if (!isTemplateExist) {
            response.put("status", "error");
            response.put("message", "Template with id '" + templateId + "' does not exist");
            return Response.serverError().entity(response).build();
        } else if (isAnotherTemplateHasThisName) {
            response.put("status", "error");
            response.put("message", "Another template is already named '" + title + "', please provide a different name.");
            return Response.serverError().entity(response).build();
        }
        if (title != null && !title.equals("")) {
            pageTemplateToEdit.setName(title);
        }
        if (description != null) {
            pageTemplateToEdit.setDescription(description);
        }
        try {
            if (content != null) {
                pageTemplateToEdit.setContent(formatConverter.convertToStorageFormat(content, new PageContext()));
                pageTemplateToEdit.setBodyType(BodyType.XHTML);
            }
        } catch (XhtmlException e) {
            response.put("status", "error");
            response.put("message", "Incorrect content format " + e.getLocalizedMessage());
            return Response.serverError().entity(response).build();
        }
        pageTemplateManager.savePageTemplate(pageTemplateToEdit, null);
        response.put("status", "done");
        response.put("templateId", pageTemplateToEdit.getId());
        response.put("message", "Template '" + pageTemplateToEdit.getTitle() + " (Id: " + pageTemplateToEdit.getId() + ")' saved");
        return Response.ok(response).build();
    }

    /**
     * Looks up a global template by name after passing the path segment through decodeUrlParam.
     * Any licensed caller may read it; the method makes no permission check. The result has the
     * same six fields as getPageById.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/global/{templateName}")
    public Response getGlobalByName(@PathParam("templateName") String templateName, @Context final HttpServletRequest request) {
        log.debug("RESTAPI - getGlobalByName - " + templateName);
        // Decoding happens before the license check, so the parameter is decoded even for requests
        // that are then refused.
        templateName = toolsHelper.decodeUrlParam(templateName);
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        PageTemplate pageTemplate = pageTemplateManager.getGlobalPageTemplate(templateName);
        if (pageTemplate == null) {
            response.put("status", "error");
            response.put("message", "Template with id '" + templateName + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        response.put("status", "success");
        Map<String, Object> template = new HashMap<>();
        template.put("id", pageTemplate.getId());
        template.put("isGlobal", pageTemplate.isGlobalPageTemplate());
        template.put("content", pageTemplate.getContent());
        template.put("description", pageTemplate.getDescription());
        template.put("name", pageTemplate.getName());
        template.put("title", pageTemplate.getTitle());
        response.put("template", template);
        return Response.ok(response).build();
    }

    /**
     * Deletes a template by id. Only Confluence administrators may remove global templates. Space
     * templates may be removed by Confluence administrators, or by an administrator of the
     * template's space when "templateDelete" is not disabled for space administrators and the
     * spaceKey parameter passes validation.
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/page/{templateId}")
    public Response deleteById(@PathParam("templateId") Long templateId, @QueryParam("spaceKey") String spaceKey, @Context final HttpServletRequest request) {
        log.debug("RESTAPI - deleteById - " + templateId);
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (toolsHelper.isReadOnly()) {
            return toolsHelper.readOnlyMode();
        }
        Map<String, Object> response = new HashMap<>();
        PageTemplate pageTemplate = pageTemplateManager.getPageTemplate(templateId);
        if (pageTemplate == null) {
            response.put("status", "error");
            response.put("message", "Template with id '" + templateId + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        // Example: a space administrator deleting a template in their space is refused while
        // templateDelete is disabled. A Confluence administrator succeeds whatever spaceKey is,
        // because the spaceKey check sits only in the space-admin branch.
        if ((pageTemplate.isGlobalPageTemplate() && toolsHelper.isConfluenceAdministrator())
                ||
                (!pageTemplate.isGlobalPageTemplate() && (toolsHelper.isConfluenceAdministrator() ||
                        (toolsHelper.isCurrentUserIsSpaceAdministrator(pageTemplate.getSpace())
                                && !toolsHelper.isDisabledForSpaceAdministrator("templateDelete")
                                && toolsHelper.skipParamSpaceValidation(spaceKey, pageTemplate.getSpace()))))) {
            pageTemplateManager.removePageTemplate(pageTemplate);
            response.put("status", "success");
            response.put("message", "Template with id '" + templateId + "' has been deleted");
            return Response.ok(response).build();
        }
        // Every caller the condition above rejects ends here, including a space administrator who
        // tries to remove a global template.
        response.put("status", "error");
        response.put("message", "You are not authorized to delete this template");
        return Response.serverError().entity(response).build();
    }

    /**
     * Lists all global templates for any licensed caller. Each entry carries id, content,
     * description, name and title but no isGlobal key, and the response holds a "templates" array
     * with no "status" field.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/global")
    public Response getGlobalAll(@Context final HttpServletRequest request) {
        log.debug("RESTAPI - getGlobalAll - ");
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        List<Object> pageTemplates = new ArrayList<>();
        for (PageTemplate pageTemplate : pageTemplateManager.getGlobalPageTemplates()) {
            Map<String, Object> template = new HashMap<>();
            template.put("id", pageTemplate.getId());
            template.put("content", pageTemplate.getContent());
            template.put("description", pageTemplate.getDescription());
            template.put("name", pageTemplate.getName());
            template.put("title", pageTemplate.getTitle());
            pageTemplates.add(template);
        }
        response.put("templates", pageTemplates);
        return Response.ok(response).build();
    }

    /**
     * Lists the space-scoped templates of a space given by id or key, after the spaceKey parameter
     * check. Templates the caller may not use are left out rather than reported as errors, so an
     * unauthorized caller gets 200 with a shorter or empty list.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/space/{spaceIdOrKey}")
    public Response getSpaceTemplateByIdOrKey(@PathParam("spaceIdOrKey") String spaceIdOrKey, @QueryParam("spaceKey") String spaceKey, @Context final HttpServletRequest request) {
        log.debug("RESTAPI - getSpaceTemplateByIdOrKey - " + spaceIdOrKey);
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> response = new HashMap<>();
        long spaceId = -1;
        Space space = null;
        boolean checkSpaceByKey = false;
        if (toolsHelper.isNumeric(spaceIdOrKey)) {
            spaceId = Long.parseLong(spaceIdOrKey);
        } else {
            checkSpaceByKey = true;
        }
        if (checkSpaceByKey) {
            space = toolsHelper.getSpaceFromSpaceDao(spaceIdOrKey);
        } else {
            space = toolsHelper.getSpaceFromSpaceDao(spaceId);
        }
        if (space == null) {
            response.put("status", "error");
            response.put("message", "Space with " + (checkSpaceByKey ? "key" : "id") + " '" + spaceIdOrKey + "' does not exist");
            return Response.serverError().entity(response).build();
        }
        if (!toolsHelper.skipParamSpaceValidation(spaceKey, space)) {
            return toolsHelper.permissionViolation();
        }
        List<Object> pageTemplates = new ArrayList<>();
        for (PageTemplate pageTemplate : pageTemplateManager.getPageTemplates(space)) {
            // Uses the same permission rule as getPageById, checked for each template against
            // pageTemplate.getSpace(). Global templates that appear in the list are always
            // skipped.
            if (!pageTemplate.isGlobalPageTemplate() && (
                    toolsHelper.isConfluenceAdministrator() ||
                            (
                                    (toolsHelper.isCurrentUserHasSpaceViewPermission(pageTemplate.getSpace())
                                            && toolsHelper.isCurrentUserHasSpaceCreatePagePermission(pageTemplate.getSpace()))
                                            || toolsHelper.isCurrentUserIsSpaceAdministrator(pageTemplate.getSpace())
                            )
            )) {
                Map<String, Object> template = new HashMap<>();
                template.put("id", pageTemplate.getId());
                template.put("isGlobal", pageTemplate.isGlobalPageTemplate());
                template.put("content", pageTemplate.getContent());
                template.put("description", pageTemplate.getDescription());
                template.put("name", pageTemplate.getName());
                template.put("title", pageTemplate.getTitle());
                pageTemplates.add(template);
            }
        }
        response.put("templates", pageTemplates);
        return Response.ok(response).build();
    }

}
