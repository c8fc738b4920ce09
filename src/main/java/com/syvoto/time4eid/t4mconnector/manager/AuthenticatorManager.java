/*
 * Declares the account-side operations: login, remember-me login and logout, reading and writing
 * user info, password reset, and user creation and activation. It also covers form templates and
 * submission, company service icons and profiles, the push id, and PIN protection changes. Cookie
 * and header setters sit beside the request methods, and getHeaderList reads the headers back.
 * Several calls come in pairs, where one overload adds a trailing version or service id, or the
 * user and session ids.
 */
package com.syvoto.time4eid.t4mconnector.manager;

import android.app.Activity;

import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.interfaces.ChangeProtectionCallback;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.t4mconnector.enums.IconSizeEnum;
import com.syvoto.time4eid.t4mconnector.enums.T4MLanguageEnum;
import com.syvoto.time4eid.t4mconnector.enums.T4MTemplateLayoutEnum;
import com.syvoto.time4eid.t4mconnector.models.FormTemplate;
import com.syvoto.time4eid.t4mconnector.models.ProfileInfo;
import com.syvoto.time4eid.t4mconnector.models.SessionInfo;
import com.syvoto.time4eid.t4mconnector.models.T4MDataResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MResponse;
import com.syvoto.time4eid.t4mconnector.models.UserDataResponse;

import java.util.Map;

import org.json.JSONArray;

public interface AuthenticatorManager {

    /**
     * There are two cookie entry points with the same signature; what separates updating from
     * setting is left to the implementing class.
     */
    void updateCookie(String cookie);
    void setCookie(String cookie);
    UserDataResponse retrieveUserInfo(String userId, Integer version);
    UserDataResponse retrieveUserInfo(String userId);
    T4MResponse setUserInfo(String userId, Map<String, String> data);
    /**
     * Returns a raw org.json array rather than a model type, so callers parse the device entries
     * themselves.
     */
    JSONArray getEnabledDevices(String userId, String sessionId);
    JSONArray getEnabledDevices();
    /**
     * Login data is a loosely typed map of names to objects. No checked exception is declared, so
     * the outcome has to be read from the returned SessionInfo.
     */
    SessionInfo submitLogin(Map<String, Object> data, String lang, Integer version);
    SessionInfo submitLogin(Map<String, Object> data, String lang);
    SessionInfo rememberMeLogin(String userId, String rememberToken);
    T4MResponse logout(String sessionId);
    T4MResponse sendEmailResetPassword(String userId, String tenantId, String callbackUrl);
    T4MResponse createUser(String userId, String userEmail, String recoverEmail, String recoverPassword, String companyId);
    T4MResponse activateUser(String email);
    T4MResponse resendActivationEmail(String userId, String companyId);
    /**
     * The layout is passed both as a string and as a T4MTemplateLayoutEnum; the shorter overload
     * omits only serviceId.
     */
    FormTemplate  getFormTemplate(String formId, String layout, T4MTemplateLayoutEnum layoutEnum, T4MLanguageEnum language, Integer serviceId);
    FormTemplate  getFormTemplate(String formId, String layout, T4MTemplateLayoutEnum layoutEnum, T4MLanguageEnum language);
    T4MResponse submitFormData(String clientId, String formId, String language, Map<String, String> formData, Integer version);
    T4MResponse submitFormData(String clientId, String formId, String language, Map<String, String> formData);
    Map<String,String> getHeaderList();
    void setHeader(String key, String value);
    /**
     * Icons are requested by id and version, and the size uses IconSizeEnum, whose toString gives
     * the codes XS through XL.
     */
    T4MDataResponse getCompanyServiceIcon(String iconId, String iconVers, String userId, IconSizeEnum size);
    T4MResponse getCompanyServiceInfo(String serviceId, String option, String companyId, IconSizeEnum iconSize, String language);
    ProfileInfo getServiceProfile(String serviceId, String userId);
    T4MResponse modifyPushId(String userId, String pushId);
    String getAppVersion();
    void removeHeader(String key);
    /**
     * Returns nothing, so any result can come only through the callback. The Activity argument
     * ties the call to an Android screen.
     */
    void changeProtection(OtpAccountId accountId, String currentPin, String securePin, OtpPinProtection protection, boolean isBiometricAvailable, ChangeProtectionCallback callback, Activity activity);
    /**
     * Deprecated synchronous form of the PIN change. Unlike changeProtection, it takes a header
     * token, returns a response and declares WrongPinException.
     */
    @Deprecated
    T4MResponse changePin(String headerToken, OtpAccountId accountId, String currentPin, String newPin, OtpPinProtection protection, boolean isBiometricAvailable) throws WrongPinException;
}
