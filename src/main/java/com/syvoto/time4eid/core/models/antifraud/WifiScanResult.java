/*
 * Holds one network's BSSID and SSID and writes them out as a two-field JSONObject.
 */
package com.syvoto.time4eid.core.models.antifraud;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One network seen by a Wi-Fi scan.
 */
public class WifiScanResult {
    private static final String TAG = WifiScanResult.class.getName();

    private String bssid;
    private String ssid;

    public WifiScanResult(String bssid, String ssid) {
        this.bssid = bssid;
        this.ssid = ssid;
    }

    /**
     * Returns null on a JSON error.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            // JSONObject.put with a null value removes the key rather than adding it, so a null
            // bssid or ssid is simply absent from the output.
            jsonObj.put("bssid", bssid);
            jsonObj.put("ssid", ssid);
        } catch (JSONException e) {
            Log.e(TAG, "Json error", e);
            return null;
        }
        return jsonObj;
    }
}
