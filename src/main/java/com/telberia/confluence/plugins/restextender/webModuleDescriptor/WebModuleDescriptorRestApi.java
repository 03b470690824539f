/*
 * Returns, for Confluence administrators with a valid licence, the system administration menu as
 * JSON: each displayable section under "system.admin" with its displayable items. The map from
 * getContext is passed to every displayable, label and link call, so visibility and rendering are
 * judged for the current user. Labels are translated when they carry a key and rendered otherwise.
 * A non-empty search keeps only items whose names or descriptions contain it, ignoring case, and
 * drops sections left with no items.
 */
package com.telberia.confluence.plugins.restextender.webModuleDescriptor;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.plugin.descriptor.web.ConfluenceWebInterfaceManager;
import com.atlassian.confluence.plugin.descriptor.web.descriptors.ConfluenceAbstractWebFragmentModuleDescriptor;
import com.atlassian.confluence.plugin.descriptor.web.descriptors.ConfluenceWebItemModuleDescriptor;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.web.api.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.api.descriptors.WebSectionModuleDescriptor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/webModuleDescriptors")
public class WebModuleDescriptorRestApi extends ConfluenceActionSupport {
    private final static Logger log = LoggerFactory.getLogger(WebModuleDescriptorRestApi.class);
    /**
     * The web interface manager is fetched through ComponentLocator when the object is built, not
     * injected like the helper.
     */
    private final ConfluenceWebInterfaceManager webInterfaceManager = ComponentLocator
            .getComponent(ConfluenceWebInterfaceManager.class);
    private ToolsHelper toolsHelper;

