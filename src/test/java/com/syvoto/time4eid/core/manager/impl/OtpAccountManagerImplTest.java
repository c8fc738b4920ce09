/*
 * Exercises the account manager against the account store. Accounts are created with initAccount,
 * listed, queried for state and token id, given a description and removed, and the stored record
 * is read back through the database manager to check what was persisted. A second test shows that
 * initialising an existing account keeps the stored values. It also shows that each call on an
 * account that was never created answers false or null.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.models.OtpAccountDescription;
import com.syvoto.time4eid.core.models.OtpAccountId;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class OtpAccountManagerImplTest extends BehindCoreLicence {

    private final OtpAccountId alice = new OtpAccountId("alice", "prov", "otp1");

    @Test
    public void accountsAndTheirState() {
        OtpAccountManager m = ManagerFactory.getOtpAccountManager(app);
        OtpAccountId bob = new OtpAccountId("bob", "prov", "otp2");
        // The three-argument form attaches a unique token id to the account; bob is created
        // without one.
        assertTrue(m.initAccount(alice, 5, "utid-1"));
        assertTrue(m.initAccount(bob, 1));
        // The list keeps creation order, alice before bob, and getAccountList("alice") narrows it
        // to that username.
        assertEquals(Arrays.asList(alice, bob), m.getAccountList());
        assertEquals(Collections.singletonList(alice), m.getAccountList("alice"));
        assertEquals("utid-1", m.getUniqueTokenId(alice));
        // A new account reports not initialised even though initAccount returned true;
        // setAccountStatus then overwrites the state directly.
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_NOT_INITIALIZED, m.getAccountState(alice));
        assertTrue(m.setAccountStatus(alice, OtpAccountStateEnum.OTP_ACCOUNT_TO_BE_RESYNCHED));
        assertEquals(OtpAccountStateEnum.OTP_ACCOUNT_TO_BE_RESYNCHED, m.getAccountState(alice));

        OtpAccountDescription d = new OtpAccountDescription();
        d.setLabel("Work");
        d.setCtxNode("node");
        assertTrue(m.updateAccountDescription(alice, d));
        // Reads through the database manager rather than the account manager, so these checks
        // prove the label and context node reached storage.
        OtpAccountId stored = ManagerFactory.getDatabaseManager().getAccount(alice).getAccountId();
        assertEquals("Work", stored.getOtpAccountDescription().getLabel());
        assertEquals("node", stored.getOtpAccountDescription().getCtxNode());

        // Removal by username alone deletes alice's account and leaves bob for removeOtpAccount.
        assertTrue(m.removeOtpAccountByUsername("alice", false));
        assertFalse(m.exists(alice));
        assertTrue(m.removeOtpAccount(bob, false));
        assertTrue(m.getAccountList().isEmpty());
    }

    @Test
    public void repeatedInitKeepsTheAccountAndMissingAccountsAreRefused() {
        OtpAccountManager m = ManagerFactory.getOtpAccountManager(app);
        assertTrue(m.initAccount(alice, 5));
        // Still returns true, yet the stored device id stays 5 and no token id appears, so the
        // second call's 9 and "other" are dropped.
        assertTrue(m.initAccount(alice, 9, "other"));
        assertEquals(5, (int) ManagerFactory.getDatabaseManager().getAccount(alice).getDeviceId());
        assertNull(m.getUniqueTokenId(alice));

        OtpAccountId missing = new OtpAccountId("carol", "prov", "otp3");
        // carol was never initialised, so every call below fails with false or null instead of
        // throwing.
        assertFalse(m.setAccountInitialized(missing));
        assertNull(m.getAccountState(missing));
        assertNull(m.getUniqueTokenId(missing));
        assertFalse(m.updateAccountDescription(missing, new OtpAccountDescription()));
        assertFalse(m.removeOtpAccount(missing, false));
    }
}
