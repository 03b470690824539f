/*
 * Exposes a JSON REST resource under /user for administering Confluence users: previewing one
 * user, reading and writing profile properties, listing users page by page, creating, renaming,
 * editing, deleting, activating and deactivating accounts, and resetting the login captcha. Most
 * endpoints first pass guard checks through ToolsHelper (license, read-only mode, administrator
 * rights) and return that helper's ready-made error response when one fails. They then read or
 * change the user through UserAccessor, CrowdService, UserDetailsManager or
 * PersonalInformationManager. Each result is built as a Map that the JAX-RS runtime serializes;
 * the endpoint's own validation failures return a server error whose map holds a "message". The
 * personal-information helpers near the end are shared by the property and change-details
 * endpoints.
 */
package com.telberia.confluence.plugins.restextender.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.license.exception.LicenseUserLimitExceededException;
import com.atlassian.confluence.mail.ConfluenceMailServerManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserDetailsManager;
import com.atlassian.confluence.user.actions.UserDetailsMap;
import com.atlassian.core.exception.InfrastructureException;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.model.user.TimestampedUser;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.Group;
import com.atlassian.user.security.password.Credential;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resource keeps no per-request state: the services and ToolsHelper held in its fields are
 * shared by every endpoint, and the two managers that are not injected are fetched once when the
 * resource is constructed.
 */
@Path("/user")
public class UserRestApi {
	
	private static final Logger log = LoggerFactory.getLogger(UserRestApi.class);
	
    /**
     * Platform services used across the endpoints; loginManager and personalInformationManager are
     * filled from ComponentLocator in the constructor instead of by injection.
     */
    private final UserAccessor userAccessor;
    private final UserDetailsManager userDetailsManager;
    private final CrowdService crowdService;
    private final LoginManager loginManager;
    private final PermissionManager permissionManager;
    private final PersonalInformationManager personalInformationManager;

    /**
     * Supplies the permission, license and read-only checks, the shared error responses, user
     * lookups and the helpers that add group details to a response map.
     */
    private ToolsHelper toolsHelper;

	@Inject
    public UserRestApi(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport CrowdService crowdService, @ConfluenceImport UserDetailsManager userDetailsManager, @ConfluenceImport PermissionManager permissionManager, ToolsHelper toolsHelper) {
		this.userAccessor = userAccessor;
		this.userDetailsManager = userDetailsManager;
		this.toolsHelper = toolsHelper;
		this.crowdService = crowdService;
		this.permissionManager = permissionManager;
		this.loginManager = ComponentLocator.getComponent(LoginManager.class);
		this.personalInformationManager = ComponentLocator.getComponent(PersonalInformationManager.class);
    }
	 
	/**
	 * Returns the data for an administrator's preview of one user, found by user key. With
	 * refresh=true only the access icon, the directory label and the XSRF token are returned;
	 * otherwise login details, group details, names, email, avatar and timestamps are added. The
	 * administrator check runs before the license check here, the reverse of most other endpoints.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{userKey}/preview")
	public Response getUserPreview(@PathParam("userKey") String userKey, @QueryParam("refresh") boolean refresh, @Context HttpServletRequest request) throws JSONException 
	{	
        if(!toolsHelper.isConfluenceAdministrator())
        {
            return toolsHelper.permissionViolation();
        }
        if(!toolsHelper.isLicenseIsValid())
        {
            return toolsHelper.licenseIsInvalid();
        }
        
		// A key that matches no user gives null, which is answered below with a server error whose
		// message names the key.
		ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByKey(userKey);
		
		// Formatter in the calling administrator's time zone, used for every human-readable date
		// in this response.
		DateFormatter dateFormatter = toolsHelper.getCurrentUserTimeZoneDateFormatter();
		
		Map<String,Object> response = new HashMap<>();


		if(confluenceUser == null)
		{
			response.put("message", "user '"+ userKey+"' does not exist");
	               return Response.serverError().entity(response).build();
		}
		
		// This checks the previewed user's VIEW permission on the application.
		response.put("userHasConfluenceAccess", convertTrueFalseToImg(permissionManager.hasPermission(confluenceUser,  Permission.VIEW,  PermissionManager.TARGET_APPLICATION)));


		// The Crowd record is found by user name, and its directory id yields the label; a
		// directory named Local with id 1 would give "Local (Id: 1)".
		User crowdUser = getCrowdUser(confluenceUser);
		CrowdDirectoryService crowdDirectoryService = ComponentLocator.getComponent(CrowdDirectoryService.class);
		Directory directory = crowdDirectoryService.findDirectoryById(crowdUser.getDirectoryId());
        
        response.put("directory", directory.getName()+" (Id: "+ directory.getId()+")");
        


		// The fuller detail set is skipped on refresh, so a refresh call only renews the access,
		// directory and token fields.
		if(!refresh)
		{

			// The profile is used only for the string form of the user key.
			UserProfile userProfile = toolsHelper.getUserProfileByName(confluenceUser.getName());
			
			response.putAll(getLoginPreferences(confluenceUser, dateFormatter));
			
		    // addUserGroupDetails returns the map to keep using, so its result replaces response;
		    // this endpoint passes an empty string where the list endpoints pass the dateFormat
		    // query value.
		    response = toolsHelper.addUserGroupDetails(response,confluenceUser.getName(),"");
		    
			response.put("groups", userAccessor.getGroupNames(confluenceUser));
			response.put("userName", confluenceUser.getName());
			response.put("userKey", userProfile.getUserKey().getStringValue());	
			// isActive is the inverse of the deactivated flag, rendered as an icon like the access
			// flag.
			response.put("isActive", convertTrueFalseToImg(!userAccessor.isDeactivated(confluenceUser)));
			response.put("displayName", confluenceUser.getFullName());
			response.put("emailAddress", confluenceUser.getEmail());
			response.put("avatarUrl", userAccessor.getUserProfilePicture(confluenceUser).getUriReference());
			
	        // Creation and update dates exist only when the Crowd user is a TimestampedUser; a
	        // failed cast or any other exception here leaves both dates as empty strings instead
	        // of failing the whole preview.
	        try
	        {
	        	TimestampedUser timestampedUser = (TimestampedUser) crowdUser;
	            
	            response.put("updatedDate", dateFormatter.formatDateTime(timestampedUser.getUpdatedDate()));
	            response.put("createdDate", dateFormatter.formatDateTime(timestampedUser.getCreatedDate()));
	        }
	        catch (Exception ex)
	        {
	            response.put("updatedDate", "");
	            response.put("createdDate", "");
	        }
		}
		
        // The token is added to both refresh and full responses, obtained through ToolsHelper with
        // false as its first argument.
        response.put("atlassianToken", toolsHelper.getXsrfToken(false, request));
		return Response.ok(response).build();
	}
	
	/**
	 * Renders a boolean as an HTML img tag for the check icon (true) or the forbidden icon
	 * (false), with the image path placed after the instance base URL, so the client can insert
	 * the value as markup.
	 */
	private String convertTrueFalseToImg(boolean trueOrFalse)
	{
		String baseUrl = toolsHelper.getBaseUrl();

		if(trueOrFalse)
		{
			return "<img class=\"emoticon\" src=\""+baseUrl+"/images/icons/emoticons/check.png\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\">";
		}
		
		return "<img class=\"emoticon\" src=\""+baseUrl+"/images/icons/emoticons/forbidden.png\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\">"; 
	}

