/*
 * Serves group administration over REST at /group, using Confluence's user accessor and group
 * manager for lookups and Crowd for searches and membership changes. Each endpoint first asks
 * ToolsHelper about the license and, in all but listGroups, administrator rights; the write
 * endpoints also check read-only mode. Read endpoints load a full name list and cut one page out
 * of it by position, while write endpoints walk names from a JSON body and sort each into result
 * lists that ResponseGroup carries and toJSON serialises. The preview and inactive-user cleanup
 * share one pipeline: getUserNamesFilteredByCriteria picks names,
 * getUsersFilteredByGroupAndCriteria narrows them to Crowd group membership, and
 * makeLazyApplicationUsersFromNames resolves them to users on iteration. Crowd membership and
 * group removals run inside a TransactionTemplate callback that records each outcome in lists
 * captured from the enclosing method.
 */
package com.telberia.confluence.plugins.restextender.group;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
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

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a REST api for groups operations.
 */
@Path("/group")
public class GroupRestApi {
	 /**
	  * Shared by every endpoint; several callers guard string-building debug output with
	  * isDebugEnabled so the concatenation runs only when debug is on.
	  */
	 private static final Logger log = LoggerFactory.getLogger(GroupRestApi.class);
	private final UserAccessor userAccessor;
	private final ToolsHelper toolsHelper;
	/**
	 * Used for user searches, activity lookups and membership changes; looked up statically in the
	 * constructor rather than injected.
	 */
	private final CrowdService crowdService;
	private final LoginManager loginManager;
	private final GroupManager groupManager;

    @Inject
	  public GroupRestApi(ToolsHelper toolsHelper, @ConfluenceImport UserAccessor userAccessor, @ConfluenceImport GroupManager groupManager ) {
		this.userAccessor = userAccessor;
		this.toolsHelper = toolsHelper;
		this.groupManager = groupManager;
		// Crowd and the login manager come from ComponentLocator, so they must be resolvable when
		// this resource is constructed.
		crowdService = ComponentLocator.getComponent(CrowdService.class);
		loginManager = ComponentLocator.getComponent(LoginManager.class);
	}

    /**
	 * Lists a page of users filtered by group, search text and activity.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/preview")
	public Response getGroupPreview(@QueryParam("groupName") String groupName, @QueryParam("userSearchFilter") String userSearchFilter,@QueryParam("activeFilter") String activeFilter, @QueryParam("startAt") int startAt) {

		// Administrator rights are checked before the license, so a non-administrator gets the
		// permission response even when the license is invalid.
		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		} else if (!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}
		// Page size is fixed here; a missing startAt query parameter binds to 0 for this int
		// parameter.
		int maxResults=50;
		// Counts positions across the whole filtered sequence, not just the users added to the
		// page.
		int iterator=0;
		if (log.isDebugEnabled()) log.debug("groupName " +groupName);
		Map<String, Object> response = new HashMap<String, Object>();
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();

		// The returned iterable is lazy, so each user is resolved by name only as the loop reaches
		// it.
		Iterable<ConfluenceUser> applicationUsers= getUsersFilteredByGroupAndCriteria(groupName ,userSearchFilter, activeFilter);

		for(ConfluenceUser applicationUser : applicationUsers) {
			// Keeps positions startAt to startAt+49; for example startAt 100 keeps the users at
			// positions 100 through 149.
			if(startAt <= iterator && iterator < (startAt + maxResults)) {
				Map<String, Object> userMap = new HashMap<String, Object>();
				// Fetched inside the loop, so the formatter is requested once per user on the
				// page.
				DateFormatter dateFormatter = toolsHelper.getCurrentUserTimeZoneDateFormatter();
				
				userMap.put("name", applicationUser.getName());
				userMap.put("key", applicationUser.getKey().getStringValue());
				userMap.put("displayName", applicationUser.getFullName());
				userMap.put("emailAddress", (applicationUser.getEmail()!=null) ? applicationUser.getEmail() : "");
				
				boolean isActive = !userAccessor.isDeactivated(applicationUser);
				userMap.put("isActive", isActive);
				
				userMap.put("lastLogin", isActive);
				// The last successful login is formatted in the current user's time zone; a user
				// with no recorded login gets an empty string.
				LoginInfo loginInfo = loginManager.getLoginInfo(applicationUser.getName());
				if(loginInfo.getLastSuccessfulLoginDate()==null)
					userMap.put("lastLoginTimeCompleteHtml","");
				else
					userMap.put("lastLoginTimeCompleteHtml",dateFormatter.formatDateTime(loginInfo.getLastSuccessfulLoginDate()));


				userMap.put("avatarUrl", userAccessor.getUserProfilePicture(applicationUser).getUriReference());

				users.add(userMap);
			}
			iterator++;
			// Stops one element past the window: with startAt 0 the loop consumes 51 users, and
			// the 51st is not added because 50 < 50 fails.
			if (iterator>startAt+maxResults) {
				break;
			}
		}
		// The lazy iterable is not a Collection, so size walks the whole sequence again, repeating
		// the name lookups and any activity filtering for every user.
		int total = size(applicationUsers);

		response.put("users", users);
		response.put("total", total);
		response.put("maxResults", maxResults);
		response.put("startAt", startAt);
		// Ceiling division: 120 users give 120 / 50 = 2 plus 1 for the remainder of 20, so 3
		// pages; 100 users give exactly 2.
		response.put("pages", (total / maxResults + ((total % maxResults) > 0 ? 1 : 0)));

		return Response.ok(response).build();
	}


	/**
	 * Uses the Collection size when available and otherwise counts by a full iteration of the
	 * iterable.
	 */
	public static int size(Iterable data) {

		if (data instanceof Collection) {
			return ((Collection) data).size();
		}
		int counter = 0;
		for (Object i : data) {
			counter++;
		}
		return counter;
	}

