package com.syvoto.time4eid.core.enums;

/**
 * Enum for OTP types.
 */
public enum OtpTypeEnum {
  OTP_EVENT_BASED,
  OTP_TIME_BASED; 
  
  /**
   * Returns the equivalent Enum value of an integer value.
   * 
   * @param value
   *          Defines OTP type (0, 1).
   * @return The equivalent Enum value item or null.
   */
  public static OtpTypeEnum fromInt(int value) {
    // Only 0 and 1 are mapped. Any other value returns null, which callers must handle.
    switch (value) {
      case 0:
          return OTP_EVENT_BASED;
      case 1:
          return OTP_TIME_BASED;
    }
    return null; 
  }

  /**
   * Converts the Enum item in its integer equivalent.
   * 
   * @return OTP type integer value.
   */
  public int toInt() {
    switch (this) {
      case OTP_EVENT_BASED:
        return 0;
      case OTP_TIME_BASED:
        return 1;
    }
    return -1; 
  }
}
