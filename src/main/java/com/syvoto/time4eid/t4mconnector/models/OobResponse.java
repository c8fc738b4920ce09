/*
 * Parses out-of-band transaction messages from the getOOB reply into OobTransaction records, saves
 * each one through OobTransactionDao into the given Realm, and collects them in this response's
 * list. fromJSONArray feeds each array element to fromJSON on the same instance, so the list grows
 * with every success. A parse failure returns a separate error response instead of this one.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import com.syvoto.time4eid.core.dao.OobTransactionDao;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.Realm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the class that is contained in the response of the getOOB functionality.
 */
public class OobResponse extends T4MResponse implements Serializable {

    /**
     * Key names: digest, contentType, content and base64 are read inside data; title, sender,
     * tokenSelect, selectConfirm, time and hide are read inside header; the rest are top-level.
     */
    private static final String TAG = OobResponse.class.getCanonicalName();
    private static final String JSON_KEY_DIGEST = "digest";
    private static final String JSON_KEY_PARAM = "param";
    private static final String JSON_KEY_EXPIRYDATE = "expiryDate";
    private static final String JSON_KEY_TRANSACTION_ID = "transactionId";
    private static final String JSON_KEY_OTP_ID = "otpId";
    private static final String JSON_KEY_OTP_PROVIDER = "otpProvider";
    private static final String JSON_KEY_AUTH_TYPE = "authType";
    private static final String JSON_KEY_UNIQUE_TOKEN_IDENTIFIER = "uniqueTokenId";
    private static final String JSON_KEY_SERVICE = "service";
    private static final String JSON_KEY_HEADER = "header";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_SENDER = "sender";
    private static final String JSON_KEY_TOKEN_SELECT = "tokenSelect";
    private static final String JSON_KEY_SELECT_CONFIRM = "selectConfirm";
    private static final String JSON_KEY_TIME = "time";
    private static final String JSON_KEY_HIDE = "hide";
    private static final String JSON_KEY_DATA = "data";
    private static final String JSON_KEY_CONTENT_TYPE = "contentType";
    private static final String JSON_KEY_CONTENT = "content";
    private static final String JSON_KEY_BASE64 = "base64";
    private static final String JSON_KEY_TOKEN_TYPE = "tokenType";
    private static final String JSON_KEY_CTX_NODE = "ctxNode";

    /**
     * Filled by fromJSON, one entry for each transaction that was parsed and saved through this
     * instance.
     */
    private List<OobTransaction> oobTransactionList = new ArrayList<>();

    public OobResponse() {
        super();
    }

