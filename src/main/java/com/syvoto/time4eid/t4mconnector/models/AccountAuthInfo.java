/*
 * Carries an account's authentication mode and OTP type, read from a server JSON reply, alongside
 * the error fields inherited from T4MResponse.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import com.syvoto.time4eid.t4mconnector.enums.T4MAuthModeEnum;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountAuthInfo extends T4MResponse {

    private static final String TAG = AccountAuthInfo.class.getCanonicalName();

    private T4MAuthModeEnum authMode;

    private OtpTypeEnum otpTypeEnum;

    public AccountAuthInfo() {
        super();
    }

    public AccountAuthInfo(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    /**
     * Each key is optional, and a missing key or a JSON null leaves that field null. A value that
     * is present but not an integer makes getInt throw. That failure is logged and null is
     * returned, not an error response, so callers must check for null.
     */
    public static AccountAuthInfo fromJSON(JSONObject jsonObj) {
        AccountAuthInfo accountAuthInfo = new AccountAuthInfo();
        try {
            if (!jsonObj.isNull("authModeInt")) {
                // The server sends the mode as an integer under authModeInt, which is turned into
                // the enum here.
                accountAuthInfo.authMode = T4MAuthModeEnum.fromInteger(jsonObj.getInt("authModeInt"));
            }
            if (!jsonObj.isNull("otpType")) {
                accountAuthInfo.otpTypeEnum = OtpTypeEnum.fromInt(jsonObj.getInt("otpType"));
            }
            return accountAuthInfo;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public T4MAuthModeEnum getAuthMode() {
        return authMode;
    }

    public void setAuthMode(T4MAuthModeEnum authMode) {
        this.authMode = authMode;
    }

    public OtpTypeEnum getOtpTypeEnum() {
        return otpTypeEnum;
    }

    public void setOtpTypeEnum(OtpTypeEnum otpTypeEnum) {
        this.otpTypeEnum = otpTypeEnum;
    }
}
