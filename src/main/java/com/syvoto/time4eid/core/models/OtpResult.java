/*
 * Carries one generated OTP with its type and, for time-based OTPs, the generation time and step,
 * and converts it to and from JSON. The two-argument constructor leaves the generation time null
 * and the step at 0. fromJSON and toJSON share four keys, and both return null after logging a
 * JSONException.
 */
package com.syvoto.time4eid.core.models;

import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpTypeEnum;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpResult implements Serializable {

	private static final String TAG = OtpResult.class.getName();

	private static final String JSON_KEY_OTP_TYPE = "otpType";
	private static final String JSON_KEY_TIME_BASED_STEP = "timeBasedStep";
	private static final String JSON_KEY_TIME_BASED_GENERATION = "timeBasedGeneration";
	private static final String JSON_KEY_OTP = "otp";

	private String otpValue;
	private OtpTypeEnum otpType;
	private Long timeBasedGenerationTime;
	/**
	 * Primitive, so it is 0 rather than null when unset.
	 */
	private int timeBasedStep;

	public OtpResult() {
		super();
	}

	public OtpResult(String otpValue, Long timeBasedGenerationTime, int timeBasedStep, OtpTypeEnum otpType) {
		super();
		this.otpValue = otpValue;
		this.timeBasedGenerationTime = timeBasedGenerationTime;
		this.timeBasedStep = timeBasedStep;
		this.otpType = otpType;
	}
	
	public OtpResult(String otpValue, OtpTypeEnum otpType) {
		super();
		this.otpValue = otpValue;
		this.otpType = otpType;
	}

	public static OtpResult fromJSON(JSONObject jsonObj) {
		OtpResult otpResult = new OtpResult();

		try {

			otpResult.setOtpValue(jsonObj.getString(JSON_KEY_OTP));
			// All four keys are required: if any is missing, such as the generation time of an
			// event-based result, the getter throws and the method returns null.
			otpResult.setTimeBasedGenerationTime(jsonObj.getLong(JSON_KEY_TIME_BASED_GENERATION));
			otpResult.setTimeBasedStep(jsonObj.getInt(JSON_KEY_TIME_BASED_STEP));
			// The type is stored as an integer code and mapped back with OtpTypeEnum.fromInt, the
			// counterpart of toInt in toJSON.
			otpResult.setOtpType(OtpTypeEnum.fromInt(jsonObj.getInt(JSON_KEY_OTP_TYPE)));
			return otpResult;
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	public OtpTypeEnum getOtpType() {
		return otpType;
	}

	public String getOtpValue() {
		return otpValue;
	}

	public Long getTimeBasedGenerationTime() {
		return timeBasedGenerationTime;
	}

	public int getTimeBasedStep() {
		return timeBasedStep;
	}

	public void setOtpType(OtpTypeEnum otpType) {
		this.otpType = otpType;
	}

	public void setOtpValue(String otpValue) {
		this.otpValue = otpValue;
	}

	public void setTimeBasedGenerationTime(Long timeBasedGenerationTime) {
		this.timeBasedGenerationTime = timeBasedGenerationTime;
	}

	public void setTimeBasedStep(int timeBasedStep) {
		this.timeBasedStep = timeBasedStep;
	}

	public JSONObject toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(JSON_KEY_OTP, otpValue);
			jsonObj.put(JSON_KEY_TIME_BASED_STEP, timeBasedStep);
			// A null generation time leaves this key out, because org.json removes keys put with
			// null.
			jsonObj.put(JSON_KEY_TIME_BASED_GENERATION, timeBasedGenerationTime);
			// otpType must be set: a null type throws NullPointerException here, which the catch
			// below does not handle.
			jsonObj.put(JSON_KEY_OTP_TYPE, otpType.toInt());
			return jsonObj;
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return null;
	}
}
