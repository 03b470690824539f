/*
 * Exposes REST endpoints that convert a Confluence document between the editor's HTML and its
 * storage-format XML. Both conversion endpoints check license and source-editor access, then read
 * ids and content from a JSON body while restoring the @@quot@@ and @@br@@ placeholders. They next
 * resolve the page, blog post or template, answering 404 when it is missing or not permitted.
 * Conversion then runs in a context built from that content, or from a blank PageContext. Storage
 * output is cleaned and re-indented through a DOM parse, while storage input is first parsed as
 * XML so syntax errors come back as 400 with their position.
 */
package com.telberia.confluence.plugins.restextender.source;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.editor.EditorConverter;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.xml.XhtmlEntityResolver;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

@Path("/convert")
public class FormatConversionResource {
    private static final Logger log = LoggerFactory.getLogger(FormatConversionResource.class);
    /**
     * Looked up by bean name from the container while the instance is being created, because field
     * initializers run before the constructor body. The same holds for editConverter below.
     */
    private final Renderer editRenderer = (Renderer) ContainerManager.getComponent("editRenderer");
    private final EditorConverter editConverter = ComponentLocator.getComponent(EditorConverter.class);
    private final StorageFormatCleaner storageFormatCleaner;
    private final PageTemplateManager pageTemplateManager;
    private final PermissionManager permissionManager;
    private final ToolsHelper toolsHelper;

    @Inject
    public FormatConversionResource(ToolsHelper toolsHelper,
                                    @ConfluenceImport StorageFormatCleaner storageFormatCleaner,
                                    @ConfluenceImport PermissionManager permissionManager,
                                    @ConfluenceImport PageTemplateManager pageTemplateManager) {
        this.storageFormatCleaner = storageFormatCleaner;
        this.permissionManager = permissionManager;
        this.toolsHelper = toolsHelper;
        this.pageTemplateManager = pageTemplateManager;
    }

    @GET
    @Produces({"application/json;charset=UTF-8"})
    @Path("/test")
    public Response test() throws IOException {
        Map<String, Object> response = new HashMap<>();
        // After the replaceAll below, the run of &nbsp; and spaces between the marker and the next
        // tag is dropped, and s1 becomes <span/><cicosi.
        String text = "<span/>@@br@@&nbsp; &nbsp; &nbsp; &nbsp; <cicosi";
        text = text.replaceAll(">@@br@@(?:&nbsp;| )+<", "><");
        response.put("s1", text);
        return Response.ok(response).build();
    }

    /**
     * Convert document from Content Editor representation to its' pretty-printed storage format
     *
     * @param jsonString request with pageId, blogId or templateId and editorFormat
     * @return storage format of the document
     */
    @POST
    @Produces({"application/json;charset=UTF-8"})
    @Path("/toStorageFormat")
    public Response getStorageFormat(String jsonString) throws Exception {
        // Answers 403 before the body is parsed when hasAccess fails.
        if (!hasAccess()) return Response.status(Response.Status.FORBIDDEN).build();

        Map<String, Object> response = new HashMap<>();
        if (log.isDebugEnabled()) log.debug("getStorageFormat jsonString : " + jsonString);
        JSONObject jsonObject = new JSONObject(jsonString);
        String pageId = jsonObject.has("pageId") ? jsonObject.getString("pageId") : null;
        String blogId = jsonObject.has("blogId") ? jsonObject.getString("blogId") : null;
        String templateId = jsonObject.has("templateId") ? jsonObject.getString("templateId") : null;
        // Placeholders are restored here: @@quot@@ becomes a double quote and @@br@@ becomes a
        // newline.
        String editorFormat = jsonObject.has("editorFormat") ? jsonObject.getString("editorFormat")
                .replace("@@quot@@", "\"")
                .replace("@@br@@", "\n") : null;
        if (log.isDebugEnabled()) {
            log.debug("getStorageFormat pageId : " + getNotNullValue(pageId));
            log.debug("getStorageFormat blogId : " + getNotNullValue(blogId));
            log.debug("getStorageFormat templateId : " + getNotNullValue(templateId));
            log.debug("getStorageFormat editorFormat : " + getNotNullValue(editorFormat));
        }

        ContentEntityObject contentEntityObject = null;
        // A templateId takes priority over pageId and blogId. On the template path
        // contentEntityObject stays null, so getConversionContext falls back to a blank
        // PageContext.
        if (templateId == null) {
            contentEntityObject = getContentEntityObject(pageId, blogId);

            if (showContentPermissionError(pageId, blogId, contentEntityObject)) return contentNotFoundOrPermissionViolation("page");

        } else {
            // Long.parseLong throws NumberFormatException for a non-numeric id, and that exception
            // propagates out of the method. An id of 0 is still looked up, but it then passes
            // showTemplatePermissionError.
            PageTemplate pageTemplate = pageTemplateManager.getPageTemplate(Long.parseLong(templateId));
            if (showTemplatePermissionError(templateId, pageTemplate)) return contentNotFoundOrPermissionViolation("template");
        }

        ConversionContext conversionContext = getConversionContext(contentEntityObject);

        // Editor HTML goes to storage format through EditorConverter, then cleanQuietly, then
        // makePretty. makePretty re-parses the result and throws if it is not well-formed once
        // wrapped.
        String storageFormat = convertContentToStorageFormat(editorFormat, conversionContext);
        storageFormat = storageFormatCleaner.cleanQuietly(storageFormat);
        storageFormat = makePretty(storageFormat);

        response.put("content", storageFormat);
        return Response.ok(response).build();
    }

