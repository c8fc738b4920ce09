package com.syvoto.time4eid.sdk.v2.models;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4OtpType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-Time Password Time4ID.
 *
 */
public class T4Otp implements Serializable {

    /**
     * Tag for error logs; the class name keeps log lines traceable to OTP parsing.
     */
    private static final String TAG = T4Otp.class.getCanonicalName();
    /**
     * fromJSON and toJSON share these keys, so renaming one changes the stored format in both
     * directions.
     */
    private static final String JSON_KEY_OTP = "otp";
    private static final String JSON_KEY_TIME_BASED_STEP = "timeBasedStep";
    /**
     * The value under this key is in milliseconds: fromJSON stores it through the milliseconds
     * setter and toJSON writes the field unchanged.
     */
    private static final String JSON_KEY_TIME_BASED_GENERATION  = "timeBasedGeneration";
    private static final String JSON_KEY_OTP_TYPE  = "otpType";

    /**
     * OTP value.
     */
    private String otpValue;

    /**
     * OTP raw value.
     */
    private String rawValue;

    /**
     * OTP generation time in milliseconds.
     */
    private Long timeBasedGenerationTime;

    /**
     * OTP generation step.
     */
    private int timeBasedStep;

    /**
     * OTP type.
     */
    private T4OtpType otpType;

    /**
     * Antifraud data.
     */
    private String antifraudData;


    /**
     * Constructor.
     * @param otpValue OTP Value
     * @param rawValue OTP Raw value associated with OTP value.
     * @param timeBasedGenerationTime OTP generation time in milliseconds
     * @param timeBasedStep OTP step number
     * @param otpType OTP type
     */
    public T4Otp(String otpValue, String rawValue, Long timeBasedGenerationTime, int timeBasedStep, T4OtpType otpType) {
        this.otpValue = otpValue;
        this.rawValue = rawValue;
        this.timeBasedGenerationTime = timeBasedGenerationTime;
        this.timeBasedStep = timeBasedStep;
        this.otpType = otpType;
        // Antifraud data is only set through its setter, and neither fromJSON nor toJSON carries
        // it.
        this.antifraudData = null;
    }

    /**
     * Empty constructor, used when parsing from JSON.
     */
    public T4Otp() {
        super();
    }

    /**
     * Parcel an OTP JSON object to an OTP object.
     * @param jsonData OTP JSON object.
     * @return OTP object
     */
    public static T4Otp fromJSON(JSONObject jsonData) {
            // All four keys are required. A missing key or a value of the wrong type logs the
            // error and returns null, so callers must check for null. rawValue and antifraudData
            // stay null on the parsed object.
            T4Otp otp = new T4Otp();
            try {
                otp.setOtpValue(jsonData.getString(JSON_KEY_OTP));
                otp.setTimeBasedGenerationTimeMilliseconds(jsonData.getLong(JSON_KEY_TIME_BASED_GENERATION));
                otp.setTimeBasedStep(jsonData.getInt(JSON_KEY_TIME_BASED_STEP));
                otp.setOtpType(T4OtpType.fromInt(jsonData.getInt(JSON_KEY_OTP_TYPE)));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
            return otp;
    }

    /**
     * Get antifraud data.
     * @return antifraud data
     */
    public String getAntifraudData() {
        return antifraudData;
    }

    /**
     * Get OTP type.
     * @return OTP type.
     */
    public T4OtpType getOtpType() {
        return otpType;
    }

    /**
     * Get OTP Value.
     * @return OTP Value
     */
    public String getOtpValue() {
        return otpValue;
    }

    /**
     * Get OTP raw value.
     * @return OTP raw value.
     */
    public String getRawValue() {
        return rawValue;
    }

    /**
     * Get OTP generation time.
     * @return OTP generation time in milliseconds.
     */
    public Long getTimeBasedGenerationTime() {
        return timeBasedGenerationTime;
    }

    /**
     * Get OTP step number.
     * @return OTP step number
     */
    public int getTimeBasedStep() {
        return timeBasedStep;
    }

    /**
     * Set antifraud data.
     * @param antifraudData Antifraud data.
     */
    public void setAntifraudData(String antifraudData) {
        this.antifraudData = antifraudData;
    }

    /**
     * Set OTP type
     * @param otpType OTP type.
     */
    public void setOtpType(T4OtpType otpType) {
        this.otpType = otpType;
    }

    /**
     * Set OTP value
     * @param otpValue New OTP value.
     */
    public void setOtpValue(String otpValue) {
        this.otpValue = otpValue;
    }

    /**
     * Set OTP raw value.
     * @param rawValue New OTP raw value.
     */
    public void setRawValue(String rawValue) {
        this.rawValue = rawValue;
    }

    /**
     * Set OTP generation time.
     * @param timeBasedGenerationTime OTP new generation time in milliseconds.
     */
    public void setTimeBasedGenerationTimeMilliseconds(Long timeBasedGenerationTime) {
        this.timeBasedGenerationTime = timeBasedGenerationTime;
    }

    /**
     * Set OTP generation time.
     * @param timeBasedGenerationTime OTP new generation time in seconds.
     */
    public void setTimeBasedGenerationTimeSeconds(Long timeBasedGenerationTime) {
        // Converts seconds to milliseconds, for example 1500 s becomes 1500000 ms. A null argument
        // throws NullPointerException when it is unboxed.
        this.timeBasedGenerationTime = timeBasedGenerationTime * 1000;
    }

    /**
     * Set OTP step number
     * @param timeBasedStep Number of OTP step.
     */
    public void setTimeBasedStep(int timeBasedStep) {
        this.timeBasedStep = timeBasedStep;
    }

    /**
     * Parcel this OTP object to an OTP JSON object.
     * @return JSON object parcelled
     */
    public JSONObject toJSON() {
        // otpType must be set before calling, because it is dereferenced here. A null generation
        // time removes its key from the object, and fromJSON then rejects the result.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(JSON_KEY_OTP, otpValue);
            jsonData.put(JSON_KEY_TIME_BASED_STEP, timeBasedStep);
            jsonData.put(JSON_KEY_TIME_BASED_GENERATION, timeBasedGenerationTime);
            jsonData.put(JSON_KEY_OTP_TYPE, otpType.toInt());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        return jsonData;
    }
}
