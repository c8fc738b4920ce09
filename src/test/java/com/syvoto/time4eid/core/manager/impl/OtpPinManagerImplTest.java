/*
 * Checks that the wrong-PIN counter is stored per account. Two increments on one account read back
 * as 2, while a sibling account of the same user stays at 0. The maximum defaults to 5, and
 * setWrongPinCount(0) resets the count.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpPinManager;
import com.syvoto.time4eid.core.models.OtpAccountId;

import org.junit.Test;

public class OtpPinManagerImplTest extends BehindCoreLicence {

    @Test
    public void wrongPinsAreCountedPerAccount() {
        OtpAccountManager m = ManagerFactory.getOtpAccountManager(app);
        OtpAccountId id = new OtpAccountId("alice", "prov", "otp1");
        OtpAccountId other = new OtpAccountId("alice", "prov", "otp2");
        m.initAccount(id, 0);
        m.initAccount(other, 0);
        OtpPinManager p = m.getPinManager(id);
        assertTrue(p.incrementWrongPinCount());
        assertTrue(p.incrementWrongPinCount());
        // Read through a new pin manager, so the value must come from storage and not from p.
        assertEquals(2, m.getPinManager(id).getWrongPinCount());
        assertEquals(0, m.getPinManager(other).getWrongPinCount());
        assertEquals(5, p.getMaxWrongPinCount());
        assertTrue(p.setWrongPinCount(0));
        assertEquals(0, m.getPinManager(id).getWrongPinCount());
    }
}
