/*
 * Tests of the connector's AuthenticatorManager. They run against the backend classes' static
 * maps, which both the test and the connector see. Each test starts from Connector's setup: a
 * fresh random user already logged in, plus a session key, CID and CIA. The tests cover session
 * handling, registration, user data and forms, service info and icons, push ids, device sync, and
 * PIN or protection changes. Many checks compare numeric error codes and then read the local
 * database or SharedPreferences to see which side effects happened.
 */
package com.syvoto.time4eid.t4mconnector.manager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.interfaces.ChangeProtectionCallback;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpService;
import com.syvoto.time4eid.t4mconnector.enums.IconSizeEnum;
import com.syvoto.time4eid.t4mconnector.enums.T4MLanguageEnum;
import com.syvoto.time4eid.t4mconnector.enums.T4MTemplateLayoutEnum;
import com.syvoto.time4eid.t4mconnector.models.FormTemplate;
import com.syvoto.time4eid.t4mconnector.models.ProfileInfo;
import com.syvoto.time4eid.t4mconnector.models.SessionInfo;
import com.syvoto.time4eid.t4mconnector.models.T4MDataResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import backend.TokenMethods;
import backend.UserMethods;

public class AuthenticatorManagerImplTest extends Connector {

    /**
     * Qualified with the core package because the unqualified ManagerFactory in this package is
     * the connector's own.
     */
    private DatabaseManager db() {
        return com.syvoto.time4eid.core.manager.impl.ManagerFactory.getDatabaseManager();
    }

    @Test
    public void loginKeepsTheActiveSessionAndRememberMeLogsInAgain() {
        // The login in Connector's setup has already made this user and session the active ones.
        assertEquals(sessionKey, db().getActiveSessionKey());
        assertEquals(user, db().getActiveUser());

        Map<String, Object> form = form(user, "pw");
        // With rememberMe set, the login returns user and session tokens. rememberMeLogin trades
        // these for a new session.
        form.put("rememberMe", true);
        SessionInfo first = auth.submitLogin(form, "testNode");
        SessionInfo again = auth.rememberMeLogin(first.getTokenData().getUserToken(), first.getTokenData().getSessionToken());
        assertEquals(0, (int) again.getErrorCode());
        // The remembered login opens a fresh session, and that session replaces the stored active
        // key.
        assertNotEquals(first.getSessionKey(), again.getSessionKey());
        assertEquals(again.getSessionKey(), db().getActiveSessionKey());

        SessionInfo wrong = auth.submitLogin(form(user, "bad"), "testNode");
        // A wrong password gives 514 and no key, and it leaves the session stored before it
        // untouched.
        assertEquals(514, (int) wrong.getErrorCode());
        assertNull(wrong.getSessionKey());
        assertEquals(again.getSessionKey(), db().getActiveSessionKey());
    }

    @Test
    public void logoutEndsTheSessionAndClearsTheLocalOne() {
        // A server half key is fetched first so the logout below can be seen to remove it.
        assertEquals(0, (int) otp.requestServerHalfKey(user, cid, cia, sessionKey).getErrorCode());
        assertTrue(com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager().isSrvHalfkeyPresent(user));

        assertEquals(0, (int) auth.logout(sessionKey).getErrorCode());
        assertFalse(com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager().isSrvHalfkeyPresent(user));
        assertNull(db().getActiveSessionKey());
        assertNull(db().getActiveUser());
        // The server now rejects the old key with 515, the same code an expired session gets
        // elsewhere.
        assertEquals(515, (int) auth.retrieveUserInfo(sessionKey).getErrorCode());
    }

    @Test
    public void registerActivateResendAndResetPassword() {
        // A random address keeps the account apart from those of other tests in the shared static
        // maps.
        String email = UUID.randomUUID() + "@test";
        assertEquals(0, (int) auth.createUser("Ann", "Lee", "pw2", email, "en").getErrorCode());
        String oldCode = backend.accounts.get(email).activationCode;
        // Resending issues a new activation code, so the one read before it stops working with
        // 516.
        assertEquals(0, (int) auth.resendActivationEmail(email, "en").getErrorCode());
        assertEquals(516, (int) auth.activateUser(oldCode).getErrorCode());
        assertEquals(0, (int) auth.activateUser(backend.accounts.get(email).activationCode).getErrorCode());
        assertEquals(0, (int) auth.submitLogin(form(email, "pw2"), "testNode").getErrorCode());
        // Logging in with the new account switches the active user away from the one set up by
        // Connector.
        assertEquals(email, db().getActiveUser());

        assertEquals(0, (int) auth.sendEmailResetPassword(email, "en", "https://reset.test").getErrorCode());
        assertTrue(UserMethods.resets.containsKey(email));
        // A blank address is rejected with 512.
        assertEquals(512, (int) auth.sendEmailResetPassword(" ", "en", null).getErrorCode());
    }