	/**
	 * Resolves the users matching the search and activity filters, limited to the group when one is given.
	 */
	private Iterable<ConfluenceUser> getUsersFilteredByGroupAndCriteria(String groupName ,String userSearchFilter, String activeFilter) {
		// Names come from search text and activity first; the group restriction, when there is
		// one, is applied below.
		Iterable<String> userNames = getUserNamesFilteredByCriteria(groupName ,userSearchFilter, activeFilter);
		// With a group name the names are intersected with a Crowd membership query; this also
		// narrows a text search, which itself runs across all users.
		if (groupName != null) {
			// Sets.intersection needs a Set, so other iterables are copied, which also runs the
			// activity filter once; the result iterates in the order of this first set.
			Set<String> userNamesSet = (userNames instanceof Set) ? (Set<String>) userNames
					: ImmutableSet.copyOf(userNames);

			return makeLazyApplicationUsersFromNames(
					Sets.intersection(userNamesSet, ImmutableSet.copyOf(getUsersFilteredByGroup(groupName)))
					);
		} else {
			return makeLazyApplicationUsersFromNames(userNames);
		}
	}

	/**
	 * Three sources: no search text and no group gives every Crowd user with no result limit (-1);
	 * no search text with a group gives that group's member names; search text gives a Crowd query
	 * matching username, display name or email.
	 */
	Iterable<String> getUserNamesFilteredByCriteria(String groupName ,String searchFilter, String activeFilter) {

		Iterable<String> userNames = new ArrayList<String>();

		if (Strings.isNullOrEmpty(searchFilter)) {
			userNames = (groupName == null) ? crowdService.search(QueryBuilder.queryFor(String.class, EntityDescriptor.user()).returningAtMost(-1))
					: userAccessor.getMemberNamesAsList(userAccessor.getGroup(groupName));
		} else {
			SearchRestriction searchRestriction = makeCrowdRestriction(searchFilter);
			// Starts at result 0 with a maximum of -1, the same unlimited convention as the query
			// builder above.
			UserQuery<String> query = new UserQuery<String>(String.class, searchRestriction, 0, -1);
      userNames = crowdService.search(query);
		}

    // Only "true" or "false", in any letter case, turn on activity filtering; null or any other
    // value leaves the names unfiltered.
    boolean isActiveUser = "true".equalsIgnoreCase(activeFilter);
    Predicate<User> usersMatchingActivityFilter = user -> user.isActive() == isActiveUser;
    // Names are fixed in a List so the Iterable below can be iterated more than once, for example
    // by a later size count.
    List<String> userNameList = (userNames instanceof List) ? (List<String>) userNames : ImmutableList.copyOf(userNames);
    if ("false".equalsIgnoreCase(activeFilter) || "true".equalsIgnoreCase(activeFilter)) {
      // Every call to iterator() starts a fresh stream that fetches each user from Crowd again and
      // keeps those whose active flag equals the requested one.
      return () -> userNameList
				.stream()
				.map(crowdService::getUser)
				.filter(usersMatchingActivityFilter)
				.map(Principal::getName)
				.iterator();
    }

    // Without an activity filter the names go back exactly as the search produced them.
    return userNames;
	}

