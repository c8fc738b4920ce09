/*
 * Stores OTP tokens and key/value config entries in Realm, with token reads, deletes and lookups
 * tied to the user returned by T4Config.getLoggedUser(). Each public method that touches Realm
 * gets an instance from T4ID, runs its query or write transaction, and releases it before
 * returning. Each token is saved as JSON in tokenData next to queryable columns (username, unique
 * id, "otpId|otpProvider", protection group), and the private find helpers match on those columns.
 * migrateTokens reads accounts from an older SQLite-backed store and writes each one through
 * insertToken.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.manager.impl.DatabaseManagerImpl;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.utils.DatabaseUtils;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.database.RConfig;
import com.syvoto.time4eid.sdk.v2.database.RToken;
import com.syvoto.time4eid.sdk.v2.interfaces.T4TokenStore;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent Realm Token store
 */

public class T4RealmTokenStore implements T4TokenStore {

    private static final String TAG = T4RealmTokenStore.class.getName();
    /**
     * Set from T4ID at construction and read only by migrateTokens, to initialise a new
     * DatabaseManagerImpl when the factory returns none.
     */
    private Context context;

    public T4RealmTokenStore() {
        context = T4ID.getApplicationContext();
    }


    @Override
    public boolean deleteAllTokens() {
        Realm realm = T4ID.getRealm();
        // Returns null when no user is logged in, so nothing is deleted and the method still
        // returns true.
        final RealmResults<RToken> rTokens = findAllInternal(realm);
        if (rTokens != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The results were queried before the transaction on the same Realm, but
                    // deletion must run inside a write transaction.
                    rTokens.deleteAllFromRealm();
                }
            });
        }
        T4ID.releaseRealm(realm);
        return true;
    }

    @Override
    public boolean deleteConfigValue(String key) {
        Realm realm = T4ID.getRealm();
        // Only the first RConfig with this key is removed; the method returns true whether or not
        // the key existed.
        final RConfig rConfig = realm.where(RConfig.class).equalTo("key", key).findFirst();
        if (rConfig != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    rConfig.deleteFromRealm();
                }
            });
        }
        T4ID.releaseRealm(realm);
        return true;
    }

    @Override
    public boolean deleteToken(T4TokenId tokenId) {
        Realm realm = T4ID.getRealm();
        // Matches within the logged user's tokens by either id form; see findInternal.
        final RToken rToken = findInternal(tokenId, realm);
        if (rToken != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    rToken.deleteFromRealm();
                }
            });
        }
        T4ID.releaseRealm(realm);
        return true;
    }

    @Override
    public String getConfigValue(String key) {
        Realm realm = T4ID.getRealm();
        RConfig rConfig = realm.where(RConfig.class).equalTo("key", key).findFirst();
        // A missing key yields null rather than an empty string.
        String value = (rConfig != null) ? rConfig.getValue() : null;
        T4ID.releaseRealm(realm);
        return value;
    }

    @Override
    public T4Token getToken(T4TokenId tokenId) {
        Realm realm = T4ID.getRealm();
        try {

            RToken rToken = findInternal(tokenId, realm);
            // A stored value that is not valid JSON is logged and reported as null, the same as a
            // token that is not found.
            T4Token token = (rToken != null) ? T4Token.fromJson(new JSONObject(rToken.getTokenData())): null;
            T4ID.releaseRealm(realm);
            return token;

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            T4ID.releaseRealm(realm);
        }

        return null;
    }

    @Override
    public List<T4Token> getTokenList() {
        Realm realm = T4ID.getRealm();
        try {

            List<T4Token> tokenList = new ArrayList<>();
            RealmResults<RToken> rTokens = findAllInternal(realm);
            if (rTokens != null) {
                for(RToken rToken : rTokens) {
                    // One malformed record makes the whole call return null rather than a partial
                    // list; with no logged user the list is empty.
                    tokenList.add(T4Token.fromJson(new JSONObject(rToken.getTokenData())));
                }
            }
            T4ID.releaseRealm(realm);
            return tokenList;

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            T4ID.releaseRealm(realm);
        }

        return null;
    }

    @Override
    public boolean insertToken(final T4Token jToken) {
        Realm realm = T4ID.getRealm();
        try {
            // With no logged user the lookup is skipped, so each call creates a new RToken;
            // otherwise a matching record is updated in place.
            final RToken rToken = (T4Utils.isNotBlank(T4Config.getLoggedUser())) ? findInternal(jToken.getTokenId(), realm) : null;
            // Serialised before the transaction opens, so a JSONException returns false before
            // anything is written.
            final String jsonData = jToken.toJson().toString();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RToken currentToken = rToken;
                    if (currentToken == null) {
                        // insert
                        currentToken = realm.createObject(RToken.class);
                    }
                    // update
                    currentToken.setUniqueTokenId(jToken.getTokenId().getUniqueTokenId());
                    currentToken.setUsername(jToken.getUsername());
                    // Composite key, e.g. otpId "A1" and provider "P" give "A1|P"; findInternal
                    // builds the same string to match it.
                    currentToken.setOtpIdAndOtpProvider(jToken.getTokenId().getOtpId() + "|" + jToken.getTokenId().getOtpProvider());
                    // A null pin group is stored as group 0.
                    currentToken.setProtectionGroup((jToken.getPinGroup() == null) ? 0 : jToken.getPinGroup().intValue());
                    currentToken.setTokenData(jsonData);
                }
            });
            T4ID.releaseRealm(realm);
            return true;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            T4ID.releaseRealm(realm);
            return false;
        }
    }

    /**
     * Returns false only when the old store holds no accounts, and in that case its tables are
     * left in place. Otherwise it returns true and, if asked, drops the tables only when every
     * initialised account was inserted.
     */
    @Override
    public boolean migrateTokens(SQLiteDatabase db, boolean deletePreviousData) {
        // The existing manager is reused if the factory has one; otherwise a new one is
        // initialised on the given db.
        DatabaseManager oldDbInstance = ManagerFactory.getDatabaseManager();
        if (oldDbInstance == null) {
            // create an instance of database manager
            oldDbInstance = new DatabaseManagerImpl();
            oldDbInstance.init(context, db);
        }

        // Queried with a blank OtpAccount as the filter; an empty result returns false before any
        // table is touched.
        List<OtpAccount> tokenList = oldDbInstance.findAccount(new OtpAccount());
        if (tokenList.size() < 1) {
            return false;
        }

        boolean allMigrated = true;
        for (OtpAccount otpAccount : tokenList) {
            try {
                // Skipped accounts do not clear allMigrated, so they never block dropping the old
                // tables.
                if (otpAccount.getState() == OtpAccountStateEnum.OTP_ACCOUNT_NOT_INITIALIZED) {
                    // account not initialized, skip it
                    continue;
                }
                T4Token newToken = new T4Token(otpAccount);
                if (!insertToken(newToken)) {
                    allMigrated = false;
                }
                // The username is recorded even when insertToken returned false.
                T4ID.addMigratedTokenUser(newToken.getUsername());
            } catch (Exception e) {
                // skip this account
                allMigrated = false;
            }
         }

        // E.g. three accounts where one throws while building its T4Token: allMigrated becomes
        // false, all five tables are kept, and the method still returns true.
        if (deletePreviousData && allMigrated) {
            // remove all tables of the previous store
            DatabaseUtils.dropTable(db, "OtpAccount");
            DatabaseUtils.dropTable(db, "OtpConfiguration");
            DatabaseUtils.dropTable(db, "OtpData");
            DatabaseUtils.dropTable(db, "Configuration");
            DatabaseUtils.dropTable(db, "OtpService");
        }

        return true;
    }

    @Override
    public void setConfigValue(final String key, final String value) {
        Realm realm = T4ID.getRealm();
        // Looked up outside the transaction; inside it a missing key creates a new RConfig and an
        // existing one has only its value replaced.
        final RConfig rConfig = realm.where(RConfig.class).equalTo("key", key).findFirst();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (rConfig == null) {
                    // insert config
                    RConfig newRConfig = realm.createObject(RConfig.class);
                    newRConfig.setKey(key);
                    newRConfig.setValue(value);
                } else {
                    // update
                    rConfig.setValue(value);
                }
            }
        });
        T4ID.releaseRealm(realm);

    }

    @Override
    public boolean updateToken(T4Token jToken) {
        // An update is the same upsert as insertToken, so a token with no matching record is
        // inserted.
        return insertToken(jToken);
    }

    @Override
    public boolean updateToken(T4Token t4Token, String oldUsername) {
        throw new UnsupportedOperationException("method not implemented");
    }

    @Override
    public boolean deleteAllTokens(String username) {
        throw new UnsupportedOperationException("method not implemented");
    }

    @Override
    public boolean deleteToken(T4TokenId tokenId, String username) {
        throw new UnsupportedOperationException("method not implemented");
    }

    @Override
    public List<T4Token> getTokenList(int protectionGroup) {
        Realm realm = T4ID.getRealm();
        try {

            List<T4Token> tokenList = new ArrayList<>();
            // Unlike findAllInternal there is no blank-user check; the query uses whatever
            // getLoggedUser() returns as the username value.
            RealmResults<RToken> rTokens = findAllInGroupInternal(protectionGroup, realm);
            for(RToken rToken : rTokens) {
                tokenList.add(T4Token.fromJson(new JSONObject(rToken.getTokenData())));
            }
            T4ID.releaseRealm(realm);
            return tokenList;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            T4ID.releaseRealm(realm);
        }
        return null;
    }

    @Override
    public boolean insertToken(T4Token jToken, String username) throws IllegalAccessException {
        throw new UnsupportedOperationException("method not implemented");
    }

    private RealmResults<RToken> findAllInternal(Realm realm) {
        // Callers treat this null as having no tokens.
        if (T4Utils.isBlank(T4Config.getLoggedUser())) {
            return null;
        }
        return realm.where(RToken.class).equalTo("username", T4Config.getLoggedUser()).findAll();
    }

    private RealmResults<RToken> findAllInGroupInternal(int protectionGroup, Realm realm) {
        return realm.where(RToken.class)
                .equalTo("username", T4Config.getLoggedUser())
                .equalTo("protectionGroup", Integer.valueOf(protectionGroup))
                .findAll();
    }

    private RToken findInternal(T4TokenId tokenId, Realm realm) {
        // Within the user's tokens, a record matches if it has a non-null uniqueTokenId and the
        // same "otpId|otpProvider", or if its uniqueTokenId equals the given one. E.g. a record
        // with uniqueTokenId "U" and key "A1|P" matches a tokenId with otpId A1 and provider P
        // even when that tokenId's unique id differs.
        return realm.where(RToken.class).equalTo("username", T4Config.getLoggedUser())
                .beginGroup()
                .isNotNull("uniqueTokenId").equalTo("otpIdAndOtpProvider", tokenId.getOtpId() + "|" + tokenId.getOtpProvider())
                .or()
                .equalTo("uniqueTokenId", tokenId.getUniqueTokenId())
                .endGroup()
                .findFirst();
    }

}
