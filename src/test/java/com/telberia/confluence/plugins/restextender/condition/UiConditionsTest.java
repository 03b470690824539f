/*
 * Checks which web items and web resources the host's root page renders for each kind of user, by
 * fetching GET / and searching the returned HTML for an item id or a resource marker. The class
 * starts its host with its own seed rather than the shared one, so the users, groups and space
 * permissions below are the only ones these tests depend on. Licensed behaviour is switched on by
 * calling license(), and the switch-back test sends all of its calls through one HttpClient so
 * they belong to one session.
 */
package com.telberia.confluence.plugins.restextender.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telberia.confluence.plugins.restextender.HostTestBase;

import java.net.http.HttpClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Model;

/** The web conditions, through the host's page GET /. */
class UiConditionsTest extends HostTestBase {
    /**
     * Of the two names in the "@@@"-joined notifyWatchers setting, only "editors" is a seeded
     * group, and keeper is its only member. Only KEPT grants keeper SETSPACEPERMISSIONS; OTHER
     * grants nothing beyond VIEWSPACE.
     */
    private static final String SEED = """
            {"groups": ["confluence-administrators", "confluence-users", "editors"],
             "users": [
               {"name": "admin", "password": "admin", "groups": ["confluence-administrators", "confluence-users"]},
               {"name": "user", "password": "user", "groups": ["confluence-users"]},
               {"name": "keeper", "fullName": "Space Keeper", "password": "keeper", "groups": ["confluence-users", "editors"]}],
             "globalPermissions": [{"type": "ADMINISTRATECONFLUENCE", "group": "confluence-administrators"}],
             "pluginSettings": {"com.telberia.confluence.plugins.restextender.notifyWatchers.groups": "nobody@@@editors"},
             "spaces": [
               {"key": "KEPT", "permissions": [{"type": "VIEWSPACE", "group": "confluence-users"}, {"type": "SETSPACEPERMISSIONS", "user": "keeper"}]},
               {"key": "OTHER", "permissions": [{"type": "VIEWSPACE", "group": "confluence-users"}]}]}
            """;

    /** After the base class's start, this class runs on a host with its own seed. */
    @BeforeAll
    static void startWithOwnSeed() throws Exception {
        startHost(SEED);
    }

    /**
     * The query is appended straight after "/", so callers pass "" or a string that starts with
     * "?". A null user makes an anonymous request.
     */
    private static String page(String query, String user) {
        return get("/" + query, user).body();
    }

    /**
     * Reads the id the host assigned to the space from its Model component, so the test never
     * hard-codes an id.
     */
    private static long spaceId(String key) {
        return host.component(Model.class).space(key).getId();
    }

    @Test
    void spaceToolsItemOnlyForAdministratorsOfThatSpace() {
        // The expected text includes the link with the same space id, so a match proves the item
        // points at the space that was asked for.
        String item = "id=\"extender-content-options-wi\"><a href=\"/plugins/servlet/extender/content-options?spaceId=" + spaceId("KEPT") + "\"";
        assertTrue(page("?spaceid=" + spaceId("KEPT"), "keeper").contains(item));
        assertTrue(page("?spaceid=" + spaceId("KEPT"), "admin").contains(item));
        // Negative checks search for the bare id, so any rendering of the item fails them. user
        // has no SETSPACEPERMISSIONS on KEPT, and keeper has none on OTHER.
        assertFalse(page("?spaceid=" + spaceId("KEPT"), "user").contains("extender-content-options-wi"));
        assertFalse(page("?spaceid=" + spaceId("OTHER"), "keeper").contains("extender-content-options-wi"));
        // A space id that is not a number yields no item, even for a site administrator.
        assertFalse(page("?spaceid=12a", "admin").contains("extender-content-options-wi"));
    }

    @Test
    void notifyWatchersResourceForMembersOfTheStoredGroupsWithALicence() {
        String resource = "<!-- web resource extender-notify-watchers -->";
        // Without a licence, even keeper, a member of the stored group, gets no resource.
        assertFalse(page("", "keeper").contains(resource));
        license();
        assertTrue(page("", "keeper").contains(resource));
        // user is not in "editors", and the null user is anonymous, so neither gets the resource.
        assertFalse(page("", "user").contains(resource));
        assertFalse(page("", null).contains(resource));
    }

    @Test
    void switchBackResourceWhileTheSessionHoldsTheUserSwitchedFrom() {
        String resource = "<!-- web resource extender-switch-back -->";
        license();
        // Every call below that passes this client shares one session; the call made with get()
        // does not.
        HttpClient session = client();
        assertFalse(call(session, "GET", "/", "admin", null, null).body().contains(resource));
        // The switch request names its target by the user's key string, not by the user name.
        String keeper = host.component(Model.class).user("keeper").getKey().getStringValue();
        assertEquals(200, call(session, "POST", REST + "/session/validate", "admin", "{\"toUser\":\"" + keeper + "\"}", "application/json").status());
        // No user is sent here, so the page reflects the identity the session switched to, and the
        // resource appears.
        assertTrue(call(session, "GET", "/", null, null, null).body().contains(resource));
        // A direct request as keeper, outside the switched session, gets no resource; it depends
        // on the session remembering the user it switched from.
        assertFalse(get("/", "keeper").body().contains(resource));
        // Ending the switch through the same session removes the resource again on the next page.
        assertEquals(200, call(session, "POST", REST + "/session/back", null, null, null).status());
        assertFalse(call(session, "GET", "/", null, null, null).body().contains(resource));
    }
}
