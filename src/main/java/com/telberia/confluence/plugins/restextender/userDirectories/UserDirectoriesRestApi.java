/*
 * Serves Crowd user directories over REST under /userDirectories: a list of all directories,
 * details of one, whether one is synchronising, and starting a synchronisation. Each endpoint
 * checks permissions and then the license before doing any work. The list and the sync trigger
 * need a Confluence administrator; details and sync status need a system administrator. Results
 * are built as maps for the JSON response. Last-sync fields come from DirectoryManager's last
 * synchronisation round and are set to null when there is no round, so every response has the same
 * keys.
 */
package com.telberia.confluence.plugins.restextender.userDirectories;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationInformation;
import com.atlassian.crowd.embedded.api.DirectorySynchronisationRoundInformation;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.SynchronisationMode;
import com.atlassian.sal.api.component.ComponentLocator;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/userDirectories")
public class UserDirectoriesRestApi {
	private static final Logger log = LoggerFactory.getLogger(UserDirectoriesRestApi.class);
	private final ToolsHelper toolsHelper;
	/**
	 * Taken from ComponentLocator in the constructor and shared by all endpoints for sync
	 * information and sync calls.
	 */
	private final DirectoryManager directoryManager;

	@Inject
	public UserDirectoriesRestApi(ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
		this.directoryManager = ComponentLocator.getComponent(DirectoryManager.class);
	}

	@GET
	@Produces({"application/json"})
	@Path("/all")
	public Response getAllUserDirectories(@Context HttpServletRequest httprequest) throws DirectoryInstantiationException, DirectoryNotFoundException {
		if (log.isDebugEnabled())
			log.debug("getAllUserDirectories");

		Map<String, Object> response = new HashMap<String, Object>();

		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		if (!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}

		CrowdDirectoryService crowdDirectoryService = ComponentLocator.getComponent(CrowdDirectoryService.class);
		// "results" holds the count as a string. The count and the list come from two separate
		// findAllDirectories calls.
		response.put("results", "" + crowdDirectoryService.findAllDirectories().size());
		ArrayList<Map<String, Object>> directoryArray = new ArrayList<Map<String, Object>>();
		// A 1-based index in the order the service returns the directories; it does not come from
		// the directory itself.
		int position = 1;
		for (Directory directory : crowdDirectoryService.findAllDirectories()) {
			Map<String, Object> directoryMap = new HashMap<String, Object>();
			directoryMap.put("name", directory.getName());
			directoryMap.put("description", directory.getDescription());
			directoryMap.put("position", position);
			directoryMap.put("type", directory.getType().toString());

			position++;

			directoryMap.put("id", directory.getId());
			directoryMap.put("active", directory.isActive());

			DirectorySynchronisationInformation directorySynchronisationInformation = directoryManager
					.getDirectorySynchronisationInformation(directory.getId());
			// Both the sync information and its last round must be present; otherwise the null
			// branch fills the same keys.
			if (directorySynchronisationInformation != null && directorySynchronisationInformation.getLastRound() != null) {
				DirectorySynchronisationRoundInformation directorySynchronisationRoundInformation = directorySynchronisationInformation
						.getLastRound();
				directoryMap.put("lastSyncStartDate", directorySynchronisationRoundInformation.getStartTime());
				directoryMap.put("lastSyncStartDateCompleteHtml",
						toolsHelper.getTimePerformedCompleteHtml(directorySynchronisationRoundInformation.getStartTime()));
				directoryMap.put("lastSyncDuration", directorySynchronisationRoundInformation.getDurationMs());
				// Whole seconds are taken, then modulo 60, so this holds only the seconds below a
				// full minute. For example, 125000 ms gives 125 s and then 5. The full length is
				// in lastSyncDuration.
				directoryMap.put("lastSyncDurationSec", (int) (directorySynchronisationRoundInformation.getDurationMs() / 1000L % 60));
				directoryMap.put("lastSyncStatusKey", directorySynchronisationRoundInformation.getStatusKey());
			} else {
				directoryMap.put("lastSyncStartDate", null);
				directoryMap.put("lastSyncStartDateCompleteHtml", null);
				directoryMap.put("lastSyncDuration", null);
				directoryMap.put("lastSyncDurationSec", null);
				directoryMap.put("lastSyncStatusKey", null);
			}

			directoryArray.add(directoryMap);
		}
		response.put("userDirectories", directoryArray);

		return Response.ok(response).build();
	}

