/*
 * Describes an OTP token, built either from the server's token initialisation JSON or from the
 * parameters of a scanned QR code. toJSON writes it back under the same keys that fromJSON reads,
 * and it is Serializable, so it can be stored and rebuilt. Optional numbers are boxed so that an
 * absent value stays null.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenBearer;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class InitTokenResponse extends T4MResponse implements Serializable{

    private static final String TAG = InitTokenResponse.class.getCanonicalName();

    private String otpId;
    private String otpProvider;
    private String uniqueTokenId;
    /**
     * Boxed types: null means the reply had no tokenIndex or timeStep.
     */
    private Integer tokenIndex;
    private Long timeStep;
    private OtpLengthEnum otpLength;
    private String macAlg;
    private String telephoneNumber;
    private String serialNumber;
    private String service;
    private String label;
    private String domain;
    private TokenStatus tokenStatus;
    private PinStatus pinStatus;
    private T4TokenBearer srvTokenBearer;
    private String ctxNode;

    public InitTokenResponse() {
        super();
    }

    public InitTokenResponse(Integer errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public InitTokenResponse(Integer errorCode) {
        super(errorCode);
    }

    /**
     * otpId, otpProvider and uniqueTokenId are required; any other key is read only when present.
     * A missing required key or a wrongly typed value throws JSONException. That failure becomes
     * an error response with code -102, not null, so callers check the error code.
     */
    public static InitTokenResponse fromJSON(JSONObject jsonObj) {
        try {
            InitTokenResponse initTokenResponse = new InitTokenResponse();
            initTokenResponse.setOtpId(jsonObj.getString("otpId"));
            initTokenResponse.setOtpProvider(jsonObj.getString("otpProvider"));
            initTokenResponse.setUniqueTokenId(jsonObj.getString("uniqueTokenId"));
            if (jsonObj.has("tokenIndex"))
                initTokenResponse.setTokenIndex(jsonObj.getInt("tokenIndex"));
            if (jsonObj.has("timeStep"))
                initTokenResponse.setTimeStep(jsonObj.getLong("timeStep"));
            if (jsonObj.has("otpLength"))
                initTokenResponse.setOtpLength(OtpLengthEnum.fromInt(jsonObj.getInt("otpLength")));
            if (jsonObj.has("macAlg"))
                initTokenResponse.setMacAlg(jsonObj.getString("macAlg"));
            if (jsonObj.has("telephoneNumber"))
                initTokenResponse.setTelephoneNumber(jsonObj.getString("telephoneNumber"));
            if (jsonObj.has("serialNumber"))
                initTokenResponse.setSerialNumber(jsonObj.getString("serialNumber"));
            if (jsonObj.has("service"))
                initTokenResponse.setService(jsonObj.getString("service"));
            if (jsonObj.has("label"))
                initTokenResponse.setLabel(jsonObj.getString("label"));
            if (jsonObj.has("domain"))
                initTokenResponse.setDomain(jsonObj.getString("domain"));
            if (jsonObj.has("tokenStatus"))
                initTokenResponse.setTokenStatus(TokenStatus.fromJSON(jsonObj.getJSONObject("tokenStatus")));
            if (jsonObj.has("pinStatus"))
                initTokenResponse.setPinStatus(PinStatus.fromJSON(jsonObj.getJSONObject("pinStatus")));
            if (jsonObj.has("srvTokenBearer"))
                initTokenResponse.setSrvTokenBearer(T4TokenBearer.fromInt(jsonObj.getInt("srvTokenBearer")));
            if (jsonObj.has("ctxNode"))
                initTokenResponse.setCtxNode(jsonObj.getString("ctxNode"));
            return initTokenResponse;
        } catch (JSONException e) {
            Log.e(TAG, "key error ", e);
            return new InitTokenResponse(-102, "Error in the Response Creation");
        }
    }

    /**
     * Expects the keys issuer, accountId and digits; without issuer or accountId the string calls
     * throw NullPointerException, and a missing or non-numeric digits throws
     * NumberFormatException. period, algorithm, label and ctxNode may be absent.
     */
    public static InitTokenResponse fromQrScan(HashMap<String, String> otpParamsMap) {
        InitTokenResponse initTokenResponse = new InitTokenResponse();

        String timeStep = otpParamsMap.get("period");
        String macAlgAux = otpParamsMap.get("algorithm");
        // Service is the issuer with all whitespace and literal %20 removed, then upper-cased: "My
        // Bank" becomes "MYBANK".
        String service = otpParamsMap.get("issuer").replaceAll("\\s+", "").replaceAll("%20","").toUpperCase();
        TokenAlgorithm macAlg = TokenAlgorithm.fromString(macAlgAux);
        Integer digits = Integer.valueOf(otpParamsMap.get("digits"));
        String otpId = "";
        // An accountId that already has a colon is used as it is, for example "Bank:alice".
        // Otherwise the raw issuer, not the cleaned service, is put in front: issuer "Bank" and
        // accountId "alice" give "Bank:alice".
        if (otpParamsMap.get("accountId").contains(":"))
            otpId = otpId.concat(otpParamsMap.get("accountId"));
        else
            otpId = otpId.concat(otpParamsMap.get("issuer")).concat(":").concat(otpParamsMap.get("accountId"));

        initTokenResponse.setOtpProvider("google");
        // The unique id is the Base64 of the otpId bytes in the platform default charset, so "A:b"
        // gives "QTpi", and the same account always maps to the same id.
        initTokenResponse.setUniqueTokenId(new String(Base64.encodeBase64(otpId.getBytes())));
        initTokenResponse.setOtpId(otpId);
        // A missing period gives a time step of 0; a non-numeric one throws NumberFormatException.
        initTokenResponse.setTimeStep(Long.valueOf(timeStep == null ? "0" : timeStep));
        initTokenResponse.setOtpLength(OtpLengthEnum.fromInt(digits));
        initTokenResponse.setService(service);
        initTokenResponse.setLabel(otpParamsMap.get("label"));
        initTokenResponse.setCtxNode(otpParamsMap.get("ctxNode"));
        // macAlg is null when the algorithm is absent or TokenAlgorithm.fromString gives null;
        // otherwise it is stored as the enum's toString form.
        initTokenResponse.setMacAlg(macAlg != null ? macAlg.toString() : null);
        return initTokenResponse;
    }

    public String getCtxNode() {
        return ctxNode;
    }

    public String getDomain() {
        return domain;
    }

    public String getLabel() {
        return label;
    }

    public String getMacAlg() {
        return macAlg;
    }

    public String getOtpId() {
        return otpId;
    }

    public OtpLengthEnum getOtpLength() {
        return otpLength;
    }

    public String getOtpProvider() {
        return otpProvider;
    }

    public PinStatus getPinStatus() {
        return pinStatus;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getService() {
        return service;
    }

    public T4TokenBearer getSrvTokenBearer() {
        return srvTokenBearer;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public Long getTimeStep() {
        return timeStep;
    }

    public Integer getTokenIndex() {
        return tokenIndex;
    }

    public TokenStatus getTokenStatus() {
        return tokenStatus;
    }

    public String getUniqueTokenId() {
        return uniqueTokenId;
    }

    public void setCtxNode(String ctxNode) {
        this.ctxNode = ctxNode;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMacAlg(String macAlg) {
        this.macAlg = macAlg;
    }

    public void setOtpId(String otpId) {
        this.otpId = otpId;
    }

    public void setOtpLength(OtpLengthEnum otpLength) {
        this.otpLength = otpLength;
    }

    public void setOtpProvider(String otpProvider) {
        this.otpProvider = otpProvider;
    }

    public void setPinStatus(PinStatus pinStatus) {
        this.pinStatus = pinStatus;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setSrvTokenBearer(T4TokenBearer srvTokenBearer) {
        this.srvTokenBearer = srvTokenBearer;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public void setTimeStep(Long timeStep) {
        this.timeStep = timeStep;
    }

    public void setTokenIndex(Integer tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    public void setTokenStatus(TokenStatus tokenStatus) {
        this.tokenStatus = tokenStatus;
    }

    public void setUniqueTokenId(String uniqueTokenId) {
        this.uniqueTokenId = uniqueTokenId;
    }

    /**
     * JSONObject.put with a null value removes the key instead of writing JSON null, so unset
     * fields are left out and fromJSON later treats them as absent. The enum and nested fields are
     * guarded because their conversion needs a non-null object. Only the token fields listed here
     * are written, and a JSONException is logged and gives null.
     */
    public JSONObject toJSON(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("otpId", otpId);
            jsonObject.put("otpProvider", otpProvider);
            jsonObject.put("uniqueTokenId", uniqueTokenId);
            jsonObject.put("tokenIndex", tokenIndex);
            jsonObject.put("timeStep", timeStep);
            if(otpLength != null)
                jsonObject.put("otpLength", otpLength.toInt());
            jsonObject.put("macAlg", macAlg);
            jsonObject.put("telephoneNumber", telephoneNumber);
            jsonObject.put("serialNumber", serialNumber);
            jsonObject.put("service", service);
            jsonObject.put("label", label);
            jsonObject.put("domain", domain);
            jsonObject.put("ctxNode", ctxNode);
            if(tokenStatus != null)
                jsonObject.put("tokenStatus", tokenStatus.toJSON());
            if(pinStatus != null)
                jsonObject.put("pinStatus", pinStatus.toJSON());
            if(srvTokenBearer != null)
                jsonObject.put("srvTokenBearer", srvTokenBearer.toInt());
            return jsonObject;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }
}
