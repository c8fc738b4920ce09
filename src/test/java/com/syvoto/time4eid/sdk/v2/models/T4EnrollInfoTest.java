/*
 * Saves enrollment progress for two users and checks that a later save overwrites the first user's
 * record. getCurrent with no argument follows the logged-in user. After completed even the first
 * user's record is gone, and a null user yields null.
 */
package com.syvoto.time4eid.sdk.v2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvoto.time4eid.BehindLicence;

import org.junit.Test;

public class T4EnrollInfoTest extends BehindLicence {

    @Test
    public void saveKeepsOneRecordPerUserUntilCompleted() {
        T4EnrollInfo alice = new T4EnrollInfo();
        alice.username = "alice";
        alice.step = 2;
        alice.save();
        alice.step = 3;
        alice.tokenService = "BANK";
        alice.tokenApproved = true;
        alice.save();
        T4EnrollInfo bob = new T4EnrollInfo();
        bob.username = "bob";
        bob.save();

        T4EnrollInfo got = T4EnrollInfo.getCurrent("alice");
        assertEquals(3, got.step);
        assertEquals("BANK", got.tokenService);
        assertTrue(got.tokenApproved);
        T4Config.setLoggedUser("bob", 1);
        assertEquals("bob", T4EnrollInfo.getCurrent().username);
        T4EnrollInfo.completed();
        assertNull(T4EnrollInfo.getCurrent("alice"));
        assertNull(T4EnrollInfo.getCurrent(null));
    }
}