    /**
     * Convert document from storage format to its' Content Editor representation
     *
     * @param jsonString request with pageId, blogId or templateId and storageFormat
     * @return Content Editor representation of the document, or the validation error
     */
    @POST
    @Produces({"application/json;charset=UTF-8"})
    @Path("/toEditorFormat")
    public Response getEditorFormat(String jsonString) throws IOException {
        if (!hasAccess()) return Response.status(Response.Status.FORBIDDEN).build();

        if (log.isDebugEnabled()) log.debug("getEditorFormat jsonString : " + jsonString);

        Map<String, Object> response = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonString);
        String pageId = jsonObject.has("pageId") ? jsonObject.getString("pageId") : null;
        String blogId = jsonObject.has("blogId") ? jsonObject.getString("blogId") : null;
        String templateId = jsonObject.has("templateId") ? jsonObject.getString("templateId") : null;
        // The regex must run before the plain @@br@@ replacement. It removes a marker sitting
        // between two tags together with the run of &nbsp; and spaces that follows it, so
        // <p/>@@br@@&nbsp; <p> becomes <p/><p>. Any remaining marker then turns into a newline.
        String storageFormat = jsonObject.has("storageFormat") ? jsonObject.getString("storageFormat")
                .replaceAll(">@@br@@(?:&nbsp;| )+<", "><")
                .replace("@@quot@@", "\"")
                .replace("@@br@@", "\n") : null;
        if (log.isDebugEnabled()) {
            log.debug("getEditorFormat pageId : " + getNotNullValue(pageId));
            log.debug("getEditorFormat blogId : " + getNotNullValue(blogId));
            log.debug("getEditorFormat templateId : " + getNotNullValue(templateId));
            log.debug("getEditorFormat storageFormat : " + getNotNullValue(storageFormat));
        }
        // Validation runs before any content lookup, so malformed input gets 400 even for content
        // the caller could not open. The check below also needs a non-null message, so an
        // exception without a message is treated as passing.
        Map<String, Object> mapError = validate(storageFormat);
        if (!mapError.isEmpty() && mapError.get("message") != null) {
            response.put("message", mapError.get("message"));
            response.put("lineNumber", mapError.get("lineNumber"));
            response.put("columnNumber", mapError.get("columnNumber"));
            return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
        }

        ContentEntityObject contentEntityObject = null;
        if (templateId == null) {
            contentEntityObject = getContentEntityObject(pageId, blogId);

            if (showContentPermissionError(pageId, blogId, contentEntityObject)) return contentNotFoundOrPermissionViolation("page");

        } else {
            PageTemplate pageTemplate = pageTemplateManager.getPageTemplate(Long.parseLong(templateId));
            if (showTemplatePermissionError(templateId, pageTemplate)) return contentNotFoundOrPermissionViolation("template");
        }

