/*
 * Sends the virtual recognition calls that create an account and list the user's recognition
 * tickets, both through T4Command's asynchronous JSON API on the same endpoint. Each method builds
 * its JSON parameters first and reports a build failure straight to the caller's callback without
 * sending anything; otherwise the callback runs when the server replies.
 */
package com.syvoto.time4eid.virtualrao;

import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.models.T4User;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.virtualrao.interfaces.VRListUserTicketsCB;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VRao {

    /**
     * Whatever the reply, it goes to T4User.completeLogin together with the caller's callback, the
     * username and the rememberMe flag.
     */
    public static void createAccount(final String email,
                                     final String pwd,
                                     final String ticket,
                                     final T4ResponseCallback responseCB) {

        // The default locale's language code is sent as the account language.
        String deviceLanguage = Locale.getDefault().getLanguage();
        final JSONObject param = new JSONObject();
        JSONObject userData = new JSONObject();
        try {
            param.put("ticket", ticket);
            param.put("login", email);
            param.put("password", pwd);
            param.put("language", deviceLanguage);
            param.put("rememberMe", true);
            param.put("deviceInfo", T4Command.createDeviceInfo());
            // The email is also sent as the user's first name in userData.
            userData.put("firstname", email);
            param.put("userData", userData);

        } catch (JSONException e) {
            // A build failure is reported with a fixed error code and no request is made.
            responseCB.onResponseReceived(new T4Response(-102, e.getLocalizedMessage()));
            return;
        }

        final HashMap<String, Object> info = new HashMap<>();
        info.put("username", email);
        info.put("rememberMe", true);

        T4Command.callApiForJsonResponseAsync(T4Command.VRAO_ENDPOINT, "createAccount", param, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response t4Response) {
                        T4User.completeLogin(t4Response, 0, info, responseCB);
                    }
                });
    }

    /**
     * A server error reaches the callback with null tickets; a successful reply must parse as a
     * JSON array, otherwise the callback gets a fixed error code and null.
     */
    public static void listUserTickets(final VRListUserTicketsCB listUserTicketsCB) {
        JSONObject param;
        try {
            param = T4Command.paramsWithSession(false);
        } catch (JSONException e) {
            // A failure to build the session parameters is reported with its own fixed code and no
            // request is made.
            listUserTicketsCB.callback(new T4Response(516, e.getLocalizedMessage()), null);
            return;
        }
        T4Command.callApiForJsonResponseAsync(T4Command.VRAO_ENDPOINT, "listRecognitionTickets", param, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response t4Response) {
                        if (t4Response.hasError()) {
                            listUserTicketsCB.callback(t4Response, null);
                        } else {
                            try {
                                JSONArray tickets = new JSONArray(t4Response.getResponse());
                                listUserTicketsCB.callback(t4Response, tickets);
                            } catch (JSONException e) {
                                t4Response = new T4Response(-2, e.getLocalizedMessage());
                                listUserTicketsCB.callback(t4Response, null);
                            }
                        }
                    }
                });
    }
}
