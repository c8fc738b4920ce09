/*
 * Pairs optional account data with optional service data, parsed from a JSON object whose
 * "accountData" and "serviceData" keys each hold a nested object. fromJSON hands each nested
 * object to the matching type's own fromJSON. It leaves a field null when its key is absent or
 * JSON null.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfo extends T4MResponse {

    private AccountData accountData = null;
    private ServiceData serviceData = null;

    public ProfileInfo() {
    }

    public AccountData getAccountData() {
        return accountData;
    }

    public ServiceData getServiceData() {
        return serviceData;
    }

    public void setAccountData(AccountData accountData) {
        this.accountData = accountData;
    }

    public void setServiceData(ServiceData serviceData) {
        this.serviceData = serviceData;
    }

    public static ProfileInfo fromJSON (JSONObject jsonData) {
        // A JSONException, such as a key holding a non-object value, returns null rather than a
        // half-filled profile. ServiceData.fromJSON returns null on its own errors, which only
        // leaves serviceData null.
        try {
            ProfileInfo dataInfo = new ProfileInfo();
            if (!jsonData.isNull("accountData"))
                dataInfo.setAccountData (AccountData.fromJSON(jsonData.getJSONObject("accountData")));
            if (!jsonData.isNull("serviceData"))
                dataInfo.setServiceData (ServiceData.fromJSON(jsonData.getJSONObject("serviceData")));
            return dataInfo;
        } catch (JSONException e) {
            Log.e ("ProfileInfo", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Error form: carries only the code and message, with both data fields left null.
     */
    public ProfileInfo(int err, String msg) {
        super(err, msg);
    }
}