    @Inject
    public WebModuleDescriptorRestApi(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    /**
     * Builds the rendering context with this object as "action" and the current user under both
     * "remoteuser" and "user". A new map is created on every call.
     */
    public Map<String, Object> getContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("action", this);
        ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
        context.put("remoteuser", confluenceUser);
        context.put("user", confluenceUser);
        return context;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/all")
    public Response getAll(@DefaultValue("") @QueryParam("search") String search
            , @Context HttpServletRequest request) {
        // The administrator check comes before the licence check, so a non-administrator gets the
        // permission response even when the licence is invalid.
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        Map<String, Object> context = getContext();
        Map<String, Object> response = new HashMap<>();
        ArrayList<Map<String, Object>> sections = new ArrayList<>();
        String systemAdminSection = "system.admin";
        List<? extends WebSectionModuleDescriptor> webSectionModuleDescriptors =
                webInterfaceManager.getDisplayableSections(systemAdminSection, context);
        for (WebSectionModuleDescriptor webSectionModuleDescriptor : webSectionModuleDescriptors) {
            Map<String, Object> section = new HashMap<>();
            String name = "";
            // This cast requires every section descriptor to be a
            // ConfluenceAbstractWebFragmentModuleDescriptor; any other type ends the request with
            // a ClassCastException.
            ConfluenceAbstractWebFragmentModuleDescriptor webFragmentModuleDescriptor =
                    (ConfluenceAbstractWebFragmentModuleDescriptor) webSectionModuleDescriptor;
            String completeKey = webSectionModuleDescriptor.getCompleteKey();
            // Without a label key the label is rendered against the request and context; with a
            // key, the helper's translation of that key is used instead.
            if (webFragmentModuleDescriptor.getWebLabel().getKey() == null) {
                name = webFragmentModuleDescriptor
                        .getWebLabel()
                        .getDisplayableLabel(request, context);
            } else {
                name = toolsHelper.getTranslation(webFragmentModuleDescriptor
                        .getWebLabel()
                        .getKey());
            }
            section.put("name", name);
            section.put("originalName", webFragmentModuleDescriptor.getDisplayName());
            section.put("weight", webSectionModuleDescriptor.getWeight());
            section.put("key", webSectionModuleDescriptor.getKey());
            section.put("completeKey", completeKey);

            // Items are looked up under the section's full path. For example, section key
            // "security" gives "system.admin/security".
            String sectionKey = systemAdminSection + "/" + webSectionModuleDescriptor.getKey();

            ArrayList<Map<String, Object>> items = new ArrayList<>();
            for (WebItemModuleDescriptor webItemModuleDescriptor : webInterfaceManager.getDisplayableItems(sectionKey, context)) {
                Map<String, Object> item = new HashMap<>();
                ConfluenceWebItemModuleDescriptor confluenceWebItemModuleDescriptor =
                        (ConfluenceWebItemModuleDescriptor) webItemModuleDescriptor;
                String itemName = "";
                if (confluenceWebItemModuleDescriptor.getWebLabel().getKey() == null) {
                    itemName = confluenceWebItemModuleDescriptor
                            .getWebLabel()
                            .getDisplayableLabel(request, context);
                } else {
                    itemName = toolsHelper.getTranslation(confluenceWebItemModuleDescriptor
                            .getWebLabel()
                            .getKey());
                }
                String itemOriginalName = confluenceWebItemModuleDescriptor.getDisplayName();
                String link = confluenceWebItemModuleDescriptor
                        .getLink()
                        .getDisplayableUrl(request, context);
                String key = confluenceWebItemModuleDescriptor.getKey();
                // A missing description or description key becomes "", so the string
                // concatenations and the isEmpty test below never see null.
                String description = confluenceWebItemModuleDescriptor.getDescription() != null
                        ? confluenceWebItemModuleDescriptor.getDescription() : "";
                String descriptionTranslation = confluenceWebItemModuleDescriptor.getDescriptionKey() != null
                        ? toolsHelper.getTranslation(confluenceWebItemModuleDescriptor
                        .getDescriptionKey()) : "";
                // Name and original name are joined into one string, so a match can span both. For
                // example, "Ab" + "Cd" matches the search "bc".
                if (search.equals("")
                        || passContainsCondition(itemName + itemOriginalName
                        , ""
                        , description + descriptionTranslation
                        , search)
                ) {
                    item.put("name", itemName);
                    item.put("originalName", itemOriginalName);
                    item.put("link", link);
                    item.put("weight", confluenceWebItemModuleDescriptor.getWeight());
                    item.put("key", key);
                    // Shows the translated description when one exists and falls back to the raw
                    // description otherwise.
                    item.put("description", descriptionTranslation.isEmpty() ? description : descriptionTranslation);
                    item.put("originalDescription", descriptionTranslation);
                    item.put("completeKey", confluenceWebItemModuleDescriptor.getCompleteKey());
                    items.add(item);
                }
            }
            // Reduces to: keep the section when there is no search, or when the search matched at
            // least one item. An empty search therefore keeps sections that have no items at all.
            if (!search.equals("") && !items.isEmpty() || search.equals("")) {
                section.put("items", items);
                sections.add(section);
            }
        }
        response.put("configurationName", toolsHelper.getTranslation("administration.global.menu.label"));
        response.put("sections", sections);

        return Response.ok(response).build();
    }

    /**
     * HTML entities are unescaped in the search text as well as in the fields, so both sides are
     * compared in the same form. The empty name argument can match only an empty search.
     */
    private boolean passContainsCondition(
            String elementId
            , String elementName
            , String elementDescription
            , String searchString) {
        // we can have HTML inside
        elementId = toolsHelper.unescapeHtml(elementId);
        elementName = toolsHelper.unescapeHtml(elementName);
        elementDescription = toolsHelper.unescapeHtml(elementDescription);
        searchString = toolsHelper.unescapeHtml(searchString);
        return containsIgnoreCase(elementId, searchString)
                || containsIgnoreCase(elementName, searchString)
                || containsIgnoreCase(elementDescription, searchString);
    }

    /**
     * Scans start positions from the last possible one down to 0. A cheap first-character test
     * runs before the full case-insensitive regionMatches. If src is shorter than what, the loop
     * never runs and the result is false. For example, with src "Users" and what "ser", i starts
     * at 2 on 'e' and fails, then matches at i=1 on 's'.
     */
    private boolean containsIgnoreCase(String src, String what) {
        final int length = what.length();
        if (length == 0) {
            return true; // an empty string always contained
        }
        final char firstLo = Character.toLowerCase(what.charAt(0));
        final char firstUp = Character.toUpperCase(what.charAt(0));
        for (int i = src.length() - length; i >= 0; i--) {
            // here the char at i and first char of the string what
            // match lower and upper case:
            char ch = src.charAt(i);
            if (ch == firstLo || ch == firstUp) {
                // OK, first char equals here. Test the rest.
                if (src.regionMatches(true, i, what, 0, length)) {
                    return true; // first and all other chars match here
                }
            }
        }
        return false;
    }


}