    /**
     * Looks the user up in Crowd by user name, not by user key.
     */
    private User getCrowdUser(ConfluenceUser confluenceUser)
	{    
	    return crowdService.getUser(confluenceUser.getName());
	}
	
	/**
	 * Collects login statistics for one user into a fresh map that the preview merges in. The last
	 * successful and last failed login each yield three keys: epoch milliseconds, a fixed-pattern
	 * string and a string from the caller's formatter. When a date is absent all three keys are
	 * still written with null, so the key set is the same for every user.
	 */
	@SuppressWarnings("deprecation")
	private Map<String,Object> getLoginPreferences(ConfluenceUser confluenceUser, DateFormatter dateFormatter)
	{
		Map<String, Object> loginPreferencesMap = new HashMap<>();
        LoginInfo loginInfo = loginManager.getLoginInfo(confluenceUser.getName());
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class between
        // requests; it formats in the JVM default time zone, while the CompleteHtml values use the
        // caller's formatter.
        SimpleDateFormat sdfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        
		 if (loginInfo.getLastSuccessfulLoginDate() == null)
	        {
	            loginPreferencesMap.put("lastLoginTimeMilliseconds", null);
	            loginPreferencesMap.put("lastLoginTimeDate", null);
	            loginPreferencesMap.put("lastLoginTimeCompleteHtml", null);         
	        }
	        else
	        {
	            loginPreferencesMap.put("lastLoginTimeMilliseconds", loginInfo.getLastSuccessfulLoginDate().getTime());
	            loginPreferencesMap.put("lastLoginTimeDate", sdfOutput.format(loginInfo.getLastSuccessfulLoginDate()));
	            loginPreferencesMap.put("lastLoginTimeCompleteHtml", dateFormatter.formatDateTime(loginInfo.getLastSuccessfulLoginDate()));
	        }
        
	        if (loginInfo.getLastFailedLoginDate() == null)
	        {
	            loginPreferencesMap.put("lastFailedLoginTimeMilliseconds", null);
	            loginPreferencesMap.put("lastFailedLoginTimeDate", null);
	            loginPreferencesMap.put("lastFailedLoginTimeCompleteHtml", null);
	        }
	        else
	        {
	            loginPreferencesMap.put("lastFailedLoginTimeMilliseconds", loginInfo.getLastFailedLoginDate().getTime());
	            loginPreferencesMap.put("lastFailedLoginTimeDate", sdfOutput.format(loginInfo.getLastFailedLoginDate()));
	            loginPreferencesMap.put("lastFailedLoginTimeCompleteHtml", dateFormatter.formatDateTime(loginInfo.getLastFailedLoginDate()));
	        }

	        // Both failure counts come straight from LoginInfo; the elevated-security flag is
	        // asked of LoginManager separately by user name.
	        loginPreferencesMap.put("currentFailedLoginCount", loginInfo.getCurrentFailedLoginCount());
	        loginPreferencesMap.put("totalFailedLoginCount", loginInfo.getTotalFailedLoginCount());
	        loginPreferencesMap.put("isElevatedSecurityCheckRequired", loginManager.requiresElevatedSecurityCheck(confluenceUser.getName()));



	        // Two-step verification status is only looked up on Confluence 9.1 or later; on older
	        // versions the map has no twoStepVerification key at all.
	        if(toolsHelper.confluenceVersionIsGreaterThanOrEqualTo(9,1))
	        {
	        	boolean enrolled = false;

		        // Single quotes in the user key are doubled before it is formatted into the SQL
		        // string literal, so a key ab'c is sent as 'ab''c' and stays one string value.
		        List<?> matchingResults = toolsHelper.getDataBaseResults(String.format("SELECT * FROM AO_ED669C_TOTP_USER_ENROLLMENT WHERE USER_KEY = '%s'", confluenceUser.getKey().getStringValue().replace("'", "''")), "user2FV", true);
		        
		        // A null result is handled apart from an empty list: null gives an empty status
		        // string, while a list gives the enrolled lozenge if any enrollment row matched
		        // and the not-enrolled lozenge if none did.
		        if(matchingResults == null)
		        {
		        	// no results available: mark the authentication context as valid
		        	toolsHelper.setUserAuthenticationContextAsValid();
		        	
		        	 loginPreferencesMap.put("twoStepVerification", "");
		        }
		        else
		        {
			        if(!matchingResults.isEmpty())
			        {
			        	enrolled = true;
			        }
			        
			        loginPreferencesMap.put("twoStepVerification", enrolled ? "<span class=\"aui-lozenge aui-lozenge-subtle aui-lozenge-success\">enrolled</span>" : "<span class=\"aui-lozenge aui-lozenge-subtle\">not enrolled</span>");
		        }
	        }

	        return loginPreferencesMap;
	}
	
 	
	/**
	 * Returns the path segment both as received and after decodeUrlParam, so the helper's decoding
	 * can be compared against the raw value.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/test/{string}")
	public Response test(@PathParam("string") String string, @Context HttpServletRequest request) throws JSONException 
	{	
		Map<String,Object> response = new HashMap<>();

		response.put("test", string);
		response.put("testDecode", toolsHelper.decodeUrlParam(string));
		return Response.ok(response).build();
	}
	
	/**
	 * Calls ToolsHelper.resetCaptcha for the named user. A Confluence administrator may do this
	 * for any user; anyone else only for their own user name, and a caller with no authenticated
	 * user is refused. The license check runs before the permission check.
	 */
	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/captcha/{userName}")
	public Response resetCaptcha(@PathParam("userName") String userName, @Context HttpServletRequest request) throws JSONException 
	{	
		
		// Path segments go through decodeUrlParam before use, so names are checked and looked up
		// in decoded form; the other endpoints taking a userName do the same.
		userName = toolsHelper.decodeUrlParam(userName);
		
		if(log.isDebugEnabled())
		{
			log.debug("RESTAPI - get properties");
			log.debug("RESTAPI - userName: "+userName);
		}
				
		Map<String,Object> response = new HashMap<>();

		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		// The authenticated user is fetched twice in this condition; the null test short-circuits
		// so getName is only reached for a signed-in caller. For example, alice calling for alice
		// passes, while alice calling for bob is refused unless she is an administrator.
		if(!toolsHelper.isConfluenceAdministrator() && (toolsHelper.getAuthenticatedConfluenceUser() == null || !toolsHelper.getAuthenticatedConfluenceUser().getName().equals(userName)))
		{
			return toolsHelper.permissionViolation();
		}
		
		if(!toolsHelper.isUserExistByName(userName))
		{
			return toolsHelper.userNotFound(userName);
		}

		com.atlassian.user.User confluenceUser = toolsHelper.getUserByName(userName);
		
		
		toolsHelper.resetCaptcha(confluenceUser);
		
		response.put("message", "done");
		return Response.ok(response).build();
	}
	
	

