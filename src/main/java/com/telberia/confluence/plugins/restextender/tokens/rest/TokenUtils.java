/*
 * REST endpoints under /tokenTools list, create, edit and delete stored tokens, and change token
 * settings. Every handler loads the whole container from the helper, changes it and writes the
 * whole container back through saveTokens. A non-administrator must be signed in and the
 * user-profile module must be enabled, and such a user may only act on tokens they authored or
 * that are bound to them; administrators skip these checks. A token is named either by its raw
 * value or by an id that is the helper's encryption of that value. Deleting, editing and creating
 * a token each go through addAuditRecord.
 */
package com.telberia.confluence.plugins.restextender.tokens.rest;

import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.confluence.api.model.audit.AffectedObject;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserProfile;
import com.telberia.confluence.plugins.restextender.helper.ToolsHelper;
import com.telberia.confluence.plugins.restextender.tokens.model.Token;
import com.telberia.confluence.plugins.restextender.tokens.model.TokenContainer;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/tokenTools")
public class TokenUtils {
    private static final Logger log = LoggerFactory.getLogger(TokenUtils.class);
    private final ToolsHelper toolsHelper;

    @Inject
    public TokenUtils(ToolsHelper toolsHelper) {
        this.toolsHelper = toolsHelper;
    }

    /**
     * Looks up the plugin module with the given key among the enabled modules and treats a missing
     * module as disabled. Handlers use the result to decide whether non-administrators may use the
     * token endpoints at all.
     */
    private boolean isModuleForUserIsEnabled() {
        PluginAccessor pluginAccessor = ComponentLocator.getComponent(PluginAccessor.class);
        ModuleDescriptor pluginModule = pluginAccessor.getEnabledPluginModule("com.telberia.confluence.plugins.restapi-extender:extender-rest-api-tokens-user-profile-xwork");
        if (log.isDebugEnabled())
            log.debug("pluginModule = " + ( pluginModule==null?"null":pluginModule.isEnabled() ));

        if (pluginModule == null) {
            return false;
        }
        return pluginModule.isEnabled();
    }


    /**
     * Removes each stored token whose raw value equals the request's token field or whose
     * encrypted value equals its id field. The tokens that remain are collected in a new list that
     * replaces the container's list. Because saving happens only after the loop, a permission
     * violation on any matched token returns before anything is stored, including tokens matched
     * earlier.
     */
    @ReadOnlyAccessAllowed
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/delete")
    public Response deleteToken(String jsonString, @Context HttpServletRequest request) throws JSONException {
        ConfluenceUser currentUser = toolsHelper.getAuthenticatedConfluenceUser();
        // Rejecting anonymous non-administrators here also means currentUser is non-null whenever
        // the ownership checks below dereference it.
        if (!toolsHelper.isConfluenceAdministrator() && currentUser == null)
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isConfluenceAdministrator() && !isModuleForUserIsEnabled())
            return toolsHelper.permissionViolation();

        JSONObject jsonObject = new JSONObject(jsonString);
        // A missing field becomes the empty string, so the comparisons below never receive null.
        String stringToken = jsonObject.has("token") ? jsonObject.getString("token") : "";
        String id = jsonObject.has("id") ? jsonObject.getString("id") : "";

        TokenContainer tokenContainer = toolsHelper.getSavedTokens();
        ArrayList<Token> newTokens = new ArrayList<Token>();

        for(Token token: tokenContainer.getTokens()){
            // A token is kept only when it matches neither the raw value nor the id. A match on
            // either one selects it for deletion.
            if (!token.getToken().equals(stringToken) && !toolsHelper.encrypt(token.getToken()).equals(id)) {
                newTokens.add(token);
            }else{
                // Ownership checks apply only when the key is set: a token with a null author key
                // or a null user key passes that check.
                if (!toolsHelper.isConfluenceAdministrator() && token.getAuthorKey() != null && !token.getAuthorKey().equals(currentUser.getKey().getStringValue())) {
                    return toolsHelper.permissionViolation();
                }

                if (!toolsHelper.isConfluenceAdministrator() && token.getUserKey() != null && !token.getUserKey().equals(currentUser.getKey().getStringValue())) {
                    return toolsHelper.permissionViolation();
                }

                // For a deletion, the audit entry holds the token description as its old value and
                // an empty new value.
                addAuditRecord(token, "deleted", request, "Token", "");
            }
        }

