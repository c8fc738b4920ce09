package com.syvoto.time4eid.core.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syvoto.time4eid.core.dao.ConfigurationDao;
import com.syvoto.time4eid.core.dao.OtpServiceDao;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpData;

import java.util.List;

/**
 * The DatabaseManager interface.
 */
public interface DatabaseManager {

    /**
     * Lists all accounts present in the database.
     *
     * @return the list
     */
    List<OtpAccountId> listAccounts();

    /**
     * Lists accounts present in the database which are related to the specified user id.
     *
     * @param userId the user id
     * @return the list
     */
    List<OtpAccountId> listAccounts(String userId);

    /**
     * Lists accounts present in the database which are related to the specified user id and domain.
     *
     * @param userId the user id
     * @param domain the domain
     * @return the list
     */
    List<OtpAccountId> listAccounts(String userId, String domain);

    /**
     * Retrieves the database representation of the specified OtpAccountId.
     *
     * @param id the id
     * @return the OtpAccount
     */
    OtpAccount getAccount(OtpAccountId id);

    /**
     * Checks if specified account exists.
     *
     * @param id the id
     * @return true if the account exists, otherwise false.
     */
    boolean accountExists(OtpAccountId id);

    /**
     * Inserts specified OtpAccount into the database.
     *
     * @param account the account
     * @return true if the account was inserted, otherwise false
     */
    boolean insertAccount(OtpAccount account);

    /**
     * Inserts specified OtpAccount or update the existing one.
     *
     * @param account the account to be inserted or updated
     * @return true if the account was inserted/updated, otherwise false.
     */
    boolean insertOrUpdate(OtpAccount account);

    /**
     * Updates specified OtpAccount in the database.
     *
     * @param account the account to be updated
     * @return true if the account was updated, otherwise false
     */
    boolean updateAccount(OtpAccount account);

    /**
     * Deletes specified OtpAccount from the database.
     *
     * @param account the account
     * @return true if the account was deleted, otherwise false
     */
    boolean deleteAccount(OtpAccount account);

    /**
     * Init database object.
     *
     * @param context        the context
     * @param sqLiteDatabase the SQLiteDatabase
     */
    void init(Context context, SQLiteDatabase sqLiteDatabase);

    /**
     * Init database object.
     *
     * @param context        the context
     * @param sqLiteDatabase the SQLiteDatabase
     * @param force          the force
     */
    void init(Context context, SQLiteDatabase sqLiteDatabase, boolean force);

    /**
     * Updates the otpData object.
     *
     * @param otpData the otp data
     * @return true if otp data is updated successfully, otherwise false
     */
    boolean updateOtpData(OtpData otpData);

    /**
     * Gets the accounts present in the database that match the specified account criteria.
     *
     * @param account the account
     * @return the list
     */
    List<OtpAccount> findAccount(OtpAccount account);

    /**
     * Gets the database ConfigurationDao instance.
     *
     * @return the ConfigurationDao
     */
    ConfigurationDao getConfigurationDao();

    /**
     * Gets the database OtpServiceDao instance.
     *
     * @return the OtpServiceDao
     */
    OtpServiceDao getOtpServiceDao();

    /**
     * Sets the active user.
     *
     * @param userId the userId, or null to indicate the first user of the accounts list
     * @return true if the user id was set successfully, otherwise false
     */
    boolean setActiveUser(String userId);

    /**
     * Removes the active user.
     *
     * @return true if the user id was removed successfully, otherwise false
     */
    boolean removeActiveUser();

    /**
     * Gets the active user.
     *
     * @return the active user, or null if no user is active
     */
    String getActiveUser();

    /**
     * Sets the active session key.
     *
     * @param sessionKey the sessionKey
     * @return true if the sessionKey was set successfully, otherwise false
     */
    boolean setActiveSessionKey(String sessionKey);

    /**
     * Removes the active session key.
     *
     * @return true if the sessionKey was removed successfully, otherwise false
     */
    boolean removeActiveSessionKey();

    /**
     * Gets the active session key.
     *
     * @return the active session key, or null if no key is active
     */
    String getActiveSessionKey();

    /**
     * Sets the fingerprint authentication period.
     *
     * @param userId the user id
     * @param period the period
     * @return true if the period was set successfully, otherwise false
     */
    boolean setFingerprintAuthPeriod(String userId, Long period);

    /**
     * Removes the fingerprint authentication period.
     *
     * @param userId the user id
     * @return true if the period was removed successfully, otherwise false
     */
    boolean removeFingerprintAuthPeriod(String userId);

    /**
     * Gets the fingerprint authentication period.
     *
     * @param userId the user id
     * @return the fingerprint authentication period, or null if not found
     */
    Long getFingerprintAuthPeriod(String userId);

    /**
     * Retrieves database OOB transaction history.
     *
     * @param context the context
     * @param userId  the user id
     * @return a List containing the database OobTransaction items
     */
    List<OobTransaction> getOobTransactionHistory(Context context, String userId);

    /**
     * Retrieves database OOB transaction by transaction id.
     *
     * @param context       the context
     * @param userId        the user id
     * @param transactionID transaction id
     * @return a OobTransaction
     */
    OobTransaction getOobTransactionById(Context context, String userId, String transactionID);

    /**
     * Deletes database OOB transaction by transaction id.
     *
     * @param context       the context
     * @param userId        the user id
     * @param transactionID transaction id
     * @return true if the transaction was removed successfully, otherwise false
     */
    boolean deleteTransaction(Context context, String userId, String transactionID);

    /**
     * Deletes all transaction for current context and current authentication user.
     *
     * @param context the context
     * @param userId  the user id
     * @return true, if delete all transaction are successfully
     */
    boolean deleteAllTransactions(Context context, String userId);

}
