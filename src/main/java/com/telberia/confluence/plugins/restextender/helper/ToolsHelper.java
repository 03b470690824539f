/*
 * Shared helper bean, exported as a service, that groups settings storage, user and permission
 * checks, content lookups and ready-made error responses behind one object. Settings are read and
 * written through ExtenderConfiguration under fixed dotted keys, often with a space id or user key
 * appended; token data and the logging setting pass through encrypt and decrypt on the way in and
 * out. User and permission checks go through UserManager, UserAccessor and SpacePermissionManager,
 * usually for the user bound to the current thread. Several lookups use reflection behind a
 * version check, and many methods turn exceptions into null, an empty string or a default value
 * instead of throwing.
 */
package com.telberia.confluence.plugins.restextender.helper;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.confluence.api.model.audit.AffectedObject;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.persistence.dao.BlogPostDao;
import com.atlassian.confluence.pages.persistence.dao.PageDao;
import com.atlassian.confluence.persistence.JpaQueryFactory;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.administrators.PermissionsAdministrator;
import com.atlassian.confluence.security.administrators.PermissionsAdministratorBuilder;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.persistence.dao.SpaceDao;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xml.XhtmlEntityResolver;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.struts.xsrf.XsrfTokenGenerator;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.tokens.model.Token;
import com.telberia.confluence.plugins.restextender.tokens.model.TokenContainer;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.mail.internet.InternetAddress;
import jakarta.persistence.Query;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.Key;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Registered as a Spring component named toolsHelper and exported as a service, so other modules
 * obtain this same instance; fields are assigned in the constructor and not reassigned afterwards.
 */
@Component
@ExportAsService({ToolsHelper.class})
@Named("toolsHelper")
public class ToolsHelper {

    // Most log calls are wrapped in isDebugEnabled, so queries, request bodies and XML are only
    // built into log strings when debug logging is on.
    private final static Logger log = LoggerFactory.getLogger(ToolsHelper.class);

    private final UserAccessor userAccessor;

    private final UserManager userManager;
    private final SpacePermissionManager spacePermissionManager;
    private final LoginManager loginManager;
    private final CrowdService crowdService;
    private final UserDetailsManager userDetailsManager;
    private final AccessModeService accessModeService;
    // Fetched through ComponentLocator rather than injected; getDataBaseResults uses it to build
    // JPQL or native queries.
    private final JpaQueryFactory jpaQueryFactory;
    // Backing store for every plugin setting read or written here; values come back as Object and
    // are compared through toString.
    private final ExtenderConfiguration extenderConfiguration;
    private final SpaceDao spaceDao;
    private final PageDao pageDao;
    private final BlogPostDao blogPostDao;
    private final LicenseService licenseService;
    private final LocaleManager localeManager;
    private final BootstrapManager bootstrapManager;
    private final FormatSettingsManager formatSettingsManager;
    private final SettingsManager settingsManager;
    private       LicenseHelper licenseHelper;

    // Storage key of the encrypted XML token container that saveTokens writes and
    // getTokensContainer reads.
    private static final String TOKENS = "com.telberia.confluence.plugins.restextender.tokens";
    // Holds "limit" or "nolimit"; saveTokensConfig normalises anything else to "nolimit".
    private static final String TOKEN_LIMIT = "com.telberia.confluence.plugins.restextender.tokens.limit";
    // Holds the token access type; getTokensAccessType maps the stored text to "basic", "bearer"
    // or "all".
    private static final String TOKEN_ACCESS_TYPE = "com.telberia.confluence.plugins.restextender.tokens.accessType";
    // Prefix ending in a dot; the API and configuration getters and setters append a name from
    // APILIST or CONFIGLIST, e.g. RESTAPI + "exportSpace".
    private static final String RESTAPI = "com.telberia.confluence.plugins.restextender.configuration.";
    private static final String SOURCE_EDITOR_GROUPS = "com.telberia.confluence.plugins.restextender.sourceEditor.groups";
    private static final String SOURCE_EDITOR_ALLOW_ALL = "com.telberia.confluence.plugins.restextender.sourceEditor.all";
    private static final String FAVORITE_MACROS_GROUPS = "com.telberia.confluence.plugins.restextender.favoriteMacros.groups";
    private static final String FAVORITE_MACROS_ALLOW_ALL = "com.telberia.confluence.plugins.restextender.favoriteMacros.all";
    // Prefix to which the current user's key is appended, so each user has a separate favorite
    // macro entry.
    private static final String FAVORITE_MACROS = "com.telberia.confluence.plugins.restextender.favoriteMacros.";
    // Prefix to which the authenticated user's key is appended; the stored value "valid" marks the
    // user's authentication context as valid.
    private static final String USER_AUTH_CONTEXT = "com.telberia.confluence.plugins.restextender.userAuthenticationContext.";
    private static final String LOGGING_AND_PROFILING = "com.telberia.confluence.plugins.restextender.logging.and.profiling";
    // Key whose numeric value getWatchTreeContentLimitAsLong reads, with 2000 as the fallback.
    private static final String WATCH_TREE_CONTENT_LIMIT = "com.telberia.confluence.plugins.restextender.watch.tree.content.limit";
    private static final String COMPLEXITY_REPORT_GROUPS = "com.telberia.confluence.plugins.restextender.complexity.groups";
    private static final String COMPLEXITY_REPORT_ALLOW_ALL = "com.telberia.confluence.plugins.restextender.complexity.all";
    private static final String COMPLEXITY_FIRST_LVL_MESSAGE = "com.telberia.confluence.plugins.restextender.complexity.first.message";
    private static final String COMPLEXITY_SECOND_LVL_MESSAGE = "com.telberia.confluence.plugins.restextender.complexity.second.message";
    private static final String COMPLEXITY_THIRD_LVL_MESSAGE = "com.telberia.confluence.plugins.restextender.complexity.third.message";
    private static final String COMPLEXITY_SECOND_LVL_LIMIT = "com.telberia.confluence.plugins.restextender.complexity.second.limit";
    private static final String COMPLEXITY_THIRD_LVL_LIMIT = "com.telberia.confluence.plugins.restextender.complexity.third.limit";
    private static final String COMPLEXITY_EXCESSIVE_NESTED_TAGS = "com.telberia.confluence.plugins.restextender.complexity.excessiveNestedTags";
    private static final String BREADCRUMBS = "com.telberia.confluence.plugins.restextender.breadcrumbs";
    private static final String CONTENT_COMPACT_VIEW = "com.telberia.confluence.plugins.restextender.content.compact.view";
    private static final String CONTENT_FULL_SCREEN_VIEW = "com.telberia.confluence.plugins.restextender.content.fullScreen.view";
    private static final String NOTIFY_WATCHERS_PRIMARY_BUTTON = "com.telberia.confluence.plugins.restextender.notifyWatchers.button.primary";
    private static final String NOTIFY_WATCHERS_GROUPS = "com.telberia.confluence.plugins.restextender.notifyWatchers.groups";
    private static final String NOTIFY_WATCHERS_ALLOW_ALL = "com.telberia.confluence.plugins.restextender.notifyWatchers.all";
    // The four space content tool prefixes end in a dot and get a space id appended by
    // getSpaceContentTools and setSpaceContentTools.
    private static final String SPACE_CONTENT_TOOLS_SINGLE_CLICK_TO_COPY_HEADING_LINKS = "com.telberia.confluence.plugins.restextender.spaceContentTools.singleClickToCopyHeadingLinks.";
    private static final String SPACE_CONTENT_TOOLS_EDITING_COMMENTS = "com.telberia.confluence.plugins.restextender.spaceContentTools.editingComments.";
    private static final String SPACE_CONTENT_TOOLS_EDITING_INLINE_COMMENTS = "com.telberia.confluence.plugins.restextender.spaceContentTools.editingInlineComments.";
    private static final String SPACE_CONTENT_TOOLS_DELETING_COMMENTS = "com.telberia.confluence.plugins.restextender.spaceContentTools.deletingComments.";
    // Substring removed from the decoded key material and algorithm text in getKeySpec and
    // getCipSpec.
    private static final String PLUGIN_KEY = "com.telberia.jira.plugins.extender";
    // Inputs to getKeySpec and getCipSpec, which remove spaces, '!' and '@' and then Base64-decode
    // the result to build the key and cipher used by encrypt and decrypt.
    private static final String PLUGIN_INTERNAL_KEY = "@Y29tLml!!0b GFiLmp@pcmEuc Gx1Z2@lucy5le@ @ @";
    private static final String PLUGIN_INTERNAL_BEY = "@@ HRlbmRlci1hNHhP@MjM0NXh!!hcjE0M2E1@";
    private static final String PLUGIN_INTERNAL_ALG = "YS5@wbHV!!naW5z@LmV4dGVuZGVyLQ=@=";
    private static final String PLUGIN_INTERNAL_BLG = " @LUFFU @y1jb2 @0uaX @RsYW @Iu!!amly ";
    
    @Inject
    public ToolsHelper(
            LicenseHelper licenseHelper,
            ExtenderConfiguration extenderConfiguration,
            @ConfluenceImport UserManager userManager,
            @ConfluenceImport UserAccessor userAccessor,
            @ConfluenceImport SpacePermissionManager spacePermissionManager,
            @ConfluenceImport LoginManager loginManager,
            @ConfluenceImport CrowdService crowdService,
            @ConfluenceImport UserDetailsManager userDetailsManager,
            @ConfluenceImport AccessModeService accessModeService,
            @ConfluenceImport LicenseService licenseService,
            @ConfluenceImport BootstrapManager bootstrapManager,
            @ConfluenceImport LocaleManager localeManager,
            @ConfluenceImport SettingsManager settingsManager) {

        this.extenderConfiguration = extenderConfiguration;
        this.licenseHelper = licenseHelper;
        this.localeManager = localeManager;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
        this.loginManager = loginManager;
        this.crowdService = crowdService;
        this.licenseService = licenseService;
        this.userDetailsManager = userDetailsManager;
        this.accessModeService = accessModeService;
        
        // These DAOs, the query factory and the format settings manager are fetched from
        // ComponentLocator once at construction instead of being injected, so they must be
        // available when the bean is created.
        this.spaceDao = ComponentLocator.getComponent(SpaceDao.class);
        this.blogPostDao = ComponentLocator.getComponent(BlogPostDao.class);
        this.pageDao = ComponentLocator.getComponent(PageDao.class);
        this.jpaQueryFactory = ComponentLocator.getComponent(JpaQueryFactory.class);

        this.bootstrapManager = bootstrapManager;
        this.settingsManager = settingsManager;
        this.formatSettingsManager = ComponentLocator.getComponent(FormatSettingsManager.class);
    }
    
