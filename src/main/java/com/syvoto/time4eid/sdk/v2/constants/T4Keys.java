/*
 * Defines only public static final String constants and declares no methods, grouping them by name
 * prefix: WIZARD_, STEP_, APPLICATION_, API_, JSON_ (with JSON_OOB_ and JSON_ANTIFRAUD_
 * subgroups), LICENSE_ and QRSCAN_, plus a few loose ones such as PIN_PLACEHOLDER, URL and
 * GOOGLE_PROVIDER. Because each is a compile-time constant, the Java compiler copies its value
 * into every class that reads it, so editing a value here reaches a caller only once that caller
 * is recompiled too. Several constants hold the same string and others differ only in letter case,
 * so any comparison or map lookup sees the value alone, never which constant supplied it.
 */
package com.syvoto.time4eid.sdk.v2.constants;

/**
 * No constructor is declared, so Java supplies a public no-argument one; with every field static,
 * an instance would carry no state of its own.
 */
public class T4Keys {

	/**
	 * Holds sharedTokens, which is a different key from JSON_SHARED_TOKEN's isSharedToken;
	 * declaring it here, apart from the other LICENSE_ keys, changes nothing, since lookups go by
	 * value.
	 */
	public static final String LICENSE_SHARED_TOKENS = "sharedTokens";

	public static final String WIZARD_FORMAT_PARAM = "format";

	public static final String WIZARD_MASKED_PARAM = "masked";

	public static final String WIZARD_PATTERN_PARAM = "pattern";

	/**
	 * The value keeps a lowercase l followed by a capital M, as does WIZARD_LMAX_PARAM with lMax;
	 * String.equals and JSON field names are case-sensitive, so lmin or LMin would not be found
	 * under this key.
	 */
	public static final String WIZARD_LMIN_PARAM = "lMin";

	public static final String WIZARD_LMAX_PARAM = "lMax";
	
	public static final String WIZARD_LIMIT_PARAM = "limit";
	
	/**
	 * The value is the Java keyword default, which is legal inside a string literal even though no
	 * Java identifier can be spelled that way.
	 */
	public static final String WIZARD_DEFAULT_PARAM = "default";
	
	/**
	 * Holds the same text, type, as QRSCAN_TYPE, so the two are interchangeable wherever they are
	 * compared by value.
	 */
	public static final String WIZARD_TYPE_PARAM = "type";
	
	/**
	 * Same value, name, as JSON_OOB_NAME.
	 */
	public static final String WIZARD_NAME_PARAM = "name";

	public static final String WIZARD_TAG_PARAM = "tag";

	/**
	 * WIZARD_DESCRIPTION_PARAM, JSON_DESCRIPTION and JSON_OOB_DESCRIPTION all hold description;
	 * writing two of them into one JSON object or map yields a single entry, the later write
	 * replacing the earlier.
	 */
	public static final String WIZARD_DESCRIPTION_PARAM = "description";
	
	public static final String WIZARD_OPTIONS_PARAM = "options";
	
	public static final String WIZARD_KEYBOARD_TYPE_PARAM = "keyboardType";
	
	public static final String WIZARD_PIN_CONFIRM = "confirmed";
	
	/**
	 * The STEP_ values are upper case, unlike the camelCase keys around them; an equals check
	 * against a lower-case otp, such as JSON_OTP's value, is false, while equalsIgnoreCase would
	 * match it.
	 */
	public static final String STEP_OTP_TYPE = "OTP";
	
	public static final String STEP_OPTION_TYPE = "OPTION";
	
	public static final String STEP_PIN_TYPE = "PIN";
	
	public static final String STEP_TEXT_TYPE = "TEXT";
	
	public static final String STEP_STRING_TYPE = "STRING";
	
	public static final String STEP_DATE_TYPE = "DATE";
	
	public static final String STEP_CREDENTIAL_TYPE = "CREDENTIAL";

	/**
	 * The APPLICATION_ values are bare media types in the type/subtype form with no parameters, so
	 * an exact comparison against a header value such as application/json; charset=UTF-8 fails
	 * unless the parameters are stripped first.
	 */
	public static final String APPLICATION_JSON = "application/json";
	