	/**
	 * Reads one string property of a user for an administrator. The key aboutMe is routed to the
	 * personal-information body instead of UserDetailsManager, and a null value is returned as an
	 * empty string. Only the user name is decoded; the property key is used as received.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/property/{userName}/{propertyKey}")
	public Response propertiesGet(@PathParam("userName") String userName, @PathParam("propertyKey") String propertyKey, @Context HttpServletRequest request) throws JSONException 
	{	
		
		userName = toolsHelper.decodeUrlParam(userName);
		
		log.debug("RESTAPI - get properties");
		log.debug("RESTAPI - userName: "+userName);
		log.debug("RESTAPI - propertyKey: "+propertyKey);
				
		Map<String,Object> response = new HashMap<>();

		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		if(!toolsHelper.isUserExistByName(userName))
		{
			return toolsHelper.userNotFound(userName);
		}

		com.atlassian.user.User confluenceUser = toolsHelper.getUserByName(userName);
		
		String propertyValue = "";
		
		if(propertyKey.equals("aboutMe"))
		{
			propertyValue = getPersonalInformation(confluenceUser);
		}
		else
		{
			propertyValue = userDetailsManager.getStringProperty(confluenceUser, propertyKey);
		}
		
		response.put("value", propertyValue == null ? "" : propertyValue);
		return Response.ok(response).build();
	}

	/**
	 * Writes one property from a JSON body such as {"value": "text"}; a body without a value key
	 * makes getString throw JSONException, which leaves the method. Checks run in the order
	 * license, read-only mode, administrator, user existence.
	 */
	@PUT
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/property/{userName}/{propertyKey}")
	public Response propertiesSet(String userJSON, @PathParam("userName") String userName, @PathParam("propertyKey") String propertyKey, @Context HttpServletRequest request) throws JSONException 
	{			
		userName = toolsHelper.decodeUrlParam(userName);
		
		log.debug("RESTAPI - get properties");
		log.debug("RESTAPI - userName: "+userName);
		log.debug("RESTAPI - propertyKey: "+propertyKey);
				
		Map<String,Object> response = new HashMap<>();

		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
        if(toolsHelper.isReadOnly())
        {
            return toolsHelper.readOnlyMode();
        }
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		if(!toolsHelper.isUserExistByName(userName))
		{
			return toolsHelper.userNotFound(userName);
		}

		com.atlassian.user.User confluenceUser = toolsHelper.getUserByName(userName);

		JSONObject jsonObject = new JSONObject(userJSON);
		String value = jsonObject.getString("value");
		
		if(propertyKey.equals("aboutMe"))
		{
			// The new text is compared with the stored body before it is set on the entity, and
			// the save then persists that text.
			PersonalInformation personalInformation = getPersonalInformationEntity(confluenceUser);
			// The full name passed is the user's own, so the name part of the test stays false and
			// the decision rests on whether the body differs from what is stored.
			boolean shouldUpdatePersonalInfo = shouldUpdatePersonalInfo(confluenceUser, confluenceUser.getFullName(), value);
			
			personalInformation.setBodyAsString(value);
			
	         if (shouldUpdatePersonalInfo)
	         {
	        	 // The save receives the body read back through getPersonalInformation and the
	        	 // user's unchanged full name.
	        	 personalInformationManager.savePersonalInformation(confluenceUser, getPersonalInformation(confluenceUser), confluenceUser.getFullName());
	         }
		}
		else
		{
			// Any other key is passed unchecked to UserDetailsManager as a string property.
			userDetailsManager.setStringProperty(confluenceUser, propertyKey, value);
		}

		response.put("message", "success");

		return Response.ok(response).build();
	}
	
	/**
	 * Returns name, key, full name, email, the personal-information id as resourceId, group
	 * details and a Confluence-access flag for one user. Existence is checked here by a null test
	 * on getUserByName, placed after the license and administrator checks.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/getUserDetails/{userName}")
	public Response getUser(@PathParam("userName") String userName, @QueryParam("dateFormat") String dateFormatApi, @Context HttpServletRequest request) throws JSONException 
	{
		
		log.debug("RESTAPI - getUser");
		
    	userName = toolsHelper.decodeUrlParam(userName);

		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		if(log.isDebugEnabled())	
		{
			log.debug("RESTAPI - userName:"+userName);
		}
		
		com.atlassian.user.User confluenceUser = toolsHelper.getUserByName(userName);

		if(confluenceUser == null)
		{
			return toolsHelper.userNotFound(userName);
		}
		
		Map<String,Object> response = new HashMap<>();
		
	    UserProfile userProfile = toolsHelper.getUserProfileByName(userName);
	    
	    // Here the user object rather than its name is passed to addUserGroupDetails, together
	    // with the requested dateFormat.
	    response = toolsHelper.addUserGroupDetails(response,confluenceUser,dateFormatApi);

		response.put("name", confluenceUser.getName());
		response.put("key", userProfile.getUserKey().getStringValue());
		response.put("fullName", confluenceUser.getFullName());
		response.put("email", confluenceUser.getEmail());

		// resourceId is the id of the entity returned by getOrCreatePersonalInformation.
		response.put("resourceId", getPersonalInformationEntity(confluenceUser).getIdAsString());

		// Access is decided by membership in the full list of user names with Confluence access;
		// the flag is a JSON boolean, unlike the icon markup used by the preview.
		if(userAccessor.getUserNamesWithConfluenceAccess().contains(confluenceUser.getName()))	    
	    {
	        response.put("hasAccessToUseConfluence",true);
	    }
	    else
	    {
	        response.put("hasAccessToUseConfluence",false);
	    }
		
		return Response.ok(response).build();
	}
	
	/**
	 * Lists deactivated users page by page from a Crowd search on the active flag. With neither
	 * detail flag set each entry holds only name; showBasicDetails adds key, full name and email;
	 * showExtendedDetails also merges group details in first.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/getInactiveUsers")
	public Response getInactiveUsers(@QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults, @QueryParam("showBasicDetails") boolean showBasicDetails, @QueryParam("showExtendedDetails") boolean showExtendedDetails, @QueryParam("dateFormat") String dateFormatApi, @Context HttpServletRequest request) throws JSONException 
	{
		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		log.debug("RESTAPI - getInactiveUsers");
		
		Map<String,Object> response = new HashMap<>();
		ArrayList<Map<String,Object>> usersList = new ArrayList<>();
		
		int iterator = 0;
        
        // An absent maxResults arrives as 0 and is replaced by 50, so the default page holds 50
        // users; an absent startAt stays 0.
        if(maxResults == 0)
        {
            maxResults = 50;
        }
	    
	    log.debug("RESTAPI - getInactiveUsers - startAt:"+startAt);
	    log.debug("RESTAPI - getInactiveUsers - maxResults:"+maxResults);
	    log.debug("RESTAPI - getInactiveUsers - show: "+maxResults);

	    // The restriction matches users whose ACTIVE term is false, and returningAtMost(-1) asks
	    // Crowd for every match rather than a capped page, so paging is done here in memory.
	    PropertyRestriction<Boolean> restriction = Restriction.on(UserTermKeys.ACTIVE).containing(false);
        EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
            .with(restriction)
            .returningAtMost(-1);
        Iterable<String> inactiveUsers = crowdService.search(query);
	    
	    // Paging works on a running index. For startAt 10 and maxResults 5, indexes 0 to 9 are
	    // skipped, 10 to 14 are added, 15 is counted but not added, and the loop stops on reaching
	    // index 16.
	    for (String userName : inactiveUsers)
	    {
	    	if(iterator > startAt + maxResults) 
	    	{
	    		break;
	    	}
	    	
	    	if((startAt <= iterator) && (iterator <  (startAt + maxResults))) 
	    	{
		    	Map<String,Object> map = new HashMap<>();
		    	
		    	// Details are looked up only when requested; a name that getUserByName does not
		    	// resolve still yields an entry holding just name. The cast expects the returned
		    	// user to be a ConfluenceUser.
		    	if(showBasicDetails || showExtendedDetails)
		    	{	
			    	ConfluenceUser confluenceUser = (ConfluenceUser) toolsHelper.getUserByName(userName);
			    	
			    	if(confluenceUser != null)
			    	{
			    		if(showExtendedDetails) 
			    		{
			    			// Group details go in first and map is replaced by the helper's
			    			// result, so the key, fullName and email put afterwards override any
			    			// keys of the same name it wrote.
			    			map = toolsHelper.addUserGroupDetails(map,userName,dateFormatApi);
			    		}
	
			    		map.put("key", confluenceUser.getKey().getStringValue());
			    		map.put("fullName",confluenceUser.getFullName());
			    		map.put("email",confluenceUser.getEmail());
	
			    		log.debug("RESTAPI - getUsers - using - getUserByName");
			    	}
		    	}
		    	map.put("name",userName);
	
		   		usersList.add(map);
	    	}
	    	
	    	iterator++;
	    }
	    	    
	    // total counts every inactive user found by the search, not just the page, and is computed
	    // after the loop.
	    response.put("total", size(inactiveUsers));
	    response.put("startAt", startAt);
	    response.put("maxResults", maxResults);
	    response.put("users", usersList);
		
		return Response.ok(response).build();
	}
	
	/**
	 * Counts the elements of an Iterable: a Collection answers with size() directly, anything else
	 * is walked once and counted, so a three-element Iterable that is not a Collection returns 3
	 * after a full pass. data must not be null.
	 */
	public static int size(Iterable data) 
	{
        if (data instanceof Collection)
        {
            return ((Collection<?>) data).size();
        }
        int counter = 0;
        
        for (Object i : data)
        { 
            counter++;   
        }
        
        return counter;
    }
	
