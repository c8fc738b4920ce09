/*
 * An anti-fraud sample of device properties that stay the same between readings: name,
 * manufacturer, serial number, system version, rooted flag and OS name. The constructor sets only
 * the timestamp. The other values come from setters and are written by toJson.
 */
package com.syvoto.time4eid.core.models.antifraud;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class StaticInfoData extends AntiFraudData {
    private static final String TAG = StaticInfoData.class.getName();

    private static final String OS = "Android";

    private String deviceSerialNum;
    private String deviceProducer;
    private String deviceName;
    /**
     * deviceOS is fixed to "Android" and has no setter, so every sample reports that OS.
     */
    private String deviceOS = OS;
    private boolean isDeviceRooted;
    /**
     * systemVersion stays 0 and isDeviceRooted stays false until they are set, and toJson writes
     * those defaults.
     */
    private int systemVersion;

    public StaticInfoData(long timestamp) {
        super(timestamp);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getDeviceProducer() {
        return deviceProducer;
    }

    public String getDeviceSerialNum() {
        return deviceSerialNum;
    }

    public int getSystemVersion() {
        return systemVersion;
    }

    public boolean isDeviceRooted() {
        return isDeviceRooted;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceProducer(String producer) {
        this.deviceProducer = producer;
    }

    public void setDeviceRooted(boolean isDeviceRooted) {
        this.isDeviceRooted = isDeviceRooted;
    }

    public void setDeviceSerialNum(String deviceSerialNum) {
        this.deviceSerialNum = deviceSerialNum;
    }

    public void setSystemVersion(int systemVersion) {
        this.systemVersion = systemVersion;
    }

    /**
     * Some keys differ from the field names: systemVersion is written as "deviceSystemVersion" and
     * isDeviceRooted as "deviceIsRooted". A null string field is left out, because org.json
     * removes a key that is put with null. Returns null on a JSONException.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("deviceName", deviceName);
            jsonObj.put("deviceProducer", deviceProducer);
            jsonObj.put("deviceSerialNum", deviceSerialNum);
            jsonObj.put("deviceSystemVersion", systemVersion);
            jsonObj.put("deviceIsRooted", isDeviceRooted);
            jsonObj.put("deviceOS", deviceOS);
        } catch (JSONException e) {
            Log.e(TAG, "Json error", e);
            return null;
        }
        return jsonObj;
    }
}