	/**
	 * Iterables.transform gives a lazy view: getUserByName runs on each element every time the
	 * view is iterated, and deleteInactiveUsers checks each element for null.
	 */
	private Iterable<ConfluenceUser> makeLazyApplicationUsersFromNames(Iterable<String> userNames) {
		return Iterables.transform(
				userNames,
				(String userName) -> userAccessor.getUserByName(userName)
				);
	}

	/**
	 * Asks Crowd for user names that are children of the named group, with -1 meaning no result
	 * limit.
	 */
	private Iterable<String> getUsersFilteredByGroup(String groupName) {
		MembershipQuery<String> membershipQuery =QueryBuilder
				.queryFor(String.class, EntityDescriptor.user())
				.childrenOf(EntityDescriptor.group())
				.withName(groupName)
				.returningAtMost(-1);

		return crowdService.search(membershipQuery);
	}

	/**
	 * Only called with non-empty search text, so the null branch of the delegate is never reached
	 * from here.
	 */
	private SearchRestriction makeCrowdRestriction(String userSearchFilter) {

		return makeUserSearchRestrictions(userSearchFilter);
	}

	/**
	 * Builds an OR of three CONTAINS terms, so the text "ann" matches a username, display name or
	 * email that contains it anywhere.
	 */
	private SearchRestriction makeUserSearchRestrictions(String searchFilter) {
		return Strings.isNullOrEmpty(searchFilter)
				? null
						: new BooleanRestrictionImpl(
								BooleanRestriction.BooleanLogic.OR,
								ImmutableList.of(
										new TermRestriction<String>(UserTermKeys.USERNAME, MatchMode.CONTAINS, searchFilter),
										new TermRestriction<String>(UserTermKeys.DISPLAY_NAME, MatchMode.CONTAINS, searchFilter),
										new TermRestriction<String>(UserTermKeys.EMAIL, MatchMode.CONTAINS, searchFilter)
										)
								);
	}

