/*
 * Holds, as public compile-time constants, the string keys and values the connector shares with
 * other code: JSON field names, QR scan and wizard parameter names, step type names and
 * placeholder markers. Each is a static final String set from a literal, so the compiler copies
 * its value into every class that reads it, and changing one means recompiling those classes.
 * Several constants share the same string, and the keys mix camelCase and upper-case styles, so
 * each value must be matched exactly as written.
 */
package com.syvoto.time4eid.t4mconnector.constants;

/**
 * Class that contains constant Strings related to keywords
 */
public class KeywordConstants {

	/**
	 * The value is lowercase, so any comparison against it is case-sensitive unless the caller
	 * ignores case.
	 */
	public final static String GOOGLE_PROVIDER = "google";

	public static final String JSON_KEY_ATTRIBUTES = "attributes";

	public static final String JSON_KEY_ENCRYPTED_DATA = "encryptedData";
	public static final String JSON_KEY_SIGNATURE_DATA = "signatureData";
	public static final String JSON_KEY_DOMAIN = "domain";
	public static final String JSON_KEY_AUTH_MODE = "authMode";
	public static final String JSON_KEY_USER_ID = "userId";
	public static final String JSON_KEY_TRANSACTION_ID = "transactionId";
	public static final String JSON_KEY_LANGUAGE = "language";
	public static final String JSON_KEY_CONTEXT = "context";
	public static final String JSON_KEY_SERVICE_DATA = "serviceData";
	public static final String JSON_KEY_CTX_NODE = "ctxNode";
	public static final String JSON_KEY_APP_LABEL = "appLabel";
	public static final String JSON_KEY_SERVICE = "service";
	public static final String JSON_KEY_SERVICE_LABEL = "serviceLabel";
	/**
	 * The constant name says device, but the key it writes is deviceInfo, so search by value
	 * rather than by name when tracing it in JSON.
	 */
	public static final String JSON_KEY_DEVICE = "deviceInfo";
	public static final String JSON_KEY_APP_VERSION = "appVersion";
	public static final String JSON_KEY_DEVICE_ID = "deviceId";
	public static final String JSON_KEY_CLIENT_TYPE = "clientType";
	/**
	 * Maps to the full key endToEndCertificate.
	 */
	public static final String JSON_KEY_END_TO_END= "endToEndCertificate";
	public static final String JSON_KEY_TOKEN_ID = "tokenID";
	public static final String JSON_KEY_DEVICE_TIME = "deviceTime";
	public static final String JSON_KEY_LOGIN = "login";
	public static final String JSON_KEY_STATUS = "status";
	public static final String JSON_KEY_SERIAL_NUMBER = "serialNumber";
	public static final String JSON_KEY_TELEPHONE_NUMBER = "telephoneNumber";
	public static final String JSON_KEY_TOKENS = "tokens";
	/**
	 * Upper case with underscores, like MIN_PIN_LEN and TOKEN_PROTECTION below, unlike the
	 * camelCase keys around it, so the key must be written in exactly this case.
	 */
	public static final String JSON_KEY_DEFAULT_OTP_MODE = "DEFAULT_OTP_MODE";
	public static final String JSON_KEY_DESCRIPTION = "description";
	public static final String JSON_KEY_EMAIL = "email";
	public static final String JSON_KEY_MIN_PIN_LEN = "MIN_PIN_LEN";
	public static final String JSON_KEY_OTP_LENGTH = "otpLength";
	/**
	 * Named for PIN protection, but the key it holds is TOKEN_PROTECTION.
	 */
	public static final String JSON_KEY_PIN_PROTECTION = "TOKEN_PROTECTION";
	public static final String JSON_KEY_COMPANY_URL = "companyUrl";
	public static final String JSON_KEY_CIA = "cia";
	public static final String JSON_KEY_HASH = "hash";
	/**
	 * Carries an ENV_ prefix rather than JSON_KEY_, and its value Time4eID is not the same string
	 * as ENV_APP_NAME at the end of the class.
	 */
	public static final String ENV_SERVICE_TOKEN = "Time4eID";
		
