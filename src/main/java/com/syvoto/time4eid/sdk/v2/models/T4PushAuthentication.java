/*
 * Represents one push-authentication transaction for the logged-in user and keeps it in step with
 * both the server and a local Realm store. Server JSON is parsed by the public constructor and
 * written to RPushAuthentication rows by saveToLocal. The static finders read those rows back
 * through the private row constructor and apply the expiry check, which may save an EXPIRED
 * status. A submission starts at setResult, which builds the OCRA challenge and unlocks the
 * signing token, then passes to completeResult, which obtains a Secure PIN certificate when wizPin
 * is set, and ends in completeResultInternal, which calls setOOBResult and stores the returned
 * status. wizPin and wizOtp must be set on the instance before setResult to take effect, and
 * retryDownload is shared by one submission and its single certificate retry.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.database.RPushAuthentication;
import com.syvoto.time4eid.sdk.v2.enums.T4CredentialProtection;
import com.syvoto.time4eid.sdk.v2.enums.T4PAFailureCode;
import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthOpType;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthSearchFilters;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthStatus;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthTokenConfirm;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthTokenSelect;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthTokenType;
import com.syvoto.time4eid.sdk.v2.enums.T4PushAuthType;
import com.syvoto.time4eid.sdk.v2.enums.T4RejectionReason;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenProviderType;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenStatus;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseWithObjectCallback;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, with only mListCredentials and mSelectedCredential transient; readObject rebuilds
 * the credential list from jsonCredentials. Most fields mirror the server transaction and are
 * stored by saveToLocal. wizPin, wizOtp and retryDownload hold per-submission state that
 * saveToLocal never writes, and docAuth and documents are derived from pushSignatureInfo rather
 * than stored.
 */
public class T4PushAuthentication implements Serializable {
    private static final String TAG = T4PushAuthentication.class.getCanonicalName();

    private String userId; // our User ID (so only the transactions of the logged in user are retrieved)
    /**
     * Together with userId this is the key saveToLocal uses to find or create the stored row. The
     * delete helper matches on this value alone.
     */
    private String transactionId;
    /**
     * Used with otpProvider by getTokensAvailableForSign. When uniqueTokenIdentifier is null, both
     * of these must be non-null for a specific token to be looked up; otherwise the tokens are
     * filtered instead.
     */
    private String otpId;
    private String otpProvider;
    private String uniqueTokenIdentifier; // if we should do a Push Authentication for a specific token
    private String title;
    private String sender;
    private String contentType;
    /**
     * When no digest is present, setResult hashes this text as String.getBytes() bytes in the
     * platform default charset, together with xmlStyleSheet when one is present.
     */
    private String content;
    private String xmlStyleSheet;
    /**
     * Base64 text. Under CONTENT_OCRA, and under COMPLETE_OCRA without results, it is used
     * unchanged as the OTP challenge. Under COMPLETE_OCRA with results it is Base64-decoded and
     * hashed ahead of them.
     */
    private String digest;
    /**
     * Wizard parameters as JSON array text, or null when the server sent none or an empty array.
     * Its "credentials" entry is the source of jsonCredentials and mListCredentials.
     */
    private String param;
    private String service;
    /**
     * Filters candidate tokens in getTokensAvailableForSign. It also keys the Secure PIN
     * certificate lookup, except for APP tokens with a signing token, where the token's own
     * ctxNode is used instead.
     */
    private String ctxNode;
    /**
     * Taken from the header and used as the first, descending sort key in the finders, so the
     * newest transactions come first.
     */
    private Long time;
    private Boolean hideHeader;
    /**
     * Seconds, not milliseconds: checkAndUpdateExpiration multiplies it by 1000 before comparing
     * it with System.currentTimeMillis(). Null means no expiry. It is stored as 0 when null and
     * read back as null when 0 or negative.
     */
    private Long expiryDate;
    private T4PushAuthStatus status; // status of THIS push Authentication
    private T4PushAuthType authType;
    private T4PushAuthOpType opType;
    private T4PushAuthTokenType tokenType;
    /**
     * Stays null when the server sent no data object. When data is present without a base64 key it
     * defaults to FALSE.
     */
    private Boolean base64;
    private String pushSignatureInfo; // saved to/from local DB
    private String pushSignatureResponse; // saved to/from local DB
    private T4PushSignatureDocAuth docAuth; // it is inflated from pushSignatureInfo (not saved in the DB)
    private T4PushSignatureDocument[] documents; // it is inflated from pushSignatureInfo (not saved in the DB)
    /**
     * ANY_TOKEN makes getTokensAvailableForSign return every token. It defaults to ALWAYS when the
     * server omits it.
     */
    private T4PushAuthTokenSelect tokenSelect;
    /**
     * Decides two things in completeResultInternal: whether the plain PIN is sent, which happens
     * only for PIN, and which required-field list goes to the API, with IMPLICIT adding "pin".
     * setSelectedCredential overwrites it with the chosen credential's protection.
     */
    private T4CredentialProtection credAuthMode;
    private T4PushAuthTokenConfirm selectConfirm;
    private String jsonCredentials; // list of the credentials as a JsonArray (String)
    /**
     * Any value other than None on a NEW transaction turns it into RETRY, both in the JSON
     * constructor and in updateStatus. Each setOOBResult response clears it in memory.
     */
    private T4PAFailureCode failureCode;
    private String failureMessage;
    private int retryDownload; // retries of the Secure PIN certificate download

    private String rejectionReason; // reason of the transaction rejection
    /**
     * Read from the header's selectRejected and stored in Realm. completeResultInternal sends only
     * the rejectionReason text, never this code.
     */
    private T4RejectionReason rejectionReasonCode;

    /**
     * A non-blank value, together with approval and an authType other than NO_AUTH, routes
     * completeResult through the Secure PIN certificate. saveToLocal never writes it.
     */
    private String wizPin; // PIN to sign the local transaction
    /**
     * When non-blank, setResult skips challenge building, token verification and OTP generation,
     * and this value is sent as the OTP instead.
     */
    private String wizOtp; // OTP to sign the local transaction

    // ONLY in memory (not serialized)
    private transient List<T4Credential> mListCredentials = null;
    /**
     * Set only through setSelectedCredential. It is not serialized and readObject does not restore
     * it, so it is null after deserialization.
     */
    private transient T4Credential mSelectedCredential = null;

    /**
     * Only status, failureCode and failureMessage are initialised. Every other field keeps its
     * Java default: null for objects, 0 for retryDownload.
     */
    public T4PushAuthentication() {
        this.status = T4PushAuthStatus.NEW;
        this.failureCode = T4PAFailureCode.None;
        this.failureMessage = null;
    }

