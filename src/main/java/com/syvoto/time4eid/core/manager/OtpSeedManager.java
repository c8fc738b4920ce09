package com.syvoto.time4eid.core.manager;

import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.models.OtpSeed;

/**
 * To manage an OTP account (seed, pin protection, etc)
 * 
 * <p>The interface allows to manage the OTP account using {@link OtpManager} entry class and   
 * its method {@link OtpManager#getOtpSeedManager getOtpSeedManager}.</p>
 *
 * 
 */
public interface OtpSeedManager {

  /**
   * generateSeed eseguita al sync. Se non esiste crea il seme nel Quasar con il PIN inserito.
   *
   * @param seedParts         the seed parts
   * @param pin               the pin
   * @param pinProtection     the pin protection
   * @param pinProtectionOnly the pin protection only
   *
   * @return the boolean
   *
   * @throws SecurityException
   *     the security exception
   */
  public boolean generateSeed(String[] seedParts, String pin, OtpPinProtection pinProtection,
    boolean pinProtectionOnly) throws SecurityException;

  /**
   * Decode seed.
   *
   * @param pin the pin
   *
   * @return otp seed
   *
   * @throws WrongPinException the wrong pin exception
   */
  public OtpSeed getDecipheredSeed(String pin) throws WrongPinException;

  /**
   * Set seed.
   *
   * @param otpSeed the otp seed
   * @param pin     the pin
   *
   * @return the boolean
   *
   * @throws SecurityException the security exception
   */
  @Deprecated public boolean setSeed(OtpSeed otpSeed, String pin) throws SecurityException;

  /**
   * Set seed.
   *
   * @param otpSeed           the otp seed
   * @param pin               the pin
   * @param pinProtection     the pin protection
   * @param pinProtectionOnly the pin protection only
   *
   * @return the boolean
   *
   * @throws SecurityException
   *     a security exception
   */
  public boolean setSeed(OtpSeed otpSeed, String pin, OtpPinProtection pinProtection, boolean pinProtectionOnly)
    throws SecurityException;

  /**
   * Increment moving factor.
   *
   * @return the boolean
   */
  public boolean incrementMovingFactor();

  /**
   * Change pin.
   *
   * @param oldPin            the old pin
   * @param newPin            the new pin
   * @param pinProtection     the pin protection
   * @param pinProtectionOnly the pin protection only
   *
   * @return the boolean
   *
   * @throws WrongPinException the wrong pin exception
   */
  public boolean changePin_internal(String oldPin, String newPin, OtpPinProtection pinProtection,
    boolean pinProtectionOnly) throws WrongPinException;

}