		/**
		 * Applies the same paging window, default page size and detail flags as getInactiveUsers
		 * to the list of user names with Confluence access from UserAccessor; total is the size of
		 * that whole list.
		 */
		@GET
		@Produces({MediaType.APPLICATION_JSON})
		@Path("/getUsersWithConfluenceAccess")
		public Response getUserNamesWithConfluenceAccess(@QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults, @QueryParam("showBasicDetails") boolean showBasicDetails, @QueryParam("showExtendedDetails") boolean showExtendedDetails, @QueryParam("dateFormat") String dateFormatApi, @Context HttpServletRequest request) throws JSONException 
		{
			log.debug("RESTAPI - getUserNamesWithConfluenceAccess");
			
			if(!toolsHelper.isLicenseIsValid())
			{
				return toolsHelper.licenseIsInvalid();
			}
			
			if(!toolsHelper.isConfluenceAdministrator())
			{
				return toolsHelper.permissionViolation();
			}
			
			Map<String,Object> response = new HashMap<>();
			ArrayList<Map<String,Object>> usersList = new ArrayList<>();
			
			int iterator = 0;
	        
	        if(maxResults == 0)
	        {
	            maxResults = 50;
	        }
		    
		    log.debug("RESTAPI - getUsers - startAt:"+startAt);
		    log.debug("RESTAPI - getUsers - maxResults:"+maxResults);

		    
		    log.debug("RESTAPI - getUsers - show: "+maxResults);
		    
		    // The whole name list is loaded before paging, so each call walks a list as long as
		    // the number of users with access.
		    List<String> users = userAccessor.getUserNamesWithConfluenceAccess();
		    	    
		    log.debug("RESTAPI - getUsers - getAllAsString");
		    
		    for (String userName : users)
		    {
		    	if(iterator > startAt + maxResults) 
		    	{
		    		break;
		    	}
		    	
		    	if((startAt <= iterator) && (iterator <  (startAt + maxResults))) 
		    	{
			    	Map<String,Object> map = new HashMap<>();
			    	
			    	if(showBasicDetails || showExtendedDetails)
			    	{	
				    	ConfluenceUser confluenceUser = (ConfluenceUser) toolsHelper.getUserByName(userName);
				    	
				    	if(confluenceUser != null)
				    	{
				    		if(showExtendedDetails) 
				    		{
				    			map = toolsHelper.addUserGroupDetails(map,userName,dateFormatApi);
				    		}
		
				    		map.put("key", confluenceUser.getKey().getStringValue());
				    		map.put("fullName",confluenceUser.getFullName());
				    		map.put("email",confluenceUser.getEmail());
		
				    		log.debug("RESTAPI - getUsers - using - getUserByName");
				    	}
			    	}
			    	map.put("name",userName);
		
			   		usersList.add(map);
		    	}
		    	
		    	iterator++;
		    }
		    
		    log.debug("RESTAPI - getUsers - entIterator");
		    
		    response.put("total", users.size());
		    response.put("startAt", startAt);
		    response.put("maxResults", maxResults);
		    response.put("users", usersList);
			return Response.ok(response).build();
		}
		