    public OobResponse(Integer errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public OobResponse(Integer errorCode) {
        super(errorCode);
    }

    /**
     * Builds one transaction tagged with userId. Every field is read only when its key exists and
     * is not JSON null. Otherwise strings, time and expiryDate become null, tokenSelect,
     * selectConfirm and tokenType become 0, hide and base64 become false, and authType becomes 3.
     * A blank or missing transactionId, or a wrongly typed value, returns a new error response
     * with code -102 and leaves this object and the database untouched.
     */
    public OobResponse fromJSON(JSONObject jsonObject, String userId, Realm realm) {

        jsonObject.toString();

        OobTransaction oobTransaction = new OobTransaction();
        oobTransaction.setUserId(userId);
        try {

            String transactionId;
            transactionId = jsonObject.has(JSON_KEY_TRANSACTION_ID) && !jsonObject.isNull(JSON_KEY_TRANSACTION_ID) ? jsonObject.getString(JSON_KEY_TRANSACTION_ID) : null;
            if (T4Utils.isBlank(transactionId)) {
                return new OobResponse(-102, "getOOB: transactionId missing.");
            } else {
                oobTransaction.setTransactionId(transactionId);
            }
            oobTransaction.setOtpProvider(jsonObject.has(JSON_KEY_OTP_PROVIDER) && !jsonObject.isNull(JSON_KEY_OTP_PROVIDER) ? jsonObject.getString(JSON_KEY_OTP_PROVIDER) : null);
            oobTransaction.setOtpId(jsonObject.has(JSON_KEY_OTP_ID) && !jsonObject.isNull(JSON_KEY_OTP_ID) ? jsonObject.getString(JSON_KEY_OTP_ID) : null);
            oobTransaction.setUniqueTokenIdentifier(jsonObject.has(JSON_KEY_UNIQUE_TOKEN_IDENTIFIER) && !jsonObject.isNull(JSON_KEY_UNIQUE_TOKEN_IDENTIFIER) ? jsonObject.getString(JSON_KEY_UNIQUE_TOKEN_IDENTIFIER) : null);
            oobTransaction.setService(jsonObject.has(JSON_KEY_SERVICE) && !jsonObject.isNull(JSON_KEY_SERVICE) ? jsonObject.getString(JSON_KEY_SERVICE) : null);
            // header and data are optional sub-objects. When one is absent, none of its setters is
            // called, so those fields keep whatever OobTransaction starts with.
            JSONObject header = jsonObject.has(JSON_KEY_HEADER) && !jsonObject.isNull(JSON_KEY_HEADER) ? jsonObject.getJSONObject(JSON_KEY_HEADER) : null;
            if (header != null) {
                oobTransaction.setTitle(header.has(JSON_KEY_TITLE) && !header.isNull(JSON_KEY_TITLE) ? header.getString(JSON_KEY_TITLE) : null);
                oobTransaction.setSender(header.has(JSON_KEY_SENDER) && !header.isNull(JSON_KEY_SENDER) ? header.getString(JSON_KEY_SENDER) : null);
                oobTransaction.setTokenSelect(header.has(JSON_KEY_TOKEN_SELECT) && !header.isNull(JSON_KEY_TOKEN_SELECT) ? header.getInt(JSON_KEY_TOKEN_SELECT) : 0);
                oobTransaction.setSelectConfirm(header.has(JSON_KEY_SELECT_CONFIRM) && !header.isNull(JSON_KEY_SELECT_CONFIRM) ? header.getInt(JSON_KEY_SELECT_CONFIRM) : 0);
                oobTransaction.setTime(header.has(JSON_KEY_TIME) && !header.isNull(JSON_KEY_TIME) ? header.getLong(JSON_KEY_TIME) : null);
                oobTransaction.setHideHeader(header.has(JSON_KEY_HIDE) && !header.isNull(JSON_KEY_HIDE) ? header.getBoolean(JSON_KEY_HIDE) : false); // Default value : false
            }
            JSONObject data = jsonObject.has(JSON_KEY_DATA) && !jsonObject.isNull(JSON_KEY_DATA) ? jsonObject.getJSONObject(JSON_KEY_DATA) : null;
            if (data != null) {
                oobTransaction.setContentType(data.has(JSON_KEY_CONTENT_TYPE) && !data.isNull(JSON_KEY_CONTENT_TYPE) ? data.getString(JSON_KEY_CONTENT_TYPE) : null);
                oobTransaction.setContent(data.has(JSON_KEY_CONTENT) && !data.isNull(JSON_KEY_CONTENT) ? data.getString(JSON_KEY_CONTENT) : null);
                oobTransaction.setDigest(data.has(JSON_KEY_DIGEST) && !data.isNull(JSON_KEY_DIGEST) ? data.getString(JSON_KEY_DIGEST) : null);
                oobTransaction.setBase64(data.has(JSON_KEY_BASE64) && !data.isNull(JSON_KEY_BASE64) ? data.getBoolean(JSON_KEY_BASE64) : false); // Default value : false
            }
            oobTransaction.setParam(jsonObject.has(JSON_KEY_PARAM) && !jsonObject.isNull(JSON_KEY_PARAM) ? jsonObject.getString(JSON_KEY_PARAM) : null);
            oobTransaction.setExpiryDate(jsonObject.has(JSON_KEY_EXPIRYDATE) && !jsonObject.isNull(JSON_KEY_EXPIRYDATE) ? jsonObject.getLong(JSON_KEY_EXPIRYDATE) : null);
            oobTransaction.setAuthType(jsonObject.has(JSON_KEY_AUTH_TYPE) && !jsonObject.isNull(JSON_KEY_AUTH_TYPE)? jsonObject.getInt(JSON_KEY_AUTH_TYPE) : 3);
            oobTransaction.setTokenType(jsonObject.has(JSON_KEY_TOKEN_TYPE) && !jsonObject.isNull(JSON_KEY_TOKEN_TYPE)? jsonObject.getInt(JSON_KEY_TOKEN_TYPE) : 0);
            oobTransaction.setCtxNode(jsonObject.has(JSON_KEY_CTX_NODE) && !jsonObject.isNull(JSON_KEY_CTX_NODE) ? jsonObject.getString(JSON_KEY_CTX_NODE) : null);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return new OobResponse(-102, e.getMessage());
        }
        // The record is saved before it is added to the list, and only after every field has
        // parsed, so a failed parse never leaves a half-filled record in the database.
        OobTransactionDao.insertOrUpdate(oobTransaction, realm);
        this.oobTransactionList.add(oobTransaction);
        return this;
    }

    /**
     * The return value of each fromJSON call is ignored. An element without a transactionId is
     * skipped silently while the others are still saved. An element that is not an object throws,
     * and the error response is returned, but elements before it stay saved and listed in this
     * instance. An empty array returns this with its list unchanged.
     */
    public OobResponse fromJSONArray(JSONArray jsonArray, String userId, Realm realm){
        jsonArray.toString();
        try {
            for(int i = 0; i < jsonArray.length(); i++) {
                this.fromJSON(jsonArray.getJSONObject(i), userId, realm);
            }
            return this;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return new OobResponse(-102, e.getMessage());
        }
    }

    public List<OobTransaction> getOobTransactionList() {
        return oobTransactionList;
    }

    /**
     * Replaces the list; later calls to fromJSON append to the new list.
     */
    public void setOobTransactionList(List<OobTransaction> oobTransactionList) {
        this.oobTransactionList = oobTransactionList;
    }
}
