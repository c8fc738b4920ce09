/*
 * Exercises the T4ID calls that reach the fake backend for a logged-in user, asserting both what
 * the SDK keeps locally and what the backend recorded. Callback calls are made synchronous through
 * the call and obj helpers of the base class, and ok or code read the result. Several tests read
 * backend state directly, such as accounts, devices, consents and the last request headers, to
 * prove that a value was actually sent.
 */
package com.syvoto.time4eid.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.sdk.v2.enums.T4TokenBearer;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4RealmTokenStore;
import com.syvoto.time4eid.sdk.v2.models.T4Token;
import com.syvoto.time4eid.sdk.v2.models.TokenTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.TokenMethods;
import backend.UserMethods;

/** The T4ID calls of a logged-in user: consent, push id, devices, API probe, service profile, headers, hooks. */
public class T4IDServerTest extends TokenTestBase {

    @Test
    public void privacyConsentIsSentAndRememberedForThisAppInstance() throws Exception {
        // Approval is remembered for this app instance: the consent is stored under the CIA, with
        // choice 1, the show date and the CID as its first extra info.
        assertFalse(T4ID.isPrivacyPolicyApproved());
        ok(call(cb -> T4ID.setPrivacyPolicyApproval(true, 1234L, cb)));
        assertTrue(T4ID.isPrivacyPolicyApproved());
        JSONObject sent = UserMethods.consents.get(T4Config.getOrGenerateCIA());
        assertEquals(1, sent.getInt("choice"));
        assertEquals(1234L, sent.getLong("showDate"));
        assertEquals(T4Config.getOrGenerateCID(), sent.getJSONArray("extraInfo").getString(0));
        // A language with no entry, and null, both fall back to the English privacy page.
        assertEquals("https://privacy.test/it", T4ID.getLicenseManager().getPrivacyAgreement("it"));
        assertEquals("https://privacy.test/en", T4ID.getLicenseManager().getPrivacyAgreement("de"));
        assertEquals("https://privacy.test/en", T4ID.getLicenseManager().getPrivacyAgreement(null));
    }

    @Test
    public void pushIdIsStoredOnlyOnceTheServerTookIt() {
        ok(call(cb -> T4ID.setPushRegistrationId("push-1", cb)));
        assertEquals("push-1", backend.accounts.get(user).pushId);
        assertEquals("push-1", T4Config.getPushId());
        // Without a session the call fails with 515, and the locally stored id keeps the value the
        // server had accepted.
        T4Config.removeSessionKey();
        assertEquals(515, code(call(cb -> T4ID.setPushRegistrationId("push-2", cb))));
        assertEquals("push-1", T4Config.getPushId());
    }

    @Test
    public void devicesAreListedAndTokensMoveFromAnOldDevice() throws Exception {
        // The list holds this install only; its appVersion ends with the customer name and the
        // library version.
        JSONArray devices = (JSONArray) obj(T4ID::listDevicesAsync)[1];
        assertEquals(1, devices.length());
        assertEquals(T4Config.getOrGenerateCID(), devices.getJSONObject(0).getString("cid"));
        assertTrue(devices.getJSONObject(0).getString("appVersion").endsWith("/Test Customer/" + T4ID.getLibraryVersion()));

        T4Token t = init(null);
        // The token's server copy is moved to an old device id with status 1, and that device is
        // listed for the user, so migrateDevice has exactly one token to bring over.
        TokenMethods.Token old = server(t);
        old.cid = "old-cid";
        old.status = 1;
        UserMethods.devices.get(user).put("old-cid", new JSONObject().put("cid", "old-cid"));
        Object[] r = obj(cb -> T4ID.migrateDevice("old-cid", cb));
        ok(r[0]);
        List<?> pending = (List<?>) r[1];
        // The moved token is handed back as pending, and its server copy now carries this device's
        // CID; migrating the same device a second time fails with 517.
        assertEquals(1, pending.size());
        assertEquals(t.getTokenId().getUniqueTokenId(), ((T4Token) pending.get(0)).getTokenId().getUniqueTokenId());
        assertEquals(T4Config.getOrGenerateCID(), old.cid);
        assertEquals(517, code(obj(cb -> T4ID.migrateDevice("old-cid", cb))[0]));
    }

