/*
 * Checks DeVisu recognitions (mode 1). getRecognitionNotes applies the server's notes to each item
 * and stores the user details sent with the recognition. cancelRecognition either rolls back or
 * deletes on the server, depending on the local status.
 */
package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;

import backend.VraoMethods;

public class ReviewTest extends ModuleBase {

    @Test
    public void reviewerNotesRejectTheNotedItemsAndApproveTheRest() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 1));
        download(ticket);
        VraoMethods.Recognition server = VraoMethods.recognitions.get(ticket);
        // name gets a note, so it is rejected (4) with that note as its description. front's note
        // is empty and video has none, so both end approved (5) with no description.
        server.notes.put("name", "The name does not match the document");
        server.notes.put("front", "");

        assertEquals("resolved", call(js -> module.getRecognitionNotes(ticket, js)).settled.get());
        ReadableMap r = local(ticket);
        assertEquals(server.id, r.getString("recognitionId"));
        assertEquals("Anna", r.getString("userGivenName"));
        // One rejected item puts the whole recognition at status 4.
        assertEquals(4, r.getInt("status"));
        assertEquals(4, item(r, "name").getInt("status"));
        assertEquals("The name does not match the document", item(r, "name").getString("rejectionDescription"));
        assertEquals(5, item(r, "front").getInt("status"));
        assertNull(item(r, "front").getString("rejectionDescription"));
        assertEquals(5, item(r, "video").getInt("status"));
    }

    @Test
    public void cancelDeletesOrRollsBackByStatus() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 1));
        download(ticket);
        VraoMethods.Recognition server = VraoMethods.recognitions.get(ticket);
        // Cancelling straight after download rejects with -24 and leaves the server recognition
        // open.
        assertEquals("rejected -24", call(js -> module.cancelRecognition(ticket, js)).settled.get());
        assertEquals("open", server.status);

        // At local status 7, cancel rolls the server recognition back and resets the local status
        // to 90.
        call(js -> module.setRecognitionStatus(ticket, 7, js));
        assertEquals("resolved", call(js -> module.cancelRecognition(ticket, js)).settled.get());
        assertEquals("rolledback", server.status);
        assertEquals(90, local(ticket).getInt("status"));

        // Notes move the recognition to status 4; cancel then deletes on the server. The local
        // status goes back to 90 with front reset to 90, and the rejected name keeps 4.
        server.notes.put("name", "Wrong name");
        call(js -> module.getRecognitionNotes(ticket, js));
        assertEquals("resolved", call(js -> module.cancelRecognition(ticket, js)).settled.get());
        assertEquals("deleted", server.status);
        ReadableMap r = local(ticket);
        assertEquals(90, r.getInt("status"));
        assertEquals(90, item(r, "front").getInt("status"));
        assertEquals(4, item(r, "name").getInt("status"));
    }
}