    /**
     * Builds a transaction from a server JSON object. Throws IllegalArgumentException when
     * transactionId is missing or blank, or when a field has the wrong JSON type, so callers
     * handle one exception type. The owner is the user logged in at parse time, and the finders
     * and saveToLocal key on that user. Without a "header" object, title, sender, time, hideHeader
     * and the rejection comment stay null, while tokenSelect, credAuthMode, selectConfirm and the
     * rejection code take their defaults.
     */
    public T4PushAuthentication(JSONObject jsonObject) throws IllegalArgumentException {
        try {
            // Init default values
            T4PushAuthTokenSelect defTokenSelect = T4PushAuthTokenSelect.ALWAYS;
            T4CredentialProtection defCredentialProtection = T4CredentialProtection.PIN;
            T4PushAuthTokenConfirm defTokenConfirm = T4PushAuthTokenConfirm.ALWAYS;
            T4PushAuthType defAuthType = T4PushAuthType.COMPLETE_OCRA;
            T4PushAuthOpType defOpType = T4PushAuthOpType.INTERNAL;
            T4PushAuthTokenType defTokenType = T4PushAuthTokenType.APP;
            Boolean defHideHeader = Boolean.FALSE;

            // Fields parsing
            JSONObject header = null;
            JSONObject data = null;
            String transactionId = null;
            String otpProvider = null;
            String otpId = null;
            String uniqueTokenIdentifier = null;
            String service = null;
            T4CredentialProtection credentialProtection = null;
            T4PushAuthOpType opType = null;

            // org.json's isNull is true both for a missing key and for an explicit JSON null.
            // Either case leaves transactionId null, which the blank check below then rejects.
            if (!jsonObject.isNull("transactionId")) {
                transactionId = jsonObject.getString("transactionId");
            }

            // This IllegalArgumentException is not a JSONException, so it passes straight through
            // the catch at the end of the constructor unchanged.
            if (T4Utils.isBlank(transactionId)) {
                Log.e(TAG, "Transaction ID is missing");
                throw new IllegalArgumentException("Transaction ID is missing");
            }

            if (!jsonObject.isNull("otpProvider")) {
                otpProvider = jsonObject.getString("otpProvider");
            }

            if (!jsonObject.isNull("otpId")) {
                otpId = jsonObject.getString("otpId");
            }

            if (!jsonObject.isNull("uniqueTokenId")) {
                uniqueTokenIdentifier = jsonObject.getString("uniqueTokenId");
            }

            if (!jsonObject.isNull("service")) {
                service = jsonObject.getString("service");
            }

            // Sets also default for owner User ID
            this.userId = T4Config.getLoggedUser();

            this.transactionId = transactionId;
            this.otpProvider = otpProvider;
            this.otpId = otpId;
            this.uniqueTokenIdentifier = uniqueTokenIdentifier;
            this.service = service;

            if (!jsonObject.isNull("header")) {
                header = jsonObject.getJSONObject("header");
            }

            // credAuthMode is read at top level and stored together with the header fields below.
            if (!jsonObject.isNull("credAuthMode")) {
                // The server integer is converted with fromJSON here. Rows read back from Realm go
                // through fromInt on the value saveToLocal stored with toInt.
                credentialProtection = T4CredentialProtection.fromJSON(jsonObject.getInt("credAuthMode"));
            } else {
                credentialProtection = defCredentialProtection;
            }

            // Header JSONObject elements
            if (header != null) {
                String title = null;
                String sender = null;
                T4PushAuthTokenSelect tokenSelect = null;
                T4CredentialProtection credAuthMode = null;
                T4PushAuthTokenConfirm selectConfirm = null;
                Long time = null;
                Boolean hideHeader = null;

                if (!header.isNull("title")) {
                    title = header.getString("title");
                }

                if (!header.isNull("sender")) {
                    sender = header.getString("sender");
                }

                if (!header.isNull("tokenSelect")) {
                    tokenSelect = T4PushAuthTokenSelect.fromInt(header.getInt("tokenSelect"));
                } else {
                    tokenSelect = defTokenSelect;
                }

                // Default value is PIN, unless credAuthMode is given
                credAuthMode = credentialProtection;

                if (!header.isNull("selectConfirm")) {
                    selectConfirm = T4PushAuthTokenConfirm.fromInt(header.getInt("selectConfirm"));
                } else {
                    selectConfirm = defTokenConfirm;
                }

                if (!header.isNull("time")) {
                    time = header.getLong("time");
                }

                // hideHeader defaults to FALSE only when a header exists but lacks "hide". With no
                // header at all it stays null.
                if (!header.isNull("hide")) {
                    hideHeader = header.getBoolean("hide");
                } else {
                    hideHeader = defHideHeader;
                }

                // Rejection reason code from the header; the comment starts empty
                if (!header.isNull("selectRejected")) {
                    // An absent selectRejected gives NONE, matching the no-header branch, so
                    // rejectionReasonCode is never null after this constructor.
                    this.rejectionReasonCode = T4RejectionReason.fromInt(header.getInt("selectRejected"));
                } else {
                    this.rejectionReasonCode = T4RejectionReason.NONE;
                }
                this.rejectionReason = "";

                // Set the fields parsed
                this.title = title;
                this.sender = sender;
                this.tokenSelect = tokenSelect;
                this.credAuthMode = credAuthMode;
                this.selectConfirm = selectConfirm;
                this.time = time;
                this.hideHeader = hideHeader;
            } else {
                this.tokenSelect = defTokenSelect;
                this.credAuthMode = credentialProtection;
                this.selectConfirm = defTokenConfirm;
                this.rejectionReasonCode = T4RejectionReason.NONE;
            }

            // Data JSONObject elements
            if (!jsonObject.isNull("data")) {
                data = jsonObject.getJSONObject("data");
            }

            // Without a data object, contentType, content, xmlStyleSheet, digest and base64 all
            // stay null.
            if (data != null) {
                String contentType = null;
                String content = null;
                String xmlStyleSheet = null;
                String digest = null;
                Boolean base64 = null;

                if (!data.isNull("contentType")) {
                    contentType = data.getString("contentType");
                }

                if (!data.isNull("content")) {
                    content = data.getString("content");
                }

                if (!data.isNull("xmlStyleSheet")) {
                    xmlStyleSheet = data.getString("xmlStyleSheet");
                }

                if (!data.isNull("digest")) {
                    digest = data.getString("digest");
                }

                if (!data.isNull("base64")) {
                    base64 = data.getBoolean("base64");
                } else {
                    // The missing base64 flag reuses the same FALSE default defined for
                    // hideHeader.
                    base64 = defHideHeader;
                }

                // Set the fields parsed
                this.contentType = contentType;
                this.content = content;
                this.xmlStyleSheet = xmlStyleSheet;
                this.digest = digest;
                this.base64 = base64;
            }

            // Server status codes are mapped with fromResponseStatus. Stored rows use fromInt
            // instead, because saveToLocal writes toInt values.
            if (!jsonObject.isNull("status")) {
                this.status = T4PushAuthStatus.fromResponseStatus(jsonObject.getInt("status"));
            } else {
                this.status = T4PushAuthStatus.NEW;
            }

            if (!jsonObject.isNull("trxErrorCode")) {
                this.failureCode = T4PAFailureCode.fromInt(jsonObject.getInt("trxErrorCode"));
            } else {
                this.failureCode = T4PAFailureCode.None;
            }

            // A failure code on a still-new transaction marks it RETRY, and the finders and the
            // pending refresh treat NEW and RETRY alike as pending. Example: a missing status (so
            // NEW) with a trxErrorCode other than None gives RETRY. An ACCEPTED status with an
            // error code stays ACCEPTED.
            if (this.failureCode != T4PAFailureCode.None && this.status == T4PushAuthStatus.NEW) {
                this.status = T4PushAuthStatus.RETRY;
            }

            if (!jsonObject.isNull("trxErrorMessage")) {
                this.failureMessage = jsonObject.getString("trxErrorMessage");
            } else {
                this.failureMessage = null;
            }

            // The signature block is kept as raw text in pushSignatureInfo so saveToLocal can
            // store it. The response is cleared because a freshly parsed transaction has not been
            // answered yet. documents and docAuth are then built from that same text.
            if (!jsonObject.isNull("pushSignatureDocuments")) {
                JSONObject sdJsonObject = jsonObject.getJSONObject("pushSignatureDocuments");
                String tmpString = null;
                if (sdJsonObject != null) tmpString = sdJsonObject.toString();
                this.pushSignatureInfo = tmpString;
                this.pushSignatureResponse = null;

                /**
                 * Inflate documents array and docAuth object
                 */
                documentsFromJson(tmpString);
            }

            String param = null;

            // param may arrive as a JSON array or as a string holding one. Both the string "[]"
            // and the array [] give null, while a non-empty array is kept as its text. A string
            // that is not a JSON array makes new JSONArray throw, which becomes
            // IllegalArgumentException. Any other value type leaves param null.
            if (!jsonObject.isNull("param")) {
                Object objectParam = jsonObject.get("param");
                if (objectParam instanceof String) {// transform in null if it is an empty array
                    param = jsonObject.getString("param");
                    if (new JSONArray(param).length() == 0) {
                        param = null;
                    }
                } else if ((objectParam instanceof JSONArray) && jsonObject.getJSONArray("param").length() != 0) {
                    param = jsonObject.getJSONArray("param").toString();
                }
            }

            // Parsing the wizard parameters fills jsonCredentials and mListCredentials before the
            // remaining top-level fields are read.
            if (param != null) {
                // Parse the Wizard Params
                parseWizardParams(param);
            }

            Long expiryDate = null;

            // Kept in seconds as sent. checkAndUpdateExpiration does the conversion to
            // milliseconds.
            if (!jsonObject.isNull("expiryDate")) {
                expiryDate = jsonObject.getLong("expiryDate");
            }

            // authType defaults to COMPLETE_OCRA, which makes setResult hash content, stylesheet
            // and results unless a digest is supplied.
            if (!jsonObject.isNull("authType")) {
                authType = T4PushAuthType.fromInt(jsonObject.getInt("authType"));
            } else {
                authType = defAuthType;
            }

            if (!jsonObject.isNull("opType")) {
                opType = T4PushAuthOpType.fromInt(jsonObject.getInt("opType"));
            } else {
                opType = defOpType;
            }

            T4PushAuthTokenType tokenType = null;
            if (!jsonObject.isNull("tokenType")) {
                tokenType = T4PushAuthTokenType.fromInt(jsonObject.getInt("tokenType"));
            } else {
                tokenType = defTokenType;
            }

            String ctxNode = null;
            if (!jsonObject.isNull("ctxNode")) {
                ctxNode = jsonObject.getString("ctxNode");
            }

            // Set the fields parsed
            this.param = param;
            this.expiryDate = expiryDate;
            this.authType = authType;
            this.opType = opType;
            this.tokenType = tokenType;
            this.ctxNode = ctxNode;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);

            // Rethrow the exception
            throw new IllegalArgumentException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Rebuilds a transaction from its stored Realm row and is used only by the finders. Stored
     * integers go back through each enum's fromInt. Credentials and signature documents are
     * re-parsed from their stored JSON text, and a credentials parse failure is only logged.
     * wizPin, wizOtp and retryDownload are never stored, so they start empty or zero.
     */
    private T4PushAuthentication(final RPushAuthentication rPushAuthentication) {
        this.userId = rPushAuthentication.getUserId();
        this.transactionId = rPushAuthentication.getTransactionId();
        this.otpId = rPushAuthentication.getOtpId();
        this.otpProvider = rPushAuthentication.getOtpProvider();
        this.uniqueTokenIdentifier = rPushAuthentication.getUniqueTokenIdentifier();
        this.title = rPushAuthentication.getTitle();
        this.sender = rPushAuthentication.getSender();
        this.contentType = rPushAuthentication.getContentType();
        this.content = rPushAuthentication.getContent();
        this.xmlStyleSheet = rPushAuthentication.getXmlStyleSheet();
        this.digest = rPushAuthentication.getDigest();
        this.param = rPushAuthentication.getParam();
        this.time = rPushAuthentication.getTime();
        this.status = T4PushAuthStatus.fromInt(rPushAuthentication.getStatus());
        this.hideHeader = rPushAuthentication.isHideHeader();

        // saveToLocal writes 0 for a missing expiry. Mapping non-positive values back to null
        // keeps checkAndUpdateExpiration from expiring such transactions.
        long expiryDate = rPushAuthentication.getExpiryDate();
        if (expiryDate > 0) {
            this.expiryDate = expiryDate;
        }

        this.authType = T4PushAuthType.fromInt(rPushAuthentication.getAuthType());
        this.opType = T4PushAuthOpType.fromInt(rPushAuthentication.getOpType());
        this.tokenType = T4PushAuthTokenType.fromInt(rPushAuthentication.getTokenType());
        this.base64 = rPushAuthentication.isBase64();
        this.pushSignatureInfo = rPushAuthentication.getPushSignatureInfo();
        this.pushSignatureResponse = rPushAuthentication.getPushSignatureResponse();

        this.service = rPushAuthentication.getService();
        this.tokenSelect = T4PushAuthTokenSelect.fromInt(rPushAuthentication.getTokenSelect());
        this.credAuthMode = T4CredentialProtection.fromInt(rPushAuthentication.getCredAuthMode());
        this.selectConfirm = T4PushAuthTokenConfirm.fromInt(rPushAuthentication.getSelectConfirm());
        this.ctxNode = rPushAuthentication.getCtxNode();
        this.jsonCredentials = rPushAuthentication.getCredentials();
        if (this.jsonCredentials != null) {
            try {
                parseCredentials(new JSONArray(this.jsonCredentials));
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing credentials: " + e.getLocalizedMessage());
            }
        }

        this.failureCode = T4PAFailureCode.fromInt(rPushAuthentication.getFailureCode());
        this.failureMessage = rPushAuthentication.getFailureMessage();

        this.rejectionReasonCode = T4RejectionReason.fromInt(rPushAuthentication.getRejectionReasonCode());
        this.rejectionReason = rPushAuthentication.getRejectionReason();

        // Inflate documents array and docAuth object
        documentsFromJson(this.pushSignatureInfo);
    }

    /**
     * Method used by user and system to update status
     *
     * @return actual status
     */
    private T4PushAuthStatus checkAndUpdateExpiration() {
        // Statuses for which requiresSubmit() is false, and transactions without an expiry, are
        // returned unchanged without touching Realm.
        T4PushAuthStatus oldStatus = status;
        if (oldStatus.requiresSubmit() && expiryDate != null) {
            // Example: an expiryDate of 1000 becomes 1,000,000 ms. If currentTimeMillis returns
            // 1,000,001, the remaining time is -1 and the status becomes EXPIRED. An exact match,
            // with 0 remaining, also expires.
            long expiration = expiryDate * 1000L;
            long now = System.currentTimeMillis();
            long timeRemaining = expiration - now;

            if (timeRemaining <= 0) {
                if (status != T4PushAuthStatus.EXPIRED) {
                    status = T4PushAuthStatus.EXPIRED;
                    // On the main thread the save is queued with executeTransactionAsync so the
                    // caller is not blocked. Elsewhere a default Realm instance runs the write
                    // synchronously and is closed afterwards. In both cases the in-memory status
                    // is already EXPIRED before the write finishes.
                    if (T4Utils.isMainThread()) {
                        T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                saveToLocal(realm);
                            }
                        });
                    } else {
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                saveToLocal(realm);
                            }
                        });

