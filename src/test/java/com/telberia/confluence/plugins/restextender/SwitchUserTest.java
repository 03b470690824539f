/*
 * Checks the session endpoints that let an administrator act as another user and go back, and the
 * flags describing the signed-in user. The switch test keeps one HttpClient for its whole run and
 * later calls on it pass no user name, so what they see depends on the switch made through
 * validate. validate expects a user key, which key() looks up through getUserDetails as admin.
 * Refusals are told apart by their message texts, and the flag test runs without license().
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Model;

/** Switching to another user and back, and the signed-in user's admin flags. */
class SwitchUserTest extends HostTestBase {

    /**
     * The key of the named user, as toUser in a validate body expects it.
     */
    private static String key(String user) {
        return get(REST + "/user/getUserDetails/" + user, "admin").json().getString("key");
    }

    private static Reply validate(String caller, String toUser) {
        return post(REST + "/session/validate", caller, "{\"toUser\":\"" + toUser + "\"}");
    }

    @Test
    void administratorSwitchesToAUserAndBack() {
        license();
        HttpClient session = client();
        // One HttpClient for the whole switch-and-back sequence; later calls pass no user name, so
        // their identity comes from this session.
        Reply switched = call(session, "POST", REST + "/session/validate", "admin", "{\"toUser\":\"" + key("user") + "\"}", "application/json");
        assertFalse(switched.json().getBoolean("isAdministrator"));
        // The switch leaves an audit record whose affected name and exact summary are both
        // checked.
        assertTrue(host.component(Model.class).auditRecords.stream().anyMatch(r -> "user".equals(r.affectedName())
                && r.summary().equals("User 'Administrator (admin)' switched to user 'Ordinary User (user)' (via Extender for Confluence -> Switch User)")));

        JSONObject who = call(session, "GET", REST + "/session/get", null, null, null).json();
        assertEquals("Administrator (admin)", who.getString("user"));
        assertEquals("Ordinary User (user)", who.getString("currentUser"));
        assertFalse(call(session, "GET", REST + "/session/currentUser", null, null, null).json().getBoolean("isConfluenceAdministrator"));

        assertEquals(200, call(session, "POST", REST + "/session/back", null, null, null).status());
        who = call(session, "GET", REST + "/session/get", null, null, null).json();
        // After going back the "user" field is empty and the current user is admin again; a second
        // back on the same session answers 500.
        assertEquals("", who.getString("user"));
        assertEquals("Administrator (admin)", who.getString("currentUser"));
        assertEquals(500, call(session, "POST", REST + "/session/back", null, null, null).status());
    }

    @Test
    void switchingIsRefusedToYourselfUnknownUsersAndHigherLevels() {
        license();
        assertEquals("It's You ... please choose another Confluence user.", validate("admin", key("admin")).json().getString("message"));
        assertEquals("User 'nokey' not exist.", validate("admin", "nokey").json().getString("message"));
        // siteadmin may not switch to sysadmin, but switching to an ordinary user answers with the
        // isSystemAdministrator flag.
        assertEquals("You cannot switch to a user with a higher permission level than your own.",
                validate("siteadmin", key("sysadmin")).json().getString("message"));
        assertEquals("field 'toUser' is required", post(REST + "/session/validate", "admin", "{}").json().getString("message"));
        assertTrue(validate("siteadmin", key("user")).json().has("isSystemAdministrator"));
    }

    @Test
    void currentUserFlagsAreAnsweredWithoutLicence() {
        // No license() here; with spaceKey=DS, siteadmin is a Confluence administrator but neither
        // system administrator nor a space administrator of DS, while admin is a space
        // administrator there.
        JSONObject own = get(REST + "/session/currentUser?spaceKey=DS", "siteadmin").json();
        assertTrue(own.getBoolean("isConfluenceAdministrator"));
        assertFalse(own.getBoolean("isSystemConfluenceAdministrator"));
        assertFalse(own.getBoolean("isSpaceAdministrator"));
        assertTrue(get(REST + "/session/currentUser?spaceKey=DS", "admin").json().getBoolean("isSpaceAdministrator"));

        // userName asks about another user: siteadmin gets sysadmin's flags plus isCurrentUser
        // fields about itself, while for an ordinary user the flags come back false and no
        // isCurrentUser fields are added.
        JSONObject other = get(REST + "/session/currentUser?userName=sysadmin", "siteadmin").json();
        assertTrue(other.getBoolean("isSystemConfluenceAdministrator"));
        assertFalse(other.getBoolean("isCurrentUserSystemConfluenceAdministrator"));
        JSONObject ignored = get(REST + "/session/currentUser?userName=sysadmin", "user").json();
        assertFalse(ignored.getBoolean("isSystemConfluenceAdministrator"));
        assertFalse(ignored.has("isCurrentUserConfluenceAdministrator"));
    }
}