	public static final String APPLICATION_XML = "application/xml";

	public static final String APPLICATION_PDF = "application/pdf";

	/**
	 * The two placeholders carry a leading @ and so never equal the plain words pin and otp held
	 * by JSON_PIN_OOB and JSON_OTP.
	 */
	public static final String PIN_PLACEHOLDER = "@pin";

	public static final String OTP_PLACEHOLDER = "@otp";
	
	/**
	 * The API_ values are camelCase operation names whose wording does not always follow the
	 * constant name, so tracing a name seen on the wire back to its constant is done by searching
	 * for the value.
	 */
	public static final String API_SUBMIT_LOGIN = "submitLogin";
	
	public static final String API_INIT_TOKEN = "initToken";
	
	public static final String API_IMPLICIT_INIT_TOKEN = "implicitInitToken";
	
	public static final String API_ACTIVATE_TOKEN = "activateToken";
	
	public static final String API_GENERATE_CHALLENGE = "generateChallenge";
	
	public static final String API_AUTHENTICATE = "authenticate";
	
	public static final String API_GET_TOKEN = "getToken";
	
	public static final String API_GET_TOKEN_STATUS = "getTokenStatus";
	
	public static final String API_RENEW_TOKEN = "renewToken";
	
	public static final String API_LOGOUT = "logout";
	
	public static final String API_GET_COMPANY_SERVICE_INFO = "getCompanyServiceInfo";
	
	public static final String API_GET_COMPANY_SERVICE_ICON = "getCompanyServiceIcon";

	public static final String API_GET_SERVICE_PROFILE = "getServiceProfile";
	
	public static final String API_PUSH_OTP = "pushOTP";
	
	public static final String API_MODIFY_PUSH_ID = "modifyPushId";
	
	public static final String API_DELETE_TOKEN = "deleteToken";
	
	public static final String API_UPDATE_TOKEN = "updateToken";
	
	public static final String JSON_CIA = "cia";

	public static final String JSON_CID = "cid";
	
	/**
	 * Holds sessionKey, while JSON_OOB_SESSION_KEY holds SessionKey; they differ only in the first
	 * letter's case, so one JSON object can carry both as separate fields and a lookup with one
	 * never finds the other.
	 */
	public static final String JSON_SESSION_KEY = "sessionKey";
	
	public static final String JSON_ENCRYPTED_DATA = "encryptedData";
	
	public static final String JSON_ENCRYPTION_KEY = "encryptionKey";
	
	public static final String JSON_LANGUAGE = "language";
	
	public static final String JSON_CLIENT_TYPE = "clientType";
	
	public static final String JSON_APPLICATION_ID = "applicationId";
	
	public static final String JSON_EMAIL = "email";
	
	public static final String JSON_FIRSTNAME = "firstname";
	
	/**
	 * JSON_LOGIN_USERNAME and JSON_USERNAME both hold username; for example, putting "a" under the
	 * first and then "b" under the second into the same map leaves one entry, username mapped to
	 * "b".
	 */
	public static final String JSON_LOGIN_USERNAME = "username";
	
	/**
	 * Same value, password, as JSON_LOGIN_PASSWORD, with the same single-entry effect when both
	 * are written to one object.
	 */
	public static final String JSON_PASSWORD = "password";
	
	/**
	 * A few keys break the camelCase pattern: TOKEN_PROTECTION, MIN_PIN_LEN, REQUIRE_TOUCHID,
	 * SRV_TOKEN_APP_REQUIRED and SRV_TOKEN_BEARER are upper snake case, while KeyPIN and Ciphered
	 * start with a capital; each must be matched exactly as written.
	 */
	public static final String JSON_TOKEN_PROTECTION = "TOKEN_PROTECTION";

	public static final String JSON_KEYPIN = "KeyPIN";
	
	/**
	 * tokenID ends in a capital D, so it is a different key from uniqueTokenId, and from id held
	 * by JSON_GET_TOKEN_ID.
	 */
	public static final String JSON_TOKEN_ID = "tokenID";

