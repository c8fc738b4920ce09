/*
 * An anti-fraud sample of Wi-Fi state: the SSID and BSSID of the current network and a list of
 * scan results. toJson writes these out, converting each scan result through its own toJson.
 */
package com.syvoto.time4eid.core.models.antifraud;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiData extends AntiFraudData {
    private static final String TAG = WifiData.class.getName();

    private String currentBSSID;
    private String currentSSID;
    private List<WifiScanResult> resultList;

    /**
     * Mind the argument order: the SSID comes before the BSSID, which is the reverse of the field
     * order.
     */
    public WifiData(String currentSSID, String currentBSSID, List<WifiScanResult> list, long timestamp) {
        super(timestamp);
        this.currentSSID = currentSSID;
        this.currentBSSID = currentBSSID;
        this.resultList = list;
        this.timestamp = timestamp;
    }

    public String getCurrentBSSID() {
        return currentBSSID;
    }

    public String getCurrentSSID() {
        return currentSSID;
    }

    public List<WifiScanResult> getResultList() {
        return resultList;
    }

    public void setCurrentBSSID(String currentBSSID) {
        this.currentBSSID = currentBSSID;
    }

    public void setCurrentSSID(String currentSSID) {
        this.currentSSID = currentSSID;
    }

    public void setResultList(List<WifiScanResult> resultList) {
        this.resultList = resultList;
    }

    /**
     * resultList must be non-null; an empty list gives an empty "scanResult" array. The entries
     * keep the list's order. A null SSID or BSSID leaves that key out. Returns null on a
     * JSONException.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("bssid", currentBSSID);
            jsonObj.put("ssid", currentSSID);

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < resultList.size(); i++) {
                jsonArray.put(resultList.get(i).toJson());
            }

            jsonObj.put("scanResult", jsonArray);
        } catch (JSONException e) {
            Log.e(TAG, "Json error", e);
            return null;
        }
        return jsonObj;
    }
}
