package com.syvoto.time4eid.core.enums;

/**
 * Enum for OTP HMAC algorithms. toString gives the JCE Mac name.
 */
public enum TokenAlgorithm {
  // Codes are the 3 flag bits (flags >> 6) & 7 of OtpConfiguration: SHA1 0, SHA256 1, SHA512 2,
  // the same codes as sdk T4MacAlgorithm.
  TOKEN_ALGORITHM_SHA_1(0, "HmacSHA1"),
  TOKEN_ALGORITHM_SHA_256(1, "HmacSHA256"),
  TOKEN_ALGORITHM_SHA_512(2, "HmacSHA512");

  private final int code;
  private final String macName;

  TokenAlgorithm(int code, String macName) {
    this.code = code;
    this.macName = macName;
  }

  /**
   * Returns the algorithm of a code, or null for an unknown code.
   */
  public static TokenAlgorithm fromInt(int value) {
    for (TokenAlgorithm algorithm : values()) {
      if (algorithm.code == value)
        return algorithm;
    }
    return null;
  }

  /**
   * Accepts the bare name ("SHA256") or the Mac name ("HmacSHA256"), in any case; null otherwise.
   */
  public static TokenAlgorithm fromString(String value) {
    for (TokenAlgorithm algorithm : values()) {
      if (algorithm.macName.equalsIgnoreCase(value) || algorithm.macName.equalsIgnoreCase("Hmac" + value))
        return algorithm;
    }
    return null;
  }

  public int toInt() {
    return code;
  }

  @Override
  public String toString() {
    return macName;
  }
}
