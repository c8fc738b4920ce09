/*
 * Response whose body is a flat JSON object, exposed as a map from each top-level key to its
 * value. The map is filled lazily: getData parses the inherited response text whenever it finds
 * the map empty, then returns that same map. Values are stored as org.json reads them, so nested
 * objects and arrays stay JSONObject and JSONArray.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataResponse extends T4MResponse {

    // statics
    private static final String TAG = null;

    // data
    private Map<String, Object> data;

    private boolean processResponse (String response) {
        // Clearing first keeps values from an earlier parse out of the new result.
        data.clear();

        JSONObject jsonData;
        try {
            jsonData = new JSONObject(response);
        } catch (JSONException e) {
            Log.e(TAG, "json error", e);
            // Unparseable text leaves the map empty and returns true. A key that fails to read is
            // skipped, and the remaining keys are still copied.
            return true;
        }

        Iterator<String> keyIterator = jsonData.keys();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            try {
                data.put(key, jsonData.get(key));
            } catch (JSONException e) {
                Log.e(TAG, "json result error", e);
            }
        }

        return  false;

    }

    // getters& setters
    public Map<String, Object> getData() {

        // An empty map triggers a parse on every call, so a body of {} or of non-JSON text is
        // parsed again each time. A body of {"a":1} fills the map once, and later calls return it
        // as it is.
        if (data.size() == 0) {
            processResponse(this.getResponse());
        }

        return data;
    }


    // constructors
    public UserDataResponse(Integer errorCode, String errorMessage) {
        super(errorCode, errorMessage);
        data = new HashMap<String, Object>();
    }

    public UserDataResponse(Integer errorCode) {
        super(errorCode);
        data = new HashMap<String, Object>();
    }

    /**
     * Copies the code, message and raw text from another response so that its body can be read as
     * a map.
     */
    public UserDataResponse(T4MResponse response) {
        super(response.getErrorCode(), response.getErrorMessage());
        this.setResponse(response.getResponse());
        data = new HashMap<String, Object>();
    }

    public UserDataResponse() {
        super();
        data = new HashMap<String, Object>();
    }




}
