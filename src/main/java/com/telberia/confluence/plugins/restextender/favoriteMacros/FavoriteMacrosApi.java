/*
 * Serves REST endpoints under /favoriteMacros for two things: the current user's list of favorite
 * macros, and admin settings that limit the feature. A user's favorites are kept through
 * ToolsHelper as one JSON string of the form {"macros":[{"macroName":...}]}. The get endpoint
 * parses that string. The add and remove endpoints read it, merge the request's "macros" array
 * into it and write the whole string back. The reset endpoint clears it, and a valid license gates
 * these four. The admin endpoints need a Confluence administrator and keep two Bandana values
 * through ToolsHelper: an allow-all flag and a group list stored as one "@@@"-joined string.
 */
package com.telberia.confluence.plugins.restextender.favoriteMacros;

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
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/favoriteMacros")
public class FavoriteMacrosApi
{
    private static final Logger log = LoggerFactory.getLogger(FavoriteMacrosApi.class);

    /**
     * Shared helper that gives every endpoint its license and administrator checks, the error
     * responses and all storage reads and writes.
     */
    private final ToolsHelper toolsHelper;

    @Inject
    public FavoriteMacrosApi(ToolsHelper toolsHelper)
    {
    	this.toolsHelper = toolsHelper;   
    }

    @GET
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getFavoriteMacro()
    {
        // The license is checked before any stored data is read, and the helper's error response
        // is returned unchanged.
        if (!toolsHelper.isLicenseIsValid())
           return toolsHelper.licenseIsInvalid();

        Map<String, Object> response = new HashMap<>();

        String userFavoriteMacro = toolsHelper.getFavoriteMacroForCurrentUser();

        List<Map<String, Object>> macroList = new ArrayList<>();

    	// there could be previous favorite macros that we have to send back  	
    	if (userFavoriteMacro != null && !userFavoriteMacro.isEmpty())
    	{
           if (log.isDebugEnabled())
              log.debug("getFavoriteMacro userFavoriteMacro=" + userFavoriteMacro);

    	   // org.json throws JSONException on malformed text, so a corrupted stored value makes
    	   // this request fail rather than return an empty list.
    	   JSONObject jsonObject = new JSONObject(userFavoriteMacro);
           
           if (log.isDebugEnabled())
              log.debug("getFavoriteMacro jsonObject=" + jsonObject);

           if (jsonObject.has("macros"))
           {
        	   JSONArray macros = jsonObject.getJSONArray("macros");
        	   
        	   for(int i=0; i<macros.length(); i++) 
        	   {
        		  Map<String, Object> macroMap = new HashMap<>();
        		  // Only macroName is copied into the response, and getString throws if an entry
        		  // lacks it; a stored entry {"macroName":"info","x":1} comes back as
        		  // {"macroName":"info"}.
        		  JSONObject macrosJSONObject = macros.getJSONObject(i);

        		  macroMap.put("macroName", macrosJSONObject.getString("macroName"));
        		  macroList.add(macroMap);             	   
        	   }
           }
           
           if (log.isDebugEnabled())
              log.debug("getFavoriteMacro jsonObject=" + macroList);

    	   // Both branches put the list, so the response always has a "macros" key, holding an
    	   // empty list when nothing is stored or the stored object has no "macros" key.
    	   response.put("macros", macroList);
    	}
    	else
    	   response.put("macros", macroList);

        return Response.ok(response).build();
    }
  
    @POST
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/reset")
    public Response resetFavoriteMacro(String requestJson, @Context HttpServletRequest request)
    {
        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        // Storing null clears the user's favorites, so a later get returns {"macros":[]}.
        toolsHelper.setFavoriteMacroForCurrentUser(null);

        return Response.ok().build();
    }
  
