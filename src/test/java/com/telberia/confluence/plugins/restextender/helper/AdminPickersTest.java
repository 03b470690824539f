/*
 * Exercises the idHelper picker endpoints for users, groups, spaces, user directories and tokens
 * through HTTP GETs as admin, checking each search result against data read from the Model
 * component. A second test checks that the pickers answer with a license error before license() is
 * called, and with a permission error for a non-administrator after it.
 */
package com.telberia.confluence.plugins.restextender.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telberia.confluence.plugins.restextender.HostTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Model;

/** Admin pickers (job 52); spaces and groups come through the code's fallback, as the stand-in has no JPQL. */
class AdminPickersTest extends HostTestBase {
    /**
     * Every picker path is built as PICK + "/<kind>/all", with an optional search query parameter.
     */
    private static final String PICK = REST + "/idHelper";

    @Test
    void eachPickerFindsWhatItSearches() {
        license();
        // The search "ordin" matches a single user, so total is 1 and the only result is "user";
        // the next call shows that a search text containing an at sign still finds ctadmin as the
        // first result.
        JSONObject users = get(PICK + "/users/all?search=ordin", "admin").json();
        assertEquals(1, users.getInt("total"));
        assertEquals("user", users.getJSONArray("result").getJSONObject(0).getString("username"));
        assertEquals("ctadmin", get(PICK + "/users/all?search=ctadmin@example", "admin").json()
                .getJSONArray("result").getJSONObject(0).getString("username"));

        // The group search ignores case: CONFLUENCE-ADMIN finds confluence-administrators, and
        // results is an object keyed by group name whose value is that same name.
        assertEquals("{\"confluence-administrators\":\"confluence-administrators\"}",
                get(PICK + "/group/all?search=CONFLUENCE-ADMIN", "admin").json().getJSONObject("results").toString());
        // With no search text every group is returned, so the count must equal the size of the
        // Model's groups.
        assertEquals(host.component(Model.class).groups.size(), get(PICK + "/group/all", "admin").json().getJSONObject("results").length());

        long spaceId = host.component(Model.class).space("DS").getId();
        // A space result maps the space name to "<id> | <key>"; the second search shows that text
        // absent from both name and key, here "try the plug-in", still finds the same space.
        String space = "{\"Demonstration Space\":\"" + spaceId + " | DS\"}";
        assertEquals(space, get(PICK + "/space/all?search=demonstr", "admin").json().getJSONObject("results").toString());
        assertEquals(space, get(PICK + "/space/all?search=try%20the%20plug-in", "admin").json().getJSONObject("results").toString());
        assertEquals(0, get(PICK + "/space/all?search=nowhere", "admin").json().getJSONObject("results").length());

        // Directories come back twice: results maps the directory name to its id as a string, and
        // an array named after the search term ("internal") holds the matching ids.
        JSONObject directories = get(PICK + "/userDirectories/all?search=internal", "admin").json();
        String id = Long.toString(Model.INTERNAL_DIRECTORY_ID);
        assertEquals(id, directories.getJSONObject("results").getString("Confluence Internal Directory"));
        assertEquals(new JSONArray().put(id).toString(), directories.getJSONArray("internal").toString());
        // With no search text the directory picker answers an empty results object, unlike the
        // group picker.
        assertEquals(0, get(PICK + "/userDirectories/all", "admin").json().getJSONObject("results").length());

        // encryption limit: saved tokens do not read back, so the token picker finds none
        post(REST + "/tokenTools/set", "admin", "{\"label\":\"picked\"}");
        assertEquals(0, get(PICK + "/token/all?search=pick", "admin").json().getJSONObject("results").length());
    }

    @Test
    void pickersAreForLicensedAdministrators() {
        // Before license() is called even admin is refused for the license; after it, the ordinary
        // user is refused for permission.
        assertEquals("license is not valid", get(PICK + "/group/all", "admin").json().getString("message"));
        license();
        assertEquals("permission violation", get(PICK + "/users/all", "user").json().getString("message"));
    }
}
