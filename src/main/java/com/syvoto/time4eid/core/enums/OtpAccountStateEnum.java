package com.syvoto.time4eid.core.enums;

/**
 * Enum for OTP account states.
 */
public enum OtpAccountStateEnum {
  OTP_ACCOUNT_NOT_FOUND, 
  OTP_ACCOUNT_NOT_INITIALIZED, 
  OTP_ACCOUNT_DISABLED,
  OTP_ACCOUNT_INITIALIZED, 
  OTP_ACCOUNT_BLOCKED, 
  OTP_ACCOUNT_TO_BE_RESYNCHED, 
  OTP_ACCOUNT_NEXT_OTP_REQUIRED, 
  OTP_ACCOUNT_ACTIVATION_REQUIRED;

  /**
   * Returns the equivalent Enum value of an integer value.
   * 
   * @param value
   *          Defines Enum value (-2, -1, 0, 1, 2, 3, 4, 10).
   * @return The equivalent enum value item or null.
   */
  public static OtpAccountStateEnum fromInt(int value) {
    // Codes are fixed values, not ordinals, and must match toInt. Any other value, such as 5,
    // returns null.
    switch (value) {
      case -2:
        return OTP_ACCOUNT_NOT_FOUND;
      case -1:
        return OTP_ACCOUNT_NOT_INITIALIZED;
      case 0:
        return OTP_ACCOUNT_DISABLED;
      case 1:
        return OTP_ACCOUNT_INITIALIZED;
      case 2:
        return OTP_ACCOUNT_BLOCKED;
      case 3:
        return OTP_ACCOUNT_TO_BE_RESYNCHED;
      case 4:
        return OTP_ACCOUNT_NEXT_OTP_REQUIRED;
      case 10:
        return OTP_ACCOUNT_ACTIVATION_REQUIRED; 
    }
    return null; 
  }

  /**
   * Converts the Enum item in its integer equivalent.
   * 
   * @return OTP account state integer value.
   */
  public int toInt() {
    switch (this) {
      case OTP_ACCOUNT_NOT_FOUND:
        return -2;
      case OTP_ACCOUNT_NOT_INITIALIZED:
        return -1;
      case OTP_ACCOUNT_DISABLED:
        return 0;
      case OTP_ACCOUNT_INITIALIZED:
        return 1;
      case OTP_ACCOUNT_BLOCKED:
        return 2;
      case OTP_ACCOUNT_TO_BE_RESYNCHED:
        return 3;
      case OTP_ACCOUNT_NEXT_OTP_REQUIRED:
        return 4;
      case OTP_ACCOUNT_ACTIVATION_REQUIRED:
        return 10;
    }
    // Reached only by a constant missing from the switch above. That value would then equal the
    // code of OTP_ACCOUNT_NOT_INITIALIZED.
    return -1; 
  }

}
