package com.telberia.confluence.plugins.restextender.permission;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/permission")
@SuppressWarnings({ "unchecked" })
public class PermissionRestApi {

	private static final Logger log = LoggerFactory.getLogger(PermissionRestApi.class);

	private final GroupManager groupManager;

	private final ContentPermissionManager contentPermissionManager;

	private final UserAccessor userAccessor;

	private final PageManager pageManager;

	private ToolsHelper toolsHelper;

	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/space/{spaceKey}/group/{groupName}/removeAllSpacePermissions")
	public Response removeGroupsWithPermForSpace(@PathParam("groupName") String groupName, @PathParam("spaceKey") String spaceKey)
			throws EntityException {
		// Only the group name is URL-decoded here. The space key is used as received.
		groupName = toolsHelper.decodeUrlParam(groupName);
		Map<String, Object> response = new HashMap<String, Object>();
		Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
		if (space == null) {
			return toolsHelper.spaceNotExist(spaceKey);
		}

		if (!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}
		if (toolsHelper.isReadOnly()) {
			return toolsHelper.readOnlyMode();
		}
		if (!toolsHelper.isConfluenceAdministrator()) {
			// A space administrator is still refused when this action is disabled for space
			// administrators.
			if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space) || toolsHelper.isDisabledForSpaceAdministrator("spaceRemoveAllPermissionForGroup")) {
				return toolsHelper.permissionViolation();
			}
		}
		// The group must exist even if no permission refers to it. Otherwise the request fails
		// before anything is removed.
		if (groupManager.getGroup(groupName) == null) {
			return toolsHelper.groupNotExit(groupName);
		}

		// This loop walks a copy, so removing permissions does not alter the collection being
		// iterated.
		List<SpacePermission> spacePermissionsToRemove = new ArrayList<SpacePermission>(space.getPermissions());
		List<String> removedPermissions = new ArrayList<String>();
		for (SpacePermission permission : spacePermissionsToRemove) {
			// Group names are compared without regard to case. Only group grants are removed; user
			// and anonymous grants stay.
			if (permission.isGroupPermission() && permission.getGroup().equalsIgnoreCase(groupName)) {
				removedPermissions.add(permission.getType());
				toolsHelper.getSpacePermissionManager().removePermission(permission);
			}
		}
		response.put("removed", removedPermissions);
		response.put("total", removedPermissions.size());
		return Response.ok(response).build();
	}

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/space/{spaceKey}/getSpacePermissionActors/{spacePermissionType}")
    public Response getSpacesWithPermissions(@PathParam("spaceKey") String spaceKey,
            @QueryParam("count") boolean count, @PathParam("spacePermissionType") String spacePermissionType)
            throws EntityException {
        Map<String, Object> response = new HashMap<String, Object>();
        Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
        if (space == null) {
            return toolsHelper.spaceNotExist(spaceKey);
        }
        // A blank or unknown type is rejected before the license and permission checks. The
        // pseudo-type "all" is accepted without regard to case.
        if (spacePermissionType == null || spacePermissionType.equals("")
                || (!SpacePermission.GENERIC_SPACE_PERMISSIONS.contains(spacePermissionType)
                        && !spacePermissionType.equalsIgnoreCase("all"))) {
            response.put("message", "permission type '" + spacePermissionType + "' does not exist");
            return Response.serverError().entity(response).build();
        }

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
                return toolsHelper.permissionViolation();
            }
        }

        Map<String, Object> permissionMatrix = new HashMap<String, Object>();
        Map<String, Object> permissionTypeMatrix;
        List<String> permissionTypeUser;
        List<String> permissionTypeGroup;
        int userCount = 0;
        int groupCount = 0;
        int usersInGroup = 0;
        List<String> userGroupNames;
        String currentUserName = toolsHelper.getAuthenticatedConfluenceUser().getName();
        for (SpacePermission spacePermission : space.getPermissions()) {

            // "all" selects every permission type. Any other value matches types without regard to
            // case.
            if (spacePermissionType.equalsIgnoreCase("all")
                    || spacePermission.getType().equalsIgnoreCase(spacePermissionType)) {

                // Each permission type gets one entry, created on first sight with anonymousAccess
                // false and updated by later grants of the same type.
                if (permissionMatrix.get(spacePermission.getType()) == null) {
                    permissionTypeMatrix = new HashMap<String, Object>();
                    permissionTypeMatrix.put("anonymousAccess", false);
                } else {
                    permissionTypeMatrix = (Map<String, Object>) permissionMatrix.get(spacePermission.getType());
                }

                if (spacePermission.isAnonymousPermission()) {
                    permissionTypeMatrix.put("anonymousAccess", true);
                } else if (spacePermission.isGroupPermission()) {
                    permissionTypeGroup = (permissionTypeMatrix.get("groups") == null) ? new ArrayList<String>()
                            : (List<String>) permissionTypeMatrix.get("groups");
                    // In count mode only totals are kept, and the groups and users lists are never
                    // filled in.
                    if (count) {
                        groupCount++;
                        userGroupNames = userAccessor.getMemberNamesAsList(userAccessor.getGroup(spacePermission.getGroup()));
                        // The caller is left out of member counts. A user who belongs to several
                        // granted groups is counted once per group.
                        userGroupNames.remove(currentUserName);
                        usersInGroup += userGroupNames.size();
                    } else {
                        permissionTypeGroup.add(spacePermission.getGroup());
                        permissionTypeMatrix.put("groups", permissionTypeGroup);
                    }
                } else {
                    permissionTypeUser = (permissionTypeMatrix.get("users") == null) ? new ArrayList<String>()
                            : (List<String>) permissionTypeMatrix.get("users");
                    // Grants with no user subject that are neither anonymous nor group grants are
                    // skipped.
                    if (spacePermission.getUserSubject() != null) {
                        if (count) {
                            // The caller's own user grant is not counted.
                            if (!spacePermission.getUserSubject().getName().equalsIgnoreCase(currentUserName)) {
                                userCount++;
                            }
                        } else {
                            permissionTypeUser.add(spacePermission.getUserSubject().getName());
                            permissionTypeMatrix.put("users", permissionTypeUser);
                        }
                    }
                }
                permissionMatrix.put(spacePermission.getType(), permissionTypeMatrix);
            }
        }
        response.put("key", space.getKey());
        response.put("name", space.getName());
        if (count) {
            response.put("userCount", userCount);
            response.put("groupCount", groupCount);
            response.put("usersInGroup", usersInGroup);
        } else {
            response.put("permissions", permissionMatrix);
        }

        return Response.ok(response).build();
    }

    @POST
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/space/getContentWithPermissionModificationDate")
    public Response getContentWithPermissionModificationDatePost(String jsonString,
            @QueryParam("lastPermissionModificationDateFrom") String lastPermissionModificationDateFrom,
            @QueryParam("lastPermissionModificationDateTo") String lastPermissionModificationDateTo,
            @QueryParam("dateFormat") String dateFormatApi, @QueryParam("startAt") int startAt,
            @QueryParam("maxResults") int maxResults, @QueryParam("debug") boolean debug) throws ParseException {
        // do wybierania po wielu spacach, z prawami admina spejsa
        List<Space> spaces = new ArrayList<Space>();
        String spaceKey = "";
        JSONObject jsonObject = new JSONObject(jsonString);
        // The body must hold a non-empty JSON array named "spaces". Otherwise a server error with
        // a message is returned.
        if (!jsonObject.has("spaces") || (!(jsonObject.get("spaces") instanceof JSONArray)) || (jsonObject.getJSONArray("spaces") == null)
                || (jsonObject.getJSONArray("spaces").isEmpty())) {
            Map<String, Object> response = new HashMap<String, Object>();
            response.put("message", "parameter 'spaces' is required and must be an array");
            return Response.serverError().entity(response).build();
        } else {
            ArrayList<String> spaceIdOrKeys = toolsHelper.getJSONarray(jsonObject, "spaces");
            for (String spaceIdOrKey : spaceIdOrKeys) {
                Space space = null;
                // A purely numeric entry is looked up as a space id, and anything else is looked
                // up as a space key.
                if (toolsHelper.isNumeric(spaceIdOrKey)) {
                    space = toolsHelper.getSpaceFromSpaceDao(Long.valueOf((Long.parseLong(spaceIdOrKey))));
                } else {
                    space = toolsHelper.getSpaceFromSpaceDao(spaceIdOrKey);
                }
                // Unknown spaces, and spaces the caller does not administer, are dropped silently
                // instead of failing the whole request.
                if (space == null) {
                    continue;
                }
                ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
                if (!toolsHelper.isConfluenceAdministrator()) {
                    if (!toolsHelper.isUserIsSpaceAdministrator(space, confluenceUser)) {
                        continue;
                    }
                }
                spaces.add(space);
            }
            return getContentWithPermissionModificationDate(spaceKey, spaces, lastPermissionModificationDateFrom, lastPermissionModificationDateTo, dateFormatApi, startAt, maxResults,
                    debug);
        }
    }

    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/space/{spaceKey}/getContentWithPermissionModificationDate")
    public Response getContentWithPermissionModificationDateGet(@PathParam("spaceKey") String spaceKey,
            @QueryParam("lastPermissionModificationDateFrom") String lastPermissionModificationDateFrom,
            @QueryParam("lastPermissionModificationDateTo") String lastPermissionModificationDateTo,
            @QueryParam("dateFormat") String dateFormatApi, @QueryParam("startAt") int startAt,
            @QueryParam("maxResults") int maxResults, @QueryParam("debug") boolean debug) throws ParseException {
        List<Space> spaces = new ArrayList<Space>();
        return getContentWithPermissionModificationDate(spaceKey, spaces, lastPermissionModificationDateFrom, lastPermissionModificationDateTo, dateFormatApi, startAt, maxResults, debug);
    }

    private Response getContentWithPermissionModificationDate(String spaceKey, List<Space> spaces,
            String lastPermissionModificationDateFrom, String lastPermissionModificationDateTo, String dateFormatApi,
            int startAt, int maxResults, boolean debug) throws ParseException {

        Map<String, Object> response = new HashMap<String, Object>();

        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }

        // At least one of the two date bounds must be present. The missing one defaults to 1900 or
        // to now.
        if ((lastPermissionModificationDateFrom == null || lastPermissionModificationDateFrom.isEmpty())
                && (lastPermissionModificationDateTo == null || lastPermissionModificationDateTo.isEmpty())) {
            response.put("message",
                    "parameter 'lastPermissionModificationDateTo' or 'lastPermissionModificationDateFrom' is required");
            return Response.serverError().entity(response).build();
        }

        if (debug) {
            response.put("debug_spaceKey", spaceKey);
        }
        // Only the POST variant fills the list beforehand. If POST skipped every requested space,
        // this branch runs with the blank key that POST passed.
        if (spaces.isEmpty()) {
            // "*" means every space the caller may administer. That is all spaces for a Confluence
            // administrator.
            if (spaceKey.equalsIgnoreCase("*")) {
                if (debug) {
                    response.put("debug_isConfluenceAdministrator", toolsHelper.isConfluenceAdministrator());
                }
                if (toolsHelper.isConfluenceAdministrator()) {
                    spaces = toolsHelper.getAllSpacesFormSpaceDao();
                } else {
                    List<String> adminSpaces = new ArrayList<String>();
                    ConfluenceUser confluenceUser = toolsHelper.getAuthenticatedConfluenceUser();
                    for (Space space : toolsHelper.getAllSpacesFormSpaceDao()) {
                        if (log.isDebugEnabled()) {
                            log.debug("getAllSpacesFormSpaceDao() space " + space.getKey());
                        }
                        if (toolsHelper.isUserIsSpaceAdministrator(space, confluenceUser)) {
                            spaces.add(space);
                            if (debug) {
                                adminSpaces.add(space.getKey());
                            }
                        }
                    }
                    if (debug) {
                        response.put("debug_spaces", adminSpaces);
                    }
                }
            } else {
                Space space = toolsHelper.getSpaceFromSpaceDao(spaceKey);
                if (space == null) {
                    return toolsHelper.spaceNotExist(spaceKey);
                }
                if (!toolsHelper.isConfluenceAdministrator()) {
                    if (!toolsHelper.isCurrentUserIsSpaceAdministrator(space)) {
                        return toolsHelper.permissionViolation();
                    }
                }
                spaces.add(space);
            }
        }

        if (debug) {
            response.put("debug_spacesSize", spaces.size());
        }

        int iterator = 0;
        int total = 0;

		// A missing maxResults query parameter binds to 0 for an int, so 0 also means the default
		// page size of 100.
		if (maxResults == 0) {
			maxResults = 100;
		}

        // The deprecated constructor counts years from 1900, so this default lower bound is 1
        // January 1900. It applies when only "to" is given.
        Date lastPermissionModificationFrom = new Date(0, 0, 1);
        Date lastPermissionModificationTo = new Date();
		String dateFormat = "";
		String fullDateFormat = "";

		if (dateFormatApi == null || dateFormatApi.equals("")) {
			dateFormat = "yyyy-MM-dd";
			fullDateFormat = dateFormat + " HH:mm:ss";
		} else {
			dateFormat = dateFormatApi;
			// The compound assignment also appends to dateFormatApi. For example, "dd.MM.yyyy"
			// gives "dd.MM.yyyy HH:mm:ss" for output, while parsing still uses the short pattern
			// stored in dateFormat.
			fullDateFormat = dateFormatApi += " HH:mm:ss";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		SimpleDateFormat sdfFull = new SimpleDateFormat(fullDateFormat);

		// A value that does not match the pattern throws ParseException out of this method. No
		// JSON error body is built for it.
		if (lastPermissionModificationDateFrom != null && !lastPermissionModificationDateFrom.equals(""))
			lastPermissionModificationFrom = sdf.parse(lastPermissionModificationDateFrom);
		if (lastPermissionModificationDateTo != null && !lastPermissionModificationDateTo.equals(""))
			lastPermissionModificationTo = sdf.parse(lastPermissionModificationDateTo);

		List<Map<String, Object>> contentList = new ArrayList<Map<String, Object>>();
		for (Space space : spaces) {
			List<Page> pages = pageManager.getPages(space, true);
			List<BlogPost> blogPosts = pageManager.getBlogPosts(space, true);
			if (log.isDebugEnabled()) {
				log.debug("getContentWithPermissionModificationDate pages = " + pages.size());
				log.debug("getContentWithPermissionModificationDate blogPosts = " + blogPosts.size());
				log.debug("getContentWithPermissionModificationDate lastPermissionModificationFrom = " + lastPermissionModificationFrom);
				log.debug("getContentWithPermissionModificationDate lastPermissionModificationTo   = " + lastPermissionModificationTo);
			}

			for (Page page : pages) {
				List<ContentPermissionSet> allPermissionsList = new ArrayList<>();
				allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(page, "View"));
				allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(page, "Edit"));
				// This starts at -1 so the first creation date at or after the epoch always wins.
				// If the content has no View or Edit permission sets, the date stays null and the
				// item is never listed.
				long lastPermissionModificationLong = -1;
				Date lastPermissionModificationDate = null;
				for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
					Date creationDate = contentPermissionSet.getCreationDate();
					if (creationDate.getTime() > lastPermissionModificationLong) {
						lastPermissionModificationLong = creationDate.getTime();
						lastPermissionModificationDate = creationDate;
					}
				}
				
				if(lastPermissionModificationDate != null && log.isDebugEnabled()) {
                    log.debug("getContentWithPermissionModificationDate lastPermissionModificationDate   = " + lastPermissionModificationDate);
                    log.debug("getContentWithPermissionModificationDate test 1   = " + (lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0));
                    log.debug("getContentWithPermissionModificationDate test 2   = " + (lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0));
				}

				// Both bounds are inclusive. A "to" value given as a date only parses to midnight
				// at the start of that day, so later changes on that day fall outside the range.
				if (lastPermissionModificationDate != null && lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0
						&& lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0) {
					// Paging uses one counter shared by pages and blog posts across all spaces, so
					// the window is global. For example, startAt=20 and maxResults=100 return
					// matches 20 to 119, while total still counts every match.
					if (startAt <= iterator && iterator < startAt + maxResults) {
						Map<String, Object> contentMap = new HashMap<String, Object>();
						contentMap.put("id", page.getId());
						contentMap.put("name", page.getNameForComparison());
						contentMap.put("type", page.getType());
						contentMap.put("status", page.getContentStatus());

						// The enclosing condition already requires a non-null date, so the else
						// branch is not reached here.
						if (lastPermissionModificationDate != null) {
							contentMap.put("lastPermissionModificationDate", lastPermissionModificationDate);
							contentMap.put("lastPermissionModificationDateString", sdfFull.format(lastPermissionModificationDate));
						} else {
							contentMap.put("lastPermissionModificationDate", "");
							contentMap.put("lastPermissionModificationDateString", "");
						}

						// Space key and name are only added when results may come from several
						// spaces.
						if (spaces.size() > 1) {
							contentMap.put("spaceKey", page.getSpaceKey());
							contentMap.put("spaceName", page.getSpace().getName());
						}
						contentList.add(contentMap);
					}
					// Both counters grow for every match, including matches outside the window, so
					// total reports the full number of matches.
					iterator += 1;
					total += 1;
				}

			}

            for (BlogPost blogPost : blogPosts) {
                List<ContentPermissionSet> allPermissionsList = new ArrayList<ContentPermissionSet>();
                allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(blogPost, "View"));
                allPermissionsList.addAll(contentPermissionManager.getContentPermissionSets(blogPost, "Edit"));
                long lastPermissionModificationLong = -1;
                Date lastPermissionModificationDate = null;
                for (ContentPermissionSet contentPermissionSet : allPermissionsList) {
                    Date creationDate = contentPermissionSet.getCreationDate();
                    if (creationDate.getTime() > lastPermissionModificationLong) {
                        lastPermissionModificationLong = creationDate.getTime();
                        lastPermissionModificationDate = creationDate;
                    }
                }

                if (lastPermissionModificationDate != null && log.isDebugEnabled()) {
                    log.debug("getContentWithPermissionModificationDate lastPermissionModificationDate   = "
                            + lastPermissionModificationDate);
                    log.debug("getContentWithPermissionModificationDate test 1   = "
                            + (lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0));
                    log.debug("getContentWithPermissionModificationDate test 2   = "
                            + (lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0));
                }
                if (lastPermissionModificationDate != null
                        && lastPermissionModificationDate.compareTo(lastPermissionModificationFrom) >= 0
                        && lastPermissionModificationDate.compareTo(lastPermissionModificationTo) <= 0) {
                    if (startAt <= iterator && iterator < startAt + maxResults) {
                        Map<String, Object> contentMap = new HashMap<String, Object>();
                        contentMap.put("id", blogPost.getId());
                        contentMap.put("name", blogPost.getNameForComparison());
                        contentMap.put("type", blogPost.getType());
                        contentMap.put("status", blogPost.getContentStatus());

                        if (lastPermissionModificationDate != null) {
                            contentMap.put("lastPermissionModificationDate", lastPermissionModificationDate);
                            contentMap.put("lastPermissionModificationDateString",
                                    sdfFull.format(lastPermissionModificationDate));
                        } else {
                            contentMap.put("lastPermissionModificationDate", "");
                            contentMap.put("lastPermissionModificationDateString", "");
                        }

						if (spaces.size() > 1) {
							contentMap.put("spaceKey", blogPost.getSpaceKey());
							contentMap.put("spaceName", blogPost.getSpace().getName());
                        }
                        contentList.add(contentMap);
                    }
                    iterator += 1;
                    total += 1;
                }
            }
        }

		response.put("startAt", startAt);
		response.put("maxResults", maxResults);
		response.put("total", total);
		response.put("content", contentList);

		return Response.ok(response).build();
	}
}
