/*
 * Tests the maintenance endpoints that switch read-only mode and the banner, which answer only on
 * a Data Center instance, and checks that read-only mode makes content-changing endpoints refuse
 * with READ_ONLY while the page body stays as it was. Each test calls license() first and switches
 * the host to Data Center through NoLicense.setDataCenterForTestOnly before the maintenance calls
 * that need it.
 */
package com.telberia.confluence.plugins.restextender.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.persistence.dao.PageDao;
import com.atlassian.confluence.spaces.persistence.dao.SpaceDao;

import com.telberia.confluence.plugins.restextender.HostTestBase;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.NoLicense;

/** Read-only mode and the maintenance banner, and what read-only mode refuses. */
class ReadOnlyModeTest extends HostTestBase {

    /**
     * The message every refused content change answers while read-only mode is on.
     */
    private static final String READ_ONLY = "READ_ONLY mode is enabled";

    @Test
    void readOnlyModeAndBannerAreSetAndReadOnDataCenterOnly() {
        license();
        // The ordinary user is refused for permission even though the instance is not yet a Data
        // Center, while admin gets the Data Center error with status 500.
        assertEquals("permission violation", get(REST + "/maintenance/status", "user").json().getString("message"));
        Reply notDataCenter = get(REST + "/maintenance/status", "admin");
        assertEquals(500, notDataCenter.status());
        assertEquals("The instance is not a Data Center", notDataCenter.json().getString("message"));

        host.component(NoLicense.class).setDataCenterForTestOnly(true);
        // A set body carrying only bannerMessageText, with no readOnlyMode, answers 500.
        assertEquals(500, post(REST + "/maintenance/set", "admin", "{\"bannerMessageText\":\"x\"}").status());
        JSONObject set = post(REST + "/maintenance/set", "admin", "{\"readOnlyMode\":true,\"bannerMessageOn\":false,\"bannerMessageText\":\"Back <soon>\"}").json();
        // The stored banner text is HTML-escaped once, so status answers Back &lt;soon&gt;, and
        // the confirmation message escapes that text again, giving &amp;lt; for each less-than
        // sign.
        assertEquals("Read-only mode set to 'ON', the banner set to 'ON' and its message is set to 'Back &amp;lt;soon&amp;gt;'", set.getString("message"));
        JSONObject status = get(REST + "/maintenance/status", "admin").json();
        assertTrue(status.getBoolean("readOnlyMode") && status.getBoolean("bannerMessageOn"));
        assertEquals("Back &lt;soon&gt;", status.getString("bannerMessageText"));

        // Sending false for both switches turns each off again, as the status read next shows.
        post(REST + "/maintenance/set", "admin", "{\"readOnlyMode\":false,\"bannerMessageOn\":false}");
        status = get(REST + "/maintenance/status", "admin").json();
        assertFalse(status.getBoolean("readOnlyMode") || status.getBoolean("bannerMessageOn"));
    }

    @Test
    void readOnlyModeRefusesContentChanges() {
        license();
        host.component(NoLicense.class).setDataCenterForTestOnly(true);
        post(REST + "/maintenance/set", "admin", "{\"readOnlyMode\":true}");
        // Edit Me in space CT is the page whose body is read before the refused calls and compared
        // after them.
        long page = host.component(PageDao.class).getPage(host.component(SpaceDao.class).getSpace("CT"), "Edit Me").getId();
        String body = host.component(PageDao.class).getPageById(page).getBodyAsString();

        assertEquals(READ_ONLY, post(REST + "/content/" + page + "/append", "admin", "{\"text\":\"x\"}").json().getString("message"));
        // movePage and changeCreator are refused even with an empty JSON body, so the read-only
        // answer comes before any check of the body's fields.
        assertEquals(READ_ONLY, post(REST + "/content/movePage", "admin", "{}").json().getString("message"));
        assertEquals(READ_ONLY, put(REST + "/content/changeCreator/contentId", "admin", "{}").json().getString("message"));
        assertEquals(body, host.component(PageDao.class).getPageById(page).getBodyAsString());
    }
}
