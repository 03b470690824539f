/*
 * Serves JSON lookup lists of users, API tokens, spaces, user directories and groups, each
 * narrowed by an optional case-insensitive substring search. Every public endpoint first checks
 * for a Confluence administrator and then for a valid license, and returns the helper's error
 * response if either check fails. Spaces and groups are first read through a database query from
 * toolsHelper.getDataBaseResults. A null result there switches to the Java API, while returned
 * rows go through findAndReturn. Matching goes through passContainsCondition and
 * containsIgnoreCase, and the token, space and group endpoints wrap their name-to-value map under
 * "results" via transformResponse.
 */
package com.telberia.confluence.plugins.restextender.helper.rest;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.Group;
import com.atlassian.user.search.page.Pager;
import com.google.common.collect.ImmutableList;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import com.telberia.confluence.plugins.restextender.tokens.model.Token;
import com.telberia.confluence.plugins.restextender.tokens.model.TokenContainer;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/idHelper")
public class IdHelperApi {

    private static final Logger log = LoggerFactory.getLogger(IdHelperApi.class);

    private final ToolsHelper toolsHelper;
    private final UserAccessor userAccessor;
    private final CrowdService crowdService;

    @Inject
    public IdHelperApi(
            @ConfluenceImport UserAccessor userAccessor,
            ToolsHelper toolsHelper
    ) {
        this.userAccessor = userAccessor;
        this.toolsHelper = toolsHelper;
        // The Crowd service is fetched once from the component locator when the resource is built,
        // not injected, and getUsers reuses it for every search.
        this.crowdService = ComponentLocator.getComponent(CrowdService.class);
    }

    /**
     * Null becomes "". Any other object is turned into a string and passed to the String overload,
     * so an object whose string form is "null" in any case also becomes "". For example, Long 42
     * gives "42".
     */
    private String getNotNullValue(Object value) {
        if (value == null) {
            return "";
        }
        return getNotNullValue(value + "");
    }

    /**
     * The literal text "null", "NULL" and so on is treated as empty, like a real null.
     */
    private String getNotNullValue(String value) {
        if (value == null || value.equalsIgnoreCase("null")) {
            return "";
        }
        return value;
    }

    private boolean passContainsCondition(
            Long elementId,
            String elementName,
            String elementDescription,
            String searchString
    ) {
        return passContainsCondition(
                Long.toString(elementId),
                elementName,
                elementDescription,
                searchString
        );
    }

    /**
     * Returns true when the search string occurs, ignoring case, in the id, name or description
     * text. HTML is unescaped in those three fields. The search string is compared as given, and
     * its decoded forms are only logged. For example, name "Sales" matches search "LES".
     */
    private boolean passContainsCondition(
            String elementId,
            String elementName,
            String elementDescription,
            String searchString
    ) {

        elementId = toolsHelper.unescapeHtml(elementId);
        elementName = toolsHelper.unescapeHtml(elementName);
        elementDescription = toolsHelper.unescapeHtml(elementDescription);

        if (log.isDebugEnabled()) {
            log.debug("searchString 1 = " + searchString);
            log.debug("searchString 2 = " + toolsHelper.decodeUrlParam(searchString));
            log.debug("searchString 3 = " + toolsHelper.unescapeHtml(toolsHelper.decodeUrlParam(searchString)));
        }

        if (log.isDebugEnabled()) {
            log.debug("elementId = " + elementId);
            log.debug("elementName = " + elementName);
            log.debug("elementDescription = " + elementDescription);
        }

        return containsIgnoreCase(elementId, searchString) ||
                containsIgnoreCase(elementName, searchString) ||
                containsIgnoreCase(elementDescription, searchString);
    }

    /**
     * Both arguments must be non-null. Start positions are scanned from the last possible one (src
     * length minus search length) down to 0. If the search is longer than src, the loop never runs
     * and the result is false. For example, src "Admins" and what "min": i starts at 3 ('i',
     * skipped), then i=2 ('m') passes regionMatches and returns true.
     */
    private boolean containsIgnoreCase(String src, String what) {
        final int length = what.length();
        if (length == 0)
            return true; // Empty string is contained

        // The first character is compared in both its lower and upper forms because regionMatches
        // with ignoreCase accepts either form. A narrower pre-check would skip real matches.
        final char firstLo = Character.toLowerCase(what.charAt(0));
        final char firstUp = Character.toUpperCase(what.charAt(0));

        for (int i =  src.length() - length; i >= 0; i--) {
            // Quick check before calling the more expensive regionMatches() method:
            final char ch = src.charAt(i);
            if (ch != firstLo && ch != firstUp)
                continue;

            if (src.regionMatches(true, i, what, 0, length))
                return true;
        }

        return false;
    }

