/*
 * Holds the generation settings of one OTP account: OTP type and length, time step, hash
 * algorithm, PIN protection and retry limit, plus switches for device id, raw OTP, wrong-PIN
 * notification and a fixed moving factor. newDefault yields an event-based, SHA-256 setup with no
 * PIN protection that uses the shared defaults, and leaves id and otpAccountId null.
 */
package com.syvoto.time4eid.core.models;

import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;

public class OtpConfiguration {

	/**
	 * Shared defaults read by newDefault; they are static and not final, so changing one alters
	 * every configuration created afterwards.
	 */
	public static int OTP_TIME_STEP_DEFAULT = 30;
	public static int MAX_TRY_PIN_DEFAULT = 5;

	private OtpTypeEnum otpType;
	/**
	 * Seconds per OTP period, used only for time-based OTPs; newDefault still sets it for
	 * event-based configurations.
	 */
	private Integer otpTimeStep;

	private Integer id;
	private OtpLengthEnum otpLength;
	/**
	 * These boxed flags are null on an instance built with the no-arg constructor; only newDefault
	 * sets all three to false.
	 */
	private Boolean enableDeviceId;
	private Boolean enableRawOtp;
	private Boolean disableWrongPinNotification;
	private Integer maxTryPinCount;
	private OtpPinProtection pinProtection;
	private TokenAlgorithm algorithm;

	/**
	 * Primitive, so it reads false until set, unlike the boxed fields above.
	 */
	private boolean fixedMovingFactor;

	private Integer otpAccountId;

	public static OtpConfiguration newDefault() {
		OtpConfiguration otpConfiguration = new OtpConfiguration();
		otpConfiguration.setOtpLength(OtpLengthEnum.OTP_LENGHT_10);
		// The time step is filled in although the default type is event-based, so changing otpType
		// to OTP_TIME_BASED on its own gives a 30-second period.
		otpConfiguration.setOtpTimeStep(OTP_TIME_STEP_DEFAULT); // 30sec

		otpConfiguration.setMaxTryPinCount(MAX_TRY_PIN_DEFAULT);
		otpConfiguration.setOtpType(OtpTypeEnum.OTP_EVENT_BASED);
		otpConfiguration.setEnableDeviceId(false);
		otpConfiguration.setEnableRawOtp(false);
		otpConfiguration.setDisableWrongPinNotification(false);
		otpConfiguration.setPinProtection(OtpPinProtection.OTP_PIN_PROTECTION_NONE);
		otpConfiguration.setAlgorithm(TokenAlgorithm.TOKEN_ALGORITHM_SHA_256);

		otpConfiguration.setFixedMovingFactor(false);
		return otpConfiguration;

	}

	public TokenAlgorithm getAlgorithm() {
		return algorithm;
	}

	public Boolean getDisableWrongPinNotification() {
		return disableWrongPinNotification;
	}

	public Boolean getEnableDeviceId() {
		return enableDeviceId;
	}

	public Boolean getEnableRawOtp() {
		return enableRawOtp;
	}

	public Integer getId() {
		return id;
	}

	public Integer getMaxTryPinCount() {
		return maxTryPinCount;
	}

	public Integer getOtpAccountId() {
		return otpAccountId;
	}

	public OtpLengthEnum getOtpLength() {
		return otpLength;
	}

	/**
	 * returns the total time of validity (in seconds)
	 * of the OTP period.
	 * Applicable only if otpType is OTP_TIME_BASED.
	 * @return
	 */
	public Integer getOtpTimeStep() {
		return otpTimeStep;
	}

	public OtpTypeEnum getOtpType() {
		return otpType;
	}

	public OtpPinProtection getPinProtection() {
		return pinProtection;
	}

	public boolean isFixedMovingFactor() {
		return fixedMovingFactor;
	}

	public void setAlgorithm(TokenAlgorithm algorithm) {
		this.algorithm = algorithm;
	}

	public void setDisableWrongPinNotification(Boolean disableWrongPinNotification) {
		this.disableWrongPinNotification = disableWrongPinNotification;
	}

	public void setEnableDeviceId(Boolean enableDeviceId) {
		this.enableDeviceId = enableDeviceId;
	}

	public void setEnableRawOtp(Boolean enableRawOtp) {
		this.enableRawOtp = enableRawOtp;
	}

	public void setFixedMovingFactor(boolean fizedMovingFactor) {
		this.fixedMovingFactor = fizedMovingFactor;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setMaxTryPinCount(Integer maxTryPinCount) {
		this.maxTryPinCount = maxTryPinCount;
	}

	public void setOtpAccountId(Integer otpAccountId) {
		this.otpAccountId = otpAccountId;
	}

	public void setOtpLength(OtpLengthEnum otpLength) {
		this.otpLength = otpLength;
	}

	/**
	 * A single OTP period will be valid for this amount of time (in seconds).
	 * Applicable only if otpType is OTP_TIME_BASED.
	 * @param otpTimeStep
	 */
	public void setOtpTimeStep(Integer otpTimeStep) {
		this.otpTimeStep = otpTimeStep;
	}

	public void setOtpType(OtpTypeEnum otpType) {
		this.otpType = otpType;
	}

	public void setPinProtection(OtpPinProtection pinProtection) {
		this.pinProtection = pinProtection;
	}

}
