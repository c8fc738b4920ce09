/*
 * Carries a list of pending token entries, each an InitTokenResponse, and converts it to and from
 * a JSON object whose "token" key holds an array of those entries. fromJSON starts from an empty
 * response and hands each array element to InitTokenResponse.fromJSON. It appends the non-null
 * results through addToken. toJSON walks the list in order and asks each entry for its own JSON.
 * Both directions return null as soon as a JSON step throws, so no partial result is returned. The
 * error code and message come from T4MResponse and are not part of the JSON.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingTokenResponse extends T4MResponse {

    // static
    private static final String TAG = PendingTokenResponse.class.getName();

    // json keys
    private static final String JSON_KEY_TOKEN = "token";

    // data
    private List<InitTokenResponse> tokenList;

    // constructor
    public PendingTokenResponse() {
        super();
        // Each constructor starts with an empty list, so addToken and getTokenList work without a
        // null check.
        this.tokenList = new ArrayList<InitTokenResponse>();
    }

    public PendingTokenResponse(Integer errorCode) {
        super(errorCode);
        this.tokenList = new ArrayList<InitTokenResponse>();
    }

    public PendingTokenResponse(Integer errorCode, String errorMessage) {
        super(errorCode, errorMessage);
        this.tokenList = new ArrayList<InitTokenResponse>();
    }

    // public static utils
    public static PendingTokenResponse fromJSON(JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        PendingTokenResponse result = new PendingTokenResponse();

        // A missing "token" key is not an error: the result keeps its empty list, so {} yields a
        // response with zero tokens.
        if (jsonObject.has(JSON_KEY_TOKEN)) {
            JSONArray jsonArray;
            try {
                jsonArray = jsonObject.getJSONArray(JSON_KEY_TOKEN);
            } catch (JSONException e) {
                Log.e(TAG, "pending token error", e);
                return null;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    InitTokenResponse initTokenResponse = InitTokenResponse.fromJSON(jsonArray.getJSONObject(i));
                    // Entries that InitTokenResponse.fromJSON rejects with null are skipped and
                    // the parse goes on. Only a JSONException, such as an element that is not an
                    // object, makes the whole method return null.
                    if (initTokenResponse != null) {
                        result.addToken(initTokenResponse);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "pending token error", e);
                    return null;
                }
            }
        }

        return result;
    }

    // getters e setters
    public void addToken(InitTokenResponse initTokenResponse) {
        // The list can be null after setTokenList(null), so it is recreated here on demand.
        if (tokenList == null) {
            tokenList = new ArrayList<InitTokenResponse>();
        }
        tokenList.add(initTokenResponse);
    }

    public List<InitTokenResponse> getTokenList() {
        return this.tokenList;
    }

    public void setTokenList(List<InitTokenResponse> tokenList) {
        this.tokenList = tokenList;
    }

    //public methods
    public JSONObject toJSON() {

        JSONObject jsonObject = new JSONObject();

        // A null or empty list emits no "token" key at all, so an empty response serializes to {}
        // and parses back to an empty list.
        if (tokenList != null && tokenList.size() != 0) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < tokenList.size(); i++) {
                jsonArray.put(tokenList.get(i).toJSON());
            }

            try {
                jsonObject.put(JSON_KEY_TOKEN, jsonArray);
            } catch (JSONException e) {
                Log.e(TAG, "pending token error", e);
                return null;
            }
        }

        return jsonObject;

    }

}
