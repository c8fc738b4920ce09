/*
 * Builds a credential from a JSON object: "alias", "credentialLabel" and "otpMode" are required
 * and throw JSONException when missing, while labels, token ids, service and "credAuthMode" are
 * optional. The named service is looked up under "base"; when absent it is downloaded
 * asynchronously, so getService can return null until the callback stores it, and stays null if
 * the download reports an error. Protection defaults to PIN when "credAuthMode" is absent, and the
 * input is kept whole as a JSON string.
 */
package com.syvoto.time4eid.sdk.v2.models;

import com.syvoto.time4eid.sdk.v2.enums.T4CredentialProtection;
import com.syvoto.time4eid.t4mconnector.enums.InitTokenOtpModeEnum;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseWithObjectCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class T4Credential {
    private String mAlias;
    private String mLabel;
    private String mTokenLabel;
    private String mDeviceLabel;
    private T4TokenId mTokenId;
    private InitTokenOtpModeEnum mOtpMode;
    /**
     * volatile so a service stored by the download callback on another thread is visible to
     * getService.
     */
    private volatile T4Service mService;
    private String mJSON;
    private String mServiceName;
    private T4CredentialProtection mProtection;

    public T4Credential(JSONObject obj) throws JSONException {
        mAlias = obj.getString("alias");
        mLabel = obj.getString("credentialLabel");
        if (obj.has("labelToken")) {
            mTokenLabel = obj.getString("labelToken");
        }
        if (obj.has("labelDevice")) {
            mDeviceLabel = obj.getString("labelDevice");
        }
        // Each missing id becomes null, so the resulting T4TokenId may hold any mix of null parts.
        String otpId = obj.has("otpId") ? obj.getString("otpId") : null;
        String otpProvider = obj.has("otpProvider") ? obj.getString("otpProvider") : null;
        String uniqueTokenId = obj.has("uniqueTokenId") ? obj.getString("uniqueTokenId") : null;
        mTokenId = new T4TokenId(otpId, otpProvider, uniqueTokenId);
        mOtpMode = InitTokenOtpModeEnum.fromInt(obj.getInt("otpMode"));
        if (obj.has("service")) {
            mServiceName = obj.getString("service");
            mService = T4Service.getService(mServiceName, "base"); // look up the requested service
            if (mService == null) {
                T4Service.downloadService(mServiceName, "base", new T4ResponseWithObjectCallback() { // download service if not found
                    @Override
                    public void onResponseReceived(T4Response response, Object obj) {
                        if (response.hasError()) {                                   // if an error occurred
                            return;
                        }

                        synchronized (this) {
                            mService = (T4Service) obj;
                        }
                    }
                });
            }
        }

        if (obj.has("credAuthMode")) {
            mProtection = T4CredentialProtection.fromJSON(obj.getInt("credAuthMode"));
        } else {
            mProtection = T4CredentialProtection.PIN;
        }

        // Serializes the whole input object, including keys this constructor does not read.
        mJSON = obj.toString();
    }

    public String getTokenLabel() {
        return mTokenLabel;
    }

    public T4TokenId getTokenId() {
        return mTokenId;
    }

    public String getDeviceLabel() {
        return mDeviceLabel;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getJSON() {
        return mJSON;
    }

    public InitTokenOtpModeEnum getOtpMode() {
        return mOtpMode;
    }

    public T4Service getService() {
        return mService;
    }

    public T4CredentialProtection getProtection() {
        return mProtection;
    }
}
