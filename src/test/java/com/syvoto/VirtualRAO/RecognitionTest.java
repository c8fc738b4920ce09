/*
 * Checks the recognition flow on the device. It covers the shape of a downloaded recognition in JS
 * and fetching the template and CA when the server gives only references. It also covers which
 * recognitions are kept locally, storing edited values and statuses, reporting status changes,
 * storing privacy, and deleting a recognition with its media.
 */
package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.virtualrao.VRRecognition;
import com.syvoto.time4eid.virtualrao.database.RRecognition;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.VraoMethods;

public class RecognitionTest extends ModuleBase {

    /** One JS data entry; visibility null leaves calculatedVisibility out. */
    static WritableMap entry(String parameterId, Object value, Double visibility) {
        WritableMap m = Arguments.createMap();
        m.putString("parameterId", parameterId);
        if (value instanceof Double)
            m.putDouble("value", (Double) value);
        else
            m.putString("value", (String) value);
        if (visibility != null)
            m.putDouble("calculatedVisibility", visibility);
        return m;
    }

    @Test
    public void downloadedRecognitionMapsToTheJsShapeWithItsItems() throws Exception {
        // Sets the app's versionName to 1.10 against a template version of 1.9; the download below
        // is still expected to succeed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        // recognitionData fills name's value in advance; the test expects that item at status 90
        // while the empty front stays at 0.
        String ticket = signUp(info(template("T1").put("version", "1.9"), ca("O1"), 0).put("recognitionData", new JSONObject().put("name", "Anna Rossi")));
        ReadableMap r = download(ticket);
        assertEquals(ticket, r.getString("ticket"));
        assertEquals("O1", r.getString("officeName"));
        assertEquals("Office O1", r.getString("officeLabel"));
        assertEquals("The provider", r.getString("providerLabel"));
        assertEquals("Recognition office", r.getString("description"));
        assertEquals("it", r.getString("language"));
        assertEquals("2023-11-14T22:13Z", r.getString("startDate"));
        // Nothing has been updated yet, so updateDate is null.
        assertEquals(ReadableType.Null, r.getType("updateDate"));
        assertEquals(0, r.getInt("status"));
        assertEquals(6, r.getInt("productType"));
        assertEquals(2, r.getInt("sections"));
        assertEquals(4, r.getArray("data").size());
        assertEquals("Anna Rossi", item(r, "name").getString("value"));
        assertEquals(90, item(r, "name").getInt("status"));
        assertEquals("video", item(r, "name").getString("videoRequired"));
        // name has no position in the template, so it maps to null.
        assertEquals(ReadableType.Null, item(r, "name").getType("position"));
        assertEquals(1, item(r, "doc").getInt("dataType"));
        // The template's choiceAnswer list comes out under choiceAnswers.
        assertEquals("Identity card", item(r, "doc").getArray("choiceAnswers").getMap(0).getString("label"));
        assertEquals(0, item(r, "front").getInt("status"));
        assertEquals(1, item(r, "front").getInt("infoType"));
        // The "optional" visibility text maps to 1 through VRVisibility.fromString.
        assertEquals(1, item(r, "front").getInt("visibility"));
        assertEquals(3, item(r, "video").getInt("position"));
    }

    @Test
    public void templateAndCaGivenByReferenceAreFetched() throws Exception {
        // The info below names the template only by id and key, and the CA only by office, node
        // and provider, so download has to fetch both from what is registered here.
        VraoMethods.addTemplate("key-2", template("T2"));
        VraoMethods.addCa(ca("O2"));
        JSONObject caRef = new JSONObject().put("officeName", "O2").put("nodeId", 7).put("providerName", "Provider");
        String ticket = signUp(info(new JSONObject().put("templateId", "T2").put("templateKey", "key-2"), caRef, 0));
        ReadableMap r = download(ticket);
        assertEquals("Office O2", r.getString("officeLabel"));
        assertEquals(4, r.getArray("data").size());

        VraoMethods.addRecognition(ticket + "b", user, info(new JSONObject().put("templateId", "T3").put("templateKey", "key-3"), caRef, 0));
        // An unknown template key rejects with 2004.
        assertEquals("rejected 2004", call(js -> module.getRecognitionForTicket(ticket + "b", js)).settled.get());
        VraoMethods.addRecognition(ticket + "c", user, info(null, caRef, 0));
        // A null caTemplate rejects with -103.
        assertEquals("rejected -103", call(js -> module.getRecognitionForTicket(ticket + "c", js)).settled.get());
        // Only the first ticket is stored, so the two failed downloads saved nothing locally.
        assertEquals(1, ((ReadableArray) call(module::getLocalRecognitions).value).size());
    }

