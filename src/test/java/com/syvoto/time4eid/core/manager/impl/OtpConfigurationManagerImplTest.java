package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpConfigurationManager;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpConfiguration;

import org.junit.Test;

public class OtpConfigurationManagerImplTest extends BehindCoreLicence {

    @Test
    public void configurationIsStoredPerAccount() {
        OtpAccountManager m = ManagerFactory.getOtpAccountManager(app);
        OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");
        OtpAccountId other = new OtpAccountId("alice", "prov", "otp2");
        m.initAccount(id, 0);
        m.initAccount(other, 0);
        OtpConfigurationManager c = m.getOtpConfigurationManager(id);
        assertTrue(c.setOtpType(OtpTypeEnum.OTP_TIME_BASED));
        assertTrue(c.setTimeStep(60));
        assertTrue(c.setMacAlg(TokenAlgorithm.TOKEN_ALGORITHM_SHA_512));
        assertTrue(c.setOtpLength(OtpLengthEnum.OTP_LENGHT_8));
        assertTrue(c.enableBE());
        assertTrue(c.enableRawOtp(true));
        assertTrue(c.setFixedMovingFactor(true));
        assertTrue(c.setMaxTryPinCount(3));
        assertTrue(c.setPinProtection(OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC));
        assertTrue(c.disableWrongPinNotification(true));

        OtpConfigurationManager read = m.getOtpConfigurationManager(id);
        assertEquals(OtpTypeEnum.OTP_TIME_BASED, read.getOtpType());
        assertEquals(60, read.getTimeStep());
        assertEquals(TokenAlgorithm.TOKEN_ALGORITHM_SHA_512, read.getMacAlg());
        assertTrue(read.isBEenabled());
        assertEquals(OtpPinProtection.OTP_PIN_PROTECTION_ALPHANUMERIC, read.getPinProtection());
        assertTrue(read.getDisableWrongPinNotification());
        OtpConfiguration stored = ManagerFactory.getDatabaseManager().getAccount(id).getConfiguration();
        assertEquals(OtpLengthEnum.OTP_LENGHT_8, stored.getOtpLength());
        assertTrue(stored.getEnableRawOtp());
        assertTrue(stored.isFixedMovingFactor());
        assertEquals(3, (int) stored.getMaxTryPinCount());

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