    /**
     * Removes the inactive users from the given group.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/deleteInactiveUsers")
    public Response deleteInactiveUsers(@QueryParam("groupName") String groupName) {

        // Same order as the preview: administrator rights first, then the license.
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        } else if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // Empty search text and activity "false" select the group's members that Crowd reports
        // inactive; the names were copied into immutable sets on the way, so removing memberships
        // in the loop does not change the sequence being walked.
        Iterable<ConfluenceUser> applicationUsers = getUsersFilteredByGroupAndCriteria(groupName, "", "false");
        Group group = null;
        // Any exception from the group lookup leaves group null, which skips the removal loop and
        // still returns 200.
        try {
            group = groupManager.getGroup(groupName);
        } catch (Exception e) {
        }
        if (group != null) {
            for (ConfluenceUser confluenceUser : applicationUsers) {
                com.atlassian.user.User applicationUser = confluenceUser;
                // Names that no longer resolve to a user come through the lazy view as null and
                // are passed over.
                if (applicationUser != null) {
                    try {
                        // Membership is checked before removal, and per-user exceptions are
                        // swallowed, so one failure does not stop the rest; the empty 200 response
                        // carries no count of removals.
                        if (groupManager.hasMembership(group, applicationUser)) {
                            groupManager.removeMembership(group, applicationUser);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return Response.ok().build();
    }


    /**
	 * Returns list of groups names in your Confluence instance.
	 *
	 * @param startAt index of the first group returned
	 * @param request HTTP request
	 * @return start,max,total number of records and array of groups
	 * @throws JSONException while converting to JSON
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/getGroups")
	public Response listGroups(@QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults, @Context HttpServletRequest request) throws JSONException {

		log.debug("RESTAPI - getGroups");
		// Only the license is checked here; no administrator or read-only check precedes the
		// listing.
		if( !toolsHelper.isLicenseIsValid() ){
			return toolsHelper.licenseIsInvalid();
		}

		ArrayList<String>groupsArray = new ArrayList<String>();
		Map<String,Object> response = new HashMap<String, Object>();
		int iterator=0;
		// A missing maxResults binds to 0 and becomes 50; the window is then startAt to
		// startAt+maxResults-1.
		if (maxResults == 0){
			maxResults = 50;
		}

		// Every group is iterated so total counts them all, while only names inside the window are
		// kept: startAt 10 with maxResults 5 keeps positions 10 to 14.
		Pager groups = userAccessor.getGroups();
		int total=0;
		Group group;
		for (Iterator groupsIterator = groups.iterator(); groupsIterator.hasNext();) {
			group = (Group) groupsIterator.next();

			if(startAt <= iterator && iterator < (startAt + maxResults)) {
				groupsArray.add(group.getName());
			}

			iterator++;
			total++;
		}

		response.put("total", total);
		response.put("startAt", startAt);
		response.put("maxResults", maxResults);
		response.put("groups", groupsArray);
		response.put("status", "success");
		return Response.ok(response).build();
	} // end listGroups

	/**
	 * Adds one or many groups to Confluence.
	 *
	 * @param groups groups to add groups to Confluence
	 * @param request HTTP request
	 * @return added and skipped groups
	 * @throws JSONException while converting to JSON
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/addGroups")
	public Response addGroups(String groups, @Context HttpServletRequest request) throws JSONException {
		log.debug("RESTAPI - addGroups");
		// Checks run in order license, read-only mode, administrator, and the first failure
		// returns its response.
		if( !toolsHelper.isLicenseIsValid() ){
			return toolsHelper.licenseIsInvalid();
		}else if( toolsHelper.isReadOnly() ){
			return toolsHelper.readOnlyMode();
		}else if( !toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		ResponseGroup response = new ResponseGroup();

		// The body is parsed as a JSON object whose "groups" array supplies the names; malformed
		// JSON throws JSONException out of the method.
		JSONObject jsonObject = new JSONObject(groups);
		ArrayList<String> arrayGroupsToAdd = toolsHelper.getJSONarray(jsonObject, "groups");
		log.debug("RESTAPI - addGroups '" + arrayGroupsToAdd + "' " + arrayGroupsToAdd.size());

		// An empty name list is answered with a server error status and an error body instead of a
		// success with nothing added.
		if(arrayGroupsToAdd.isEmpty()) {
			log.debug("RESTAPI - addGroups '" + arrayGroupsToAdd + "'");
			response.setStatus("error");
			response.setMessage("no groups to add");
			return Response.serverError().entity(toJSON(response)).build();
		} else {
			ArrayList<String> groupsAdded = new ArrayList<String>();
			ArrayList<String> groupsSkipped = new ArrayList<String>();
			Group confluenceGroup;

			log.debug("RESTAPI - addGroups '" + arrayGroupsToAdd + "'");
			for (String strConfluenceGroup:arrayGroupsToAdd) {
				// A name that already resolves to a group is skipped rather than created again.
				confluenceGroup = userAccessor.getGroup(strConfluenceGroup);
				if(confluenceGroup == null) {
					userAccessor.createGroup(strConfluenceGroup);
					groupsAdded.add(strConfluenceGroup);
				} else {
					groupsSkipped.add(strConfluenceGroup);
				}
			}

			response.setGroupsAdded(groupsAdded);
			response.setGroupsSkipped(groupsSkipped);

			response.setStatus("success");
			// Status stays "success" either way; only the message shows whether any names were
			// skipped.
			if(response.getGroupsSkipped().size() > 0) {
				response.setMessage("groups added, some groups skipped");
			} else {
				response.setMessage("all groups added");
			}
		}
		return Response.ok(toJSON(response)).build();
	}

	/**
	 * Removes one or many groups from Confluence.
	 *
	 * @param groups groups to remove groups to Confluence
	 * @param request HTTP request
	 * @return removed and skipped groups
	 * @throws JSONException while converting to JSON
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/removeGroups")
	public Response removeGroups(String groups, @Context HttpServletRequest request) throws JSONException {
		log.debug("RESTAPI - removeGroups");
		// Same checks in the same order as addGroups.
		if( !toolsHelper.isLicenseIsValid() ){
			return toolsHelper.licenseIsInvalid();
		}else if( toolsHelper.isReadOnly() ){
			return toolsHelper.readOnlyMode();
		}else if( !toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		ResponseGroup response = new ResponseGroup();

		JSONObject jsonObject = new JSONObject(groups);
		ArrayList<String> arrayGroupsToRemove = toolsHelper.getJSONarray(jsonObject, "groups");
		log.debug("RESTAPI - removeGroups '" + arrayGroupsToRemove + "' " + arrayGroupsToRemove.size());

		if(arrayGroupsToRemove.isEmpty()) {
			log.debug("RESTAPI - removeGroups '" + arrayGroupsToRemove + "'");
			response.setStatus("error");
			response.setMessage("no groups to remove");
			return Response.serverError().entity(toJSON(response)).build();
		} else {
			ArrayList<String> groupsRemoved = new ArrayList<String>();
			ArrayList<String> groupsSkipped = new ArrayList<String>();
			// Filled only by Crowd removal failures in the system administrator branch.
			ArrayList<String> actionNotPermitted = new ArrayList<String>();
			Group confluenceGroup;

			log.debug("RESTAPI - removeGroups '" + arrayGroupsToRemove + "'");
			for (String strConfluenceGroup:arrayGroupsToRemove) {
				confluenceGroup = userAccessor.getGroup(strConfluenceGroup);
				if(confluenceGroup != null) {
					// Compared ignoring case, so this group is skipped before any permission logic
					// for every caller.
					if ((strConfluenceGroup.equalsIgnoreCase("confluence-administrators"))) { // confluence-administrators is never removed
						groupsSkipped.add(strConfluenceGroup);
					} else if (toolsHelper.isSystemAdministrator()) {		// system administrators remove the group through Crowd
						// The template is looked up per group; the callback returns null because
						// execute's result is not used, and any exception is caught inside it and
						// recorded under actionNotPermitted.
						TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
						transactionTemplate.execute(() ->
							{
								try {
									// The Crowd group is fetched by name inside the transaction,
									// so the lookup and the removal share it.
									com.atlassian.crowd.embedded.api.Group crowdGroup = crowdService.getGroup(strConfluenceGroup);
									crowdService.removeGroup(crowdGroup);									
									groupsRemoved.add(strConfluenceGroup);
								} catch (Exception ex) {
									actionNotPermitted.add(strConfluenceGroup);
								}
								return null;
							});

					} else { // other administrators cannot remove groups holding the system administrator permission
						// Callers who are not system administrators cannot remove a group holding
						// the SYSTEMADMINISTRATOR global permission; other groups are removed
						// through the user accessor without a transaction wrapper.
						if(toolsHelper.objectHasGlobalPermission("group",strConfluenceGroup,"SYSTEMADMINISTRATOR")) {
							groupsSkipped.add(strConfluenceGroup);
						} else {
							userAccessor.removeGroup(confluenceGroup);
							groupsRemoved.add(strConfluenceGroup);
						}
					}
				} else { // group not found
					// Unknown names are reported as skipped, the same list used for protected
					// groups.
					groupsSkipped.add(strConfluenceGroup);
				}
			}

			response.setGroupsRemoved(groupsRemoved);
			response.setGroupsSkipped(groupsSkipped);
			response.setActionNotPermitted(actionNotPermitted);
			response.setStatus("success");
			if(response.getGroupsSkipped().size() > 0) {
				response.setMessage("groups removed, some groups skipped");
			} else {
				response.setMessage("all groups removed");
			}
		}
		return Response.ok(toJSON(response)).build();
	}

	/**
	 * Removes one or many usernames from a group. Group must be submitted in the URI.
	 *
	 * @param users usernames to remove from group
	 * @param groupName group name to remove users from
	 * @param request HTTP request
	 * @return removed and skipped users
	 * @throws JSONException while converting to JSON
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/removeUsers/{groupName}")
	public Response removeUsers(String users, @PathParam("groupName") String groupName,@Context HttpServletRequest request)
			throws JSONException {
		log.debug("RESTAPI - removeUsers");
		// The path segment is decoded before the checks and before every later use of the name.
		groupName = toolsHelper.decodeUrlParam(groupName);
		if (!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		} else if (toolsHelper.isReadOnly()) {
			return toolsHelper.readOnlyMode();
		} else if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		ResponseGroup response = new ResponseGroup();

		JSONObject jsonObject = new JSONObject(users);
		ArrayList<String> arrayUsersToRemove = toolsHelper.getJSONarray(jsonObject, "users");

		// The group is resolved before the list is checked, so a missing group is reported even
		// when the user list is also empty.
		Group confluenceUsersGroup = userAccessor.getGroup(groupName);

		if (confluenceUsersGroup == null) {
			response.buildMessage("error", "group '" + groupName + "' not found");
			return Response.serverError().entity(toJSON(response)).build();
		} else if (arrayUsersToRemove.size() == 0) {
			response.buildMessage("error", "no users to remove");
			return Response.serverError().entity(toJSON(response)).build();
		} else {
			// The administrator check already passed above, so this test matters only for callers
			// who are not system administrators; for them the whole request is refused, not single
			// users.
			if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()) { 
				// only sys admin can remove users from confluence-administrators or system administrator groups
				if (groupName.equalsIgnoreCase("confluence-administrators") || 
						toolsHelper.objectHasGlobalPermission("group",groupName,"SYSTEMADMINISTRATOR")) {
					return toolsHelper.permissionViolation();
				} // end if group not sys admin
			} // end if user not sys admin

			ArrayList<String> usersRemoved = new ArrayList<String>();
			ArrayList<String> usersSkipped = new ArrayList<String>();
			ArrayList<String> usersNotInGroup = new ArrayList<String>();
			ArrayList<String> usersNotExist = new ArrayList<String>();
			ArrayList<String> actionNotPermitted = new ArrayList<String>();
			com.atlassian.user.User confluenceUser;

			log.debug("RESTAPI - removeUsers Remove this user '" + arrayUsersToRemove + "' from group '" + groupName + "'");
			// Each name ends in exactly one outcome: removed, not in the group, unknown, or a
			// failed Crowd call recorded as both skipped and not permitted.
			for (final String strConfluenceUser:arrayUsersToRemove) {
				confluenceUser = userAccessor.getUserByName(strConfluenceUser);
				if (confluenceUser != null) {
					if (userAccessor.hasMembership(confluenceUsersGroup,confluenceUser)) {
                    	// groupName is reassigned after decoding, so it is not effectively final;
                    	// this copy lets the lambda capture it.
                    	final String finalGroupName = groupName;
                        TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
                        transactionTemplate.execute(() ->
                        	{
                                try {
                                    // User and group are fetched from Crowd by name inside the
                                    // transaction; a failure anywhere in the block sends the name
                                    // to the skipped lists.
                                    User crowdUser = crowdService.getUser(strConfluenceUser);
                                    com.atlassian.crowd.embedded.api.Group crowdGroup = crowdService.getGroup(finalGroupName);
                                    crowdService.removeUserFromGroup(crowdUser,crowdGroup);
                                    usersRemoved.add(strConfluenceUser);
                                } catch (Exception ex) {
                                	if (log.isDebugEnabled()) log.debug("Exception: " + ExceptionUtils.getStackTrace(ex));
                                    actionNotPermitted.add(strConfluenceUser);
                                    usersSkipped.add(strConfluenceUser);
                                }
                                return null;
                            });
                        } else {
                            usersSkipped.add(strConfluenceUser);
                            usersNotInGroup.add(strConfluenceUser);
                        }
                } else { // user name not found
                    usersSkipped.add(strConfluenceUser);
                    usersNotExist.add(strConfluenceUser);
                }
            }

		    response.setUsersRemoved(usersRemoved);
            response.setUsersSkipped(usersSkipped);
            response.setUsersNotInGroup(usersNotInGroup);
            response.setUsersNotExist(usersNotExist);
            response.setActionNotPermitted(actionNotPermitted);
            // Status is "success" in both branches; a Crowd failure counts as skipped, so it
            // changes the message.
            if(response.getUsersSkipped().size() > 0) {
                response.buildMessage("success", "users removed from group, but some users skipped");
            } else {
                response.buildMessage("success", "all users removed from group");
            }
		}

        return Response.ok(toJSON(response)).build();
    }

	/**
	 * Adds one or many usernames to a group. Group must be submitted in the URI.
	 *
	 * @param users usernames to add to group
	 * @param groupName group name to add users to
	 * @param request HTTP request
	 * @return added and skipped users
	 * @throws JSONException while converting to JSON
	 */
	   @POST
	   @Produces({MediaType.APPLICATION_JSON})
	   @Path("/addUsers/{groupName}")
	   public Response addUsers(String users, @PathParam("groupName") String groupName,@Context HttpServletRequest request)
			   throws JSONException {
		   log.debug("RESTAPI - addUsers");
		   // Decoded before use, as in removeUsers.
		   groupName = toolsHelper.decodeUrlParam(groupName);
		   if (!toolsHelper.isLicenseIsValid()) {
			   return toolsHelper.licenseIsInvalid();
		   } else if (toolsHelper.isReadOnly()) {
			   return toolsHelper.readOnlyMode();
		   } else if (!toolsHelper.isConfluenceAdministrator()) {
			   return toolsHelper.permissionViolation();
		   }
		   ResponseGroup response = new ResponseGroup();

		   JSONObject jsonObject = new JSONObject(users);
		   ArrayList<String> arrayUsersToAdd = toolsHelper.getJSONarray(jsonObject, "users");

		   Group confluenceUsersGroup = userAccessor.getGroup(groupName);

		   // Group existence is reported before an empty user list, mirroring removeUsers.
		   if (confluenceUsersGroup == null) {
			   response.buildMessage("error", "group '" + groupName + "' not found");
			   return Response.serverError().entity(toJSON(response)).build();
		   } else if (arrayUsersToAdd.size() == 0) {
			   response.buildMessage("error", "no users to add");
			   return Response.serverError().entity(toJSON(response)).build();
		   } else {
			   // Callers who are not system administrators may not add members to
			   // confluence-administrators or to a group holding SYSTEMADMINISTRATOR, and get the
			   // permission response for the whole request.
			   if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator()) {
				   // only sys admin can add users to confluence-administrators or system administrator groups
				   if (groupName.equalsIgnoreCase("confluence-administrators") ||
						   toolsHelper.objectHasGlobalPermission("group",groupName,"SYSTEMADMINISTRATOR")) {
					   return toolsHelper.permissionViolation();
				   } // end if group not sys admin
			   } // end if user not sys admin

			   ArrayList<String> usersAdded = new ArrayList<String>();
			   ArrayList<String> usersSkipped = new ArrayList<String>();
			   ArrayList<String> usersAlreadyInGroup = new ArrayList<String>();
			   ArrayList<String> usersNotExist = new ArrayList<String>();
			   ArrayList<String> actionNotPermitted = new ArrayList<String>();
			   com.atlassian.user.User confluenceUser;
			   log.debug("RESTAPI - addUsers Add this user '" + arrayUsersToAdd + "' to group '" + groupName + "'");

            // Each name ends as added, already a member, unknown, or a failed Crowd call recorded
            // as both skipped and not permitted.
            for (final String strConfluenceUser:arrayUsersToAdd) {
                confluenceUser = userAccessor.getUserByName(strConfluenceUser);
                if (confluenceUser != null) {
                    if (!userAccessor.hasMembership(confluenceUsersGroup,confluenceUser)) {
                    	// Effectively final copy of the reassigned groupName, needed for capture
                    	// by the lambda.
                    	final String finalGroupName = groupName;
                        TransactionTemplate transactionTemplate = ComponentLocator.getComponent(TransactionTemplate.class);
                        transactionTemplate.execute(() ->
                            {
                                try {
                                    // The Crowd user and group are fetched inside the transaction
                                    // before addUserToGroup; any exception is caught and the name
                                    // recorded as not permitted.
                                    User crowdUser = crowdService.getUser(strConfluenceUser);
                                    com.atlassian.crowd.embedded.api.Group crowdGroup = crowdService.getGroup(finalGroupName);
                                    crowdService.addUserToGroup(crowdUser,crowdGroup);
                                    usersAdded.add(strConfluenceUser);
                                } catch (Exception ex) {
                                	if (log.isDebugEnabled()) log.debug("Exception: " + ExceptionUtils.getStackTrace(ex));
                                    actionNotPermitted.add(strConfluenceUser);
                                    usersSkipped.add(strConfluenceUser);
                                }
                                return null;
                            });
                        } else { // user already in group
                            usersSkipped.add(strConfluenceUser);
                            usersAlreadyInGroup.add(strConfluenceUser);
                        }
                } else { // user name not found
                    usersSkipped.add(strConfluenceUser);
                    usersNotExist.add(strConfluenceUser);
                }
            }

		    response.setUsersAdded(usersAdded);
            response.setUsersSkipped(usersSkipped);
            response.setUsersAlreadyInGroup(usersAlreadyInGroup);
            response.setUsersNotExist(usersNotExist);
            response.setActionNotPermitted(actionNotPermitted);
            // Any skipped name, whatever its reason, switches the message to the partial form
            // while status stays "success".
            if(!response.getUsersSkipped().isEmpty()) {
                response.buildMessage("success", "users added to group, but some users skipped");
            } else {
                response.buildMessage("success", "all users added to group");
            }
        }

