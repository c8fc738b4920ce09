/*
 * Checks submitting a recognition with uploadTicketFromDictionary. The value items go in
 * recognitionData and the file items are uploaded from dataDir with progress events. The privacy
 * flag set before is sent too, and afterwards the local recognition is marked complete. A second
 * test makes the upload endpoint keep returning error -3001 and checks that the upload is tried
 * exactly twice before rejecting.
 */
package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import backend.VraoMethods;

public class SubmitTest extends ModuleBase {

    @Test
    public void submitUploadsTheFilesIntactWithProgressAndCompletes() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        download(ticket);
        byte[] photo = new byte[150000];
        byte[] video = new byte[1000];
        // Fixed seeds give known random bytes, so assertArrayEquals proves each file arrived byte
        // for byte.
        new Random(1).nextBytes(photo);
        new Random(2).nextBytes(video);
        Files.write(new File(dataDir, "front.jpg").toPath(), photo);
        Files.write(new File(dataDir, "video.mp4").toPath(), video);
        // Privacy must be set first; it is expected in the submission as privacyAgreement together
        // with showDate.
        call(js -> module.setPrivacy(true, ticket, js));

        WritableArray data = Arguments.createArray();
        data.pushMap(RecognitionTest.entry("name", "Anna Rossi", 0.0));
        data.pushMap(RecognitionTest.entry("front", "front.jpg", 0.0));
        // doc is left out of the dictionary; only name, front and video are sent.
        data.pushMap(RecognitionTest.entry("video", "video.mp4", 0.0));
        WritableMap dictionary = Arguments.createMap();
        dictionary.putString("ticket", ticket);
        dictionary.putArray("data", data);
        JsPromise p = call(js -> module.uploadTicketFromDictionary(dictionary, js));
        assertEquals(p.message, "resolved", p.settled.get());

        VraoMethods.Recognition server = VraoMethods.recognitions.get(ticket);
        assertEquals("completed", server.status);
        assertArrayEquals(photo, server.files.get("front"));
        assertArrayEquals(video, server.files.get("video"));
        JSONArray sent = server.submitted.getJSONArray("recognitionData");
        // Only name is a value item, so recognitionData holds one entry; front and video travel as
        // files.
        assertEquals(1, sent.length());
        assertEquals("Anna Rossi", sent.getJSONObject(0).getString("value"));
        assertTrue(server.submitted.getBoolean("privacyAgreement"));
        assertTrue(server.submitted.has("showDate"));

        List<Double> progress = new ArrayList<>();
        for (Map.Entry<String, Object> e : context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEvents())
            if (e.getKey().equals("T4IDProgressUpload"))
                progress.add(((ReadableMap) e.getValue()).getDouble("progress"));
        // Exactly four T4IDProgressUpload events, each higher than the last, ending above 0.99 and
        // not above 1.
        assertEquals(4, progress.size());
        for (int i = 1; i < progress.size(); i++)
            assertTrue(progress.get(i) > progress.get(i - 1));
        assertTrue(progress.get(3) > 0.99 && progress.get(3) <= 1);

        ReadableMap r = local(ticket);
        // After completion the local recognition is at status 1 and holds the recognitionId the
        // server assigned.
        assertEquals(1, r.getInt("status"));
        assertEquals(server.id, r.getString("recognitionId"));
    }

    @Test
    public void anUploadTheServerKeepsFailingToDecipherIsRetriedOnce() throws Exception {
        String ticket = signUp(info(template("T1"), ca("O1"), 0));
        download(ticket);
        Files.write(new File(dataDir, "video.mp4").toPath(), new byte[1000]);
        call(js -> module.setPrivacy(true, ticket, js));
        AtomicInteger uploads = new AtomicInteger();
        // Sends this ticket's uploads to the handler below so its replies can be controlled.
        VraoMethods.recognitions.get(ticket).uploadUrl = "/upload/" + ticket;
        backend.context("/upload/" + ticket, ex -> {
            // The request body is read in full before the reply is sent.
            Backend.readAll(ex.getRequestBody());
            // The first two uploads get error -3001; only a third would succeed.
            String reply = uploads.incrementAndGet() <= 2 ? "{\"error\":{\"errorCode\":-3001,\"errorMessage\":\"decipher error\"}}" : "{\"success\":true}";
            Backend.send(ex, 200, "application/json", reply.getBytes());
        });

        WritableArray data = Arguments.createArray();
        data.pushMap(RecognitionTest.entry("video", "video.mp4", 0.0));
        WritableMap dictionary = Arguments.createMap();
        dictionary.putString("ticket", ticket);
        dictionary.putArray("data", data);
        JsPromise p = call(js -> module.uploadTicketFromDictionary(dictionary, js));
        // The original upload plus one retry both fail, so the call rejects with -3001 after
        // exactly two uploads.
        assertEquals("rejected -3001", p.settled.get());
        assertEquals(2, uploads.get());
    }
}
