/*
 * Tests the token management operations of T4Token against the in-process TokenMethods backend,
 * whose token records the tests read and change directly. The operations covered are changing and
 * grouping PIN protection, pulling status from the backend or from a push notification,
 * relabelling, renewing, pushing OTPs, deleting, and the local store. Tokens come from the
 * TokenTestBase helpers (init, active, hotpToken), and callback methods are run to completion
 * through call, obj and otp. Several operations give -34 until verifyProtection has been passed
 * with the current PIN, so most tests verify first and then act.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;
import com.syvoto.time4eid.sdk.v2.enums.T4PushOtpChannel;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenStatus;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import backend.TokenMethods;

public class T4TokenManageTest extends TokenTestBase {

    @Test
    public void changeProtectionReencryptsTheSeedUnderTheNewPin() throws Exception {
        T4Token t = active();
        // Before any verification, changing the protection is refused with -34. A null PIN for an
        // alphanumeric protection is refused with -38.
        assertEquals(-34, code(call(cb -> t.changeProtection(NUMERIC, "5678", false, null, cb))));
        assertEquals(-38, code(call(cb -> t.changeProtection(T4ProtectionType.T4_PROTECTION_ALPHANUMERIC, null, false, null, cb))));
        ok(call(cb -> t.verifyProtection(PIN, true, 0, null, cb)));
        // After verification the change succeeds. Generating an OTP with "5678" and having the
        // backend accept it shows that the seed is now decrypted under the new PIN.
        ok(call(cb -> t.changeProtection(NUMERIC, "5678", false, null, cb)));
        // The clock moves 30 seconds so that the TOTP is made in a later time window than the
        // steps before it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        T4Otp otp = (T4Otp) otp(cb -> T4Token.find(t.getTokenId()).generateOtp("5678", null, cb));
        assertTrue(TokenMethods.checkOtp(server(t), otp.getRawValue()));
    }

    @Test
    public void changeProtectionKeepsTheServiceMinimum() throws Exception {
        // The service is keyed as "ctxNode/service", so this entry applies to tokens with ctxNode
        // testNode and service STRICT. It sets TOKEN_PROTECTION 0x10 and a minimum PIN length of
        // 6.
        TokenMethods.services.put("testNode/STRICT", new JSONObject().put("attributes",
                new JSONObject().put("TOKEN_PROTECTION", 0x10).put("MIN_PIN_LEN", 6)));
        T4Token t = active(new JSONObject().put("service", "STRICT").put("ctxNode", "testNode"), T4ProtectionType.T4_PROTECTION_ALPHANUMERIC, "abcdef", false);
        // Switching this token to numeric protection is refused with -38 even though the PIN has 6
        // digits. A 3-character alphanumeric PIN is refused with -39 because it is below
        // MIN_PIN_LEN 6.
        assertEquals(-38, code(call(cb -> t.changeProtection(NUMERIC, "123456", false, null, cb))));
        assertEquals(-39, code(call(cb -> t.changeProtection(T4ProtectionType.T4_PROTECTION_ALPHANUMERIC, "abc", false, null, cb))));
    }

    @Test
    public void aTokenJoiningAGroupTakesTheGroupPin() throws Exception {
        // The second token starts under its own PIN "5555", which differs from the PIN the group
        // will use.
        T4Token first = active(), second = active(null, NUMERIC, "5555", false);
        // Group 0 is refused with -24. Group 5 is accepted once the first token has been verified.
        assertEquals(-24, code(call(cb -> first.addToProtectionGroup(0, PIN, null, cb))));
        ok(call(cb -> first.verifyProtection(PIN, true, 0, null, cb)));
        ok(call(cb -> first.addToProtectionGroup(5, PIN, null, cb)));
        ok(call(cb -> second.verifyProtection("5555", true, 0, null, cb)));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // The second token joins by supplying the group's PIN after verifying its own. The OTP
        // that follows is generated with PIN, not "5555", so joining re-encrypted its seed under
        // the group PIN.
        ok(call(cb -> second.addToProtectionGroup(5, PIN, null, cb)));
        assertEquals(2, T4Token.findInProtectionGroup(5).size());
        T4Otp otp = (T4Otp) otp(cb -> T4Token.find(second.getTokenId()).generateOtp(PIN, null, cb));
        assertTrue(TokenMethods.checkOtp(server(second), otp.getRawValue()));

        // The member is read again from the store so that it carries its group membership. Leaving
        // the group also needs verification, giving -34 before it and success after it.
        T4Token member = T4Token.find(second.getTokenId());
        assertEquals(-34, code(call(member::removeFromProtectionGroup)));
        ok(call(cb -> member.verifyProtection(PIN, true, 0, null, cb)));
        ok(call(member::removeFromProtectionGroup));
        assertEquals(1, T4Token.findInProtectionGroup(5).size());
    }

    @Test
    public void updateStatusTakesTheBackendStatusLabelAndDevice() throws Exception {
        // Two tokens are active and one is only initialized. Each is changed differently on the
        // backend to check how updateStatusForAll maps the changes.
        T4Token disabled = active(), moved = active(), gone = init(null);
        // A backend status of 0 becomes TOKEN_DISABLED locally, and the backend label replaces the
        // local one.
        server(disabled).status = 0;
        server(disabled).label = "renamed";
        // A different cid on the backend record makes the local token TOKEN_MIGRATED.
        server(moved).cid = "another-device";
        // A token with no backend record is deleted from the local store.
        TokenMethods.tokens.remove(gone.getTokenId().getUniqueTokenId());
        Object[] r = obj(T4Token::updateStatusForAll);
        ok(r[0]);
        // The object half of the callback is a list, and it has two entries here.
        assertEquals(2, ((List<?>) r[1]).size());
        assertEquals(T4TokenStatus.TOKEN_DISABLED, T4Token.find(disabled.getTokenId()).getStatus());
        assertEquals("renamed", T4Token.find(disabled.getTokenId()).getLabel());
        assertEquals(T4TokenStatus.TOKEN_MIGRATED, T4Token.find(moved.getTokenId()).getStatus());
        assertNull(T4Token.find(gone.getTokenId()));

        // Setting the backend status back to 1 and refreshing only this token with updateStatus
        // restores TOKEN_ACTIVE.
        server(disabled).status = 1;
        obj(disabled::updateStatus);
        assertEquals(T4TokenStatus.TOKEN_ACTIVE, T4Token.find(disabled.getTokenId()).getStatus());
    }

    @Test
    public void aRemoteNotificationSetsTheStatusOfItsToken() {
        T4Token t = active();
        T4TokenId id = t.getTokenId();
        Bundle data = new Bundle();
        // The notification names its token by the Base64 (NO_WRAP) MD5 of "otpId:otpProvider".
        // Status "2" maps to TOKEN_LOCKED.
        data.putString("tokenid", Base64.encodeToString(T4CryptoUtils.MD5Hash((id.getOtpId() + ":" + id.getOtpProvider()).getBytes()), Base64.NO_WRAP));
        data.putString("status", "2");
        assertEquals(id, T4Token.updateStatusWithRemoteNotification(data));
        assertEquals(T4TokenStatus.TOKEN_LOCKED, T4Token.find(id).getStatus());
        // Delivering the same bundle a second time returns null instead of the id.
        assertNull(T4Token.updateStatusWithRemoteNotification(data));
    }

    @Test
    public void renewAndSetLabelChangeTheBackendToken() {
        T4Token t = active();
        // setLabel changes both the backend record and the stored token.
        ok(call(cb -> t.setLabel("Work", cb)));
        assertEquals("Work", server(t).label);
        assertEquals("Work", T4Token.find(t.getTokenId()).getLabel());
        // renew sets the backend status to -1 and the local status to TOKEN_NOT_INITIALIZED. After
        // that, OTP generation fails with -101.
        ok(call(t::renew));
        assertEquals(-1, server(t).status);
        assertEquals(T4TokenStatus.TOKEN_NOT_INITIALIZED, T4Token.find(t.getTokenId()).getStatus());
        assertEquals(-101, otp(cb -> t.generateOtp(PIN, null, cb)));
    }

    @Test
    public void pushOtpSendsTheNextOtpOfTheToken() throws Exception {
        // An HOTP token is used so that the OTPs compared do not depend on the clock.
        T4Token t = hotpToken();
        // The outbox size is noted so that only the messages this test sends are compared.
        int sent = TokenMethods.outbox.size();
        ok(call(cb -> t.pushOtp(t.getTokenId(), cb)));
        // Four paths push an OTP: from the token, over the SMS channel, from a token id rebuilt
        // from its unique id, and from T4User.pushOtp(2). In the outbox these appear as channels
        // "push", "1", "push" and "2".
        ok(call(cb -> t.getTokenId().pushChannelOtp(T4PushOtpChannel.SMS, cb)));
        ok(call(cb -> new T4TokenId(t.getTokenId().getUniqueTokenId()).pushOtp(cb)));
        ok(call(cb -> T4User.pushOtp(2, cb)));
        // Every pushed message carries the OTP the token generates next, so pushing does not move
        // the token's counter.
        String next = ((T4Otp) otp(cb -> t.generateOtp(PIN, null, cb))).getOtpValue();
        String[] channels = {"push", "1", "push", "2"};
        for (int i = 0; i < 4; i++)
            assertArrayEquals(new String[]{user, channels[i], t.getTokenId().getUniqueTokenId(), next}, TokenMethods.outbox.get(sent + i));
        // A token id the backend does not know gives -4002.
        assertEquals(-4002, code(call(cb -> new T4TokenId("x", "y").pushOtp(cb))));
    }

    @Test
    public void deleteTokenRemovesItOnBothSides() {
        T4Token t = active();
        // Deleting removes the backend record and the local token.
        ok(call(cb -> T4Token.deleteToken(t.getTokenId(), cb)));
        assertNull(server(t));
        assertNull(T4Token.find(t.getTokenId()));
        // The token is saved locally again. A second delete returns -4002 because the backend no
        // longer has it, yet the local copy is still removed.
        t.save();
        assertEquals(-4002, code(call(cb -> T4Token.deleteToken(t.getTokenId(), cb))));
        assertNull(T4Token.find(t.getTokenId()));
    }

    @Test
    public void theLocalStoreKeepsTokensAndTheirAppData() {
        // Two tokens are initialized only. findAll returns exactly these two, and the app data set
        // on one is read back from the store.
        T4Token t = init(null), other = init(null);
        assertEquals(2, T4Token.findAll().size());
        t.setAppData("color", "blue");
        assertEquals("blue", T4Token.find(t.getTokenId()).getAppData("color"));
        t.removeAppData("color");
        assertNull(T4Token.find(t.getTokenId()).getAppData("color"));
        // remove returns 0 when it deletes the token.
        assertEquals(0, T4Token.remove(other.getTokenId()));
        assertNull(T4Token.find(other.getTokenId()));
        // The remaining token, never added to a group, is found under group 0.
        assertEquals(1, T4Token.findInProtectionGroup(0).size());
    }
}
