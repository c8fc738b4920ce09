package com.syvoto.time4eid.core.enums;

/**
 * Enum for OOB transaction states. NEW must stay 0 and the completed states above 0, because
 * OobTransactionDao queries the stored code that way.
 */
public enum OobTransactionStatus {
  NEW,
  ACCEPTED,
  DENIED;

  /**
   * Returns the state of a code (0, 1, 2), or null for any other value.
   */
  public static OobTransactionStatus fromInt(int value) {
    switch (value) {
      case 0:
        return NEW;
      case 1:
        return ACCEPTED;
      case 2:
        return DENIED;
    }
    return null;
  }

  public int toInt() {
    switch (this) {
      case ACCEPTED:
        return 1;
      case DENIED:
        return 2;
    }
    return 0;
  }
}
