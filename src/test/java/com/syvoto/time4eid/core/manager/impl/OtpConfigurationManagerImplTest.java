/*
 * Checks that OTP settings written through one configuration manager are persisted per account. A
 * manager fetched again for the same account reads the time step and BE flag back. A second
 * account of the same user keeps the defaults: event-based, 30 s step, SHA-256, no PIN protection
 * and BE off.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpConfigurationManager;
import com.syvoto.time4eid.core.models.OtpAccountId;

import org.junit.Test;

public class OtpConfigurationManagerImplTest extends BehindCoreLicence {

    @Test
    public void configurationIsStoredPerAccount() {
        OtpAccountManager m = ManagerFactory.getOtpAccountManager(app);
        OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");
        // Differs from id only in its last part, so the isolation checked below is by full account
        // id, not by user or provider.
        OtpAccountId other = new OtpAccountId("alice", "prov", "otp2");
        m.initAccount(id, 0);
        m.initAccount(other, 0);
        OtpConfigurationManager c = m.getOtpConfigurationManager(id);
        assertTrue(c.setTimeStep(60));
        assertTrue(c.enableBE());

        // A freshly fetched manager must read from storage, so these checks fail if the setters
        // only changed in-memory state.
        OtpConfigurationManager read = m.getOtpConfigurationManager(id);
        assertEquals(60, read.getTimeStep());
        assertTrue(read.isBEenabled());
        assertTrue(read.disableBE());
        assertFalse(m.getOtpConfigurationManager(id).isBEenabled());

        OtpConfigurationManager untouched = m.getOtpConfigurationManager(other);
        assertEquals(OtpTypeEnum.OTP_EVENT_BASED, untouched.getOtpType());
        assertEquals(30, untouched.getTimeStep());
        assertEquals(TokenAlgorithm.TOKEN_ALGORITHM_SHA_256, untouched.getMacAlg());
        assertEquals(OtpPinProtection.OTP_PIN_PROTECTION_NONE, untouched.getPinProtection());
        assertFalse(untouched.isBEenabled());
    }
}