    //  ----- Space Content Tools - ------//
    //  ------------ START ------------  //
    private String getSpaceContentToolsKey(String type) {
        // Maps the type name to a storage prefix; "editingComments" and any unrecognised type both
        // fall through to the editing-comments prefix, so "foo" reads the same entry as
        // "editingComments". A null type throws NullPointerException at the first equals.
        String key = "";
        if (type.equals("singleClickToCopyHeadingLinks"))
            key = this.SPACE_CONTENT_TOOLS_SINGLE_CLICK_TO_COPY_HEADING_LINKS;
        else if (type.equals("editingInlineComments"))
            key = this.SPACE_CONTENT_TOOLS_EDITING_INLINE_COMMENTS;
        else if (type.equals("deletingComments"))
            key = this.SPACE_CONTENT_TOOLS_DELETING_COMMENTS;
        else
            key = this.SPACE_CONTENT_TOOLS_EDITING_COMMENTS;
        return key;
    }	
    
    public String getSpaceContentTools(String type, String spaceId) {
        String key = getSpaceContentToolsKey(type);
    	
    	// Unset, empty or the literal text "null" all read as enabled, so a space with no saved
    	// entry returns "true"; any other stored text is returned unchanged.
    	Object value = extenderConfiguration.getPluginDataValue(key + spaceId);
    	if (value == null || value.equals("") || value.equals("null")) {
    		return "true";
    	}
    	else {
        	return value.toString();
    	}
    }

    public void setSpaceContentTools(String type, String spaceId, String value) {
        String key = getSpaceContentToolsKey(type);
    	// Only the exact strings "true" and "false" are written; anything else, including "TRUE",
    	// is ignored without error and the previous value stays. This method offers no way to
    	// clear the entry.
    	if (value == null || value.isEmpty() || value.equals("null") || (!value.equals("true") && !value.equals("false"))) {
    		return;
    	}
    	else {
    		extenderConfiguration.setPluginDataValue(key + spaceId, value);
    	}
    }
    //  ----- Space Content Tools - ------//
    //  ------------- END -------------  //

    //  ----- LOGGING AND PROFILING ------//
    //  ------------ START ------------  //
    public String getLoggingAndProfiling() {
        Object loggingAndProfiling = extenderConfiguration.getPluginDataValue(this.LOGGING_AND_PROFILING);
        if (loggingAndProfiling == null) {
            return "";
        } else {
            // The stored value is ciphertext from setLoggingAndProfiling; decrypt yields "" when
            // it cannot decode or decrypt it, so a corrupt entry looks the same as an unset one.
            return this.decrypt(loggingAndProfiling.toString());
        }
    }

    public void setLoggingAndProfiling(String loggingAndProfiling) {
        // If encryption fails, including for a null argument, encrypt returns "" and that empty
        // string is what gets saved.
        extenderConfiguration.setPluginDataValue(this.LOGGING_AND_PROFILING, this.encrypt(loggingAndProfiling));
    }
    //  ------------- END -------------  //

    public Document getStorageDocument(String storageFormat) throws Exception {
        // Entity references are left unexpanded, and the XhtmlEntityResolver below supplies the
        // XHTML entity sets named in the inline DTD. Without these, named entities such as &nbsp;
        // in storage format would fail to parse.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setExpandEntityReferences(false);

        DocumentBuilder documentBuilder     = documentBuilderFactory.newDocumentBuilder();
        XhtmlEntityResolver xmlResolver     = new XhtmlEntityResolver();

        String entityDTD = new StringBuilder()
                .append("<!ENTITY % HTMLlat1 PUBLIC \"-//W3C//ENTITIES Latin 1 for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-lat1.ent\"> %HTMLlat1;")
                .append("<!ENTITY % HTMLsymbol PUBLIC \"-//W3C//ENTITIES Symbols for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-symbol.ent\"> %HTMLsymbol;")
                .append("<!ENTITY % HTMLspecial PUBLIC \"-//W3C//ENTITIES Special for XHTML//EN\" \"http://www.w3.org/MarkUp/DTD/xhtml-special.ent\"> %HTMLspecial;")
                .toString();

        // The fragment is wrapped in a single storage-format root with an internal DOCTYPE subset,
        // because storage format may hold several top-level elements and is not a well-formed
        // document on its own. Malformed input makes parse throw, and the exception reaches the
        // caller.
        String xmlStorageFormat = new StringBuilder()
                .append("<!DOCTYPE xml [ ")
                .append(entityDTD)
                .append("]>")
                .append("<storage-format>")
                .append(storageFormat)
                .append("</storage-format>")
                .toString();
        // The whole wrapped document is logged at debug level, so large pages produce large log
        // entries.
        if (log.isDebugEnabled()) {
            log.debug("entityDTD : " + entityDTD);
            log.debug("xmlStorageFormat : " + xmlStorageFormat);
        }

        // The resolver must be set before parse so the PUBLIC identifiers in the DTD are resolved
        // through it.
        documentBuilder.setEntityResolver(xmlResolver);
        InputSource is = new InputSource(new StringReader(xmlStorageFormat));
        return documentBuilder.parse(is);
    }

    public DateFormatter getCurrentUserTimeZoneDateFormatter() {
        // Reads the user's time zone preference and falls back to the JVM default zone when none
        // is set; TimeZone.getTimeZone maps an unrecognised id to GMT rather than failing.
        Optional<String> userTimeZoneString = userAccessor.getUserPreferences(getAuthenticatedConfluenceUser()).getString("confluence.user.time.zone");
        TimeZone userTimeZone = userTimeZoneString.map(TimeZone::getTimeZone).orElse(TimeZone.getDefault());
        return new DateFormatter(userTimeZone, formatSettingsManager, localeManager);
    }

    public int getPageAuthoredPagesCountByUserFromPageDao(ConfluenceUser confluenceUser) {
        if (log.isDebugEnabled()) {
            log.debug("confluenceUser: " + confluenceUser);
        }
        return pageDao.getAuthoredPagesCountByUser(confluenceUser);
    }

    public List<ContentEntityObject> getPageContentAuthoredByUser(ConfluenceUser confluenceUser) {
        if (log.isDebugEnabled()) {
            log.debug("confluenceUser: " + confluenceUser);
        }
        // ContentEntityManager is looked up on each call rather than held in a field.
        ContentEntityManager contentEntityManager = ComponentLocator.getComponent(ContentEntityManager.class);
        return contentEntityManager.getContentAuthoredByUser(confluenceUser);
    }

    public String getFavoriteMacroForCurrentUser() {
        // The entry key is FAVORITE_MACROS plus the current user's key, so this needs a logged-in
        // user; a missing or empty entry returns null rather than an empty string.
        Object favoriteMacro = extenderConfiguration.getPluginDataValue(this.FAVORITE_MACROS + getCurrentUserProfile().getUserKey().getStringValue());
        if (favoriteMacro == null || favoriteMacro.toString().isEmpty()) {
            return null;
        } else {
            if (log.isDebugEnabled()) { log.debug("getFavoriteMacroForCurrentUser favoriteMacro=" + favoriteMacro); }
            return favoriteMacro.toString();
        }
    }

    public void setFavoriteMacroForCurrentUser(String favoriteMacroJsonString) {
        if (log.isDebugEnabled()) { log.debug("setFavoriteMacroForCurrentUser favoriteMacroJsonString=" + favoriteMacroJsonString); }
        // Null or empty input writes null under the user's key, which is how a user's favorites
        // are cleared; any other text is stored as given, without checking that it is valid JSON.
        if (favoriteMacroJsonString == null || favoriteMacroJsonString.isEmpty()) {
            extenderConfiguration.setPluginDataValue(this.FAVORITE_MACROS + getCurrentUserProfile().getUserKey().getStringValue(), null);
        } else {
            if (log.isDebugEnabled()) { log.debug("setFavoriteMacroForCurrentUser favoriteMacroJsonString=" + favoriteMacroJsonString); }
            extenderConfiguration.setPluginDataValue(this.FAVORITE_MACROS + getCurrentUserProfile().getUserKey().getStringValue(), favoriteMacroJsonString);
        }
    }

    public void queryTester(String query, String type) {
        List matchingResults = getDataBaseResults(query, type);
        // A null list means the query threw; getDataBaseResults has already swallowed the
        // exception, so only this warning remains.
        if (matchingResults == null) {
            log.warn("queryTester | " + type + " | query failed");
            return;
        }
        // Each row is logged as a whole and then element by element. Rows that are neither arrays
        // nor collections, such as a single-column JPA result, become an empty list, so only the
        // whole-row line appears for them.
        for (Object object : matchingResults) {
            List value = convertObjectToList(object);
            log.warn("queryTester | " + type + " | " + value);
            for (Object o : value) {
                log.warn("queryTester | " + type + " | " + o);
            }
        }
    }

    public List getDataBaseResults(String queryString, String queryType) {
        // Defaults to a JPQL query; the three-argument overload selects native SQL.
        return getDataBaseResults(queryString, queryType, false);
    }

    public List getDataBaseResults(String queryString, String queryType, boolean isNativeQuery) {
        if (log.isDebugEnabled()) {
            log.debug("getDataBaseResults [" + queryType + "] queryString: " + queryString);
        }
        // The lambda cannot assign a local variable, so the result list is passed out through this
        // map under the key "results".
        Map<String, List> transactionTemplateResults = new HashMap<>();
        TransactionTemplate tt = ComponentLocator.getComponent(TransactionTemplate.class);
        try {
            // The query runs inside a SAL transaction; any exception from creating or executing it
            // is caught below, logged only at debug level, and turned into a null return.
            tt.execute(
                    () -> {
                        Query query = null;
                        // True runs SQL against database tables; false runs JPQL over mapped
                        // entities.
                        if (isNativeQuery){
                            query = jpaQueryFactory.createNativeQuery(queryString);
                        }
                        else {
                            query = jpaQueryFactory.createQuery(queryString);
                        }
                        List results = query.getResultList();
                        transactionTemplateResults.put("results", results);
                        return null;
                    }
            );
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("getDataBaseResults [" + queryType + "] Exception: " + ex.getMessage());
            }
            if (log.isDebugEnabled()) {
                log.debug("getDataBaseResults [" + queryType + "] Exception: " + ExceptionUtils.getStackTrace(ex));
            }
            return null;
        }
        // A null result list is replaced by an empty list, so callers can tell failure (null)
        // apart from no rows (empty).
        List matchingResults = new ArrayList();
        if (transactionTemplateResults.get("results") != null) {
            matchingResults = transactionTemplateResults.get("results");
        }