	public static final String JSON_TOKEN_CIA = "tokenCIA";

	public static final String JSON_DOMAIN = "domain";
	
	public static final String JSON_SUBMISSIONDATE = "submissionDate";

	public static final String JSON_SHOWDATE = "showDate";

	public static final String JSON_LOGIN = "login";

	public static final String JSON_SECURITY_CODE = "securityCode";
	
	public static final String JSON_DESCRIPTION = "description";
	
	public static final String JSON_ICON = "icon";
	
	public static final String JSON_ICON_SIZE = "iconSize";
	
	public static final String JSON_FORM_DATA = "formData";
	
	public static final String JSON_BG_COLOR = "bgColor";
	
	/**
	 * Same value, otp, as JSON_ANTIFRAUD_OTP.
	 */
	public static final String JSON_OTP = "otp";
	
	public static final String JSON_SERVICE_LABEL = "serviceLabel";
	
	public static final String JSON_SERVICE_DATA = "serviceData";
	
	public static final String JSON_CHALLENGE_RESPONSE = "challengeResponse";
	
	public static final String JSON_ACCESS_TOKEN = "accessToken";
	
	public static final String JSON_TOKEN_DATA = "tokenData";
	
	public static final String JSON_TOKEN_BEARER = "tokenBearer";
	
	public static final String JSON_TOKEN_INDEX = "tokenIndex";
	
	public static final String JSON_LOGIN_USERID = "userid";
	
	public static final String JSON_SHARED_TOKEN = "isSharedToken";
	
	/**
	 * LICENSE_NODE, JSON_CTX_NODE, QRSCAN_CTXNODE and JSON_OOB_CTX_NODE all hold ctxNode, so all
	 * four name one and the same field wherever values are compared.
	 */
	public static final String LICENSE_NODE = "ctxNode";
	
	public static final String LICENSE_API_KEY = "apiKey";
	
	public static final String LICENSE_CUSTOMER = "customer";
	
	public static final String LICENSE_APP_NAME = "appName";
	
	public static final String LICENSE_REG_HIDE = "hideUserRegistration";
	
	public static final String LICENSE_GAUTH_HIDE = "hideGoogleAuthenticator";
	
	public static final String LICENSE_ALT_LOGIN = "alternateLogin";
	
	public static final String LICENSE_API_SCHEMA = "apiSchema";
	
	public static final String LICENSE_UNTRUSTED_SSL = "supportUntrustedSSLRoot";
	
	public static final String LICENSE_MIN_ANDROID_SDK = "minAndroidApiLevel";
	
	/**
	 * The constant is a field name, clientSecret, not a secret value; like LICENSE_CLIENT_ID it is
	 * just the key text.
	 */
	public static final String LICENSE_CLIENT_SECRET = "clientSecret";
	
	public static final String LICENSE_CLIENT_ID = "clientId";
	
	public static final String LICENSE_END_VAL = "endValidity";
	
	public static final String LICENSE_START_VAL = "startValidity";
	
	public static final String LICENSE_OAUTH_ENDPOINT = "oauthEndpoint";
	
	public static final String LICENSE_T4USER_ENDPOINT = "time4userEndpoint";

	public static final String LICENSE_T4ID_ENDPOINT = "time4eidEndpoint";
	
	public static final String LICENSE_VRAO_ENDPOINT = "vraoEndpoint";

	public static final String LICENSE_OOB_ENABLED = "oobEnabled";
	
	public static final String LICENSE_PRIVACY_AGREEMENTS = "privacyAgreements";

	public static final String LICENSE_LOG_ENABLED = "logEnabled";

	public static final String LICENSE_ALLOW_IMPLICIT_PIN = "allowImplicitPin";

	public static final String LICENSE_CID_SEED = "cidSeed";

	/**
	 * Same value, contentType, as JSON_OOB_CONTENT_TYPE.
	 */
	public static final String JSON_CONTENT_TYPE = "contentType";
	
	public static final String JSON_USERNAME = "username";

	public static final String JSON_DEVICE_ID = "deviceId";

	/**
	 * Same value, appVersion, as JSON_ANTIFRAUD_APP_VERSION.
	 */
	public static final String JSON_APP_VERSION = "appVersion";
	
