package com.syvoto.time4eid.core.manager;

import android.content.Context;

import com.syvoto.time4eid.core.exceptions.CIAGenerationException;
import com.syvoto.time4eid.core.exceptions.CIDGenerationException;
import com.syvoto.time4eid.core.models.OtpAccountId;

/**
 * The HardeningManager interface.
 */
public interface HardeningManager {

    /**
     * Generates a Customer Independent ID (CID), a unique and stable value for the device.
     *
     * @param context the Context
     * @return the CID
     * @throws CIDGenerationException the Customer Independent ID generation exception
     */
    String generateCID(Context context) throws CIDGenerationException;

    /**
     * Generates a Customer Independent Authentication token (CIA), which together with {@code CID}
     * authenticates the application instance.
     *
     * @param context the Context
     * @return the CIA
     * @throws CIAGenerationException the Customer Independent Authentication generation exception
     */
    String generateCIA(Context context) throws CIAGenerationException;

    /**
     * Performs the anti tempering check.
     *
     * @param context the context
     * @throws CIDGenerationException the Customer Independent ID generation exception
     * @throws CIAGenerationException the Customer Independent Authentication generation exception
     */
    void antiTamperingCheck(Context context) throws CIDGenerationException, CIAGenerationException;

    /**
     * Performs the anti tempering check based on the CIA.
     *
     * @param context the context
     * @throws CIAGenerationException the ciA generation exception
     */
    @Deprecated
    void antiTamperingCheckCIA(Context context) throws CIAGenerationException;

    /**
     * Provides the seed migration.
     *
     * @param context the Context
     */
    boolean SeedMigration(Context context);

    /**
     * Returns the unprotected PIN key of the specified OtpAccount.
     *
     * @param id       the id
     * @param context  the context
     * @return the unprotected PIN key of the specified OtpAccount
     */
    byte[] getUnprotectedPinKey(OtpAccountId id, Context context);

    /**
     * Sets the serverHalfKey of the specified userId.
     *
     * @param userId  the userId
     * @param halfKey the unprotected PIN
     * @return true if the serverHalfKey was set successfully, otherwise false
     */
    boolean setServerHalfKey(String userId, byte[] halfKey);

    /**
     * Removes the serverHalfKey of the specified userId.
     *
     * @param userId the userId
     * @return true if the serverHalfKey was removed successfully, otherwise false
     */
    boolean removeServerHalfKey(String userId);

    /**
     * Checks if a serverHalfKey exists for the specified userId.
     *
     * @param userId the userId
     * @return true if the serverHalfKey exists, otherwise false
     */
    boolean isSrvHalfkeyPresent(String userId);

    /**
     * Checks if the device is rooted.
     *
     * @return true if device is rooted, otherwise false
     */
    boolean deviceIsRooted();

}
