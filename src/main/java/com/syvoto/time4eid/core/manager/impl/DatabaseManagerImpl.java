/*
 * Stores OTP accounts in SQLite as an account row plus one configuration row and one data row,
 * linked by the account's integer row id. It also keeps session key, logged-in user and
 * fingerprint expiry as configuration items through the ConfigurationManager, and reads or deletes
 * out-of-band transactions in a Realm store. init must run first: it prepares the schema and
 * creates the DAOs that the account methods use. Reads attach the child rows to each account, and
 * inserts and updates write the account row first, then look up its row id to link the children.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syvoto.time4eid.core.dao.ConfigurationDao;
import com.syvoto.time4eid.core.dao.DatabaseHelper;
import com.syvoto.time4eid.core.dao.OobTransactionDao;
import com.syvoto.time4eid.core.dao.OtpAccountDao;
import com.syvoto.time4eid.core.dao.OtpConfigurationDao;
import com.syvoto.time4eid.core.dao.OtpDataDao;
import com.syvoto.time4eid.core.dao.OtpServiceDao;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpConfiguration;
import com.syvoto.time4eid.core.models.OtpData;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the DatabaseManager
 *
 */
public class DatabaseManagerImpl implements DatabaseManager {

    private static final String TAG = DatabaseManagerImpl.class.getCanonicalName();

    private static final int REALM_VERSION = 1;
    private static final int MAX_REALM_TRY = 3;

    private Context context;
    private ConfigurationDao configurationDao;
    private OtpAccountDao otpAccountDao;
    private OtpConfigurationDao otpConfigurationDao;
    private OtpDataDao otpDataDao;
    private OtpServiceDao otpServiceDao;
    private static int realmTry = 0;

    @Override
    public boolean accountExists(OtpAccountId accountId) {
        return accountId != null && getAccount(accountId) != null;
    }

    @Override
    public boolean deleteAccount(OtpAccount otpAccount) {
        // Deletes through the account DAO only; no child rows are deleted here.
        return otpAccountDao.delete(otpAccount);
    }

    @Override
    public boolean deleteAllTransactions(Context context, String username) {
        // Each call opens a Realm with schema version 8 that is deleted and recreated when a
        // migration is needed, so stored transactions are lost on a schema change.
        Realm database = Realm.getInstance(
                new RealmConfiguration.Builder()
                        .schemaVersion(8L)
                        .deleteRealmIfMigrationNeeded()
                        .build()
        );
        return OobTransactionDao.deleteAll(username, database);
    }

    @Override
    public boolean deleteTransaction(Context context, String username, String transactionId) {
        Realm database = Realm.getInstance(
                new RealmConfiguration.Builder()
                        .schemaVersion(8L)
                        .deleteRealmIfMigrationNeeded()
                        .build()
        );
        return OobTransactionDao.delete(transactionId, username, database);
    }

    @Override
    public List<OtpAccount> findAccount(OtpAccount filter) {
        List<OtpAccount> accounts = otpAccountDao.find(filter);
        // Each found account gets its configuration and data attached by row id; a child that is
        // missing or duplicated becomes null.
        for (OtpAccount a: accounts) {
            retrieveOtpConfiguration(a);
            retrieveOtpData(a);
        }
        return accounts;
    }

    @Override
    public OtpAccount getAccount(OtpAccountId accountId) {
        OtpAccount filter = new OtpAccount();
        filter.setAccountId(accountId);
        List<OtpAccount> accounts = findAccount(filter);
        // No match and several matches both give null, which accountExists treats as absent.
        if (accounts.size() != 1) {
            return null;
        }
        return accounts.get(0);

    }

    @Override
    public String getActiveSessionKey() {
        ConfigurationItem confItem = ManagerFactory.getConfigurationManager().get("sessionKey");
        if (confItem != null) {
            return confItem.getValue();
        }
        return null;
    }

    @Override
    public String getActiveUser() {
        ConfigurationItem confItem = ManagerFactory.getConfigurationManager().get("userLogged");
        if (confItem != null) {
            return confItem.getValue();
        }
        return null;
    }

