/*
 * Serves REST endpoints that store and read the notify-watchers settings through ToolsHelper's
 * Bandana accessors: an allow-all flag, which button is primary, and a list of group names kept as
 * one string joined by "@@@". Every write endpoint and the group listing first check for a
 * Confluence administrator and return ToolsHelper's permission response otherwise. The
 * configuration GET has no such check. It reports the primary button and a notify label picked
 * from the user's locale language, and it adds the allow-all flag only for administrators.
 */
package com.telberia.confluence.plugins.restextender.notifyWatchers;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/notifyWatchers")
public class NotifyWatchersUtils {

	private static final Logger log = LoggerFactory.getLogger(NotifyWatchersUtils.class);
	/**
	 * All permission checks and every read or write of stored settings go through this helper, so
	 * the endpoints keep no state of their own.
	 */
	private final ToolsHelper toolsHelper;

	
	@Inject
	public NotifyWatchersUtils(ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
	}


	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/allowAll")
	public Response allowAll() {
		
		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		// Stores the literal "allowAll"; getConfig reports the flag only when the stored value
		// equals this ignoring case.
		toolsHelper.setBandanaObjectByType(toolsHelper.getNotifyWatchersAllowAll(), "allowAll");
		
		return Response.ok().build();
	}
	
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/disallowAll")
	public Response disallowAll() {
		
		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		
		// getConfig treats any value other than "allowAll" as not allowed, so writing
		// "disallowAll" simply turns the flag off.
		toolsHelper.setBandanaObjectByType(toolsHelper.getNotifyWatchersAllowAll(), "disallowAll");
		
		return Response.ok().build();
	}
	
	@POST
	@Path("/set/save")
	public Response setPrimarySave() {

		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		// "save" is also what getConfig reports when nothing has been stored yet.
		toolsHelper.setBandanaObjectByType(toolsHelper.getNotifyWatchersPrimaryButton(), "save");

		return Response.ok().build();
	}
	
	@POST
	@Path("/set/saveAndNotify")
	public Response setPrimarySaveAndNotify() {

		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}

		toolsHelper.setBandanaObjectByType(toolsHelper.getNotifyWatchersPrimaryButton(), "saveAndNotify");

