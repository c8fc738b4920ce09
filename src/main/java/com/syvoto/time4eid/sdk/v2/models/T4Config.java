/*
 * Static settings store over the default SharedPreferences of T4ID's application context, so every
 * call needs T4ID to have that context first. Strings, ints and flags are stored as they are,
 * while byte arrays go through Base64 without line wraps. Each write is committed synchronously;
 * some setters return the commit result and others drop it. CID and CIA are generated on first use
 * and then kept, and half keys are stored per user by appending the user name to the key. The
 * migrate methods copy legacy values from the core Configuration table and database into these
 * preferences, or seed the token store's salt.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.constants.T4ConfigKeys;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenBearer;
import com.syvoto.time4eid.sdk.v2.exceptions.T4CIAGenException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4MigrationException;
import com.syvoto.time4eid.sdk.v2.interfaces.T4TokenStore;
import com.syvoto.time4eid.sdk.v2.utils.T4ByteUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;
import com.syvoto.time4eid.sdk.v2.utils.UuidGenerator;

import java.util.UUID;

/**
 * SDK settings, kept in the default SharedPreferences of the application context (binary values
 * as Base64). The AES IV is kept in memory only.
 */
public class T4Config {

    private static final String TAG = T4Config.class.getName();

    /**
     * A 16-byte array until setInv replaces it; it is returned and replaced by reference, never
     * copied, so every caller shares the same array.
     */
    private static byte[] inv = new byte[16];

    private static SharedPreferences prefs() {
        // Fetched anew by every accessor; getDefaultSharedPreferences hands back the same cached
        // instance for the same context.
        return PreferenceManager.getDefaultSharedPreferences(T4ID.getApplicationContext());
    }

    // A null value removes the key
    private static boolean put(String key, String value) {
        // commit blocks until the value is written and reports success, and put passes that result
        // on.
        return prefs().edit().putString(key, value).commit();
    }

    private static void remove(String key) {
        // Returns nothing; the commit result is not passed on.
        prefs().edit().remove(key).commit();
    }

