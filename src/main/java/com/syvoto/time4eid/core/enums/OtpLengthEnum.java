package com.syvoto.time4eid.core.enums;

/**
 * Enum for OTP lengths.
 */
public enum OtpLengthEnum {
  OTP_LENGHT_6, 
  OTP_LENGHT_8, 
  OTP_LENGHT_10; 

  /**
   * Returns the equivalent Enum value of an integer value.
   * 
   * @param value
   *          Defines OTP length (6, 8, 10).
   * @return The equivalent Enum value item or null.
   */
  public static OtpLengthEnum fromInt(int value) {
    // The value is the number of digits, not the ordinal. Any other length, such as 7, returns
    // null.
    switch (value) {
      case 6:
        return OTP_LENGHT_6;
      case 8:
        return OTP_LENGHT_8;
      case 10:
        return OTP_LENGHT_10;
    }
    return null; 
  }

  /**
   * Converts the Enum item in its integer equivalent.
   * 
   * @return OTP length integer value.
   */
  public int toInt() {
    switch (this) {
      case OTP_LENGHT_6:
        return 6;
      case OTP_LENGHT_8:
        return 8;
      case OTP_LENGHT_10:
        return 10;
    }
    return -1;
  }
}
