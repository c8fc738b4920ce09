/*
 * State of an OTP token: an OtpAccountStateEnum status and an error threshold, carried in JSON
 * under the integer keys "status" and "errorThreshold". fromJSON reads the status and then the
 * threshold, and returns null if either is missing or not numeric. toJSON never returns null: a
 * failed put is logged and skipped, so the output may lack a key.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenStatus {


    // static utils
    private static final String TAG = TokenStatus.class.getName();

    // jsonKeys
    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_ERROR_THRESHOLD = "errorThreshold";

    // data
    private OtpAccountStateEnum statusCode;
    private Integer errorThreshold;

    // getters & setters
    public OtpAccountStateEnum getStatusCode() {
        return statusCode;
    }

    public Integer getErrorThreshold() {
        return errorThreshold;
    }

    public void setStatusCode(OtpAccountStateEnum statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorThreshold(Integer errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    // public utility methods
    public JSONObject toJSON () {
        JSONObject jsonObject = new JSONObject();

        // statusCode
        if (statusCode != null) {
            try {
                // The status travels as the enum's integer code from toInt.
                jsonObject.put(JSON_KEY_STATUS, statusCode.toInt());
            } catch (JSONException e) {
                Log.e(TAG, "token status error", e);
            }
        }

        // errorThreshold
        try {
            // A null threshold removes the key from the output instead of writing a null.
            jsonObject.put(JSON_KEY_ERROR_THRESHOLD, errorThreshold);
        } catch (JSONException e) {
            Log.e(TAG, "token status error", e);
        }

        return jsonObject;

    }

    // static utility methods
    public static TokenStatus fromJSON(JSONObject jsonObject) {
        // For example, {"status":0,"errorThreshold":3} gives the status
        // OtpAccountStateEnum.fromInt(0) with threshold 3. Without "errorThreshold" the result is
        // null.
        TokenStatus tokenStatus = new TokenStatus();

        // status
        try {
            Integer status = jsonObject.getInt(JSON_KEY_STATUS);
            if (status == null) {
                Log.e(TAG, "token status: missing status key");
                return null;
            } else {
                // Conversion of the code is left to OtpAccountStateEnum.fromInt.
                OtpAccountStateEnum tokenStatusEnum = OtpAccountStateEnum.fromInt(status);
                tokenStatus.setStatusCode(tokenStatusEnum);
            }

        } catch (JSONException e) {
            Log.e(TAG, "token status json error", e);
            return null;
        }

        // error threshold
        try {
            // A non-numeric value throws here and ends the parse with null.
            Integer intThreshold = jsonObject.getInt(JSON_KEY_ERROR_THRESHOLD);
            if (intThreshold != null) {
                tokenStatus.setErrorThreshold(intThreshold);
            } else {
                Log.e(TAG, "token status: missing errorThreshold key");
                return null;
            }

        } catch (JSONException e) {
            Log.e(TAG, "token status json error", e);
            return null;
        }

        return tokenStatus;
    }

}