    @Override
    public ConfigurationDao getConfigurationDao() {
        return configurationDao;
    }

    @Override
    public Long getFingerprintAuthPeriod(String sessionKey) {
        ConfigurationItem confItem = ManagerFactory.getConfigurationManager().get(sessionKey + "_authenticatedUntil");
        if (confItem != null) {
            // The stored value is parsed as epoch-style long text; a non-numeric value throws
            // NumberFormatException, e.g. session key "abc" reads item "abc_authenticatedUntil".
            return Long.parseLong(confItem.getValue());
        }
        return null;
    }

    @Override
    public OobTransaction getOobTransactionById(Context context, String username, String transactionId) {
        Realm database = Realm.getInstance(
                new RealmConfiguration.Builder()
                        .schemaVersion(8L)
                        .deleteRealmIfMigrationNeeded()
                        .build()
        );
        return OobTransactionDao.find(transactionId, username, database);
    }

    @Override
    public List<OobTransaction> getOobTransactionHistory(Context context, String username) {
        Realm database = Realm.getInstance(
                new RealmConfiguration.Builder()
                        .schemaVersion(8L)
                        .deleteRealmIfMigrationNeeded()
                        .build()
        );

        return OobTransactionDao.findAll(username, database);
    }

    @Override
    public OtpServiceDao getOtpServiceDao() {
        return otpServiceDao;
    }

    @Override
    public void init(Context context, SQLiteDatabase database) {
        this.context = context;
        // Delegates with forceUpgrade false.
        init(context, database, false);
    }

    private OtpConfiguration getOtpConfigurationByAccountId(int otpAccountId) {
        OtpConfiguration otpConfigurationfilter = new OtpConfiguration();
        otpConfigurationfilter.setOtpAccountId(otpAccountId);
        List<OtpConfiguration> existingConfigurations = otpConfigurationDao.find(otpConfigurationfilter);
        // Only an exact single match counts; zero or several give null, which makes updateAccount
        // insert a new row.
        if (existingConfigurations.size() != 1) {
            return null;
        }
        return existingConfigurations.get(0);
    }

    private OtpData getOtpDataByAccountId(int accountId) {
        OtpData otpDataFilter = new OtpData();
        otpDataFilter.setOtpAccountId(accountId);
        List<OtpData> existingData = otpDataDao.find(otpDataFilter);
        if (existingData.size() != 1) {
            return null;
        }
        return existingData.get(0);
    }

    private boolean internalInsertAccount(OtpAccount otpAccount) throws SQLiteException {
        boolean insertResult;

        // All three parts must be present before anything is written.
        if (otpAccount.getAccountId() == null) {
            Log.e(TAG, "accoundId in OtpAccount is empty");
            return false;
        }
        if (otpAccount.getConfiguration() == null) {
            Log.e(TAG, "otpConfiguration in OtpAccount is empty");
            return false;
        }
        if (otpAccount.getData() == null) {
            Log.e(TAG, "otpData in OtpAccount is empty");
            return false;
        }
        insertResult = otpAccountDao.insert(otpAccount);
        if (!insertResult) {
            Log.e(TAG, "OtpAccount " + otpAccount.getAccountId() + " insertion failed");
            return false;
        }
        // The generated row id is read back through the account id, so the child rows can
        // reference it.
        Integer accountId = otpAccountDao.getOtpAccountId(otpAccount.getAccountId());
        if (accountId == null) {
            Log.e(TAG, "OtpAccount " + otpAccount.getAccountId() + " insertion failed (2)");
            return false;
        }
        otpAccount.getConfiguration().setOtpAccountId(accountId);
        otpAccount.getData().setOtpAccountId(accountId);
        insertResult = otpConfigurationDao.insert(otpAccount.getConfiguration());
        if (!insertResult) {
            Log.e(TAG, "Error while inserting OtpConfiguration in DB for account " + otpAccount.getAccountId());
            // On a child insert failure the account row is deleted, so a failed insert leaves no
            // account row.
            otpAccountDao.delete(otpAccount);
            return false;
        }
        insertResult = otpDataDao.insert(otpAccount.getData());
        if (!insertResult) {
            Log.e(TAG, "Error while inserting OtpData in DB for account " + otpAccount.getAccountId());
            otpAccountDao.delete(otpAccount);
            return false;
        }
        return true;
    }