	@GET
	@Produces({"application/json"})
	@Path("{directoryId}/details")
	public Response getDirectoryDetails(@PathParam("directoryId") long directoryId,
	                                    @QueryParam("preview") boolean preview,
	                                    @Context HttpServletRequest httprequest)
			throws DirectoryInstantiationException, DirectoryNotFoundException {

		if (log.isDebugEnabled())
			log.debug("getDirectoryDetails");

		Map<String, Object> response = new HashMap<String, Object>();

		// This endpoint needs a system administrator, a stricter check than the listing endpoint
		// uses.
		if (!toolsHelper.isSystemAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		if (!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}

		CrowdDirectoryService crowdDirectoryService = ComponentLocator.getComponent(CrowdDirectoryService.class);
		Directory directory = crowdDirectoryService.findDirectoryById(directoryId);
		// An unknown id gives 500 with status "error"; the message text says the directory is not
		// active.
		if (directory == null) {
			response.put("message", "directory '" + directoryId + "' is not active");
			response.put("status", "error");
			return Response.serverError().entity(response).build();
		}

		response.put("id", directory.getId());
		response.put("name", directory.getName());
		// With preview set, "active" becomes an HTML icon from convertTrueFalseToImg instead of a
		// boolean.
		if (preview) {
			response.put("active", this.convertTrueFalseToImg(directory.isActive() + ""));
		} else {
			response.put("active", directory.isActive());
		}
		// Unlike the listing endpoint, which uses toString, the type is put here as the enum value
		// itself.
		response.put("type", directory.getType());

		if (directory.getCreatedDate() != null) {
			response.put("createdDate", directory.getCreatedDate());
			response.put("createdDateCompleteHtml", toolsHelper.getTimePerformedCompleteHtml(directory.getCreatedDate()));
		} else {
			response.put("createdDate", null);
			response.put("createdDateCompleteHtml", null);
		}

		if (directory.getUpdatedDate() != null) {
			response.put("updatedDate", directory.getUpdatedDate());
			response.put("updatedDateCompleteHtml", toolsHelper.getTimePerformedCompleteHtml(directory.getUpdatedDate()));
		} else {
			response.put("updatedDate", null);
			response.put("updatedDateCompleteHtml", null);
		}

		response.put("allowedOperations", directory.getAllowedOperations());
		response.put("implementationClass", directory.getImplementationClass());
		response.put("encryptionType", directory.getEncryptionType());

		DirectorySynchronisationInformation directorySynchronisationInformation = directoryManager
				.getDirectorySynchronisationInformation(directory.getId());
		if (directorySynchronisationInformation != null && directorySynchronisationInformation.getLastRound() != null) {
			DirectorySynchronisationRoundInformation directorySynchronisationRoundInformation = directorySynchronisationInformation
					.getLastRound();
			response.put("lastSyncStartDate", directorySynchronisationRoundInformation.getStartTime());
			response.put("lastSyncStartDateCompleteHtml",
					toolsHelper.getTimePerformedCompleteHtml(directorySynchronisationRoundInformation.getStartTime()));
			response.put("lastSyncDuration", directorySynchronisationRoundInformation.getDurationMs());
			response.put("lastSyncDurationSec", (int) ((directorySynchronisationRoundInformation.getDurationMs() / 1000L) % 60));
			// Preview strips the "directory.caching.sync.completed." prefix so only the rest of
			// the status key is shown.
			if (preview) {
				response.put("lastSyncStatusKey", directorySynchronisationRoundInformation.getStatusKey()
						.replace("directory.caching.sync.completed.", ""));
			} else {
				response.put("lastSyncStatusKey", directorySynchronisationRoundInformation.getStatusKey());
			}
		} else {
			response.put("lastSyncStartDate", null);
			response.put("lastSyncStartDateCompleteHtml", null);
			response.put("lastSyncDuration", null);
			response.put("lastSyncDurationSec", null);
			response.put("lastSyncStatusKey", null);
		}

		Map<String, String> attributesMap = new HashMap<String, String>();
		// The attributes are copied into a new map so that some values can be masked without
		// touching the directory.
		for (Map.Entry<String, String> entry : directory.getAttributes().entrySet()) {
			String value = entry.getValue();
			String key = entry.getKey();
			// Keys ending in ".password" in any case get a masked value, except those ending in
			// ".user.password". For example, "x.password" becomes "********" while
			// "x.user.password" keeps its value. A null key is copied unchanged.
			if (key != null && key.toLowerCase().endsWith(".password") && !key.toLowerCase().endsWith(".user.password")) {
				value = "********";
			}
			attributesMap.put(key, value);
		}
		response.put("attributes", attributesMap);

		return Response.ok(response).build();
	}

	/**
	 * The caller passes a boolean turned into text, so the value is "true" (check icon) or "false"
	 * (forbidden icon). Both image links are built on the Confluence base URL.
	 */
	private String convertTrueFalseToImg(String value) {
		String baseUrl = toolsHelper.getBaseUrl();
		if (value.equals("true")) {
			value = "<img class=\"emoticon\" src=\"" + baseUrl
					+ "/images/icons/emoticons/check.png\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\">";
		} else {
			value = "<img class=\"emoticon\" src=\"" + baseUrl
					+ "/images/icons/emoticons/forbidden.png\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\">";
		}
		return value;
	}

	@POST
	@Produces({"application/json"})
	@Path("{directoryId}/synchronize/status")
	public Response synchronizeUserDirectoriesStatus(@PathParam("directoryId") Long directoryId,
	                                                     @Context HttpServletRequest httprequest) {

		if (log.isDebugEnabled())
			log.debug("synchronizeUserDirectoriesStatus: directoryId:" + directoryId);

		if (!toolsHelper.isSystemAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		if (!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}

		Map<String, Object> response = new HashMap<String, Object>();
		try {

			// The state is read once and reported with 200 as "synchronising" or "synchronized".
			if (directoryManager.isSynchronising(directoryId)) {
				response.put("status", "synchronising");
				return Response.ok(response).build();
			} else {
				response.put("status", "synchronized");
				return Response.ok(response).build();
			}

		} catch (DirectoryNotFoundException e) {
			response.put("message", "directory '" + directoryId + "' not found");
			response.put("status", "synchronising");
			return Response.serverError().entity(response).build();
		} catch (Exception ex) {
			response.put("message", "internal '" + directoryId + "' error");
			response.put("status", "synchronising");
			response.put("details", ExceptionUtils.getStackTrace(ex));
			if (log.isDebugEnabled())
				log.debug(ExceptionUtils.getStackTrace(ex));
			return Response.serverError().entity(response).build();
		}
	}

	@POST
	@Produces({"application/json"})
	@Path("{directoryId}/synchronize")
	public Response synchronizeUserDirectories(@PathParam("directoryId") Long directoryId,
	                                           @QueryParam("fullSynchronisation") boolean fullSynchronisation,
	                                           @QueryParam("runInBackground") boolean runInBackground,
	                                           @Context HttpServletRequest httprequest) {

		if (log.isDebugEnabled())
			log.debug("synchronizeUserDirectories: directoryId:" + directoryId);
		if (log.isDebugEnabled())
			log.debug("synchronizeUserDirectories: fullSynchronisation:" + fullSynchronisation);
		if (log.isDebugEnabled())
			log.debug("synchronizeUserDirectories: runInBackground:" + runInBackground);

		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		if (!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}

		Map<String, Object> response = new HashMap<String, Object>();
		try {

			// The checks run in order: the directory is active, it is synchronisable, and it is
			// not already synchronising. The first one to fail returns 500 with status "error". An
			// unknown id throws DirectoryNotFoundException, which the catch below handles.
			Directory directory = directoryManager.findDirectoryById(directoryId);
			if (!directory.isActive()) {
				response.put("message", "directory '" + directoryId + "' is not active");
				response.put("status", "error");
				return Response.serverError().entity(response).build();
			}

			if (!directoryManager.isSynchronisable(directoryId)) {
				response.put("message", "directory '" + directoryId + "' is not synchronisable");
				response.put("status", "error");
				return Response.serverError().entity(response).build();
			}

			// can only sync a directory that isn't currently being synced
			if (directoryManager.isSynchronising(directoryId)) {
				response.put("message", "directory '" + directoryId + "' is currently being synced, cannot start a new synchronization");
				response.put("status", "error");
				return Response.serverError().entity(response).build();
			}

			// A missing fullSynchronisation query parameter is false, so the default mode is
			// incremental.
			SynchronisationMode synchronisationMode = fullSynchronisation ?
					SynchronisationMode.FULL
					: SynchronisationMode.INCREMENTAL;

			// Only the background case uses the three-argument overload, passing true. The
			// two-argument overload is used otherwise.
			if (runInBackground) {
				directoryManager.synchroniseCache(directoryId.longValue(), synchronisationMode, runInBackground);
			} else {
				directoryManager.synchroniseCache(directoryId.longValue(), synchronisationMode);
			}

		} catch (DirectoryNotFoundException e) {
			response.put("message", "directory '" + directoryId + "' not found");
			response.put("status", "error");
			return Response.serverError().entity(response).build();
		} catch (Exception ex) {
			response.put("message", "internal '" + directoryId + "' error");
			response.put("status", "error");
			response.put("details", ExceptionUtils.getStackTrace(ex));
			if (log.isDebugEnabled())
				log.debug(ExceptionUtils.getStackTrace(ex));
			return Response.serverError().entity(response).build();
		}

		// Reached only when synchroniseCache returns without throwing. The message tells whether
		// the request was sent to the background or the call completed the synchronisation.
		if (runInBackground) {
			response.put("message", "synchronization request for directory '" + directoryId + "' has been sent");
			response.put("status", "success");
		} else {
			response.put("message", "directory '" + directoryId + "' has been synchronized");
			response.put("status", "success");
		}

		return Response.ok(response).build();
	}

}