	/**
	 * Lists users page by page, optionally filtered. A non-empty username wins over email when
	 * both are given, and each becomes a Crowd containing restriction, so username=ann also
	 * matches joanne. With neither filter every user is searched. Paging and detail flags work as
	 * in getInactiveUsers.
	 */
	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/getAllUsers")
	public Response getAllUsers(@QueryParam("startAt") int startAt, @QueryParam("maxResults") int maxResults, @QueryParam("showBasicDetails") boolean showBasicDetails, @QueryParam("showExtendedDetails") boolean showExtendedDetails, @QueryParam("dateFormat") String dateFormatApi, @QueryParam("username") String username, @QueryParam("email") String email,@Context HttpServletRequest request) throws JSONException 
	{
		
		log.debug("RESTAPI - getAllUsers");
		
		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		Map<String,Object> response = new HashMap<>();
		ArrayList<Map<String,Object>> usersList = new ArrayList<>();
		
		int iterator = 0;
        
        if(maxResults == 0)
        {
            maxResults = 50;
        }
	    
	    log.debug("RESTAPI - getUsers - startAt:"+startAt);
	    log.debug("RESTAPI - getUsers - maxResults:"+maxResults);
	    log.debug("RESTAPI - getUsers - show: "+maxResults);
	    log.debug("RESTAPI - getUsers - username: "+(username != null ? username : "null"));
	    log.debug("RESTAPI - getUsers - email: "+(email != null ? email : "null"));
	    

	    EntityQuery<String> query = null;
	    PropertyRestriction<String> restriction = null;

	    if((username != null && !username.equals("")) || (email != null && !email.equals("") ))
	    {
		    if((username != null && !username.equals("")))
		    {
			    log.debug("RESTAPI - getUsers - search by username: "+(username != null ? username : "null"));
			    restriction = Restriction.on(UserTermKeys.USERNAME).containing(username);
		    }
		    else
		    {
			    log.debug("RESTAPI - getUsers - search by email: "+(email != null ? email : "null"));
			    restriction = Restriction.on(UserTermKeys.EMAIL).containing(email);
		    }
	
			// -1 again requests all matches, which are paged in memory below.
			query = QueryBuilder.queryFor(String.class, EntityDescriptor.user())
			      .with(restriction)
			      .returningAtMost(-1);
	    }
	    else
	    {
	        query = QueryBuilder.queryFor(String.class, EntityDescriptor.user()).returningAtMost(-1);
	    }
	    
	    Iterable<String> matchingUsers = crowdService.search(query);
	    
	    // total is taken before the loop and counts all matches of the filter, not just the
	    // returned page.
	    response.put("total", size(matchingUsers));
	    
	    for (String userName : matchingUsers)
	    {
	    	// Same index window as the other list endpoints: entries at indexes startAt to startAt
	    	// + maxResults - 1 are returned.
	    	if(iterator > startAt + maxResults) 
	    	{
	    		break;
	    	}
	    	
	    	if((startAt <= iterator) && (iterator <  (startAt + maxResults))) 
	    	{
		    	Map<String,Object> map = new HashMap<>();
		    	
		    	if(showBasicDetails || showExtendedDetails)
		    	{	
			    	ConfluenceUser confluenceUser = (ConfluenceUser) toolsHelper.getUserByName(userName);
			    	
			    	if(confluenceUser != null)
			    	{
			    		if(showExtendedDetails) 
			    		{
			    			map = toolsHelper.addUserGroupDetails(map,userName,dateFormatApi);
			    		}
	
			    		map.put("key", confluenceUser.getKey().getStringValue());
			    		map.put("fullName",confluenceUser.getFullName());
			    		map.put("email",confluenceUser.getEmail());
	
			    		log.debug("RESTAPI - getUsers - using - getUserByName");
			    	}
		    	}
		    	map.put("name",userName);
	
		   		usersList.add(map);
	    	}
	    	
	    	iterator++;
	    }
	    
	    response.put("startAt", startAt);
	    response.put("maxResults", maxResults);
	    response.put("users", usersList);
		return Response.ok(response).build();
	}
	
