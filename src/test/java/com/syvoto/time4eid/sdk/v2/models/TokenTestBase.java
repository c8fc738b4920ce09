package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;
import com.syvoto.time4eid.sdk.v2.interfaces.T4OtpGenerationCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseWithObjectCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import backend.TokenMethods;

/** A logged-in user whose device clock is the real one (the backend checks TOTPs on real time). */
public abstract class TokenTestBase extends BehindLicence {

    protected static final String PIN = "1234";
    protected static final T4ProtectionType NUMERIC = T4ProtectionType.T4_PROTECTION_NUMERIC;
    protected String user;

    @Before
    public void logIn() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - ShadowSystem.currentTimeMillis()));
        user = "u" + UUID.randomUUID();
        logInAs(user);
    }

    /** Creates, activates and logs in a new account. */
    public static void logInAs(String name) {
        obj(cb -> T4User.createAccount(name, "pw", cb));
        ok(call(cb -> T4User.activate(null, null, backend.accounts.get(name).activationCode, false, cb)));
        ok(call(cb -> T4User.login(name, "pw", false, cb)));
    }

    public static T4Response call(Consumer<T4ResponseCallback> f) {
        AtomicReference<T4Response> box = new AtomicReference<>();
        f.accept(box::set);
        return await(box);
    }

    /** The response and the object of a T4ResponseWithObjectCallback. */
    public static Object[] obj(Consumer<T4ResponseWithObjectCallback> f) {
        AtomicReference<Object[]> box = new AtomicReference<>();
        f.accept((res, o) -> box.set(new Object[]{res, o}));
        return await(box);
    }

    public static int code(Object res) {
        Integer c = ((T4Response) res).getErrorCode();
        return c == null ? 0 : c;
    }

    public static void ok(Object res) {
        assertEquals(((T4Response) res).getErrorMessage(), 0, code(res));
    }

    /** The OTP, or the error code as an Integer. */
    public static Object otp(Consumer<T4OtpGenerationCallback> f) {
        AtomicReference<Object> box = new AtomicReference<>();
        f.accept(new T4OtpGenerationCallback() {
            @Override
            public void onOtpGenerated(T4Otp otp, String pin) {
                box.set(otp);
            }

            @Override
            public void onError(int errorCode, String message) {
                box.set(errorCode);
            }
        });
        return await(box);
    }

    public static TokenMethods.Token server(T4Token t) {
        return TokenMethods.tokens.get(t.getTokenId().getUniqueTokenId());
    }

    public static T4Token init(JSONObject extra) {
        Object[] r = obj(cb -> T4Token.initToken("prov", extra, cb));
        ok(r[0]);
        return T4Token.find((T4TokenId) r[1]);
    }

    /** A token enrolled with its seed for the protection (extra: the init params, e.g. timeStep 0 for HOTP). */
    public static T4Token seeded(JSONObject extra, T4ProtectionType protection, String pin, boolean wrongPinEvidence) {
        T4Token t = init(extra);
        ok(call(cb -> t.getSeed(null, protection, pin, wrongPinEvidence, null, cb)));
        return T4Token.find(t.getTokenId());
    }

    public static T4Token active(JSONObject extra, T4ProtectionType protection, String pin, boolean wrongPinEvidence) {
        T4Token t = seeded(extra, protection, pin, wrongPinEvidence);
        ok(call(cb -> t.activate(pin, null, cb)));
        return T4Token.find(t.getTokenId());
    }

    public static T4Token active() {
        return active(null, NUMERIC, PIN, false);
    }

    /** An active HOTP token under the PIN: it gives any number of OTPs without waiting for the next time step. */
    public static T4Token hotpToken() throws Exception {
        return active(new JSONObject().put("timeStep", 0), NUMERIC, PIN, false);
    }
}
