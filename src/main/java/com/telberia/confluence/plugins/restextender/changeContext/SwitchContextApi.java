package com.telberia.confluence.plugins.restextender.changeContext;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.api.model.audit.AffectedObject;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.user.User;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/session")
public class SwitchContextApi {

    private static final Logger log = LoggerFactory.getLogger(SwitchContextApi.class);
    private final ToolsHelper toolsHelper;
    private final UserManager userManager;

    @Inject
    public SwitchContextApi(@ConfluenceImport UserManager userManager, ToolsHelper toolsHelper) {
        super();
        this.toolsHelper = toolsHelper;
        this.userManager = userManager;
    }

    /**
     * REST api to switch to another user like switch user functionality in Jira
     *
     * @param request http request
     * @param jsonString http request body in json string
     * @return an OK (200) response status if user exist and in case of not an error message will send.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/validate")
    public Response switchToAnotherUser(@Context HttpServletRequest request, String jsonString) {
        // The licence is checked first, then administrator rights, so an unlicensed instance
        // reports the licence problem even to non-administrators.
        if (!toolsHelper.isLicenseIsValid()) {
            return toolsHelper.licenseIsInvalid();
        }
        if (!toolsHelper.isConfluenceAdministrator()) {
            return toolsHelper.permissionViolation();
        }

        Map<String, Object> response = new HashMap<>();
        // The body must be a JSON object. Text that does not parse makes the JSONObject
        // constructor throw before any switch happens.
        JSONObject jsonObject = new JSONObject(jsonString);
        User targetUser = null;
        String targetUserKey = "";

        // get current user
        UserProfile currentUserProfile = toolsHelper.getCurrentUserProfile();

        // start switch user
        if (jsonObject.has("toUser")) {
            targetUserKey = jsonObject.getString("toUser");
            targetUser = toolsHelper.getConfluenceUserByKey(targetUserKey);

            // A valid two-step verification context skips the self-switch check, the
            // permission-level check and the audit record below. It is then reset, so it applies
            // to one switch only.
            boolean isUserTwoStepVerificationStatusIsValid = toolsHelper.isUserAuthenticationContextIsValid();

            // check if the new used can be found
            if (targetUser == null) {
                // An unknown target key ends the call with a 500 and a message, and the session
                // stays unchanged.
                response.put("message", "User '" + targetUserKey + "' not exist.");

                return Response.serverError().entity(response).build();
            } else if (!isUserTwoStepVerificationStatusIsValid && (targetUserKey.equals(currentUserProfile.getUserKey().getStringValue()))) {
                // check if the key is not the current user
                response.put("message", "It's You ... please choose another Confluence user.");

                // Switching to yourself is refused unless the two-step context is valid.
                return Response.serverError().entity(response).build();
            } else if(!isUserTwoStepVerificationStatusIsValid &&
                    (toolsHelper.isConfluenceAdministrator() && !toolsHelper.isSystemAdministrator())
                    && toolsHelper.isSystemAdministrator(targetUser.getName())) {
                // A Confluence administrator who is not a system administrator may not switch to a
                // system administrator. A system administrator may switch to anyone.
                response.put("message", "You cannot switch to a user with a higher permission level than your own.");

                return Response.serverError().entity(response).build();
            } else {
                // The target's permission flags are returned so the caller can adapt its view
                // after the switch.
                boolean isSystemAdministrator = toolsHelper.isSystemAdministrator(targetUser.getName());
                boolean isAdministrator = toolsHelper.isConfluenceAdministrator(targetUser.getName());

                response.put("isAdministrator", isAdministrator);
                response.put("isSystemAdministrator", isSystemAdministrator);

                // save the original user in session, unless an earlier switch in this session saved it
                Object originalUserName = request.getSession().getAttribute("extender_default_user");
                if (originalUserName == null || originalUserName.equals("")) {
                    request.getSession().setAttribute("extender_default_user", currentUserProfile.getUsername());
                }

                // Without a valid two-step context the switch is logged at debug level and written
                // to the audit log. With one, the context is only reset.
                if (!isUserTwoStepVerificationStatusIsValid) {
                    if (log.isDebugEnabled()) {
                        log.debug("[E4J] Switch user from: " + currentUserProfile.getFullName() + " [" + currentUserProfile.getUsername()
                                + "] (isAdministrator: " + toolsHelper.isConfluenceAdministrator(currentUserProfile) + ", isSystemAdministrator: "
                                + toolsHelper.isSystemAdministrator(currentUserProfile) + ") to: "
                                + targetUser.getFullName() + " [" + targetUser.getName() + "] (isAdministrator: " + isAdministrator + ", isSystemAdministrator: "
                                + isSystemAdministrator + ")");
                    }

                    // create affected objects
                    String objectType = toolsHelper.getUntransformedRawText("audit.logging.affected.object.user");

                    // The switching user and the target are recorded with the same affected-object
                    // type, taken from the "audit.logging.affected.object.user" text.
                    AffectedObject currentAffectedUser = AffectedObject.builder()
                            .name(currentUserProfile.getUsername())
                            .objectType(objectType)
                            .build();

                    AffectedObject targetAffectedUser = AffectedObject.builder()
                            .name(targetUser.getName())
                            .objectType(objectType)
                            .build();

                    Set<AffectedObject> associatedObjects = new HashSet<>();

                    associatedObjects.add(currentAffectedUser);
                    associatedObjects.add(targetAffectedUser);

                    // create changed values
                    List<Map<String, String>> changedValueList = new ArrayList<>();
                    Map<String, String> changedValue = new HashMap<String, String>();

                    // Each entry holds one changed value. For example, "Authenticated user"
                    // changes from the administrator's username to the target's name.
                    changedValue.put("name", "Authenticated user");
                    changedValue.put("oldValue", currentUserProfile.getUsername());
                    changedValue.put("newValue", targetUser.getName());

                    changedValueList.add(changedValue);

                    // create an description
                    String description = String.format("User '%s' switched to user '%s' (via Extender for Confluence -> Switch User)",
                            (currentUserProfile.getFullName() + " (" + currentUserProfile.getUsername() + ")"),
                            (targetUser.getFullName() + " (" + targetUser.getName() + ")"));

                    // write an audit record
                    toolsHelper.addAuditRecord(
                            description,
                            toolsHelper.getUntransformedRawText("audit.logging.category.user.management"),
                            targetAffectedUser,
                            changedValueList,
                            null
                    );
                } else {
                    // reset the two step verification context
                    toolsHelper.setUserAuthenticationContextAsNotValid();
                }

                // set target user as confluence authenticated user
                UserInSessionPutter userInSessionPutter = new UserInSessionPutter(toolsHelper);
                // The original username has already been stored under "extender_default_user"
                // before the target is put into the session. "/back" relies on that attribute to
                // restore the original user.
                userInSessionPutter.putUserIntoSession(targetUser, request);

                return Response.ok(response).build();
            }
        }

        // It is reached only when the body has no "toUser" field.
        return toolsHelper.fieldRequired("toUser");
    }

    /**
     * REST api to check if an logged in user have confluence administrator rights and if there is
     * an specific space then it will also check if the user is an space administrator
     *
     * @param request http request
     * @param spaceKey query parameter with the space key
     * @param userName optional query parameter with the name of the user to check (administrators only)
     * @return an OK (200) response status with the permission flags.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/currentUser")
    public Response getCurrentUserData(@Context HttpServletRequest request, @QueryParam("spaceKey") String spaceKey,
                                       @QueryParam("userName") String userName) {
        Map<String, Object> response = new HashMap<>();

        // A different user can be inspected only by a Confluence administrator who passes a
        // non-empty userName. Everyone else always gets their own data, whatever userName they
        // pass.
        if ((userName != null)
                && !userName.equalsIgnoreCase("")
                && toolsHelper.isConfluenceAdministrator()) {
            // The userName query value is URL-decoded by the helper before any lookup.
            userName = toolsHelper.decodeUrlParam(userName);

            // The caller's own flags are added only on the administrator path, so the response
            // then carries both the caller's and the inspected user's permissions.
            response.put("isCurrentUserConfluenceAdministrator", toolsHelper.isConfluenceAdministrator());
            response.put("isCurrentUserSystemConfluenceAdministrator", toolsHelper.isSystemAdministrator());
        } else {
            userName = toolsHelper.getCurrentUserProfile().getUsername();
        }

        // get  the user
        response.put("isConfluenceAdministrator", toolsHelper.isConfluenceAdministrator(userName));
        response.put("isSystemConfluenceAdministrator", toolsHelper.isSystemAdministrator(userName));

        // check optional if the current user is an space administrator
        if ((spaceKey != null)
                && !spaceKey.equalsIgnoreCase("")
                && (toolsHelper.getSpaceFromSpaceDao(spaceKey) != null)) {
            // isSpaceAdministrator is present only when spaceKey is non-empty and names an
            // existing space; otherwise the key is left out of the response.
            response.put("isSpaceAdministrator", toolsHelper.isUserIsSpaceAdministrator(toolsHelper.getSpaceFromSpaceDao(spaceKey), userName));
        }

        return Response.ok(response).build();
    }

    /**
     * REST api to get the user in which in session the original user is
     *
     * @param request http request
     * @return an OK (200) response status with the original and the current user.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getUser(@Context HttpServletRequest request) {
        Map<String, String> response = new HashMap<String, String>();

        // read the name of user in session
        Object userName = request.getSession().getAttribute("extender_default_user");

        // check who is th original user and set the name who is saved in session
        String userString = "";

        // An empty or missing session attribute, or a user who no longer exists, leaves "user" as
        // an empty string.
        if ((userName != null) && !userName.equals("") && toolsHelper.isUserExistByName(userName.toString())) {
            User user = toolsHelper.getUserByName(userName.toString());

            userString += user.getFullName() + " (" + user.getName() + ")";
        }

        ConfluenceUser currentUser = toolsHelper.getAuthenticatedConfluenceUser();
        String currentUserString = "";

        // With no authenticated user, "currentUser" is returned as an empty string.
        if (currentUser != null) {
            currentUserString += currentUser.getFullName() + " (" + currentUser.getName() + ")";
        }

        response.put("user", userString);
        response.put("currentUser", currentUserString);

        return Response.ok(response).build();
    }

    /**
     * REST api to switch back to default context like jira switch user back link
     *
     * @param request http request
     * @return an OK (200) response status if the original user in session exists, otherwise a server error.
     */
    @UnrestrictedAccess
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/back")
    public Response switchBack(@Context HttpServletRequest request) {
        // read the name of user in session
        Object userName = request.getSession().getAttribute("extender_default_user");

        // Switching back works only when the session holds a non-empty original username of an
        // existing user. Otherwise the call answers with a bare 500.
        if ((userName != null) && !userName.equals("") && toolsHelper.isUserExistByName(userName.toString())) {
            UserProfile targetUser = toolsHelper.getUserProfileByName(userName.toString());
            UserProfile logInUser = userManager.getRemoteUser();

            if (log.isDebugEnabled()) {
                log.debug("[E4J] Switch user back from: " + logInUser.getFullName() + " [" + logInUser.getUsername()
                        + "] (isAdministrator: " + toolsHelper.isConfluenceAdministrator(logInUser) + ", isSystemAdministrator: "
                        + toolsHelper.isSystemAdministrator(logInUser) + ") to: "
                        + targetUser.getFullName() + " [" + targetUser.getUsername() + "] (isAdministrator: "
                        + toolsHelper.isConfluenceAdministrator(targetUser) + ", isSystemAdministrator: "
                        + toolsHelper.isSystemAdministrator(targetUser) + ")");
            }

            // set in session the default original
            User user = toolsHelper.getUserByName(userName.toString());
            // The attribute is cleared before the original user is restored, so a second "/back"
            // call in the same session answers 500.
            request.getSession().setAttribute("extender_default_user", "");

            // set the default user back into session
            UserInSessionPutter userInSessionPutter = new UserInSessionPutter(toolsHelper);
            userInSessionPutter.putUserIntoSession(user, request);

            return Response.ok().build();
        }

        return Response.serverError().build();
    }

    /**
     * This subclass reuses DefaultAuthenticator only for its putPrincipalInSessionContext method,
     * which places a principal in the session without a password.
     */
    private class UserInSessionPutter extends DefaultAuthenticator {
        private final ToolsHelper toolsHelper;

        private UserInSessionPutter(ToolsHelper toolsHelper) {
            super();

            this.toolsHelper = toolsHelper;
        }

        /**
         * Principals are resolved by username through the helper.
         */
        protected Principal getUser(String username) {
            return toolsHelper.getUserByName(username);
        }

        /**
         * Password authentication always fails here, so this class can never log a user in with
         * credentials; it can only put an already resolved principal into the session.
         */
        protected boolean authenticate(Principal user, String password) {
          return false;
        }

        public void putUserIntoSession(Principal user, HttpServletRequest httpServletRequest) {
            putPrincipalInSessionContext(httpServletRequest, user);
        }
    }
}