    @DELETE
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/remove")
    public Response removeFavoriteMacro(String stringRequestJson, @Context HttpServletRequest request)
    {
        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        if (!toolsHelper.isLicenseIsValid())
           return toolsHelper.licenseIsInvalid();
        
        // The body must be a JSON object; when its "macros" key is missing or null, the empty
        // array set below stays in place and nothing is removed.
        JSONObject requestFavoriteMacroJson = new JSONObject(stringRequestJson);
        JSONObject actualUserFavoriteMacroJson = new JSONObject();

        JSONArray requestFavoriteMacro = new JSONArray();
        JSONArray actualUserFavoriteMacro = new JSONArray();
        
        List<Map<String, Object>> newUserFavoriteMacro = new ArrayList<>();
        
        String userFavoriteMacro = toolsHelper.getFavoriteMacroForCurrentUser();
        
        // The empty defaults let a user with nothing saved go through the same merge; the result
        // is then saved as an empty list.
        if (userFavoriteMacro != null && !userFavoriteMacro.isEmpty())
           actualUserFavoriteMacroJson = new JSONObject(userFavoriteMacro);
        
        if (actualUserFavoriteMacroJson.has("macros") && !actualUserFavoriteMacroJson.isNull("macros"))
        	actualUserFavoriteMacro = actualUserFavoriteMacroJson.getJSONArray("macros");
        
        // Set lookup is an exact, case-sensitive match, and each name drops every stored entry
        // that carries it.
        Set<String> macroNamesToDelete = new HashSet<String>();

        if (requestFavoriteMacroJson.has("macros") && !requestFavoriteMacroJson.isNull("macros"))
           requestFavoriteMacro = requestFavoriteMacroJson.getJSONArray("macros");

        for(int i=0; i<requestFavoriteMacro.length(); i++) 
           macroNamesToDelete.add((requestFavoriteMacro.getJSONObject(i)).getString("macroName"));

        // Stored order is kept; stored [A,B,C] with request [B,X] yields [A,C], and X, which was
        // never stored, is ignored.
        for(int j=0; j<actualUserFavoriteMacro.length(); j++) 
        {
           String macroName = (actualUserFavoriteMacro.getJSONObject(j)).getString("macroName");
           
           Map<String, Object> macroDefinition = new HashMap<>();

           if (!macroNamesToDelete.contains(macroName))
           {
              macroDefinition.put("macroName", macroName);
              newUserFavoriteMacro.add(macroDefinition);           	   
           }
        }
        
        JSONObject userFavoriteMacroObjectToSave = new JSONObject();
        JSONArray userFavoriteMacroArrayToSave = new JSONArray();
    
        for (Map<String, Object> userFavoriteMacroToJson : newUserFavoriteMacro) 
        {
           JSONObject userFavoriteMacroJson = new JSONObject(userFavoriteMacroToJson);
           userFavoriteMacroArrayToSave.put(userFavoriteMacroJson);
        }

        userFavoriteMacroObjectToSave.put("macros", userFavoriteMacroArrayToSave);
        
        // The whole value is rewritten even when nothing matched, so a user with nothing stored
        // ends up with {"macros":[]}.
        toolsHelper.setFavoriteMacroForCurrentUser(userFavoriteMacroObjectToSave.toString());
        
        return Response.ok().build();
    }

    @PUT
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/add")
    public Response addFavoriteMacro(String stringRequestJson, @Context HttpServletRequest request)
    {
        if (!toolsHelper.isLicenseIsValid())
            return toolsHelper.licenseIsInvalid();

        JSONObject requestFavoriteMacroJson = new JSONObject(stringRequestJson);
        
        JSONObject actualUserFavoriteMacroJson = new JSONObject();

        JSONArray requestFavoriteMacro = new JSONArray();
        JSONArray actualUserFavoriteMacro = new JSONArray();
        
        List<Map<String, Object>> newUserFavoriteMacro = new ArrayList<>();
        
        String userFavoriteMacro = toolsHelper.getFavoriteMacroForCurrentUser();
        
        if (userFavoriteMacro != null && !userFavoriteMacro.isEmpty())
           actualUserFavoriteMacroJson = new JSONObject(userFavoriteMacro);

        if (actualUserFavoriteMacroJson.has("macros") && !actualUserFavoriteMacroJson.isNull("macros"))
        	actualUserFavoriteMacro = actualUserFavoriteMacroJson.getJSONArray("macros");

        if (requestFavoriteMacroJson.has("macros") && !requestFavoriteMacroJson.isNull("macros"))
           requestFavoriteMacro = requestFavoriteMacroJson.getJSONArray("macros");

        // existing favorites are kept only when exactly one macro is added
        if (requestFavoriteMacro.length() == 1)
        {
           // For example, with stored [A,B], a request of [C] saves [A,B,C], a request of [C,D]
           // saves only [C,D], and an empty or missing array saves an empty list.
           for(int j=0; j<actualUserFavoriteMacro.length(); j++) 
           {
              Map<String, Object> macroDefinition = new HashMap<>();
 
              macroDefinition.put("macroName", ((actualUserFavoriteMacro.getJSONObject(j))).getString("macroName"));
              newUserFavoriteMacro.add(macroDefinition);             	   
           }        	  
        }
        
        for(int i=0; i<requestFavoriteMacro.length(); i++) 
        {
        	Map<String, Object> macroDefinition = new HashMap<>();
        	macroDefinition.put("macroName", (requestFavoriteMacro.getJSONObject(i)).getString("macroName"));

        	// HashMap equality compares the single macroName entry, so names already present from
        	// the stored list or earlier in the request are skipped; new names follow the kept
        	// ones in request order.
        	if (!newUserFavoriteMacro.contains(macroDefinition))      	
        	{
        		newUserFavoriteMacro.add(macroDefinition);   		
        	}
        }

        JSONObject userFavoriteMacroObjectToSave = new JSONObject();
        JSONArray userFavoriteMacroArrayToSave = new JSONArray();
            
        for (Map<String, Object> userFavoriteMacroToJson : newUserFavoriteMacro) 
        {
           JSONObject userFavoriteMacroJson = new JSONObject(userFavoriteMacroToJson);
           userFavoriteMacroArrayToSave.put(userFavoriteMacroJson);
        }

        userFavoriteMacroObjectToSave.put("macros", userFavoriteMacroArrayToSave);

        toolsHelper.setFavoriteMacroForCurrentUser(userFavoriteMacroObjectToSave.toString());
        
        return Response.ok().build();
    }