	public static final String JSON_MOVING_FACTOR = "movingFactor";

	public static final String JSON_CONTEXT = "context";

	public static final String JSON_CONTEXT_TYPE = "contextType";
	
	public static final String JSON_PUBLICKEY  = "publicKey";
	
	public static final String JSON_CRED_AUTH_MODE = "credAuthMode";

	/**
	 * The user key is userHalfKey while JSON_SVR_HALFKEY is plain halfKey, and the request name
	 * API_GET_SRV_HALFKEY spells its part Svr; all three are distinct strings.
	 */
	public static final String JSON_USER_HALFKEY  = "userHalfKey";

	public static final String JSON_SVR_HALFKEY  = "halfKey";

	public static final String JSON_SEED_LENGTH = "seedLength";

	public static final String JSON_INFO = "info";

	public static final String JSON_TOKEN_SALT = "tokenSalt";
	
	public static final String JSON_MAC_ALG = "macAlg";

	public static final String JSON_CIPHERED = "Ciphered";

	public static final String JSON_MIN_PIN_LEN = "MIN_PIN_LEN";

	public static final String JSON_OTP_MODE = "otpMode";

	public static final String JSON_FIXED_MOVING_FACTOR = "hasFixedMovingFactor";

	/**
	 * Holds id, shared with JSON_OOB_ID.
	 */
	public static final String JSON_GET_TOKEN_ID = "id";

	/**
	 * JSON_LABEL, JSON_DEVICE_LABEL and QRSCAN_LABEL all hold label, whereas
	 * JSON_ANTIFRAUD_DEVICE_LABEL holds deviceLabel and is a separate key.
	 */
	public static final String JSON_LABEL = "label";
	
	/**
	 * Same value, uniqueTokenId, as JSON_OOB_UNIQUE_TOKEN_ID.
	 */
	public static final String JSON_UNIQUE_TOKEN_ID = "uniqueTokenId";
	
	public static final String JSON_OTP_LENGTH = "otpLength";
	
	public static final String JSON_OTP_NEXT = "otpNext";
	
	public static final String JSON_NEXT_OTP_TIME = "nextOtpAvailableTime";
	
	public static final String JSON_RAW_OTP_ENABLED = "isRawOtpEnabled";

	public static final String JSON_BE_ENABLED = "isBEEnabled";
	
	public static final String JSON_REQUIRED_SHARE_ON_BACKEND = "requiredShareOnBackend";
	
	public static final String JSON_REQUIRE_TOUCHID = "REQUIRE_TOUCHID";

	public static final String JSON_IMPLICIT_TOKEN_UPGRADED = "implicitTokenUpgraded";
	
	public static final String API_LIST_DEVICES = "listDevices";
	
	public static final String API_GET_MULTIPLE_SEED = "getMultiSeed";
	
	public static final String API_GET_SEED = "getSeed";
	
	public static final String API_GET_SECURE_SEED = "getSecureSeed";
	
	public static final String JSON_USER_DATA = "userData";
	
	public static final String JSON_ATTRIBUTES = "attributes";
	
	public static final String JSON_CIPHERED_SEED = "cipheredSeed";
	
	public static final String JSON_PIN_OOB = "pin";
	
	public static final String JSON_PIN_GROUP = "pinGroup";
	
	public static final String JSON_DEVICE_LABEL = "label";
	
	public static final String JSON_WRONG_PIN_COUNT = "wrongPinCount";

	public static final String JSON_MAX_TRY_PIN_COUNT = "maxTryPinCount";
	
	public static final String JSON_WRONG_PIN_ERR_EVIDENCE = "hasWrongPinEvidence";
	
	public static final String JSON_TOKENS = "tokens";
	
	public static final String JSON_AUTH_CODE = "authCode";
	
	public static final String JSON_HASH = "hash";
	
	public static final String JSON_TRANSACTION_ID = "transactionId";

	public static final String JSON_SO_VERSION = "soVersion";

	public static final String JSON_OTP_TYPE = "otpType";

	public static final String JSON_OTP_PROVIDER = "otpProvider";

