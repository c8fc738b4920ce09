/*
 * Checks that signing up with a ticket ties the ticket to the new account and logs the user in.
 * Also checks that the ticket list shows only the tickets that user owns. It uses the module and
 * helpers from ModuleBase and reads server-side state from VraoMethods and backend.accounts.
 */
package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import backend.VraoMethods;

public class AccountTest extends ModuleBase {

    @Test
    public void createAccountTakesTheTicketAndLogsInWithTheEmail() throws Exception {
        // signUp sets user to the lowercased ticket plus "@example.com", so the owner, the stored
        // firstname and the reported username are all compared against that one address.
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        assertEquals(user, VraoMethods.recognitions.get(ticket).owner);
        assertEquals(user, backend.accounts.get(user).info.getString("firstname"));
        assertEquals(true, call(module::isUserLogged).value);
        assertEquals(user, ((ReadableMap) call(module::getUser).value).getString("username"));

        // The ticket already has an owner after signUp, so a second account on it is expected to
        // reject with code 2001.
        JsPromise again = call(js -> module.createAccountWithUsername(ticket, "Secret-2", "other@example.com", js));
        assertEquals("rejected 2001", again.settled.get());
    }

    @Test
    public void ticketListHoldsTheTicketsOfTheUser() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        // Two tickets now belong to user and one to another address; only the user's two may
        // appear in the list.
        VraoMethods.addRecognition(ticket + "b", user, info(template("T1"), ca("O1"), 0));
        VraoMethods.addRecognition(ticket + "c", "someone@example.com", info(template("T1"), ca("O1"), 0));

        ReadableArray tickets = (ReadableArray) call(module::getListUserTickets).value;
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < tickets.size(); i++)
            listed.add(tickets.getMap(i).getString("ticket"));
        assertEquals(Set.of(ticket, ticket + "b"), listed);
        assertEquals("open", tickets.getMap(0).getString("status"));
    }
}
