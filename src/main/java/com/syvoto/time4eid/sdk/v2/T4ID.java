/*
 * Acts as the static entry point of an Android SDK and holds the state that the rest of the SDK
 * reads through static getters. init, or initWithMigration which calls it, must run first: it sets
 * up the Realm database with the schema migration defined at the end, loads the license and
 * antifraud managers, sets the Authorization header and picks a token store depending on whether
 * the license enables shared tokens. Before that, the getters throw IllegalStateException. The
 * server helpers build JSON params, call T4Command asynchronously and convert each result into the
 * caller's callback. Dynamic-link parsing finds the signing certificate in Realm, refreshes
 * certificates from the server when it is missing, then recovers and checks an RSA-signed payload.
 */
package com.syvoto.time4eid.sdk.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.syvoto.time4IDSDK.R;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.sdk.v2.database.RCertificates;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenBearer;
import com.syvoto.time4eid.sdk.v2.exceptions.T4CIAGenException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4MigrationException;
import com.syvoto.time4eid.sdk.v2.interfaces.T4DynamicLinkCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4IDLogUpcall;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseWithObjectCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4SessionCallback;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4ContentResolver;
import com.syvoto.time4eid.sdk.v2.models.T4RealmTokenStore;
import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.models.T4Token;
import com.syvoto.time4eid.sdk.v2.models.T4TokenId;
import com.syvoto.time4eid.sdk.v2.utils.T4ByteUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObject;
import io.realm.RealmObjectSchema;
import io.realm.RealmResults;
import io.realm.RealmSchema;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.GeneralDigest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.encodings.PKCS1Encoding;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.params.RSAKeyParameters;

/**
 * This class is the entry point of the SDK, manages the library initialization and provides methods
 * for general use, for generate and manage tokens you must use T4Token class
 */
public class T4ID {
    /**
     * The constant AUTHORITY_PREFIX.
     */
    public static final String AUTHORITY_PREFIX = "com.syvoto.time4id.cp.provider.";
    /**
     * Log tag for every Log call in the class; the canonical class name is used so entries can be
     * filtered per class.
     */
    private static final String TAG = T4ID.class.getCanonicalName();
    /**
     * Byte length of the utid field that follows the SHA-256 digest in a recovered dynamic-link
     * plaintext; those bytes become the T4TokenId as hex.
     */
    private static final int UTID_LEN = 32;
    /**
     * Number of bytes after the version byte that identify the signing certificate; they are
     * hex-encoded and matched against RCertificates.certificateId, so a valid payload is at least
     * 21 bytes long.
     */
    private static final int CERTIFICATE_ID_LEN = 20;
    /**
     * Set only by init; isInitialized treats the SDK as ready only when this and ctx are both
     * non-null.
     */
    private static T4LicenseManager licenseManager;
    /**
     * Typed as Object because it holds either a T4ContentResolver or a T4RealmTokenStore, created
     * by reflection in createTokenStore; callers branch on instanceof.
     */
    private static Object tokenStore;
    /**
     * Holds the provider names with AUTHORITY_PREFIX already added; init fills it only in
     * shared-token mode.
     */
    private static String[] providers;
    private static Context ctx;
    /**
     * One Realm instance opened lazily on the main thread and reused there; releaseRealm never
     * closes it.
     */
    private static Realm mRealmUI;
    private static T4SessionCallback sessionCallback;
    private static T4AntifraudManager antifraudManager;
    private static RealmConfiguration realmConfig;
    /**
     * Optional log sink; while it is null, crashlyticsLog drops messages without doing anything.
     */
    private static T4IDLogUpcall crashlyticsLogUpcall = null;
    private static String mAppName;
    /**
     * Users added with addMigratedTokenUser, with no duplicates; it stays null until the first add
     * and grows by one slot for each new name.
     */
    private static String[] migratedTokensUsers;