	public static final String JSON_OTP_ID = "otpId";
	
	public static final String JSON_OVERWRITE = "overwrite";
	
	public static final String JSON_SERVICE = "service";
	
	public static final String JSON_LOGIN_TYPE = "loginType";
	
	public static final String JSON_ACCOUNT_DATA = "accountData";

	public static final String JSON_REGISTRATION_ID = "registrationId";

	public static final String JSON_TIME_STEP = "timeStep";
	
	public static final String JSON_ENABLED_CID = "enabledCid";
	
	public static final String JSON_ENABLED_DEVICE = "enabledDevice";

	public static final String JSON_SRV_TOKEN_APP_REQUIRED = "SRV_TOKEN_APP_REQUIRED";
	
	public static final String JSON_GOOGLE_UPLOAD_REQ = "googleUploadReq";

	public static final String JSON_GOOGLE_MF_UPDATE_REQ = "googleMovingFactorUpdateReq";
	
	public static final String JSON_CHOICE = "choice";
	
	public static final String JSON_LOGIN_REMEMBERME = "rememberMe";
	
	public static final String JSON_LOGIN_PASSWORD = "password";
	
	public static final String JSON_LOGIN_GOOGLETOKEN = "googleToken";
	
	public static final String JSON_LOGIN_GOOGLESCOPE = "googleScope";
	
	public static final String API_REMEMBER_ME_LOGIN = "rememberMeLogin";
	
	public static final String API_CREATE_ACCOUNT = "createAccount";
	
	public static final String API_RETRIEVE_USER_INFO = "retrieveUserInfo";
	
	public static final String API_SUBMIT_USER_INFO = "submitUserInfo";
	
	public static final String API_SEND_SECURITY_CODE = "sendSecurityCode";
	
	/**
	 * The value is synchToken with an h, while API_CHECK_SYNCH_TOKEN holds checkSyncToken without
	 * one; each request name is matched as spelled, not as the constant name suggests.
	 */
	public static final String API_SYNC_TOKEN = "synchToken";
	
	public static final String API_MIGRATE_DEVICE = "migrateDevice";
	
	public static final String API_CHECK_SYNCH_TOKEN = "checkSyncToken";
	
	public static final String API_RESET_PWD = "sendEmailResetPassword";
	
	public static final String JSON_USER_ID = "userId";
	
	public static final String API_GET_SECURE_PIN_CERT = "getSecurePinCertificate";
	
	public static final String JSON_SRV_TOKEN_BEARER = "srvTokenBearer";
	
	/**
	 * The same words appear in two spellings, srvTokenBearer in JSON_SRV_TOKEN_BEARER and
	 * SRV_TOKEN_BEARER here, and neither equals JSON_TOKEN_BEARER's tokenBearer, so all three are
	 * separate keys.
	 */
	public static final String JSON_SRV_TOKEN_BEARER_2 = "SRV_TOKEN_BEARER";
	
	public static final String JSON_NODE_ID = "nodeId";
	
	public static final String JSON_SECURE_PIN = "securePinCertificate";
	
	public static final String JSON_COMPANY_URL = "companyUrl";

	public static final String JSON_URL = "url";
	
	public static final String API_ACTIVATE_USER = "activateUser";
	
	public static final String API_RESEND_ACTIVATION_EMAIL = "resendActivationEmail";
	
	public static final String API_RETRIEVE_CERT_REG  = "retrieveCertRegistration";
	
	public static final String API_ACCEPT_CERT_ISSUE = "acceptCertificateIssue";
	
	public static final String API_COMPLETE_CERT_REG = "completeCertRegistration";

	public static final String API_ENROLL_CERTIFICATE = "enrollCertificate";
	
	public static final String API_GET_ENDTOEND_CERT = "getEndToEndCertificate";
	
	public static final String JSON_END_TO_END = "endToEndCertificate";
	
	public static final String JSON_DEVICE = "deviceInfo";
	
	public static final String JSON_DEVICE_TIME = "deviceTime";
	
	public static final String JSON_STATUS = "status";
	
