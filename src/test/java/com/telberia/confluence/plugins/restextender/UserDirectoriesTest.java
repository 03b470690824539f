/*
 * Walks one directory through listing, details and synchronisation as siteadmin and admin.
 * siteadmin may list and synchronise but not read details; admin may do all three. A background
 * full synchronisation is polled through its status endpoint, and an id without a directory gives
 * distinct messages per endpoint.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The user directories, their details and synchronisation. */
class UserDirectoriesTest extends HostTestBase {

    @Test
    void directoriesAreListedDetailedAndSynchronised() throws Exception {
        license();
        JSONObject directory = get(REST + "/userDirectories/all", "siteadmin").json().getJSONArray("userDirectories").getJSONObject(0);
        assertEquals(1, directory.getLong("id"));
        assertTrue(directory.isNull("lastSyncStatusKey"));
        // siteadmin is refused the details although it may list; for id 7 admin gets "not active".
        assertEquals("permission violation", get(REST + "/userDirectories/1/details", "siteadmin").json().getString("message"));
        assertEquals("directory '7' is not active", get(REST + "/userDirectories/7/details", "admin").json().getString("message"));

        assertEquals("directory '1' has been synchronized", post(REST + "/userDirectories/1/synchronize", "siteadmin", "").json().getString("message"));
        directory = get(REST + "/userDirectories/all", "admin").json().getJSONArray("userDirectories").getJSONObject(0);
        assertEquals("directory.caching.sync.completed.incremental", directory.getString("lastSyncStatusKey"));

        // The loop polls up to 50 times at 100 ms and ends quietly on timeout, leaving the "full"
        // assertion to fail.
        assertEquals("success", post(REST + "/userDirectories/1/synchronize?fullSynchronisation=true&runInBackground=true", "admin", "").json().getString("status"));
        for (int i = 0; i < 50 && !"synchronized".equals(post(REST + "/userDirectories/1/synchronize/status", "admin", "").json().getString("status")); i++) {
            Thread.sleep(100);
        }
        JSONObject details = get(REST + "/userDirectories/1/details?preview=true", "admin").json();
        assertEquals("full", details.getString("lastSyncStatusKey"));
        assertEquals("Confluence Internal Directory", details.getString("name"));

        // The status endpoint answers an unknown directory with 500 and a "not found" message.
        Reply missing = post(REST + "/userDirectories/7/synchronize/status", "admin", "");
        assertEquals(500, missing.status());
        assertEquals("directory '7' not found", missing.json().getString("message"));
        assertEquals("directory '7' not found", post(REST + "/userDirectories/7/synchronize", "admin", "").json().getString("message"));
    }
}