    @GET
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/getGroups")
    public Response getGroups()
    {
        // Admin endpoints check administrator rights instead of the license.
        if (!toolsHelper.isConfluenceAdministrator())
           return toolsHelper.permissionViolation();
        
        Map<String, Object> response = new HashMap<>();

    	ArrayList<String> groupsArray = new ArrayList<String>();
        // The group list is one string of names joined by "@@@".
        Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getFavoriteMacrosGroups());

        if (groups != null)
        {
           if (groups.toString().contains("@@@"))
           {
        	  // String.split drops trailing empty pieces, so "dev@@@qa" gives ["dev","qa"].
        	  String[] groupsTable = groups.toString().split("@@@");
              groupsArray.addAll(Arrays.asList(groupsTable));
           }
           else
           {
              // Without a separator, a non-empty value is a single group and an empty string gives
              // an empty list.
              if (!groups.toString().isEmpty())
                 groupsArray.add(groups.toString());
           }
        }
        
        response.put("groups", groupsArray);

        return Response.ok(response).build();
    }
    
    @POST
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/allowAll")
    public Response allowAll()
    {
        if (!toolsHelper.isConfluenceAdministrator())
           return toolsHelper.permissionViolation();

        // The literal "allowAll" is stored under the allow-all key, which getConfig reads back.
        toolsHelper.setBandanaObjectByType(toolsHelper.getFavoriteMacrosAllowAll(), "allowAll");

        return Response.ok().build();
    }

    @POST
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/disallowAll")
    public Response disallowAll()
    {
        if (!toolsHelper.isConfluenceAdministrator())
           return toolsHelper.permissionViolation();

        // "disallowAll" is the only stored value that getConfig reports as limiting the feature.
        toolsHelper.setBandanaObjectByType(toolsHelper.getFavoriteMacrosAllowAll(), "disallowAll");

        return Response.ok().build();
    }

    @POST
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/removeGroup/{groupName}")
    public Response removeGroup(@PathParam("groupName") String groupName)
    {
        if (!toolsHelper.isConfluenceAdministrator())
           return toolsHelper.permissionViolation();
        
    	StringBuilder newGroups = new StringBuilder();
        Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getFavoriteMacrosGroups());

        if (groups != null)
        {	
           if (groups.toString().contains("@@@"))
           {
              String[] groupsTable = groups.toString().split("@@@");
              
              for(String groupTableName:groupsTable)
              {
            	  // The match ignores case and drops every equal entry, while the rest keep their
            	  // order; removing "qa" from "dev@@@QA@@@ops" leaves "dev@@@ops".
            	  if (!groupTableName.equalsIgnoreCase(groupName))
            	  {
            		 if (newGroups.length() > 0)
            		    newGroups.append("@@@");
            		 
            		 newGroups.append(groupTableName);
            	  }            		  
              }
           }
           else
           {
              if (!groups.toString().isEmpty())
              {
            	  // A single stored group that matches is cleared to an empty string, which
            	  // getGroups then reads as no groups.
            	  newGroups = new StringBuilder(groups.toString().equalsIgnoreCase(groupName) ? "" : groups.toString());
              }
           }
           
           // The value is written back whenever one existed, even when no group matched; when
           // nothing is stored, nothing is written.
           toolsHelper.setBandanaObjectByType(toolsHelper.getFavoriteMacrosGroups(), newGroups.toString());
        }
        
        return Response.ok().build();
    }

    @GET
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/configuration")
    public Response getConfig()
    {
        if (!toolsHelper.isConfluenceAdministrator())
           return toolsHelper.permissionViolation();

        Map<String, Object> response = new HashMap<>();
        
        // Reports "allowAll" unless the stored flag says otherwise.
        response.put("limitFavoriteMacros", "allowAll");
        
        Object allowAll = toolsHelper.getBandanaObjectByType(toolsHelper.getFavoriteMacrosAllowAll());

        // Only a stored value equal to "disallowAll" (ignoring case) changes the answer; a missing
        // or different value reports "allowAll".
        if (allowAll != null && allowAll.toString() != null && allowAll.toString().equalsIgnoreCase("disallowAll"))
           response.put("limitFavoriteMacros", "disallowAll");

        return Response.ok(response).build();
    }

    @POST
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/addGroup/{groupName}")
    public Response addGroup(@PathParam("groupName") String groupName)
    {
        if (!toolsHelper.isConfluenceAdministrator())
           return toolsHelper.permissionViolation();

        Object groups = toolsHelper.getBandanaObjectByType(toolsHelper.getFavoriteMacrosGroups());

        // The new name is appended after a separator; stored "dev" plus "qa" becomes "dev@@@qa",
        // while a null or empty stored value is replaced by the name alone.
        if (groups != null && !groups.toString().isEmpty())
           toolsHelper.setBandanaObjectByType(toolsHelper.getFavoriteMacrosGroups(), groups.toString() + "@@@" + groupName);
        else          	  
           toolsHelper.setBandanaObjectByType(toolsHelper.getFavoriteMacrosGroups(), groupName);

        return Response.ok().build();
    }
    
}
