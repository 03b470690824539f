/*
 * Drives the group endpoints over HTTP as admin, user and siteadmin on the default seed, checking
 * which names each call adds, removes or skips. Each test creates its own team group, and the
 * groups it leaves behind stay in the host that the class shares. members() flattens a group's
 * users into one space-separated string of names, in reply order, so an assertion can compare
 * whole lists.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Model;

/** Groups and their members, and which groups only system administrators may touch. */
class GroupsTest extends HostTestBase {

    /**
     * Reads as admin so that permissions hide no members; an empty group gives an empty string
     * after trim.
     */
    private static String members(String group) {
        StringBuilder names = new StringBuilder();
        get(REST + "/group/getUsers/" + group, "admin").json().getJSONArray("users")
                .forEach(u -> names.append(((JSONObject) u).getString("name")).append(' '));
        return names.toString().trim();
    }

    @Test
    void groupsAreListedAddedAndRemoved() {
        license();
        // confluence-users already exists, so it is reported as skipped rather than added again.
        JSONObject added = post(REST + "/group/addGroups", "admin", "{\"groups\":[\"team-a\",\"confluence-users\"]}").json();
        assertEquals("[\"team-a\"]", added.getJSONArray("groupsAdded").toString());
        assertEquals("[\"confluence-users\"]", added.getJSONArray("groupsSkipped").toString());
        assertTrue(get(REST + "/group/getGroups", "user").json().getJSONArray("groups").toList().contains("team-a"));

        // confluence-administrators is skipped even for admin, so that group stays.
        JSONObject removed = post(REST + "/group/removeGroups", "admin", "{\"groups\":[\"team-a\",\"confluence-administrators\"]}").json();
        assertEquals("[\"team-a\"]", removed.getJSONArray("groupsRemoved").toString());
        assertEquals("[\"confluence-administrators\"]", removed.getJSONArray("groupsSkipped").toString());
        String groups = get(REST + "/group/getGroups", "admin").body();
        assertTrue(groups.contains("\"confluence-administrators\"") && !groups.contains("team-a"));
    }

    @Test
    void membersAreListedAddedAndRemoved() {
        license();
        post(REST + "/group/addGroups", "admin", "{\"groups\":[\"team-m\"]}");
        // nobody is reported as not existing, while user and former are both added; the member
        // list then reads former before user, not in the order they were added.
        JSONObject added = post(REST + "/group/addUsers/team-m", "admin", "{\"users\":[\"user\",\"former\",\"nobody\"]}").json();
        assertEquals("[\"user\",\"former\"]", added.getJSONArray("usersAdded").toString());
        assertEquals("[\"nobody\"]", added.getJSONArray("usersNotExist").toString());
        assertEquals("former user", members("team-m"));

        JSONObject preview = get(REST + "/group/preview?groupName=confluence-users&userSearchFilter=ordinary&activeFilter=true", "admin").json();
        assertEquals(1, preview.getInt("total"));
        assertEquals("user", preview.getJSONArray("users").getJSONObject(0).getString("name"));
        // With activeFilter false, team-m's total is 1 of its two members; deleteInactiveUsers
        // later leaves only user, so former is the inactive member counted here.
        assertEquals(1, get(REST + "/group/preview?groupName=team-m&userSearchFilter=&activeFilter=false", "admin").json().getInt("total"));
        // With no group and empty filters, the total equals the number of users in the host's
        // model.
        assertEquals(host.component(Model.class).users.size(), get(REST + "/group/preview?userSearchFilter=&activeFilter=", "admin").json().getInt("total"));
        // A non-administrator is refused extended details.
        assertEquals("permission violation", get(REST + "/group/getUsers/team-m?showExtendedDetails=true", "user").json().getString("message"));

        assertEquals(200, delete(REST + "/group/deleteInactiveUsers?groupName=team-m", "admin").status());
        assertEquals("user", members("team-m"));
        // admin isn't in team-m, so it is listed under usersNotInGroup while user is still
        // removed.
        JSONObject removed = post(REST + "/group/removeUsers/team-m", "admin", "{\"users\":[\"user\",\"admin\"]}").json();
        assertEquals("[\"user\"]", removed.getJSONArray("usersRemoved").toString());
        assertEquals("[\"admin\"]", removed.getJSONArray("usersNotInGroup").toString());
        assertEquals("", members("team-m"));
    }

    @Test
    void onlySystemAdministratorsTouchAdministratorGroups() {
        license();
        // siteadmin is refused member changes in both administrator groups.
        assertEquals("permission violation", post(REST + "/group/addUsers/confluence-administrators", "siteadmin", "{\"users\":[\"user\"]}").json().getString("message"));
        assertEquals("permission violation", post(REST + "/group/removeUsers/system-administrators", "siteadmin", "{\"users\":[\"sysadmin\"]}").json().getString("message"));
        post(REST + "/group/addGroups", "admin", "{\"groups\":[\"team-s\"]}");
        // Removal is decided per group: team-s goes, both administrator groups are skipped, and
        // their members stay.
        JSONObject removed = post(REST + "/group/removeGroups", "siteadmin", "{\"groups\":[\"system-administrators\",\"confluence-administrators\",\"team-s\"]}").json();
        assertEquals("[\"team-s\"]", removed.getJSONArray("groupsRemoved").toString());
        assertEquals("[\"system-administrators\",\"confluence-administrators\"]", removed.getJSONArray("groupsSkipped").toString());
        String groups = get(REST + "/group/getGroups", "admin").body();
        assertTrue(groups.contains("\"confluence-administrators\"") && groups.contains("\"system-administrators\"") && !groups.contains("team-s"));
        assertTrue(members("confluence-administrators").contains("admin"));
        assertEquals("sysadmin", members("system-administrators"));
    }
}
