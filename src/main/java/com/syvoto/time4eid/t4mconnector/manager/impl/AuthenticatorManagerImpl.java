/*
 * Client-side connector that turns account, login, form and company-service operations into JSON
 * requests, posts them through RpcUtils to one server endpoint, and maps the replies to typed
 * response objects. Request headers live in a map: the constructor seeds Authorization from the
 * license, and setHeader, removeHeader, setCookie and updateCookie change it afterwards.
 * Successful submitLogin and rememberMeLogin calls store the returned session key and user as
 * active in the database manager, and a successful logout clears them again. PIN and protection
 * changes run locally through the account's seed manager; changePin first proves the old PIN to
 * the server for some accounts. Failures come back as error codes rather than exceptions, with
 * -103 used wherever building or parsing JSON fails.
 */
package com.syvoto.time4eid.t4mconnector.manager.impl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.core.dao.OtpServiceDao;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.exceptions.CIAGenerationException;
import com.syvoto.time4eid.core.exceptions.CIDGenerationException;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.interfaces.ChangeProtectionCallback;
import com.syvoto.time4eid.core.manager.DatabaseManager;
import com.syvoto.time4eid.core.manager.HardeningManager;
import com.syvoto.time4eid.core.manager.LicenseManager;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpGeneratorManager;
import com.syvoto.time4eid.core.manager.OtpSeedManager;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpSeed;
import com.syvoto.time4eid.core.models.OtpService;
import com.syvoto.time4eid.core.utils.AppUtils;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;
import com.syvoto.time4eid.t4mconnector.constants.T4eIDErrors;
import com.syvoto.time4eid.t4mconnector.enums.IconSizeEnum;
import com.syvoto.time4eid.t4mconnector.enums.T4MLanguageEnum;
import com.syvoto.time4eid.t4mconnector.enums.T4MTemplateLayoutEnum;
import com.syvoto.time4eid.t4mconnector.manager.AuthenticatorManager;
import com.syvoto.time4eid.t4mconnector.manager.OtpServiceManager;
import com.syvoto.time4eid.t4mconnector.models.FormTemplate;
import com.syvoto.time4eid.t4mconnector.models.ProfileInfo;
import com.syvoto.time4eid.t4mconnector.models.SessionInfo;
import com.syvoto.time4eid.t4mconnector.models.T4MDataResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MUpdateTokensResponse;
import com.syvoto.time4eid.t4mconnector.models.TokenData;
import com.syvoto.time4eid.t4mconnector.models.UserDataResponse;
import com.syvoto.time4eid.t4mconnector.utils.RpcUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link com.syvoto.time4eid.t4mconnector.manager.AuthenticatorManager}.
 */
public class AuthenticatorManagerImpl implements AuthenticatorManager {
    private static final String TAG = AuthenticatorManagerImpl.class.getName();
    /**
     * Sent as "clientType" in every device info block.
     */
    private static final int ANDROID_CLIENT_TYPE_KEY = 2;
    private Context context = null;
    private String endpoint = null;
    /**
     * Headers for outgoing requests, keyed by header name; getHeaderList hands out this same map
     * rather than a copy, so changes made by a caller are seen here.
     */
    private Map<String, String> httpHeaderList = null;
    /**
     * Filled only by a successful getEnabledDevices(sessionKey, username) and handed out once by
     * the no-argument getEnabledDevices, which clears it; a failed fetch leaves the previous value
     * in place.
     */
    private JSONArray enabledDevices = null;

    /**
     * Authorization is added only when the license has a non-blank API key, e.g. schema "Bearer"
     * and key "k1" give "Bearer k1", while a blank schema gives "Token k1".
     */
    public AuthenticatorManagerImpl(Context context, String endpoint) {
        this.endpoint = endpoint;
        this.context = context;
        httpHeaderList = new HashMap<>();
        LicenseManager licenseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getLicenseManager(context);
        if (T4Utils.isNotBlank(licenseManager.getApiKey())) {
            String token = licenseManager.getApiKey();
            String value;
            if (T4Utils.isNotBlank(licenseManager.getApiSchema())) {
                value = licenseManager.getApiSchema() + " " + token;
            } else {
                value = "Token " + token;
            }
            setHeader("Authorization", value);
        }
    }