    /**
     * Places the map under the single key "results", the shape used by the token, space and group
     * endpoints.
     */
    private Map transformResponse(Map firstElementValue) {
        return transformResponse("results", firstElementValue);
    }

    /**
     * Double-brace initialization creates an anonymous HashMap subclass whose initializer adds the
     * one entry.
     */
    private Map transformResponse(String firstElementName, Map firstElementValue) {
        return new HashMap<String, Object>() {{
            put(firstElementName, firstElementValue);
        }};
    }

    /**
     * Each database row is turned into a list by convertObjectToList. For spaces the columns are
     * id, name, key, description, in the order of the select in getSpaces, and each entry maps the
     * trimmed name to "id | key". For groups, column 1 (the name) is both key and value, and
     * column 0 is not read. Any other configType gives an empty results map.
     */
    private Response findAndReturn(String configType, String search, List values) {
        if (log.isDebugEnabled()) {
            log.debug("findAndReturn - START " + configType);
        }

        Map<String, Object> response = new HashMap<>();
        // Used only for groups, so that a group name seen again in a later row is not processed
        // twice.
        Set<String> addedObjects = new HashSet<>();

        // An empty search lists every row. For spaces the value is "id | key", as in the search
        // branch below.
        if (search.equals("")) {
            for (Object object : values) {
                if (log.isDebugEnabled()) {
                    log.debug("findAndReturn - object " + object);
                }
                List value = toolsHelper.convertObjectToList(object);
                if (log.isDebugEnabled()) {
                    log.debug("findAndReturn - value " + value);
                }

                if (configType.equalsIgnoreCase("spaces")) {
                    // Spaces whose trimmed names are equal share one key, so a later row replaces
                    // an earlier one.
                    response.put(value.get(1).toString().trim(), getNotNullValue(value.get(0)) + " | " + getNotNullValue(value.get(2)));
                } else if (configType.equalsIgnoreCase("groups")) {
                    String groupName = getNotNullValue(value.get(1));
                    if (!addedObjects.contains(groupName)) {
                        addedObjects.add(groupName);
                        response.put(groupName, groupName);
                    }
                }
            }
        } else {
            for (Object object : values) {
                List value = toolsHelper.convertObjectToList(object);

                if (log.isDebugEnabled()) {
                    log.debug("findAndReturn - value " + value);
                }

                if (configType.equalsIgnoreCase("spaces")) {
                    // A leading "clob" plus digits plus colon is stripped from the description
                    // column before matching. For example, "clob12: Team space" becomes " Team
                    // space".
                    String spaceDescription = getNotNullValue(value.get(3)).replaceAll("^clob[0-9]+:", "");
                    // Id and key are joined with a space into the id field, so a search can hit
                    // either one, or text that spans both such as "42 DEV".
                    if (passContainsCondition(
                            getNotNullValue(value.get(0)) + " " + getNotNullValue(value.get(2)),
                            getNotNullValue(value.get(1)),
                            spaceDescription,
                            search)
                            ) {
                        response.put(value.get(1).toString().trim(),
                                getNotNullValue(value.get(0)) + " | " + getNotNullValue(value.get(2)));
                    }
                } else if (configType.equalsIgnoreCase("groups")) {
                    String groupName = getNotNullValue(value.get(1));
                    // Only the group name is tested. The empty name and description can only match
                    // an empty search, which never reaches this branch.
                    if (
                            passContainsCondition(
                                    groupName,
                                    "",
                                    "",
                                    search
                            ) &&
                            !addedObjects.contains(groupName)
                    ) {
                        addedObjects.add(groupName);
                        response.put(groupName, groupName);
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("findAndReturn - DONE " + configType);
        }
        return Response.ok(
                transformResponse(response)
        ).build();

    }

    /**
     * Returns at most the first 50 matching users plus the total number of matches. The window
     * starts at 0 and its size is fixed at 50.
     */
    @GET
    @Produces("application/json")
    @Path("/users/all")
    public Response getUsers(
            @DefaultValue("") @QueryParam("search") String search,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();
        List<Map<String, Object>> users = new ArrayList<>();

        int maxResults = 50;
        int startAt = 0;

        int position = 0;

        SearchRestriction searchRestriction = makeUserSearchRestrictionsForAllUsers(search);
        // The start index is 0 and the maximum of -1 asks Crowd for all matches. The search
        // restriction does the filtering.
        UserQuery<String> query =
                new UserQuery(String.class, searchRestriction,0, -1);

        Iterable<String> userNames = crowdService.search(query);

        // A List result is used directly. Any other iterable is copied so that size() is available
        // for "total".
        List<String> matchingUsers = userNames instanceof List ? (List)userNames : ImmutableList.copyOf(userNames);
        for (String userName : matchingUsers) {
            // The Confluence user is looked up for each name the loop reaches, including the one
            // just past the window before the break.
            final ConfluenceUser applicationUser = userAccessor.getUserByName(userName);
            // With startAt 0 and maxResults 50, names at positions 0 to 49 are added.
            if ((startAt <= position) && (position < startAt + maxResults)) {
                Map<String, Object> userMap = new HashMap<>();

                userMap.put("username", applicationUser.getName());
                userMap.put("userKey", applicationUser.getKey().getStringValue());
                userMap.put("title", applicationUser.getFullName());
                userMap.put("avatarUrl", userAccessor.getUserProfilePicture(applicationUser).getUriReference());

                users.add(userMap);
            }
            position++;

            // After the name at position 50 is handled (not added, since 50 < 50 fails), position
            // becomes 51 and the loop stops. The remaining names are only counted in "total".
            if (position > startAt + maxResults) {
                break;
            }
        }

        response.put("result", users);
        response.put("total", matchingUsers.size());
        response.put("maxResults", maxResults);
        return Response.ok(response).build();
    }


    /**
     * Combines two OR groups with AND. Active true or false lets any active state pass, and a
     * match on username, display name or email applies the search text.
     */
    private SearchRestriction makeUserSearchRestrictionsForAllUsers(String searchFilter) {
        List<SearchRestriction> searchRestrictionList = new ArrayList<>();

        // Match both active and inactive users
        searchRestrictionList.add(new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR,
                ImmutableList.of(
                        new TermRestriction(UserTermKeys.ACTIVE, MatchMode.EXACTLY_MATCHES, true),
                        new TermRestriction(UserTermKeys.ACTIVE, MatchMode.EXACTLY_MATCHES, false)
                ))
        );

        searchRestrictionList.add(new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.OR,
                ImmutableList.of(
                        new TermRestriction(UserTermKeys.USERNAME, MatchMode.CONTAINS, searchFilter),
                        new TermRestriction(UserTermKeys.DISPLAY_NAME, MatchMode.CONTAINS, searchFilter),
                        new TermRestriction(UserTermKeys.EMAIL, MatchMode.CONTAINS, searchFilter)
                ))
        );

        return new BooleanRestrictionImpl(BooleanRestriction.BooleanLogic.AND, searchRestrictionList);
    }


    /**
     * An empty search returns an empty results map. Only a non-empty search lists tokens, each
     * mapped from its trimmed label to its position in the saved list.
     */
    @GET
    @Produces("application/json")
    @Path("/token/all")
    public Response getToken(
            @DefaultValue("") @QueryParam("search") String search,
            @DefaultValue("") @QueryParam("maxResults") String maxResults,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (log.isDebugEnabled()) {
            log.debug("direct - START token");
        }

        Map<String, Object> response = new HashMap<>();

        TokenContainer tokenContainer = toolsHelper.getSavedTokens();
        List<Token> tokens = tokenContainer.getTokens();

        int addedObjects = 0;

        if (!search.equals("")) {
            int i = 0;
            for (Token element : tokens) {
                if (
                        passContainsCondition(
                                element.getLabel(),
                                element.getLimitTo(),
                                element.getIp(),
                                search
                        )
                ) {
                    // The value is the token's index in the saved list; an equal trimmed label
                    // replaces the earlier entry.
                    response.put(element.getLabel().trim(), i);
                    addedObjects++;
                }
                // Incremented for every token, matched or not, so the stored value is the index in
                // the full saved list.
                i++;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("direct - END token");
        }
        return Response.ok(
                transformResponse(response)
        ).build();
    }


    @GET
    @Produces("application/json")
    @Path("/space/all")
    public Response getSpaces(
            @DefaultValue("") @QueryParam("search") String search,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (log.isDebugEnabled()) {
            log.debug("spaces :: use native query");
        }
        // The selected columns are read in findAndReturn by position: id, name, key, then the
        // description body from the left join. Spaces without a description still appear, with a
        // null body.
        List matchingResults = toolsHelper.getDataBaseResults(
                "select " +
                        "sp.id, " +
                        "sp.name, " +
                        "sp.key, " +
                        "bc.body from Space sp " +
                        "left join BodyContent bc " +
                        "ON sp.description.id = bc.content.id",
                "space"
        );

        if (log.isDebugEnabled()) {
            log.debug("spaces :: matchingResults = " + matchingResults);
        }

        // A null result means the query path was not used, so spaces are read from the space DAO
        // and filtered here with the same rules as findAndReturn.
        if (matchingResults == null) {
            if (log.isDebugEnabled()) {
                log.debug("spaces :: use internal JAVA API");
            }
            List<Space> spaces = toolsHelper.getAllSpacesFromSpaceDao();
            Map<String, Object> response = new HashMap<>();

            if (search.equals("")) {
                for (Space space : spaces) {
                    // As on the query path, the value here is "id | key".
                    response.put(space.getName().trim(), getNotNullValue(space.getId()) + " | " + getNotNullValue(space.getKey()));
                }
            } else {
                String description;
                for (Space space : spaces) {

                    // The description text is fetched only when both the description and its
                    // latest version exist. Otherwise it counts as empty for matching.
                    if (
                            space.getDescription() != null &&
                                    space.getDescription().getLatestVersion() != null
                    ) {
                        description = toolsHelper.getSpaceDescription(space.getDescription());
                    } else {
                        description = "";
                    }
                    // As on the query path, id and key are joined with a space and matched
                    // together with the name and description.
                    if (passContainsCondition(
                            getNotNullValue(space.getId()) + " " + getNotNullValue(space.getKey()),
                            getNotNullValue(space.getName()),
                            getNotNullValue(description),
                            search
                    )) {
                        response.put(
                                space.getName().trim(),
                                getNotNullValue(space.getId()) + " | " + getNotNullValue(space.getKey())
                        );
                    }
                }
            }
            return Response.ok(
                    transformResponse(response)
            ).build();
        }
        return findAndReturn("spaces", search, matchingResults);
    }

    /**
     * Also requires a system administrator. Others get only an empty "results" and no "internal"
     * key. An empty search gives an empty results map and an empty internal list.
     */
    @GET
    @Produces("application/json")
    @Path("/userDirectories/all")
    public Response getUserDirectories(
            @DefaultValue("") @QueryParam("search") String search,
            @DefaultValue("") @QueryParam("maxResults") String maxResults,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        Map<String, Object> response = new HashMap<>();
        Map<String, String> results = new HashMap<>();
        List<String> internal = new ArrayList<>();

        if (!toolsHelper.isSystemAdministrator()) {
            response.put("results", results);
            return Response.ok(response).build();
        }

        if (search != null && !search.isEmpty()) {
            CrowdDirectoryService crowdDirectoryService = ComponentLocator.getComponent(CrowdDirectoryService.class);
            for (Directory directory : crowdDirectoryService.findAllDirectories()) {

                // Description and id are kept as Object so that the Object overload of
                // getNotNullValue turns them into text.
                Object description = directory.getDescription();
                Object id = directory.getId();
                String name = directory.getName();

                if (
                        passContainsCondition(
                                getNotNullValue(id),
                                getNotNullValue(name),
                                getNotNullValue(description),
                                search)) {

                    // Maps the trimmed directory name to its id. Directories whose trimmed names
                    // are equal share one entry, and the later one wins.
                    results.put(name.trim(), id.toString());
                    // Ids of matching directories whose type reads "internal" in any case are also
                    // listed under "internal", so clients can tell them apart.
                    if (directory.getType().toString().equalsIgnoreCase("internal")) {
                        internal.add(id.toString());
                    }
                }
            }
        }
        response.put("internal", internal);
        response.put("results", results);
        return Response.ok(response).build();
    }


    @GET
    @Produces("application/json")
    @Path("/group/all")
    public Response getGroups(
            @DefaultValue("") @QueryParam("search") String search,
            @Context HttpServletRequest request
    ) {
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        if (log.isDebugEnabled()) {
            log.debug("groups :: use native query");
        }
        // Reads the lower-case and display names of internal groups. findAndReturn keys on the
        // display name in column 1.
        List matchingResults = toolsHelper.getDataBaseResults(
                "select " +
                        "ig.lowerName, " +
                        "ig.name from InternalGroup ig",
                "group"
        );
        // The fallback pages through the user accessor's groups. Each entry maps the trimmed name
        // to the name as stored, and names that are equal after trimming collapse into one entry.
        if (matchingResults == null) {
            if (log.isDebugEnabled()) {
                log.debug("groups :: use internal JAVA API");
            }
            Pager<Group> groups = userAccessor.getGroups();
            Map<String, Object> response = new HashMap<>();

            if (search.equals("")) {
                for (Group group : groups) {
                    response.put(group.getName().trim(), getNotNullValue(group.getName()));
                }
            } else {
                for (Group group : groups) {
                    if (passContainsCondition(getNotNullValue(group.getName()), "", "", search)) {
                        response.put(group.getName().trim(), getNotNullValue(group.getName()));
                    }
                }
            }
            return Response.ok(
                    transformResponse(response)
            ).build();
        }
        return findAndReturn("groups", search, matchingResults);
    }
}