        if (log.isDebugEnabled()) {
            log.debug("getDataBaseResults [" + queryType + "] matchingResults: " + matchingResults.size());
        }
        return matchingResults;
    }

    public static List<?> convertObjectToList(Object obj) {
        // Object arrays become a fixed-size list view over the same array, collections are copied
        // into a new ArrayList, and any other value, such as a single scalar, becomes an empty
        // list. A null argument throws NullPointerException at getClass.
        List<?> list = new ArrayList<>();
        if (obj.getClass().isArray()) {
            list = Arrays.asList((Object[])obj);
        } else if (obj instanceof Collection) {
            list = new ArrayList<>((Collection<?>)obj);
        }
        return list;
    }

    /**Space*/
    public String getSpaceDescription(SpaceDescription spaceDescription) {
        String bodyAsString = "";
        try {
            // From 7.0 on, the body is read by reflection from the object that getLatestVersion
            // returns; older versions call getBodyAsString directly.
            if (confluenceVersionIsGreaterThanOrEqualTo(7,0)) {
                Object versioned = spaceDescription.getLatestVersion();
                Method getBodyAsString = versioned.getClass().getMethod("getBodyAsString");
                // String concatenation turns a null body into the text "null" rather than an empty
                // string.
                bodyAsString = getBodyAsString.invoke(versioned) + "";
            } else {
                bodyAsString = spaceDescription.getBodyAsString();
            }
        } catch (Exception e) {}
        return bodyAsString;
    }

    /**Page*/
    public long getTrashDate(ContentEntityObject trashObject) {
        // -1 means no trash date: it is returned below 7.14, when no date is present, or when any
        // reflective step fails.
        long millisecond = -1L;
        try {
            if (confluenceVersionIsGreaterThanOrEqualTo(7,14)) {
                // The chain is getTrashDate() returning an Optional, get() returning an Instant,
                // then toEpochMilli(). An empty Optional makes get() throw NoSuchElementException,
                // which the catch turns into -1.
                Method getTrashDate = trashObject.getClass().getMethod("getTrashDate");
                Object optional = getTrashDate.invoke(trashObject);
                if (optional != null) {
                    Method get = optional.getClass().getMethod("get");
                    Object instant = get.invoke(optional);
                    if (instant != null) {
                        Method toEpochMilli = instant.getClass().getMethod("toEpochMilli");
                        Object millis = toEpochMilli.invoke(instant);
                        if (millis instanceof Long) {
                            millisecond = (long) millis;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
        }
        return millisecond;
    }

    // Compares only major.minor. For example, "7.13.2" against (7,14): the major 7 equals 7 and
    // the minor 13 < 14, so the result is false. "8.0" against (7,14) returns true without reading
    // the minor. A minor segment must exist when the version's major equals major.
    public boolean confluenceVersionIsGreaterThanOrEqualTo(int major, int minor) {
        String versionNumber = GeneralUtil.getVersionNumber();
        String[] versionNumbers = versionNumber.split("\\.");
        // A further trace: "6.15" against (7,0) gives 6 <= 7 and 6 != 7, so false without reading
        // the minor; "7.0" against (7,0) compares 0 < 0, which is false, so the result is true.
        if (Integer.parseInt(versionNumbers[0]) <= major && (Integer.parseInt(versionNumbers[0]) != major || Integer.parseInt(versionNumbers[1]) < minor)) {
            return false;
        }
        return true;
    }

    public boolean isReadOnly() {
        return this.accessModeService.isReadOnlyAccessModeEnabled();
    }

    public Response readOnlyMode() {
        // Every error builder in this class answers with HTTP 500 and a body map holding
        // "message"; none sets another status.
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "READ_ONLY mode is enabled");
        return Response.serverError().entity(response).build();
    }
    
    public boolean isLicenseIsValid() {
        return this.licenseHelper.isLicenseIsValid();
    }
    
    public boolean isNumeric(String str) {  
        // Uses Double.parseDouble, so "1e3", "NaN", "-0.5" and text with surrounding spaces all
        // count as numeric. Only NumberFormatException is caught, so a null argument throws
        // NullPointerException.
        try {  
          double d = Double.parseDouble(str);  
        } catch(NumberFormatException nfe) {  
          return false;  
        }  
        return true;  
    }  
    
    public boolean isSystemAdministrator(UserProfile userProfile) {
    	if (log.isDebugEnabled()) {
            log.debug("userProfile: " + (userProfile == null ? null : userProfile.getUsername()));
        }
    	// A null profile, as returned for an unknown user name, gives false.
    	if (userProfile != null && this.userManager.isSystemAdmin(userProfile.getUserKey())) {
            if (log.isDebugEnabled()) {
                log.debug("userProfile: " + userProfile.getUsername() + " - true");
            }
    		return true;
    	}
        if (log.isDebugEnabled()) {
            log.debug("userProfile: " + (userProfile == null ? null : userProfile.getUsername()) + " - false");
        }
    	return false;
    }
    
    public boolean isSystemAdministrator(String userName) {
    	// An unknown name resolves to a null profile and therefore to false.
    	return isSystemAdministrator(this.userManager.getUserProfile(userName));
    }
    
    public boolean isSystemAdministrator() {
        // Uses the request's remote user; with no one logged in the result is false. Unlike the
        // profile overload, nothing is logged.
        UserProfile user = this.userManager.getRemoteUser();
        if (user != null && userManager.isSystemAdmin(user.getUserKey())) {
            return true;
        }
        return false;
    }

    public boolean isConfluenceAdministrator(String userName) {
        return isConfluenceAdministrator(this.userManager.getUserProfile(userName));
    }

    public boolean isConfluenceAdministrator() {
        UserProfile userProfile = userManager.getRemoteUser();
        return isConfluenceAdministrator(userProfile);
    }

    public boolean isConfluenceAdministrator(UserProfile userProfile) {
        if (log.isDebugEnabled()) {
            log.debug("userProfile: " + (userProfile == null ? null : userProfile.getUsername()));
        }
        // System administrators count as administrators, so this is true for anyone who passes
        // either check.
        if (userProfile != null && (isSystemAdministrator(userProfile) || userManager.isAdmin(userProfile.getUserKey()))) {
            if (log.isDebugEnabled()) {
                log.debug("userProfile: " + userProfile.getUsername() + " - true");
            }
            return true;
        }
        if (log.isDebugEnabled()) {
            log.debug("userProfile: " + (userProfile == null ? null : userProfile.getUsername()) + " - false");
        }
        return false;
    }

    public boolean objectHasGlobalPermission(String permissionObject, String objectName, String permissionType) {
        // Scans every global permission entry. permissionObject must be "group" or "user"; any
        // other value matches nothing and yields false. The permission type is compared ignoring
        // case, while group and user names are compared exactly, so type "x" matches "X" but group
        // "Admins" does not match "admins".
        PermissionsAdministratorBuilder permissionsAdministratorBuilder = ComponentLocator.getComponent(PermissionsAdministratorBuilder.class);
        PermissionsAdministrator permissionsAdministrator = permissionsAdministratorBuilder.buildGlobalPermissionAdministrator();
        for (SpacePermission permission: permissionsAdministrator.getPermissions()) {
            if (permissionObject.equals("group") && permission.isGroupPermission() && permission.getType().equalsIgnoreCase(permissionType) && objectName.equals(permission.getGroup())) {
                return true;
            } else if (permissionObject.equals("user") && permission.isUserPermission() && permission.getType().equalsIgnoreCase(permissionType) && permission.getUserSubject() != null && permission.getUserSubject().getName().equals(objectName)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserExistByKey(HttpServletRequest request)
    {
        // Resolves the remote user key from the request, then reports whether a profile exists for
        // that key.
        UserKey userKey = this.userManager.getRemoteUserKey(request);
        UserProfile userProfile = this.userManager.getUserProfile(userKey);
        return userProfileExist(userProfile);
    }

    /** Token **/
    //  --------- TOKENS ACCESS TYPE --------  //
    //  ------------------ START -------------  //
    public void saveTokens(TokenContainer tokenContainer) {
        // Nothing is written when JAXB serialization fails and returns null; otherwise the XML is
        // encrypted and replaces the whole stored container.
        String content = getJaxbContentString(tokenContainer);
        if (content != null) {
            this.extenderConfiguration.setPluginDataValue(this.TOKENS, this.encrypt(content));
        }
    }

    public boolean isSensitiveCustomer() {
        // Both checks must hold, so the same customer flag outside an evaluation license gives
        // false; isBannedCustomer below follows the same rule.
        return this.licenseHelper.isSensitiveCustomer() && this.licenseHelper.isAtlassianLicenseIsEvaluation();
    }

    public boolean isBannedCustomer() {
        return this.licenseHelper.isBannedCustomer() && this.licenseHelper.isAtlassianLicenseIsEvaluation();
    }

    public boolean isDisabledForSpaceAdministrator(String type) {
        // Only a stored value equal to "true", ignoring case, counts as disabled; an unset entry
        // means enabled.
        Object objIsDisabled = extenderConfiguration.getPluginDataValue(this.RESTAPI + type);
        if (objIsDisabled == null) {
            return false;
        } else {
            return objIsDisabled.toString().equalsIgnoreCase("true");
        }
    }

    public void setApiConfiguration(String apiType, String disabled) {
        // Only names in APILIST or CONFIGLIST are written and unknown names are ignored silently;
        // the disabled value itself is stored without checking.
        if (APILIST.contains(apiType) || CONFIGLIST.contains(apiType)) {
            extenderConfiguration.setPluginDataValue(this.RESTAPI + apiType, disabled);
        }
    }

    public String getTokensAccessType() {
        // Unset reads as "bearer"; "basic" and "bearer" are matched ignoring case and returned in
        // lower case; every other stored value, including "all", maps to "all".
        Object optionObject = extenderConfiguration.getPluginDataValue(this.TOKEN_ACCESS_TYPE);
        if (optionObject == null) {
            return "bearer";
        }
        else
        if (optionObject.toString().equalsIgnoreCase("basic")) {
            return "basic";
        }
        else
        if (optionObject.toString().equalsIgnoreCase("bearer")) {
            return "bearer";
        }
        else {
            return "all";
        }
    }

    public void setTokensAccessType(String accessType) {
        // A non-null value other than basic is stored only if it is bearer or all, ignoring case,
        // and keeps the caller's casing. Null and basic take the else branch and are written
        // directly.
        if (accessType != null && !accessType.equalsIgnoreCase("basic")) {
            if (accessType.equalsIgnoreCase("bearer") || accessType.equalsIgnoreCase("all")) {
                extenderConfiguration.setPluginDataValue(this.TOKEN_ACCESS_TYPE, accessType);
            }
        } else {
            extenderConfiguration.setPluginDataValue(this.TOKEN_ACCESS_TYPE, accessType);
        }
    }

    public String getTokensConfig() {
        // Only a stored "limit", in any case, returns "limit"; unset or any other value returns
        // "nolimit".
        Object optionObject = extenderConfiguration.getPluginDataValue(this.TOKEN_LIMIT);
        if(optionObject == null) {
            return "nolimit";
        }
        else
        if(optionObject.toString().equalsIgnoreCase("limit")) {
            return "limit";
        }
        else{
            return "nolimit";
        }
    }

    public void saveTokensConfig(String option) {
        // The stored value is normalised: anything other than "limit" in any case, including null,
        // is saved as "nolimit".
        if(option != null && option.equalsIgnoreCase("limit")) {
            if (log.isDebugEnabled()) {
                log.debug("save limit OPTION: " + option);
            }
            extenderConfiguration.setPluginDataValue(this.TOKEN_LIMIT,"limit");
        } else {
            if (log.isDebugEnabled()) {
                log.debug("save nolimit OPTION: " + option);
            }
            extenderConfiguration.setPluginDataValue(this.TOKEN_LIMIT, "nolimit");
        }
    }
    //------------------TOKEN SAVED---------------//
    private String getTokensContainer() {
        // Returns "" when unset; a stored value that fails to decrypt also becomes "" through
        // decrypt.
        Object containerString = extenderConfiguration.getPluginDataValue(this.TOKENS);
        if (containerString == null) {
            return "";
        } else {
            return this.decrypt(containerString.toString());
        }
    }

    public TokenContainer getSavedTokens() {
        try {
            String content = getTokensContainer();
            // An empty string, from an unset or undecryptable entry, yields a new empty container
            // instead of an error.
            if (content != null && !content.equals("")) {
                TokenContainer tokenContainer = (TokenContainer) getUnmarshallerObject("TokenContainer").unmarshal(new StringReader(content));

                boolean migrate = false;
                ArrayList<Token> tokens = tokenContainer.getTokens();
                // Tokens are checked from the end backwards, and the loop stops at the first token
                // that already has a user key, so only the trailing run without keys is migrated.
                // For [A with key, B without, C without], C and then B are migrated and the loop
                // stops at A; for [A without, B with key], it stops at B at once and A is left as
                // is.
                for(int i=tokens.size()-1; i>=0; i--) {
                    Token token = tokens.get(i);
                    if (token.getUserKey() != null) {
                        break;
                    }
                    migrate = true;
                    log.warn("[TOKEN-MIGRATE-TO-KEY] --- START --- ");
                    // An empty user name gets an empty key, a name with no matching user gets the
                    // literal key "not found", and a known user gets its key string.
                    if (token.getUser().equals("")) {
                        log.warn("[TOKEN-MIGRATE-TO-KEY]   - user: " + token.getUser() + " set empty key");
                        token.setUserKey("");
                    } else if (!token.getUser().equals("")) {
                        ConfluenceUser confluenceUser = this.getConfluenceUserByName(token.getUser());
                        if (confluenceUser == null) {
                            log.warn("[TOKEN-MIGRATE-TO-KEY]   - user: " + token.getUser() + " not found");
                            token.setUserKey("not found");
                        } else {
                            log.warn("[TOKEN-MIGRATE-TO-KEY]   - user: " + token.getUser() + " set key: " + confluenceUser.getKey());
                            token.setUserKey(confluenceUser.getKey().getStringValue());
                        }
                    }
                }
                // The loop only changes the tokens in memory; writing them back means the next
                // read finds keys on the trailing tokens and skips migration.
                if (migrate) {
                    log.warn("[TOKEN-MIGRATE-TO-KEY] save migrated tokens into tokenContainer");
                    for (Token token: tokenContainer.getTokens()) {
                        log.warn("[TOKEN-MIGRATE-TO-KEY] saved token for token.getUser(): " + token.getUser() + " :: token.getUserKey(): " + token.getUserKey());
                    }
                    this.saveTokens(tokenContainer);
                    log.warn("[TOKEN-MIGRATE-TO-KEY] --- DONE --- ");
                }
                return tokenContainer;
            } else {
                return new TokenContainer();
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
            return new TokenContainer();
        }
    }

    //  --------- TOKENS ACCESS TYPE --------  //
    //  -------------------- END -------------  
    
    /**
     * Get the string representation of an object so that it can be exported to XML.
     * Note - the object isn't bound by as strict type constraints so that we can use these
     * conversions for different objects, the important thing will be to unmarshal to the right
     * kind of object on the way back in.
     *
     * @param object Object to export
     * @return String representation of object
     */
    private String getJaxbContentString(Object object) {
        String content = null;
        JAXBContext jaxbContext = null;
        // JAXB locates classes through the thread context class loader, so it is switched to the
        // loader of TokenContainer while the context is created and restored in finally even when
        // creation fails.
        Thread currentThread = Thread.currentThread();
        ClassLoader initialClassLoader = currentThread.getContextClassLoader();
        if (object instanceof TokenContainer) {
            currentThread.setContextClassLoader(TokenContainer.class.getClassLoader());
        }
        try {
        	// Only TokenContainer gets a context; for any other object jaxbContext stays null,
        	// createMarshaller below throws, the exception is caught, and the method returns null.
        	if (object instanceof TokenContainer) {
                jaxbContext = JAXBContext.newInstance(TokenContainer.class);
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
        } finally {
            currentThread.setContextClassLoader(initialClassLoader);
        }
        try {
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            // Formatted output adds line breaks and indentation to the XML before it is encrypted
            // and stored.
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            StringWriter stringWriter = new StringWriter();
            jaxbMarshaller.marshal(object, stringWriter);
            content = stringWriter.toString();
        } catch(Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
        }
        return content;
    }



    /**Users*/
    public boolean isUserExistByName(String userName)
    {
        UserProfile userProfile = this.userManager.getUserProfile(userName);
        return userProfileExist(userProfile);
    }

    public boolean userIsDeactivated(String userName) {
        return userAccessor.isDeactivated(userName);
    }

    public User getUserByName (String userName) {
        return userAccessor.getUserByName(userName);
    }

    public ConfluenceUser getAuthenticatedConfluenceUser() {
        // Returns the user the platform bound to the current thread, which is null for anonymous
        // requests.
        return AuthenticatedUserThreadLocal.get();
    }

    // The same thread-bound user as above, typed as the generic User interface.
    public User getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public ConfluenceUser getConfluenceUserByName(String userName) {
        return this.userAccessor.getUserByName(userName);
    }

    public boolean currentUserIsInConfluenceAdministratorGroup() {
        // Checks membership in the group literally named confluence-administrators, not the
        // administrator permission; a user who is an administrator through another group gets
        // false here, unlike isConfluenceAdministrator.
        return userAccessor.getGroupNames(getAuthenticatedConfluenceUser()).contains("confluence-administrators");
    }

    public ConfluenceUser getConfluenceUserByKey(String userKeyString) {
        // Wraps the string as a UserKey and asks only for a user that already exists.
        UserKey userKey = new UserKey(userKeyString);
        return this.userAccessor.getExistingUserByKey(userKey);
    }

    public UserProfile getUserProfileByName(String userName) {
        return this.userManager.getUserProfile(userName);
    }

    public UserProfile getCurrentUserProfile() {
        return userManager.getRemoteUser();
    }

    public UserProfile getUserProfile(String userKeyString) {
        UserKey userKey = new UserKey(userKeyString);
        return this.userManager.getUserProfile(userKey);
    }

    public Response permissionViolation() {
    	Map<String, Object> response = new HashMap<String, Object>();
    	response.put("message", "permission violation");
    	return Response.serverError().entity(response).build();
    }

    public Response licenseIsInvalid() {
    	Map<String, Object> response = new HashMap<String, Object>();
    	response.put("message", "license is not valid");
    	return Response.serverError().entity(response).build();
    }
    
    public Response userNotFound(String userName) {
    	Map<String, Object> response = new HashMap<String, Object>();
    	// The name is embedded as given, inside single quotes.
    	response.put("message", "user '" + userName + "' not found");
    	return Response.serverError().entity(response).build();
    }
    
    private boolean userProfileExist(UserProfile userProfile) {
    	if (userProfile != null) {
    		return true;
    	} else {
    		return false;
    	}
    }

    public Response fieldRequired(String fieldName) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "field '" + fieldName + "' is required");
        return Response.serverError().entity(response).build();
    }

    public Response taskIdNotExist(String taskId) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "task id '" + taskId + "' not found");
        return Response.serverError().entity(response).build();
    }

    public Response spaceNotExist(String spaceKey) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "space with a key '" + spaceKey + "' does not exist");
        return Response.serverError().entity(response).build();
    }

    public Response attachmentIdNotExist(Long contentId) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "attachment with id '" + contentId + "' does not exist");
        return Response.serverError().entity(response).build();
    }

    public Response contentIdNotExist(Long contentId) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "content with id '" + contentId + "' does not exist");
        return Response.serverError().entity(response).build();
    }

    public Response contentNameNotExist(String contentName) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "content with a name '" + contentName + "' does not exist");
        return Response.serverError().entity(response).build();
    }

    public Response spaceIsNotGlobal(String spaceKey) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "space with a key '" + spaceKey + "' is a personal space");
        return Response.serverError().entity(response).build();
    }

    public Response spaceExists(String spaceKey) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "space with a key '" + spaceKey + "' already exists");
        return Response.serverError().entity(response).build();
    }

    public Response invalidSpaceKey(String spaceKey) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "space keys may only consist of ASCII letters or numbers (A-Z, a-z, 0-9)");
        return Response.serverError().entity(response).build();
    }

    public String unescapeHtml(String text) {
    	if (text == null) {
    		return "";
    	} else {
    		// unescapeHtml4 turns entities such as &lt; back into <; null becomes an empty string
    		// rather than null.
    		return StringEscapeUtils.unescapeHtml4(text);
    	}
    }

    public Response customMessageError(String message, boolean addStatusCanceled) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", message);
        // The "status" entry with value "canceled" is added only on request; the HTTP status is
        // 500 either way.
        if (addStatusCanceled) {
            response.put("status", "canceled");
        }
        return Response.serverError().entity(response).build();
    }

    public Response customMessageError(String message) {
        return customMessageError(message, false);
    }

    public Response groupNotExist(String groupName) {
    	Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "group '" + groupName + "' not found");
        return Response.serverError().entity(response).build();
    }
    
    public Response permissionTypeNotExist(String permissionType) {
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("message", "permission type '" + permissionType + "' not found");
        return Response.serverError().entity(response).build();
    }
    
    public ArrayList<String> getJSONarray(JSONObject jsonObject, String key) {
    	// Accepts either an array or a single value under the key: {"g":["a","b"]} gives [a, b],
    	// {"g":"a"} gives [a], and a missing key gives an empty list. The debug call has no
    	// isDebugEnabled guard, so the JSON is always turned into a string first.
    	log.debug("getJSONarray - jsonObject:'" + jsonObject.toString() + "' object:'" + key + "'");
    	ArrayList<String> arrayStringJSON = new ArrayList<String>();
		if (jsonObject.has(key)) {
			Object objectToTest = jsonObject.get(key);
			if (objectToTest instanceof JSONArray) {
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				for (int i=0;i<jsonArray.length();i++) {
					arrayStringJSON.add(jsonArray.getString(i));
				}
			} else {
				arrayStringJSON.add(objectToTest.toString());
			}
		}
    	return arrayStringJSON;
    }
    
    public ArrayList<Long> getLongJSONarray(JSONObject jsonObject, String key) {
    	log.debug("getLongJSONarray - jsonObject:'" + jsonObject.toString() + "' object:'" + key + "'");
    	ArrayList<Long> arrayList = new ArrayList<Long>();
    	// getJSONArray throws JSONException when the key is missing or does not hold an array.
    	// Each element goes through toString and Long.parseLong, so 12 and "12" both give 12,
    	// while "1.5" throws NumberFormatException.
    	JSONArray jsonArray = jsonObject.getJSONArray(key);
    	if (jsonArray != null) { 
    		int len = jsonArray.length();
    		for (int i=0;i<len;i++){
    			arrayList.add(Long.parseLong(jsonArray.get(i).toString()));
    		} 
    	}
    	return arrayList;
    }

    public boolean isCurrentUserHasSpaceViewPermission(Space space)
    {
        // The current user may be null for anonymous requests and is passed on unchanged; the
        // permission manager decides the outcome in that case.
        ConfluenceUser confluenceUser = this.getAuthenticatedConfluenceUser();
        List<String> permissions = new ArrayList<String>(Arrays.asList("VIEWSPACE"));
        return this.spacePermissionManager.hasAllPermissions(permissions, space, confluenceUser);
    }

    public boolean isCurrentUserHasSpaceCreatePagePermission(Space space)
    {
        if (space == null) {
        	return false;
        }
        ConfluenceUser confluenceUser = this.getAuthenticatedConfluenceUser();
        // EDITSPACE is the space permission checked for adding pages; a null space is refused
        // before the manager is asked.
        List<String> permissions = new ArrayList<String>(Arrays.asList("EDITSPACE"));
        return this.spacePermissionManager.hasAllPermissions(permissions, space, confluenceUser);
    }

    public boolean isUserIsSpaceAdministrator(Space space, ConfluenceUser confluenceUser)
    {
    	if (space == null || confluenceUser == null) {
    		return false;
    	} else {
	        // Holding SETSPACEPERMISSIONS in the space is what makes the user count as a space
	        // administrator here.
	        List<String> permissions = new ArrayList<String>(Arrays.asList("SETSPACEPERMISSIONS"));
	        return this.spacePermissionManager.hasAllPermissions(permissions, space, confluenceUser);
    	}
    }

    public boolean isUserIsSpaceAdministrator(Space space, String userName)
    {
    	if (space == null) {
    		return false;
    	} 
    	// The name is resolved to a profile and then to a user by the profile's user name, so a
    	// name with no profile or no user gives false.
    	UserProfile userProfile = userManager.getUserProfile(userName);
    	if (userProfile == null) {
    		return false;
    	}
    	ConfluenceUser confluenceUser = (ConfluenceUser) getUserByName(userProfile.getUsername());
    	if (confluenceUser == null) {
    		return false;
    	}	
        List<String> permissions = new ArrayList<String>(Arrays.asList("SETSPACEPERMISSIONS"));
        return this.spacePermissionManager.hasAllPermissions(permissions, space, confluenceUser);
    }
    
    public boolean isCurrentUserIsSpaceAdministrator(Space space)
    {
    	if (space == null) {
    		return false;
    	}
        ConfluenceUser confluenceUser = this.getAuthenticatedConfluenceUser();
        // Anonymous callers get false before any permission lookup.
        if (confluenceUser == null ) {
        	return false;
        }
        List<String> permissions = new ArrayList<String>(Arrays.asList("SETSPACEPERMISSIONS"));
        return this.spacePermissionManager.hasAllPermissions(permissions, space, confluenceUser);
    }
    
    private Unmarshaller getUnmarshallerObject(String className) {
        // Follows getJaxbContentString: the loader switch and context creation only happen when
        // className contains "TokenContainer". For any other name the context stays null,
        // createUnmarshaller throws, and the exception is rethrown wrapped in RuntimeException
        // instead of returning null.
        JAXBContext jaxbContext = null;
        Thread currentThread = Thread.currentThread();
        ClassLoader initialClassLoader = currentThread.getContextClassLoader();
        if (className.contains("TokenContainer")) {
            currentThread.setContextClassLoader(TokenContainer.class.getClassLoader());
        }
        try {
            if (className.contains("TokenContainer")) {
                jaxbContext = JAXBContext.newInstance(TokenContainer.class);
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
        } finally {
            currentThread.setContextClassLoader(initialClassLoader);
        }
        try
        {
            return jaxbContext.createUnmarshaller();
        }
        catch (Exception ex)
        {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
            throw new RuntimeException(ex);
        }

    }

    /***********************************GROUP LOGIN ****************************/
    public Map<String, Object> addUserGroupDetails(Map<String, Object> mapIn, User confluenceUser, String dateFormatApi) {
        // For every profile group, the map gets the group name mapped to a one-element list
        // holding key-to-value pairs for that group's profile keys; missing properties become "".
        // The input map is changed in place and also returned.
        for (String group: this.userDetailsManager.getProfileGroups())
        {
            List<Map<String, String>>  userGroups= new ArrayList();
            Map<String, String> details= new HashMap();
            for (String key: this.userDetailsManager.getProfileKeys(group))
            {
                String property = this.userDetailsManager.getStringProperty(confluenceUser, key);
                details.put(key, property == null ? "" : property);
            }
            userGroups.add(details);
           mapIn.put(group,userGroups);
        }

        String fullDateFormat = "";
        // A caller's date pattern gets a time part appended, so "dd.MM.yyyy" becomes "dd.MM.yyyy
        // HH:mm:ss"; null or empty falls back to "yyyy-MM-dd HH:mm:ss". An invalid pattern makes
        // SimpleDateFormat throw IllegalArgumentException.
        if (dateFormatApi != null && !dateFormatApi.equals("")) {
            fullDateFormat = dateFormatApi + " HH:mm:ss";
        } else {
            fullDateFormat = "yyyy-MM-dd HH:mm:ss";
        }

        SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);

        TimestampedUser timestampedUser = null;
        // Login details come from the login manager; the directory user is looked up separately,
        // and any failure there only leaves the created and updated entries null.
        LoginInfo loginInfo = this.loginManager.getLoginInfo(confluenceUser.getName());
        try {
            timestampedUser = (TimestampedUser) crowdService.getUser(confluenceUser.getName());
        } catch (Exception ex) {
            log.debug("cant get CachedCrowdUser : " + confluenceUser.getName());
        }
        // Each date is stored twice: as the Date object and as a formatted string under the same
        // name plus "String"; a missing date gives null in both.
        mapIn.put("createdDate", timestampedUser == null ? null : timestampedUser.getCreatedDate());
        mapIn.put("updatedDate", timestampedUser == null ? null : timestampedUser.getUpdatedDate());
        mapIn.put("lastSuccessfulLoginDate", loginInfo.getLastSuccessfulLoginDate());
        mapIn.put("lastFailedLoginDate", loginInfo.getLastFailedLoginDate());
        mapIn.put("createdDateString", timestampedUser == null ? null : sdfFull.format(timestampedUser.getCreatedDate()));
        mapIn.put("updatedDateString", timestampedUser == null ? null : sdfFull.format(timestampedUser.getUpdatedDate()));
        mapIn.put("lastSuccessfulLoginDateString", loginInfo.getLastSuccessfulLoginDate() == null ? null : sdfFull.format(loginInfo.getLastSuccessfulLoginDate()));
        mapIn.put("lastFailedLoginDateString", loginInfo.getLastFailedLoginDate() == null ? null : sdfFull.format(loginInfo.getLastFailedLoginDate()));
        // Access is decided by membership in the full list of user names with product access,
        // fetched on every call.
        if (this.userAccessor.getUserNamesWithConfluenceAccess().contains(confluenceUser.getName()))
        {
            mapIn.put("hasAccessToUseConfluence", true);
        } else
        {
            mapIn.put("hasAccessToUseConfluence", false);
        }
        return mapIn;
    }

    public void resetCaptcha (User user) {
        // Resets the failed login count that the login manager keeps for this user.
        loginManager.resetFailedLoginCount(user);
    }

    public Map<String, Object> addUserGroupDetails(Map<String, Object> mapIn, String userName, String dateFormatApi) {
        // Resolves the name to a user first and then delegates to the User overload.
        return addUserGroupDetails(mapIn, getUserByName(userName), dateFormatApi);
    }

    /***********************************GROUP LOGIN ****************************/

    /**
     * Check list
     *
     */
    private static final ArrayList APILIST = new ArrayList<String>(Arrays.asList(
            "templateDelete",
            "spaceAddCategory",
            "spaceAddPermissionForGroup",
            "spaceRemoveAllPermissionForGroup",
            "spaceRemovePermissionForGroup",
            "spaceAddPermissionForUser",
            "spaceRemoveAllPermissionForUser",
            "spaceRemovePermissionForUser",
            "attachmentDeleteVersionId",
            "exportSpace",
            "replaceAll",
            "addShortcut",
            "trashPurgeAll",
            "trashPurgeContent",
            "trashRestoreContent",
            "manageSpacePermissionsForUser",
            "manageSpacePermissionsForGroup",
            "contentPrepend",
            "contentAppend",
            "contentReplaceAll",
            "changeSpaceStatus",
            "changeSpaceCreatorSpaceKey",
            "addContentPermissionUserByName",
            "removeContentPermissionUserByName",
            "addContentPermissionGroupByName",
            "removeContentPermissionGroupByName",
            "logDebug"
    ));

    // Only these names and those in APILIST can be set through setApiConfiguration;
    // getConfiguration reports stored values for these, while getDisabledApiConfiguration reports
    // APILIST names whose value is true.
    private static final ArrayList CONFIGLIST = new ArrayList<String>(Arrays.asList(
    		"global.search"
	));

    public ArrayList<Map<String, Object>> getConfiguration() {
        // Each stored entry becomes a separate one-entry map keyed by the full prefixed name, e.g.
        // RESTAPI + "global.search" mapped to its stored value; unset entries are left out.
        ArrayList<Map<String, Object>> configList = new ArrayList<Map<String, Object>>();
        for(int i=0; i < CONFIGLIST.size(); i++) {
            Object apiConfiguration = extenderConfiguration.getPluginDataValue(this.RESTAPI + CONFIGLIST.get(i));
            if (apiConfiguration != null) {
                Map<String, Object> value = new HashMap<String, Object>();
                value.put(this.RESTAPI + CONFIGLIST.get(i), apiConfiguration);
                configList.add(value);
            }
        }
        return configList;
    }

    public ArrayList getDisabledApiConfiguration() {
        // Returns the short API names, without the prefix, whose stored value is "true" ignoring
        // case; unset or any other value counts as enabled.
        ArrayList apiDisabled = new ArrayList();
        for(int i=0; i < APILIST.size(); i++) {
            Object apiConfiguration = extenderConfiguration.getPluginDataValue(this.RESTAPI + APILIST.get(i));
            if (apiConfiguration != null) {
                boolean isDisabled = apiConfiguration.toString().equalsIgnoreCase("true");
                if(isDisabled) {
                    apiDisabled.add(APILIST.get(i));
                }
            }
        }
        return apiDisabled;
    }

    //    ----- get By ------//
    public Page getLastModifiedFromPageDao(Space space) {
        return getLastModifiedFromPageDao(space, 1);
    }

    public Page getLastModifiedFromPageDao(Space space, int maxResults){
        // Whatever maxResults is, only the first page in the list is returned, and an empty list
        // gives null; space must not be null, because its key is read first.
        List<Page> recentlyUpdatedPages = pageDao.getRecentlyUpdatedPages(maxResults, space.getKey());
        if (!recentlyUpdatedPages.isEmpty()) {
            return recentlyUpdatedPages.get(0);
        }
        return null;
    }

    public BlogPost getBlogPostFromPageDao(String spaceKey, String blogPostName){
        // Any exception from the DAO is swallowed and returned as null, the same result as a
        // missing post.
        try {
            return blogPostDao.getBlogPostByTitle(spaceKey, blogPostName);
        } catch (Exception e) {
            return null;
        }
    }

    public BlogPost getBlogPostFromPageDao(Space space, String blogPostName){
        return getBlogPostFromPageDao(space.getKey(), blogPostName);
    }

    public BlogPost getBlogPostFromPageDao(Long blogPostId){
        if (log.isDebugEnabled()) {
            log.debug("blogPostId: " + blogPostId);
        }
        try {
            return blogPostDao.getById(blogPostId);
        } catch (Exception e) {
            return null;
        }
    }

    public Space getSpaceFromSpaceDao(String spaceKey) {
        return spaceDao.getSpace(spaceKey);
    }

    public Space getSpaceFromSpaceDao(Long spaceId) {
        return spaceDao.getById(spaceId);
    }

    public List<Space> getAllSpacesFromSpaceDao() {
        // Asking for spaces created after 1 January 1900 returns spaces regardless of their
        // creation date; Calendar.set keeps the current time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(1900, Calendar.JANUARY, 1);
        return spaceDao.getSpacesCreatedAfter(calendar.getTime());
    }

    public Page getPageFromPageDao(String spaceKey, String pageName) {
        // An unknown key passes a null space to the overload, where any exception from the DAO
        // becomes null.
        return getPageFromPageDao(getSpaceFromSpaceDao(spaceKey), pageName);
    }

    public Page getPageFromPageDao(Space space, String pageName) {
        try {
            return pageDao.getPage(space, pageName);
        } catch (Exception e) {
            return null;
        }
    }

    public Page getPageFromPageDao(Long pageId) {
        if (log.isDebugEnabled()) {
            log.debug("pageId: " + pageId);
        }
        try {
            return pageDao.getPageById(pageId);
        } catch (Exception e) {
            return null;
        }
    }

    public SpacePermissionManager getSpacePermissionManager() {
        return spacePermissionManager;
    }

    public boolean isLicensedForDataCenter() {
        return licenseService.isLicensedForDataCenter();
    }

    /***************** getJsonBodyForAuditRecord START *****************/
    public String getJsonBodyForAuditRecord(HttpServletRequest httpRequest)
    {
        // Builds text of the form "?query; body": with query a=1 and body {"x":1} the result is
        // ?a=1; {"x":1}, and with neither it is "".
        String queryString = (httpRequest.getQueryString() != null && ! httpRequest.getQueryString().equals("") ? "?" + httpRequest.getQueryString() : "");
        String content = "";
        String description = "";
        try
        {
            // Reading the body with the platform character encoding consumes the request stream,
            // so nothing can read the body after this call; a read failure leaves the body part
            // empty.
            content = IOUtils.toString(httpRequest.getInputStream(), getCharacterEncoding());
            if (content == null) content = "";
        }
        catch (Exception e)
        {
            // NO ISSUE
        }

        if (! queryString.equals("")) { description += queryString; }
        if (! content.equals("")) {
            if (! description.equals("")) description += "; ";
            description += content;
        }

        return description;
    }

    public String getCharacterEncoding()
    {
        return GeneralUtil.getCharacterEncoding();
    }

    public String decodeUrlParam(String param)
    {
        return HtmlUtil.urlDecode(param);
    }
    /*************** getJsonBodyForAuditRecord END *******************/

    /**
     * i18n
     */
    private I18NBean getI18NBean()
    {
        // The locale comes from the authenticated user's settings and falls back to the JVM
        // default; a bean is fetched from the factory on every call.
        Locale locale = localeManager.getLocale(getAuthenticatedUser());
        if (locale == null) locale = Locale.getDefault();
        return ComponentLocator.getComponent(I18NBeanFactory.class).getI18NBean(locale);
    }

    public String getUntransformedRawText(String key)
    {
        return this.getI18NBean().getUntransformedRawText(key);
    }

    public String getTranslation(String key)
    {
        return this.getI18NBean().getText(key);
    }

    public String getTranslation(String key, List<String> args)
    {
        return this.getI18NBean().getText(key, args);
    }

    // ------ [AUDIT] Start ------
    public void addAuditRecord(String description, String category, AffectedObject targetAffectedUser, List<Map<String, String>> changedValues, AuditAttribute auditAttribute) {
        // Each map is expected to hold "name", "oldValue" and "newValue"; a missing entry becomes
        // null in its ChangedValue.
        List<ChangedValue> changedValueList = new ArrayList();
        for (Map<String, String> value: changedValues) {
            changedValueList.add(new ChangedValue(value.get("name"), value.get("oldValue"), value.get("newValue")));
        }
        try {
            AuditService auditService = ComponentLocator.getComponent(AuditService.class);
            // Both branches build the same event and differ only in the extra attribute. The first
            // changed value is also set on its own, so at least one is needed: an empty list makes
            // get(0) throw inside the try and the record is dropped with only an error log. A null
            // target object ends the same way.
            if (auditAttribute != null) {
                auditService.audit(
                        AuditEvent
                                .fromI18nKeys(category, description, CoverageLevel.BASE)
                                .affectedObject(AuditResource.builder(targetAffectedUser.getName(), targetAffectedUser.getObjectType()).build())
                                .changedValue(changedValueList.get(0))
                                .changedValues(changedValueList)
                                .extraAttribute(auditAttribute)
                                .build()
                );
            } else {
                auditService.audit(
                        AuditEvent
                                .fromI18nKeys(category, description, CoverageLevel.BASE)
                                .affectedObject(AuditResource.builder(targetAffectedUser.getName(), targetAffectedUser.getObjectType()).build())
                                .changedValue(changedValueList.get(0))
                                .changedValues(changedValueList)
                                .build()
                );
            }

        } catch (Exception e) {
            log.error("addAuditRecordException 1 " + e.getMessage());
        }
    }
    // ------ [AUDIT] End ------

    public com.atlassian.confluence.api.model.people.User getPeopleUser(UserProfile userProfile) {
        // Builds an API user from the profile's user name, full name and key; the first
        // constructor argument is passed as null.
        return new com.atlassian.confluence.api.model.people.User(null, userProfile.getUsername(), userProfile.getFullName(), userProfile.getUserKey());
    }

    /****getBaseUrl****/
    public SettingsManager getSettingsManager()
    {
        return settingsManager;
    }

    public Settings getGlobalSettings()
    {
        // Each settings getter below reads the global settings object anew through
        // SettingsManager.
        return getSettingsManager().getGlobalSettings();
    }

    public boolean isExternalUserManagement() {
        return getGlobalSettings().isExternalUserManagement();
    }
    
    public String getBaseUrl() {
        return getGlobalSettings().getBaseUrl();
    }

    public String getDefaultUsersGroup() {
        return getGlobalSettings().getDefaultUsersGroup();
    }
    
    public String getSharedHomeDirectory() {
    	try {
    		// Any failure returns an empty string and is logged only at debug level.
    		return bootstrapManager.getSharedHome().toString();
    	} catch(Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
    		return "";
    	}
    }
    
    public String getBootstrapProperty(String bootstrapKey) {
    	try {
    		// Resolves the named bootstrap property as a file path; a missing property or a lookup
    		// failure returns "" instead of throwing.
    		return bootstrapManager.getFilePathProperty(bootstrapKey).toString();
    	} catch(Exception ex) {
        	if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
    		return "";
        }
    }
    
    public String getLocalHomeDirectory() {
    	try {
    		return bootstrapManager.getLocalHome().toString();
    	} catch(Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
    		return "";
    	}
    }
    
    private static String replace (String valueFrom, String valueTo) {
        // Removes every space and '!' from the first argument.
        return valueFrom.replace(" ", "").replace("!", "");
    }
    
    private static String replaceAll (String valueFrom, String valueTo) {
        // Removes every '@' from the first argument.
        return valueFrom.replace("@" ,"");
    }
    
    public Iterable<? extends ContentPermission> getContentPermissionsCopy(ContentPermissionSet contentPermissionSet) {
    	return contentPermissionSet.getContentPermissionsCopy();
    }
    
    public String getXsrfToken(boolean generate, HttpServletRequest request) {
    	XsrfTokenGenerator xsrfTokenGenerator = ComponentLocator.getComponent(XsrfTokenGenerator.class);
    	// With generate set, a token is produced from the request as given, even when it is null;
    	// without it, a null request gives "" and a non-null one still gets a token, so both modes
    	// generate whenever a request exists.
    	if (generate) {
    		return xsrfTokenGenerator.generateToken(request);
    	} else {
	    	if(request != null) {
		        return xsrfTokenGenerator.generateToken(request);
	    	}
	    	return "";
    	}
    }
    
    public boolean skipParamSpaceValidation(String spaceKey, BlogPost blogPost) {
        // A missing blog post, page or space leaves nothing to compare, so validation is skipped
        // and true is returned.
        if (blogPost == null) return true;
        return skipParamSpaceValidation(spaceKey, blogPost.getSpace());
    }

    public boolean skipParamSpaceValidation(String spaceKey, Page page) {
        if (page == null) return true;
        return skipParamSpaceValidation(spaceKey, page.getSpace());
    }

    public boolean skipParamSpaceValidation(String spaceKey, Space space) {
        if (space == null) return true;
        return skipParamSpaceValidation(spaceKey, space.getKey());
    }

    public boolean skipParamSpaceValidation(String spaceKeyOne, String spaceKeyTwo) {
        if (log.isDebugEnabled()) {
            log.debug("skipParamSpaceValidation : spaceKeyOne=" + spaceKeyOne);
            log.debug("skipParamSpaceValidation : spaceKeyTwo=" + spaceKeyTwo);
        }
        // False only when a non-empty first key differs from the second, case-sensitively:
        // ("DOC","DOC") and ("","HR") give true, while ("DOC","HR") and ("doc","DOC") give false.
        if (spaceKeyOne != null && !spaceKeyOne.equals("") && !spaceKeyOne.equals(spaceKeyTwo)) return false;
        return true;
    }

    public boolean getTokenConfigurationSecureMode() {
        // Secure mode is on only when the bootstrap property reads exactly "true"; an unset
        // property or a failed lookup reads as "" and so means off.
        String tokenSecureMode = getBootstrapProperty("extender.token.secure.mode");
        if (tokenSecureMode != null && tokenSecureMode.equals("true")) {
            return true;
        }
        return false;
    }
    
    public static String encrypt(String valueToEnc) {
        try {
            // Key and cipher are rebuilt from the constants on each call. The input is encoded
            // with the platform default charset, encrypted and Base64-encoded; any failure,
            // including a null input, returns "" and is logged only at debug level.
            Key key = getKeySpec(PLUGIN_INTERNAL_BLG);
            Cipher c = getCipSpec(PLUGIN_INTERNAL_BLG);
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] encValue = c.doFinal(valueToEnc.getBytes());
            return Base64.getEncoder().encodeToString(encValue);
        } catch(Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
            return "";
        }
    }    

    private static String decrypt(String encryptedValue) {
        try {
            Key key = getKeySpec(PLUGIN_INTERNAL_BLG);
            Cipher c = getCipSpec(PLUGIN_INTERNAL_BLG);
            // Reverses encrypt: Base64-decode, decrypt, then build the text with the default
            // charset. Invalid Base64, a wrong key or a padding error all give "", which callers
            // treat as no value.
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] decodedValue = Base64.getDecoder().decode(encryptedValue);
            byte[] decValue = c.doFinal(decodedValue);
            return new String(decValue);
        } catch(Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
            return "";
        }
    }

    protected static String getSaltString() {
        // Builds an 18-character random string from 36 uppercase letters and digits; nextFloat
        // lies in [0, 1), so the index stays between 0 and 35.
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        StringBuilder salt = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        while (salt.length() < 18) {
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        String saltStr = salt.toString();
        return saltStr;
    }

    private static Key getKeySpec(String value) {
        // The key bytes come from Base64-decoding the two constants after replace and replaceAll
        // strip spaces, '!' and '@', then removing PLUGIN_KEY and '-'. The random salt is appended
        // and then removed again, so it does not change the key. The argument, joined with
        // PLUGIN_INTERNAL_ALG and decoded the same way, supplies the key algorithm name.
        String temp = replace(replaceAll(PLUGIN_INTERNAL_BEY.trim(),"#"),"%").trim();
        String salt = getSaltString();
        return new SecretKeySpec((
                new String(Base64.getDecoder().decode(replace(replaceAll(PLUGIN_INTERNAL_KEY,"#"),"%").trim() + temp))
                + salt)
                .replace(PLUGIN_KEY, "")
                .replace(salt, "")
                .replace("-","")
                .getBytes(),
                new String(Base64.getDecoder().decode(replace(replaceAll(value.trim(),"["),"]") + replace(replaceAll(PLUGIN_INTERNAL_ALG.trim(),"#"),"%").trim()))
                        .replace(PLUGIN_KEY, "")
                        .replace("-",""));
    }

    private static Cipher getCipSpec(String value) {
        // The transformation name is decoded the same way as the key algorithm in getKeySpec, with
        // a salt prefixed and removed again; a lookup failure returns null, which makes init throw
        // in encrypt or decrypt and so ends in their "" result.
        String salt = getSaltString();
        try {
            return Cipher.getInstance((
                    salt + new String(Base64.getDecoder().decode(replace(replaceAll(value.trim(),"["),"]") + replace(replaceAll(PLUGIN_INTERNAL_ALG.trim(),"#"),"%").trim()))
            ).replace(salt, "")
                    .replace(PLUGIN_KEY, "")
                    .replace("-","")
            );
        } catch(Exception ignored) {
            return null;
        }
    }

    public String getContentCompactViewKey() {
    	ConfluenceUser confluenceUser = getAuthenticatedConfluenceUser();
    	// Anonymous users, or users without a key, get "" instead of a per-user key; otherwise the
    	// key is CONTENT_COMPACT_VIEW, a dot, then the user key.
    	if (confluenceUser == null || confluenceUser.getKey() == null) {
    		return "";
    	} else {
    		return this.CONTENT_COMPACT_VIEW + "." + confluenceUser.getKey().getStringValue();
    	}
    }
    
    public String getContentFullScreenViewKey() {
    	ConfluenceUser confluenceUser = getAuthenticatedConfluenceUser();
    	// Same rule as the compact view key, built on CONTENT_FULL_SCREEN_VIEW.
    	if (confluenceUser == null || confluenceUser.getKey() == null) {
    		return "";
    	} else {
    		return this.CONTENT_FULL_SCREEN_VIEW + "." + confluenceUser.getKey().getStringValue();
    	}
    }
    
    public String getBreadcrumbsKey() {
    	ConfluenceUser confluenceUser = getAuthenticatedConfluenceUser();
    	// Same rule as the compact view key, built on BREADCRUMBS.
    	if (confluenceUser == null || confluenceUser.getKey() == null) {
    		return "";
    	} else {
    		return this.BREADCRUMBS + "." + confluenceUser.getKey().getStringValue();
    	}
    }

    //  -------------------- FUNCTIONALITY CONFIG - START -------------  //
    public String getFavoriteMacrosGroups() {
        // These getters return storage key names, not stored values; values are read through
        // getBandanaObjectByType, as isVisibleForUser does.
        return this.FAVORITE_MACROS_GROUPS;
    }

    public String getFavoriteMacrosAllowAll() {
        return this.FAVORITE_MACROS_ALLOW_ALL;
    }

    public String getSourceEditorGroups() {
        return this.SOURCE_EDITOR_GROUPS;
    }

    public String getSourceEditorAllowAll() {
        return this.SOURCE_EDITOR_ALLOW_ALL;
    }

    public String getWatchTreeContentLimit() {
        return this.WATCH_TREE_CONTENT_LIMIT;
    }

    public Long getWatchTreeContentLimitAsLong() {
        try {
            // Falls back to 2000 when the value is unset, empty, "null", not numeric, or numeric
            // but not a whole number: "500" gives 500, while "1.5" passes isNumeric, fails
            // Long.parseLong, and the catch returns 2000.
            Object watchTreeContentLimit =  getBandanaObjectByType(this.getWatchTreeContentLimit());
            if (
                    watchTreeContentLimit == null
                    || watchTreeContentLimit.toString().isEmpty()
                    || watchTreeContentLimit.toString().equalsIgnoreCase("null")
                    || !isNumeric(watchTreeContentLimit.toString())
            ) {
                return 2000L;
            } else {
                return Long.parseLong(watchTreeContentLimit.toString());
            }
        } catch (Exception e)  {
            return 2000L;
        }
    }

    public String getComplexityReportsGroups() {
        return this.COMPLEXITY_REPORT_GROUPS;
    }

    public String getComplexityReportsAllowAll() {
        return this.COMPLEXITY_REPORT_ALLOW_ALL;
    }

    public String getComplexityFirstLevelMessage() {
        return this.COMPLEXITY_FIRST_LVL_MESSAGE;
    }

    public String getComplexitySecondLevelMessage() {
        return this.COMPLEXITY_SECOND_LVL_MESSAGE;
    }

    public String getComplexityThirdLevelMessage() {
        return this.COMPLEXITY_THIRD_LVL_MESSAGE;
    }

    public String getComplexitySecondLevelLimit() {
        return this.COMPLEXITY_SECOND_LVL_LIMIT;
    }

    public String getComplexityThirdLevelLimit() {
        return this.COMPLEXITY_THIRD_LVL_LIMIT;
    }

    public String getComplexityExcessiveNestedTags() {
        return this.COMPLEXITY_EXCESSIVE_NESTED_TAGS;
    }

    public String getNotifyWatchersPrimaryButton() {
        return this.NOTIFY_WATCHERS_PRIMARY_BUTTON;
    }

    public String getNotifyWatchersGroups() {
        return this.NOTIFY_WATCHERS_GROUPS;
    }

    public String getNotifyWatchersAllowAll() {
        return this.NOTIFY_WATCHERS_ALLOW_ALL;
    }
    //  -------------------- FUNCTIONALITY CONFIG - END -------------  //
    //  -------------------- USER AUTHENTICATION - START -------------  //
    private String getUserAuthenticationContext() {
        return this.USER_AUTH_CONTEXT;
    }

    public void setUserAuthenticationContextAsValid() {
        // Stores "valid" under USER_AUTH_CONTEXT plus the authenticated user's key; the key is
        // read from that user, so an authenticated user is required.
        setBandanaObjectByType(
                getUserAuthenticationContext() + getAuthenticatedConfluenceUser().getKey().getStringValue(),
                "valid"
        );
    }

    public void setUserAuthenticationContextAsNotValid() {
        // Removes the entry rather than storing another value, so the check below finds nothing
        // and returns false.
        removeBandanaObjectByType(
                getUserAuthenticationContext() + getAuthenticatedConfluenceUser().getKey().getStringValue()
        );
    }

    public boolean isUserAuthenticationContextIsValid() {
        Object twoStepVerification = getBandanaObjectByType(
                getUserAuthenticationContext() + getAuthenticatedConfluenceUser().getKey().getStringValue()
        );
        // Only the exact text "valid" passes; an unset entry or any other value gives false.
        if (twoStepVerification == null || twoStepVerification.toString() == null || !twoStepVerification.toString().equals("valid")) {
            return false;
        } else {
            return true;
        }
    }
    //  -------------------- USER AUTHENTICATION - END -------------  //
    //  -------------------- USER AUTHENTICATION - FOR USER ACCESS - START -------------  //
    public boolean isNotifyWatchersVisibleForUser() {
        // Each feature check passes its own allow-all and group storage keys to isVisibleForUser.
        return isVisibleForUser(
                "notifyWatchers",
                this.getNotifyWatchersAllowAll(),
                this.getNotifyWatchersGroups()
        );
    }

    public boolean isComplexityAnalysisVisibleForUser() {
        return isVisibleForUser(
                "complexityAnalysis",
                this.getComplexityReportsAllowAll(),
                this.getComplexityReportsGroups()
        );
    }

    public boolean isSourceEditorVisibleForUser() {
        return isVisibleForUser(
                "sourceEditor",
                this.getSourceEditorAllowAll(),
                this.getSourceEditorGroups()
        );
    }

    public boolean isFavoriteMacrosVisibleForUser() {
        return isVisibleForUser(
                "favoriteMacros",
                this.getFavoriteMacrosAllowAll(),
                this.getFavoriteMacrosGroups()
        );
    }

    private boolean isVisibleForUser(String configurationType, String categoryAllowAll, String categoryGroups) {
        Object allowAll = getBandanaObjectByType(categoryAllowAll);
        if (configurationType.equalsIgnoreCase("favoriteMacros")) {
            // Favorite Macros is by default allowAll (different from other configurations which by default has deny all)
            if (allowAll == null || allowAll.toString().isEmpty() || allowAll.toString().equalsIgnoreCase("allowAll")) { return true; }
        } else {
            // Other features are visible to everyone only when the stored flag is "allowAll"
            // ignoring case; otherwise group membership decides.
            if (allowAll != null && allowAll.toString() != null && allowAll.toString().equalsIgnoreCase("allowAll")) { return true; }
        }

        Object groups = getBandanaObjectByType(categoryGroups);
        // Group names are looked up by the authenticated user's name, so this needs a logged-in
        // user.
        List<String> userGroups = userAccessor.getGroupNamesForUserName(getAuthenticatedConfluenceUser().getName());
        return userIsInGroup(groups, userGroups);
    }

    private boolean userIsInGroup(Object groups, List<String> userGroups) {
        if (groups != null) {
            // Groups are stored as one string joined with "@@@": "devs@@@ops" grants access to
            // members of devs or ops. A single stored name is matched whole, an empty value
            // matches no one, and names compare case-sensitively.
            if (groups.toString().contains("@@@")) {
                String[] groupsTable = groups.toString().split("@@@");
                for (int i=0; i < groupsTable.length; i++) {
                    if (userGroups.contains(groupsTable[i])) { return true; }
                }
            } else {
                if (! groups.toString().equals("") && userGroups.contains(groups.toString())) { return true; }
            }
        }
        return false;
    }

    //  -------------------- USER AUTHENTICATION - FOR USER ACCESS - END -------------  //
    //  -----------------------SET && REMOVE BANDANA OBJECT - START-------------  //
    public void setBandanaObjectByType(String dataKey, Object value) {
        String strValue = "";
    	// Null is stored as an empty string rather than removing the key;
    	// removeBandanaObjectByType is the way to remove it.
    	if (value == null) {
    		strValue = "";
    	} else {
    		strValue = value.toString();
    	}
    	extenderConfiguration.setPluginDataValue(dataKey, strValue);
    }

    public Object getBandanaObjectByType(String dataKey) {
        return extenderConfiguration.getPluginDataValue(dataKey);
    }

    public void removeBandanaObjectByType(String dataKey) {
        extenderConfiguration.removePluginDataValue(dataKey);
    }

    //  -----------------------SET && REMOVE BANDANA OBJECT - END-------------  //

    //  -------------------- MAIL BODY - START ----------------  //
    public String getMailBody() {
        return getMailBody(true);
    }

    public String getMailBody(boolean addFooter) {
        // A fixed HTML frame; callers put their text in place of the @@CONTENT@@ marker. The
        // footer line is included only when addFooter is true.
        return "<html xmlns=http://www.w3.org/1999/xhtml><head></head><body style=\"color: #333; font-family: Arial, sans-serif; font-size: 14px;\"><table id=\"background-table\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" style=\"border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt; background-color: #f5f5f5; border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt\"><tr><td id=\"header-pattern-spacer\" style=\"padding: 0px; border-collapse: collapse;\">&nbsp;</td></tr><tr><td id=\"email-content-container\" style=\"padding: 0px; border-collapse: collapse; padding: 0 20px\"><table id=\"email-content-table\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" width=\"100%\" style=\"border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt; border-spacing: 0; border-collapse: separate\"><tr><!-- there needs to be content in the cell for it to render in some clients --><td id=\"email-content-table-a\" class=\"email-content-rounded-top mobile-expand\" style=\"padding: 0px; border-collapse: collapse; color: #fff; padding: 0px; height: 0px; background-color: #fff; border-left: 1px solid #ccc; border-top: 1px solid #ccc; border-right: 1px solid #ccc; border-bottom: 0; border-top-right-radius: 5px; border-top-left-radius: 5px; mso-line-height-rule: exactly\"></td></tr><tr><td id=\"email-content-table-b\" class=\"email-content-main mobile-expandwrapper-special-margin\" style=\"padding: 0px; border-collapse: collapse; border-left: 1px solid #ccc; border-right: 1px solid #ccc; border-top: 0; border-bottom: 0; padding: 10px 15px 5px 16px; background-color: #fff; padding-bottom: 5px; padding-top: 10px;\">@@CONTENT@@</td></tr><tr><td id=\"email-content-table-c\" class=\"email-content-rounded-bottom mobile-expand\" style=\"padding: 0px; border-collapse: collapse; color: #fff; padding: 0 15px 0 16px; height: 5px; line-height: 5px; background-color: #fff; border-top: 0; border-left: 1px solid #ccc; border-bottom: 1px solid #ccc; border-right: 1px solid #ccc; border-bottom-right-radius: 5px; border-bottom-left-radius: 5px; mso-line-height-rule: exactly\">&nbsp;</td></tr></table></td></tr><tr><td id=\"footer-pattern\" style=\"padding: 0px; border-collapse: collapse; padding: 12px 20px\"><table id=\"footer-pattern-container\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" style=\"border-collapse: collapse; mso-table-lspace: 0pt; mso-table-rspace: 0pt\"><tr><td id=\"footer-pattern-text\" class=\"mobile-resize-text\" width=\"100%\" style=\"padding: 0px; border-collapse: collapse; color: #999; font-size: 10px; line-height: 18px; font-family: Arial, sans-serif; mso-line-height-rule: exactly; mso-text-raise: 2px\">" + (addFooter ? "This message was sent by Confluence Administrator" : "") + "</td> </tr></table></td></tr></table></body></html>";
    }
    //  -------------------- MAIL BODY - END -----------------  //

    //  -------------------- VALID EMAIL - START ----------------  //
    public boolean isValidEmail(String email) {
        // A missing '@' or one in first position fails before parsing, e.g. "@x.org" gives false;
        // after that the text must parse as an InternetAddress, and any parse error also gives
        // false.
        if (email == null || email.indexOf('@') < 1) {
            return false;
        }
        try {
            new InternetAddress(email);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    //  -------------------- VALID EMAIL - END -----------------  //

    //  -------------------- LICENSE CHECK - START -----------------  //
    public boolean isPluginRemoved() {
        // Returns false only when the license helper reports a sensitive customer; in every other
        // case it returns true, and the license state is only written to the debug log.
        if (this.licenseHelper.isSensitiveCustomer()){
            return false;
        } else {
            if (log.isDebugEnabled()) {
                log.debug("this.licenseHelper.isLicenseIsValid(): " + this.licenseHelper.isLicenseIsValid());
                log.debug("this.licenseHelper.isAtlassianLicenseIsEvaluation(): " + this.licenseHelper.isAtlassianLicenseIsEvaluation());
            }
            return true;
        }
    }
    //  -------------------- LICENSE CHECK - END -----------------  //
    /** LOGS */
    //  -------------------- GET TIME PERFORMED COMPLETE HTML - START -------------  //
    public Object getTimePerformedCompleteHtml(long startTime)
    {
        // The long is taken as epoch milliseconds.
        return getTimePerformedCompleteHtml(new Date(startTime));
    }

    public Object getTimePerformedCompleteHtml(Date date)
    {
        // Formats in the current user's time zone, then escapes angle brackets in the result.
        DateFormatter dateFormatter = getCurrentUserTimeZoneDateFormatter();
        return escapeHtml(dateFormatter.formatDateTime(date));
    }
    //  --------------- GET TIME PERFORMED COMPLETE HTML - END -------------  //

    //  --------------- EASY ESCAPE HTML - START -----------------  //
    public String escapeHtml(String text)
    {
        return easyEscapeHtml(text);
    }

    public String easyEscapeHtml(String text)
    {
        if (text == null) return "";
        // Only < and > are replaced, e.g. "a<b>" becomes "a&lt;b&gt;"; ampersands and quotes pass
        // through unchanged, and null gives "".
        return text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
    //  --------------- EASY ESCAPE HTML - END -----------------  //
}