        return Response.ok(toJSON(response)).build();
    }

	/**
	 * Gets list of users with option of details. Group must be submitted in the URI.
	 *
	 * @param groupName group name to list users of
	 * @param startAt index of the first user returned
	 * @param showBasicDetails retrieve basic details
	 * @param showExtendedDetails retrieve advanced details
	 * @param maxResults page size, 100 when not given
	 * @param request HTTP request
	 * @return group users
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/getUsers/{groupName}")
	public Response getUsers(@PathParam("groupName") String groupName, @QueryParam("startAt") int startAt, @QueryParam("showBasicDetails") boolean showBasicDetails, @QueryParam("showExtendedDetails") boolean showExtendedDetails, @QueryParam("maxResults") int maxResults,final @QueryParam("dateFormat")String dateFormatApi,@Context HttpServletRequest request) {
		// Logs the name as received, before URL decoding.
		log.debug("RESTAPI - getUsers from group:" + groupName);
		groupName = toolsHelper.decodeUrlParam(groupName);

		if( !toolsHelper.isLicenseIsValid() ){
			return toolsHelper.licenseIsInvalid();
		}else if( !toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		Map<String,Object> response = new HashMap<String,Object>();
		Group confluenceUsersGroup = userAccessor.getGroup(groupName);

		if(confluenceUsersGroup == null) {
			response.put("error", "group '" + groupName + "' not found");
			return Response.serverError().entity(response).build();
		}

		ArrayList<Map<String,Object>> usersArray = new ArrayList<Map<String,Object>>();
		ConfluenceUser confluenceUser;

		// A missing maxResults binds to 0 and becomes 100 here, unlike listGroups which uses 50.
		if(maxResults == 0){
			maxResults = 100;
		}

		if (log.isDebugEnabled()) log.debug(" ----- START GET GROUP USERS '"+ groupName +"' --- '");
		// All member names are loaded at once; the page is then cut from this list by index.
		List<String> confluenceUsersGroupUsers = userAccessor.getMemberNamesAsList(confluenceUsersGroup);
		if (log.isDebugEnabled()) log.debug(" ----- STOP GET GROUP USERS '"+ groupName +"' --- '");
		
		// Clamps the end index to the list size: startAt 90, maxResults 100 and 120 members give
		// 120, so indexes 90 to 119; a startAt at or past the size gives an empty page.
		int maxUsers = (startAt+maxResults) > confluenceUsersGroupUsers.size() ? confluenceUsersGroupUsers.size() : (startAt+maxResults);
		// all member names are fetched first, only the requested page is resolved to users
		for (int i = startAt; i<maxUsers ; i++) {
			Map<String,Object> userMap = new HashMap<String,Object>();

			// Without either detail flag only the stored name is returned and no user lookup is
			// made.
			if(!showBasicDetails && !showExtendedDetails) {
				userMap.put("name", confluenceUsersGroupUsers.get(i));
				usersArray.add(userMap);

			} else {
				confluenceUser = (ConfluenceUser)toolsHelper.getUserByName((confluenceUsersGroupUsers.get(i)));
				// Names that no longer resolve are left out, so a page can hold fewer than
				// maxResults entries while total still counts them.
				if (confluenceUser == null)
					continue;

				if(showBasicDetails || showExtendedDetails) {
					if(showExtendedDetails) {
						 // Extended details go in first, so if ToolsHelper sets key, fullName or
						 // email, the puts below replace those values.
						 userMap = toolsHelper.addUserGroupDetails(userMap,  confluenceUser.getName(),dateFormatApi);
					}
					userMap.put("key", confluenceUser.getKey().getStringValue());
					userMap.put("fullName", confluenceUser.getFullName());
					userMap.put("email",confluenceUser.getEmail());
				}
				userMap.put("name",confluenceUser.getName());
				usersArray.add(userMap);
			}
		} // end for each user

		// Total is the full member count, not the number of users returned on this page.
		response.put("total", confluenceUsersGroupUsers.size());
		response.put("startAt", startAt);
		response.put("maxResults", maxResults);
		response.put("users", usersArray);
		response.put("status", "success");

		return Response.ok(response).build();
	} // getUsers

	/**
	 * Converts ResponseGroup POJO to JSON.
	 *
	 * @param responseGroup POJO with response information
	 * @return JSON
	 */
	private String toJSON(ResponseGroup responseGroup) {
		// JSONObject builds keys from the bean's getters; if a "class" entry appears it is removed
		// below, and the three comma replacements repair what that leaves: "{,", ",," or ",}".
		String returnJson = new JSONObject(responseGroup).toString();
		returnJson = returnJson.replaceAll("\"class\":\"class com.telberia.confluence.plugins.restextender.group.ResponseGroup\"", "");
		returnJson = returnJson.replaceAll(",,",",");
		returnJson = returnJson.replaceAll("\\{,","{");
		returnJson = returnJson.replaceAll(",\\}","}");
		return returnJson;
	}

}