	public static final String API_GET_SRV_HALFKEY = "getSvrHalfKey";
	
	/**
	 * Holds url, the same value as JSON_URL.
	 */
	public static final String URL = "url";
	
	public static final String JSON_APP_DATA = "appData";
	
	public static final String JSON_OOB_ID = "id";
	
	public static final String JSON_OOB_RESULT = "result";
	
	public static final String JSON_OOB_DELETED = "deleted";
	
	public static final String JSON_OOB_SSO_TEMPLATE = "ssoTemplate";

	public static final String JSON_OOB_TOKEN_SELECT = "tokenSelect";

	public static final String JSON_OOB_SSO_LOGIN = "ssoLoginString";

	public static final String JSON_OOB_SSO_PARAMS_TYPE = "ssoParamsType";

	public static final String JSON_OOB_SSO_PARAMS_IS_PWD = "ssoParamIsPassword";
	
	public static final String JSON_OOB_SSO_LOGIN_MODE = "ssoLoginMode";
	
	public static final String JSON_OOB_SESSION_KEY = "SessionKey";

	public static final String JSON_OOB_SSO_PARAMS = "ssoParams";

	public static final String JSON_OOB_PARAM = "param";
	
	public static final String API_GET_OOB = "getOOB";
	
	public static final String JSON_CTX_NODE = "ctxNode";
	
	public static final String API_SET_OOB_RESULT = "setOOBResult";
	
	public static final String API_PENDING_OOB = "pendingOOB";
	
	public static final String API_PENDING_TOKEN = "pendingToken";
	
	public static final String JSON_OOB_AUTH_TYPE = "authType";
	
	public static final String JSON_OOB_OP_TYPE = "opType";
	
	public static final String JSON_OOB_DOCUMENTS = "documents";
	
	public static final String JSON_OOB_NAME = "name";
	
	public static final String JSON_OOB_HIDE = "hide";
	
	public static final String JSON_OOB_APPROVED = "approved";
	
	public static final String JSON_OOB_DOC_AUTH_TYPE = "docAuthType";

	public static final String JSON_OOB_CONTENT = "content";

	public static final String JSON_OOB_DOC_AUTH = "docAuth";
	
	public static final String API_GET_QR_CERTIFICATE = "getQRCertificate";
	
	/**
	 * The QRSCAN_ values are lowercase words apart from accountId and ctxNode; type, ctxNode and
	 * label coincide with WIZARD_TYPE_PARAM, LICENSE_NODE and JSON_LABEL, so a single map holding
	 * both kinds would merge those entries.
	 */
	public static final String QRSCAN_ALGORITHM = "algorithm";
	
	public static final String QRSCAN_DIGITS = "digits";
	
	public static final String QRSCAN_COUNTER = "counter";
	
	public static final String QRSCAN_TYPE = "type";
	
	public static final String QRSCAN_SECRET = "secret";
	
	public static final String QRSCAN_ISSUER = "issuer";

	public static final String QRSCAN_ACCOUNT_ID = "accountId";
	
	public static final String QRSCAN_CTXNODE = "ctxNode";
	
	public static final String QRSCAN_PERIOD = "period";
	
	public static final String QRSCAN_LABEL = "label";
	
	public static final String JSON_OOB_BASE64 = "base64";
	
	public static final String JSON_OOB_SIGNATURE_INFO = "signatureInfo";
	
	public static final String JSON_OOB_HEADER  = "header";
	
	public static final String JSON_OOB_STYLESHEET = "xmlStyleSheet";
	
	public static final String JSON_OOB_DIGEST = "digest";
	
	public static final String JSON_OOB_DESCRIPTION = "description";
	
	public static final String JSON_OOB_TITLE = "title";

	public static final String JSON_OOB_PUSH_SIGNATURE_DOCS = "pushSignatureDocuments";
	
	public static final String JSON_OOB_URI = "uri";
	
	public static final String JSON_OOB_DOC_HASH = "documentHash";

	public static final String JSON_OOB_DOC_HASH_ALG = "documentHashAlg";

	public static final String JSON_OOB_DOC_SIGNATURE_RESULT = "docSignatureResult";
	