    @Test
    public void userInfoAndDynamicForms() throws Exception {
        assertEquals(0, (int) auth.setUserInfo(sessionKey, Collections.singletonMap("city", "Rome")).getErrorCode());
        Map<String, Object> info = auth.retrieveUserInfo(sessionKey).getData();
        assertEquals("Rome", info.get("city"));
        // The returned data carries the login as "userid" next to the fields that were set.
        assertEquals(user, info.get("userid"));

        // The template is filled with the user's current data: its first field is "city", holding
        // the value just saved.
        FormTemplate template = auth.getFormTemplate(sessionKey, "userInfo", T4MTemplateLayoutEnum.DFV_WIDE, T4MLanguageEnum.IT);
        assertFalse(template.hasError());
        JSONObject field = template.getTemplateList().getJSONObject(0);
        assertEquals("city", field.getString("name"));
        assertEquals("Rome", field.getString("value"));
        assertEquals("submitFormData", template.getEndpointMethod());
        // Form data sent through the template's endpoint is saved and replaces the city. The
        // overload with 0 then reads the new value.
        assertEquals(0, (int) auth.submitFormData("POST", "saveCity", sessionKey, Collections.singletonMap("city", "Milan")).getErrorCode());
        assertEquals("Milan", auth.retrieveUserInfo(sessionKey, 0).getData().get("city"));

        // An unknown template name gives 22017, and a null language is accepted.
        assertEquals(22017, (int) auth.getFormTemplate(sessionKey, "other", T4MTemplateLayoutEnum.NO_LAYOUT, null).getErrorCode());
    }

    @Test
    public void companyServiceInfoIsSavedAndItsIconDownloaded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 image, so the icon stored locally can later be recognised by its width.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        String service = "bank-" + UUID.randomUUID();
        // Services are keyed "node/service". The numeric attributes come back below as NUMERIC PIN
        // protection and a minimum PIN length of 6.
        TokenMethods.services.put("testNode/" + service, new JSONObject().put("domain", "bank.test").put("bgColor", "#112233")
                .put("contentType", "image/png").put("icon", Base64.getEncoder().encodeToString(png.toByteArray()))
                .put("attributes", new JSONObject().put("TOKEN_PROTECTION", 8).put("MIN_PIN_LEN", 6)));

        assertEquals(0, (int) auth.getCompanyServiceInfo(sessionKey, "testNode", service, IconSizeEnum.M, null).getErrorCode());
        OtpService filter = new OtpService();
        filter.setCtxNode("testNode");
        filter.setService(service);
        // The filter on node and service must match exactly one saved row, so the info call does
        // not create duplicates.
        List<OtpService> saved = db().getOtpServiceDao().find(filter);
        assertEquals(1, saved.size());
        assertEquals("bank.test", saved.get(0).getDomain());
        assertEquals("#112233", saved.get(0).getColor());
        assertEquals(OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, saved.get(0).getPinProtection());
        assertEquals(6, saved.get(0).getMinPinLen());

        T4MDataResponse icon = auth.getCompanyServiceIcon(sessionKey, "testNode", service, IconSizeEnum.S);
        assertEquals(0, (int) icon.getErrorCode());
        assertEquals("image/png", icon.getContentType());
        // The icon's bytes and content type come back unchanged. Its decoded image is also stored
        // on the saved service, as the width of 3 shows.
        assertArrayEquals(png.toByteArray(), icon.getDataBuffer());
        assertEquals(3, db().getOtpServiceDao().find(filter).get(0).getIcon().getWidth());