		return Response.ok().build();
		
	}
	
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/configuration")
	public Response getConfig(@Context HttpServletRequest request) {
		Map<String, Object> response = new HashMap<String, Object>();

		// The value is null until one of the set endpoints runs. Only "saveAndNotify" in any
		// letter case selects that button, and every other value falls back to "save".
		Object primaryButton = toolsHelper.getBandanaObjectByType(toolsHelper.getNotifyWatchersPrimaryButton());		

		if(log.isDebugEnabled()) {
			log.debug("primaryButton : " + primaryButton);
		}
		
		if(primaryButton == null) {
			if(log.isDebugEnabled()) {
				log.debug("primaryButton NULL : " + primaryButton);
			}
			response.put("primaryButton", "save");
		} 
		else if (primaryButton.toString().equalsIgnoreCase("saveAndNotify")) {
			if(log.isDebugEnabled()) {
				log.debug("primaryButton saveAndNotify : " + primaryButton);
			}
			response.put("primaryButton", "saveAndNotify");
		}
		else {
			if(log.isDebugEnabled()) {
				log.debug("primaryButton SAVE : " + primaryButton);
			}
			response.put("primaryButton", "save");
		}
		
		User user = toolsHelper.getAuthenticatedUser();
		I18NBeanFactory i18NBeanFactory = ComponentLocator.getComponent(I18NBeanFactory.class);
		
		LocaleManager localeManager = ComponentLocator.getComponent(LocaleManager.class);
		

		// notifyText is always overwritten below. notifyTextType stays "fixed" only when a
		// built-in label exists for the user's language.
		response.put("notifyText", "Notify");
		response.put("notifyTextType", "fixed");			

		// Stays an empty string when there is no authenticated user or the user has no locale
		// language.
		response.put("userLang", "");
		
		if(user != null) {
			if(localeManager.getLocale(user) != null) {
				if(localeManager.getLocale(user).getLanguage() != null) {
					response.put("userLang", localeManager.getLocale(user).getLanguage());
				}
			}			
		}
		
		String notifyForUserLang = getNotifyForUserLang(user, localeManager);

		// An empty result means no built-in label matched. The label then comes from the i18n bean
		// for the user's locale under the key editor.minor.edit, and notifyTextType marks it as
		// i18n-derived.
		if(!notifyForUserLang.equals("")) {
			response.put("notifyText", notifyForUserLang);
		}
		else {
			response.put("notifyText", i18NBeanFactory.getI18NBean(localeManager.getLocale(user)).getText("editor.minor.edit"));
			response.put("notifyTextType", "i18key");			
		}
		
		

		// Non-administrators never get this key. Administrators get an empty string unless the
		// stored flag matches "allowAll".
		if(toolsHelper.isConfluenceAdministrator()) {
			
			response.put("limitNotifyWatchers", "");			
			Object allowAll = toolsHelper.getBandanaObjectByType(toolsHelper.getNotifyWatchersAllowAll());

			if(allowAll != null) {
				if(allowAll.toString() != null) {

			    	if(allowAll.toString().equalsIgnoreCase("allowAll")) {
			    		response.put("limitNotifyWatchers", "allowAll");
			    	}
				}
			}			
		}
		
		return Response.ok(response).build();
	}
	
	
	/**
	 * Lowercases the locale's language and maps it to a fixed label, for example "fr" to
	 * "Notifier". It returns "" for a missing user, missing locale or an unlisted language, and
	 * getConfig treats that as the signal to use the i18n text.
	 */
	private String getNotifyForUserLang(User user, LocaleManager localeManager) {
		
		String lang = "";
		
		if(user != null) {
			if(localeManager.getLocale(user) != null) {
				if(localeManager.getLocale(user).getLanguage() != null) {
					lang = localeManager.getLocale(user).getLanguage().toLowerCase();
				}
			}			
		}
		
		
		if(lang != null) {
		
			if(lang.equals("de") || lang.equals("de_de")) {
				return "Benachrichtigen";
			}
			else if(lang.equals("en") || lang.equals("gb") || lang.equals("us") || lang.equals("en_gb") || lang.equals("en_us")) {
				return "Notify";
			}
			else if(lang.equals("fr") || lang.equals("fr_fr")) {
				return "Notifier";
			}
			else if(lang.equals("pl") || lang.equals("pl_pl")) {
				return "Powiadom";
			}			
			else if(lang.equals("nl") || lang.equals("nl_nl")) {
				return "Notificeer";
			}						
			
		}
		
		return "";
	}
	
	

	
	
		
	
	
	
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/getGroups")
	public Response getGroups() {
		
		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		
		Map<String, Object> response = new HashMap<String, Object>();
		ArrayList<String> groupsArray = new ArrayList<String>();
		
		// The group list is one stored string, for example "a@@@b", which becomes ["a", "b"]. A
		// null or empty value gives an empty list.
		Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getNotifyWatchersGroups());
		
		if(groups != null) {
			// A value without the separator is a single group name, so it is added whole unless it
			// is empty.
			if(groups.toString().contains("@@@")) {
				String [] groupsTable = groups.toString().split("@@@");
				
				for (int i = 0; i < groupsTable.length; i++)  {
					groupsArray.add(groupsTable[i]);
				}
			}
			else if(!groups.toString().equals("")) {
				groupsArray.add(groups.toString());
			}
					
		}
		
		response.put("groups", groupsArray);
				
		return Response.ok(response).build();
	}
	
	

	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/removeGroup/{groupName}")
	public Response removeGroup(@PathParam("groupName") String groupName) {
		
		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		
		// Starts empty so that removing the only group stores "" rather than leaving the old
		// value.
		String newGroups = "";
		Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getNotifyWatchersGroups());
		

		if(groups != null) {
			
			if(groups.toString().contains("@@@")) {
				
				String [] groupsTable = groups.toString().split("@@@");
				
				for (int i = 0; i < groupsTable.length; i++)  {
					
					// Keeps each entry that does not match ignoring case and puts the separator
					// only between kept entries. For example, removing "b" from "a@@@B@@@c" gives
					// "a@@@c", and every matching entry is dropped, not just the first.
					if(!groupsTable[i].equalsIgnoreCase(groupName)) {
						if(!newGroups.equals("")) {
							newGroups = newGroups + "@@@";
						}
						
						newGroups = newGroups + groupsTable[i];						
					}
				}				
				
			}
			else if(!groups.toString().equals("")) {
				// The value holds a single name, so it is either cleared or kept unchanged.
				newGroups = groups.toString().equalsIgnoreCase(groupName) ? "" : groups.toString();
			}
			
			// Writes back only when something was stored before; with no stored value the call
			// changes nothing.
			toolsHelper.setBandanaObjectByType(toolsHelper.getNotifyWatchersGroups(), newGroups);
					
		}
				
		return Response.ok().build();
	}

	
	
	
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/addGroup/{groupName}")
	public Response addGroup(@PathParam("groupName") String groupName) {
		
		if (!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		
		Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getNotifyWatchersGroups());
		
		// Appends without checking for an existing entry, so the same name can be stored twice;
		// removeGroup then drops both.
		if(groups == null || groups.toString().equals("")) {
			
			toolsHelper.setBandanaObjectByType(toolsHelper.getNotifyWatchersGroups(), groupName);
		}
		else {
			toolsHelper.setBandanaObjectByType(toolsHelper.getNotifyWatchersGroups(), groups.toString() + "@@@" + groupName);
		}
		
		return Response.ok().build();
	}
}