	public static final String JSON_KEY_USERNAME = "username";
	public static final String JSON_KEY_PASSWORD = "password";
	public static final String JSON_KEY_OTP = "otp";
	public static final String JSON_KEY_OTP_MODE = "otpMode";
	public static final String JSON_KEY_TOKEN_STATUS = "tokenStatus";
	public static final String JSON_KEY_TOKEN_INDEX = "tokenIndex";
	public static final String JSON_KEY_USER_DATA = "userData";
	/**
	 * Holds the same string, id, as JSON_KEY_OOB_ID, so both produce identical keys and editing
	 * only one splits them.
	 */
	public static final String JSON_KEY_GET_TOKEN_ID = "id";
	public static final String JSON_KEY_NEW_DEVICE = "newdev";
	public static final String JSON_KEY_SESSION_KEY = "sessionKey";
	/**
	 * CTX_NODE and DOMAIN are upper-case strings distinct from ctxNode and domain above, so each
	 * pair names two different keys.
	 */
	public static final String JSON_KEY_SRV_CTX_NODE = "CTX_NODE";
	public static final String JSON_KEY_SRV_DOMAIN = "DOMAIN";
	public static final String JSON_KEY_SRV_TOKEN_BEARER = "SRV_TOKEN_BEARER";
	/**
	 * The same words as SRV_TOKEN_BEARER but in camelCase, so the two are separate keys.
	 */
	public static final String JSON_KEY_SRV_TOKEN_BEARER_2 = "srvTokenBearer";
	public static final String JSON_KEY_SRV_TOKEN_APP_REQUIRED = "SRV_TOKEN_APP_REQUIRED";

	public static final String JSON_KEY_CONTEXT_TYPE = "contextType";
	public static final String JSON_KEY_ACCOUNT_STATUS = "accountStatus";
	public static final String JSON_KEY_OTP_ID = "otpId";
	/**
	 * Equal to JSON_CHALLENGE_ID further down, so both read and write challengeID.
	 */
	public static final String JSON_KEY_CHALLENGE_ID = "challengeID";
	public static final String JSON_KEY_KEYPIN = "KeyPin";

	public static final String JSON_KEY_CONTENT_TYPE = "contentType";

	public static final String JSON_KEY_CID = "cid";
	
	public static final String JSON_KEY_ICON = "icon";
	public static final String JSON_KEY_ICON_SIZE = "iconSize";
	public static final String JSON_KEY_BG_COLOR = "bgColor";
	

	/**
	 * Upper-case PIN, while JSON_KEY_PIN_OOB holds lowercase pin, a different key.
	 */
	public static final String JSON_KEY_PIN = "PIN";
	public static final String JSON_KEY_CIPHERED_SEED = "cipheredSeed";
	public static final String JSON_KEY_CIPHERED_PUBLICKEY = "cipheredPublicKey";
	public static final String JSON_KEY_FIRSTNAME = "firstname";
	public static final String JSON_KEY_LASTNAME = "lastname";
	/**
	 * Holds the same value as JSON_KEY_OOB_UNIQUE_TOKEN_ID.
	 */
	public static final String JSON_KEY_UNIQUE_TOKEN_ID = "uniqueTokenId";
	public static final String JSON_CHALLENGE_ID = "challengeID";
	public static final String JSON_KEY_SECURE_PIN = "securePinCertificate";
	public static final String JSON_KEY_TIME_STEP = "timeStep";
	public static final String JSON_KEY_SO_VERSION = "soVersion";
	public static final String JSON_KEY_MAC_ALG = "macAlg";
	public static final String JSON_KEY_ENCRYPTION_KEY = "encryptionKey";
	public static final String JSON_KEY_PUBLICKEY = "publicKey";
	public static final String JSON_KEY_SVR_HALFKEY = "halfKey";
	/**
	 * label is also the value of JSON_KEY_DEVICE_LABEL and QRSCAN_LABEL.
	 */
	public static final String JSON_KEY_LABEL = "label";
	public static final String JSON_KEY_SEED = "seed";

