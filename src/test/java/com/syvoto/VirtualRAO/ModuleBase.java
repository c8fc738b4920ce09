/*
 * Base for the module tests. Before each test it registers a fresh module the way the host app
 * does. It offers helpers that build template, CA and recognition-info JSON, put them into
 * VraoMethods and sign up for them. Other helpers call module methods through JsPromise and read
 * items back from the returned maps. The context, module, dataDir and user fields are per-test
 * state that subclasses read.
 */
package com.syvoto.VirtualRAO;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.syvoto.time4eid.BehindLicence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;

import java.util.function.Consumer;

import backend.VraoMethods;

/** Behind the licence: the module as the host registers it, and recognitions offered by the stand-in. */
public abstract class ModuleBase extends BehindLicence {

    protected ReactApplicationContext context;
    protected Time4IDWrapper module;
    protected String dataDir;
    /**
     * Set only by signUp, so it stays null in a test that never signs up.
     */
    protected String user;

    @Before
    public void registerModule() {
        context = new ReactApplicationContext(app);
        // Takes the first module the package creates; the cast fails if that module is not a
        // Time4IDWrapper.
        module = (Time4IDWrapper) new VirtualRAOPackage().createNativeModules(context).get(0);
        dataDir = app.getApplicationInfo().dataDir;
    }

    /** Calls a @ReactMethod as JS does and waits until its promise settles. */
    protected static JsPromise call(Consumer<Promise> method) {
        JsPromise p = new JsPromise();
        method.accept(p);
        await(p.settled);
        return p;
    }

    /** A text question needing the video, a choice, a picture and the video. */
    protected static JSONObject template(String templateId) throws JSONException {
        // Items in order: name (infoType 0, needs the video, section 1 index 0), doc (dataType 1
        // with one choice), front (infoType 1, visibility "optional") and video (infoType 2,
        // position 3). The template declares two sections.
        return new JSONObject().put("templateId", templateId).put("lang", "it").put("sections", 2).put("data", new JSONArray()
                .put(new JSONObject().put("parameterId", "name").put("name", "Name").put("infoType", 0).put("videoRequired", "video")
                        .put("section", new JSONObject().put("number", 1).put("index", 0)))
                .put(new JSONObject().put("parameterId", "doc").put("name", "Document").put("dataType", 1).put("choiceAnswer",
                        new JSONArray().put(new JSONObject().put("value", "ID").put("label", "Identity card"))))
                .put(new JSONObject().put("parameterId", "front").put("name", "ID front").put("infoType", 1).put("visibility", "optional"))
                .put(new JSONObject().put("parameterId", "video").put("name", "Video").put("infoType", 2).put("position", 3)));
    }

    protected static JSONObject ca(String officeName) throws JSONException {
        return new JSONObject().put("officeName", officeName).put("providerName", "Provider")
                .put("officeLabel", "Office " + officeName).put("providerLabel", "The provider").put("desc", "Recognition office");
    }

    /** A getRecognitionInfo result; DeVisu (mode 1) carries the user and the recognitionId. */
    protected static JSONObject info(JSONObject template, JSONObject ca, int mode) throws JSONException {
        // productType 6 and this creationDate are what RecognitionTest expects back as productType
        // and startDate.
        JSONObject info = new JSONObject().put("caTemplate", template).put("ca", ca)
                .put("creationDate", 1700000000000L).put("productType", 6).put("recognitionMode", mode);
        if (mode == 1)
            info.put("userInfo", new JSONObject().put("name", "Anna").put("surname", "Rossi").put("recognitionId", "R" + System.nanoTime()));
        return info;
    }

    /** Offers the recognition under a new ticket and signs up for it as JS does; returns the ticket. */
    protected String signUp(JSONObject info) {
        // nanoTime keeps tickets and user addresses distinct across tests that share the static
        // VraoMethods maps.
        String ticket = "TK" + System.nanoTime();
        user = ticket.toLowerCase() + "@example.com";
        // A null owner leaves the ticket free for createAccountWithUsername.
        VraoMethods.addRecognition(ticket, null, info);
        JsPromise p = call(js -> module.createAccountWithUsername(ticket, "Secret-1", user, js));
        // On failure the rejection message is shown as the assertion text.
        assertEquals(p.message, "resolved", p.settled.get());
        return ticket;
    }

    protected ReadableMap download(String ticket) {
        JsPromise p = call(js -> module.getRecognitionForTicket(ticket, js));
        assertEquals(p.message, "resolved", p.settled.get());
        return (ReadableMap) p.value;
    }

    protected ReadableMap local(String ticket) {
        // The value is null when no recognition is stored locally for the ticket.
        return (ReadableMap) call(js -> module.getLocalRecognition(ticket, js)).value;
    }

    /** The item map with this parameterId in a recognition map. */
    protected static ReadableMap item(ReadableMap recognition, String parameterId) {
        // Returns the first item whose parameterId matches and fails the test if none does.
        for (int i = 0; i < recognition.getArray("data").size(); i++)
            if (parameterId.equals(recognition.getArray("data").getMap(i).getString("parameterId")))
                return recognition.getArray("data").getMap(i);
        throw new AssertionError("no item " + parameterId);
    }
}
