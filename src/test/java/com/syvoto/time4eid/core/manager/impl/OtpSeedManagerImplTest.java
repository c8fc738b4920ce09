/*
 * Covers how the seed manager stores a seed. It derives one from parts, ciphers it under a PIN and
 * changes that PIN. It picks the PIN protection from the PIN's characters, falls back to the
 * server half key when there is no PIN, and advances the event counter. Each test starts from
 * newAccount(), an account created with device id 0 and no seed.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpSeedManager;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpSeed;
import com.syvoto.time4eid.core.utils.ByteUtils;

import org.junit.Test;

import java.security.MessageDigest;

public class OtpSeedManagerImplTest extends BehindCoreLicence {

    private final OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");

    private OtpAccountManager newAccount() {
        OtpAccountManager m = ManagerFactory.getOtpAccountManager(app);
        m.initAccount(id, 0);
        return m;
    }

    @Test
    public void seedFromPartsIsCipheredUnderThePin() throws Exception {
        OtpAccountManager m = newAccount();
        assertTrue(m.getSeedManager(id).generateSeed(new String[]{"part1", "part2"}, "1234", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, true));
        // The seed is the hex of SHA-512 over the concatenated parts: 64 bytes, 128 hex
        // characters.
        String expected = ByteUtils.byteToHex(MessageDigest.getInstance("SHA-512").digest("part1part2".getBytes()), false);
        assertEquals(expected, m.getSeedManager(id).getDecipheredSeed("1234").getSeed());
        // Generating a seed also moves the account to the initialised state.
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_INITIALIZED, m.getAccountState(id));
        byte[] stored = ManagerFactory.getDatabaseManager().getAccount(id).getData().getCipheredSeed();
        // The 64-byte seed is stored as 112 ciphered bytes, and its first 16 bytes must not appear
        // in their hex.
        assertEquals(112, stored.length);
        assertFalse(ByteUtils.byteToHex(stored, false).contains(expected.substring(0, 32)));

        // Re-ciphers the same seed under 5678, which must then decipher it.
        assertTrue(m.getSeedManager(id).changePin_internal("1234", "5678", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, true));
        assertEquals(expected, m.getSeedManager(id).getDecipheredSeed("5678").getSeed());
    }

    @Test
    public void aWrongPinIsDetectedOnlyWithTheNotification() throws Exception {
        OtpAccountManager m = newAccount();
        String hex = SEED96;
        assertTrue(m.getSeedManager(id).setSeed(seed(hex), "1234", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, true));
        // With wrong-PIN notification on, a wrong PIN throws WrongPinException.
        assertThrows(WrongPinException.class, () -> m.getSeedManager(id).getDecipheredSeed("9999"));
        assertEquals(hex, m.getSeedManager(id).getDecipheredSeed("1234").getSeed());

        // With it off, a wrong PIN silently deciphers to a different seed, while the right PIN
        // still returns the original.
        assertTrue(m.getSeedManager(id).setSeed(seed(hex), "1234", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, false));
        assertNotEquals(hex, m.getSeedManager(id).getDecipheredSeed("9999").getSeed());
        assertEquals(hex, m.getSeedManager(id).getDecipheredSeed("1234").getSeed());
    }

    @Test
    public void protectionFollowsThePinAndNoPinNeedsTheServerHalfKey() throws Exception {
        OtpAccountManager m = newAccount();
        OtpSeed s = seed(RFC_SEED);
        assertTrue(m.getSeedManager(id).setSeed(s, "12ab"));
        // A PIN containing a letter selects alphanumeric protection; digits only select numeric.
        assertEquals(OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC, m.getOtpConfigurationManager(id).getPinProtection());
        assertEquals(s.getSeed(), m.getSeedManager(id).getDecipheredSeed("12ab").getSeed());
        assertTrue(m.getSeedManager(id).setSeed(s, "1234"));
        assertEquals(OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, m.getOtpConfigurationManager(id).getPinProtection());

        // An empty PIN is refused; a null PIN is accepted only once a server half key is stored
        // for the user.
        assertFalse(m.getSeedManager(id).setSeed(s, ""));
        assertTrue(ManagerFactory.getHardeningManager().setServerHalfKey("alice", new byte[16]));
        assertTrue(m.getSeedManager(id).setSeed(s, null));
        assertEquals(OtpPinProtection.OTP_PIN_PROTECTION_NONE, m.getOtpConfigurationManager(id).getPinProtection());
        // With no protection, the PIN argument is ignored.
        assertEquals(s.getSeed(), m.getSeedManager(id).getDecipheredSeed("ignored").getSeed());
        ManagerFactory.getHardeningManager().removeServerHalfKey("alice");
        // Once the half key is removed, the PIN-less seed cannot be deciphered and null is
        // returned.
        assertNull(m.getSeedManager(id).getDecipheredSeed(null));

        // An empty PIN or an empty parts array makes generateSeed return false.
        assertFalse(m.getSeedManager(id).generateSeed(new String[]{"a"}, "", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, true));
        assertFalse(m.getSeedManager(id).generateSeed(new String[0], "1234", OtpPinProtection.OTP_PIN_PROTECTION_NUMERIC, true));
    }

    @Test
    public void onlyAnEventTokenMovesItsFactor() {
        OtpAccountManager m = newAccount();
        OtpSeedManager sm = m.getSeedManager(id);
        // A new account is event-based, so the factor moves from 0 to 1 to 2.
        assertTrue(sm.incrementMovingFactor());
        assertTrue(sm.incrementMovingFactor());
        assertEquals(2L, (long) ManagerFactory.getDatabaseManager().getAccount(id).getData().getMovingFactor());
        m.getOtpConfigurationManager(id).setOtpType(OtpTypeEnum.OTP_TIME_BASED);
        // On a time-based token the factor is not moved and false is returned.
        assertFalse(m.getSeedManager(id).incrementMovingFactor());
    }
}