                        realm.close();
                    }
                    // Returns the new EXPIRED status, not the one held on entry, so getStatus and
                    // the finders report the expiry immediately.
                    oldStatus = status;
                }
            }
        }

        return oldStatus;
    }

    /**
     * Decides whether the result goes out with a Secure PIN certificate. That path applies only
     * when approving with a non-NO_AUTH authType and a non-blank wizPin. A cached certificate for
     * the chosen ctxNode is decoded and used at once; otherwise one is downloaded and stored
     * first, and submission continues in the download callback. Every other case submits with no
     * certificate.
     */
    private void completeResult(final T4Token signingToken, final boolean approved, final JSONArray result, final boolean deletePending, final T4Otp otp, final boolean includeAntiFraudData, final T4ResponseCallback t4ResponseCallback) {
        if (approved && authType != T4PushAuthType.NO_AUTH && T4Utils.isNotBlank(wizPin)) {
            String ctxNode2 = this.ctxNode;
            if (tokenType == T4PushAuthTokenType.APP) {
                if (signingToken != null) {
                    ctxNode2 = signingToken.getCtxNode();
                }
            }

            String base64SecurePinCert = T4SecurePinCertificate.find(ctxNode2);

            if (T4Utils.isNotBlank(base64SecurePinCert)) {
                byte[] securePinCert = Base64.decode(base64SecurePinCert, Base64.NO_WRAP);

                completeResultInternal(signingToken, approved, result, deletePending, otp, securePinCert, includeAntiFraudData, t4ResponseCallback);
            } else {
                // We have to get the Secure PIN X.509 certificate from the server
                getSecurePinCertificate(ctxNode2, new T4ResponseWithObjectCallback() {
                    @Override
                    public void onResponseReceived(T4Response t4Response, Object securePinCertParam) {
                        // securePinCertParam is null when the download failed, so
                        // completeResultInternal then takes the branch without a certificate. The
                        // download's own response is not passed to the caller.
                        byte[] securePinCert = (byte[]) securePinCertParam;
                        completeResultInternal(signingToken, true, result, deletePending, otp, securePinCert, false, t4ResponseCallback);
                    }
                });
            }
        } else {
            completeResultInternal(signingToken, approved, result, deletePending, otp, null, includeAntiFraudData, t4ResponseCallback);
        }
    }

    /**
     * Builds and sends setOOBResult, then records the outcome. With a certificate, wizPin and
     * wizOtp go to encryptPinAndOtp together with a Secure PIN key and that key encrypted with the
     * certificate, and a securePinId is added. Without one, the PIN is sent in clear only for
     * PIN-protected credentials. On success the new status is saved before the caller hears back.
     * Each path reports through t4ResponseCallback.
     */
    private void completeResultInternal(final T4Token signingToken, final boolean approved, final JSONArray result, final boolean deletePending, final T4Otp otp, final byte[] securePinCert, final boolean includeAntiFraudData, final T4ResponseCallback t4ResponseCallback) {
        try {
            // paramsWithSession may return null, which is reported as -103 at the end of this
            // method instead of throwing.
            JSONObject params = T4Command.paramsWithSession(true);
            if (params != null) {
                params.put("transactionId", transactionId);
                params.put("approved", approved);

                // When the OTP carries no anti-fraud data an empty JSON object is sent, so the
                // antiFraudData field is present on every request.
                if (otp != null && T4Utils.isNotBlank(otp.getAntifraudData())) {
                    params.put("antiFraudData", otp.getAntifraudData());
                } else {
                    params.put("antiFraudData", new JSONObject());
                }

                if (approved) {
                    if (securePinCert != null) {
                        byte[] secPinEncryptionKey = T4CryptoUtils.getSecurePinEncryptionKey();

                        if (secPinEncryptionKey != null) {
                            byte[] encryptedEncryptionKey = T4CryptoUtils.encryptEncryptionKey(securePinCert, secPinEncryptionKey);

                            // The token OTP is copied into wizOtp, and the field keeps that value
                            // afterwards. A later setResult on the same instance therefore sees a
                            // non-blank wizOtp and skips OTP generation.
                            if (T4Utils.isBlank(wizOtp)) {
                                if (otp != null && T4Utils.isNotBlank(otp.getOtpValue())) {
                                    wizOtp = otp.getOtpValue();
                                } else {
                                    Log.e(TAG, "setOOBResult error: OTP null or white space");
                                    t4ResponseCallback.onResponseReceived(new T4Response(808, "setOOBResult error: OTP null or white space"));
                                    return;
                                }
                            }

                            // encryptPinAndOtp returns a new parameter object, or null on failure,
                            // which ends the submission with -103.
                            params = T4CryptoUtils.encryptPinAndOtp(params, wizPin, wizOtp, secPinEncryptionKey, encryptedEncryptionKey);
                            if (params == null) {
                                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                                return;
                            }
                        } else {
                            t4ResponseCallback.onResponseReceived(new T4Response(-102, "Error creating encryption key for Secure PIN"));
                            return;
                        }
                    } else {
                        // the plain PIN is sent only for PIN protected credentials
                        if (this.credAuthMode == T4CredentialProtection.PIN) {
                            params.put("pin", wizPin);
                        }

                        // Without a certificate the OTP is wizOtp when set, otherwise the token
                        // OTP's raw value. org.json's put removes the key for a null value, so a
                        // null OTP sends no otp field.
                        if (T4Utils.isBlank(wizOtp)) {
                            params.put("otp", otp != null ? otp.getRawValue() : null);
                        } else {
                            params.put("otp", wizOtp);
                        }
                    }
                }

                // addTokenIdToParams receives the approval flag and may return null, which aborts
                // the submission with -103.
                if (signingToken != null) {
                    params = signingToken.addTokenIdToParams(approved, params);
                    if (params == null) {
                        t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                        return;
                    }
                }

                // Add securePinId if there is the certificate
                if (securePinCert != null) {
                    // securePinId is the Base64 of the SHA-1 of the certificate's DER encoding,
                    // after parsing securePinCert as X.509. A parse failure throws
                    // CertificateException, which the catch below reports as -103.
                    params.put("securePinId", Base64.encodeToString(T4CryptoUtils.sha1Hash(T4CryptoUtils.loadX509CertificateFromStream(new ByteArrayInputStream(securePinCert), false).getEncoded()), Base64.NO_WRAP));
                }

                // a result is always present EXCEPT for cancel (or delete pending transactions)
                if (result == null) {
                    params.put("result", new JSONArray());
                } else {
                    params.put("result", result);
                }

                // Set only through setPushSignatureResponse. The JSON constructor clears it, so a
                // freshly parsed transaction sends no docSignatureResult.
                if (pushSignatureResponse != null) {
                    params.put("docSignatureResult", pushSignatureResponse);
                }

                if (deletePending) {
                    params.put("deleted", true);
                }

                // The free-text rejection comment is sent only with a denial and only when
                // non-empty, so the default "" from the header branch adds nothing.
                if (!approved && rejectionReason != null && rejectionReason.length() > 0) {
                    params.put("rejectedComment", rejectionReason);
                }

                String[] requiredFields;

                // IMPLICIT credentials add "pin" to the required-field list handed to
                // callApiForJsonResponseAsync; every other protection mode uses the same list
                // without it.
                if (credAuthMode == T4CredentialProtection.IMPLICIT) {
                    requiredFields = new String[]{"transactionId", "result", "otp", "pin", "approved", "antiFraudData", "deleted", "docSignatureResult", "rejectedComment"};
                } else {
                    requiredFields = new String[]{"transactionId", "result", "otp", "approved", "antiFraudData", "deleted", "docSignatureResult", "rejectedComment"};
                }

                T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "setOOBResult", params, requiredFields, new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(final T4Response response) {
                        // The failure fields are cleared in memory on every response, error or
                        // not. They reach Realm only on the success path, through saveToLocal.
                        failureCode = T4PAFailureCode.None; // reset failure code
                        failureMessage = null;

                        if (response.hasError()) {
                            // Error -3002 triggers one certificate re-download and resubmission.
                            // retryDownload, reset by setResult, stops a second attempt, so a
                            // repeated -3002 goes to the caller. The resubmission uses the freshly
                            // downloaded certificate, or none if that download failed.
                            if (response.getErrorCode() == -3002 && retryDownload == 0) {
                                // One retry
                                retryDownload++;

                                String ctxNode = T4PushAuthentication.this.ctxNode;
                                if (tokenType == T4PushAuthTokenType.APP) {
                                    if (signingToken != null) {
                                        ctxNode = signingToken.getCtxNode();
                                    }
                                }

                                // We have to get the Secure PIN X.509 certificate again
                                getSecurePinCertificate(ctxNode, new T4ResponseWithObjectCallback() {
                                    @Override
                                    public void onResponseReceived(T4Response t4Response, Object securePinCertParam) {
                                        byte[] securePinCert = (byte[]) securePinCertParam;
                                        completeResultInternal(signingToken, approved, result, deletePending, otp, securePinCert, false, t4ResponseCallback);
                                    }
                                });
                            } else {
                                t4ResponseCallback.onResponseReceived(response);
                            }
                        } else {
                            // Update next OTP available time
                            if (approved && otp != null) {
                                // Only an approved submission that generated a token OTP updates
                                // that token's next OTP time. Denials and wizard-OTP submissions
                                // leave the token untouched.
                                if (signingToken != null) {
                                    signingToken.setNextOtpAvailableTime(otp);
                                }
                            }

                            // An empty body makes new JSONObject throw, and the catch then falls
                            // back to ACCEPTED or DENIED locally. A non-empty body that is not
                            // valid JSON or lacks "status" is reported as -103, and nothing is
                            // saved.
                            try {
                                JSONObject jsonResponse = new JSONObject(response.getResponse());
                                final int newStatusCode = jsonResponse.getInt("status");
                                status = T4PushAuthStatus.fromResponseStatus(newStatusCode);
                            } catch (JSONException jsonException) {
                                if (response.getResponse().length() != 0) {
                                    t4ResponseCallback.onResponseReceived(new T4Response(-103, jsonException.getLocalizedMessage()));
                                    return;
                                }

                                // Fallback to set the status locally
                                if (approved) {
                                    status = T4PushAuthStatus.ACCEPTED;
                                } else {
                                    status = T4PushAuthStatus.DENIED;
                                }
                            }

                            // The caller is told only after the new status is written, so a find
                            // done in the callback sees it. A failed write is reported as 768
                            // instead of the server response.
                            T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    saveToLocal(realm);
                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    t4ResponseCallback.onResponseReceived(response);
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {
                                    t4ResponseCallback.onResponseReceived(new T4Response(768, "impossible to save the transaction status update " + error.getLocalizedMessage()));
                                }
                            });
                        }
                    }
                });
            } else {
                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
            }
        } catch (JSONException | CertificateException e) {
            Log.e(TAG, e.getMessage(), e);
            t4ResponseCallback.onResponseReceived(new T4Response(-103, e.getMessage()));
        }
    }

    /**
     * Rebuilds documents and docAuth from pushSignatureDocuments text, and a null or blank input
     * clears both. Each document receives this transaction and its index. A document whose
     * constructor throws IllegalArgumentException leaves a null slot, so the array length matches
     * the JSON array. A JSONException is only logged and stops the rebuild at that step.
     */
    private void documentsFromJson(final String pushSignatureJson) {
        try {
            if (T4Utils.isBlank(pushSignatureJson)) {
                this.documents = null;
                this.docAuth = null;
            } else {
                JSONObject sdJsonObject = new JSONObject(pushSignatureJson);
                if (!sdJsonObject.isNull("documents")) {
                    JSONArray documentsJsonArray = sdJsonObject.getJSONArray("documents");

                    this.documents = new T4PushSignatureDocument[documentsJsonArray.length()];
                    for (int i = 0; i < documentsJsonArray.length(); i++) {
                        try {
                            JSONObject jsonObject = documentsJsonArray.getJSONObject(i);
                            this.documents[i] = new T4PushSignatureDocument(jsonObject, this, i);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                } else {
                    this.documents = null;
                }

                if (!sdJsonObject.isNull("docAuth")) {
                    JSONObject jsonObject = sdJsonObject.getJSONObject("docAuth");
                    this.docAuth = new T4PushSignatureDocAuth(jsonObject);
                } else {
                    this.docAuth = null;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Completed means any stored status other than NEW or RETRY, for the given user, sorted by the
     * given fields and orders.
     */
    private static RealmResults<RPushAuthentication> findAllCompletedSortedInternal(String loggedUserId, String[] fieldNames, Sort[] sortOrder, Realm realm) {
        return realm.where(RPushAuthentication.class).not().in("status", new Integer[]{T4PushAuthStatus.NEW.toInt(), T4PushAuthStatus.RETRY.toInt()}).equalTo("userId", loggedUserId).sort(fieldNames, sortOrder).findAll();
    }

    /**
     * Pending means NEW or RETRY, the same two statuses that getPendingTransactions replaces on
     * each server refresh.
     */
    private static RealmResults<RPushAuthentication> findAllNewSortedInternal(String loggedUserId, String[] fieldNames, Sort[] sortOrder, Realm realm) {
        return realm.where(RPushAuthentication.class).in("status", new Integer[]{T4PushAuthStatus.NEW.toInt(), T4PushAuthStatus.RETRY.toInt()}).equalTo("userId", loggedUserId).sort(fieldNames, sortOrder).findAll();
    }

    /**
     * Returns null when no user is logged in; otherwise a possibly empty list of that user's
     * transactions with exactly this stored status, newest time first. Each item is checked for
     * expiry, which may turn a pending item into EXPIRED and save it. The returned statuses can
     * therefore differ from the one searched for.
     */
    public static ArrayList<T4PushAuthentication> findByStatus(T4PushAuthStatus status) {
        String loggedUser = T4Config.getLoggedUser();
        if (T4Utils.isBlank(loggedUser)) {
            // The logged user must be set
            return null;
        }

        ArrayList<T4PushAuthentication> transactionsList = new ArrayList<>();

        String[] fieldNames = new String[]{"time"};
        Sort[] sortOrder = new Sort[]{Sort.DESCENDING};

        Realm realm = T4ID.getRealm();
        RealmResults<RPushAuthentication> rPushAuthentications = findByStatusInternal(status, loggedUser, fieldNames, sortOrder, realm);
        if (rPushAuthentications != null && !rPushAuthentications.isEmpty()) {
            for (int rIndex = 0; rIndex < rPushAuthentications.size(); rIndex++) {
                RPushAuthentication rPushAuthentication = rPushAuthentications.get(rIndex);

                if (rPushAuthentication != null) {
                    T4PushAuthentication pushAuth = new T4PushAuthentication(rPushAuthentication);

                    // We have to check the status in case of expiration
                    pushAuth.checkAndUpdateExpiration();

                    transactionsList.add(pushAuth);
                }
            }
        }
        // The domain objects copy every row value in their constructor, so the list stays usable
        // after the Realm is released.
        T4ID.releaseRealm(realm);

        return transactionsList;
    }

    private static RealmResults<RPushAuthentication> findByStatusInternal(T4PushAuthStatus status, String loggedUserId, String[] fieldNames, Sort[] sortOrder, Realm realm) {
        return realm.where(RPushAuthentication.class).equalTo("status", status.toInt()).equalTo("userId", loggedUserId).sort(fieldNames, sortOrder).findAll();
    }

    /**
     * Matches on both transactionId and the logged user. Returns null when no user is logged in or
     * when no row matches. The found item is checked for expiry before it is returned.
     */
    public static T4PushAuthentication findByTransactionId(final String transactionId) {
        String loggedUser = T4Config.getLoggedUser();
        if (T4Utils.isBlank(loggedUser)) {
            // The logged user must be set
            return null;
        }

        Realm realm = T4ID.getRealm();
        RPushAuthentication rPushAuthentication = findInternal(transactionId, loggedUser, realm);

        if (rPushAuthentication == null) {
            // No transactions found!
            return null;
        }

        T4PushAuthentication pushAuth = new T4PushAuthentication(rPushAuthentication);

        // We have to check the status in case of expiration
        pushAuth.checkAndUpdateExpiration();

        T4ID.releaseRealm(realm);

        return pushAuth;
    }

    /**
     * ALL returns pending transactions (NEW or RETRY) first, then completed ones, each group
     * sorted by time then title, both descending. Returns null when no user is logged in, and an
     * empty list for an unmatched filter or when nothing is found. Every item is expiry-checked,
     * so a pending item may come back EXPIRED.
     */
    public static ArrayList<T4PushAuthentication> findByType(T4PushAuthSearchFilters filter) {
        String loggedUser = T4Config.getLoggedUser();
        if (T4Utils.isBlank(loggedUser)) {
            // The logged user must be set
            return null;
        }

        ArrayList<T4PushAuthentication> transactionsList = new ArrayList<>();

        String[] fieldNames = new String[]{"time", "title"}; // sorting firstly by server time and secondly by the title
        Sort[] sortOrder = new Sort[]{Sort.DESCENDING, Sort.DESCENDING};

        Realm realm = T4ID.getRealm();

        RealmResults<RPushAuthentication> rNewPATransactions = null;
        RealmResults<RPushAuthentication> rCompletedPATransactions = null;

        switch (filter) {
            case ALL:
                rNewPATransactions = findAllNewSortedInternal(loggedUser, fieldNames, sortOrder, realm);
                rCompletedPATransactions = findAllCompletedSortedInternal(loggedUser, fieldNames, sortOrder, realm);
                break;
            case PENDING:
                rNewPATransactions = findAllNewSortedInternal(loggedUser, fieldNames, sortOrder, realm);
                break;
            case COMPLETED:
                rCompletedPATransactions = findAllCompletedSortedInternal(loggedUser, fieldNames, sortOrder, realm);
                break;
            default:
                return transactionsList;
        }

        T4ID.releaseRealm(realm);

        if ((rNewPATransactions == null || rNewPATransactions.isEmpty()) && (rCompletedPATransactions == null || rCompletedPATransactions.isEmpty())) {
            // No transactions found!
            return transactionsList;
        }

        if (rNewPATransactions != null && !rNewPATransactions.isEmpty()) {
            for (int rIndex = 0; rIndex < rNewPATransactions.size(); rIndex++) {
                RPushAuthentication rPushAuthentication = rNewPATransactions.get(rIndex);
                T4PushAuthentication pushAuth = new T4PushAuthentication(rPushAuthentication);

                // We have to check the status in case of expiration
                pushAuth.checkAndUpdateExpiration();

                transactionsList.add(pushAuth);
            }
        }

        if (rCompletedPATransactions != null && !rCompletedPATransactions.isEmpty()) {
            for (RPushAuthentication rPushAuthentication : rCompletedPATransactions) {
                T4PushAuthentication pushAuth = new T4PushAuthentication(rPushAuthentication);

                // We have check the status in case of expiration
                pushAuth.checkAndUpdateExpiration();

                transactionsList.add(pushAuth);
            }
        }

        return transactionsList;
    }

    /**
     * This overload matches on transactionId alone, without the user, and is used only by delete.
     */
    private static RPushAuthentication findInternal(final String transactionId, Realm realm) {
        return realm.where(RPushAuthentication.class).equalTo("transactionId", transactionId).findFirst();
    }

    /**
     * Fetches pendingOOB, parses every element, then in one Realm transaction removes the local
     * NEW and RETRY rows whose userId equals new T4User().getUsername() and saves the parsed ones.
     * The stored pending set thus mirrors the server's. One malformed element aborts the whole
     * refresh with -103 before anything is written, and the list reaches the callback only after
     * the write succeeds.
     */
    public static void getPendingTransactions(final T4ResponseWithObjectCallback t4ResponseWithObjectCallback) {
        JSONObject param;
        try {
            param = T4Command.paramsWithSession(true);
        } catch (JSONException e) {
            t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()), null);
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "pendingOOB", param, null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(final T4Response t4Response) {
                try {
                    if (!t4Response.hasError()) {
                        final ArrayList<T4PushAuthentication> t4PushAuthenticationList = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(t4Response.getResponse());

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            T4PushAuthentication t4PushAuthentication = new T4PushAuthentication(jsonObject);

                            t4PushAuthenticationList.add(t4PushAuthentication);
                        }

                        T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // first remove all pendings in local DB
                                RealmResults<RPushAuthentication> rNewTransactions = realm.where(RPushAuthentication.class).in("status", new Integer[]{T4PushAuthStatus.NEW.toInt(), T4PushAuthStatus.RETRY.toInt()}).equalTo("userId", new T4User().getUsername()).findAll();

                                if (rNewTransactions.size() > 0) {
                                    rNewTransactions.deleteAllFromRealm();
                                }

                                for (T4PushAuthentication pa : t4PushAuthenticationList) {
                                    pa.saveToLocal(realm);
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                t4ResponseWithObjectCallback.onResponseReceived(t4Response, t4PushAuthenticationList);
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                t4ResponseWithObjectCallback.onResponseReceived(new T4Response(768, "Impossible to save Push Authentication in DB: " + error.getLocalizedMessage()), null);
                            }
                        });
                    } else {
                        t4ResponseWithObjectCallback.onResponseReceived(t4Response, null);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "getOOB request error: " + e.getMessage(), e);
                    t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-103, "getPendingTransactions error"), null);
                }
            }
        });
    }

    // Private method to download immediately a Secure PIN certificate, to save it in DB
    private static void getSecurePinCertificate(final String ctxNode, final T4ResponseWithObjectCallback t4ResponseWithObjectCallback) {
        // Requests the certificate for ctxNode and converts it with
        // getCertificateWithCorrectFormat. The bytes are stored Base64-encoded in
        // T4SecurePinCertificate under ctxNode, and only after that write are they handed to the
        // callback. Every failure path calls back with a null object, which completeResult and
        // completeResultInternal treat as having no certificate.
        try {
            JSONObject params = T4Command.paramsWithSession(false);
            if (params != null) {
                params.put("ctxNode", ctxNode);

                T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getSecurePinCertificate", params, new String[0], new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response t4Response) {
                        try {
                            if (!t4Response.hasError()) {
                                if (T4Utils.isNotBlank(t4Response.getResponse())) {
                                    JSONObject jsonObj = new JSONObject(t4Response.getResponse());

                                    if (!jsonObj.isNull("securePinCertificate")) {
                                        String base64CertPem = jsonObj.getString("securePinCertificate");

                                        final byte[] securePinCert = T4CryptoUtils.getCertificateWithCorrectFormat(base64CertPem, false);
                                        if (securePinCert != null) {
                                            T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    T4SecurePinCertificate.insertOrUpdate(ctxNode, Base64.encodeToString(securePinCert, Base64.NO_WRAP), realm);
                                                }
                                            }, new Realm.Transaction.OnSuccess() {
                                                @Override
                                                public void onSuccess() {
                                                    t4ResponseWithObjectCallback.onResponseReceived(t4Response, securePinCert);
                                                }
                                            }, new Realm.Transaction.OnError() {
                                                @Override
                                                public void onError(Throwable error) {
                                                    t4ResponseWithObjectCallback.onResponseReceived(new T4Response(768, "Error saving cert to local DB: " + error.getLocalizedMessage()), null);
                                                }
                                            });
                                        } else {
                                            Log.e(TAG, "Error malformed certificate");
                                            t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-51, "Error malformed certificate"), null);
                                        }
                                    } else {
                                        Log.e(TAG, "No SecurePin Certificate");
                                        t4ResponseWithObjectCallback.onResponseReceived(t4Response, null);
                                    }
                                } else {
                                    t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-103, "Missing 'securePinCertificate'"), null);
                                }
                            } else {
                                t4ResponseWithObjectCallback.onResponseReceived(t4Response, null);
                            }
                        } catch (JSONException e2) {
                            Log.e(TAG, e2.getMessage(), e2);
                            t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-43, e2.getMessage()), null);
                        }
                    }
                });
            } else {
                t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-43, e.getMessage()), null);
        }
    }

    /**
     * Fetches one transaction by id through getOOB, parses it, and inserts or updates its row for
     * the logged user. It is returned only after the write succeeds. Parse failures, including a
     * missing transactionId, are reported as -103 with a null object.
     */
    public static void getTransaction(final String id, final T4ResponseWithObjectCallback t4ResponseWithObjectCallback) {

        JSONObject param;
        try {
            param = T4Command.paramsWithSession(true);
            if (param == null) {
                t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }
            param.put("id", id);
        } catch (JSONException e) {
            Log.e(TAG, "getTransaction request creation error: " + e.getMessage(), e);
            t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-103, "getTransaction error"), null);
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getOOB", param, null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response t4Response) {
                try {
                    if (!t4Response.hasError()) {
                        JSONObject jsonObject = new JSONObject(t4Response.getResponse());
                        final T4PushAuthentication t4PushAuthentication = new T4PushAuthentication(jsonObject);

                        T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                t4PushAuthentication.saveToLocal(realm);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                t4ResponseWithObjectCallback.onResponseReceived(t4Response, t4PushAuthentication);
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable error) {
                                t4ResponseWithObjectCallback.onResponseReceived(new T4Response(768, "Impossible to save Push Authentication in DB: " + error.getLocalizedMessage()), null);
                            }
                        });
                    } else {
                        Log.e(TAG, "getTransaction request error: " + t4Response.getErrorMessage());
                        t4ResponseWithObjectCallback.onResponseReceived(t4Response, null);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "getTransaction request error: " + e.getMessage(), e);
                    t4ResponseWithObjectCallback.onResponseReceived(new T4Response(-103, "getTransaction error"), null);
                }
            }
        });
    }


    /**
     * Replaces mListCredentials with a new list sized to the array. The list is assigned before
     * the loop, so a JSONException part-way leaves only the elements parsed so far.
     */
    private void parseCredentials(final JSONArray credentialsArray) throws JSONException {
        mListCredentials = new ArrayList<>(credentialsArray.length());

        for (int i = 0; i < credentialsArray.length(); i++) {
            JSONObject jsonObject = credentialsArray.getJSONObject(i);
            mListCredentials.add(new T4Credential(jsonObject));
        }
    }

    /**
     * Internal method to parse Credentials from Wizard parameters in JSONArray
     * @param wizardParams Wizard parameters in JSONArray
     */
    private void parseWizardParams(final String wizardParams) {
        try {
            // Only the first element tagged "credentials" is used. Its credentialDetails array is
            // kept as text in jsonCredentials for storage and parsed into mListCredentials. On any
            // JSONException jsonCredentials is cleared, but mListCredentials keeps whatever had
            // been built.
            JSONArray wizardParamsJSON = new JSONArray(wizardParams);
            boolean found = false;
            for (int i = 0; i < wizardParamsJSON.length() && !found; i++) {
                JSONObject obj = wizardParamsJSON.getJSONObject(i);
                if (obj.has("tag") && obj.getString("tag").equals("credentials")) {
                    found = true;

                    JSONArray credentialDetailsJSON = obj.getJSONArray("credentialDetails");
                    if (credentialDetailsJSON == null) {
                        return;
                    }

                    jsonCredentials = credentialDetailsJSON.toString();

                    parseCredentials(credentialDetailsJSON);
                }
            }
        } catch (JSONException e) {
            jsonCredentials = null;
            Log.e(TAG, "Error parsing credentials: " + e.getLocalizedMessage());
        }
    }

    /**
     * Java serialization hook. The transient credential list is not serialized, so it is rebuilt
     * from jsonCredentials once the default fields are restored. A JSON error here is thrown to
     * the deserializing caller.
     */
    private void readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException, JSONException {
        inputStream.defaultReadObject();

        // At this point all the object fields are initialized
        if (jsonCredentials != null) {
            parseCredentials(new JSONArray(jsonCredentials));
        }
    }

    /**
     * Upserts on transactionId plus userId: a missing row is created with those two keys, and
     * every other column is then overwritten from this object. It must run inside a Realm write
     * transaction, as each caller shown arranges. Enum fields are stored with toInt(), so they
     * must be non-null here, and a null expiryDate is stored as 0.
     */
    private void saveToLocal(Realm realm) {
        RPushAuthentication rPushAuthentication = findInternal(transactionId, userId, realm);
        if (rPushAuthentication == null) {
            rPushAuthentication = realm.createObject(RPushAuthentication.class);

            rPushAuthentication.setTransactionId(transactionId);
            rPushAuthentication.setUserId(userId);
        }

        rPushAuthentication.setStatus(status.toInt());
        rPushAuthentication.setOtpId(otpId);
        rPushAuthentication.setOtpProvider(otpProvider);
        rPushAuthentication.setUniqueTokenIdentifier(uniqueTokenIdentifier);
        rPushAuthentication.setTitle(title);
        rPushAuthentication.setSender(sender);
        rPushAuthentication.setContentType(contentType);
        rPushAuthentication.setContent(content);
        rPushAuthentication.setXmlStyleSheet(xmlStyleSheet);
        rPushAuthentication.setDigest(digest);
        rPushAuthentication.setParam(param);
        rPushAuthentication.setService(service);
        rPushAuthentication.setCtxNode(ctxNode);
        rPushAuthentication.setTime(time);
        rPushAuthentication.setHideHeader(hideHeader);

        if (expiryDate != null) {
            rPushAuthentication.setExpiryDate(expiryDate);
        } else {
            rPushAuthentication.setExpiryDate(0L);
        }

        rPushAuthentication.setAuthType(authType.toInt());
        rPushAuthentication.setOpType(opType.toInt());
        rPushAuthentication.setTokenType(tokenType.toInt());
        rPushAuthentication.setBase64(base64);
        rPushAuthentication.setPushSignatureInfo(pushSignatureInfo);
        rPushAuthentication.setPushSignatureResponse(pushSignatureResponse);

        rPushAuthentication.setTokenSelect(tokenSelect.toInt());
        rPushAuthentication.setCredAuthMode(credAuthMode.toInt());
        rPushAuthentication.setSelectConfirm(selectConfirm.toInt());
        rPushAuthentication.setCredentials(jsonCredentials);

        rPushAuthentication.setFailureCode(failureCode.toInt());
        rPushAuthentication.setFailureMessage(failureMessage);

        rPushAuthentication.setRejectionReasonCode(rejectionReasonCode.toInt());
        rPushAuthentication.setRejectionReason(rejectionReason);
    }

    private static RPushAuthentication findInternal(final String transactionId, String loggedUserId, Realm realm) {
        return realm.where(RPushAuthentication.class).equalTo("transactionId", transactionId).equalTo("userId", loggedUserId).findFirst();
    }

    public T4PushAuthType getAuthType() {
        return this.authType;
    }

    public Boolean getBase64() {
        return base64;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public T4CredentialProtection getCredAuthMode() {
        return credAuthMode;
    }

    /**
     * Null until wizard parameters or stored credentials have been parsed, or after
     * deserialization without jsonCredentials.
     */
    public List<T4Credential> getCredentials() {
        return mListCredentials;
    }

    public String getCtxNode() {
        return ctxNode;
    }

    public String getDigest() {
        return digest;
    }

    public T4PushSignatureDocAuth getDocAuth() {
        return docAuth;
    }

    public T4PushSignatureDocument[] getDocuments() {
        return documents;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public T4PAFailureCode getFailureCode() {
        return failureCode;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public Boolean getHideHeader() {
        return hideHeader;
    }

    public T4PushAuthOpType getOpType() {
        return opType;
    }

    public String getOtpId() {
        return otpId;
    }

    public String getOtpProvider() {
        return otpProvider;
    }

    public String getParam() {
        return param;
    }

    public String getPushSignatureInfo() {
        return pushSignatureInfo;
    }

    public String getPushSignatureResponse() {
        return pushSignatureResponse;
    }

    @SuppressWarnings("unused")
    public String getRejectionReason() {
        return rejectionReason;
    }

    @SuppressWarnings("unused")
    public T4RejectionReason getRejectionReasonCode() {
        return rejectionReasonCode;
    }

    public T4PushAuthTokenConfirm getSelectConfirm() {
        return selectConfirm;
    }

    /**
     * Returns only what setSelectedCredential set on this instance. It is never read from storage.
     */
    public T4Credential getSelectedCredential() {
        return mSelectedCredential;
    }

    public String getSender() {
        return sender;
    }

    public String getService() {
        return service;
    }

    /**
     * Unlike the raw field, this may switch a pending, overdue transaction to EXPIRED and write
     * that to Realm as a side effect.
     */
    public T4PushAuthStatus getStatus() {
        // We have check the status in case of expiration
        return checkAndUpdateExpiration();
    }

    public Long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public T4PushAuthTokenSelect getTokenSelect() {
        return tokenSelect;
    }

    public T4PushAuthTokenType getTokenType() {
        return tokenType;
    }

    /**
     * ANY_TOKEN returns every token. Otherwise a specific id (uniqueTokenIdentifier, or otpId with
     * otpProvider) yields that token or an empty list. Without an id, tokens are filtered by
     * ctxNode and service, and tokens of the T4_PROVIDER_GOOGLE provider type or not TOKEN_ACTIVE
     * are dropped. Example: with ctxNode "A" and no service, an active token with ctxNode "B" is
     * dropped, one with a null ctxNode is kept.
     */
    public List<T4Token> getTokensAvailableForSign() {
        if (tokenSelect == T4PushAuthTokenSelect.ANY_TOKEN) {
            return T4Token.findAll();
        } else {
            ArrayList<T4Token> tokensAvailable = new ArrayList<>();

            if (uniqueTokenIdentifier != null || (otpId != null && otpProvider != null)) {
                T4TokenId idToFind = new T4TokenId(otpId, otpProvider, uniqueTokenIdentifier);

                // find the intended token for the signature
                T4Token token = T4Token.find(idToFind);
                if (token != null) {
                    tokensAvailable.add(token);
                }
            } else {
                // no specific token requested: filter all the tokens
                ArrayList<T4Token> fTokens = new ArrayList<>(T4Token.findAll());
                // With neither service nor ctxNode set, every token is returned unfiltered,
                // including inactive ones and those of the T4_PROVIDER_GOOGLE provider type.
                if (service != null || ctxNode != null) {
                    for (T4Token token : fTokens) {
                        boolean toAdd = true;
                        // A token without its own ctxNode passes this test. Only a differing
                        // non-null ctxNode excludes it.
                        if (ctxNode != null && token.getCtxNode() != null && !token.getCtxNode().equals(ctxNode)) {
                            toAdd = false;
                        }
                        if (service != null && !token.getServiceName().equals(service)) {
                            toAdd = false;
                        }

                        // Don't use Google Authenticator tokens for Push Authentication
                        if (token.getProviderType() == T4TokenProviderType.T4_PROVIDER_GOOGLE) {
                            toAdd = false;
                        }

                        // Don't use inactive tokens for Push Authentication
                        if (token.getStatus() != T4TokenStatus.TOKEN_ACTIVE) {
                            toAdd = false;
                        }

                        if (toAdd) {
                            tokensAvailable.add(token);
                        }
                    }
                } else {
                    tokensAvailable = fTokens;
                }
            }

            return tokensAvailable;
        }
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUniqueTokenIdentifier() {
        return uniqueTokenIdentifier;
    }

    public String getUserId() {
        return userId;
    }

    public String getWizOtp() {
        return wizOtp;
    }

    public String getWizPin() {
        return wizPin;
    }

    public String getXmlStyleSheet() {
        return xmlStyleSheet;
    }

    /**
     * Reads the raw field, so unlike getStatus it performs no expiry check. Only CANCELED, DENIED,
     * ACCEPTED and EXPIRED count as conclusive.
     */
    public boolean isConclusiveStatus() {
        return status == T4PushAuthStatus.CANCELED || status == T4PushAuthStatus.DENIED || status == T4PushAuthStatus.ACCEPTED || status == T4PushAuthStatus.EXPIRED;
    }

    public void setAuthType(T4PushAuthType authType) {
        this.authType = authType;
    }

    public void setBase64(Boolean base64) {
        this.base64 = base64;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCtxNode(String ctxNode) {
        this.ctxNode = ctxNode;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public void setDocAuth(T4PushSignatureDocAuth docAuth) {
        this.docAuth = docAuth;
    }

    public void setDocuments(T4PushSignatureDocument[] documents) {
        this.documents = documents;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setHideHeader(Boolean hideHeader) {
        this.hideHeader = hideHeader;
    }

    public void setOpType(T4PushAuthOpType opType) {
        this.opType = opType;
    }

    public void setOtpId(String otpId) {
        this.otpId = otpId;
    }

    public void setOtpProvider(String otpProvider) {
        this.otpProvider = otpProvider;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setPushSignatureInfo(String pushSignatureInfo) {
        this.pushSignatureInfo = pushSignatureInfo;
    }

    public void setPushSignatureResponse(String pushSignatureResponse) {
        this.pushSignatureResponse = pushSignatureResponse;
    }

    public void setRejectionReason(String rejectionReason) {
        this.rejectionReason = rejectionReason;
    }

    /**
     * Same as the seven-argument overload with antifraudEnabled false, so no anti-fraud data is
     * requested from the token.
     */
    public void setResult(final T4TokenId signingTokenId, final String pin, boolean approved, JSONArray result, Activity parentActivity, final T4ResponseCallback t4ResponseCallback) {
        this.setResult(signingTokenId, pin, approved, result, false, parentActivity, t4ResponseCallback);
    }

    public void setSelectConfirm(T4PushAuthTokenConfirm selectConfirm) {
        this.selectConfirm = selectConfirm;
    }

    /**
     * The credential must be non-null because its protection is read at once. That protection
     * replaces credAuthMode, which then controls whether the plain PIN and the IMPLICIT field list
     * are used on submission.
     */
    public void setSelectedCredential(T4Credential credential) {
        mSelectedCredential = credential;
        // change also the CredAuthMode
        credAuthMode = mSelectedCredential.getProtection();
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * The in-memory status changes at once, and the whole object is saved asynchronously with no
     * completion callback. A find issued right after may still read the previous row.
     */
    public void setStatus(T4PushAuthStatus status) {
        this.status = status;

        T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                saveToLocal(realm);
            }
        });
    }

    public void setStyleSheet(String xmlStyleSheet) {
        this.xmlStyleSheet = xmlStyleSheet;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTokenSelect(T4PushAuthTokenSelect tokenSelect) {
        this.tokenSelect = tokenSelect;
    }

    public void setTokenType(T4PushAuthTokenType tokenType) {
        this.tokenType = tokenType;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUniqueTokenIdentifier(String uniqueTokenIdentifier) {
        this.uniqueTokenIdentifier = uniqueTokenIdentifier;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWizOtp(String wizOtp) {
        this.wizOtp = wizOtp;
    }

    public void setWizPin(String wizPin) {
        this.wizPin = wizPin;
    }

    /**
     * Refreshes status and failure fields from getOOBStatus, mapping the status and promoting it
     * to RETRY as the JSON constructor does. A transaction that was NEW locally and is now
     * CANCELED is deleted from Realm instead of saved. The server response reaches the caller only
     * after that write completes.
     */
    public void updateStatus(final T4ResponseCallback t4ResponseCallback) {
        // Captured before the request because the callback overwrites status, and the
        // delete-or-save choice needs the value from before the refresh.
        final T4PushAuthStatus previousStatus = this.status;
        JSONObject params;
        try {
            params = T4Command.paramsWithSession(true);
            params.put("id", transactionId);
        } catch (JSONException e) {
            t4ResponseCallback.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getOOBStatus", params, null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(final T4Response t4Response) {
                try {
                    if (!t4Response.hasError()) {
                        JSONObject jsonObject = new JSONObject(t4Response.getResponse());

                        // Uses has, not isNull, so a "status" key holding JSON null makes getInt
                        // throw, and the catch below reports it as -103.
                        if (jsonObject.has("status")) {
                            final int newStatusCode = jsonObject.getInt("status");
                            status = T4PushAuthStatus.fromResponseStatus(newStatusCode);

                            if (jsonObject.has("trxErrorCode")) {
                                failureCode = T4PAFailureCode.fromInt(jsonObject.getInt("trxErrorCode"));
                            } else {
                                failureCode = T4PAFailureCode.None;
                            }

                            if (failureCode != T4PAFailureCode.None && status == T4PushAuthStatus.NEW) {
                                status = T4PushAuthStatus.RETRY;
                            }

                            if (jsonObject.has("trxErrorMessage")) {
                                failureMessage = jsonObject.getString("trxErrorMessage");
                            } else {
                                failureMessage = null;
                            }

                            T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    if (previousStatus == T4PushAuthStatus.NEW && status == T4PushAuthStatus.CANCELED) {
                                        delete(transactionId, realm);
                                    } else {
                                        saveToLocal(realm);
                                    }
                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    t4ResponseCallback.onResponseReceived(t4Response);
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {
                                    t4ResponseCallback.onResponseReceived(new T4Response(768, "Failed to save transaction to DB: " + error.getLocalizedMessage()));
                                }
                            });
                        } else {
                            t4ResponseCallback.onResponseReceived(new T4Response(-103, "missing [status]"));
                        }
                    } else {
                        Log.e(TAG, "getOOBStatus error: " + t4Response.getErrorMessage());
                        t4ResponseCallback.onResponseReceived(t4Response);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Log.e(TAG, "getOOBStatus error: " + e.getMessage(), e);
                    t4ResponseCallback.onResponseReceived(new T4Response(-103, "getOOBStatus error"));
                }
            }
        });
    }

    /**
     * Public entry that lets the caller choose anti-fraud data. It always passes deletePending
     * false; only deleteTransaction submits with deletion.
     */
    public void setResult(final T4TokenId signingTokenId, final String pin, final boolean approved, final JSONArray result, final boolean antifraudEnabled, Activity parentActivity, final T4ResponseCallback t4ResponseCallback) {
        this.setResult(signingTokenId, pin, approved, result, false, antifraudEnabled, parentActivity, t4ResponseCallback);
    }

    /**
     * Core of every submission. When approving without a wizard OTP and authType is not NO_AUTH,
     * it builds the OCRA challenge, unlocks the signing token, resynchronizes the token if
     * flagged, generates the OTP and hands over to completeResult. Otherwise it calls
     * completeResult directly with no token and no OTP.
     */
    private void setResult(final T4TokenId signingTokenId, final String pin, final boolean approved, final JSONArray result, final boolean deletePending, final boolean includeAntiFraudData, final Activity parentActivity, final T4ResponseCallback t4ResponseCallback) {
        // Reset here so each new submission allows one certificate re-download after error -3002
        // in completeResultInternal.
        retryDownload = 0;
        if (approved && T4Utils.isBlank(wizOtp) && authType != T4PushAuthType.NO_AUTH) {
            boolean digestHere = digest != null;
            boolean xmlStylePresent = xmlStyleSheet != null;
            int resultLength = (result == null) ? 0 : result.length();
            // Room for every result plus two leading slots (content and stylesheet, or the decoded
            // digest); unused slots stay null. Example: COMPLETE_OCRA with two results, content
            // and a stylesheet fills slots 0 to 3. Without a stylesheet the results go into slots
            // 1 and 2, and slot 3 stays null.
            byte[][] dataToHash = new byte[resultLength + 2][];
            String digestOrChallenge = null;
            try {
                switch (authType) {
                    // BASIC has no challenge: digestOrChallenge stays null, and later a plain
                    // verified OTP is generated instead of a challenge OTP.
                    case BASIC:
                        break;
                    // A server digest is used as the challenge unchanged. Otherwise content and
                    // the optional stylesheet are hashed, and results are not part of this
                    // challenge.
                    case CONTENT_OCRA:
                        if (digestHere) {
                            digestOrChallenge = digest;
                        } else {
                            dataToHash[0] = content.getBytes();
                            if (xmlStylePresent) {
                                dataToHash[1] = xmlStyleSheet.getBytes();
                            }
                        }

                        break;
                    // Results fill the slots from index 0, and an empty or null result array is
                    // rejected with -103 before any token work.
                    case RESULT_OCRA:
                        if (resultLength > 0) {
                            for (int i = 0; i < resultLength; i++) {
                                dataToHash[i] = result.getString(i).getBytes();
                            }
                        } else {
                            t4ResponseCallback.onResponseReceived(new T4Response(-103, "setResult error"));
                            return;
                        }
                        break;
                    // With a digest and no results, the digest itself is the challenge; with
                    // results, the Base64-decoded digest is hashed first, then each result.
                    // Without a digest the order is content, optional stylesheet, then the
                    // results.
                    case COMPLETE_OCRA: {
                        int offset = 1;
                        if (digestHere) {
                            if (resultLength == 0) {
                                digestOrChallenge = digest;
                            } else {
                                // the digest is hashed together with the results
                                dataToHash[0] = Base64.decode(digest, Base64.NO_WRAP);
                                for (int i = 0; i < resultLength; i++) {
                                    dataToHash[i + 1] = result.getString(i).getBytes();
                                }
                            }
                        } else {
                            dataToHash[0] = content.getBytes();

                            if (xmlStylePresent) {
                                dataToHash[1] = xmlStyleSheet.getBytes();
                                offset = 2;
                            }

                            for (int i = 0; i < resultLength; i++) {
                                dataToHash[i + offset] = result.getString(i).getBytes();
                            }
                        }
                        break;
                    }
                    default:
                        t4ResponseCallback.onResponseReceived(new T4Response(-103, "setResult error"));
                        return;
                }
            } catch (JSONException e) {
                t4ResponseCallback.onResponseReceived(new T4Response(-102, e.getLocalizedMessage()));
                return;
            }

            // Each type except BASIC that did not take a digest directly gets, as its challenge,
            // the Base64 (no wrap) SHA-256 multi-hash of the collected slots.
            if (digestOrChallenge == null && authType != T4PushAuthType.BASIC) {
                // hash all the above elements (if comes from a digest, it needs to be decoded)
                byte[] hashValue = T4CryptoUtils.sha256MultiHash(dataToHash);
                digestOrChallenge = Base64.encodeToString(hashValue, Base64.NO_WRAP);
            }

            // An approval that needs a token OTP but names no signing token is rejected with -103,
            // and a named token that cannot be found gives -108.
            if (signingTokenId != null) {
                final String finalDigestOrChallenge = digestOrChallenge;
                T4Token signingToken = T4Token.find(signingTokenId);
                if (signingToken != null) {
                    // An explicit pin takes precedence. Without one, the cached PIN is used only
                    // for numeric or alphanumeric protection; other protections reach
                    // verifyProtection with a null credential.
                    String credential = pin;

                    if (credential == null) {
                        T4ProtectionType tokenProtection = signingToken.getProtection();
                        if (tokenProtection == T4ProtectionType.T4_PROTECTION_NUMERIC || tokenProtection == T4ProtectionType.T4_PROTECTION_ALPHANUMERIC) {
                            credential = signingToken.getCachedPin();
                        }
                    }

                    signingToken.verifyProtection(credential, false, 0, parentActivity, new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response t4Response) {
                            if (!t4Response.hasError()) {
                                // The token is looked up again after verification rather than
                                // reusing signingToken, and that fresh copy drives the sync check
                                // and OTP generation.
                                final T4Token signingTokenUpdated = T4Token.find(signingTokenId);

                                // Tokens flagged isRequiredShareOnBackend are synchronized first:
                                // two verified OTPs and the device time go to synchToken. The flag
                                // is cleared and saved only on success, and the push OTP is
                                // generated after that. A synch failure is passed to the caller,
                                // and nothing is submitted.
                                if (signingTokenUpdated.isRequiredShareOnBackend()) {
                                    T4Otp[] otps = signingTokenUpdated.generateVerifiedSyncOtps(false, false);

                                    try {
                                        JSONObject params = T4Command.paramsWithSession(true);
                                        if (params != null) {
                                            // Device time is sent in whole seconds as text.
                                            // Example: currentTimeMillis 1,234,567 gives "1234".
                                            long deviceTime = System.currentTimeMillis() / 1000;
                                            params.put("deviceTime", Long.toString(deviceTime));
                                            params.put("otp", otps[0].getOtpValue());
                                            params.put("otpNext", otps[1].getOtpValue());

                                            params = signingTokenUpdated.addTokenIdToParams(true, params);
                                            if (params != null) {
                                                T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "synchToken", params, null, new T4ResponseCallback() {
                                                    @Override
                                                    public void onResponseReceived(T4Response t4Response) {
                                                        if (!t4Response.hasError()) {
                                                            T4Token signingTokenUpdated2 = T4Token.find(signingTokenId);
                                                            signingTokenUpdated2.setRequiredShareOnBackend(false);
                                                            signingTokenUpdated2.save();

                                                            T4Otp push_otp = null;
                                                            if (finalDigestOrChallenge == null) {
                                                                if (authType == T4PushAuthType.BASIC) {
                                                                    push_otp = signingTokenUpdated2.generateVerifiedOtp(true, includeAntiFraudData);
                                                                } else {
                                                                    t4ResponseCallback.onResponseReceived(new T4Response(-103, "setResult error"));
                                                                }
                                                            } else {
                                                                push_otp = signingTokenUpdated2.generateVerifiedOtpChallenge(finalDigestOrChallenge, true, includeAntiFraudData);
                                                            }

                                                            completeResult(signingTokenUpdated2, true, result, deletePending, push_otp, includeAntiFraudData, t4ResponseCallback);
                                                        } else {
                                                            Log.e(TAG, "error: " + t4Response.getErrorMessage());
                                                            t4ResponseCallback.onResponseReceived(t4Response);
                                                        }
                                                    }
                                                });
                                            } else {
                                                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                                            }

                                        } else {
                                            t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                        t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                                    }
                                } else {
                                    // BASIC generates a plain verified OTP; every other type
                                    // generates an OTP over finalDigestOrChallenge. Both pass
                                    // includeAntiFraudData so the OTP can carry anti-fraud data.
                                    T4Otp push_otp = null;
                                    if (finalDigestOrChallenge == null) {
                                        if (authType == T4PushAuthType.BASIC) {
                                            push_otp = signingTokenUpdated.generateVerifiedOtp(true, includeAntiFraudData);
                                        } else {
                                            t4ResponseCallback.onResponseReceived(new T4Response(-103, "setResult error"));
                                        }
                                    } else {
                                        push_otp = signingTokenUpdated.generateVerifiedOtpChallenge(finalDigestOrChallenge, true, includeAntiFraudData);
                                    }

                                    completeResult(signingTokenUpdated, true, result, deletePending, push_otp, includeAntiFraudData, t4ResponseCallback);
                                }
                            } else {
                                t4ResponseCallback.onResponseReceived(t4Response);
                            }
                        }
                    });
                } else {
                    t4ResponseCallback.onResponseReceived(new T4Response(-108, "Token not found"));
                }
            } else {
                t4ResponseCallback.onResponseReceived(new T4Response(-103, "setResult error"));
            }
        } else {
            // Covers denials, deletions, NO_AUTH and wizard-OTP submissions. With a null token and
            // a null OTP, no tokenId is added and the OTP sent is wizOtp, if any.
            completeResult(null, approved, result, deletePending, null, includeAntiFraudData, t4ResponseCallback);
        }
    }

    /**
     * Method to delete explicitly a transaction
     *
     * @param transactionId       id of the transaction
     * @param parentActivity      normally an activity for credential requests
     * @param t4ResponseCallback  the callback of the called Api
     */
    public static void deleteTransaction(final String transactionId, Activity parentActivity, final T4ResponseCallback t4ResponseCallback) {
        try {
            // A transaction that still needs submission is first denied on the server with the
            // deletion and anti-fraud flags set. The local row is removed only when that succeeds
            // or returns -4102. Any other transaction is removed locally without a server call.
            // When no transaction is found, whether from an unknown id or no logged user, -23 is
            // reported with the id in the response body.
            final T4PushAuthentication t4PushAuthentication = findByTransactionId(transactionId);
            if (t4PushAuthentication == null) {
                T4Response t4Response = new T4Response(-23, "Transaction not found");
                JSONObject json = new JSONObject();
                json.put("transactionId", transactionId);
                t4Response.setResponse(json.toString());
                t4ResponseCallback.onResponseReceived(t4Response);
            } else {
                // getStatus runs the expiry check first, so the choice between server denial and
                // local-only deletion is made on the updated status.
                if (t4PushAuthentication.getStatus().requiresSubmit()) {
                    t4PushAuthentication.setResult(null, null, false, null, true, true, parentActivity, new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response t4Response) {
                            if (!t4Response.hasError() || t4Response.getErrorCode() == -4102) {
                                T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        delete(transactionId, realm);
                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        t4ResponseCallback.onResponseReceived(new T4Response(0));
                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        t4ResponseCallback.onResponseReceived(new T4Response(768, "Failed delete of transaction " + transactionId + " Error: " + error.getLocalizedMessage()));
                                    }
                                });
                            } else {
                                t4ResponseCallback.onResponseReceived(t4Response);
                            }
                        }
                    });
                } else {
                    // Delete transaction in Realm
                    T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            delete(transactionId, realm);
                        }
                    }, new Realm.Transaction.OnSuccess() {
                        @Override
                        public void onSuccess() {
                            t4ResponseCallback.onResponseReceived(new T4Response(0));
                        }
                    }, new Realm.Transaction.OnError() {
                        @Override
                        public void onError(Throwable error) {
                            t4ResponseCallback.onResponseReceived(new T4Response(768, "Failed delete of transaction " + transactionId + " Error: " + error.getLocalizedMessage()));
                        }
                    });
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            t4ResponseCallback.onResponseReceived(new T4Response(-43, e.getMessage()));
        }
    }

    /**
     * Removes the first row with this transactionId, whatever its user. It must run inside a Realm
     * write transaction, and a missing row is ignored.
     */
    private static void delete(String transactionId, Realm realm) {
        RPushAuthentication rPushAuthentication = findInternal(transactionId, realm);
        if (rPushAuthentication != null) {
            rPushAuthentication.deleteFromRealm();
        }
    }
}
