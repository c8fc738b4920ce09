/*
 * Pairs a seed string with a byte array of random filler; it is a plain holder with no logic or
 * checks.
 */
package com.syvoto.time4eid.core.models;

public class OtpSeed {

	private String seed;
	private byte[] randomFiller;

	public byte[] getRandomFiller() {
		return randomFiller;
	}

	public String getSeed() {
		return seed;
	}

	public void setRandomFiller(byte[] randomFiller) {
		this.randomFiller = randomFiller;
	}

	public void setSeed(String seed) {
		this.seed = seed;
	}
}
