/*
 * Lets Confluence administrators turn individual REST APIs on or off and read the stored
 * configuration. Both endpoints run the same guards in the same order: license validity, then
 * read-only mode, then administrator rights. The first guard that fails returns ToolsHelper's
 * matching response, so no setting is read or written. The actual storage is done by ToolsHelper.
 */
package com.telberia.confluence.plugins.restextender.privileges;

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

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/configuration")
public class ExtenderRestApi
{	
    private static final Logger log = LoggerFactory.getLogger(ExtenderRestApi.class);
    private ToolsHelper toolsHelper;
 
    @Inject
    public ExtenderRestApi(ToolsHelper toolsHelper)
    {
    	this.toolsHelper = toolsHelper;
    }
    

    
    @POST
    @Produces({MediaType.APPLICATION_JSON})
	@Path("/set/api/{apiType}/{disabled}")
    public Response setApi(@PathParam("apiType") String apiType, @PathParam("disabled") boolean disabled, @Context HttpServletRequest request) throws JSONException
	{
		// The map is returned only when all three guards pass.
		Map<String, Object> response = new HashMap<String, Object>();
		

		if(!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}		
		
		if(toolsHelper.isReadOnly()) {
			return toolsHelper.readOnlyMode();
		}		

		// only Confluence admins
		if(!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		
		
		// The boolean path segment is stored as the string "true" or "false" under the given API
		// type.
		toolsHelper.setApiConfiguration(apiType, disabled ? "true" : "false");
		
		response.put("status", "done");
		
        return Response.ok(response).build();		
	}
    
    
    
    @GET
    @Produces({MediaType.APPLICATION_JSON})
	@Path("/get")
    public Response getConfiguration() throws JSONException 
	{
		Map<String, Object> response = new HashMap<String, Object>();

		if(!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}
		
		if(toolsHelper.isReadOnly()) {
			return toolsHelper.readOnlyMode();
		}	
		
		// only Confluence admins
		if(!toolsHelper.isConfluenceAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		
		
		// The disabled-API list is always included, even if it is empty.
		ArrayList apiDisabled = toolsHelper.getDisabledApiConfiguration();
		
		response.put("api", apiDisabled);
		
		ArrayList configuration = toolsHelper.getConfiguration();
		
		// The "configuration" key is left out entirely when the list is empty, so clients must
		// handle it being absent.
		if(!configuration.isEmpty()) {
		
			response.put("configuration", configuration);
		}
		
		return Response.ok(response).build();		
	}
}