    @Test
    public void apiProbeTellsMissingMethodsApart() {
        // A known method gives true; an unknown one gives code -32601 and false, and the user API
        // probe tells the two apart in the same way.
        Object[] r = obj(cb -> T4ID.T4IDApiExists("getEndToEndCertificate", cb));
        assertEquals(true, r[1]);
        r = obj(cb -> T4ID.T4IDApiExists("noSuchMethod", cb));
        assertEquals(-32601, code(r[0]));
        assertEquals(false, r[1]);
        assertEquals(true, obj(cb -> T4ID.T4UApiExists("logout", cb))[1]);
        assertEquals(false, obj(cb -> T4ID.T4UApiExists("noSuchMethod", cb))[1]);
    }

    @Test
    public void serviceProfileSetsTheTokenBearerWhenItKnowsTheCode() throws Exception {
        // Bearer code 1 maps to EMAIL; code 7 has no mapping, so the bearer keeps its previous
        // value instead of being cleared; a service the backend lacks fails with 17664.
        TokenMethods.services.put("testNode/mail", new JSONObject().put("attributes",
                new JSONObject().put("SRV_TOKEN_BEARER", 1).put("SRV_TOKEN_APP_REQUIRED", "TRUE")));
        TokenMethods.services.put("testNode/odd", new JSONObject().put("attributes", new JSONObject().put("SRV_TOKEN_BEARER", 7)));
        ok(call(cb -> T4ID.getServiceProfile("mail", cb)));
        assertEquals(T4TokenBearer.EMAIL, T4ID.getServiceTokenBearer());
        ok(call(cb -> T4ID.getServiceProfile("odd", cb)));
        assertEquals(T4TokenBearer.EMAIL, T4ID.getServiceTokenBearer());
        assertEquals(17664, code(call(cb -> T4ID.getServiceProfile("none", cb))));
    }

    @Test
    public void customHeadersAndCookieTravelWithEachCall() {
        // Custom headers and the cookie go out on every request next to the Authorization header;
        // removeHeader with "Cookie" also drops the cookie set through setCookie.
        T4ID.setHeader("X-Tenant", "acme");
        T4ID.setCookie("route=a1");
        ok(call(cb -> T4ID.setPushRegistrationId("p", cb)));
        assertEquals("acme", backend.lastHeaders.getFirst("X-Tenant"));
        assertEquals("route=a1", backend.lastHeaders.getFirst("Cookie"));
        assertEquals("Token test-api-key", backend.lastHeaders.getFirst("Authorization"));
        T4ID.removeHeader("X-Tenant");
        T4ID.removeHeader("Cookie");
        ok(call(cb -> T4ID.setPushRegistrationId("p", cb)));
        assertNull(backend.lastHeaders.getFirst("X-Tenant"));
        assertNull(backend.lastHeaders.getFirst("Cookie"));
    }

    @Test
    public void appHooksAndMigrationInfo() {
        List<String> log = new ArrayList<>();
        // Messages reach the upcall only while one is set; with null the message is dropped
        // without an error.
        T4ID.setCrashlyticsLogUpcall(log::add);
        T4ID.crashlyticsLog("hello");
        T4ID.setCrashlyticsLogUpcall(null);
        T4ID.crashlyticsLog("dropped");
        assertEquals(Arrays.asList("hello"), log);

        // After the list is reset, repeated additions keep one entry per user, in the order first
        // added.
        ReflectionHelpers.setStaticField(T4ID.class, "migratedTokensUsers", null);
        T4ID.addMigratedTokenUser("a");
        T4ID.addMigratedTokenUser("b");
        T4ID.addMigratedTokenUser("a");
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(T4ID.getMigratedTokensUsers()));

        // The summary is null while no counts are stored, and it is built from the
        // notMigratedTokens and privateTokens config values once they are set: 2 and 5 give "2 of
        // 5 private tokens not migrated".
        assertNull(T4ID.getSharedMigrationInfo());
        new T4RealmTokenStore().setConfigValue("privateTokens", "5");
        new T4RealmTokenStore().setConfigValue("notMigratedTokens", "2");
        assertEquals("2 of 5 private tokens not migrated", T4ID.getSharedMigrationInfo());
    }
}