	/**
	 * Creates a user from a JSON body. sendMail, bcc, header, footer, password and groups are
	 * optional and fall back to defaults when missing; name, fullName and email must be non-empty.
	 * After validation the user is created, joined to the default group and the requested groups,
	 * and optionally sent a welcome mail.
	 */
	@PUT
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/add")
	public Response addUser(String userJSON, @Context HttpServletRequest request) throws JSONException 
	{
		log.debug("RESTAPI - addUser");
		
		Map<String,Object> response = new HashMap<>();
		
		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(toolsHelper.isReadOnly())
        {
            return toolsHelper.readOnlyMode();
        }
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
	
		JSONObject jsonObject = new JSONObject(userJSON);
	
        boolean sendMail = false;

        try
        {
        	sendMail = jsonObject.getBoolean("sendMail");
        }
        catch (JSONException e)
        {
        	log.debug("RESTAPI - sendMail - sendMail:empty");
        }
        
        String bcc = "";
        
        try
        {
        	bcc = jsonObject.getString("bcc");
        }
        catch (JSONException e)
        {
        	log.debug("RESTAPI - bcc - debug:empty");
        }
        
        String header = "";
        
        try
        {
        	header = jsonObject.getString("header");
        }
        catch (JSONException e)
        {
        	log.debug("RESTAPI - header - debug:empty");
        }
        
        String footer = "";
        
        try
        {
        	footer = jsonObject.getString("footer");
        }
        catch (JSONException e)
        {
        	log.debug("RESTAPI - header - debug:empty");
        }
		
        String name = "";
		try
		{
			name = jsonObject.getString("name");
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - addUser - name:empty");
		}
		
		String fullName = "";
		
		try
		{
			fullName = jsonObject.getString("fullName");
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - addUser - fullName:empty");
		}
		
		String email = "";
		
		try
		{
			email = jsonObject.getString("email");
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - addUser - email:empty");
		}
		
		String password = "";
		
		try
		{
			password = jsonObject.getString("password");
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - addUser - password:empty");
		}
		
		// An absent or empty password is replaced by a random UUID string, so the account always
		// gets a credential; that same value is what the welcome mail reports.
		if(password == null || password.equals(""))
		{
			password = UUID.randomUUID().toString();
		}
				
		ArrayList<String> groups = new ArrayList<>();
		
		try
		{
			// Group names come from the helper's array reader; a missing groups key leaves the
			// empty list, so only the default group is joined.
			groups = toolsHelper.getJSONarray(jsonObject,"groups");
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - addUser - groups:empty");
		}
		
		// Missing JSON keys leave the empty-string default, so an absent and an empty value are
		// refused alike.
		if(name.equals("") || email.equals("") || fullName.equals(""))
		{
			response.put("message", "User parameters: name, fullName, email is required");
			return Response.serverError().entity(response).build();
		}
		
		// Before anything is created, a caller who is not a system administrator is refused if any
		// requested group that exists is confluence-administrators (in any case) or holds the
		// SYSTEMADMINISTRATOR global permission. Group names that do not exist are ignored here
		// and skipped when memberships are added.
		if(!toolsHelper.isSystemAdministrator())
		{
			for(String groupName : groups)
			{
				if(userAccessor.getGroup(groupName) != null && (groupName.equalsIgnoreCase("confluence-administrators") || toolsHelper.objectHasGlobalPermission("group",groupName,"SYSTEMADMINISTRATOR")))
				{
					return toolsHelper.permissionViolation();
				}
			}
		}
		
		
        // Name rules are checked in this order: not already used, none of the listed characters,
        // no whitespace, not the translated anonymous name nor literally anonymous, all lower
        // case. John fails only the lower-case rule; jo hn is stopped by the whitespace rule
        // first.
        if (toolsHelper.isUserExistByName(name))
		{
			response.put("message", "User with name '"+name+"' already exist");
			return Response.serverError().entity(response).build();
		}
		
		if (StringUtils.containsAny(name, "\\,+<>'\""))
		{
			response.put("message", "Usernames cannot contain the characters +, <, >, comma, backslash, apostrophe, or quote");
			return Response.serverError().entity(response).build();
		}
		
		// matches must cover the whole name with non-whitespace characters, so one inner space or
		// tab fails the rule.
		if (!name.matches("[^\\s]+"))
		{
			response.put("message", "Usernames cannot contain any whitespace characters");
			return Response.serverError().entity(response).build();
		}
		
		if(toolsHelper.getTranslation("anonymous.name").equalsIgnoreCase(name) || "anonymous".equalsIgnoreCase(name))
		{
			response.put("message", "This username is reserved for use by Confluence");
			return Response.serverError().entity(response).build();
		}
		
		 if (!name.equals(name.toLowerCase()))
		 {
			 response.put("message", "The username must be in lower case");
			 return Response.serverError().entity(response).build();
		 }
		
		 // Full-name rules: no angle brackets, and not the reserved anonymous name compared
		 // ignoring case.
		 if (StringUtils.containsAny(fullName, "<>"))
		 {
			 response.put("message", "Full Names cannot contain < or >");
			 return Response.serverError().entity(response).build();
		 }
		 
		if(toolsHelper.getTranslation("anonymous.name").equalsIgnoreCase(fullName) || "anonymous".equalsIgnoreCase(fullName))
		{
			response.put("message", "This name is reserved for use by Confluence");
			return Response.serverError().entity(response).build();
		}
		 
		try 
		{
 	        // create user
			ConfluenceUserImpl confluenceUser = new ConfluenceUserImpl(name, fullName, email);		
			// The password is handed over as an unencrypted Credential for the accessor to store.
			// A LicenseUserLimitExceededException or InfrastructureException anywhere in this
			// block returns a server error; a MailException instead keeps the OK response and
			// reports the failure in mailStatus, because by then the user exists.
			com.atlassian.user.User newUser = userAccessor.createUser(confluenceUser, Credential.unencrypted(password));
			
	
	        // The instance's default users group is joined first when it exists, so a new user
	        // gets it even without a groups list.
	        Group confluenceDefaultGroup = userAccessor.getGroup(toolsHelper.getDefaultUsersGroup());
	
	        if (confluenceDefaultGroup != null)
	        {
	        	userAccessor.addMembership(confluenceDefaultGroup, newUser);
	        }
			
			// Requested groups are joined in order. The protected-group test repeats the earlier
			// one, and a refusal at this point returns a permission violation without undoing the
			// created user or the memberships already added.
			for(String groupName : groups)
			{
		        Group group = userAccessor.getGroup(groupName);

		        if(group != null)
		        {
		        	if(toolsHelper.isSystemAdministrator())
		        	{
		        		userAccessor.addMembership(group, newUser);
		        	}
		        	else if(groupName.equalsIgnoreCase("confluence-administrators") || toolsHelper.objectHasGlobalPermission("group",groupName,"SYSTEMADMINISTRATOR") )
		        	{
		        		 return toolsHelper.permissionViolation();
		        	}
		        	else
		        	{
		        		userAccessor.addMembership(group, newUser);
		        	}
			    }
			}
			
			response.put("message", "User "+newUser.getName()+" ("+newUser.getFullName()+") was created");
			
	        // The welcome mail is only attempted when sendMail is true and a default SMTP server
	        // is configured; otherwise mailStatus records that no server exists or the key is
	        // absent.
	        if (sendMail)
	        {
	            ConfluenceMailServerManager confluenceMailServerManager = ComponentLocator.getComponent(ConfluenceMailServerManager.class);
	            SMTPMailServer smtpMailServer = confluenceMailServerManager.getDefaultSMTPMailServer();
	
	            if (smtpMailServer != null)
	            {
	                Email mail = new Email(email);

	                if(bcc != null && !bcc.equals(""))
	                {
	                	mail.setBcc(bcc);
	                }
	                
	                // The body is header, then bold-labelled user, full-name and password lines,
	                // then footer, and the result replaces @@CONTENT@@ in the helper's mail
	                // template; an empty header and footer leave just the three labelled lines
	                // inside the template.
	                String message = ((header == null || header.equals("")) ? "" : header) +
	                		"<b>User:</b> " + name +
	                		"<br><b>Full name:</b> " + fullName +
	                		"<br><b>Password:</b> " + password +
	                		((footer == null || footer.equals("")) ? "" : footer);
	                
	                message = toolsHelper.getMailBody(false).replace("@@CONTENT@@", message);

	                mail.setBody(message);
	                mail.setSubject("Your account has been successfully created");
	                mail.setMimeType("text/html;charset=utf-8");
	                
	                // The context class loader is switched to the mail server's own loader for the
	                // send and restored in finally, so the request thread gets its loader back
	                // even when sending throws.
	                ClassLoader threadClassLoader = Thread.currentThread().getContextClassLoader();
	                Thread.currentThread().setContextClassLoader(SMTPMailServer.class.getClassLoader());
	                try
	                {
	                	smtpMailServer.send(mail);
	                }
	                finally
	                {
	                	Thread.currentThread().setContextClassLoader(threadClassLoader);
	                }

	                response.put("mailStatus", "successfully sent");
	            }
	            else
	            {
	            	response.put("mailStatus", "not sent, mail server does not exist");
	            }
	        }
		}
        catch (LicenseUserLimitExceededException e) 
        {
			response.put("message", "License User Limit Exceeded ");
			return Response.serverError().entity(response).build();
		} 
		catch (InfrastructureException e) 
		{
			response.put("message", "Failed to create user: '"+name+"' :: InfrastructureException");
			return Response.serverError().entity(response).build();
		}
        catch (MailException e)
        {
            response.put("mailStatus", "error while sending :: " + e.getMessage());
        }
		
		return Response.ok(response).build();
	}
	