	public static final String JSON_OOB_CONTENT_TYPE = "contentType";
	
	public static final String JSON_OOB_CTX_NODE = "ctxNode";
	
	public static final String JSON_OOB_DATA = "data";

	public static final String JSON_OOB_UNIQUE_TOKEN_ID = "uniqueTokenId";

	/**
	 * The value is updateTokenOATH, which differs from API_UPLOAD_TOKEN_PATH's uploadTokenOATH
	 * only in update versus upload, so the two request names are easy to exchange by mistake.
	 */
	public static final String API_UPDATE_MOVING_FACTOR = "updateTokenOATH";
	
	public static final String API_UPPDATE_OOB_STATUS = "getOOBStatus";

	public static final String API_SUBMIT_ACCESS_TOKEN = "submitAccessTokenLogin";

	public static final String JSON_OOB_EXPIRYDATE = "expiryDate";

	public static final String JSON_OOB_TIME = "time";
	
	public static final String JSON_OOB_SECURE_PIN_ID = "securePinId";
	
	public static final String JSON_OOB_SELECT_CONFIRM = "selectConfirm";
	
	public static final String JSON_OOB_ENFORCEMENT_TYPE = "enforcementType";
	
	public static final String JSON_OOB_TOKEN_TYPE = "tokenType";

	public static final String JSON_OOB_SENDER = "sender";

	public static final String JSON_REJECTED_COMMENT = "rejectedComment";

	/**
	 * The value is selectRejected, a separate key from JSON_REJECTED_COMMENT's rejectedComment
	 * even though both contain the word rejected.
	 */
	public static final String JSON_REJECTION_REASON = "selectRejected";
	
	public static final String API_ACCEPT_PRIVACY_POLICY = "acceptPrivacyPolicy";
	
	public static final String JSON_PUSH_ID = "pushId";
	
	/**
	 * Lower-case google; an exact comparison with Google fails.
	 */
	public static final String GOOGLE_PROVIDER = "google";
	
	public static final String API_UPLOAD_TOKEN_PATH = "uploadTokenOATH";

	/**
	 * The JSON_ANTIFRAUD_ keys are camelCase; appVersion and otp coincide with JSON_APP_VERSION
	 * and JSON_OTP, so anti-fraud fields and other fields with those names cannot sit side by side
	 * in one flat object.
	 */
	public static final String JSON_ANTIFRAUD_DATA = "antiFraudData";
	
	public static final String JSON_ANTIFRAUD_APP_VERSION = "appVersion";
	
	public static final String JSON_ANTIFRAUD_CHECKSUM = "checksum";

	public static final String JSON_ANTIFRAUD_DEVICE_LABEL = "deviceLabel";

	public static final String JSON_ANTIFRAUD_DEVICE_MODEL = "deviceModel";

	public static final String JSON_ANTIFRAUD_GEOLOCALITION= "geoLocalition";

	public static final String JSON_ANTIFRAUD_IMEI = "imei";

	/**
	 * ipV4Address and ipV6Address use a capital V; ipv4Address would be a different key.
	 */
	public static final String JSON_ANTIFRAUD_IPV4_ADDRESS = "ipV4Address";

	public static final String JSON_ANTIFRAUD_IPV6_ADDRESS = "ipV6Address";

	public static final String JSON_ANTIFRAUD_LOCALE = "locale";

	public static final String JSON_ANTIFRAUD_MAC_ADDRESS = "macAddress";

	public static final String JSON_ANTIFRAUD_OS = "operatingSystem";

	public static final String JSON_ANTIFRAUD_OS_VERSION = "osVersion";

	public static final String JSON_ANTIFRAUD_OTP = "otp";

	public static final String JSON_ANTIFRAUD_PROVIDER_NAME = "providerName";

	public static final String JSON_ANTIFRAUD_SIM = "sim";

	public static final String JSON_ANTIFRAUD_CUSTOMER_NAME = "customerName";

	public static final String JSON_ANTIFRAUD_DEVICE_ROOTED = "deviceRooted";

	public static final String JSON_ANTIFRAUD_ACCOUNTS = "accounts";

}
