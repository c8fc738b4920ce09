/*
 * Describes how a login must be completed: an auth mode, an OTP type and an integer OTP mode, read
 * from JSON text or a JSON object. The string overload parses the text and delegates to the object
 * overload. That overload sets each field only when its key is present and not JSON null.
 * authNeedsOTP derives its answer from authMode alone.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.utils.T4Utils;
import com.syvoto.time4eid.t4mconnector.enums.T4MAuthModeEnum;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class T4MLoginInfo {

    // static
    private static final String TAG = null;

    // data
    private T4MAuthModeEnum authMode;
    private OtpTypeEnum otpType;
    private int otpMode;

    // public utility methods
    public boolean authNeedsOTP () {
        // Any value other than PASSWORD, including an unset null authMode, counts as needing an
        // OTP.
        return this.authMode != T4MAuthModeEnum.PASSWORD;
    }

    // getters & setters

    public T4MAuthModeEnum getAuthMode() {
        return authMode;
    }

    public int getOtpMode() {
        return otpMode;
    }

    public OtpTypeEnum getOtpType() {
        return otpType;
    }

    public void setAuthMode(T4MAuthModeEnum authMode) {
        this.authMode = authMode;
    }

    public void setOtpMode(int otpMode) {
        this.otpMode = otpMode;
    }

    public void setOtpType(OtpTypeEnum otpType) {
        this.otpType = otpType;
    }

    // static utility methods
    public static T4MLoginInfo fromJSON(String s) {
        // Blank input returns null without an attempt to parse.
        if (T4Utils.isBlank(s)) {
            return null;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(s);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

        return fromJSON(jsonObject);

    }

    public static T4MLoginInfo fromJSON (JSONObject jsonObject) {

        if (jsonObject == null) {
            return null;
        }

        T4MLoginInfo loginInfo = new T4MLoginInfo();

        try {

            // The integer codes are mapped through the enum factories. What an unknown code
            // becomes is decided by T4MAuthModeEnum.fromInteger and OtpTypeEnum.fromInt.
            if (!jsonObject.isNull("authMode")) {
                int iAuthMode = jsonObject.getInt("authMode");
                T4MAuthModeEnum authMode = T4MAuthModeEnum.fromInteger(iAuthMode);
                loginInfo.setAuthMode(authMode);
            }

            // otpMode is a plain int, so when the key is missing it keeps the default 0.
            if (!jsonObject.isNull("otpMode")) {
                int iOtpMode = jsonObject.getInt("otpMode");
                loginInfo.setOtpMode(iOtpMode);
            }

            if (!jsonObject.isNull("otpType")) {
                int iOtpType = jsonObject.getInt("otpType");
                OtpTypeEnum otpType = OtpTypeEnum.fromInt(iOtpType);
                loginInfo.setOtpType(otpType);
            }

        } catch (JSONException e) {
            // A key that is present but not numeric throws in getInt and makes the whole result
            // null.
            Log.e(TAG, e.getMessage(), e);
            return null;
        }


        return loginInfo;
    }
}