	/**
	 * Changes a user's login name to the name in the JSON body. The new name must pass the same
	 * character, whitespace, reserved-name and lower-case rules as in addUser, the source user
	 * must exist and not be read-only, and the target name must be free.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/rename/{userName}")
	public Response rename(String userJSON, @PathParam("userName") String userName, @Context HttpServletRequest request) throws JSONException 
	{
		log.debug("RESTAPI - rename");
		
		Map<String,Object> response = new HashMap<>();
		
		userName = toolsHelper.decodeUrlParam(userName);
		
		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(toolsHelper.isReadOnly())
        {
            return toolsHelper.readOnlyMode();
        }
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		JSONObject jsonObject = new JSONObject(userJSON);
	
		String name = "";
		
		try
		{
			// get(...).toString() accepts any JSON value, so a numeric name such as 123 becomes
			// the string 123 and then faces the name rules.
			name = jsonObject.get("name").toString();
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - addUser - name:empty");
		}
		
		if(name.equals(""))
		{
			response.put("message", "parameter 'name' is required");
			return Response.serverError().entity(response).build();
		}
		
		com.atlassian.user.User confluenceUser = userAccessor.getUserByName(userName);
		
		if(confluenceUser == null)
		{
			response.put("message", "User '"+userName+"' does not exist");
			return Response.serverError().entity(response).build();
		}
		
		// Read-only here is UserAccessor's per-user flag, separate from the instance-wide
		// read-only mode checked above.
		if(userAccessor.isReadOnly(confluenceUser))
		{
			response.put("message", "User '"+userName+"' is read only");
            return Response.serverError().entity(response).build();
		}
		
        if (toolsHelper.isUserExistByName(name))
		{
			response.put("message", "User with name '"+name+"' already exist");
			return Response.serverError().entity(response).build();
		}
		
		if (StringUtils.containsAny(name, "\\,+<>'\""))
		{
			response.put("message", "Usernames cannot contain the characters +, <, >, comma, backslash, apostrophe, or quote");
			return Response.serverError().entity(response).build();
		}
		
		if (!name.matches("[^\\s]+"))
		{
			response.put("message", "Usernames cannot contain any whitespace characters");
			return Response.serverError().entity(response).build();
		}
		
		if(toolsHelper.getTranslation("anonymous.name").equalsIgnoreCase(name) || "anonymous".equalsIgnoreCase(name))
		{
			response.put("message", "This username is reserved for use by Confluence");
			return Response.serverError().entity(response).build();
		}
		 
		 if (!name.equals(name.toLowerCase()))
		 {
			 response.put("message", "The username must be in lower case");
			 return Response.serverError().entity(response).build();
		 }
		 
		// The old name is saved before the variable is reused for the target lookup, for the
		// success message.
		String oldName = confluenceUser.getName();
		 
		// The target name is checked again through UserAccessor after the helper's existence
		// check; a hit on either aborts before renaming.
		confluenceUser = userAccessor.getUserByName(name);
		
		if(confluenceUser != null)
		{
			response.put("message", "New user name '"+name+"' exist");
			return Response.serverError().entity(response).build();
		}
		
		try 
		{
			// The source user is fetched again by its original name for the rename; any exception
			// is reported as Internal error followed by the exception's string form.
			userAccessor.renameUser(userAccessor.getUserByName(userName), name);
		} 
		catch (Exception e) 
		{
			response.put("message", "Internal error "+e);
			return Response.serverError().entity(response).build();
		}
		
		response.put("message", "User name '"+ oldName + "' was changed into '"+name+"'");
		return Response.ok(response).build();
	}
	
	/**
	 * Updates full name, email and password from a JSON body, changing only the fields given. The
	 * user must exist and be neither externally managed nor read-only, and a caller who is not a
	 * system administrator may not change a system administrator.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/changeDetails/{userName}")
	public Response changeDetails(String userJSON, @PathParam("userName") String userName, @Context HttpServletRequest request) throws JSONException 
	{
		log.debug("RESTAPI - changeDetails");
		
		Map<String,Object> response = new HashMap<>();
		
		userName = toolsHelper.decodeUrlParam(userName);
		
		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(toolsHelper.isReadOnly())
        {
            return toolsHelper.readOnlyMode();
        }
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		JSONObject jsonObject = new JSONObject(userJSON);
	
		String fullName = "";
		
		try
		{
			// The full name is validated inside the same try as its read, so the angle-bracket and
			// reserved-name checks run only when the key exists; a missing key leaves it empty and
			// skips them.
			fullName = jsonObject.get("fullName").toString();
			
			if(StringUtils.containsAny(fullName, "<>"))
			{
				 response.put("message", "Full Names cannot contain < or >");
				 return Response.serverError().entity(response).build();
			}
			
			if(toolsHelper.getTranslation("anonymous.name").equalsIgnoreCase(fullName) || "anonymous".equalsIgnoreCase(fullName))
			{
				response.put("message", "This name is reserved for use by Confluence");
				return Response.serverError().entity(response).build();
			}
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - changeDetails - fullName:empty");
		}
		
		String email = "";
		
		try
		{
			email = jsonObject.get("email").toString();
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - changeDetails - email:empty");
		}
		
		String password = "";
		
		try
		{
			password = jsonObject.get("password").toString();
		}
		catch (JSONException e)
		{
			log.debug("RESTAPI - changeDetails - password:empty");
		}

		// With all three fields empty there is nothing to change, so a body of {} is refused here.
		if(email.equals("") && fullName.equals("") && password.equals(""))
		{
			response.put("message", "Please provide some details to change");
			return Response.serverError().entity(response).build();
		}
				
		// getUserByName runs before the existence check, and its result is used only once that
		// check has passed.
		com.atlassian.user.User confluenceUser = toolsHelper.getUserByName(userName);
		
		if(!toolsHelper.isUserExistByName(userName))
		{
			return toolsHelper.userNotFound(userName);
		}
		
		if (!canUpdateUser(confluenceUser))
		{
			response.put("message", "User '"+userName+"' is externally managed or read-only user");
			return  Response.serverError().entity(response).build();
		}
		
		// isConfluenceAdministrator is already true past the earlier check, so this reduces to:
		// the caller is not a system administrator and the target user holds the
		// SYSTEMADMINISTRATOR global permission. delete and deactivate use the same test.
		if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator() && toolsHelper.objectHasGlobalPermission("user",userName,"SYSTEMADMINISTRATOR"))
		{
			return toolsHelper.permissionViolation();
		}
		
		boolean shouldUpdatePersonalInfo = false;

        try
        {
    		// The template starts from the current name and copies the current display name and
    		// email into any field left empty, so updateUser does not blank them.
    		UserTemplate userTemplate = new UserTemplate(confluenceUser.getName());

            if(!fullName.equals(""))
            {
        		userTemplate.setDisplayName(fullName);
        		// The body passed in is read from the user's current personal information, so the
        		// decision turns mainly on whether the trimmed new full name differs from the
        		// stored one.
        		shouldUpdatePersonalInfo = shouldUpdatePersonalInfo(confluenceUser, fullName, getPersonalInformation(confluenceUser));
            }
            else
            {
        		userTemplate.setDisplayName(confluenceUser.getFullName());
            }
            
            if(!email.equals(""))
            {
        		userTemplate.setEmailAddress(email);
            }
            else
            {
        		userTemplate.setEmailAddress(confluenceUser.getEmail());
            }
            
    		if(!password.equals(""))
    		{
    	        // The password is changed through Crowd before the profile update, so an exception
    	        // from updateUser after this point leaves the new password in place.
    	        crowdService.updateUserCredential(userTemplate, password);
    		}
    		
    		if(log.isDebugEnabled())
    		{
    			log.debug("save fullName:"+fullName);
    			log.debug("save email:"+email);
    			log.debug("save password:"+(password.equals("") ? "" : "********"));
    			log.debug("save shouldUpdatePersonalInfo:" + shouldUpdatePersonalInfo);
    		
    		}
    		
    		// active is copied from the current deactivation state, so saving the template keeps
    		// an inactive user inactive and an active one active.
    		userTemplate.setActive(!toolsHelper.userIsDeactivated(confluenceUser.getName()));

	        crowdService.updateUser(userTemplate);
	        
	        // The user's details are copied into UserDetailsManager through UserDetailsMap after
	        // the Crowd update.
	        UserDetailsMap userDetailsMap = new UserDetailsMap(confluenceUser, userDetailsManager);
	        userDetailsMap.copyPropertiesToManager();
	        
            if (shouldUpdatePersonalInfo)
            {
            	personalInformationManager.savePersonalInformation(confluenceUser, getPersonalInformation(confluenceUser), fullName);
            }
        }
        catch (Exception e)
        {
        	// Any exception in the update sequence becomes a server error carrying the root-cause
        	// message from ExceptionUtils.
        	String rootCause = ExceptionUtils.getRootCauseMessage(e);

            response.put("message", "Failed to update user profile. Cause: " + rootCause);
            return Response.serverError().entity(response).build();
        }
		
		response.put("message", "User "+confluenceUser.getName()+" ("+confluenceUser.getFullName()+") was changed");
		return Response.ok(response).build();
	}
	
	/**
	 * Returns the body text of the user's personal information; every call goes back to the
	 * manager through getPersonalInformationEntity.
	 */
	public String getPersonalInformation(com.atlassian.user.User user)
	{
        return getPersonalInformationEntity(user).getBodyContent().getBody();
    }
	
