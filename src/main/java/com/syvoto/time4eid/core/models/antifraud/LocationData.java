package com.syvoto.time4eid.core.models.antifraud;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix. The timestamp is kept but not written by toJson.
 */
public class LocationData extends AntiFraudData {
    private static final String TAG = LocationData.class.getName();

    private double latitude;
    private double longitude;

    public LocationData(double latitude, double longitude, long timestamp) {
        super(timestamp);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Returns null on a JSON error.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("latitude", latitude);
            jsonObj.put("longitude", longitude);
        } catch (JSONException e) {
            Log.e(TAG, "Json error", e);
            return null;
        }
        return jsonObj;
    }
}
