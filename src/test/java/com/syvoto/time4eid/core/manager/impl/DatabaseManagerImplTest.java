/*
 * Checks core's database-backed stores on the fresh database of BehindCoreLicence: configuration
 * items, fingerprint periods per unique token id, push transaction history per user, and
 * secure-PIN certificates per context node. Transactions and certificates live in the Realm that
 * oobRealm opens before each test. tx writes that Realm through the DAO and history reads it back
 * through the database manager.
 */
package com.syvoto.time4eid.core.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindCoreLicence;
import com.syvoto.time4eid.core.dao.OobTransactionDao;
import com.syvoto.time4eid.core.dao.SecurePinCertificateDao;
import com.syvoto.time4eid.core.enums.OobTransactionStatus;
import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.models.OobTransaction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;

public class DatabaseManagerImplTest extends BehindCoreLicence {

    private Realm realm;

    @Before
    public void openRealm() {
        realm = oobRealm();
    }

    @Test
    public void configurationStoreAndSessionValues() {
        ConfigurationManager c = ManagerFactory.getConfigurationManager();
        // Setting the same key again overwrites instead of failing, so get returns the latest
        // value.
        assertTrue(c.set(new ConfigurationItem("k", "v1")));
        assertTrue(c.set(new ConfigurationItem("k", "v2")));
        assertEquals("v2", c.get("k").getValue());
        assertTrue(c.exists("k"));
        assertTrue(c.delete(new ConfigurationItem("k")));
        assertNull(c.get("k"));
        assertFalse(c.exists("k"));
        // A null value is refused with false instead of being stored.
        assertFalse(c.set(new ConfigurationItem("n", null)));

        DatabaseManager d = ManagerFactory.getDatabaseManager();
        // Periods are kept per unique token id; after removal the getter gives null, not zero.
        assertTrue(d.setFingerprintAuthPeriod("utid-1", 1234L));
        assertEquals(1234L, (long) d.getFingerprintAuthPeriod("utid-1"));
        assertTrue(d.removeFingerprintAuthPeriod("utid-1"));
        assertNull(d.getFingerprintAuthPeriod("utid-1"));
    }

    @Test
    public void configurationWaitsForTheModule() {
        // With both factory fields cleared, the manager has no database, and every call answers
        // false or null instead of throwing.
        ReflectionHelpers.setStaticField(ManagerFactory.class, "databaseManager", null);
        ReflectionHelpers.setStaticField(ManagerFactory.class, "configurationManager", null);
        ConfigurationManager c = ManagerFactory.getConfigurationManager();
        assertFalse(c.set(new ConfigurationItem("k", "v")));
        assertNull(c.get("k"));
        assertFalse(c.exists("k"));
        // The same instance c works after init, so the manager finds the database at call time,
        // not when it was built.
        ManagerFactory.initModule(app, db);
        assertTrue(c.set(new ConfigurationItem("k", "v")));
        assertEquals("v", c.get("k").getValue());
    }

    /**
     * Expiry is always 60000 ms after the given time; repeating a user and id replaces the row, as
     * the single t3 in the history below shows.
     */
    private void tx(String user, String id, long time, OobTransactionStatus status) {
        OobTransaction t = new OobTransaction();
        t.setUserId(user);
        t.setTransactionId(id);
        t.setTitle("Pay " + id);
        t.setTime(time);
        t.setExpiryDate(time + 60000);
        t.setHideHeader(false);
        t.setBase64(false);
        t.setAuthType(1);
        t.setTokenType(0);
        t.setTokenSelect(0);
        t.setSelectConfirm(0);
        t.setStatus(status);
        assertTrue(OobTransactionDao.insertOrUpdate(t, realm));
    }

    private List<String> history(String user) {
        List<String> ids = new ArrayList<>();
        for (OobTransaction t : ManagerFactory.getDatabaseManager().getOobTransactionHistory(app, user))
            ids.add(t.getTransactionId());
        return ids;
    }

    @Test
    public void pushTransactionHistory() {
        tx("alice", "t1", 100, OobTransactionStatus.NEW);
        tx("alice", "t2", 200, OobTransactionStatus.NEW);
        tx("alice", "t3", 300, OobTransactionStatus.NEW);
        tx("alice", "t3", 300, OobTransactionStatus.ACCEPTED);
        tx("alice", "t4", 400, OobTransactionStatus.DENIED);
        tx("bob", "t5", 50, OobTransactionStatus.NEW);
        // Not plain time order: the denied t4 at time 400 leads, the new t2 and t1 follow newest
        // first, and the accepted t3 comes last; the other user's t5 is absent.
        assertEquals(List.of("t4", "t2", "t1", "t3"), history("alice"));
        tx("alice", "t4", 400, OobTransactionStatus.DENIED);
        tx("alice", "t4", 400, OobTransactionStatus.NEW);
        // Once t4 is new again it no longer leads but comes after t1, though its time is the
        // latest; t3 still closes the list.
        assertEquals(List.of("t2", "t1", "t4", "t3"), history("alice"));

        DatabaseManager d = ManagerFactory.getDatabaseManager();
        OobTransaction t3 = d.getOobTransactionById(app, "alice", "t3");
        assertEquals(OobTransactionStatus.ACCEPTED, t3.getStatus());
        assertEquals("Pay t3", t3.getTitle());
        // 60300 is the time 300 plus the 60000 that tx adds.
        assertEquals(60300L, (long) t3.getExpiryDate());
        assertEquals(OobTransactionStatus.DENIED, d.getOobTransactionById(app, "alice", "t4").getStatus());
        // Lookups are per user: t1 under the other user finds nothing.
        assertNull(d.getOobTransactionById(app, "bob", "t1"));

        assertTrue(d.deleteTransaction(app, "alice", "t1"));
        assertEquals(List.of("t2", "t4", "t3"), history("alice"));
        // Deleting all affects only the given user; the other user's t5 remains.
        assertTrue(d.deleteAllTransactions(app, "alice"));
        assertTrue(history("alice").isEmpty());
        assertEquals(List.of("t5"), history("bob"));
    }

    @Test
    public void securePinCertificatesPerContextNode() {
        assertTrue(SecurePinCertificateDao.insertOrUpdate("node1", "cert1", realm));
        // A second certificate for the same node replaces the first.
        assertTrue(SecurePinCertificateDao.insertOrUpdate("node1", "cert2", realm));
        assertTrue(SecurePinCertificateDao.insertOrUpdate("node2", "cert3", realm));
        assertEquals("cert2", SecurePinCertificateDao.find("node1", realm));
        Map<String, String> all = new HashMap<>();
        all.put("node1", "cert2");
        all.put("node2", "cert3");
        assertEquals(all, SecurePinCertificateDao.findAll(realm));
        assertTrue(SecurePinCertificateDao.delete("node1", realm));
        assertNull(SecurePinCertificateDao.find("node1", realm));
        assertEquals("cert3", SecurePinCertificateDao.find("node2", realm));
        assertTrue(SecurePinCertificateDao.deleteAll(realm));
        assertTrue(SecurePinCertificateDao.findAll(realm).isEmpty());
    }
}
