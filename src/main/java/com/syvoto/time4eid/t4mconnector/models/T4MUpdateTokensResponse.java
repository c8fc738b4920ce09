/*
 * Response for a token update that carries, beside the error code and message, the JSONArray of
 * enabled devices exactly as passed to its constructor.
 */
package com.syvoto.time4eid.t4mconnector.models;

import org.json.JSONArray;

public class T4MUpdateTokensResponse extends T4MResponse {

    private JSONArray enabledDevices;

    public T4MUpdateTokensResponse(int errCode, String errMsg, JSONArray enabledDevices) {
        super(errCode, errMsg);
        this.enabledDevices = enabledDevices;
    }

    public JSONArray getEnabledDevices() {
        return enabledDevices;
    }

}