    @Override
    public boolean insertAccount(OtpAccount otpAccount) {
        try {
            // SQLite errors thrown anywhere in the insert become a logged false result.
            return internalInsertAccount(otpAccount);
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean insertOrUpdate(OtpAccount otpAccount) {
        // Upsert keyed on the account id: an account counts as existing only when exactly one
        // match is found.
        if (accountExists(otpAccount.getAccountId())) {
            return updateAccount(otpAccount);
        } else {
            return insertAccount(otpAccount);
        }
    }

    @Override
    public List<OtpAccountId> listAccounts() {
        OtpAccount filter = new OtpAccount();
        // An empty filter matches every account; only ids are returned and no child rows are
        // loaded.
        List<OtpAccount> found = otpAccountDao.find(filter);
        List<OtpAccountId> ids = new ArrayList<>();
        for (OtpAccount a : found) {
            ids.add(a.getAccountId());
        }
        return ids;
    }

    @Override
    public boolean removeActiveSessionKey() {
        return ManagerFactory.getConfigurationManager().delete(new ConfigurationItem("sessionKey"));
    }

    @Override
    public boolean removeActiveUser() {
        return ManagerFactory.getConfigurationManager().delete(new ConfigurationItem("userLogged"));
    }

    @Override
    public boolean removeFingerprintAuthPeriod(String sessionKey) {
        return ManagerFactory.getConfigurationManager().delete(new ConfigurationItem(sessionKey + "_authenticatedUntil"));
    }

    @Override
    public boolean setActiveSessionKey(String sessionKey) {
        // Stored under the fixed key "sessionKey", replacing any earlier value.
        return ManagerFactory.getConfigurationManager().set(new ConfigurationItem("sessionKey",sessionKey));
    }

    @Override
    public boolean setActiveUser(String username) {
        return ManagerFactory.getConfigurationManager().set(new ConfigurationItem("userLogged",username));
    }

    @Override
    public boolean setFingerprintAuthPeriod(String sessionKey, Long authExpiryTimestamp) {
        // authExpiryTimestamp must be non-null, or toString throws NullPointerException.
        return ManagerFactory.getConfigurationManager().set(new ConfigurationItem(sessionKey + "_authenticatedUntil",
                authExpiryTimestamp.toString()));
    }

    @Override
    public boolean updateAccount(OtpAccount otpAccount) {
        // A failed account update, row id lookup, or child insert or update makes the result false.
        boolean updateResult = otpAccountDao.update(otpAccount);
        if (!updateResult) {
            Log.e(TAG, "Error in updating OtpAccount " + otpAccount.getAccountId());
            return false;
        }
        Integer accountId = otpAccountDao.getOtpAccountId(otpAccount.getAccountId());
        if (accountId == null) {
            return false;
        }
        // A null configuration leaves the stored one untouched.
        if (otpAccount.getConfiguration() != null) {
            OtpConfiguration otpConfiguration = getOtpConfigurationByAccountId(accountId);
            if (otpConfiguration == null) {
                // there is no configuration: I have to insert
                otpAccount.getConfiguration().setOtpAccountId(accountId);
                if (!otpConfigurationDao.insert(otpAccount.getConfiguration())) {
                    return false;
                }
            } else {
                // Copying the stored row id makes the update hit the existing row rather than a
                // new one.
                otpAccount.getConfiguration().setId(otpConfiguration.getId());
                if (!otpConfigurationDao.update(otpAccount.getConfiguration())) {
                    return false;
                }
            }
        }
        // Same rule for data: missing is inserted, present is updated in place, and null is left
        // alone.
        if (otpAccount.getData() != null) {
            OtpData data = getOtpDataByAccountId(accountId);
            if (data == null) {
                otpAccount.getData().setOtpAccountId(accountId);
                if (!this.otpDataDao.insert(otpAccount.getData())) {
                    return false;
                }
            } else {
                otpAccount.getData().setId(data.getId());
                if (!this.otpDataDao.update(otpAccount.getData())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean updateOtpData(OtpData data) {
        // Updates the data row alone, with no account lookup or check.
        return this.otpDataDao.update(data);
    }

    @Override
    public void init(Context context, SQLiteDatabase database, boolean forceUpgrade) {
        this.context = context;
        DatabaseHelper databaseHelper = new DatabaseHelper();
        // The schema is prepared before any DAO is built on the database.
        databaseHelper.init(this.context, database, forceUpgrade);
        // The service DAO is created first because the account DAO is built with it.
        otpServiceDao = new OtpServiceDao(database);
        otpAccountDao = new OtpAccountDao(database, this.otpServiceDao);
        otpConfigurationDao = new OtpConfigurationDao(database);
        otpDataDao = new OtpDataDao(database);
        configurationDao = new ConfigurationDao(database);
    }

    private boolean otpConfigurationExists(int otpAccountId) {
        OtpConfiguration whereClause = new OtpConfiguration();
        whereClause.setOtpAccountId(otpAccountId);
        List<OtpConfiguration> configurations = otpConfigurationDao.find(whereClause);
        // True only for exactly one configuration row.
        return configurations.size() == 1;
    }

    private boolean otpDataExists(int otpAccountId) {
        OtpData otpData = new OtpData();
        otpData.setOtpAccountId(otpAccountId);
        List<OtpData> datas = otpDataDao.find(otpData);
        return datas.size() == 1;
    }

    private void retrieveOtpConfiguration(OtpAccount otpAccount) {
        OtpConfiguration otpConfiguration = new OtpConfiguration();
        // Children are keyed by the integer row id, not by the OtpAccountId.
        otpConfiguration.setOtpAccountId(otpAccount.getId());
        List<OtpConfiguration> configurations = otpConfigurationDao.find(otpConfiguration);
        if (configurations.size() != 1) {
            Log.w(TAG, "Error in retrieving otpConfiguration for user " + otpAccount.getAccountId());
            otpAccount.setConfiguration(null);
        } else {
            otpAccount.setConfiguration(configurations.get(0));
        }
    }

    private void retrieveOtpData(OtpAccount otpAccount) {
        OtpData otpData = new OtpData();
        otpData.setOtpAccountId(otpAccount.getId());
        List<OtpData> datas = otpDataDao.find(otpData);
        if (datas.size() != 1) {
            Log.w(TAG, "Error in retrieving otpData for user " + otpAccount.getAccountId());
            otpAccount.setData(null);
        } else {
            otpAccount.setData(datas.get(0));
        }
    }

    @Override
    public List<OtpAccountId> listAccounts(String username) {
        OtpAccountId accountId = new OtpAccountId();
        // The filter sets only the username, so accounts of every OTP provider for that user
        // match.
        accountId.setUsername(username);
        OtpAccount filter = new OtpAccount();
        filter.setAccountId(accountId);
        List<OtpAccount> found = otpAccountDao.find(filter);
        List<OtpAccountId> ids = new ArrayList<>();
        for (OtpAccount a : found) {
            ids.add(a.getAccountId());
        }
        return ids;
    }

    @Override
    public List<OtpAccountId> listAccounts(String username, String otpProvider) {
        OtpAccountId accountId = new OtpAccountId();
        accountId.setUsername(username);
        // Narrows the match to one user and one OTP provider.
        accountId.setOtpProvider(otpProvider);
        OtpAccount filter = new OtpAccount();
        filter.setAccountId(accountId);
        List<OtpAccount> found = otpAccountDao.find(filter);
        List<OtpAccountId> ids = new ArrayList<>();
        for (OtpAccount a : found) {
            ids.add(a.getAccountId());
        }
        return ids;
    }
}
