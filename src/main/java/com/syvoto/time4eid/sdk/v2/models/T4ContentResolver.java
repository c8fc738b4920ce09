/*
 * Stores OTP tokens and shared configuration through Android content providers whose authorities
 * come from T4ID.getProviders(). A token row carries the unique token id, the logged user, an
 * "otpId|otpProvider" string, the protection group and the token's JSON. Reads are scoped to the
 * current user by a "/users/{username}" path and walk the providers in list order;
 * tokenProvidersMap records which provider returned each token. Writes without an explicit
 * provider go to providersList[0], and the insert paths call getToken first so the map is current
 * before they decide between update, insert or refusal. Config values are read from the first
 * provider but written to and deleted from every provider.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.manager.impl.DatabaseManagerImpl;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.utils.DatabaseUtils;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.interfaces.T4TokenStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class T4ContentResolver implements T4TokenStore {
    private static final String TAG = T4ContentResolver.class.getName();
    private static final String USER_FILTER = "/users";

    // TABLE shared_config
    private static final String TABLE_CONFIG = "shared_config";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    // TABLE shared_token
    private static final String TABLE_TOKEN = "shared_token";
    private static final String COLUMN_USERNAME = "username";
    private static final String COLUMN_UNIQUETOKENID = "uniqueTokenId";
    /**
     * Holds otpId and otpProvider joined by "|"; for example otpId "A" and provider "B" are stored
     * and searched as "A|B".
     */
    private static final String COLUMN_OTPIDPROVIDER = "otpIdAndOtpProvider";
    private static final String COLUMN_PROTGROUP = "protectionGroup";
    private static final String COLUMN_TOKENDATA = "tokenData";

    /**
     * Both are read once from T4ID when the instance is built, so a provider list changed later is
     * not seen by this instance.
     */
    private Context context = T4ID.getApplicationContext();
    private String[] providersList = T4ID.getProviders();
    /**
     * Unique token id to the provider authority where that token was last read; filled by getToken
     * and both getTokenList methods, trimmed by the deletes, and kept only in memory for this
     * instance.
     */
    private Map<String, String> tokenProvidersMap = new HashMap<>();

    /**
     * Returns true only when the provider hands back a row URI; a token whose JSON cannot be built
     * is logged and reported as false instead of throwing.
     */
    private boolean insertInternal(T4Token token, String provider) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_UNIQUETOKENID, token.getTokenId().getUniqueTokenId());
            cv.put(COLUMN_USERNAME, T4Config.getLoggedUser());
            cv.put(COLUMN_OTPIDPROVIDER, token.getTokenId().getOtpId() + "|" + token.getTokenId().getOtpProvider());
            cv.put(COLUMN_PROTGROUP, token.getPinGroup());
            cv.put(COLUMN_TOKENDATA, token.toJson().toString());

            // Inserts go to the table root rather than the per-user path; the username travels in
            // the row values, taken from T4Config at call time.
            Uri uri = Uri.parse("content://" + provider + "/" + TABLE_TOKEN);
            Uri rowUri = context.getContentResolver().insert(uri, cv);

            if(rowUri != null) {
                rowUri.toString();
                return true;

            }else {
                return false;
            }

        }catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    private boolean insertConfigInternal(String key, String value, String provider) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, key);
        cv.put(COLUMN_VALUE, value);

        Uri uri = Uri.parse("content://" + provider + "/" + TABLE_CONFIG);
        Uri rowUri = context.getContentResolver().insert(uri, cv);

        return rowUri != null;
    }

    /**
     * Rewrites every column of the row addressed by the unique token id in the path; true only
     * when the provider reports at least one changed row, so a missing row yields false.
     */
    private boolean updateInternal(T4Token token, String provider) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_UNIQUETOKENID, token.getTokenId().getUniqueTokenId());
            cv.put(COLUMN_USERNAME, T4Config.getLoggedUser());
            cv.put(COLUMN_OTPIDPROVIDER, token.getTokenId().getOtpId() + "|" + token.getTokenId().getOtpProvider());
            cv.put(COLUMN_PROTGROUP, token.getPinGroup());
            cv.put(COLUMN_TOKENDATA, token.toJson().toString());

            Uri uri = Uri.parse("content://" + provider + "/" + TABLE_TOKEN + "/" + COLUMN_UNIQUETOKENID + "/" + token.getTokenId().getUniqueTokenId());
            return context.getContentResolver().update(uri, cv, null, null) > 0;

        }catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Addresses the config row by the ".../shared_config/key/{key}" path, the same form
     * getConfigValue and setConfigValue query.
     */
    private boolean updateConfigInternal(String key, String value, String provider) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_KEY, key);
        cv.put(COLUMN_VALUE, value);

        Uri uri = Uri.parse("content://" + provider + "/" + TABLE_CONFIG + "/" + COLUMN_KEY + "/" + key);
        return context.getContentResolver().update(uri, cv, null, null) > 0;
    }

    /**
     * With a null tokenId no selection is passed, so every row under the user's path is removed
     * (the deleteAllTokens case); otherwise a row matching either the unique id or the
     * "otpId|otpProvider" string is removed.
     */
    private boolean deleteInternal(T4TokenId tokenId, String provider) {
        Uri uri = Uri.parse("content://" + provider + "/" + TABLE_TOKEN  + USER_FILTER + "/" + T4Config.getLoggedUser()); // users/{username}

        String where = null;
        String[] whereArgs = null;
        if(tokenId != null) {
            whereArgs = new String[]{tokenId.getUniqueTokenId(), tokenId.getOtpId() + "|" + tokenId.getOtpProvider()};
            where = COLUMN_UNIQUETOKENID + " = ? OR " + COLUMN_OTPIDPROVIDER + " = ?";
        }

        return context.getContentResolver().delete(uri, where, whereArgs) > 0;
    }

    /**
     * The path here puts the key right after the table name, ".../shared_config/{key}", with no
     * selection.
     */
    private boolean deleteConfigInternal(String key, String provider) {
        Uri uri = Uri.parse("content://" + provider + "/" + TABLE_CONFIG + "/" + key);
        return context.getContentResolver().delete(uri, null, null) > 0;
    }

    /**
     * Upsert into the first provider. The lookup is skipped when no user is logged in, so then it
     * always inserts; a token found in another provider raises IllegalAccessException instead of
     * creating a second copy.
     */
    @Override
    public boolean insertToken(T4Token token) throws IllegalAccessException {
        T4Token findToken = null;
        if(T4Config.getLoggedUser() != null) {
            findToken = getToken(token.getTokenId());
        }

        boolean ret;
        if(findToken != null) {
            // getToken has just stored this token's provider in the map, so the entry reflects
            // where the match was found.
            String currentProvider = tokenProvidersMap.get(findToken.getTokenId().getUniqueTokenId());
            if(!providersList[0].equals(currentProvider)) {
                throw new IllegalAccessException("Impossible to update token into different provider");
            }
            ret = updateToken(token);
        }else {
            ret = insertInternal(token, providersList[0]);
        }

        return ret;
    }

    /**
     * Tries each provider in order and returns the first match; only the first row of a cursor is
     * read. The unique id is preferred; when it is null the combined "otpId|otpProvider" string is
     * used instead. Unparsable JSON is logged and the search goes on to the next provider; null
     * means no provider had it.
     */
    @Override
    public T4Token getToken(T4TokenId tokenId) {
        for(String provider : providersList) {
            Uri uri = Uri.parse("content://" + provider + "/" + TABLE_TOKEN + USER_FILTER + "/" + T4Config.getLoggedUser());

            String[] selectionArgs;
            String selection;
            if(tokenId.getUniqueTokenId() != null) {
                selectionArgs = new String[]{tokenId.getUniqueTokenId()};
                selection = COLUMN_UNIQUETOKENID + " = ?";
            }else {
                selectionArgs = new String[]{tokenId.getOtpId() + "|" + tokenId.getOtpProvider()};
                selection = COLUMN_OTPIDPROVIDER + " = ?";
            }

            Cursor cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    int colIndex = cursor.getColumnIndexOrThrow(COLUMN_TOKENDATA);
                    String data = cursor.getString(colIndex);
                    T4Token token = T4Token.fromJson(new JSONObject(data));
                    // Closed here because of the early return; the close below covers the
                    // empty-cursor and JSON-failure paths.
                    cursor.close();
                    if (token != null) {
                        tokenProvidersMap.put(token.getTokenId().getUniqueTokenId(), provider);
                    }
                    return token;

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Only the first provider is touched; a token stored under another provider stays, and its map
     * entry is dropped only when something was deleted.
     */
    @Override
    public boolean deleteToken(T4TokenId tokenId) {
        boolean ret = deleteInternal(tokenId, providersList[0]);
        if(ret) {
            tokenProvidersMap.remove(tokenId.getUniqueTokenId());
        }

        return ret;
    }

    /**
     * Removes all of the user's rows from the first provider, then drops the map entries pointing
     * there; keys are collected first because removing while iterating the entry set would throw
     * ConcurrentModificationException.
     */
    @Override
    public boolean deleteAllTokens() {
        boolean ret =  deleteInternal(null, providersList[0]);
        if(ret) {
            ArrayList<String> toRemove = new ArrayList<>();
            for (Map.Entry<String, String> entry : tokenProvidersMap.entrySet()) {
                if (entry.getValue().equals(providersList[0])) {
                    toRemove.add(entry.getKey());
                }
            }

            for (String key : toRemove) {
                tokenProvidersMap.remove(key);
            }
        }

        return ret;
    }

    /**
     * Concatenates every provider's tokens in provider order; a row with bad JSON is skipped
     * alone. A token present in two providers appears twice, and the map keeps the later provider.
     */
    @Override
    public List<T4Token> getTokenList() {
        ArrayList<T4Token> tokenList = new ArrayList<>();
        for(String provider : providersList) {
            Uri uri = Uri.parse("content://" + provider + "/" + TABLE_TOKEN  + USER_FILTER + "/" + T4Config.getLoggedUser());
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        int colIndex = cursor.getColumnIndexOrThrow(COLUMN_TOKENDATA);
                        String data = cursor.getString(colIndex);
                        T4Token token = T4Token.fromJson(new JSONObject(data));
                        if (token != null) {
                            tokenList.add(token);
                            tokenProvidersMap.put(token.getTokenId().getUniqueTokenId(), provider);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                } while (cursor.moveToNext());
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return tokenList;
    }

    /**
     * Same walk as the unfiltered list, keeping only rows whose protection group equals the number
     * passed as a string argument.
     */
    @Override
    public List<T4Token> getTokenList(int protectionGroup) {
        ArrayList<T4Token> tokenList = new ArrayList<>();
        for(String provider : providersList) {
            Uri uri = Uri.parse("content://" + provider + "/" + TABLE_TOKEN  + USER_FILTER + "/" + T4Config.getLoggedUser());
            String[] selectionArgs = {Integer.toString(protectionGroup)};
            Cursor cursor = context.getContentResolver().query(uri, null, COLUMN_PROTGROUP + " = ?", selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        int colIndex = cursor.getColumnIndexOrThrow(COLUMN_TOKENDATA);
                        String data = cursor.getString(colIndex);
                        T4Token token = T4Token.fromJson(new JSONObject(data));
                        if (token != null) {
                            tokenList.add(token);
                            tokenProvidersMap.put(token.getTokenId().getUniqueTokenId(), provider);
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                } while (cursor.moveToNext());
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        return tokenList;
    }

    /**
     * No existence check: it updates the first provider only and returns false when no row matched
     * there.
     */
    @Override
    public boolean updateToken(T4Token token) {
        return updateInternal(token, providersList[0]);
    }

    /**
     * The caller names a provider by suffix, joined to a fixed authority prefix; an unsupported
     * name returns false before any write. The lookup runs over all providers first, and an
     * existing token under a different provider throws.
     */
    @Override
    public boolean insertToken(T4Token token, String tokenProvider) throws IllegalAccessException {
        T4Token findToken = getToken(token.getTokenId());

        String newProvider = "com.syvoto.time4id.cp.provider." + tokenProvider;
        boolean found = false;
        for(String supportedProvider : providersList) {
            if(supportedProvider.equals(newProvider)) {
                found = true;
                break;
            }
        }

        if(!found) {
            return false;
        }

        boolean ret = false;
        if(findToken != null) {
            // Set by the getToken call at the top of this method.
            String currentProvider = tokenProvidersMap.get(findToken.getTokenId().getUniqueTokenId());
            if(!newProvider.equals(currentProvider)) {
                throw new IllegalAccessException("Impossible to update token into different provider");
            }
            ret = updateInternal(token, newProvider);
        }else {
            ret = insertInternal(token, newProvider);
        }

        return ret;
    }

    /**
     * Same suffix validation as the insert, but no lookup: the row is updated only in the named
     * provider.
     */
    @Override
    public boolean updateToken(T4Token token, String tokenProvider) {
        String newProvider = "com.syvoto.time4id.cp.provider." + tokenProvider;
        boolean found = false;
        for(String supportedProvider : providersList) {
            if(supportedProvider.equals(newProvider)) {
                found = true;
                break;
            }
        }

        if(!found) {
            return false;
        }

        return updateInternal(token, newProvider);
    }

    /**
     * Validates the provider suffix, then deletes by unique id or "otpId|otpProvider" in that
     * provider only.
     */
    @Override
    public boolean deleteToken(T4TokenId tokenId, String tokenProvider) {
        String newProvider = "com.syvoto.time4id.cp.provider." + tokenProvider;
        boolean found = false;
        for(String supportedProvider : providersList) {
            if(supportedProvider.equals(newProvider)) {
                found = true;
                break;
            }
        }

        if(!found) {
            return false;
        }

        boolean ret = deleteInternal(tokenId, newProvider);
        if(ret) {
            tokenProvidersMap.remove(tokenId.getUniqueTokenId());
        }

        return ret;
    }

    /**
     * Deletes every row of the logged user in the named provider, then removes the map entries
     * that point to it.
     */
    @Override
    public boolean deleteAllTokens(String tokenProvider) {
        String newProvider = "com.syvoto.time4id.cp.provider." + tokenProvider;
        boolean found = false;
        for(String supportedProvider : providersList) {
            if(supportedProvider.equals(newProvider)) {
                found = true;
                break;
            }
        }

        if(!found) {
            return false;
        }

        boolean ret = deleteInternal(null, newProvider);
        if(ret) {
            ArrayList<String> toRemove = new ArrayList<>();
            for (Map.Entry<String, String> entry : tokenProvidersMap.entrySet()) {
                if (entry.getValue().equals(newProvider)) {
                    toRemove.add(entry.getKey());
                }
            }

            for (String key : toRemove) {
                tokenProvidersMap.remove(key);
            }
        }

        return ret;
    }

    /**
     * Reads only the first provider; returns null when the key has no row there.
     */
    @Override
    public String getConfigValue(String key) {
        Cursor cursor;
        Uri uri = Uri.parse("content://" + providersList[0]  + "/" + TABLE_CONFIG + "/" + COLUMN_KEY + "/" + key);
        cursor = context.getContentResolver().query(uri, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int colIndex = cursor.getColumnIndexOrThrow(COLUMN_VALUE);
            String value = cursor.getString(colIndex);
            cursor.close();
            return value;
        }

        if(cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * For each provider the current value is read: an equal value is left alone, a different one
     * is updated, and a missing row is inserted. Results of the writes are not reported back.
     */
    @Override
    public void setConfigValue(String key, String value) {
        for(String provider : providersList) {
            Cursor cursor;
            Uri uri = Uri.parse("content://" + provider  + "/" + TABLE_CONFIG + "/" + COLUMN_KEY + "/" + key);
            cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int colIndex = cursor.getColumnIndexOrThrow(COLUMN_VALUE);
                String oldValue = cursor.getString(colIndex);
                if(value.equals(oldValue)) { // no updates
                    cursor.close();
                    continue;
                }
                cursor.close();
                updateConfigInternal(key, value, provider);

            }else {
                insertConfigInternal(key, value, provider);
            }
        }
    }

    /**
     * Returns true whatever each provider's delete reports.
     */
    @Override
    public boolean deleteConfigValue(String key) {
        for(String provider : providersList) {
            deleteConfigInternal(key, provider);
        }

        return true;
    }

    /**
     * Copies accounts from the older SQLite tables into the first provider through insertToken.
     * Returns false only when no account is found; otherwise true, even when some inserts failed,
     * in which case the old tables are kept.
     */
    @Override
    public boolean migrateTokens(SQLiteDatabase database, boolean deleteOldTables) {

        DatabaseManager manager = ManagerFactory.getDatabaseManager();
        if (manager == null) {
            // No shared manager available: use a separate instance of the
            // manager
            manager = new DatabaseManagerImpl();
            manager.init(context, database);
        }

        // A blank OtpAccount is passed as the search template.
        List<OtpAccount> accounts = manager.findAccount(new OtpAccount());
        if(accounts.size() < 1) {
            return false;
        }

        boolean allMigrated = true;
        for(OtpAccount account : accounts) {
            try {
                // Accounts that were never initialized are skipped and do not count as failures.
                if(account.getState() == OtpAccountStateEnum.OTP_ACCOUNT_NOT_INITIALIZED) {
                    continue;
                }

                // insertToken can throw IllegalAccessException when the token already exists in
                // another provider; the catch below counts that as a failed migration.
                if(!insertToken(new T4Token(account))) {
                    allMigrated = false;
                }

            }catch (Exception ex) {
                allMigrated = false;
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        // Tables are dropped after the loop only when every insert succeeded, so accounts that
        // failed can still be read from here.
        if (deleteOldTables && allMigrated) {
            DatabaseUtils.dropTable(database, "OtpAccount");
            DatabaseUtils.dropTable(database, "OtpConfiguration");
            DatabaseUtils.dropTable(database, "OtpData");
            DatabaseUtils.dropTable(database, "Configuration");
            DatabaseUtils.dropTable(database, "OtpService");
        }

        return true;
    }
}
