package com.telberia.confluence.plugins.restextender.loggingAndProfiling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telberia.confluence.plugins.restextender.HostTestBase;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Log levels per package (job 51). Known limit: the definition list is stored through the code's
 * own encrypt, which answers "" here, so it never reads back: /definition lists nothing and
 * /remove finds no entry to restore from.
 */
class LogLevelsTest extends HostTestBase {
    private static final String LOGGING = REST + "/logging";

    /**
     * Answers Logback's own level for the logger, or null while it inherits one.
     */
    private static Level level(String name) {
        return ((Logger) LoggerFactory.getLogger(name)).getLevel();
    }

    @Test
    void changeSetsTheLevelInLogback() {
        license();
        // All whitespace is stripped from the package name, so " com.example. levels " becomes
        // "com.example.levels".
        Reply changed = post(LOGGING + "/change", "admin", "{\"packageName\":\" com.example. levels \",\"loggingLevel\":\"DEBUG\",\"actualLevel\":\"WARN\"}");
        assertEquals(200, changed.status());
        assertEquals(Level.DEBUG, level("com.example.levels"));
        assertEquals(0, get(LOGGING + "/definition", "admin").json().getJSONArray("results").length());

        // encryption limit: the stored entry is not found, so the level is not put back
        Reply removed = call(client(), "DELETE", LOGGING + "/remove", "admin", "{\"packageName\":\"com.example.levels\",\"loggingLevel\":\"DEBUG\"}", "application/json");
        assertEquals(200, removed.status());
        assertEquals(Level.DEBUG, level("com.example.levels"));
        ((Logger) LoggerFactory.getLogger("com.example.levels")).setLevel(null);
    }

    @Test
    void onlyLicensedSystemAdministratorsChangeAndBadInputIsIgnoredOrRefused() {
        String body = "{\"packageName\":\"com.example.guarded\",\"loggingLevel\":\"ERROR\",\"actualLevel\":\"\"}";
        // The licence is checked before the caller's permission.
        assertEquals("license is not valid", post(LOGGING + "/change", "admin", body).json().getString("message"));
        license();
        assertEquals("permission violation", post(LOGGING + "/change", "user", body).json().getString("message"));
        // An unknown level name is still answered with 200, but it sets nothing.
        assertEquals(200, post(LOGGING + "/change", "admin", body.replace("ERROR", "LOUD")).status());
        assertNull(level("com.example.guarded"));
        // A blank package name on remove is refused with 500 rather than ignored.
        assertEquals(500, call(client(), "DELETE", LOGGING + "/remove", "admin", "{\"packageName\":\" \",\"loggingLevel\":\"ERROR\"}", "application/json").status());
    }
}