	private PersonalInformation getPersonalInformationEntity(com.atlassian.user.User user)
	{
        return personalInformationManager.getOrCreatePersonalInformation(user);
    }
	
	 /**
	  * True when no entity is returned, the new text differs from the stored body, or the full
	  * name changed. newInfo must not be null, since equals is called on it; a stored body Hi with
	  * newInfo Hi and an unchanged full name gives false.
	  */
	 private boolean shouldUpdatePersonalInfo(com.atlassian.user.User user, String fullName, String newInfo)
	 {
        PersonalInformation oldInfo = getPersonalInformationEntity(user);
        
        return oldInfo == null || !newInfo.equals(oldInfo.getBodyContent().getBody()) || hasFullNameChanged(user, fullName);
    }
	 
	 /**
	  * Only the incoming name is trimmed before comparing with the stored full name, so "Team Lead
	  * " against a stored "Team Lead" counts as unchanged, and a null name is never a change.
	  */
	 private boolean hasFullNameChanged(com.atlassian.user.User user, String fullName)
	 {
        return fullName != null && !fullName.trim().equals(user.getFullName());

	 }
	 
	 /**
	  * Editing is allowed only when user management is not external and UserAccessor does not mark
	  * this user read-only.
	  */
	 private boolean canUpdateUser(com.atlassian.user.User user)
	 {
	        return !toolsHelper.isExternalUserManagement() && !userAccessor.isReadOnly(user);
	 }
	
	/**
	 * Removes a user after license, read-only mode, administrator, existence, per-user read-only
	 * and removability checks in that order, then refuses when a caller who is not a system
	 * administrator targets a system administrator.
	 */
	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/delete/{userName}")
	public Response delete(@PathParam("userName") String userName, @Context HttpServletRequest request) throws JSONException 
	{
		log.debug("RESTAPI - delete");
		
		Map<String,Object> response = new HashMap<>();
		
		userName = toolsHelper.decodeUrlParam(userName);
		
		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(toolsHelper.isReadOnly())
        {
            return toolsHelper.readOnlyMode();
        }
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		com.atlassian.user.User confluenceUser = toolsHelper.getUserByName(userName);
		
		if(!toolsHelper.isUserExistByName(userName))
		{
			return toolsHelper.userNotFound(userName);
		}
		
		if(userAccessor.isReadOnly(confluenceUser))
		{
			response.put("message", "User '"+userName+"' is read only");
            return Response.serverError().entity(response).build();
		}
	
		try
		{
			// A failure while asking whether the user is removable becomes a server error with a
			// generic message instead of propagating.
			if(!userAccessor.isUserRemovable(confluenceUser))
			{
				response.put("message", "User '"+userName+"' cannot be deleted");
				return Response.serverError().entity(response).build();
			}
		}
		catch(Exception e)
		{
			response.put("message", "Could not check whether user '"+userName+"' is removable. Check your server logs for more information.");
		    return Response.serverError().entity(response).build();
		}
		
		if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator() && toolsHelper.objectHasGlobalPermission("user",userName,"SYSTEMADMINISTRATOR"))
        {
        	 return toolsHelper.permissionViolation();
        }
		
		// Name and full name are captured before removal so the success message can still show
		// them.
		String userNameAfter = confluenceUser.getName();
		String userFullNameAfter = confluenceUser.getFullName();
		
		try
		{
			userAccessor.removeUser(confluenceUser);
		}
		catch(Exception ex)
		{
			response.put("message", "Failed to remove user '"+userName+"'");
			return Response.serverError().entity(response).build();
		}
		
		response.put("message", "User '"+userNameAfter+" ("+userFullNameAfter+")' was deleted");
		return Response.ok(response).build();
	}
	
	/**
	 * Reactivates a user after the license, read-only mode, administrator, existence and per-user
	 * read-only checks.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/activate/{userName}")
	public Response activate(@PathParam("userName") String userName, @Context HttpServletRequest request) throws JSONException 
	{
		log.debug("RESTAPI - activate");
		
		Map<String,Object> response = new HashMap<>();
		
		userName = toolsHelper.decodeUrlParam(userName);
		
		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(toolsHelper.isReadOnly())
        {
            return toolsHelper.readOnlyMode();
        }
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}

		com.atlassian.user.User confluenceUser = toolsHelper.getUserByName(userName);
		
		if(!toolsHelper.isUserExistByName(userName))
		{
			return toolsHelper.userNotFound(userName);
		}
		
		if(userAccessor.isReadOnly(confluenceUser))
		{
			response.put("message", "User '"+userName+"' is read only");
            return Response.serverError().entity(response).build();
		}
		
        userAccessor.reactivateUser(confluenceUser);
		
		response.put("message", "User "+confluenceUser.getName()+" ("+confluenceUser.getFullName()+") activated");
		return Response.ok(response).build();
	}
	
	/**
	 * Deactivates a user after the same checks as activate plus the system-administrator
	 * protection also used by changeDetails and delete.
	 */
	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/deactivate/{userName}")
	public Response deactivate(@PathParam("userName") String userName, @Context HttpServletRequest request) throws JSONException 
	{
		log.debug("RESTAPI - deactivate");
		
		Map<String,Object> response = new HashMap<>();
		
		userName = toolsHelper.decodeUrlParam(userName);
		
		if(!toolsHelper.isLicenseIsValid())
		{
			return toolsHelper.licenseIsInvalid();
		}
		
		if(toolsHelper.isReadOnly())
        {
            return toolsHelper.readOnlyMode();
        }
		
		if(!toolsHelper.isConfluenceAdministrator())
		{
			return toolsHelper.permissionViolation();
		}
		
		com.atlassian.user.User confluenceUser = toolsHelper.getUserByName(userName);
		
		if(!toolsHelper.isUserExistByName(userName))
		{
			return toolsHelper.userNotFound(userName);
		}
		
		if(userAccessor.isReadOnly(confluenceUser))
		{
			response.put("message", "User '"+userName+"' is read only");
            return Response.serverError().entity(response).build();
		}
		
        if (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator() && toolsHelper.objectHasGlobalPermission("user",userName,"SYSTEMADMINISTRATOR"))
        {
        	 return toolsHelper.permissionViolation();
        }
		
		userAccessor.deactivateUser(confluenceUser);
		
		response.put("message", "User "+confluenceUser.getName()+" ("+confluenceUser.getFullName()+") deactivated");
		return Response.ok(response).build();
	}
}