    /**
     * Builds the device block that submitLogin and rememberMeLogin attach. Identifier failures
     * never abort it: a CID error is logged and replaced by the placeholder "CID", and a CIA error
     * silently keeps "CIA". A null pushId leaves the "pushId" key out, since org.json's put
     * removes a key whose value is null.
     */
    private JSONObject createDeviceInfo(String pushId) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        HardeningManager hardeningManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager();
        String cid;
        try {
            cid = hardeningManager.generateCID(context);

        } catch (CIDGenerationException e) {
            Log.e(TAG, "CID generation error");
            cid ="CID";
        }
        deviceInfo.put("cid", cid);
        String cia = "CIA";
        try {
            cia = hardeningManager.generateCIA(context);   //not blocking error
        } catch (CIAGenerationException e) {
            //cia error: keep the default value, do not fail registration
        }
        deviceInfo.put("cia", cia);
        deviceInfo.put("label", AppUtils.getModelName());
        // Example: release 13 on model "Pixel 7" gives "Android/13/Pixel 7".
        String osVersion = "Android/" + Build.VERSION.RELEASE + "/" + Build.MODEL;
        deviceInfo.put("soVersion", osVersion);
        deviceInfo.put("appVersion", getAppVersion());
        deviceInfo.put("clientType", ANDROID_CLIENT_TYPE_KEY);
        deviceInfo.put("pushId", pushId);
        return deviceInfo;
    }

    // Error code 0; the session key and user become the active ones that token calls and logout read
    private void openSession(SessionInfo sessionInfo, String username) {
        sessionInfo.setErrorCode(0);
        DatabaseManager databaseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getDatabaseManager();
        databaseManager.setActiveSessionKey(sessionInfo.getSessionKey());
        // A blank username leaves whatever active user was stored before; rememberMeLogin and
        // submitLogin pass "" when the reply has no "username".
        if (T4Utils.isNotBlank(username))
            databaseManager.setActiveUser(username);
    }

    /**
     * Copies the server's service description into an OtpService and saves it. Every field except
     * "domain" is optional and must be present and non-null to be copied. On success the original
     * server response is returned unchanged; a failed save gives -102 and any JSON problem gives
     * -103.
     */
    private T4MResponse processCompanyServiceInfo(T4MResponse response, String ctxNode, String service) {
        OtpService otpService = new OtpService();
        try {
            JSONObject data = new JSONObject(response.getResponse());
            otpService.setService(service);
            // getString throws when "domain" is missing or null, so such a reply ends in -103 and
            // nothing is saved.
            otpService.setDomain(data.getString("domain"));
            if (data.has("description") && !data.isNull("description"))
                otpService.setDescription(data.getString("description"));
            if (data.has("bgColor") && !data.isNull("bgColor"))
                otpService.setColor(data.getString("bgColor"));
            if (data.has("contentType") && !data.isNull("contentType"))
                otpService.setIconContentType(data.getString("contentType"));
            if (data.has("icon") && !data.isNull("icon")) {
                // A Base64 icon that setIconFromBase64 rejects is only logged; the rest of the
                // service is still saved.
                if (!otpService.setIconFromBase64(data.getString("icon")))
                    Log.w(TAG, "Service icon not saved");
            } else {
                // An absent icon is written as null explicitly.
                otpService.setIcon(null);
                Log.w(TAG, "Service icon key missing");
            }
            if (data.has("hash") && !data.isNull("hash"))
                otpService.setHash(data.getString("hash"));

            if (data.has("serviceLabel") && !data.isNull("serviceLabel"))
                otpService.setServiceLabel(data.getString("serviceLabel"));

            if (data.has("companyUrl") && !data.isNull("companyUrl"))
                otpService.setUrl(data.getString("companyUrl"));

            // Without attributes, or without either key inside them, protection defaults to
            // OTP_PIN_PROTECTION_NONE and the minimum PIN length to 5.
            if (data.has("attributes") && !data.isNull("attributes")) {
                JSONObject attributes = data.getJSONObject("attributes");
                if (attributes.has("TOKEN_PROTECTION") && !attributes.isNull("TOKEN_PROTECTION"))
                    otpService.setPinProtection(OtpPinProtection.fromInt(attributes.getInt("TOKEN_PROTECTION")));
                else otpService.setPinProtection(OtpPinProtection.OTP_PIN_PROTECTION_NONE);
                if (attributes.has("MIN_PIN_LEN") && !attributes.isNull("MIN_PIN_LEN"))
                    otpService.setMinPinLen(attributes.getInt("MIN_PIN_LEN"));
                else otpService.setMinPinLen(5);
            } else {
                otpService.setPinProtection(OtpPinProtection.OTP_PIN_PROTECTION_NONE);
                otpService.setMinPinLen(5);
            }
            // ctxNode and service together are the filter that
            // processGetCompanyServiceIconResponse uses to find this saved entry again.
            otpService.setCtxNode(ctxNode);
            DatabaseManager databaseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getDatabaseManager();
            if (!databaseManager.getOtpServiceDao().insertOrUpdate(otpService)) {
                return new T4MResponse(-102, "can't save OtpServiceDao");
            }
        } catch (JSONException jsonEx) {
            Log.e(TAG, "company service info error", jsonEx);
            return new T4MResponse(-103, "CompanyServiceInfo error");
        }
        return response;
    }

    /**
     * Uses a probe object holding only ctxNode and service to look up the saved service. The icon
     * is updated only when exactly one entry matches; zero or several matches store nothing and
     * report nothing to the caller. The raw icon bytes are Base64-encoded again so they can go
     * through setIconFromBase64.
     */
    private void processGetCompanyServiceIconResponse(T4MDataResponse response, String ctxNode, String service) {
        OtpService otpService = new OtpService();
        otpService.setCtxNode(ctxNode);
        otpService.setService(service);

        DatabaseManager databaseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getDatabaseManager();
        OtpServiceDao otpServiceDao = databaseManager.getOtpServiceDao();
        List<OtpService> services = otpServiceDao.find(otpService);
        if (services.size() == 1) {
            otpService = services.get(0);
            otpService.setIconContentType(response.getContentType());
            otpService.setIconFromBase64(Base64.encodeToString(response.getDataBuffer(), Base64.DEFAULT));
            otpServiceDao.update(otpService);
        }
    }

    @Override
    public T4MResponse activateUser(String sessionKey) {
        try {
            JSONObject request = new JSONObject();
            request.put("sessionKey", sessionKey);
            return RpcUtils.safePostData(endpoint, "activateUser", request, null, context);
        } catch (JSONException e) {
            return new T4MResponse(-103, "activateUser error");
        }
    }

    @Override
    public T4MResponse changePin(String sessionKey,
                                 OtpAccountId otpAccountId,
                                 String oldPin,
                                 String newPin,
                                 OtpPinProtection pinProtection,
                                 boolean disablePlausiblePin)
            throws WrongPinException, InvalidLicenseException {
        OtpAccountManager otpAccountManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getOtpAccountManager(context);
        DatabaseManager databaseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getDatabaseManager();
        HardeningManager hardeningManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager();
        LicenseManager licenseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getLicenseManager(context);
        OtpServiceManager otpServiceManager = ManagerFactory.getOtpServiceManager(context);

        OtpSeedManager otpSeedManager = otpAccountManager.getSeedManager(otpAccountId);
        OtpGeneratorManager otpGeneratorManager = otpAccountManager.getOtpGeneratorManager(otpAccountId);
        if (pinProtection == OtpPinProtection.OTP_PIN_PROTECTION_NONE && !licenseManager.getAllowImplicitPin()) {
            throw new InvalidLicenseException("Your license doesn't allow to disable PIN protection.");
        }
        OtpAccount otpAccountTest = new OtpAccount();
        otpAccountTest.setAccountId(otpAccountId);
        List<OtpAccount> otpAccountListTest = databaseManager.findAccount(otpAccountTest);
        // Exactly one account must match; no match and duplicate matches both give -108.
        if (otpAccountListTest.size() < 0 || otpAccountListTest.size() == 0 || otpAccountListTest.size() > 1)
            return new T4MResponse(-108, "account not found");
        OtpAccount otpAccount = otpAccountListTest.get(0);

        // Only accounts whose configuration disables wrong-PIN notification and whose provider is
        // not "google" go through the server check; all others change the PIN locally right away.
        if (otpAccount.getConfiguration().getDisableWrongPinNotification() && !otpAccount.getAccountId().getOtpProvider().equals("google")) {
            try {

                // The OTP is generated from the old PIN, so the server's verdict on it shows
                // whether that PIN was right.
                String generatedOtp = otpGeneratorManager.generateOtp(oldPin);
                if (generatedOtp == null) {
                    Log.e(TAG, "generateOtp(oldPin): Otp creation error");
                    return new T4MResponse(-102, "internal error, please retry");
                }

                String cid;
                String cia;
                try {
                    cid = hardeningManager.generateCID(context);
                    cia = hardeningManager.generateCIA(context);
                } catch (CIDGenerationException | CIAGenerationException e) {
                    return new T4MResponse(-102, "internal error, please retry");
                }
                // The server verifies the generated OTP for the account's provider and OTP id,
                // together with this device's CID and CIA.
                T4MResponse response = otpServiceManager.authenticate(
                        sessionKey,
                        otpAccountId.getOtpProvider(),
                        generatedOtp,
                        null,
                        null,
                        cid,
                        cia,
                        otpAccountId.getOtpId()

                );
                // The server's code and message are copied into a new response, and the local PIN
                // is then left unchanged.
                if (response.hasError()) {
                    return new T4MResponse(
                            response.getErrorCode(),
                            response.getErrorMessage());
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return new T4MResponse(-105, "generic error, please retry");
            }
        }

        // Reached either without a server check or after the server accepted the OTP.
        if (otpSeedManager.changePin_internal(oldPin, newPin, pinProtection, disablePlausiblePin))
            return new T4MResponse(0);
        return new T4MResponse(-102, "internal error, please retry");
    }


    @Override
    public void changeProtection(OtpAccountId otpAccountId, String oldPin,
                                 String newPin, final OtpPinProtection pinProtection, final boolean disablePlausiblePin, final ChangeProtectionCallback changeProtectionCallback, final Activity activity) {
        final OtpSeedManager seedManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getOtpAccountManager(context).getSeedManager(otpAccountId);
        final DatabaseManager databaseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getDatabaseManager();
        final OtpAccount otpAccount = databaseManager.getAccount(otpAccountId);
        if (seedManager == null) {
            changeProtectionCallback.onError(-102, "seedManager not initialized");
            return;
        } else if (otpAccount == null) {
            changeProtectionCallback.onError(-101, "Account not found");
            return;
        }
        if (pinProtection == OtpPinProtection.OTP_PIN_PROTECTION_BIOMETRIC) {
            // Runs when the biometric check finishes; the check's own error code and message are
            // forwarded unchanged.
            T4ResponseCallback t4ResponseCallback = new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    if (response.hasError())
                        changeProtectionCallback.onError(response.getErrorCode(), response.getErrorMessage());
                    else {
                        try {
                            // The seed is deciphered with the old PIN and saved again under the
                            // new PIN and protection.
                            OtpSeed seed = seedManager.getDecipheredSeed(oldPin);
                            if (seedManager.setSeed(seed, newPin, pinProtection, disablePlausiblePin))
                                changeProtectionCallback.onSuccess();
                            else
                                changeProtectionCallback.onError(-102, "seed was not saved");
                        } catch (WrongPinException e1) {
                            changeProtectionCallback.onError(-1000, "Wrong Pin");
                        }
                    }
                }
            };
            // Needs the Activity to show the check; the seed is only touched inside the callback
            // above.
            T4Utils.biometricCheck(activity, t4ResponseCallback);
        } else {
            try {
                // This removal runs before the old PIN is checked, so it takes effect even when
                // the PIN then proves wrong.
                databaseManager.removeFingerprintAuthPeriod(otpAccount.getUniqueTokenId());
                OtpSeed seed = seedManager.getDecipheredSeed(oldPin);
                if (seedManager.setSeed(seed, newPin, pinProtection, disablePlausiblePin))
                    changeProtectionCallback.onSuccess();
                else
                    changeProtectionCallback.onError(-102, "seed was not saved");
            } catch (WrongPinException e) {
                changeProtectionCallback.onError(-1000, "Wrong Pin");
            }

        }
    }

    @Override
    public T4MResponse createUser(String firstname, String lastname, String password, String email, String lang) {
        try {
            JSONObject userData = new JSONObject();
            userData.put("firstname", firstname);
            userData.put("email", email);
            if (T4Utils.isNotBlank(lastname)) {
                userData.put("lastname", lastname);
            }
            JSONObject accountData = new JSONObject();
            accountData.put("login", email);
            accountData.put("name", firstname);
            accountData.put("nickname", firstname);
            JSONObject request = new JSONObject();
            request.put("userData", userData);
            request.put("accountData", accountData);
            request.put("password", password);
            // The same fixed application id is also sent by resendActivationEmail.
            request.put("applicationId", 1);
            if (T4Utils.isNotBlank(lang)) {
                request.put("language", lang);
            }
            return RpcUtils.safePostData(endpoint, "createAccount", request, null, context);
        } catch (JSONException e) {
            return new T4MResponse(-103, "createUser error");
        }
    }

    @Override
    public String getAppVersion() {
        LicenseManager licenseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getLicenseManager(context);
        String appVersion = T4Utils.isNotBlank(licenseManager.getCustomer()) ? "TIME4ID/" + AppUtils.getAppVersion(context) + "/" + licenseManager.getCustomer() : "TIME4ID/" + AppUtils.getAppVersion(context);
        return appVersion;
    }

    @Override
    public T4MDataResponse getCompanyServiceIcon(String sessionKey, String ctxNodeId, String service, IconSizeEnum iconSize) {
        JSONObject request;
        try {
            JSONObject params = new JSONObject();
            params.put("sessionKey", sessionKey);
            params.put("ctxNode", ctxNodeId);
            params.put("iconSize", iconSize.toString());
            params.put("service", service);
            request = RpcUtils.createRequestJSON("getCompanyServiceIcon", params, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "getCompanyServiceInfo request creation error", e);
            return new T4MDataResponse(-103, "getCompanyServiceIcon error");
        }
        T4MDataResponse response = RpcUtils.safeGetData(endpoint, request, context);
        if (response.hasError()) {
            if (response.getErrorCode() == T4eIDErrors.SESSION_COOKIE_EXPIRED)
                return new T4MDataResponse(T4eIDErrors.SESSION_COOKIE_EXPIRED, response.getErrorMessage() + ": cookie expired.");
            else
                return response;
        }
        processGetCompanyServiceIconResponse(response, ctxNodeId, service);
        return response;
    }

    @Override
    public T4MResponse getCompanyServiceInfo(String sessionKey, String ctxNodeId, String service, IconSizeEnum iconSize, String hash) {
        JSONObject request;
        T4MResponse response;
        try {
            request = new JSONObject();
            request.put("sessionKey", sessionKey);
            request.put("ctxNode", ctxNodeId);
            request.put("iconSize", iconSize.toString());
            request.put("service", service);
            // A null hash leaves the "hash" key out of the request.
            request.put("hash", hash);
            response = RpcUtils.safePostData(endpoint, "getCompanyServiceInfo", request, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "getCompanyServiceInfo request creation error", e);
            return new T4MResponse(-103, "getCompanyServiceInfo error");
        }
        if (response.hasError())
            return response;
        return processCompanyServiceInfo(response, ctxNodeId, service);
    }

    @Override
    public JSONArray getEnabledDevices(String sessionKey, String username) {
        OtpAccountManager otpAccountManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getOtpAccountManager(context);
        HardeningManager hardeningManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager();
        OtpServiceManager otpServiceManager = ManagerFactory.getOtpServiceManager(context);
        List<OtpAccountId> otpAccountIdList = otpAccountManager.getAccountList(username);
        List<OtpAccountId> toCall = new ArrayList<>();
        for (OtpAccountId otpAccountId : otpAccountIdList) {
            if (!otpAccountId.getOtpProvider().equals("google"))
                toCall.add(otpAccountId);
        }
        try {
            // CID is generated before CIA, so a CID failure skips CIA generation and the server
            // call.
            T4MUpdateTokensResponse response = otpServiceManager.updateTokenStatus(sessionKey, hardeningManager.generateCID(context), hardeningManager.generateCIA(context),toCall);
            if(response.getErrorCode()==0){
                enabledDevices = response.getEnabledDevices();
                return enabledDevices;
            }
        } catch (CIDGenerationException | CIAGenerationException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    @Override
    public FormTemplate getFormTemplate(String sessionKey, String formName, T4MTemplateLayoutEnum layout, T4MLanguageEnum language) {
        return getFormTemplate(sessionKey, formName, layout, language, null);
    }

    @Override
    public Map<String, String> getHeaderList() {
        return httpHeaderList;
    }

    @Override
    public ProfileInfo getServiceProfile(String sessionKey, String service) {
        JSONObject request;
        T4MResponse response;
        try {
            request = new JSONObject();
            request.put("sessionKey", sessionKey);
            request.put("service", service);
            response = RpcUtils.safePostData(endpoint, "getServiceProfile", request, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "getServiceProfile request creation error", e);
            return new ProfileInfo(-103, "getServiceProfile error");
        }

        if (!response.hasError()) {
            try {
                JSONObject jsonResponse = new JSONObject(response.getResponse());
                jsonResponse.toString();
                return ProfileInfo.fromJSON(jsonResponse);
            } catch (JSONException e) {
                Log.e(TAG, "submitLogin error", e);
                return new ProfileInfo(-103, "getServiceProfile error");
            }
        } else return new ProfileInfo(response.getErrorCode(), response.getErrorMessage());
    }

    @Override
    public T4MResponse logout(String sessionKey) {
        try {
            JSONObject request = new JSONObject();
            request.put("sessionKey", sessionKey);
            T4MResponse response = RpcUtils.safePostData(endpoint, "logout", request, null, context);
            if (!response.hasError()) {
                HardeningManager hardeningManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getHardeningManager();
                DatabaseManager databaseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getDatabaseManager();
                // The active user is read here before removeActiveUser runs below; reversing the
                // order would make this lookup miss the user.
                if (!hardeningManager.removeServerHalfKey(databaseManager.getActiveUser()))
                    Log.w(TAG, "ServerHalfKey Not removed");
                if (!databaseManager.removeActiveSessionKey())
                    Log.w(TAG, "SessionKey Not removed");
                if (!databaseManager.removeActiveUser())
                    Log.w(TAG, "Username Not removed");
            }
            return response;
        } catch (JSONException e) {
            Log.e(TAG, "logout request creation error", e);
            return new T4MResponse(-103, "logout error");
        }
    }

    @Override
    public T4MResponse modifyPushId(String sessionKey, String pushId) {
        T4MResponse response;
        try {
            JSONObject request = new JSONObject();
            request.put("sessionKey", sessionKey);
            request.put("pushId", pushId);
            response = RpcUtils.safePostData(endpoint, "modifyPushId", request, null, context);
        } catch (JSONException e) {
            return new T4MResponse(-103, "internalModifyPushId error");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("pushId", pushId).apply();
        // Records whether this last server update failed, as a flag next to the stored push id.
        preferences.edit().putBoolean("modifyPushIdError", response.hasError()).apply();
        return response;
    }

    @Override
    public SessionInfo rememberMeLogin(String tokenID, String tokenValue) {

        T4MResponse response;
        try {
            JSONObject formData = new JSONObject();
            formData.put("tokenData", new TokenData(tokenID, tokenValue).toJSON());
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            formData.put("deviceInfo", createDeviceInfo(preferences.getString("pushId", null)));
            response = RpcUtils.safePostData(endpoint, "rememberMeLogin", formData, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "rememberMeLogin request creation error", e);
            return new SessionInfo(-103, "rememberlogin error");
        }
        if (response.hasError())
            return new SessionInfo(response.getErrorCode(), response.getErrorMessage());
        try {
            JSONObject jsonResponse = new JSONObject(response.getResponse());
            SessionInfo sessionInfo = SessionInfo.fromJSON(jsonResponse);
            if (sessionInfo != null)
                openSession(sessionInfo, jsonResponse.optString("username"));
            return sessionInfo;
        } catch (JSONException e) {
            Log.e(TAG, "rememberMeLogin error", e);
            return new SessionInfo(-103, "rememberMeLogin error");
        }
    }

    @Override
    public void removeHeader(String key) {
        if (key != null && !key.equals("") && httpHeaderList.containsKey(key)) {
            httpHeaderList.remove(key);
        }
    }

    @Override
    public T4MResponse resendActivationEmail(String username, String lang) {
        try {
            JSONObject request = new JSONObject();
            request.put("username", username);
            request.put("language", lang);
            request.put("applicationId", 1);
            return RpcUtils.safePostData(endpoint, "resendActivationEmail", request, null, context);
        } catch (JSONException e) {
            return new T4MResponse(-103, "resendActivationEmail error");
        }
    }

    @Override
    public UserDataResponse retrieveUserInfo(String sessionKey) {
        return retrieveUserInfo(sessionKey, null);
    }

    @Override
    public T4MResponse sendEmailResetPassword(String username, String lang, String url) {
        try {
            JSONObject jsObj = new JSONObject();
            if (T4Utils.isBlank(username)) {
                return new T4MResponse(512, "No username found.");
            } else {
                jsObj.put("username", username);
            }
            if (T4Utils.isNotBlank(lang)) {
                jsObj.put("language", lang);
            }
            if (T4Utils.isNotBlank(url)) {
                jsObj.put("url", url);
            }
            return RpcUtils.safePostData(endpoint, "sendEmailResetPassword", jsObj, null, context);
        } catch (JSONException e) {
            return new T4MResponse(-103, "sendEmailResetPassword error");
        }
    }

    @Override
    public void setCookie(String cookie) {
        setHeader("Cookie", cookie);
    }

    @Override
    public void setHeader(String key, String value) {
        if (key != null && !key.equals("")) {
            if (httpHeaderList.containsKey(key)) {
                httpHeaderList.remove(key);
            }
            httpHeaderList.put(key, value);
        }
    }

    @Override
    public T4MResponse setUserInfo(String sessionKey, Map<String, String> userData) {
        try {
            JSONObject request = new JSONObject();
            request.put("sessionKey", sessionKey);
            JSONObject formData = new JSONObject();
            for (String key : userData.keySet()) {
                formData.put(key, userData.get(key));
            }
            request.put("formData", formData);
            return RpcUtils.safePostData(endpoint, "submitUserInfo", request, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "setUserInfo", e);
            return new T4MResponse(-103, "setUserInfo");
        }
    }

    @Override
    public SessionInfo submitLogin(Map<String, Object> userData, String ctxNodeId) {
        return submitLogin(userData, ctxNodeId, null);
    }

    @Override
    public T4MResponse submitFormData(String method, String function, String sessionKey, Map<String, String> userData) {
        return submitFormData(method, function, sessionKey, userData, null);
    }

    @Override
    public void updateCookie(String setCookie) {
        String cookie = httpHeaderList.get("Cookie");
        if (cookie == null || cookie.length() == 0 || setCookie == null || setCookie.length() == 0)
            return;

        Properties properties = new Properties();
        String[] cookieList = cookie.split(";");
        if (cookieList.length < 1)
            return;
        for (int i = 0; i < cookieList.length; i++) {
            cookieList[i] = cookieList[i].trim();
            String[] tmp = cookieList[i].split("=");
            // An existing entry that does not split into one name and one value, such as a bare
            // flag, is kept as a name with an empty value and comes back as "flag=".
            if (tmp.length != 2)
                properties.setProperty(cookieList[i], "");
            else
                properties.setProperty(tmp[0], tmp[1]);
        }
        boolean modified = false;
        String[] setCookieList = setCookie.split(";");
        if (setCookieList.length >= 1) {
            for (int i = 0; i < setCookieList.length; i++) {
                setCookieList[i] = setCookieList[i].trim();
                String[] tmp = setCookieList[i].split("=");
                if (tmp.length != 2) continue;
                String old = properties.getProperty(tmp[0]);
                if (old == null || old.compareTo(tmp[1]) == 0) {
                    continue;
                }
                modified = true;
                properties.setProperty(tmp[0], tmp[1]);
            }
        }
        if (modified) {
            // Properties keeps no order, so the rebuilt header may list cookies in a different
            // order, joined by ";" without spaces.
            Enumeration<Object> keys = properties.keys();
            boolean first = true;
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = properties.getProperty(key);
                if (first)
                    setCookie = key + "=" + value;
                else
                    setCookie += ";" + key + "=" + value;
                first = false;
            }

            setCookie(setCookie);
        }
    }

    @Override
    public FormTemplate getFormTemplate(String sessionKey, String formName, T4MTemplateLayoutEnum layout, T4MLanguageEnum language, Integer contextType) {
        JSONObject request;
        T4MResponse response;
        try {
            request = new JSONObject();
            request.put("sessionKey", sessionKey);
            if (contextType != null)
                request.put("contextType", contextType);
            request.put("layout", layout.toInt());
            request.put("formName", formName);
            if (language != null)
                request.put("language", language.toString());
            response = RpcUtils.safePostData(endpoint, "getFormTemplate", request, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "getFormTemplate request creation error", e);
            return new FormTemplate(-103, "getFormTemplate error");
        }

        if (!response.hasError()) {
            try {
                JSONObject jsonResponse = new JSONObject(response.getResponse());
                FormTemplate template = FormTemplate.fromJSON(jsonResponse);
                if (template == null) {
                    Log.e(TAG, "getFormTemplate: template error");
                    template = new FormTemplate(-103, "template error");
                }
                return template;
            } catch (JSONException e) {
                Log.e(TAG, "getFormTemplate error", e);
                return new FormTemplate(-103, "getFormTemplate error");
            }
        } else return new FormTemplate(response.getErrorCode(), response.getErrorMessage());
    }

    @Override
    public UserDataResponse retrieveUserInfo(String sessionKey, Integer contextType) {
        try {
            JSONObject request = new JSONObject();
            request.put("sessionKey", sessionKey);
            if (contextType != null)
                request.put("contextType", contextType);
            T4MResponse response = RpcUtils.safePostData(endpoint, "retrieveUserInfo", request, null, context);
            return new UserDataResponse(response);
        } catch (JSONException e) {
            Log.e(TAG, "logout request creation error", e);
            return new UserDataResponse(-103, "retrieveUserInfo error");
        }
    }

    @Override
    public T4MResponse submitFormData(String method, String function, String sessionKey, Map<String, String> userData, Integer contextType) {
        try {
            JSONObject request = new JSONObject();
            request.put("sessionKey", sessionKey);

            if (contextType != null)
                request.put("contextType", contextType);
            else
                request.put("contextType", 0);

            JSONObject formData = new JSONObject();
            for (String key : userData.keySet()) {
                formData.put(key, userData.get(key));
            }
            request.put("formData", formData);

            return RpcUtils.safePostData(endpoint, "submitFormData", request, null, context);
        } catch (JSONException e) {
            Log.e(TAG, function + " request creation error", e);
            return new T4MResponse(-103, function + " error");
        }
    }

    @Override
    public SessionInfo submitLogin(Map<String, Object> userData, String ctxNodeId, Integer contextType) {
        T4MResponse response;
        try {
            JSONObject formData = new JSONObject();
            LicenseManager licenseManager = com.syvoto.time4eid.core.manager.impl.ManagerFactory.getLicenseManager(context);
            /*Google Case*/
            if (T4Utils.isNotBlank(ctxNodeId) && ctxNodeId.equalsIgnoreCase("google")) {
                formData.put("nodeId", ctxNodeId);
            } /*with ctxNode from licence*/ else if (T4Utils.isNotBlank(licenseManager.getCtxNode())) {
                formData.put("nodeId", licenseManager.getCtxNode());
            } else {
                formData.put("nodeId", ctxNodeId);
            }
            if (contextType != null)
                formData.put("contextType", contextType);

            JSONObject formInput = new JSONObject();
            for (String key : userData.keySet()) {
                // Values are put as the objects they are, so numbers and booleans stay typed in
                // the JSON.
                formInput.put(key, userData.get(key));
            }
            formData.put("formData", formInput);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            formData.put("deviceInfo", createDeviceInfo(preferences.getString("pushId", null)));
            response = RpcUtils.safePostData(endpoint, "submitLogin", formData, null, context);
        } catch (JSONException e) {
            Log.e(TAG, "submitLogin request creation error", e);
            return new SessionInfo(-103, "SubmitLogin error");
        }
        if (response.hasError())
            return new SessionInfo(response.getErrorCode(), response.getErrorMessage());
        else {
            try {
                JSONObject jsonResponse = new JSONObject(response.getResponse());
                SessionInfo sessionInfo = SessionInfo.fromJSON(jsonResponse);
                if (sessionInfo != null)
                    openSession(sessionInfo, jsonResponse.optString("username"));
                return sessionInfo;
            } catch (JSONException e) {
                Log.e(TAG, "submitLogin error", e);
                return new SessionInfo(-103, "submitLogin error");
            }
        }
    }

    @Override
    public JSONArray getEnabledDevices() {
        JSONArray devices = enabledDevices;
        enabledDevices = null;
        return devices;
    }
}
