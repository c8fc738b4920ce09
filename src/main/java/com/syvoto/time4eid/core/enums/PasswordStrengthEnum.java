package com.syvoto.time4eid.core.enums;

/**
 * Enum for password strengths, one per score from 0 to 4.
 */
public enum PasswordStrengthEnum {
  VERY_WEAK,
  WEAK,
  MEDIUM,
  STRONG,
  VERY_STRONG;

  /**
   * Returns the strength of a score (0 to 4), or null for any other value.
   */
  public static PasswordStrengthEnum fromInt(int value) {
    return value >= 0 && value < values().length ? values()[value] : null;
  }
}