    @Test
    public void localRecognitionsAreTheDownloadedOnes() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        // Signing up alone stores nothing locally; only download does.
        assertEquals(0, ((ReadableArray) call(module::getLocalRecognitions).value).size());
        download(ticket);
        ReadableArray all = (ReadableArray) call(module::getLocalRecognitions).value;
        assertEquals(1, all.size());
        assertEquals(ticket, all.getMap(0).getString("ticket"));
        assertEquals(ticket, local(ticket).getString("ticket"));
        // An unknown ticket resolves with null instead of rejecting.
        assertNull(local("unknown"));
    }

    @Test
    public void editedValuesAndStatusAreStored() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        download(ticket);
        // name gets visibility 0, doc a numeric value with visibility 1, front visibility 2
        // (Hidden, so its value is not kept), and video status 4 with no visibility.
        call(js -> module.saveTicketWithValue(ticket, entry("name", "Anna Rossi", 0.0), js));
        call(js -> module.saveTicketWithValue(ticket, entry("doc", 5.0, 1.0), js));
        call(js -> module.saveTicketWithValue(ticket, entry("front", "hidden.jpg", 2.0), js));
        call(js -> module.saveTicketWithValueAndStatus(ticket, entry("video", "video.mp4", null), 4, js));
        // Status 42 is rejected with 123, and video still reads video.mp4 below, so the rejected
        // call changed nothing.
        assertEquals("rejected 123", call(js -> module.saveTicketWithValueAndStatus(ticket, entry("video", "x", null), 42, js)).settled.get());

        ReadableMap r = local(ticket);
        assertEquals("Anna Rossi", item(r, "name").getString("value"));
        // A plain value save leaves name's status at 90.
        assertEquals(90, item(r, "name").getInt("status"));
        // A numeric value is stored as its text, so 5.0 reads back as "5.0".
        assertEquals("5.0", item(r, "doc").getString("value"));
        assertNull(item(r, "front").getString("value"));
        assertEquals("video.mp4", item(r, "video").getString("value"));
        assertEquals(4, item(r, "video").getInt("status"));
        // After these edits the recognition as a whole is at status 91.
        assertEquals(91, r.getInt("status"));
    }

    @Test
    public void statusAndPrivacyAreStoredAndStatusChangesReported() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        download(ticket);
        List<String> reported = new ArrayList<>();
        // The callback gets a result code and the ticket; one valid change should report once,
        // with code 0.
        VRRecognition.setRecognitionStatusUpdateCallback((rc, t) -> reported.add(rc + " " + t));
        try {
            assertEquals("resolved", call(js -> module.setRecognitionStatus(ticket, 8, js)).settled.get());
            assertEquals(8, local(ticket).getInt("status"));
            assertEquals(List.of("0 " + ticket), reported);
            assertEquals("rejected 123", call(js -> module.setRecognitionStatus(ticket, 42, js)).settled.get());
            // An invalid status and an unknown ticket both reject with 123.
            assertEquals("rejected 123", call(js -> module.setRecognitionStatus("unknown", 1, js)).settled.get());
        } finally {
            // Clears the static callback so later tests run without it.
            VRRecognition.setRecognitionStatusUpdateCallback(null);
        }
        assertEquals("resolved", call(js -> module.setPrivacy(true, ticket, js)).settled.get());
        // Reads the stored record straight from Realm to see privacyAgreement and showDate, which
        // are set by setPrivacy.
        RRecognition stored = RRecognition.objectForTicket(ticket, T4ID.getRealm());
        assertTrue(stored.isPrivacyAgreement());
        assertNotNull(stored.getShowDate());
    }

    @Test
    public void deleteRemovesTheRecognitionAndItsMedia() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        download(ticket);
        // The item's value is a file name inside dataDir; deleting the recognition must remove
        // that file.
        File photo = new File(dataDir, "front.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        call(js -> module.saveTicketWithValue(ticket, entry("front", "front.jpg", 0.0), js));

        assertEquals("resolved", call(js -> module.deleteRecognition(ticket, js)).settled.get());
        assertFalse(photo.exists());
        // Polls for up to about a second, since the local record may be removed after the promise
        // has resolved.
        for (int i = 0; i < 100 && local(ticket) != null; i++)
            Thread.sleep(10);
        assertNull(local(ticket));
    }
}