        ConversionContext conversionContext = getConversionContext(contentEntityObject);

        // Literally removes this exact XML declaration and the storage-format wrapper tags
        // wherever they occur. A declaration written with other attributes or spacing is left in
        // place.
        storageFormat = StringUtils.replaceEach(storageFormat, new String[]{"<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<storage-format>", "</storage-format>"}, new String[]{"", "", ""});
        String editorFormat = editRenderer.render(storageFormat, conversionContext);
        response.put("content", editorFormat);
        return Response.ok(response).build();
    }

    /**
     * Returns true when the template path must answer 404. Id 0 always passes, and otherwise a
     * missing template fails. A user who is not a Confluence administrator also fails when lacking
     * either view or create-page permission in the template's space, unless they administer that
     * space.
     */
    private boolean showTemplatePermissionError(String templateId, PageTemplate pageTemplate) {
        if (log.isDebugEnabled()) log.debug("showTemplatePermissionError pageTemplate : " + pageTemplate);
        if (templateId.equals("0")) return false;

        if (pageTemplate == null) return true;

        if ((!toolsHelper.isConfluenceAdministrator() && (!toolsHelper.isCurrentUserHasSpaceViewPermission(pageTemplate.getSpace()) || !toolsHelper.isCurrentUserHasSpaceCreatePagePermission(pageTemplate.getSpace())) && !toolsHelper.isCurrentUserIsSpaceAdministrator(pageTemplate.getSpace()))) return true;

        return false;
    }

    /**
     * Missing content is an error unless the request is for new content. getPage and getBlogPost
     * return null without EDIT permission, so a denied item and a non-existent one get the same
     * answer. With neither id given the object is null and not new, so this returns true.
     */
    private boolean showContentPermissionError(String pageId, String blogId, ContentEntityObject contentEntityObject) {
        if (log.isDebugEnabled()) {
            log.debug("showContentPermissionError pageId : " + getNotNullValue(pageId));
            log.debug("showContentPermissionError blogId : " + getNotNullValue(blogId));
            log.debug("showContentPermissionError contentEntityObject : " + getNotNullValue(contentEntityObject));
            log.debug("showContentPermissionError isNewContent : " + isNewContent(pageId, blogId));
        }
        if (contentEntityObject == null && !isNewContent(pageId, blogId)) return true;

        return false;
    }

    /**
     * One 404 body covers both the not-found and the permission cases. The message carries HTML
     * list markup for the client to display.
     */
    private Response contentNotFoundOrPermissionViolation(String contentType) {
        if (log.isDebugEnabled()) log.debug("contentNotFoundOrPermissionViolation " + contentType);
        Map<String, Object> response = new HashMap<>();
        response.put("reason", "We can't find that " + contentType);
        response.put("message", "This could be because:<ul><li>The " + contentType + " doesn't exist.</li><li>The " + contentType + " exists, but you don't have view permission for that space.</li></ul>");
        return Response.status(Response.Status.NOT_FOUND).entity(response).build();
    }

    private boolean isNewContent(String pageId, String blogId) {
        // && binds tighter than ||, so either id equal to 0 marks new content, for example pageId
        // 0 with any blogId.
        if (pageId != null && pageId.equals("0") || blogId != null && blogId.equals("0")) return true;

        return false;
    }

    /**
     * pageId wins when both ids are supplied, and with neither id null is returned.
     */
    private ContentEntityObject getContentEntityObject(String pageId, String blogId) {
        ContentEntityObject contentEntityObject = null;
        if (pageId != null) {
            contentEntityObject = getPage(pageId);

        } else if (blogId != null) {
            contentEntityObject = getBlogPost(blogId);

        }
        return contentEntityObject;
    }

    private BlogPost getBlogPost(String blogId) {
        BlogPost blogPost = toolsHelper.getBlogPostFromPageDao(Long.parseLong(blogId));
        // Returns the blog post only if the current user may edit it, and null otherwise, exactly
        // as when none exists.
        if (blogPost != null && permissionManager.hasPermission(
                toolsHelper.getAuthenticatedConfluenceUser(), Permission.EDIT, blogPost))
            return blogPost;

        return null;
    }

    private Page getPage(String pageId) {
        Page page = toolsHelper.getPageFromPageDao(Long.parseLong(pageId));
        if (page != null && permissionManager.hasPermission(
                toolsHelper.getAuthenticatedConfluenceUser(), Permission.EDIT, page))
            return page;

        return null;
    }

    private ConversionContext getConversionContext(ContentEntityObject content) {
        // Existing content supplies its own page context, while new content and templates get an
        // empty PageContext.
        RenderContext renderContext = content != null ? content.toPageContext() : new PageContext();
        return new DefaultConversionContext(renderContext);
    }

    private String convertContentToStorageFormat(String wysiwygContent, ConversionContext conversionContext) throws XhtmlException {
        return editConverter.convert(wysiwygContent, conversionContext);
    }

    /**
     * The transformer writes each child of the synthetic storage-format root in turn into one
     * writer. The wrapper element added by getStorageDocument therefore never appears, and a
     * fragment with several top-level nodes keeps them in order. The indent-amount key sits in
     * Xalan's namespace and sets two-space indentation on processors that honour it.
     */
    private String makePretty(String storageFormat) throws Exception {
        Document doc = getStorageDocument(storageFormat);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
        NodeList children = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            transformer.transform(new DOMSource(child), result);
        }
        return writer.toString();
    }

    /**
     * Returns an empty map when the text parses, and a SAXParseException adds line and column. The
     * prefix added in getStorageDocument contains no newline, so line numbers match the submitted
     * text, but first-line columns are shifted by the prefix length. Other exceptions supply only
     * the message.
     */
    private Map<String, Object> validate(String storageFormat) {
        Map<String, Object> validationError = new HashMap<>();
        try {
            getStorageDocument(storageFormat);
        } catch (SAXParseException e) {
            validationError.put("message", e.getMessage());
            validationError.put("lineNumber", e.getLineNumber());
            validationError.put("columnNumber", e.getColumnNumber());
        } catch (Exception e) {
            validationError.put("message", e.getMessage());
        }
        return validationError;
    }

    private String getNotNullValue(Object value) {
        if (value == null) return "null";
        return value.toString();
    }

    /**
     * The fragment, which may hold several top-level nodes and XHTML named entities, is wrapped in
     * a single storage-format root. An internal DOCTYPE in front declares the Latin-1, symbol and
     * special entity sets by public identifier. The XhtmlEntityResolver set on the builder is
     * consulted to supply those external entities.
     */
    private Document getStorageDocument(String storageFormat) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Entity references stay as reference nodes in the DOM instead of being replaced by their
        // text.
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        XhtmlEntityResolver xmlResolver = new XhtmlEntityResolver();

        String entityDTD = "<!ENTITY % HTMLlat1 PUBLIC \"-//W3C//ENTITIES Latin 1 for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-lat1.ent\"> %HTMLlat1;"
                + "<!ENTITY % HTMLsymbol PUBLIC \"-//W3C//ENTITIES Symbols for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-symbol.ent\"> %HTMLsymbol;"
                + "<!ENTITY % HTMLspecial PUBLIC \"-//W3C//ENTITIES Special for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-special.ent\"> %HTMLspecial;";

        String xmlStorageFormat = "<!DOCTYPE xml [ " + entityDTD + "]>" +
                "<storage-format>" +
                storageFormat +
                "</storage-format>";
        if (log.isDebugEnabled()) {
            log.debug("entityDTD : " + entityDTD);
            log.debug("xmlStorageFormat : " + xmlStorageFormat);
        }
        db.setEntityResolver(xmlResolver);
        InputSource is = new InputSource(new StringReader(xmlStorageFormat));
        return db.parse(is);
    }

    /**
     * Both conversion endpoints require a valid license and the source editor being visible to the
     * current user.
     */
    private boolean hasAccess() {
        if (!toolsHelper.isLicenseIsValid()) return false;

        return toolsHelper.isSourceEditorVisibleForUser();
    }
}
