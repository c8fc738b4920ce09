package com.syvoto.time4eid.core.enums;

/**
 * Enum for OTP PIN protections.
 */
public enum OtpPinProtection {
  OTP_PIN_PROTECTION_NONE,
  OTP_PIN_PROTECTION_NUMERIC, 
  OTP_PIN_PROTECTION_ALPHANUMERIC, 
  OTP_PIN_PROTECTION_USERSELECT, 
  OTP_PIN_PROTECTION_BIOMETRIC;

  /** Mask of all the PIN protection bits. */
  public static final int OTP_PIN_PROTECTION_ALL = 0x38;

  /**
   * Returns the equivalent Enum value of an integer value.
   * 
   * @param value
   *          Defines PIN protection (0, 8, 16, 24, 32).
   * @return The equivalent Enum value item or null.
   */
  public static OtpPinProtection fromInt(int value) {
    // Only bits 3 to 5 are read, so 0x19 gives USERSELECT. Both 0x28 and 0x38 match no case and
    // return null.
    int mask = 0x38; 
    int maskedValue = value & mask;  
    
    switch (maskedValue) {
      case 0:
          return OTP_PIN_PROTECTION_NONE;
      case 0x08:  
        return OTP_PIN_PROTECTION_NUMERIC;
      case 0x10:
        return OTP_PIN_PROTECTION_ALPHANUMERIC;
      case 0x18:
        return OTP_PIN_PROTECTION_USERSELECT;
      case 0x20:
        return OTP_PIN_PROTECTION_BIOMETRIC;
    }

    return null;
  }

  /**
   * Converts the Enum item in its integer equivalent.
   * 
   * @return OTP PIN protection integer value.
   */
  public int toInt() {
    switch (this) {
      case OTP_PIN_PROTECTION_NONE:
          return 0;
      case OTP_PIN_PROTECTION_NUMERIC:
        return 0x08;
      case OTP_PIN_PROTECTION_ALPHANUMERIC:
        return 0x10;
      case OTP_PIN_PROTECTION_USERSELECT:
        return 0x18;
      case OTP_PIN_PROTECTION_BIOMETRIC:
        return 0x20;
    }
    // A constant missing from the switch would be stored as 0, which reads back as
    // OTP_PIN_PROTECTION_NONE.
    return 0;
  }
}
