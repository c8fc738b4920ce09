/*
 * Session response that must carry a non-blank "sessionKey" and may carry a nested "tokenData"
 * object. fromJSON returns null if the key is missing, blank per T4Utils.isBlank, or any JSON step
 * fails.
 */
package com.syvoto.time4eid.t4mconnector.models;

import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfo extends T4MResponse {
    private String sessionKey;
    private TokenData tokenData;

    public String getSessionKey() {
        return sessionKey;
    }

    public TokenData getTokenData() {
        return tokenData;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setTokenData(TokenData tokenData) {
        this.tokenData = tokenData;
    }

    public SessionInfo(String key) {
        this.sessionKey = key;
    }

    /**
     * Error form: the session key and token data stay null.
     */
    public SessionInfo(int err, String msg) {
        super (err, msg);
    }

    public static SessionInfo fromJSON(JSONObject jsonData) {

        try {

            // getString throws when sessionKey is absent, which lands in the catch and yields
            // null, the same result as a blank key.
            String key = jsonData.getString("sessionKey");
            if (T4Utils.isBlank(key)) return null;

            SessionInfo sessionData = new SessionInfo (key);
            // TokenData.fromJSON returns null when either token is missing. That leaves tokenData
            // null while the session itself still parses.
            if (!jsonData.isNull("tokenData"))
                sessionData.setTokenData(TokenData.fromJSON(jsonData.getJSONObject("tokenData")));

            return sessionData;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