    /**
     * This method send an empty request to the server T4ID checking if an API exists; the callback
     * receives true unless the error code is -32601 (api not found)
     *
     * @param apiName             api name not implement in the SDK to be invoked
     * @param t4ResponseCallback: the callback for receiving the api call result
     */
    public static void T4IDApiExists(final String apiName, final T4ResponseWithObjectCallback t4ResponseCallback) {
        // The request carries an empty params object. The check relies only on the error code, so
        // network failures and any server error other than -32601 still report the API as
        // existing; callers that need certainty should also inspect the response.
        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, apiName, new JSONObject(), null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                t4ResponseCallback.onResponseReceived(response, response.getErrorCode() != -32601);
            }
        });
    }

    /**
     * This method send an empty request to the server T4USER checking if an API exists; the callback
     * receives true unless the error code is -32601 (api not found)
     *
     * @param apiName             the api name
     * @param t4ResponseCallback: the callback for receiving the api call result
     */
    public static void T4UApiExists(final String apiName, final T4ResponseWithObjectCallback t4ResponseCallback) {
        // Same check as T4IDApiExists, sent to the T4USER endpoint instead of the T4ID endpoint.
        T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, apiName, new JSONObject(), null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                t4ResponseCallback.onResponseReceived(response, response.getErrorCode() != -32601);
            }
        });
    }

    /**
     * The method add the user to the migrated tokens list
     *
     * @param userName the name of the user to be migrated
     */
    public static void addMigratedTokenUser(String userName) {
        // Linear scan using equals: if the name is already present, the method returns early and
        // the array is left unchanged, so adding the same user twice keeps one entry.
        if (migratedTokensUsers != null) {
            for (int i = 0; i < migratedTokensUsers.length; i++)
                if (migratedTokensUsers[i].equals(userName))
                    return;

            // Arrays cannot grow, so every new name copies all existing entries into an array one
            // slot longer. For example, ["a","b"] plus "c" gives a length-3 array with "c" at
            // index 2, so each add costs time linear in the list size.
            String[] newusers = new String[migratedTokensUsers.length + 1];
            for (int i = 0; i < migratedTokensUsers.length; i++)
                newusers[i] = migratedTokensUsers[i];
            newusers[migratedTokensUsers.length] = userName;
            migratedTokensUsers = newusers;
        } else {
            // The first add creates a one-element array in place of the null field.
            migratedTokensUsers = new String[1];
            migratedTokensUsers[0] = userName;
        }
    }

    /**
     * Check validty url boolean.
     *
     * @param dynamicLink the dynamic link
     * @return the boolean
     */
    public static boolean checkUrlValidityFromDynamicLink(String dynamicLink) {
        boolean isValid = false;
        int tokenDefined = dynamicLink.indexOf("URL:");
        int urlEnd = dynamicLink.indexOf(";;");

        // If either marker is missing the link is rejected at once with false.
        if ((tokenDefined < 0) || (urlEnd < 0))
            return isValid;

        String urlLink = null;
        // The URL is extracted only when the first ";;" lies at or after the end of "URL:"; if
        // ";;" comes earlier in the string, urlLink stays null and the scheme checks below decide
        // the result.
        if ((tokenDefined >= 0) && (urlEnd >= tokenDefined + 4)) {
            urlLink = dynamicLink.substring(tokenDefined + 4, urlEnd);
        }

        // Only http and https URLs make the link valid; other schemes such as ftp return false.
        if (URLUtil.isHttpUrl(urlLink) || URLUtil.isHttpsUrl(urlLink))
            isValid = true;

        return isValid;
    }

    /**
     * Crashlytics log.
     *
     * @param message the message
     */
    public static void crashlyticsLog(String message) {
        // Forwards the message only when an upcall was registered with setCrashlyticsLogUpcall.
        if (crashlyticsLogUpcall != null) {
            crashlyticsLogUpcall.onLog(message);
        }
    }

    /**
     * Loads a class by simple name from the models package and creates it with its public
     * no-argument constructor. Any reflection failure is logged and returns false, and tokenStore
     * then keeps whatever value it had before; init does not look at the return value.
     */
    private static boolean createTokenStore(String storeClassName) {
        try {
            Class<?> tokenStoreClass = Class.forName("com.syvoto.time4eid.sdk.v2.models." + storeClassName);

            tokenStore = tokenStoreClass.getConstructor().newInstance();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Returns the instance of the T4AntifraudManager class. The antifraud manager can be used to build a JSON with the machine fingerprint
     *
     * @return the antifraud manager
     */
    public static T4AntifraudManager getAntifraudManager() {
        // Fails fast with IllegalStateException because antifraudManager is only assigned in init.
        if (antifraudManager == null) {
            String message = "T4ID_SDK not initialized. Please call method T4ID.init(Context)";
            Log.e(TAG, message);
            throw new IllegalStateException(message);
        }
        return antifraudManager;
    }

    /**
     * This method return the Application context. It' s used internally but is also useful for
     * costumers as a common building block to access the Android Application environment -
     * which is also a Context; it allows things such as retrieving Android services and
     * other common concepts.
     *
     * @return the Android Application Context
     * @throws IllegalStateException
     */
    public static Context getApplicationContext() {
        // ctx is assigned by init and initWithMigration; before that every method that needs
        // resources, such as getLibraryVersion, fails here.
        if (ctx == null) {
            String message = "T4ID_SDK not initialized. Please call method T4ID.init(Context)";
            Log.e(TAG, message);
            throw new IllegalStateException(message);
        }
        return ctx;
    }

    /**
     * This method get decoded QR which contains URL in plaintext
     *
     * @param dynamicLink the qr encoded data
     * @return decoded qr
     */
    public static byte[] getBase64PayloadFromDynamicLink(String dynamicLink) {
        byte[] decodedBytes = null;
        int tokenDefined = dynamicLink.indexOf(";;");
        String base64payload = dynamicLink;
        if (tokenDefined >= 0) {
            base64payload = dynamicLink.substring(tokenDefined + 2);
        }

        decodedBytes = Base64.decode(base64payload, Base64.NO_WRAP);

        return decodedBytes;
    }

    /**
     * The method return the defined header list
     *
     * @return header list java.util.Map
     */
    public static Map<String, String> getHeaderList() {
        // Delegates to T4Command, which stores the headers set through setHeader and removeHeader,
        // including the Authorization header written by init.
        return T4Command.getHeaderList();
    }

    /**
     * Get the actual library version
     *
     * @return the version of the library
     */
    public static String getLibraryVersion() {
        // Reads the version from the SDK's string resources, so it throws IllegalStateException
        // when called before init.
        return getApplicationContext().getResources().getString(R.string.sdk_version);
    }

    /**
     * This method return the LicenseManager instance
     *
     * @return Token manager
     */
    public static T4LicenseManager getLicenseManager() {
        if (licenseManager == null) {
            String message = "T4ID_SDK not initialized. Please call method T4ID.init(Context)";
            Log.e(TAG, message);
            throw new IllegalStateException(message);
        }
        return licenseManager;
    }

    /**
     * The method return the migrated tokens users list
     *
     * @return list list of the migrated users
     */
    public static String[] getMigratedTokensUsers() {
        // Returns the field itself: null before any user was added, otherwise the array built by
        // addMigratedTokenUser.
        return migratedTokensUsers;
    }

    /**
     * This method return the content providers defined in the initialization.
     *
     * @return the providers list
     */
    public static String[] getProviders() {
        // Checks run only in content-resolver mode, where providers must be set and non-empty. In
        // Realm mode the field is returned unchecked, so it can be null.
        if (tokenStore instanceof T4ContentResolver) {
            if (providers == null) {
                String message = "T4ID_SDK not initialized. Please call method T4ID.init(Context)";
                Log.e(TAG, message);
                throw new IllegalStateException(message);
            }
            if (providers.length < 1) {
                String message = "Content Providers list is empty";
                Log.e(TAG, message);
                throw new IllegalStateException(message);
            }
        }
        return providers;
    }

    /**
     * The method return the realm instance
     *
     * @return the realm
     */
    public static Realm getRealm() {
        // On the main thread every caller shares one cached instance. Other threads get a new
        // default instance each time and must hand it to releaseRealm when finished.
        if (T4Utils.isMainThread())
            return getRealmUI();
        else
            return Realm.getDefaultInstance();
    }

    /**
     * The realm configuration
     */
    public static RealmConfiguration getRealmConfiguration() {
        // Set by init, or earlier by initWithMigration; fails fast when neither has run.
        if (realmConfig == null) {
            String message = "T4ID_SDK not initialized. Please call method T4ID.init(Context)";
            Log.e(TAG, message);
            throw new IllegalStateException(message);
        }
        return realmConfig;
    }

    /**
     * Synchronized so two threads reaching the first call together cannot open two cached
     * instances.
     */
    private static synchronized Realm getRealmUI() {
        if (mRealmUI == null)
            mRealmUI = Realm.getDefaultInstance();

        return mRealmUI;
    }

    /**
     * This method return to the T4ID the profile of the service
     *
     * @param service             this is the name of the service
     * @param t4ResponseCallback: the callback for receiving the api call result
     */
    public static void getServiceProfile(final String service, final T4ResponseCallback t4ResponseCallback) {
        // paramsWithSession returns null when it cannot build the request; that is reported as
        // -103 and no network call is made.
        try {
            JSONObject params = T4Command.paramsWithSession(true);
            if (params == null) {
                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }
            params.put("service", service);

            // The response callback updates T4Config before passing the response on, so by the
            // time the caller sees a success the service token settings already reflect the
            // profile.
            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getServiceProfile", params, null, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    try {
                        // Only a success is parsed, following serviceData.attributes; a missing or
                        // JSON-null serviceData or attributes leaves T4Config unchanged.
                        if (!response.hasError()) {
                            JSONObject jsonObject = new JSONObject(response.getResponse());
                            JSONObject serviceData = jsonObject.isNull("serviceData") ? null : jsonObject.getJSONObject("serviceData");
                            if (serviceData != null) {
                                JSONObject attributes = serviceData.isNull("attributes") ? null : serviceData.getJSONObject("attributes");
                                if (attributes != null) {
                                    // A missing SRV_TOKEN_BEARER, or a value that fromInt maps to
                                    // null, keeps the previous bearer setting.
                                    T4TokenBearer tokenBearer = null;
                                    if (!attributes.isNull("SRV_TOKEN_BEARER"))
                                        tokenBearer = T4TokenBearer.fromInt(attributes.getInt("SRV_TOKEN_BEARER"));
                                    if (tokenBearer != null)
                                        T4Config.setServiceTokenBearer(tokenBearer);
                                    // Unlike the bearer, the required flag is always overwritten
                                    // when attributes exist: it becomes false when the key is
                                    // missing and true only when the value reads "true" ignoring
                                    // case. Example: {"SRV_TOKEN_APP_REQUIRED":"TRUE"} sets true,
                                    // {} sets false.
                                    T4Config.setServiceTokenRequired(!attributes.isNull("SRV_TOKEN_APP_REQUIRED") && Boolean.parseBoolean(attributes.getString("SRV_TOKEN_APP_REQUIRED")));
                                }
                            }
                        }
                        // Success and error responses alike reach the caller unchanged here.
                        t4ResponseCallback.onResponseReceived(response);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                    }
                }
            });
        } catch (JSONException e) {
            // put can throw JSONException while building params; this is reported with the same
            // -103 code used for a null params object.
            Log.e(TAG, e.getMessage(), e);
            t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Gets service token bearer.
     *
     * @return the service token bearer
     */
    public static T4TokenBearer getServiceTokenBearer() {
        // Returns the value stored by getServiceProfile, or whatever T4Config held before.
        return T4Config.getServiceTokenBearer();
    }

    /**
     * This method return the session callback if defined or null
     *
     * @return the T4SessionCallback interface
     */
    public static T4SessionCallback getSessionCallback() {
        return sessionCallback;
    }

    /**
     * This method get info to show regarding migration status
     *
     * @return message if number of tokens not migrated is greater than 0 or null
     */
    public static String getSharedMigrationInfo() {
        // Reads the two counters that init stores in the Realm config when it moves local tokens
        // to shared storage; it opens its own T4RealmTokenStore and does not use the tokenStore
        // field.
        T4RealmTokenStore ts = new T4RealmTokenStore();
        String privateTokens = ts.getConfigValue("privateTokens");
        String notMigratedTokens = ts.getConfigValue("notMigratedTokens");
        String msg = null;
        // Returns null when the counter was never written or is "0". Example: privateTokens "5"
        // and notMigratedTokens "2" give "2 of 5 private tokens not migrated".
        if (notMigratedTokens != null && !notMigratedTokens.equals("0"))
            msg = notMigratedTokens + " of " + privateTokens + " private tokens not migrated";
        return msg;
    }

    /**
     * Gets the token store , the token store could be an instance of T4ContentResolver or T4RealmTokenStore
     * according to the mode of the sdk, if are defined shared token aka providers T4ContentResolver it is
     * selected otherwise T4RealmTokenStore
     *
     * @return the token store
     */
    public static Object getTokenStore() {
        if (tokenStore == null) {
            String message = "T4ID_SDK not initialized. Please call method T4ID.init(Context)";
            Log.e(TAG, message);
            throw new IllegalStateException(message);
        }
        return tokenStore;
    }

    /**
     * Gets m app name.
     *
     * @return the m app name
     */
    public static String getmAppName() {
        return mAppName;
    }

    /**
     * This is the initialization method for T4ID. It should be called into the onCreate method of the
     * main class of your app, just after the initialization of the parent object.
     * To receive the crashlytics logs call T4ID.setCrashlyticsLogUpcall( T4IDLogUpcall)
     *
     * @param licenseString - base64 encoded license string
     * @param providers     - this is the list of the service to which connect to share tokens (optional)
     * @param ctx           - Application context (from the onCreate() of the main app object)
     */
    public static void init(String licenseString, String[] providers, Context ctx) {
        // Once initialized, later calls return at once, so a different license or provider list
        // passed later has no effect.
        if (T4ID.isInitialized())
            return;

        // Realm must be initialized with the context before a configuration is built or set as
        // default.
        Realm.init(ctx);
        // Reuses a configuration already built by initWithMigration; both use REALM_VERSION and
        // the migration below.
        if (realmConfig == null)
            realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(REALM_VERSION)
                    .migration(migration)
                    .build();
        // All later Realm.getDefaultInstance calls, including getRealm and
        // parseDynamicLinkMessage, depend on this default configuration.
        Realm.setDefaultConfiguration(realmConfig);

        // Stored before the license is read so that getApplicationContext works for code that runs
        // during the rest of init.
        T4ID.ctx = ctx;

        // isInitialized becomes true from here, because ctx was set just above.
        licenseManager = new T4LicenseManager(licenseString);
        antifraudManager = new T4AntifraudManager();

        String apiKey = licenseManager.getApiKey();

        // The header is set only when the license carries an API key. Example: schema "Bearer" and
        // key "k1" give "Bearer k1"; with a blank schema the default "Token k1" is used.
        if (T4Utils.isNotBlank(apiKey)) {
            String apiSchema = licenseManager.getApiSchema();
            if (T4Utils.isNotBlank(apiSchema))
                setHeader("Authorization", apiSchema + " " + apiKey);
            else
                setHeader("Authorization", "Token " + apiKey);
        }

        String encodedSalt = null;
        T4Config.setInv(new byte[16]);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(T4ID.ctx);
        // The stored preference value is used as the salt only when it is exactly 32 characters
        // long; otherwise encodedSalt stays null for the steps below.
        if (sharedPreferences.contains("coreCipherConfig") && sharedPreferences.getString("coreCipherConfig", "").length() == 32)
            encodedSalt = sharedPreferences.getString("coreCipherConfig", null);

        // Shared-token mode: tokens are kept through content providers, and any tokens already in
        // the local Realm store are moved there.
        if (licenseManager.isSharedTokens()) {
            // The exception is thrown before any provider or token store is set.
            if (providers == null || providers.length == 0) {
                String message = "T4ID_SDK initialization is not possible because the providers list is empty or null";
                throw new IllegalStateException(message);
            }
            // Each name gets the authority prefix, so "abc" becomes
            // "com.syvoto.time4id.cp.provider.abc".
            T4ID.providers = new String[providers.length];
            for (int i = 0; i < providers.length; i++)
                T4ID.providers[i] = AUTHORITY_PREFIX + providers[i];

            // Any tokens already in the local Realm store are read through a separate
            // T4RealmTokenStore below and moved into this content resolver.
            createTokenStore("T4ContentResolver");
            T4RealmTokenStore store = new T4RealmTokenStore();

            // The salt already stored in the Realm config takes priority, and the preference value
            // read above is only the fallback.
            String salt = store.getConfigValue("TokensSalt");
            if (T4Utils.isBlank(salt))
                salt = encodedSalt;

            // storage type 2: content resolver
            T4Config.setStorageType(2);
            T4ContentResolver cs = (T4ContentResolver) T4ID.tokenStore;
            // Each local token is moved in two steps, insert into the content resolver and then
            // delete locally. If the insert throws, the delete is skipped and the token stays
            // local.
            List<T4Token> tokens = store.getTokenList();
            int errors = 0;
            if (!tokens.isEmpty()) {
                for (T4Token token : tokens) {
                    try {
                        // A token for which setTokenExtraMigrationInfo returns false is counted as
                        // not migrated and left in the local store.
                        if (!T4Config.setTokenExtraMigrationInfo(token, salt)) {
                            errors++;
                            continue;
                        }
                        cs.insertToken(token);
                        store.deleteToken(token.getTokenId());
                    } catch (IllegalAccessException | T4CIAGenException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
            // The counters are read later by getSharedMigrationInfo. Example: 3 local tokens with
            // 1 refused store "3" and "1", giving "1 of 3 private tokens not migrated".
            store.setConfigValue("privateTokens", Integer.toString(tokens.size()));
            store.setConfigValue("notMigratedTokens", Integer.toString(errors));
        } else {
            // Non-shared mode: tokens stay in the local Realm store. Storage type 0 or 2 is
            // switched to 1, and any other stored value is left as it is.
            createTokenStore("T4RealmTokenStore");
            // storage type 0: default, 1: realm, 2: content resolver
            if (T4Config.getStorageType() == 0)
                T4Config.setStorageType(1);
            else if (T4Config.getStorageType() == 2)
                T4Config.setStorageType(1);
        }

        // Runs in both modes after the token store is chosen and any move is done, passing the
        // preference salt, which may be null.
        T4Config.migrateOrCreateSalt(encodedSalt);
    }

    /**
     * This is a variant of the initialization method for T4ID. It should be called into the onCreate method of the
     * main class of your app, just after the initialization of the parent object.
     * To receive the crashlytics logs call T4ID.setCrashlyticsLogUpcall( T4IDLogUpcall)
     *
     * @param licenseString - base64 encoded license string
     * @param providers     - this is the list of the service to which connect to share tokens (optional)
     * @param ctx           - Application context (from the onCreate() of the main app object)
     * @param db            - SQLiteDatabase for read migration data
     * @param removeMigrationData - remove migration data at end of migration
     */
    public static void initWithMigration(String licenseString, String[] providers, Context ctx, SQLiteDatabase db, boolean removeMigrationData) {
        // Prepares the legacy migration state before delegating to init, then moves tokens from
        // the given database into the store init selected.
        try {
            // Setting ctx alone does not make isInitialized true, because licenseManager is still
            // null, so the init call below still runs on the first initialization.
            T4ID.ctx = ctx;

            ManagerFactory.initModule(ctx, db);

            Realm.init(ctx);

            // Built here so that init finds realmConfig already set and reuses it.
            realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(REALM_VERSION)
                    .migration(migration)
                    .build();

            // These T4Config migrations run before init, so they happen before init reads the salt
            // and picks the token store.
            T4Config.migrateCidCia();
            T4Config.migrateLoggedUser();

            // Applies the license, headers, token store and salt exactly as a plain init call
            // would.
            T4ID.init(licenseString, providers, ctx);

            final String userName = T4Config.getLoggedUser();

            if (T4Utils.isNotBlank(userName))
                    T4Config.isSrvHalfkeyPresent(userName);
            // Throws IllegalStateException if createTokenStore failed during init and no token
            // store was ever set.
            Object tokenStore = getTokenStore();

            // Each store type reads tokens from the same SQLite database and optionally removes
            // the source data, as removeMigrationData requests.
            if(tokenStore instanceof T4RealmTokenStore)
                ((T4RealmTokenStore)tokenStore).migrateTokens(db, removeMigrationData);
            else if(tokenStore instanceof T4ContentResolver)
                ((T4ContentResolver)tokenStore).migrateTokens(db, removeMigrationData);
            else
                throw new IllegalStateException("The specified token store does not exist");
            // After a completed migration the old salt preference is removed, so a later init
            // passes a null encodedSalt to migrateOrCreateSalt.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(T4ID.ctx);
            if (sharedPreferences.contains("coreCipherConfig"))
                sharedPreferences.edit().remove("coreCipherConfig").apply();
        } catch (SQLiteException e) {
            throw new IllegalStateException("Migration failed! Error: " + e.getMessage());
        } catch (T4MigrationException e) {
            throw new IllegalStateException("Migration failed! Error: " + e.getMessage());
        }
    }

    /**
     * Check if the SDK is initialized
     *
     * @return true if initialized otherwise false
     */
    public static boolean isInitialized() {
        // Both fields are needed; initWithMigration sets ctx before init, and that alone is not
        // enough.
        return ctx != null && licenseManager != null;
    }

    /**
     * This method return true only if the privacy policy was approved for the current CIA
     *
     * @return boolean true if the privacy policy is already approved
     */
    public static boolean isPrivacyPolicyApproved() {
        try {
            // The policy counts as approved only when the current CIA equals the one stored by
            // setPrivacyPolicyApproval; if either is null, or generation throws, the result is
            // false.
            String generatedCIA = T4Config.getOrGenerateCIA();
            String savedCIA = T4Config.getAuthorizedCIA();

            return ((savedCIA != null) && (generatedCIA != null) && generatedCIA.equals(savedCIA));
        } catch (T4CIAGenException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This method return to the t4ResponseCallback an array of device info for the linked devices
     *
     * @param t4ResponseCallback: the callback for receiving the api call result
     */
    public static void listDevicesAsync(final T4ResponseWithObjectCallback t4ResponseCallback) {
        try {
            // Unlike getServiceProfile, the params are built with paramsWithSession(false); a null
            // result is reported as -103 with a null object.
            JSONObject params = T4Command.paramsWithSession(false);
            if (params == null) {
                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "listDevices", params, null, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    // On an error the caller gets the response with a null object. On success the
                    // raw response string is replaced by the JSONArray stored under "devices".
                    Object responseObject;
                    if (response.hasError())
                        responseObject = null;
                    else {
                        responseObject = response.getResponse();
                        try {
                            JSONArray jsonArray = new JSONObject((String) responseObject).getJSONArray("devices");
                            responseObject = jsonArray;
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                            t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), responseObject);
                            return;
                        }
                    }
                    t4ResponseCallback.onResponseReceived(response, responseObject);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
        }
    }

    /**
     * Load x 509 certificate x 509 certificate.
     *
     * @param encodedCert the encoded cert
     * @return the x 509 certificate
     * @throws CertificateException the certificate exception
     */
    public static X509Certificate loadX509Certificate(byte[] encodedCert)
            throws CertificateException {

        CertificateFactory cf;

        try {
            // Needs a security provider registered under the name "SC". If it is missing, the
            // method throws an unchecked RuntimeException in place of CertificateException.
            cf = CertificateFactory.getInstance("X.509", "SC");
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("Certificate provider not found.", e);
        }

        Certificate certificate = cf.generateCertificate(new ByteArrayInputStream(
                encodedCert));
        // Both this check and the type check below turn unusable input into CertificateException,
        // so callers only need to handle that one checked type.
        if (certificate == null) {
            throw new CertificateException("invalid X509 certificate");
        }

        if (!certificate.getType().equalsIgnoreCase("X.509")) {
            throw new CertificateException("invalid X509 certificate format");
        }

        X509Certificate cert = (X509Certificate) certificate;
        // checkValidity throws a CertificateException subtype when the current time is outside the
        // certificate's validity period, so an expired certificate is never returned.
        cert.checkValidity();

        return cert;
    }

    /**
     * This method migrates the device and then returns to the t4ResponseCallback the pending token list
     *
     * @param fromDeviceId        : the UID of the the device that has the token to be migrated
     * @param t4ResponseCallback: the callback for receiving the api call result
     */
    public static void migrateDevice(String fromDeviceId, final T4ResponseWithObjectCallback t4ResponseCallback) {
        // Two calls run in sequence: migrateDevice without returned tokens, then, only on success,
        // getPendingTokenList, whose result goes straight to the caller's callback.
        JSONObject params;
        try {
            params = T4Command.paramsWithSession(false);

            if (params == null) {
                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }

            // The source device id is sent as given, without local validation; "returnTokens" is
            // false because the pending list is fetched by the follow-up call.
            params.put("migrateDeviceFrom", fromDeviceId);
            params.put("returnTokens", false);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "migrateDevice", params, null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                if (response.hasError())
                    t4ResponseCallback.onResponseReceived(response, null);
                else
                    T4Token.getPendingTokenList(t4ResponseCallback);
            }
        });
    }

    /**
     * This method parse the dynamic T4 link
     *
     * @param dynamicLink         the dynamic link to parse
     * @param t4ResponseCallback: the callback for receiving the api call result
     */
    public static void parseDynamicLinkMessage(String dynamicLink, final T4DynamicLinkCallback t4ResponseCallback) {
        // Checks run in order: valid http(s) URL, Base64 payload, minimum length, supported
        // version, known certificate. Each failure ends with a single callback carrying null token
        // id, serial and infotext.
        if (!checkUrlValidityFromDynamicLink(dynamicLink)) {
            final T4Response response = new T4Response(-49, "QRcode reading error: invalid url");
            t4ResponseCallback.onResponseReceived(response, null, null, null);
            return;
        }

        final byte[] payload;

        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is reported
        // as -49 with the decoder's message.
        try {
            payload = getBase64PayloadFromDynamicLink(dynamicLink);
        } catch (IllegalArgumentException e) {
            final T4Response response = new T4Response(-49, e.getMessage());
            t4ResponseCallback.onResponseReceived(response, null, null, null);
            return;
        }

        if (payload == null) {
            String message = getApplicationContext().getResources().getString(R.string.qrscan_error_decoding_payload);
            final T4Response response = new T4Response(-49, message);
            t4ResponseCallback.onResponseReceived(response, null, null, null);
            return;
        } else if (payload.length < CERTIFICATE_ID_LEN + 1) {
            String message = String.format(getApplicationContext().getResources().getString(R.string.qrscan_error_payload_too_short), String.valueOf(payload.length));
            final T4Response response = new T4Response(-50, message);
            t4ResponseCallback.onResponseReceived(response, null, null, null);
            return;
        }

        // The version byte is read unsigned, so only 0, 1 and 2 are accepted; a raw byte 0xFF
        // becomes 255 and is rejected.
        int payloadVersion = byteToInt(payload[0]);
        if (payloadVersion > 2) {
            String message = String.format(getApplicationContext().getResources().getString(R.string.qrscan_error_invalid_payload_version), String.valueOf(payloadVersion));
            final T4Response response = new T4Response(-50, message);
            t4ResponseCallback.onResponseReceived(response, null, null, null);
            return;
        }

        // Bytes 1 to 20, the end index being exclusive, are hex-encoded to form the lookup key for
        // the certificate table.
        String certificateId = T4ByteUtils.byteToHex(Arrays.copyOfRange(payload, 1, CERTIFICATE_ID_LEN + 1), false);

        // A separate default instance is opened here in place of getRealm, and it is closed on
        // every branch below.
        Realm mRealm = Realm.getDefaultInstance();
        RCertificates qrCertificates = mRealm.where(RCertificates.class).equalTo("certificateId", certificateId).findFirst();

        X509Certificate signingCert = null;
        // For an unknown certificate the local certificate table is refreshed from the server,
        // then the lookup is repeated inside the refresh callback with a new Realm instance.
        if (qrCertificates == null) {
            mRealm.close();

            // unknown signing certificate: refresh the local certificates and retry
            updateCertificatesAsync(new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    if (response.hasError()) {
                        t4ResponseCallback.onResponseReceived(response, null, null, null);
                        return;
                    }

                    Realm mRealm = Realm.getDefaultInstance();
                    RCertificates qrCertificates = mRealm.where(RCertificates.class).equalTo("certificateId", certificateId).findFirst();

                    // A second miss after a successful refresh is reported as -51.
                    if (qrCertificates == null) {
                        mRealm.close();
                        t4ResponseCallback.onResponseReceived(new T4Response(-51, "Signing certificate not found"), null, null, null);
                        return;
                    }

                    X509Certificate signingCert = null;
                    // If the stored certificate fails to load or is no longer valid, signingCert
                    // stays null and parseDynamicLinkPayload reports -51.
                    try {
                        signingCert = loadX509Certificate(qrCertificates.getEncoded());
                        mRealm.close();
                    } catch (CertificateException e) {
                        mRealm.close();
                        e.printStackTrace();
                    }
                    parseDynamicLinkPayload(payload, signingCert, t4ResponseCallback);
                }
            });

        } else {
            try {
                // Same loading step as in the refresh path; the Realm instance is closed before
                // parsing whether or not loading succeeds.
                signingCert = loadX509Certificate(qrCertificates.getEncoded());
                mRealm.close();
            } catch (CertificateException e) {
                mRealm.close();
                e.printStackTrace();
            }
            parseDynamicLinkPayload(payload, signingCert, t4ResponseCallback);
        }
    }

    /**
     * Payload layout: version byte, 20-byte certificate id, one RSA block, then optional trailing
     * bytes. The block is opened with the certificate's public key using PKCS#1 padding, the
     * trailing bytes are appended unchanged, and the result is checked against an embedded SHA-256
     * digest.
     */
    private static void parseDynamicLinkPayload(byte[] payload, X509Certificate signingCert, T4DynamicLinkCallback t4ResponseCallback) {
        try {
            byte[] plaintext;
            if (signingCert == null)
                throw new CertificateException("Signing certificate not valid");
            PublicKey key = signingCert.getPublicKey();

            // Only RSA keys are supported, because the block is processed with RSAEngine using the
            // key's modulus and public exponent.
            if (!(key instanceof RSAPublicKey))
                throw new CertificateException("Unsupported key type (not an RSA key!)");

            RSAPublicKey rsaPublicKey = (RSAPublicKey) key;
            RSAKeyParameters rsaParam = new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
            PKCS1Encoding encoder = new PKCS1Encoding(new RSAEngine());
            // Initialized with false, so the RSA engine works in the public-key direction; the
            // PKCS#1 padding of the recovered block is checked during processBlock.
            encoder.init(false, rsaParam);

            // The input block size equals the key's modulus length in bytes. Example: a 2048-bit
            // key gives 256, so encryptedDataFullLen is 256 + 20 + 1 = 277.
            int payloadBlockSize = encoder.getInputBlockSize();
            int encryptedDataFullLen = payloadBlockSize + CERTIFICATE_ID_LEN + 1;
            if (payload.length < encryptedDataFullLen) {
                String message = String.format(getApplicationContext().getResources().getString(R.string.qrscan_error_payload_too_short), String.valueOf(payload.length));
                final T4Response response = new T4Response(-50, message);
                t4ResponseCallback.onResponseReceived(response, null, null, null);
                return;
            }

            // The RSA block starts right after the 21-byte header; processBlock throws
            // InvalidCipherTextException when the padding does not match.
            byte[] block = Arrays.copyOfRange(payload, CERTIFICATE_ID_LEN + 1, encryptedDataFullLen);
            plaintext = encoder.processBlock(block, 0, block.length);

            // Bytes after the RSA block are not encrypted and are appended to the recovered
            // plaintext. Example: a 300-byte payload with a 256-byte block adds 23 bytes.
            if (payload.length > encryptedDataFullLen) {
                byte[] remainingData = Arrays.copyOfRange(payload, encryptedDataFullLen, payload.length);
                plaintext = ByteUtils.concatTwoArrays(plaintext, remainingData);
            }

            // SHA-256 gives a 32-byte digest, so with UTID_LEN the service length byte is at index
            // 64.
            GeneralDigest digester = new SHA256Digest();
            int digestLen = digester.getDigestSize();

            // plaintext layout: digest | utid | serviceLen | service | infotextLen | infotext
            int offset = digestLen + UTID_LEN;

            if (plaintext.length <= offset) {
                String message = String.format(getApplicationContext().getResources().getString(R.string.qrscan_error_payload_too_short), String.valueOf(payload.length));
                final T4Response response = new T4Response(-50, message);
                t4ResponseCallback.onResponseReceived(response, null, null, null);
                return;
            }

            // The service length is read unsigned, up to 255, and offset then moves to the
            // infotext length byte. Example: serviceLen 5 gives offset 64 + 1 + 5 = 70.
            int serviceLen = byteToInt(plaintext[offset]);
            offset += (1 + serviceLen);

            if (plaintext.length <= offset) {
                String message = String.format(getApplicationContext().getResources().getString(R.string.qrscan_error_payload_too_short), String.valueOf(payload.length));
                final T4Response response = new T4Response(-50, message);
                t4ResponseCallback.onResponseReceived(response, null, null, null);
                return;
            }

            // After this, offset points at the first infotext byte, which is 71 in the example
            // above.
            int infotextLen = byteToInt(plaintext[offset]);
            offset += 1;

            // The check uses the raw length byte, so the value 255 also needs at least 255 bytes
            // after offset.
            if (plaintext.length < offset + infotextLen) {
                String message = String.format(getApplicationContext().getResources().getString(R.string.qrscan_error_payload_too_short), String.valueOf(payload.length));
                final T4Response response = new T4Response(-50, message);
                t4ResponseCallback.onResponseReceived(response, null, null, null);
                return;
            }

            // a length of 255 means the infotext runs to the end of the plaintext
            int infotextDataLen = infotextLen == 255 ? plaintext.length - offset : infotextLen;

            // The utid bytes at indexes 32 to 63 are hex-encoded to form the token id handed to
            // the caller.
            String currentDigest = ByteUtils.byteToHex(Arrays.copyOfRange(plaintext, digestLen, digestLen + UTID_LEN), true);

            T4TokenId tokenId = new T4TokenId(currentDigest);

            // The digest is recomputed over the 21-byte header plus the plaintext from utid
            // through the end of the infotext. Example: serviceLen 5 and infotextDataLen 10 hash
            // 21 + 32 + 1 + 5 + 1 + 10 = 70 bytes.
            byte[] digest1 = Arrays.copyOf(plaintext, digestLen);
            byte[] digest2 = new byte[digestLen];
            digester.update(payload, 0, CERTIFICATE_ID_LEN + 1);
            digester.update(plaintext, digestLen, UTID_LEN + 1 + serviceLen + 1 + infotextDataLen);
            digester.doFinal(digest2, 0);

            String digestHex1 = ByteUtils.byteToHex(digest2, false);
            String digestHex2 = ByteUtils.byteToHex(digest1, false);
            // A mismatch between the embedded digest and the recomputed one is reported as -52,
            // and none of the parsed fields are returned.
            if (!Arrays.equals(digest2, digest1)) {
                final T4Response response = new T4Response(-52, getApplicationContext().getResources().getString(R.string.qrscan_error_data_signature_verify_failed));
                t4ResponseCallback.onResponseReceived(response, null, null, null);
                return;
            }
            // The service bytes, which follow the service length byte, become the token serial
            // using the platform's default charset.
            byte[] id = Arrays.copyOfRange(plaintext, digestLen + UTID_LEN + 1, digestLen + UTID_LEN + 1 + serviceLen);
            String tokenSerial = new String(id);
            String infotext = null;

            // With a length byte of 0 the infotext is null; otherwise it is decoded as UTF-8.
            if (infotextLen > 0) {
                id = Arrays.copyOfRange(plaintext, offset, offset + infotextDataLen);
                infotext = new String(id, Charset.forName("UTF-8"));
            }

            // A T4Response built with no arguments carries the success state together with the
            // three parsed values.
            final T4Response response = new T4Response();
            t4ResponseCallback.onResponseReceived(response, tokenId, tokenSerial, infotext);
        } catch (CertificateException e) {
            // A missing, invalid or non-RSA certificate is reported as -51 with the exception's
            // message.
            final T4Response response = new T4Response(-51, e.getLocalizedMessage());
            t4ResponseCallback.onResponseReceived(response, null, null, null);
        } catch (InvalidCipherTextException e) {
            // A block whose padding does not verify ends here with code 517.
            final T4Response response = new T4Response(517, e.getLocalizedMessage());
            t4ResponseCallback.onResponseReceived(response, null, null, null);
        }
    }

    /**
     * Release realm. call this only if getRealm is used out ot the main thread
     *
     * @param realm the realm
     */
    public static void releaseRealm(Realm realm) {
        // The cached main-thread instance stays open, so passing it has no effect; any other
        // instance is closed, and the caller must not use it afterwards.
        if (realm != mRealmUI)
            realm.close();
    }

    /**
     * Remove header.
     *
     * @param key   the key
     */
    public static void removeHeader(String key) {
        // Delegates to T4Command, which holds the headers added to later HTTP calls.
        T4Command.removeHeader(key);
    }

    /**
     * Sets app name.
     *
     * @param appName the app name
     */
    public static void setAppName(String appName) {
        mAppName = appName;
    }

    /**
     * This method set a custom cookie in the http call
     *
     * @param cookie
     */
    public static void setCookie(String cookie) {
        // Delegates to T4Command, which stores the cookie for later HTTP calls.
        T4Command.setCookie(cookie);
    }

    /**
     * Sets crashlytics log upcall.
     *
     * @param i the log upcall
     */
    public static void setCrashlyticsLogUpcall(T4IDLogUpcall i) {
        crashlyticsLogUpcall = i;
    }

    /**
     * Add header.
     *
     * @param key   the key
     * @param value the value
     */
    public static void setHeader(String key, String value) {
        T4Command.setHeader(key, value);
    }

    /**
     * This method allow the client to accept ( choice = 1 ) or reject ( choice = 0 ) the backend
     * privacy policy
     *
     * @param choice              the choice
     * @param showDate            the date when the alert was shown
     * @param t4ResponseCallback  the t 4 response callback
     */
    public static void setPrivacyPolicyApproval(final boolean choice, long showDate, final T4ResponseCallback t4ResponseCallback) {
        final String cia;
        try {
            // The CIA is fetched or generated first; if that fails, the request is never sent and
            // the caller gets -102.
            cia = T4Config.getOrGenerateCIA();
        } catch (T4CIAGenException e) {
            t4ResponseCallback.onResponseReceived(new T4Response(-102, "Error generating CIA: "+e.getLocalizedMessage()));
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("uid", cia);
            // The boolean is sent as 1 or 0, and submissionDate is the current time in
            // milliseconds, next to the caller's showDate.
            params.put("choice", choice?1:0);
            params.put("showDate", showDate);
            params.put("submissionDate", System.currentTimeMillis());
            JSONArray fieldArray = new JSONArray();
            // The device info is sent as a JSON array with its values in this field order: cid,
            // cia, label, soVersion, appVersion, clientType.
            fieldArray.put("cid").put("cia").put("label").put("soVersion").put("appVersion").put("clientType");

            params.put("extraInfo",T4Command.createDeviceInfo().toJSONArray(fieldArray));

        } catch (JSONException e) {
            t4ResponseCallback.onResponseReceived(new T4Response(-102, e.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "acceptPrivacyPolicy", params, null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                // The CIA is stored only for an accepted choice that the server confirms. A
                // rejection does not clear a CIA stored earlier, so isPrivacyPolicyApproved can
                // still return true.
                if(choice && !response.hasError())
                    T4Config.setAuthorizedCIA(cia);
                t4ResponseCallback.onResponseReceived(response);
            }
        });
    }

    /**
     * This method set the push notification registration ID, this will be used by the T4ID server
     * if it must notify a push to the device.
     *
     * @param registrationId      the push registration ID
     * @param t4ResponseCallback: the callback for receiving the api call result
     */
    public static void setPushRegistrationId(final String registrationId, final T4ResponseCallback t4ResponseCallback) {
        try {
            JSONObject params = T4Command.paramsWithSession(false);
            // A null params object means no session parameters could be built; the call is skipped
            // and -103 is reported.
            if (params == null) {
                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            params.put("pushId", registrationId);

            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "modifyPushId", params, null, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    // The push id is stored locally only after the server accepts it, so a failed
                    // call keeps the previous value.
                    if (!response.hasError())
                        T4Config.setPushId(registrationId);
                    t4ResponseCallback.onResponseReceived(response);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Sets session callback.
     *
     * @param callback the callback
     */
    public static void setSessionCallback(T4SessionCallback callback) {
        sessionCallback = callback;
    }

    /**
     * This method get QRCertificates from T4ID server to decode the QR sent by the host
     *
     * @param t4ResponseCallback: the callback for receiving the api call result
     */
    public static void updateCertificatesAsync(final T4ResponseCallback t4ResponseCallback) {
        JSONObject params;
        try {
            // Session params are built and the ids of all stored certificates are attached; when
            // none are stored the certificateIds key is left out.
            params = T4Command.paramsWithSession(false);

            Realm realm = getRealm();

            RealmResults<RCertificates> qrCertificates = realm.where(RCertificates.class)
                    .findAll();

            if (qrCertificates.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (RCertificates c : qrCertificates)
                    jsonArray.put(c.getCertificateId());
                params.put("certificateIds", jsonArray);
            }

            // Realm is released before the network call, so no instance is held while waiting for
            // the response.
            releaseRealm(realm);
        } catch (JSONException e) {
            t4ResponseCallback.onResponseReceived(new T4Response(-102, e.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getQRCertificate", params, new String[]{"certificateIds"}, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                // Server errors are passed straight to the caller and the certificate table is not
                // changed.
                if(response.hasError()) {
                    t4ResponseCallback.onResponseReceived(response);
                    return;
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResponse());
                    JSONArray certificates = jsonResponse.getJSONArray("certificates");
                    // An empty certificates array is treated as nothing to change, and the
                    // original response is returned as success.
                    if(certificates == null || certificates.length() == 0) {
                        t4ResponseCallback.onResponseReceived(response);
                        return;
                    }
                    // The root check is skipped only when the license allows untrusted SSL roots;
                    // the flag is passed to getCertificateWithCorrectFormat.
                    boolean checkRoot = !getLicenseManager().isSupportUntrustedSSLRoot();
                    final List<String> deleteCertificateIds = new ArrayList<>();
                    final List<String> addCertificateIds = new ArrayList<>();
                    final List<byte[]> addCertificatesEncoded = new ArrayList<>();
                    for(int i = 0; i < certificates.length(); i++) {
                        JSONObject c = certificates.getJSONObject(i);
                        String certId = c.getString("certId");
                        // status 1 marks a certificate for deletion. Any other or missing status
                        // means add or replace, and needs the "encoded" field.
                        if(c.optInt("status", 0) == 1) {
                            //delete certificate
                            Realm realm = getRealm();
                            realm.where(RCertificates.class).equalTo("certificateId", certId).count();
                            deleteCertificateIds.add(certId);
                            releaseRealm(realm);
                        } else {
                            //add certificate
                            byte[] certBytes = T4CryptoUtils.getCertificateWithCorrectFormat(c.getString("encoded"), checkRoot);
                            // One certificate that cannot be decoded aborts the whole update with
                            // -51 before the transaction, so the table stays unchanged.
                            if(certBytes == null) {
                                t4ResponseCallback.onResponseReceived(new T4Response(-51, "Error decoding QR certificate"));
                                return;
                            } else {
                                addCertificateIds.add(certId);
                                addCertificatesEncoded.add(certBytes);
                            }
                        }
                    }

                    // All deletions and additions run in one asynchronous transaction; the caller
                    // gets the original response after the commit, or 768 if the transaction
                    // fails.
                    getRealm().executeTransactionAsync(new Realm.Transaction() {

                        @Override
                        public void execute(Realm realm) {
                            //delete the certificates to be deleted, if exist
                            for (int i = 0; i < deleteCertificateIds.size(); i++) {
                                // Deleting an id that is not stored is skipped without error.
                                RealmObject c = realm.where(RCertificates.class).equalTo("certificateId", deleteCertificateIds.get(i)).findFirst();
                                if (c != null)
                                    c.deleteFromRealm();
                            }

                            //add the certificates if doesn't exist otherwise update it
                            for(int i = 0; i < addCertificateIds.size(); i++) {
                                // Works as an upsert keyed by the certificateId primary key: a new
                                // row is created with the id, or the existing row gets the new
                                // bytes. The id and byte lists share indexes.
                                RCertificates c = realm.where(RCertificates.class).equalTo("certificateId", addCertificateIds.get(i)).findFirst();
                                if(c == null) {
                                    c = realm.createObject(RCertificates.class, addCertificateIds.get(i));
                                    c.setEncoded(addCertificatesEncoded.get(i));
                                } else
                                    c.setEncoded(addCertificatesEncoded.get(i));
                            }
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            t4ResponseCallback.onResponseReceived(response);
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            t4ResponseCallback.onResponseReceived(new T4Response(768, "Error updating local certificates: " + error.getLocalizedMessage()));
                        }
                    });
                } catch(JSONException e) {
                    t4ResponseCallback.onResponseReceived(new T4Response(-102, e.getLocalizedMessage()));
                }
            }
        });
    }

    /**
     * Treats the byte as unsigned. Example: (byte) 0xC8 is -56 in Java, and adding 256 gives 200.
     */
    private static int byteToInt(byte b) {
        int i = b;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    /**
     * The current Realm schema version.
     */
    private static final int REALM_VERSION = 25;

    /**
     * Steps are cumulative: every branch whose oldVersion test matches runs, in order. Classes
     * missing from an old file are first created empty, then filled by the later version steps.
     * Example: a file at version 21 without RCertificates gets an empty class, then the step below
     * 22 adds its fields, followed by the steps below 24 and 25.
     */
    private static RealmMigration migration = new RealmMigration() {
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();

            // For files at version 9 or lower, the two push signature fields are added only when
            // neither exists, and the listed fields are made nullable when their classes exist.
            if(oldVersion <= 9) {
                RealmObjectSchema rPushAuthenticationSchema = schema.get("RPushAuthentication");
                if(rPushAuthenticationSchema != null) {
                    boolean shouldCreate = true;
                    for (String fieldName : rPushAuthenticationSchema.getFieldNames())
                        if (fieldName.equals("pushSignatureInfo") || fieldName.equals("pushSignatureResponse")) {
                            shouldCreate = false;
                            break;
                        }
                    if (shouldCreate)
                        rPushAuthenticationSchema.addField("pushSignatureInfo", String.class)
                                .addField("pushSignatureResponse", String.class);
                }

                RealmObjectSchema securePinCertificateRealmSchema = schema.get("SecurePinCertificateRealm");
                if (securePinCertificateRealmSchema != null) {
                    securePinCertificateRealmSchema.setNullable("ctxNode", true);
                    securePinCertificateRealmSchema.setNullable("certValue", true);
                }

                RealmObjectSchema oobTransactionRealmSchema = schema.get("OobTransactionRealm");
                if (oobTransactionRealmSchema != null) {
                    // Make all the OobTransactionRealm fields nullable
                    oobTransactionRealmSchema.setNullable("transactionId", true);
                    oobTransactionRealmSchema.setNullable("otpId", true);
                    oobTransactionRealmSchema.setNullable("otpProvider", true);
                    oobTransactionRealmSchema.setNullable("uniqueTokenIdentifier", true);
                    oobTransactionRealmSchema.setNullable("title", true);
                    oobTransactionRealmSchema.setNullable("sender", true);
                    oobTransactionRealmSchema.setNullable("contentType", true);
                    oobTransactionRealmSchema.setNullable("content", true);
                    oobTransactionRealmSchema.setNullable("digest", true);
                    oobTransactionRealmSchema.setNullable("param", true);
                    oobTransactionRealmSchema.setNullable("userId", true);
                    oobTransactionRealmSchema.setNullable("service", true);
                    oobTransactionRealmSchema.setNullable("ctxNode", true);
                }
            }

            // Creates OobTransactionRealm with only transactionId when the class is missing,
            // whatever the old version.
            RealmObjectSchema oobTransactionRealmSchema = schema.get("OobTransactionRealm");
            if (oobTransactionRealmSchema == null) {                schema.create("OobTransactionRealm")
                        .addField("transactionId", String.class);
            }

            // Below 10, RToken is either created with its full field set or, if it exists, has
            // uniqueTokenId made nullable.
            if (oldVersion < 10) {
                RealmObjectSchema RTokenSchema = schema.get("RToken");
                if (RTokenSchema == null) {                RTokenSchema = schema.create("RToken");
                    RTokenSchema.addField("uniqueTokenId", String.class);
                    RTokenSchema.addField("username", String.class)
                            .setRequired("username", true);
                    RTokenSchema.addField("otpIdAndOtpProvider", String.class)
                            .setRequired("otpIdAndOtpProvider", true);
                    RTokenSchema.addField("tokenData", String.class)
                            .setRequired("tokenData", true);
                    RTokenSchema.addField("protectionGroup", int.class);
                } else {
                    RTokenSchema.setNullable("uniqueTokenId", true);
                }
            }

            RealmObjectSchema RPushAuthenticationSchema = schema.get("RPushAuthentication");
            // A freshly created RPushAuthentication already gets xmlStyleSheet and opType. The
            // else branch adds those two only to an existing class from before 12, so a new class
            // does not receive them twice.
            if (RPushAuthenticationSchema == null) {                RPushAuthenticationSchema = schema.create("RPushAuthentication");                RPushAuthenticationSchema.addField("transactionId", String.class)
                        .setRequired("transactionId", true);
                RPushAuthenticationSchema.addField("userId", String.class)
                        .setRequired("userId", true);
                RPushAuthenticationSchema.addField("otpId", String.class);
                RPushAuthenticationSchema.addField("otpProvider", String.class);
                RPushAuthenticationSchema.addField("uniqueTokenIdentifier", String.class);
                RPushAuthenticationSchema.addField("title", String.class);
                RPushAuthenticationSchema.addField("sender", String.class);
                RPushAuthenticationSchema.addField("contentType", String.class);
                RPushAuthenticationSchema.addField("content", String.class);
                RPushAuthenticationSchema.addField("xmlStyleSheet", String.class);
                RPushAuthenticationSchema.addField("digest", String.class);
                RPushAuthenticationSchema.addField("param", String.class);
                RPushAuthenticationSchema.addField("time", long.class);
                RPushAuthenticationSchema.addField("status", int.class);
                RPushAuthenticationSchema.addField("hideHeader", boolean.class);
                RPushAuthenticationSchema.addField("authType", int.class);
                RPushAuthenticationSchema.addField("opType", int.class);
                RPushAuthenticationSchema.addField("tokenType", int.class);
                RPushAuthenticationSchema.addField("expiryDate", long.class);
                RPushAuthenticationSchema.addField("service", String.class);
                RPushAuthenticationSchema.addField("tokenSelect", int.class);
                RPushAuthenticationSchema.addField("selectConfirm", int.class);
                RPushAuthenticationSchema.addField("base64", boolean.class);
                RPushAuthenticationSchema.addField("ctxNode", String.class);
                RPushAuthenticationSchema.addField("pushSignatureInfo", String.class);
                RPushAuthenticationSchema.addField("pushSignatureResponse", String.class);
            } else if (oldVersion < 12) {
                RPushAuthenticationSchema.addField("xmlStyleSheet", String.class);
                RPushAuthenticationSchema.addField("opType", int.class);
            }

            RealmObjectSchema RConfigSchema = schema.get("RConfig");
            // RConfig is a simple key/value table with a required key; T4RealmTokenStore config
            // values such as TokensSalt are read and written through getConfigValue and
            // setConfigValue.
            if (RConfigSchema == null) {                RConfigSchema = schema.create("RConfig");                RConfigSchema.addField("key", String.class)
                        .setRequired("key", true);
                RConfigSchema.addField("value", String.class);
            }

            RealmObjectSchema RSecurePinCertificateSchema = schema.get("RSecurePinCertificate");
            if (RSecurePinCertificateSchema == null) {                RSecurePinCertificateSchema = schema.create("RSecurePinCertificate");
                RSecurePinCertificateSchema.addField("ctxNode", String.class)
                        .setRequired("ctxNode", true);
                RSecurePinCertificateSchema.addField("certValue", String.class)
                        .setRequired("certValue", true);
            }

            RealmObjectSchema RServiceSchema = schema.get("RService");
            if (RServiceSchema == null) {                RServiceSchema = schema.create("RService");
                RServiceSchema.addField("service", String.class)
                        .setRequired("service", true);
                RServiceSchema.addField("ctxNode", String.class)
                        .setRequired("ctxNode", true);
                RServiceSchema.addField("serviceKey", String.class)
                        .setRequired("serviceKey", true);
                RServiceSchema.addField("serviceDescription", String.class);
                RServiceSchema.addField("serviceLabel", String.class);
                RServiceSchema.addField("companyUrl", String.class);
                RServiceSchema.addField("domain", String.class);
                RServiceSchema.addField("iconContentType", String.class);
                RServiceSchema.addField("color", String.class);
                RServiceSchema.addField("hash", String.class);
                RServiceSchema.addField("minPinLength", int.class);
                RServiceSchema.addField("minProtection", int.class);
                RServiceSchema.addField("icon", byte[].class);
            }

            RealmObjectSchema REnrollInfoSchema = schema.get("REnrollInfo");
            // These classes are created with no fields; their fields come from the version steps
            // below. Example: REnrollInfo created while migrating from 12 is filled by the step
            // below 13.
            if (REnrollInfoSchema == null) {                schema.create("REnrollInfo");
            }

            RealmObjectSchema RCAInfoSchema = schema.get("RCAInfo");
            if (RCAInfoSchema == null) {                schema.create("RCAInfo");
            }

            RealmObjectSchema RCATemplateSchema = schema.get("RCATemplate");
            if (RCATemplateSchema == null) {                schema.create("RCATemplate");
            }

            RealmObjectSchema RCATemplateQuestionSchema = schema.get("RCATemplateQuestion");
            if (RCATemplateQuestionSchema == null) {                schema.create("RCATemplateQuestion");
            }

            RealmObjectSchema RRecognitionSchema = schema.get("RRecognition");
            if (RRecognitionSchema == null) {                schema.create("RRecognition");
            }

            RealmObjectSchema RRecognitionItemSchema = schema.get("RRecognitionItem");
            if (RRecognitionItemSchema == null) {                schema.create("RRecognitionItem");
            }

            RealmObjectSchema RCertificatesSchema = schema.get("RCertificates");
            if (RCertificatesSchema == null) {                schema.create("RCertificates");
            }

            if (oldVersion < 13) {
                REnrollInfoSchema = schema.get("REnrollInfo");
                if (REnrollInfoSchema != null) {
                    // username becomes the primary key, so each enrollment record is unique per
                    // user.
                    REnrollInfoSchema.addField("username", String.class, FieldAttribute.PRIMARY_KEY);
                    REnrollInfoSchema.addField("tokenApproved", Boolean.class);
                    REnrollInfoSchema.addField("credentialApproved", Boolean.class);
                    REnrollInfoSchema.addField("operation", String.class);
                    REnrollInfoSchema.addField("tokenService", String.class);
                    REnrollInfoSchema.addField("uniqueTokenId", String.class);
                    REnrollInfoSchema.addField("verificationCode", String.class);
                    REnrollInfoSchema.addField("tokenAlreadyInitialized", Boolean.class);
                    REnrollInfoSchema.addField("secureCode", String.class);
                    REnrollInfoSchema.addField("registrationId", String.class);
                    REnrollInfoSchema.addField("transactionId", String.class);
                    REnrollInfoSchema.addField("step", Integer.class);
                    REnrollInfoSchema.addField("session", String.class);
                    REnrollInfoSchema.addField("qrCodeUri", String.class);
                }
            }

            if (oldVersion < 14) {
                RCATemplateQuestionSchema = schema.get("RCATemplateQuestion");
                if (RCATemplateQuestionSchema != null) {
                    RCATemplateQuestionSchema.addField("key", String.class, FieldAttribute.PRIMARY_KEY);
                    RCATemplateQuestionSchema.addField("parameterId", String.class);
                    RCATemplateQuestionSchema.addField("name", String.class);
                    RCATemplateQuestionSchema.addField("desc", String.class);
                    RCATemplateQuestionSchema.addField("infoType", int.class);
                    RCATemplateQuestionSchema.addField("dataType", int.class);
                    RCATemplateQuestionSchema.addField("flag", int.class);
                    RCATemplateQuestionSchema.addField("defaultValue", String.class);
                    RCATemplateQuestionSchema.addField("defaultChoice", int.class);
                    RCATemplateQuestionSchema.addRealmListField("choiceAnswer", String.class);
                    RCATemplateQuestionSchema.addRealmListField("weblinks", String.class);
                    RCATemplateQuestionSchema.addField("videoRequired", String.class);
                    RCATemplateQuestionSchema.addField("videoForcedPosition", int.class);
                    RCATemplateQuestionSchema.addField("mandatory", boolean.class);
                    RCATemplateQuestionSchema.addField("sampleImage", byte[].class);
                }

                RCATemplateSchema = schema.get("RCATemplate");
                if (RCATemplateSchema != null) {
                    RCATemplateSchema.addField("templateId", String.class, FieldAttribute.PRIMARY_KEY);
                    RCATemplateSchema.addField("language", String.class);
                    // List and object links need the target class to exist, so RCATemplateQuestion
                    // is handled before RCATemplate, which comes before RCAInfo and RRecognition.
                    RCATemplateSchema.addRealmListField("questions", schema.get("RCATemplateQuestion"));
                }

                RCAInfoSchema = schema.get("RCAInfo");
                if (RCAInfoSchema != null) {
                    RCAInfoSchema.addField("desc", String.class);
                    RCAInfoSchema.addField("icon", byte[].class);
                    RCAInfoSchema.addField("officeLabel", String.class);
                    RCAInfoSchema.addField("officeName", String.class, FieldAttribute.PRIMARY_KEY);
                    RCAInfoSchema.addField("providerLabel", String.class);
                    RCAInfoSchema.addField("providerName", String.class);
                    RCAInfoSchema.addRealmListField("templates", schema.get("RCATemplate"));
                }

                RRecognitionItemSchema = schema.get("RRecognitionItem");
                if (RRecognitionItemSchema != null) {
                    RRecognitionItemSchema.addField("parameterId", String.class);
                    RRecognitionItemSchema.addField("status", int.class);
                    RRecognitionItemSchema.addField("value", String.class);
                    RRecognitionItemSchema.addField("rejectionDesc", String.class);
                    RRecognitionItemSchema.addRealmObjectField("templateDataItem", schema.get("RCATemplateQuestion"));
                }

                RRecognitionSchema = schema.get("RRecognition");
                if (RRecognitionSchema != null) {
                    RRecognitionSchema.addField("recognitionId", String.class);
                    RRecognitionSchema.addField("ticket", String.class, FieldAttribute.PRIMARY_KEY);
                    RRecognitionSchema.addField("status", int.class);
                    RRecognitionSchema.addField("startDate", Date.class);
                    RRecognitionSchema.addField("updateDate", Date.class);
                    RRecognitionSchema.addRealmObjectField("ca", schema.get("RCAInfo"));
                    RRecognitionSchema.addRealmObjectField("caTemplate", schema.get("RCATemplate"));
                    RRecognitionSchema.addField("user", String.class);
                    RRecognitionSchema.addField("recognitionType", int.class);
                    RRecognitionSchema.addField("userName", String.class);
                    RRecognitionSchema.addField("userSurname", String.class);
                    RRecognitionSchema.addField("userEmail", String.class);
                    RRecognitionSchema.addField("recognitionLanguage", String.class);
                    RRecognitionSchema.addField("showDate", Date.class);
                    RRecognitionSchema.addField("privacyAgreement", boolean.class);
                    RRecognitionSchema.addRealmListField("recognitionItems", schema.get("RRecognitionItem"));
                }
            }

            if (oldVersion < 15) {
                RRecognitionSchema = schema.get("RRecognition");
                if (RRecognitionSchema != null) {
                    // renameField keeps the existing values under the new name; productType is
                    // added next to it.
                    RRecognitionSchema.renameField("recognitionType", "recognitionMode");
                    RRecognitionSchema.addField("productType", int.class);
                }
            }

            if (oldVersion < 16) {
                RServiceSchema = schema.get("RService");
                if (RServiceSchema != null) {
                    RServiceSchema.addField("requireTouchId", boolean.class);
                }
            }

            if (oldVersion < 17) {
                RCATemplateSchema = schema.get("RCATemplate");
                if (RCATemplateSchema != null) {
                    RCATemplateSchema.addField("version", String.class);
                    RCATemplateSchema.addField("sections", int.class);
                }
                RCATemplateQuestionSchema = schema.get("RCATemplateQuestion");
                if (RCATemplateQuestionSchema != null) {
                    RCATemplateQuestionSchema.addField("sectionNumber", int.class);
                    RCATemplateQuestionSchema.addField("sectionIndex", int.class);
                }
            }

            if (oldVersion < 18) {
                RPushAuthenticationSchema = schema.get("RPushAuthentication");
                if (RPushAuthenticationSchema != null) {
                    RPushAuthenticationSchema.addField("credentials", String.class);
                }
            }

            if (oldVersion < 19) {
                RPushAuthenticationSchema = schema.get("RPushAuthentication");
                if (RPushAuthenticationSchema != null) {
                    RPushAuthenticationSchema.addField("failureCode", int.class);
                    RPushAuthenticationSchema.addField("failureMessage", String.class);
                }
            }

            if (oldVersion < 20) {
                REnrollInfoSchema = schema.get("REnrollInfo");
                if (REnrollInfoSchema != null) {
                    REnrollInfoSchema.addField("authMode", int.class);
                }
            }

            if (oldVersion < 21) {
                RPushAuthenticationSchema = schema.get("RPushAuthentication");
                if (RPushAuthenticationSchema != null) {
                    RPushAuthenticationSchema.addField("credAuthMode", int.class);
                }
            }

            if (oldVersion < 22) {
                RCertificatesSchema = schema.get("RCertificates");
                if (RCertificatesSchema != null) {
                    // certificateId is the primary key that updateCertificatesAsync and the
                    // dynamic-link lookup query on.
                    RCertificatesSchema.addField("certificateId", String.class, FieldAttribute.PRIMARY_KEY);
                    RCertificatesSchema.addField("encoded", byte[].class);
                }
            }

            if (oldVersion < 23) {
                RRecognitionSchema = schema.get("RRecognition");
                if (RRecognitionSchema != null) {
                    // Drops the primary key on ticket, which the step below 14 set.
                    RRecognitionSchema.removePrimaryKey();
                }
            }

            if (oldVersion < 24) {
                RPushAuthenticationSchema = schema.get("RPushAuthentication");
                if (RPushAuthenticationSchema != null) {
                    RPushAuthenticationSchema.addField("rejectionReasonCode", int.class);
                    RPushAuthenticationSchema.addField("rejectionReason", String.class);
                }
            }

            // This last step matches REALM_VERSION 25; the next schema change needs a new step for
            // versions below 26.
            if (oldVersion < 25) {
                RCATemplateQuestionSchema = schema.get("RCATemplateQuestion");
                if (RCATemplateQuestionSchema != null) {
                    RCATemplateQuestionSchema.addField("visibility", int.class);
                    RCATemplateQuestionSchema.addRealmListField("rule", String.class);
                }
            }
        }
    };
}