        tokenContainer.setTokens(newTokens);
        toolsHelper.saveTokens(tokenContainer);

        return Response.ok().build();
    }

    /**
     * Administrator-only setting switch. The options limit and nolimit are stored as the tokens
     * config, and basic, bearer and all are stored as the access type, each lowercased. Any other
     * option changes nothing and is still answered with 200 OK.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/config/{option}")
    public Response setConfig(@PathParam("option") String option) {
        if (!toolsHelper.isConfluenceAdministrator())
            return toolsHelper.permissionViolation();

        if (option.equalsIgnoreCase("limit") || option.equalsIgnoreCase("nolimit"))
            toolsHelper.saveTokensConfig(option.toLowerCase());

        if (option.equalsIgnoreCase("basic") || option.equalsIgnoreCase("bearer") || option.equalsIgnoreCase("all"))
            toolsHelper.setTokensAccessType(option.toLowerCase());

        return Response.ok().build();
    }



    /**
     * Returns one page of token maps plus paging data. Filtering runs in up to two passes. The
     * first pass filters by user, which for a non-administrator is always the caller's own key.
     * The second pass filters by search text and by expiry kind. Paging then counts positions over
     * the filtered list.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/get")
    public Response getTokens(
                    @QueryParam("startAt") int startAt,
                    @QueryParam("maxResults") int maxResults,
                    @QueryParam("initCall")  boolean initCall,
                    @QueryParam("search") @DefaultValue("") String search,
                    @QueryParam("tokenExpiryDate") @DefaultValue("all") String tokenExpiryDate,
                    @QueryParam("userKey") @DefaultValue("") String tokenUser,
                             @Context HttpServletRequest request) {

        ConfluenceUser currentUser = toolsHelper.getAuthenticatedConfluenceUser();
        if (!toolsHelper.isConfluenceAdministrator() && currentUser == null)
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isConfluenceAdministrator() && !isModuleForUserIsEnabled())
            return toolsHelper.permissionViolation();

        Map<String, Object> response = new HashMap<String, Object>();

        TokenContainer tokenContainer = toolsHelper.getSavedTokens();
        boolean tokenConfigurationSecureMode = toolsHelper.getTokenConfigurationSecureMode();

        if (log.isDebugEnabled()) {
            log.debug("startAt = " + startAt);
            log.debug("maxResults = " + maxResults);
            log.debug("search = " + search);
            log.debug("tokenExpiryDate = " + tokenExpiryDate);
            log.debug("tokenUser = " + tokenUser);
        }

        ArrayList<Token> tokens = tokenContainer.getTokens();
        ArrayList<HashMap<String, Object>> arrayTokens = new ArrayList< HashMap<String, Object> >();

        int position = 0;
        // A missing or zero maxResults falls back to 100, which also keeps the page count below
        // from dividing by zero.
        if (maxResults == 0)
            maxResults = 100;

        // non-administrators only see their own tokens
        if (!toolsHelper.isConfluenceAdministrator())
            tokenUser = currentUser.getKey().getStringValue();

        ArrayList<Token> searchTokens = new ArrayList<Token>();
        // Any non-default filter makes this a search, and from then on searchTokens, not tokens,
        // is the list that is paged and counted. A non-administrator always has a user filter, so
        // their calls are always searches.
        boolean isSearch = !search.isEmpty() || !tokenExpiryDate.equalsIgnoreCase("all") || !tokenUser.isEmpty();
        if (isSearch && !tokenUser.isEmpty()) {
            for (Token token : tokens) {
                if (!tokenUser.isEmpty()) {
                    // User matching is a case-insensitive substring test against the user key and
                    // user name joined together. For example, key "k1" and name "u1" give "k1u1",
                    // which a filter of "1u" also matches.
                    String tokenUserString = (token.getUserKey()!=null?token.getUserKey():"") + (token.getUser()!=null?token.getUser():"");
                    if (tokenUserString.toLowerCase().contains(tokenUser.toLowerCase())) {
                        searchTokens.add(token);
                    }
                }
            }

            // The user-filtered list becomes the input of the next pass, and searchTokens is
            // cleared so that pass starts empty.
            tokens = searchTokens;
            searchTokens = new ArrayList<Token>();
        }

        if (isSearch) {
            for (Token token : tokens) {
                // With no search text every token passes. Otherwise a token is added once by the
                // first rule it meets: label, then limitTo, then, for a token with no user name,
                // search text that is part of "any user", such as "any" or "user".
                if (search.isEmpty()){
                    searchTokens.add(token);
                } else {
                    if (token.getLabel()!=null && token.getLabel().toLowerCase().contains(search.toLowerCase()))
                        searchTokens.add(token);
                    else if (token.getLimitTo()!=null && token.getLimitTo().toLowerCase().contains(search.toLowerCase()))
                        searchTokens.add(token);
                    else if ( (token.getUser()==null || ( token.getUser()!=null && token.getUser().isEmpty()) ) && "any user".contains(search.toLowerCase()))
                        searchTokens.add(token);
                }

                // Expiry filtering takes a just-added token out again. "never" keeps only tokens
                // without validUntil, "expires" keeps only tokens with one, and any other value
                // removes nothing.
                if (!tokenExpiryDate.equalsIgnoreCase("all") && searchTokens.contains(token) ) {
                    if (tokenExpiryDate.equalsIgnoreCase("never") && token.getValidUntil()!=null)
                        searchTokens.remove(token);
                    else if (tokenExpiryDate.equalsIgnoreCase("expires") && token.getValidUntil()==null)
                        searchTokens.remove(token);
                }

            }
        }

        for (Token token : isSearch?searchTokens:tokens) {
            // Every token of the filtered list advances position, but only positions in the range
            // from startAt up to, but not including, startAt plus maxResults are output. For
            // example, startAt 100 with maxResults 100 emits positions 100 to 199.
            if (startAt<=position && position < startAt+maxResults ) {
                HashMap<String, Object> tokenMap = new HashMap<String, Object>();
                tokenMap.put("dateCreated",   (token.getDateCreated()==null? "" : token.getDateCreated()) );
                tokenMap.put("label",         (token.getLabel()==null? "" : token.getLabel()) );
                tokenMap.put("limitTo",       (token.getLimitTo()==null? "" : token.getLimitTo()) );

                // In secure mode the raw value is left out, and clients must name tokens by the
                // id, which is the encrypted value.
                if (!tokenConfigurationSecureMode)
                    tokenMap.put("token",     (token.getToken()==null? "" : token.getToken()) );

                tokenMap.put("id",            (token.getToken()==null? "" : toolsHelper.encrypt(token.getToken())) );
                tokenMap.put("user",          token.getUser() );
                tokenMap.put("authorKey",     (token.getAuthorKey()==null? "" : token.getAuthorKey()) );

                // A non-administrator gets an empty author key for tokens created by someone else.
                if (!toolsHelper.isConfluenceAdministrator() && token.getAuthorKey() != null && !token.getAuthorKey().equals(currentUser.getKey().getStringValue())) {
                    tokenMap.put("authorKey",  ""  );
                }

                tokenMap.put("userKey",       token.getUserKey());
                // userDisplayName first holds the user key. It is replaced by the full name, and
                // user by the login name, only when a user with that key is found. Empty keys and
                // "not found" keys skip the lookup.
                tokenMap.put("userDisplayName",       token.getUserKey());
                if (token.getUserKey()!=null && !token.getUserKey().equals("") && !token.getUserKey().equals("not found") ) {
                    ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByKey(token.getUserKey());
                    if (confluenceUser!= null ) {
                        tokenMap.put("user", confluenceUser.getName());
                        tokenMap.put("userDisplayName", confluenceUser.getFullName());
                    }
                }


                tokenMap.put("validUntil",   ( token.getValidUntil()==null ? "" : token.getValidUntil() ));

                // Usage fields are sent only while collecting usage details is switched on.
                if (tokenContainer.getCollectUsageDetails()) {
                    tokenMap.put("ip", token.getIp() == null ? "" : token.getIp() );
                    tokenMap.put("lastUsed", token.getLastUsed() == null ? "" : token.getLastUsed() );
                    tokenMap.put("counter", token.getCounter() );
                }

                arrayTokens.add(tokenMap);
            }
            position++;
        }

        // The "empty" status looks at the whole stored list, not the filtered one, and in that
        // case no tokens key is sent.
        if (tokenContainer.getTokens().isEmpty()) {
            response.put("status", "empty");
        } else {
            response.put("status", "ok");
            response.put("tokens", arrayTokens);
        }

        int total = (isSearch?searchTokens.size():tokens.size());
        // pages is total divided by maxResults, rounded up. For example, total 250 with maxResults
        // 100 gives 2, plus 1 for the remainder of 50, so 3.
        response.put("pages", (total/maxResults) + ((total%maxResults>0)?1:0)    );
        response.put("total", total);
        response.put("startAt", startAt);
        response.put("maxResults", maxResults);

        // Settings for the first page load are added only when initCall is true. The expiry
        // maximum comes from the system property and is sent as an empty string unless it is
        // numeric.
        if (initCall) {
            response.put("collectUsageDetails", tokenContainer.getCollectUsageDetails() );

            String systemExpiryDays = System.getProperty("atlassian.pats.max.tokens.expiry.days");
            response.put("atlassian.pats.max.tokens.expiry.days", (systemExpiryDays==null || systemExpiryDays.isEmpty() || !toolsHelper.isNumeric(systemExpiryDays))?"":systemExpiryDays );
            response.put("addAuditRecord", tokenContainer.getAddAuditRecord() );
            response.put("tokenAccessType", toolsHelper.getTokensAccessType() );
            response.put("config", toolsHelper.getTokensConfig() );
        }

        return Response.ok(response).build();
    }

    /**
     * Sets a new label, and limitTo if the request sends one, on each token matched by raw value
     * or id, then writes the container back. Because the call is refused while secure mode is on,
     * the request must carry the raw value in the token field.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/edit")
    public Response editToken(String jsonString, @Context HttpServletRequest request) throws JSONException {
        ConfluenceUser currentUser = toolsHelper.getAuthenticatedConfluenceUser();
        if (!toolsHelper.isConfluenceAdministrator() && currentUser == null)
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isConfluenceAdministrator() && !isModuleForUserIsEnabled())
            return toolsHelper.permissionViolation();

        if (toolsHelper.getTokenConfigurationSecureMode()) {
            return toolsHelper.permissionViolation();
        }
        JSONObject jsonObject = new JSONObject(jsonString);

        String stringToken = jsonObject.has("token") ? jsonObject.getString("token") : "";
        String id = jsonObject.has("id") ? jsonObject.getString("id") : "";

        if (toolsHelper.getTokenConfigurationSecureMode()) {
            if (!jsonObject.has("id") || jsonObject.getString("id").equals("")) {
                return toolsHelper.fieldRequired("id");
            }
        } else {
            if (!jsonObject.has("token") || jsonObject.getString("token").equals("")) {
                return toolsHelper.fieldRequired("token");
            }
        }

        // A missing or empty label is rejected before any stored data is read.
        if (!jsonObject.has("label") || jsonObject.getString("label").equals("")) {
            return toolsHelper.fieldRequired("label");
        }

        TokenContainer tokenContainer = toolsHelper.getSavedTokens();
        ArrayList<Token> newTokens = new ArrayList<Token>();

        for(Token token: tokenContainer.getTokens()){
            // Matching and ownership follow the same rules as deletion. Unmatched tokens are
            // copied over unchanged, and matched tokens are changed in place and added back.
            if (!token.getToken().equals(stringToken) && !toolsHelper.encrypt(token.getToken()).equals(id)) {
                newTokens.add(token);
            }else{
                if (!toolsHelper.isConfluenceAdministrator() && token.getAuthorKey() != null && !token.getAuthorKey().equals(currentUser.getKey().getStringValue())) {
                    return toolsHelper.permissionViolation();
                }
                if (!toolsHelper.isConfluenceAdministrator() && token.getUserKey() != null && !token.getUserKey().equals(currentUser.getKey().getStringValue())) {
                    return toolsHelper.permissionViolation();
                }
                boolean setLimitTo = false;
                String limitTo = "";

                if (jsonObject.has("limitTo")) {
                    limitTo = jsonObject.getString("limitTo");
                    // When the text contains a literal backslash followed by n, each such pair and
                    // each real newline becomes <br>. Text that holds only real newlines is left
                    // as it is.
                    if (!limitTo.equals("") && (limitTo.contains("\\n") || limitTo.contains("\\\\n")))
                        limitTo = limitTo.replaceAll("\\\\n","<br>").replaceAll("\\n","<br>");
                    setLimitTo = true;
                }

                // The audit record is written before the token is changed, so its Token attribute
                // describes the old values while newData describes the requested ones. In both,
                // breaks appear as " - ".
                String newData = "Name: "+jsonObject.getString("label")+", Limit to: " + limitTo.replace("<br>", " - ");
                addAuditRecord(token,"changed", request, "Changes", newData);
                // Without a limitTo field the stored limitTo stays as it was, while an empty
                // limitTo field clears it.
                if (setLimitTo) {
                    token.setLimitTo(limitTo);
                }
                token.setLabel(jsonObject.getString("label"));
                newTokens.add(token);
            }
        }
        tokenContainer.setTokens(newTokens);
        toolsHelper.saveTokens(tokenContainer);

        return Response.ok().build();
    }


    /**
     * One path serves three kinds of request. An administrator sending collectUsageDetails, or
     * else addAuditRecord, only switches that flag and returns. Any other body, including a
     * non-administrator's body carrying those flags, creates a new token. Creation requires a
     * label, binds the token to the caller or to an administrator's chosen user, generates a value
     * if none is sent, limits the lifetime and appends the token.
     */
    @ReadOnlyAccessAllowed
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/set")
    public Response setTokens(String jsonString, @Context HttpServletRequest request) throws JSONException {
        ConfluenceUser currentUser = toolsHelper.getAuthenticatedConfluenceUser();
        if (!toolsHelper.isConfluenceAdministrator() && currentUser == null)
            return toolsHelper.permissionViolation();

        if (!toolsHelper.isConfluenceAdministrator() && !isModuleForUserIsEnabled())
            return toolsHelper.permissionViolation();
        Map<String, Object> response = new HashMap<String, Object>();

        JSONObject jsonObject = new JSONObject(jsonString);

        if (jsonObject.has("collectUsageDetails") && toolsHelper.isConfluenceAdministrator()) {
            TokenContainer tokenContainer = toolsHelper.getSavedTokens();
            tokenContainer.setCollectUsageDetails(jsonObject.getBoolean("collectUsageDetails"));

            toolsHelper.saveTokens(tokenContainer);

            return Response.ok().build();
        } else if (jsonObject.has("addAuditRecord") && toolsHelper.isConfluenceAdministrator()) {
            TokenContainer tokenContainer = toolsHelper.getSavedTokens();
            tokenContainer.setAddAuditRecord(jsonObject.getBoolean("addAuditRecord"));

            toolsHelper.saveTokens(tokenContainer);

            return Response.ok().build();
        } else {
            String label = "";
            String userName = "";
            String stringToken = "";
            String daysUntilExpiry = "";
            String limitTo = "";

            // isNull is true for a missing key as well as for null, so a missing, null or empty
            // label is rejected.
            if (!jsonObject.isNull("label") && !jsonObject.getString("label").equals("")) {
                label = jsonObject.getString("label");
            } else {
                return toolsHelper.fieldRequired("label");
            }

            // A non-administrator can only create tokens bound to themselves; any userName they
            // send is ignored.
            if (!toolsHelper.isConfluenceAdministrator()) {
                userName = currentUser.getName();
            } else {
                if (!jsonObject.isNull("userName")) {
                    userName = jsonObject.getString("userName");
                }
            }

            if (!jsonObject.isNull("limitTo")) {
                limitTo = jsonObject.getString("limitTo");
            }

            if (!jsonObject.isNull("daysUntilExpiry")) {
                // Reading with get and concatenating turns both the number 30 and the string "30"
                // into the text "30".
                daysUntilExpiry = jsonObject.get("daysUntilExpiry") + "";
            }

            if (!jsonObject.isNull("token")) {
                stringToken = jsonObject.getString("token");
            }

            if (stringToken.equals("")) {
                stringToken = generateToken();
            }

            if (!limitTo.equals("") && (limitTo.contains("\\n") || limitTo.contains("\\\\n")))
                limitTo = limitTo.replaceAll("\\\\n","<br>").replaceAll("\\n","<br>");

            String userKey = "";
            // An empty user name leaves the token unbound with an empty key. A name that does not
            // resolve fails the request with a 500 and a message, before anything is stored.
            if (userName.equals("")) {
                userKey = "";
            } else {
                ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByName(userName);
                if (confluenceUser == null) {
                    response.put("message", "User '" + userName + "' does not exist");
                    return Response.serverError().entity(response).build();
                }

                userKey = confluenceUser.getKey().getStringValue();
            }

            if (log.isDebugEnabled()) {
                log.debug("\n\n\nuserKey " + userKey);
                log.debug("userName " + userName);
                log.debug("authorKey " + currentUser.getKey().getStringValue());
                log.debug("daysUntilExpiry " + daysUntilExpiry);
                log.debug("limitTo " + limitTo);
            }

            TokenContainer tokenContainer = toolsHelper.getSavedTokens();
            ArrayList<Token> tokens = tokenContainer.getTokens();
            Date date = null;

            // clamp the requested lifetime to the system-wide maximum, if one is configured
            String systemExpiryDays = System.getProperty("atlassian.pats.max.tokens.expiry.days");
            // Only when the system property holds a number is the lifetime forced into the range
            // from 1 to that maximum. A missing or non-numeric request counts as 0 and becomes 1
            // day, and, for example, 400 against a maximum of 365 becomes 365.
            if (systemExpiryDays!=null && !systemExpiryDays.isEmpty() && toolsHelper.isNumeric(systemExpiryDays)) {
                    int requestedDays = 0;
                    if (toolsHelper.isNumeric(daysUntilExpiry)) {
                        requestedDays = Integer.parseInt(daysUntilExpiry);
                    }
                    if (requestedDays < 1) {
                        daysUntilExpiry = "1";
                    }else if (requestedDays > Integer.parseInt(systemExpiryDays)) {
                        daysUntilExpiry = systemExpiryDays;
                    }
            }


            // validUntil is the current time plus that many days. A non-numeric value, which can
            // only remain when no system maximum is set, leaves date null and the token without an
            // expiry.
            if (toolsHelper.isNumeric(daysUntilExpiry)) {
                Calendar now = Calendar.getInstance();
                now.add(Calendar.DATE, Integer.parseInt(daysUntilExpiry));
                date = now.getTime();
            }

            response.put("label", label);
            response.put("userName", userName);
            response.put("userKey", userKey);
            response.put("token", stringToken);
            // The daysUntilExpiry key carries the computed date, or null, not the day count that
            // was sent.
            response.put("daysUntilExpiry", date);
            response.put("limitTo", limitTo);

            // The caller's key is passed together with the resolved user name and key, and the new
            // token is appended to the loaded list.
            Token token = new Token(label, currentUser.getKey().getStringValue(), userName, userKey, stringToken, date, limitTo);
            tokens.add(token);
            tokenContainer.setTokens(tokens);

            toolsHelper.saveTokens(tokenContainer);

            // The audit record is written only after the container has been saved.
            addAuditRecord(token,"added", request, "Token","");

            return Response.ok(response).build();
        }
    }



    /**
     * Builds a one-line description of the token and passes it to the helper's audit method with
     * one changed-value entry. For "added", the description is the new value and the old value is
     * empty. For "changed", the old value is empty and the new value is the given data. For any
     * other action, such as "deleted", the description is the old value and the given data is the
     * new value. Only "changed" also attaches the description as a Token attribute.
     */
    private void addAuditRecord(Token token, String action, HttpServletRequest request, String changeValueName, String changeValueData) {
        // The raw value is left out in secure mode. Breaks in limitTo appear as " - ", and a
        // missing validUntil appears as "Indefinitely".
        String tokenDetails  = "Name: "+token.getLabel()+(toolsHelper.getTokenConfigurationSecureMode() ? "" : ", Token: " + token.getToken() )+ ", User: " + getUserDisplayName(token) + (token.getLimitTo().isEmpty()?"":", Limit to: " + token.getLimitTo().replace("<br>", " - ")) + ", Valid until: " + (token.getValidUntil()!=null?token.getValidUntil():"Indefinitely");

        List<Map<String, String>> changedValueList = new ArrayList<>();
        Map<String, String> changedValue = new HashMap<>();
        changedValue.put("name",      changeValueName);
        changedValue.put("oldValue",  (action.equalsIgnoreCase("added") || action.equalsIgnoreCase("changed")) ? "" : tokenDetails);
        changedValue.put("newValue",  (action.equalsIgnoreCase("added") ? tokenDetails : changeValueData) );

        changedValueList.add(changedValue);

        AffectedObject targetAffected = AffectedObject.builder()
                .name(token.getLabel())
                .objectType("REST API Token")
                .build();

        // The acting user's profile supplies the user object that is passed to the helper as the
        // record's affected object.
        UserProfile currentUserProfile = toolsHelper.getCurrentUserProfile();
        String objectType = toolsHelper.getUntransformedRawText("audit.logging.affected.object.user");

        AffectedObject targetAffectedUser = AffectedObject.builder().name(currentUserProfile.getUsername()).objectType(objectType).build();
        Set<AffectedObject> associatedObjects = new HashSet<>();
        associatedObjects.add(targetAffectedUser);
        associatedObjects.add(targetAffected);

        toolsHelper.addAuditRecord("Token \"" + token.getLabel() + "\" was " + action,
                toolsHelper.getUntransformedRawText("audit.logging.category.auth"),
                targetAffectedUser,
                changedValueList,
                action.equalsIgnoreCase("changed")?new AuditAttribute("Token",tokenDetails):null
        );
    }

    /**
     * Produces a 54-character string of letters and digits drawn from a SecureRandom. The zero
     * range bounds leave the choice of character range to the library.
     */
    private String generateToken() {
        int length = 54;
        boolean useLetters = true;
        boolean useNumbers = true;
        return  RandomStringUtils.random(length, 0, 0, useLetters, useNumbers, null, new SecureRandom());
    }

    /**
     * Shows the bound user as full name with the login name in brackets, adding " (Inactive)" for
     * a deactivated user. It falls back to the raw key when no user is found, and returns "any
     * user" when the key is empty.
     */
    private String getUserDisplayName(Token token) {
        String displayName = token.getUserKey();
        if (token.getUserKey()!=null && !token.getUserKey().equals("") && !token.getUserKey().equals("not found") ) {
            ConfluenceUser confluenceUser = toolsHelper.getConfluenceUserByKey(token.getUserKey());
            if (confluenceUser != null )
                displayName = confluenceUser.getFullName() + " ["+confluenceUser.getName()+"]" + (!toolsHelper.userIsDeactivated(confluenceUser.getName()) ?"":" (Inactive)");
        }
        return displayName.isEmpty()?"any user":displayName;
    }
}
