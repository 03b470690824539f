/*
 * Checks start-up, the licence type endpoint, the API switch configuration and per-user view state
 * through HTTP calls on the host. The first test restarts the host itself and watches the log of
 * LoggingAndProfilingUpdateInitializer to see the lifecycle callbacks fire. The other tests rely
 * on the base class resetting the licence, the Data Center flag and the access mode after each
 * test, so what one test changes does not reach the next.
 */
package com.telberia.confluence.plugins.restextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import com.telberia.confluence.plugins.restextender.loggingAndProfiling.LoggingAndProfilingUpdateInitializer;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import standin.NoLicense;

/** The plug-in's start, licence type, API switches and per-user view state. */
class FoundationTest extends HostTestBase {

    @Test
    void startServesRestRunsUpgradeTaskAndLifecycleListener() throws Exception {
        // Collects that class's log events in memory at DEBUG. The finally block detaches the
        // appender and sets the level back to null, so the logger inherits its level again.
        Logger listenerLog = (Logger) LoggerFactory.getLogger(LoggingAndProfilingUpdateInitializer.class);
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        listenerLog.addAppender(events);
        listenerLog.setLevel(Level.DEBUG);
        try {
            // The host is stopped and the list cleared before the new start, so only events from
            // this start count.
            stopHost();
            events.list.clear();
            startHost(null);
            assertEquals(200, get(REST + "/license/type", "user").status());
            // The global setting bandanaMigration reads true right after start, which shows the
            // upgrade task ran.
            assertEquals("true", host.component(PluginSettingsFactory.class).createGlobalSettings()
                    .get("com.telberia.confluence.plugins.restextender.bandanaMigration"));
            assertTrue(events.list.stream().anyMatch(e -> e.getMessage().contains("APP onAppStart")));
            assertFalse(events.list.stream().anyMatch(e -> e.getMessage().contains("APP onAppShutdown")));

            // host.stop() is called rather than stopHost(), so host keeps its value until the
            // startHost in finally replaces it.
            host.stop();
            assertTrue(events.list.stream().anyMatch(e -> e.getMessage().contains("APP onAppShutdown")));
        } finally {
            listenerLog.detachAppender(events);
            listenerLog.setLevel(null);
            startHost(null);
        }
    }

    @Test
    void licenceTypeAnswersTheHostsDataCenterLicence() {
        assertEquals("{\"isDataCenter\":false}", get(REST + "/license/type", "admin").body());
        // The Data Center flag is read on each call, so changing it in the host changes the next
        // reply, here for a plain user.
        host.component(NoLicense.class).setDataCenterForTestOnly(true);
        assertTrue(get(REST + "/license/type", "user").json().getBoolean("isDataCenter"));
    }

    @Test
    void apiSwitchesAreSetAndReadByAdministratorsBehindTheLicence() {
        Reply unlicensed = get(REST + "/configuration/get", "admin");
        // Without a licence, the read fails with HTTP 500 and a message body.
        assertEquals(500, unlicensed.status());
        assertEquals("license is not valid", unlicensed.json().getString("message"));

        license();
        assertEquals("done", post(REST + "/configuration/set/api/replaceAll/true", "admin", null).json().getString("status"));
        post(REST + "/configuration/set/api/global.search/true", "admin", null);
        // An unknown switch name is posted too; the read below lists only replaceAll under api,
        // and global.search shows up in the configuration object under its prefixed key.
        post(REST + "/configuration/set/api/noSuchSwitch/true", "admin", null);

        JSONObject configuration = get(REST + "/configuration/get", "admin").json();
        assertEquals("[\"replaceAll\"]", configuration.getJSONArray("api").toString());
        assertEquals("true", configuration.getJSONArray("configuration").getJSONObject(0)
                .getString("com.telberia.confluence.plugins.restextender.configuration.global.search"));

        post(REST + "/configuration/set/api/replaceAll/false", "admin", null);
        // Setting replaceAll to false takes it out of api, leaving an empty array.
        assertEquals(0, get(REST + "/configuration/get", "admin").json().getJSONArray("api").length());
    }

    @Test
    void apiSwitchesRefuseNonAdministratorsAndReadOnlyMode() {
        license();
        // A non-administrator is refused on both the write and the read.
        assertEquals("permission violation", post(REST + "/configuration/set/api/replaceAll/true", "user", null).json().getString("message"));
        assertEquals("permission violation", get(REST + "/configuration/get", "user").json().getString("message"));

        host.component(AccessModeService.class).updateAccessMode(AccessMode.READ_ONLY);
        // Read-only mode refuses even the administrator's read, with a message of its own.
        assertEquals("READ_ONLY mode is enabled", get(REST + "/configuration/get", "admin").json().getString("message"));
    }

    @Test
    void viewStateIsKeptPerUserAndReadBackByTheDataProvider() {
        assertEquals("license is not valid", post(REST + "/breadcrumbs/state/hideAll", "user", null).json().getString("message"));
        license();

        assertEquals(200, post(REST + "/breadcrumbs/state/hideAll", "user", null).status());
        // HIDEALL also answers 200, and the state read back afterwards is still hideAll.
        assertEquals(200, post(REST + "/breadcrumbs/state/HIDEALL", "user", null).status());
        post(REST + "/contentView/compact/state/on", "user", null);
        post(REST + "/contentView/fullScreen/state/off", "user", null);

        JSONObject data = pageData("user");
        assertEquals("authenticatedUser", data.getString("breadcrumbs-user"));
        assertEquals("hideAll", data.getString("breadcrumbs-state"));
        assertEquals("on", data.getString("contentCompactView-state"));
        assertEquals("off", data.getString("contentFullScreenView-state"));
        // State is kept per user: admin never set breadcrumbs and reads an empty string.
        assertEquals("", pageData("admin").getString("breadcrumbs-state"));

        // contentCompactView and contentView/compact reach the same state, since the off written
        // here replaces the on written through the other path.
        post(REST + "/contentCompactView/state/off", "user", null);
        assertEquals("off", pageData("user").getString("contentCompactView-state"));

        // An anonymous call answers 200 but leaves user's stored state unchanged.
        assertEquals(200, post(REST + "/breadcrumbs/state/showAll", null, null).status());
        assertEquals("hideAll", pageData("user").getString("breadcrumbs-state"));
        assertFalse(pageData("user").getBoolean("isConfluenceAdministrator"));
    }
}
