/*
 * Creates two local tokens, then re-runs init in shared-token mode and checks which tokens move
 * into the content provider and how the resulting T4ContentResolver behaves. The @Before step
 * registers the provider under two authorities, nulls the T4ID statics so init runs from scratch,
 * and turns sharedTokens on in the licence shadow. @After turns it off again, so later tests get
 * private storage. The tests then drive PIN checks, labels, OTPs and protection changes through
 * the shared store, and also its token and config writes per provider.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvoto.time4eid.ShadowT4LicenseManager;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import backend.TokenMethods;
import sharedtokens.SharedTokenProvider;

/** Shared-token mode: the private tokens of the user move to the provider of another app at init. */
public class T4ContentResolverTest extends TokenTestBase {

    private T4Token pinToken, implicitToken;
    private T4ContentResolver shared;

    @Before
    public void initWithSharedTokens() throws Exception {
        // One PIN-protected token and one with no protection and timeStep 0; only the first is
        // expected to move.
        pinToken = active();
        implicitToken = active(new JSONObject().put("timeStep", 0), T4ProtectionType.T4_PROTECTION_NONE, null, false);
        Robolectric.setupContentProvider(SharedTokenProvider.class, "com.syvoto.time4id.cp.provider.partner");
        Robolectric.setupContentProvider(SharedTokenProvider.class, "com.syvoto.time4id.cp.provider.other");
        for (String f : new String[]{"ctx", "licenseManager", "tokenStore", "providers", "antifraudManager"})
            ReflectionHelpers.setStaticField(T4ID.class, f, null);
        ShadowT4LicenseManager.sharedTokens = true;
        T4ID.init("test_license.p7m", new String[]{"partner", "other"}, app);
        shared = (T4ContentResolver) T4ID.getTokenStore();
    }

    @After
    public void privateTokensAgain() {
        ShadowT4LicenseManager.sharedTokens = false;
    }

    @Test
    public void initMovesThePinTokensIntoTheProvider() throws Exception {
        // Only the PIN token is in the provider, flagged for sharing on the backend; the
        // unprotected one stays in the local Realm store and is counted as one not migrated.
        List<T4Token> tokens = T4Token.findAll();
        assertEquals(1, tokens.size());
        T4Token moved = tokens.get(0);
        assertEquals(pinToken.getTokenId(), moved.getTokenId());
        assertTrue(moved.isRequiredShareOnBackend());
        T4RealmTokenStore local = new T4RealmTokenStore();
        assertEquals(implicitToken.getTokenId(), local.getTokenList().get(0).getTokenId());
        assertEquals("1", local.getConfigValue("notMigratedTokens"));
        // The provider holds its own token salt of 32 characters.
        assertTrue(shared.getConfigValue("TokensSalt").length() == 32);

        // Verifying the PIN yields an OTP that the server accepts; after that and a label change
        // that reaches the server, the share-on-backend flag is clear.
        T4Response verified = call(cb -> moved.verifyProtection(PIN, false, 0, null, cb));
        ok(verified);
        assertTrue(TokenMethods.checkOtp(server(moved), new JSONObject(verified.getResponse()).getString("otp")));
        ok(call(cb -> moved.setLabel("shared", cb)));
        assertEquals("shared", server(moved).label);
        assertFalse(T4Token.find(moved.getTokenId()).isRequiredShareOnBackend());
        T4Otp otp = (T4Otp) otp(cb -> T4Token.find(moved.getTokenId()).generateOtp(PIN, null, cb));
        assertTrue(TokenMethods.checkOtp(server(moved), otp.getRawValue()));

        T4Token again = T4Token.find(moved.getTokenId());
        ok(call(cb -> again.verifyProtection(PIN, true, 0, null, cb)));
        // The protection changes to a numeric PIN of 5678, and OTPs made with it after the clock
        // moves 30 seconds must still pass the server check.
        ok(call(cb -> again.changeProtection(NUMERIC, "5678", false, null, cb)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        T4Otp changed = (T4Otp) otp(cb -> T4Token.find(moved.getTokenId()).generateOtp("5678", null, cb));
        assertTrue(TokenMethods.checkOtp(server(moved), changed.getRawValue()));
    }

    @Test
    public void tokensAndConfigGoToTheNamedProviders() throws Exception {
        T4Token moved = T4Token.findAll().get(0);
        try {
            // A token held by the first provider cannot be written into another one: insertToken
            // throws IllegalAccessException.
            shared.insertToken(moved, "other");
            fail("a token of the first provider was written into another");
        } catch (IllegalAccessException expected) {
        }
        T4Token fresh = init(null);
        // The fresh token is removed from wherever it was and inserted into "other" twice; the
        // total stays at two, the moved token plus this one, so a repeated insert does not
        // duplicate it.
        assertTrue(shared.deleteToken(fresh.getTokenId()));
        assertTrue(shared.insertToken(fresh, "other"));
        assertTrue(shared.insertToken(fresh, "other"));
        assertEquals(2, T4Token.findAll().size());
        // An update naming an unknown provider returns false instead of throwing.
        assertFalse(shared.updateToken(fresh, "unknown"));
        assertTrue(shared.deleteToken(fresh.getTokenId(), "other"));
        assertNull(T4Token.find(fresh.getTokenId()));

        // Config values in the shared store overwrite by key and read null after deletion;
        // deleteAllTokens leaves findAll empty.
        shared.setConfigValue("theme", "dark");
        shared.setConfigValue("theme", "light");
        assertEquals("light", shared.getConfigValue("theme"));
        shared.deleteConfigValue("theme");
        assertNull(shared.getConfigValue("theme"));
        assertTrue(shared.deleteAllTokens());
        assertTrue(T4Token.findAll().isEmpty());
    }
}