	// OOB stuff
	public static final String JSON_KEY_NICKNAME = "nickname";
	public static final String JSON_KEY_OTP_PROVIDER="otpProvider";
	public static final String JSON_KEY_URL="url";
	public static final String JSON_KEY_NAME="name";
	public static final String JSON_KEY_TOKEN_DATA="tokenData";
	public static final String JSON_KEY_ACCOUNT_DATA="accountData";
	public static final String JSON_KEY_OTP_NEXT = "otpNext";
	public static final String JSON_KEY_AUTH_CODE = "authCode";
	public static final String JSON_KEY_OOB_ID = "id";
	public static final String JSON_KEY_OOB_UNIQUE_TOKEN_ID="uniqueTokenId";
	public static final String JSON_KEY_PIN_OOB="pin";
	public static final String JSON_KEY_PIN_STATUS ="pinStatus";
	public static final String JSON_KEY_OOB_APPROVED = "approved";
	public static final String JSON_KEY_OOB_DELETED = "deleted";
	public static final String JSON_KEY_OOB_RESULT = "result";
	public static final String JSON_KEY_OOB_NOFRAUD = "noFraudData";
	public static final String JSON_KEY_FORM_DATA = "formData";


	
	public static final String JSON_KEY_APPLICATION_ID = "applicationId";
	public static final String JSON_KEY_PUSH_ID = "pushId";
	public static final String JSON_KEY_MODIFY_PUSH_ID_HAS_ERROR = "modifyPushIdError";
	
	public static final String JSON_KEY_LAYOUT ="layout";
	public static final String JSON_KEY_DEVICE_LABEL="label";



	/* ======= Constants used by QRScan Service ================== */

	public static final String QRSCAN_ACCOUNT_ID					= "accountId";
	public static final String QRSCAN_ISSUER 						= "issuer";
	/**
	 * ctxNode, type and label in this QR scan group repeat values of other constants in this
	 * class, so one literal can be found under several names.
	 */
	public static final String QRSCAN_CTXNODE 						= "ctxNode";
	public static final String QRSCAN_TYPE							= "type";
	public static final String QRSCAN_LABEL							= "label";
	public static final String QRSCAN_SECRET						= "secret";
	public static final String QRSCAN_ALGORITHM 					= "algorithm";
	public static final String QRSCAN_COUNTER 						= "counter";
	public static final String QRSCAN_PERIOD 						= "period";
	public static final String QRSCAN_DIGITS 						= "digits";

	/* =============================================================*/


	/* ======= Constants used by Form Dispatcher API ============= */

	public static final String JSON_KEY_FORM_NAME = "formName";

	/* =============================================================*/

	/* ======= Constants used by Wizard Service ================== */

	// Various
	public static final String WIZARD_TYPE_PARAM 					= "type";
	/**
	 * type, name and description in this group share literals with QRSCAN_TYPE, JSON_KEY_NAME and
	 * JSON_KEY_DESCRIPTION.
	 */
	public static final String WIZARD_NAME_PARAM 					= "name";
	public static final String WIZARD_DESCRIPTION_PARAM 			= "description";
	public static final String WIZARD_TAG_PARAM 					= "tag";

	//Various for input
	public static final String WIZARD_LMAX_PARAM 					= "lMax";
	/**
	 * lMax and lMin have a lowercase l before the capital, which must be matched exactly.
	 */
	public static final String WIZARD_LMIN_PARAM 					= "lMin";
	public static final String WIZARD_PATTERN_PARAM 			 	= "pattern";
	public static final String WIZARD_MASKED_PARAM 					= "masked";
	public static final String WIZARD_DEFAULT_PARAM 				= "default";

	//Date
	public static final String WIZARD_LIMIT_PARAM 					= "limit";
	public static final String WIZARD_FORMAT_PARAM 					= "format";

	public static final String WIZARD_NUMERIC_PARAM 				= "numeric";

	//Options
	public static final String WIZARD_OPTIONS_PARAM 				= "options";  
	/* =============================================================== */

	public static final String OTP_PLACEHOLDER = "@otp";		
	public static final String PIN_PLACEHOLDER = "@pin";

	/**
	 * Step type names are all upper case, and TEXT and STRING are separate values.
	 */
	public static final String STEP_OTP_TYPE = "OTP";
	public static final String STEP_PIN_TYPE = "PIN";
	public static final String STEP_OPTION_TYPE = "OPTION";
	public static final String STEP_TEXT_TYPE = "TEXT";
	public static final String STEP_DATE_TYPE = "DATE";
	public static final String STEP_STRING_TYPE = "STRING";

	public static final String JSON_KEY_EXTERNALUID = "externalUid";

	/**
	 * TIME4ID is spelled without the e found in ENV_SERVICE_TOKEN's Time4eID, so the two are not
	 * interchangeable.
	 */
	public static final String ENV_APP_NAME="TIME4ID";

}
