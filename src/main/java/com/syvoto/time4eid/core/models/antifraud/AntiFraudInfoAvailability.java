/*
 * Records four availability flags, for Wi-Fi, mobile data, GPS location and network location, and
 * renders them as a JSON string through toString. Every flag is false until it is set.
 */
package com.syvoto.time4eid.core.models.antifraud;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AntiFraudInfoAvailability {
    private static final String TAG = AntiFraudInfoAvailability.class.getName();

    /**
     * These output keys differ from the field names; for example, isWifiAvailable is written as
     * "wifi".
     */
    private static final String JSON_KEY_WIFI_ENABLED = "wifi";
    private static final String JSON_KEY_MOBILE_ENABLED = "mobile";
    private static final String JSON_KEY_GPS_ENABLED = "gps";
    private static final String JSON_KEY_NETWORK_LOCATION_ENABLED = "networkLocation";

    /**
     * Because the default is false, an unset flag is reported as unavailable.
     */
    private boolean isGpsLocationAvailable = false;
    private boolean isNetworkLocationAvailable = false;
    private boolean isMobileNetAvailable = false;
    private boolean isWifiAvailable = false;

    public boolean getGpsLocationAvailability() {
        return isGpsLocationAvailable;
    }

    public boolean getMobileNetAvailability() {
        return isMobileNetAvailable;
    }

    public boolean getNetworkLocationAvailability() {
        return isNetworkLocationAvailable;
    }

    public boolean getWifiAvailability() {
        return isWifiAvailable;
    }

    public void setGpsLocationAvailability(boolean isGpsLocationAvailable) {
        this.isGpsLocationAvailable = isGpsLocationAvailable;
    }

    public void setMobileNetAvailability(boolean isMobileNetAvailable) {
        this.isMobileNetAvailable = isMobileNetAvailable;
    }

    public void setNetworkLocationAvailability(boolean isNetworkLocationAvailable) {
        this.isNetworkLocationAvailable = isNetworkLocationAvailable;
    }

    public void setWifiAvailability(boolean isWifiAvailable) {
        this.isWifiAvailable = isWifiAvailable;
    }

    /**
     * Returns compact JSON text such as
     * {"wifi":true,"mobile":false,"gps":false,"networkLocation":false}, or null if building the
     * object throws.
     */
    public String toString()
    {
        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put(JSON_KEY_WIFI_ENABLED, isWifiAvailable);
            jsonObj.put(JSON_KEY_MOBILE_ENABLED, isMobileNetAvailable);
            jsonObj.put(JSON_KEY_GPS_ENABLED, isGpsLocationAvailable);
            jsonObj.put(JSON_KEY_NETWORK_LOCATION_ENABLED, isNetworkLocationAvailable);
        }
        catch (JSONException e) {
            Log.e(TAG, "Json error", e);
            return null;
        }
        return jsonObj.toString();
    }
}
