/*
 * Holds the changing state of one OTP account: the moving factor, the wrong-PIN count, the
 * ciphered seed and its length, and numeric ids. newDefault starts both counters at zero and
 * leaves the seed, seedLength, id and otpAccountId null until set.
 */
package com.syvoto.time4eid.core.models;

public class OtpData {

	private Integer id;
	private Long movingFactor;
	private Integer wrongPinCount;
	/**
	 * The getter and setter pass this array by reference, so changing the returned bytes changes
	 * this object's seed.
	 */
	private byte[] cipheredSeed;

	private Integer seedLength;

	private Integer otpAccountId;

	public static OtpData newDefault() {
		OtpData otpData = new OtpData();
		otpData.setWrongPinCount(0);
		otpData.setMovingFactor(0L);

		return otpData;
	}

	public byte[] getCipheredSeed() {
		return cipheredSeed;
	}

	public Integer getId() {
		return id;
	}

	public Long getMovingFactor() {
		return movingFactor;
	}

	public Integer getOtpAccountId() {
		return otpAccountId;
	}

	public Integer getSeedLength() {
		return seedLength;
	}

	public Integer getWrongPinCount() {
		return wrongPinCount;
	}

	public void setCipheredSeed(byte[] cipheredSeed) {
		this.cipheredSeed = cipheredSeed;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setMovingFactor(Long movingFactor) {
		this.movingFactor = movingFactor;
	}

	public void setOtpAccountId(Integer otpAccountId) {
		this.otpAccountId = otpAccountId;
	}

	public void setSeedLength(Integer seedLength) {
		this.seedLength = seedLength;
	}

	public void setWrongPinCount(Integer wrongPinCount) {
		this.wrongPinCount = wrongPinCount;
	}
}
