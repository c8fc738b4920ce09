package com.syvoto.time4eid.core.manager;

/**
 * 
 * <p>To manage the account PIN</p>
 * 
 * <p>It allows to manage the PIN protection. 
 * {@link OtpManager} entry point allows to obtain a seed manager through method 
 * {@link OtpManager#getOtpPinManager getOtpPinManager}.</p>
 * 
 * <p>Most <code>OtpAdapter</code> security architecture is strengthen by requiring a PIN from end user
 * in order to deliver OTP values.</p>
 * <p>The simplest architecture is when the PIN is requested by K21 Security Element, but there are 
 * cases in which this architecture cannot be used: for example in case a K21 Security Element is not
 * available, or when the SE requires particular precautions (e.g. anti-tempering).</p>
 * 
 * <p>It is very important that CA name is maintained the same, to avoid to recreate OTP accounts applications usually do. 
 * Particularly in case application (and related tokens) saved on mobile device is upgraded, the uninstallation and reinstallation 
 * would cause the removal of the existing OTP account and a new one  will be created, forcing an end user to
 * execute a new self activation. Doing a manual provisioning the CA name shall be maintained over application upgrades.</p>
 *
 * For more information see {@link OtpSeedManager}.
 *
 * 
 */
public interface OtpPinManager {

  /**
   * Gets the pin retries counter indicating how many times a pin could be insert wrongly (wrongs pin).
   *
   * @return pin retries counter
   */
  public int getMaxWrongPinCount();

  /**
   * Sets the wrong pin counter.
   *
   * @param retries the new value of the wrong pin counter
   * @return true if the counter was set successfully, otherwise false
   */
  public boolean setWrongPinCount(int retries);

  /**
   * Gets the number of consecutive wrong pin inserted by user so far.
   *
   * @return the wrong pin counter
   */
  public int getWrongPinCount();

  /**
   * Increment the wrong pin counter.
   *
   * @return true if wrong pin counter was incremented, otherwise false
   */
  public boolean incrementWrongPinCount();
}
