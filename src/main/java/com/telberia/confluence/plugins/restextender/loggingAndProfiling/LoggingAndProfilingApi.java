/*
 * Lets system administrators with a valid license list, add or change, remove and reset
 * per-package logging levels. Every handler checks administrator rights first, then license
 * validity, and returns the helper's error response on failure. The definitions live as one JSON
 * array string, read through getLoggingDefinition and written back whole through
 * setLoggingAndProfiling. Each entry holds packageName, loggingLevel and actualLevel. Changes and
 * removals also apply levels to the running loggers through changeLogging, while a reset only
 * clears the stored string.
 */
package com.telberia.confluence.plugins.restextender.loggingAndProfiling;

import com.telberia.confluence.plugins.restextender.helper.LoggingAndProfilingHelper;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/logging")
public class LoggingAndProfilingApi {

	private static final Logger log = LoggerFactory.getLogger(LoggingAndProfilingApi.class);

	private final ToolsHelper toolsHelper;
	private final LoggingAndProfilingHelper loggingAndProfilingHelper;

	@Inject
	public LoggingAndProfilingApi(
			LoggingAndProfilingHelper loggingAndProfilingHelper,
			ToolsHelper toolsHelper) {
		this.toolsHelper = toolsHelper;
		this.loggingAndProfilingHelper = loggingAndProfilingHelper;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/definition")
	public Response getDefinition() throws JSONException {
		if(!toolsHelper.isSystemAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		if(!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}
		Map<String, Object> response = new HashMap<>();
		JSONArray jsonArray = loggingAndProfilingHelper.getLoggingDefinition();

		// Entries are copied into plain maps so the response always carries exactly the three
		// string keys, whatever else the stored objects hold.
		List<Map<String, String>> logging=new ArrayList<>();
		for(int i=0;i<jsonArray.length();i++){
			Map<String, String> logMap = new HashMap<>();
			JSONObject logJsonObject = (JSONObject)jsonArray.get(i);
			logMap.put("packageName", logJsonObject.getString("packageName"));
			logMap.put("loggingLevel", logJsonObject.getString("loggingLevel"));
			// A missing, null or empty actualLevel is reported as an empty string rather than left
			// out.
			if(logJsonObject.has("actualLevel") && !logJsonObject.isNull("actualLevel") &&
					!logJsonObject.getString("actualLevel").isEmpty()){
				logMap.put("actualLevel", logJsonObject.getString("actualLevel"));
			} else {
				logMap.put("actualLevel", "");
			}
			logging.add(logMap);
		}
		response.put("results", logging);
		return Response.ok(response).build();
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/change")
	public Response addOrChangeDefinition(String jsonString) throws JSONException {
		if(!toolsHelper.isSystemAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		if(!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}
		/*Request field*/
		JSONObject jsonObject = new JSONObject(jsonString);

		/*Set for logging json*/
		JSONArray jsonArray = loggingAndProfilingHelper.getLoggingDefinition();

		// Stays true unless an existing entry for the same package is found, in which case no new
		// entry is appended.
		boolean addNew = true;

		/*Request*/
		String packageName = loggingAndProfilingHelper.clearString(jsonObject.getString("packageName"));
		String loggingLevel = jsonObject.getString("loggingLevel");
		// getString throws JSONException when a key is absent, so the request must carry
		// packageName, loggingLevel and actualLevel, even if actualLevel is blank.
		String actualLevel = jsonObject.getString("actualLevel");
		// An empty name (after clearString) or an unknown loggingLevel ends the call with 200 and
		// nothing stored or applied.
		if(packageName.isEmpty()){
			return Response.ok().build();
		}
		if(!loggingAndProfilingHelper.getLogLevels().contains(loggingLevel)){
			return Response.ok().build();
		}
		// An unknown actualLevel does not reject the request; it is kept as an empty string, which
		// removal later treats as INFO.
		if(!loggingAndProfilingHelper.getLogLevels().contains(actualLevel)){
			actualLevel = "";
		}

		for(int i=0;i<jsonArray.length();i++){
			JSONObject logJsonObject = (JSONObject)jsonArray.get(i);

			// Only the first matching entry is updated; its stored actualLevel is left unchanged
			// even if the request sent a new one.
			if(logJsonObject.getString("packageName").equals(packageName) ){
				logJsonObject.put("loggingLevel", loggingLevel);
				/*Set loggin for package*/
				loggingAndProfilingHelper.changeLogging(packageName, loggingLevel);
				addNew = false;
				break;
			}
		}
		if(addNew){
			JSONObject newlogJsonObject = new JSONObject();
			newlogJsonObject.put("packageName", packageName);
			newlogJsonObject.put("loggingLevel", loggingLevel);
			newlogJsonObject.put("actualLevel",actualLevel);
			jsonArray.put(newlogJsonObject);
			/*Set loggin for package*/
			loggingAndProfilingHelper.changeLogging(packageName, loggingLevel);
		}
		// The whole array, changed or not, is serialized and stored again.
		loggingAndProfilingHelper.setLoggingAndProfiling(jsonArray.toString());
		return Response.ok().build();
	}

	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/remove")
	public Response deleteDefinition(String jsonString) throws JSONException {
		if(!toolsHelper.isSystemAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		if(!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}
		/*Request field*/
		JSONObject jsonObject = new JSONObject(jsonString);

		/*Set for logging json*/
		JSONArray jsonArray = loggingAndProfilingHelper.getLoggingDefinition();
		// Removal rebuilds the array, copying every entry that does not match.
		JSONArray newJsonArray = new JSONArray();

		/*Request*/
		String packageName = loggingAndProfilingHelper.clearString(jsonObject.getString("packageName"));
		String loggingLevel = jsonObject.getString("loggingLevel");
		if(packageName.isEmpty()){
			// Unlike the change endpoint, bad input here answers with a server error instead of
			// 200.
			return Response.serverError().build();
		}
		if(!loggingAndProfilingHelper.getLogLevels().contains(loggingLevel)){
			return Response.serverError().build();
		}

		for(int i=0;i<jsonArray.length();i++){
			JSONObject logJsonObject = (JSONObject)jsonArray.get(i);

			// An entry is dropped only when both package and level match. Example: stored
			// {packageName "a.b", loggingLevel "DEBUG", actualLevel ""} and a request for a.b at
			// DEBUG drops it and sets a.b back to INFO.
			if(logJsonObject.getString("packageName").equals(packageName) &&
					logJsonObject.getString("loggingLevel").equals(loggingLevel)){
				if(logJsonObject.has("actualLevel") && !logJsonObject.isNull("actualLevel") &&
						!logJsonObject.getString("actualLevel").isEmpty()){
					loggingAndProfilingHelper.changeLogging(packageName, logJsonObject.getString("actualLevel"));
				} else {
					loggingAndProfilingHelper.changeLogging(packageName, "INFO");
				}
			} else {
				newJsonArray.put(logJsonObject);
			}
		}
		// When nothing matched, the same entries are stored back unchanged.
		loggingAndProfilingHelper.setLoggingAndProfiling(newJsonArray.toString());
		return Response.ok().build();
	}

	@DELETE
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/resetConfiguration")
	public Response resetConfiguration() throws JSONException {
		if(!toolsHelper.isSystemAdministrator()) {
			return toolsHelper.permissionViolation();
		}
		if(!toolsHelper.isLicenseIsValid()) {
			return toolsHelper.licenseIsInvalid();
		}
		// Stores an empty definition string without calling changeLogging, so levels already
		// applied to running loggers stay as they are.
		loggingAndProfilingHelper.setLoggingAndProfiling("");
		return Response.ok().build();
	}
}
