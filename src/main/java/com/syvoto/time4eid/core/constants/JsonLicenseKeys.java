/*
 * Lists the JSON field names read from a license. They cover alternate login, registration and
 * authenticator hiding, the OOB switch, the user and eID endpoints, the API schema and key, the
 * customer, the validity window, implicit PIN, logging and the minimum Android API level.
 */
package com.syvoto.time4eid.core.constants;

public class JsonLicenseKeys {
    public static final String KEY_ALT_LOGIN = "alternateLogin";
    public static final String KEY_CID_SEED = "cidSeed";
    public static final String KEY_OOB_ENABLED = "oobEnabled";

    public static final String KEY_REG_HIDE = "hideUserRegistration";
    public static final String KEY_GAUTH_HIDE = "hideGoogleAuthenticator";
    /**
     * There are two endpoint fields, one for the user service and one for the eID service.
     */
    public static final String KEY_TIME_4_USER_ENDPOINT = "time4userEndpoint";
    public static final String KEY_TIME_4_EID_ENDPOINT = "time4eidEndpoint";

    // Service Context Node of the ROOT
    public static final String KEY_NODE = "ctxNode";
    public static final String KEY_API_SCHEMA = "apiSchema";
    public static final String KEY_API_KEY = "apiKey";
    public static final String KEY_CUSTOMER = "customer";
    /**
     * The start and end of the validity period are separate fields.
     */
    public static final String KEY_END_VALIDITY = "endValidity";
    public static final String KEY_START_VALIDITY = "startValidity";

    public static final String KEY_ALLOW_IMPLICIT_PIN = "allowImplicitPin";

    public static final String KEY_LOG_ENABLED = "logEnabled";

    public static final String KEY_MIN_ANDROID_SDK_VERSION = "minAndroidApiLevel";

}
