/*
 * Holds the string names under which the SDK's stored preference values are keyed, plus three int
 * codes for a storage type. The class only declares constants, so any code that reads or writes
 * those entries must use exactly these literals.
 */
package com.syvoto.time4eid.sdk.v2.constants;

/**
 * keys to use for the preferences objects of T4 SDK
 */
public class T4ConfigKeys {
    /********************************************************************************
     old preference keys already present into preferences on user device
     ********************************************************************************/
    public static final String SVR_HALFKEY_OLD = "kfjk3le0kd\u00f2\u00E0";
    /**
     * CIA_OLD, CID_OLD and SALT_OLD differ from the newer CIA, CID and SALT strings below, so an
     * entry saved under an old name is not found under the new one. Editing an old literal would
     * leave entries already stored under it unreachable by that key.
     */
    public static final String CIA_OLD = "e0kdk3hber01k";
    public static final String CID_OLD = "abj3\u00a30ikfjk3l";
    public static final String SALT_OLD = "coreCipherConfig";


    /********************************************************************************
     the rest are new or other
     ********************************************************************************/
    public static final String USER_TOKEN = "userToken";
    public static final String INIT_VECTOR = "initVector";
    public static final String ENCRYPTION_KEY = "encryptionKey";
    public static final String PUSH_ID = "pushId";
    public static final String LOGIN_TYPE = "loginType";
    public static final String GOOGLE_SCOPE = "googleScope";
    public static final String MIGRATION_STATUS = "migrationStatus-";


    public static final String NOT_MIGRATED_TOKENS = "notMigratedTokens";
    public static final String PRIVATE_TOKENS = "privateTokens";


    public static final String CIA = "cia";
    public static final String CID = "cid";
    public static final String AUTHORIZED_CIA = "authorizedCia";
    public static final String SESSION_TOKEN = "sessionToken";
    public static final String USER_LOGGED = "userLogged";
    public static final String SESSION_KEY = "sessionKey";
    public static final String END_TO_END_CERT = "endToEndCert";
    public static final String SALT = "TokensSalt";
    public static final String SRV_HALFKEY = "server-halfkey-";
    public static final String REMEMBER_ME = "loginRememberMe";
    public static final String STORAGE_TYPE = "storageType";
    public static final String IS_USER_HALFKEY_USED = "isUserHalfKeyUsed";
    public static final String SRV_TOKEN_BEARER = "serviceTokenBearer";
    public static final String SRV_TOKEN_REQUIRED = "serviceTokenRequired";

    /**
     * The codes are 0, 1 and 2. ST_NOT_SET equals 0, which is the default of an unassigned Java
     * int field, so an int that is never set reads as not set.
     */
    public static final int ST_NOT_SET = 0;
    public static final int ST_PRIVATE = 1;
    public static final int ST_SHARED = 2;

}