    private static byte[] getBytes(String key) {
        String value = prefs().getString(key, null);
        // A missing key gives null; a stored value that is not valid Base64 makes decode throw
        // IllegalArgumentException.
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    private static boolean putBytes(String key, byte[] value) {
        // NO_WRAP keeps the encoding on one line and matches the flag getBytes decodes with.
        return put(key, Base64.encodeToString(value, Base64.NO_WRAP));
    }

    public static byte[] getInv() {
        return inv;
    }

    public static void setInv(byte[] inv) {
        // Stored by reference, so later changes to the caller's array also change the IV returned
        // here.
        T4Config.inv = inv;
    }

    public static String getSessionKey() {
        return prefs().getString(T4ConfigKeys.SESSION_KEY, null);
    }

    public static void setSessionKey(String sessionKey) {
        put(T4ConfigKeys.SESSION_KEY, sessionKey);
    }

    public static void removeSessionKey() {
        remove(T4ConfigKeys.SESSION_KEY);
    }

    public static String getLoggedUser() {
        return prefs().getString(T4ConfigKeys.USER_LOGGED, null);
    }

    public static void setLoggedUser(String user, int loginType) {
        // User and login type go into one editor and one commit, so they are written together.
        prefs().edit().putString(T4ConfigKeys.USER_LOGGED, user).putInt(T4ConfigKeys.LOGIN_TYPE, loginType).commit();
    }

    public static int getLoginType() {
        // 0 when nothing was stored, the same type that migrateLoggedUser writes.
        return prefs().getInt(T4ConfigKeys.LOGIN_TYPE, 0);
    }

    public static void removeLoggedUser() {
        // Removes both keys that setLoggedUser writes, in a single commit.
        prefs().edit().remove(T4ConfigKeys.USER_LOGGED).remove(T4ConfigKeys.LOGIN_TYPE).commit();
    }

    public static boolean getRememberMe() {
        // Defaults to false when never set.
        return prefs().getBoolean(T4ConfigKeys.REMEMBER_ME, false);
    }

    public static void setRememberMe(boolean rememberMe) {
        prefs().edit().putBoolean(T4ConfigKeys.REMEMBER_ME, rememberMe).commit();
    }

    public static void removeRememberMe() {
        remove(T4ConfigKeys.REMEMBER_ME);
    }

    public static String getSessionToken() {
        return prefs().getString(T4ConfigKeys.SESSION_TOKEN, null);
    }

    public static void setSessionToken(String sessionToken) {
        put(T4ConfigKeys.SESSION_TOKEN, sessionToken);
    }

    public static void removeSessionToken() {
        remove(T4ConfigKeys.SESSION_TOKEN);
    }

    public static String getUserToken() {
        return prefs().getString(T4ConfigKeys.USER_TOKEN, null);
    }

    public static void setUserToken(String userToken) {
        put(T4ConfigKeys.USER_TOKEN, userToken);
    }

    public static void removeUserToken() {
        remove(T4ConfigKeys.USER_TOKEN);
    }

    public static String getGoogleLoginScope() {
        return prefs().getString(T4ConfigKeys.GOOGLE_SCOPE, null);
    }

    public static void setGoogleLoginScope(String scope) {
        put(T4ConfigKeys.GOOGLE_SCOPE, scope);
    }

    public static void removeGoogleLoginScope() {
        remove(T4ConfigKeys.GOOGLE_SCOPE);
    }

    public static byte[] getEncryptionKey() {
        return getBytes(T4ConfigKeys.ENCRYPTION_KEY);
    }

    public static void setEncryptionKey(byte[] key) {
        putBytes(T4ConfigKeys.ENCRYPTION_KEY, key);
    }

    public static void removeEncryptionKey() {
        remove(T4ConfigKeys.ENCRYPTION_KEY);
    }

    public static byte[] getEndToEndCertificate() {
        return getBytes(T4ConfigKeys.END_TO_END_CERT);
    }

    public static boolean setEndToEndCertificate(byte[] certificate) {
        return putBytes(T4ConfigKeys.END_TO_END_CERT, certificate);
    }

    public static void removeEndToEndCertificate() {
        remove(T4ConfigKeys.END_TO_END_CERT);
    }

    /**
     * The device UUID (from the android id, as the legacy HardeningManager makes it), stored the
     * first time so it never changes.
     */
    public static String getOrGenerateCID() {
        String cid = prefs().getString(T4ConfigKeys.CID, null);
        if (cid == null) {
            cid = UuidGenerator.getDeviceUuid(T4ID.getApplicationContext()).toString();
            // A failed write is only logged: the generated CID is still returned, and the next
            // call generates it again.
            if (!put(T4ConfigKeys.CID, cid))
                Log.e(TAG, "CID cannot be stored");
        }
        return cid;
    }

    /**
     * A random UUID per application instance, as the legacy HardeningManager makes it.
     */
    public static String getOrGenerateCIA() throws T4CIAGenException {
        String cia = prefs().getString(T4ConfigKeys.CIA, null);
        if (cia == null) {
            // Random, so unlike the CID it cannot be regenerated; if it cannot be stored, an
            // exception is thrown rather than a value handed out that would differ on the next
            // call.
            cia = UUID.randomUUID().toString();
            if (!put(T4ConfigKeys.CIA, cia))
                throw new T4CIAGenException("CIA cannot be stored");
        }
        return cia;
    }

    public static String getAuthorizedCIA() {
        return prefs().getString(T4ConfigKeys.AUTHORIZED_CIA, null);
    }

    public static void setAuthorizedCIA(String cia) {
        put(T4ConfigKeys.AUTHORIZED_CIA, cia);
    }

    public static String getPushId() {
        return prefs().getString(T4ConfigKeys.PUSH_ID, null);
    }

    public static void setPushId(String pushId) {
        put(T4ConfigKeys.PUSH_ID, pushId);
    }

    /**
     * Null until a service profile gave a known bearer.
     */
    public static T4TokenBearer getServiceTokenBearer() {
        // -1 is the default for a missing key, and fromInt maps it to null, as it does any stored
        // code other than 0, 1 or 2.
        return T4TokenBearer.fromInt(prefs().getInt(T4ConfigKeys.SRV_TOKEN_BEARER, -1));
    }

    public static void setServiceTokenBearer(T4TokenBearer tokenBearer) {
        // toInt is called on the argument, so a null bearer throws NullPointerException.
        prefs().edit().putInt(T4ConfigKeys.SRV_TOKEN_BEARER, tokenBearer.toInt()).commit();
    }

    public static void setServiceTokenRequired(boolean required) {
        prefs().edit().putBoolean(T4ConfigKeys.SRV_TOKEN_REQUIRED, required).commit();
    }

    public static int getStorageType() {
        // ST_NOT_SET comes back until a storage type has been written.
        return prefs().getInt(T4ConfigKeys.STORAGE_TYPE, T4ConfigKeys.ST_NOT_SET);
    }

    public static void setStorageType(int storageType) {
        prefs().edit().putInt(T4ConfigKeys.STORAGE_TYPE, storageType).commit();
    }

    public static boolean getIsUserHalfKeyUsed() {
        return prefs().getBoolean(T4ConfigKeys.IS_USER_HALFKEY_USED, false);
    }

    public static void setIsUserHalfKeyUsed(boolean used) {
        prefs().edit().putBoolean(T4ConfigKeys.IS_USER_HALFKEY_USED, used).commit();
    }

    public static byte[] getServerHalfkey(String username) {
        // The key is SRV_HALFKEY followed by the user name, so each user's half key sits under its
        // own preference key.
        return getBytes(T4ConfigKeys.SRV_HALFKEY + username);
    }

    /**
     * Stores the half key of the logged user.
     */
    public static boolean setServerHalfKey(byte[] key) {
        // The user comes from getLoggedUser at call time, so setLoggedUser must run first for the
        // key to match getServerHalfkey(user).
        return putBytes(T4ConfigKeys.SRV_HALFKEY + getLoggedUser(), key);
    }

    public static void removeServerHalfKey(String username) {
        remove(T4ConfigKeys.SRV_HALFKEY + username);
    }

    public static boolean isSrvHalfkeyPresent(String username) {
        // Tests only that the key exists; the stored value is not decoded.
        return prefs().contains(T4ConfigKeys.SRV_HALFKEY + username);
    }

    /**
     * Prepares a private token for the shared store: the seed key must not depend on this app.
     * False for an implicit token still on the per-app half key.
     */
    public static boolean setTokenExtraMigrationInfo(T4Token token, String salt) throws T4CIAGenException {
        // PIN types always go on; NONE and BIOMETRIC go on only once isImplicitTokenUpgraded is
        // true.
        if (!token.getProtection().isPinProtection() && !token.isImplicitTokenUpgraded())
            return false;
        // An existing token CIA is kept; only a blank one takes this app's CIA, whose generation
        // can throw T4CIAGenException.
        if (T4Utils.isBlank(token.getTokenCIA()))
            token.setTokenCIA(getOrGenerateCIA());
        // a PIN seed keeps the private store salt unless the shared store has the same one
        String sharedSalt = ((T4TokenStore) T4ID.getTokenStore()).getConfigValue(T4ConfigKeys.SALT);
        // An existing token salt is never overwritten and a blank private salt is never copied; a
        // null shared salt counts as different, so the private salt is copied then.
        if (token.getProtection().isPinProtection() && T4Utils.isBlank(token.getTokenSalt())
                && T4Utils.isNotBlank(salt) && !salt.equals(sharedSalt))
            token.setTokenSalt(salt);
        // Reached only after the guard passed and the CIA and salt are in place.
        token.setRequiredShareOnBackend(true);
        return true;
    }

    /**
     * Keeps the salt of the current token store; else stores the legacy salt, or a new random one.
     */
    public static void migrateOrCreateSalt(String legacySaltHex) {
        T4TokenStore store = (T4TokenStore) T4ID.getTokenStore();
        // A non-blank salt already in the store wins, so repeated calls never change it.
        if (T4Utils.isNotBlank(store.getConfigValue(T4ConfigKeys.SALT)))
            return;
        // Only a null legacy salt leads to a new one: a fresh 16-byte random vector, hex-encoded.
        String salt = legacySaltHex != null ? legacySaltHex : T4ByteUtils.byteToHex(T4CryptoUtils.randomVector(16), false);
        store.setConfigValue(T4ConfigKeys.SALT, salt);
    }

    /**
     * Copies the CID and CIA of the legacy Configuration table, where present.
     */
    public static void migrateCidCia() throws T4MigrationException {
        // The CID is migrated first; if it fails, the exception is thrown before the CIA is tried.
        migrateLegacyValue(T4ConfigKeys.CID_OLD, T4ConfigKeys.CID);
        migrateLegacyValue(T4ConfigKeys.CIA_OLD, T4ConfigKeys.CIA);
    }

    private static void migrateLegacyValue(String legacyKey, String key) throws T4MigrationException {
        ConfigurationItem item = ManagerFactory.getConfigurationManager().get(legacyKey);
        // A missing legacy row is skipped, while a present one overwrites any value already in the
        // preferences.
        if (item != null && !put(key, item.getValue()))
            throw new T4MigrationException("Cannot store " + key);
    }

    /**
     * Copies the legacy active user and session key, where present.
     */
    public static void migrateLoggedUser() throws T4MigrationException {
        DatabaseManager databaseManager = ManagerFactory.getDatabaseManager();
        // Fails at once when the legacy core has no database manager to read from.
        if (databaseManager == null)
            throw new T4MigrationException("Legacy database not initialised");
        String user = databaseManager.getActiveUser();
        // Login type 0 is recorded, the same default that getLoginType returns.
        if (user != null)
            setLoggedUser(user, 0);
        String sessionKey = databaseManager.getActiveSessionKey();
        // The session key is copied whether or not a user was found, so it migrates even with no
        // active user.
        if (sessionKey != null)
            setSessionKey(sessionKey);
    }
}
