/*
 * Tests the tokenTools endpoints for API tokens: creating tokens as an administrator for a named
 * user or as a user for themselves, the fields and audit record a creation answers, the required
 * fields and secure mode on edit, the system maximum lifetime, and the admin-only configuration
 * calls. days turns the answered expiry instant into whole days from now, and audited looks for an
 * audit summary in the Model. Tests that set a bootstrap or system property remove it in a finally
 * block, so the other tests run without it.
 */
package com.telberia.confluence.plugins.restextender.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telberia.confluence.plugins.restextender.HostTestBase;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Model;

/**
 * API tokens (job 50). Known limit: the code's own encrypt/decrypt answer "" here, so the token
 * store it saves never reads back; lists are "empty" and edit/delete find nothing to change.
 */
class TokensTest extends HostTestBase {
    private static final String TOKENS = REST + "/tokenTools";

    private static long days(JSONObject created) {
        // daysUntilExpiry in the reply holds an expiry time in milliseconds, not a count; the
        // added minute absorbs the time since creation, so a token made for 5 days and checked a
        // few milliseconds later still rounds down to 5 rather than 4.
        return TimeUnit.MILLISECONDS.toDays(created.getLong("daysUntilExpiry") - System.currentTimeMillis() + 60_000);
    }

    private static boolean audited(String summary) {
        return host.component(Model.class).auditRecords.stream().anyMatch(r -> r.summary().equals(summary));
    }

    @Test
    void createListEditDeleteAsAdministratorAndUser() {
        // The JSON text a\\nb reaches the server as a, backslash, n, b; limitTo answers it with
        // <br> in place of the backslash and n.
        Reply created = post(TOKENS + "/set", "admin", "{\"label\":\"ci\",\"userName\":\"user\",\"daysUntilExpiry\":5,\"limitTo\":\"a\\\\nb\"}");
        assertEquals(200, created.status());
        JSONObject token = created.json();
        // An administrator may name another user: the token belongs to user, with that user's key
        // from the Model, while the audit record below names admin as the affected name.
        assertEquals("user", token.getString("userName"));
        assertEquals(host.component(Model.class).userRecord("user").user.getKey().getStringValue(), token.getString("userKey"));
        // The token is exactly 54 ASCII letters or digits.
        assertTrue(token.getString("token").matches("[A-Za-z0-9]{54}"));
        assertEquals("a<br>b", token.getString("limitTo"));
        assertEquals(5, days(token));
        Model.AuditRecord audit = host.component(Model.class).auditRecords.stream()
                .filter(r -> r.summary().equals("Token \"ci\" was added")).findFirst().orElseThrow();
        assertEquals("admin", audit.affectedName());

        // a user's token is always their own, whatever userName they send
        JSONObject own = post(TOKENS + "/set", "user", "{\"label\":\"mine\",\"userName\":\"admin\"}").json();
        assertEquals("user", own.getString("userName"));
        // Without daysUntilExpiry, and with no system maximum set, the token answers a null
        // expiry.
        assertTrue(own.isNull("daysUntilExpiry"));

        // encryption limit: the saved tokens do not read back, so nothing is listed, edited or deleted
        for (String user : new String[] {"admin", "user"}) {
            JSONObject list = get(TOKENS + "/get", user).json();
            assertEquals("empty", list.getString("status"));
            assertEquals(0, list.getInt("total"));
            // A 200 from edit and delete does not show that anything changed; the audit check
            // after the loop is what shows no change was recorded.
            assertEquals(200, post(TOKENS + "/edit", user, "{\"token\":\"" + own.getString("token") + "\",\"label\":\"renamed\"}").status());
            assertEquals(200, call(client(), "DELETE", TOKENS + "/delete", user, "{\"token\":\"" + own.getString("token") + "\"}", "application/json").status());
        }
        assertFalse(audited("Token \"mine\" was changed") || audited("Token \"mine\" was deleted"));

        // A request with no user is refused with permission violation.
        assertEquals("permission violation", get(TOKENS + "/get", null).json().getString("message"));
    }

    @Test
    void secureModeRefusesEditAndOtherwiseTheTokenIsRequired() {
        Model model = host.component(Model.class);
        // Without secure mode an edit lacking the token field is refused for that field; with
        // secure mode on, even admin gets 500 and permission violation although a label is sent.
        assertEquals("field 'token' is required", post(TOKENS + "/edit", "admin", "{\"label\":\"x\"}").json().getString("message"));
        // The secure mode switch is read from the Model's bootstrap properties.
        model.bootstrapProperties.put("extender.token.secure.mode", "true");
        try {
            Reply refused = post(TOKENS + "/edit", "admin", "{\"id\":\"x\",\"label\":\"x\"}");
            assertEquals(500, refused.status());
            assertEquals("permission violation", refused.json().getString("message"));
        } finally {
            model.bootstrapProperties.remove("extender.token.secure.mode");
        }
    }

    @Test
    void createNeedsALabelAndAKnownUserAndKeepsToTheSystemMaximumLifetime() {
        assertEquals("field 'label' is required", post(TOKENS + "/set", "admin", "{\"userName\":\"user\"}").json().getString("message"));
        Reply unknown = post(TOKENS + "/set", "admin", "{\"label\":\"x\",\"userName\":\"ghost\"}");
        assertEquals(500, unknown.status());
        assertEquals("User 'ghost' does not exist", unknown.json().getString("message"));

        // The system maximum caps a longer request: 10 days asked with a 3-day maximum gives 3.
        System.setProperty("atlassian.pats.max.tokens.expiry.days", "3");
        try {
            assertEquals(3, days(post(TOKENS + "/set", "admin", "{\"label\":\"long\",\"daysUntilExpiry\":10}").json()));
            // With a maximum set and no daysUntilExpiry sent, the token gets 1 day rather than the
            // maximum or no expiry.
            assertEquals(1, days(post(TOKENS + "/set", "admin", "{\"label\":\"none\"}").json()));
            // The initCall listing reports the maximum as a string under the property's own name.
            assertEquals("3", get(TOKENS + "/get?initCall=true", "admin").json().getString("atlassian.pats.max.tokens.expiry.days"));
        } finally {
            System.clearProperty("atlassian.pats.max.tokens.expiry.days");
        }
    }

    @Test
    void onlyAdministratorsConfigureTokens() {
        // Config calls take no body; the limit and basic settings are then read back through
        // initCall as config and tokenAccessType.
        assertEquals(200, post(TOKENS + "/config/limit", "admin", null).status());
        assertEquals(200, post(TOKENS + "/config/basic", "admin", null).status());
        assertEquals("permission violation", post(TOKENS + "/config/all", "user", null).json().getString("message"));
        JSONObject init = get(TOKENS + "/get?initCall=true", "admin").json();
        assertEquals("limit", init.getString("config"));
        assertEquals("basic", init.getString("tokenAccessType"));
        // Sets the configuration to nolimit and bearer after the check.
        post(TOKENS + "/config/nolimit", "admin", null);
        post(TOKENS + "/config/bearer", "admin", null);
    }
}
