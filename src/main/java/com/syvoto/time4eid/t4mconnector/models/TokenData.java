/*
 * Pair of user and session token strings whose JSON form uses the keys "userToken" and
 * "sessionToken". fromJSON requires both keys and returns null if either is missing. toJSON writes
 * both back, so a TokenData with both tokens set round-trips.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenData {

    // static
    private static final String TAG = TokenData.class.getName();

    // json keys
    private static final String USER_TOKEN = "userToken";
    private static final String SESSION_TOKEN = "sessionToken";

    // tokens
    private String userToken;
    private String sessionToken;

    // getters & setters
    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }


    // constructor
    public TokenData(String userToken, String sessionToken) {
        this.userToken = userToken;
        this.sessionToken = sessionToken;
    }

    public TokenData() {
    }

    // public static utils
    public static TokenData fromJSON(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        TokenData tokenData = new TokenData();

        // userToken
        try {

            // A missing key throws JSONException here and returns null. userToken is checked
            // first, so its error is the one logged when both keys are absent.
            tokenData.setUserToken(jsonObject.getString(USER_TOKEN));

        } catch (JSONException e) {
            Log.e(TAG, "userToken error", e);
            return null;
        }

        // sessionToken
        try {

            tokenData.setSessionToken(jsonObject.getString(SESSION_TOKEN));

        } catch (JSONException e) {
            Log.e(TAG, "sessionToken error", e);
            return null;
        }

        return tokenData;
    }


    // public utils
    public JSONObject toJSON () {

        // put with a null token removes the key instead of writing it. An unset token is then
        // absent from the output, and fromJSON would reject the result.
        JSONObject jsonObject = new JSONObject();

        try {
            // userToken
            jsonObject.put(USER_TOKEN, this.userToken);
            // session token
            jsonObject.put(SESSION_TOKEN, this.sessionToken);

        } catch (JSONException e) {
            Log.e(TAG, "session error", e);
            return null;
        }

        return jsonObject;
    }


}