        T4MDataResponse expired = auth.getCompanyServiceIcon("expired", "testNode", service, IconSizeEnum.S);
        // An expired session on the icon call gives 302, with a message that ends in the
        // cookie-expired text.
        assertEquals(302, (int) expired.getErrorCode());
        assertTrue(expired.getErrorMessage().endsWith(": cookie expired."));
    }

    @Test
    public void serviceProfileReadsAccountAndServiceData() throws Exception {
        String service = "shop-" + UUID.randomUUID();
        // The numeric and boolean attributes are given as strings. The asserts below show them
        // parsed to 2 and true.
        TokenMethods.services.put("testNode/" + service, new JSONObject().put("domain", "shop.test").put("attributes",
                new JSONObject().put("CTX_NODE", "testNode").put("SRV_TOKEN_BEARER", "2").put("SRV_TOKEN_APP_REQUIRED", "TRUE")));
        ProfileInfo profile = auth.getServiceProfile(sessionKey, service);
        assertEquals(user, profile.getAccountData().getLogin());
        assertEquals(service, profile.getServiceData().getName());
        assertEquals("testNode", profile.getServiceData().getCtxNode());
        assertEquals(2, profile.getServiceData().getSrvTokenBearer());
        assertTrue(profile.getServiceData().getSrvTokenAppRequired());
        // A service the server does not know gives 17664.
        assertEquals(17664, (int) auth.getServiceProfile(sessionKey, "none").getErrorCode());
    }

    @Test
    public void pushIdIsKeptAndSentWithLaterLogins() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // A successful change is stored on the server session. The flag read with default true
        // comes back false, which shows it was written.
        assertEquals(0, (int) auth.modifyPushId(sessionKey, "push-1").getErrorCode());
        assertEquals("push-1", backend.sessions.get(sessionKey).pushId);
        assertFalse(preferences.getBoolean("modifyPushIdError", true));
        auth.submitLogin(form(user, "pw"), "testNode");
        // The next login sends the stored push id, which the server records for this device's CID.
        assertEquals("push-1", UserMethods.devices.get(user).get(cid).getString("pushId"));

        // A failed change still returns the server's 515. Locally it keeps the new id and sets the
        // error flag, which the default of false shows was written.
        assertEquals(515, (int) auth.modifyPushId("expired", "push-2").getErrorCode());
        assertEquals("push-2", preferences.getString("pushId", null));
        assertTrue(preferences.getBoolean("modifyPushIdError", false));
    }

    @Test
    public void enabledDevicesSyncTheStatusesAndListTheTokensMovedAway() throws Exception {
        // Three tokens in different conditions. The first is blocked by five failed OTPs. The
        // second is moved to another device by changing its CID on the server. The third is a
        // local Google token that the server does not hold.
        OtpAccountId locked = activeToken();
        OtpAccountId moved = activeToken();
        String secret = "JBFHX9CSUMMI2IFV";
        otp.getGoogleAuthenticatorToken("totp", "bob", "Bob", secret, "Mail", "SHA1", 6, 0, 30, user);
        OtpAccountId google = new OtpAccountId(user, "google", "Mail:bob");
        otp.completeGoogleAuthenticator(secret, google, PIN, OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC);
        for (int i = 0; i < 5; i++)
            otp.authenticate(sessionKey, locked.getOtpProvider(), "000000", null, null, cid, cia, locked.getOtpId());
        TokenMethods.tokens.get(accounts().getUniqueTokenId(moved)).cid = "other-device";

        // Only the moved token is returned, together with the device it moved to, and it is
        // disabled locally.
        JSONArray disabled = auth.getEnabledDevices(sessionKey, user);
        assertEquals(1, disabled.length());
        assertEquals(moved.getOtpId(), disabled.getJSONObject(0).getString("otpId"));
        assertEquals("other-device", disabled.getJSONObject(0).getString("newdev"));
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_DISABLED, accounts().getAccountState(moved));
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_BLOCKED, accounts().getAccountState(locked));
        // The Google token keeps its state, so the sync leaves alone accounts the server does not
        // list.
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED, accounts().getAccountState(google));
        // The no-argument overload hands back the list from the last sync once, and null after
        // that.
        assertSame(disabled, auth.getEnabledDevices());
        assertNull(auth.getEnabledDevices());
        assertNull(auth.getEnabledDevices("expired", user));
        // An expired session returns null, and so does a second sync with a valid session here.
        assertNull(auth.getEnabledDevices(sessionKey, user));
    }

    @Test
    public void changePinAsksTheServerForPlausiblePinTokensAndChangeProtectionIsLocal() throws Exception {
        OtpAccountId plausible = enrol("svc");
        // This seed uses the overload with explicit NUMERIC protection and a flag.
        otp.getSeed(user, sessionKey, plausible.getOtpProvider(), null, null, PIN, cid, cia, plausible.getOtpId(), OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, false);
        otp.activateToken(sessionKey, plausible.getOtpProvider(), generator(plausible).generateActivationOtp(PIN).getOtpValue(), cid, cia, plausible.getOtpId());
        // A wrong old PIN is refused by the server with 808.
        assertEquals(808, (int) auth.changePin(sessionKey, plausible, "99999", "54321", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, false).getErrorCode());
        assertEquals(0, (int) auth.changePin(sessionKey, plausible, PIN, "54321", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, false).getErrorCode());
        // After the change, an OTP generated with the new PIN authenticates.
        assertEquals(0, (int) otp.authenticate(sessionKey, plausible.getOtpProvider(), generator(plausible).generateOtp("54321"), null, null, cid, cia, plausible.getOtpId()).getErrorCode());

        OtpAccountId id = activeToken();
        // A one-element array lets the anonymous callback write a result the test can read. 1
        // means success, and any other value is the error code.
        final int[] result = new int[1];
        ChangeProtectionCallback callback = new ChangeProtectionCallback() {
            public void onSuccess() {
                result[0] = 1;
            }

            public void onError(int errorCode, String errorDescription) {
                result[0] = errorCode;
            }
        };
        auth.changeProtection(id, "00000", "abcde", OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC, false, callback, null);
        // A wrong current PIN is reported through onError with -1000, without a session key being
        // involved.
        assertEquals(-1000, result[0]);
        auth.changeProtection(id, PIN, "abcde", OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC, false, callback, null);
        assertEquals(1, result[0]);
        // On success the account's protection changes to alphanumeric, and OTPs from the new PIN
        // authenticate.
        assertEquals(OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC, accounts().getOtpConfigurationManager(id).getPinProtection());
        assertEquals(0, (int) otp.authenticate(sessionKey, id.getOtpProvider(), generator(id).generateOtp("abcde"), null, null, cid, cia, id.getOtpId()).getErrorCode());
        auth.changeProtection(new OtpAccountId(user, "none", "x"), PIN, "abcde", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, false, callback, null);
        // An account that does not exist gives -101.
        assertEquals(-101, result[0]);
    }
}
