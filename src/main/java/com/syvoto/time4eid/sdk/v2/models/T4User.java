/*
 * Handles account and session operations: each method builds a JSON request, sends it
 * asynchronously through T4Command to a user or ID endpoint, and reports the outcome through a
 * callback. The four login entry points (credentials, alternate node, access token, existing
 * session key) pass their server reply into completeLogin. completeLogin stores the username,
 * session key and tokens in T4Config, then chains a token status refresh, an optional server
 * half-key request and an end-to-end certificate fetch before calling back. T4Config is the shared
 * state: requests read the session key from it, login and activation write it, and a successful
 * logout clears it.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.T4LicenseManager;
import com.syvoto.time4eid.sdk.v2.database.RSecurePinCertificate;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseWithObjectCallback;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is a snapshot of T4Config taken at construction, so a later login or logout does not
 * update an instance that already exists.
 */
public class T4User {
    /**
     * Either read from T4Config or overwritten with the account id by createAccount; logout and
     * resendActivationEmail send or use this value rather than rereading T4Config.
     */
    private String username;
    private int loginType;

    public T4User() {
        this.username = T4Config.getLoggedUser();
        this.loginType = T4Config.getLoginType();
    }

    static final String TAG = T4User.class.getName();

    /**
     * Records the user's answer about a certificate registration; the reply goes to the callback
     * unchanged, with no change to T4Config.
     */
    public static void acceptCertificateIssue(final String registrationId,
                                              final boolean choice,
                                              final long showDate,
                                              final T4ResponseCallback callback) {
        JSONObject params;
        try {
            params = new JSONObject();
            params.put("sessionKey", T4Config.getSessionKey());
            params.put("registrationId", registrationId);
            // The boolean is sent as an integer, so true becomes 1 and false becomes 0.
            params.put("choice", choice ? 1 : 0);
            params.put("showDate", showDate);
            // Stamped from the device clock in milliseconds at the moment the request is built,
            // next to the caller-supplied showDate.
            params.put("submissionDate", System.currentTimeMillis());
        } catch (JSONException exc) {
            // A JSON build failure reports -103 with the exception text and returns before any
            // request is sent.
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, exc.getLocalizedMessage()));
            return;
        }
        T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "acceptCertificateIssue", params, null, callback);
    }

    /**
     * Activates an account with the given session key and optional credentials; on success it
     * stores the logged user (login type 0), the session key, the remember-me flag and, when
     * asked, both tokens.
     */
    public static void activate(String username, String password, String sessionKey,
                                boolean rememberMe, T4ResponseCallback callback) {
        try {
            final JSONObject params = new JSONObject();
            params.put("sessionKey", sessionKey);

            if (username != null) {
                params.put("username", username);
            }
            if (password != null) {
                params.put("password", password);
            }
            // Device info and the remember-me flag are sent only when at least one credential is
            // given; with both null the request carries the session key alone.
            if (username != null || password != null) {
                params.put("deviceInfo", T4Command.createDeviceInfo());
                params.put("rememberMe", rememberMe);
            }

            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "activateUser", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            if (theResponse.hasError()) {
                                callback.onResponseReceived(theResponse);
                                return;
                            }
                            String response = theResponse.getResponse();
                            // An empty success body is passed through unchanged and nothing is
                            // written to T4Config.
                            if (response == null || response.length() == 0) {
                                callback.onResponseReceived(theResponse);
                                return;
                            }
                            try {
                                JSONObject userContents = new JSONObject(theResponse.getResponse());

                                // isNull is checked first, so a missing or JSON-null field becomes
                                // Java null instead of throwing; a null or blank key ends the flow
                                // with -103.
                                String sessionKey = userContents.isNull("sessionKey") ? null : userContents.getString("sessionKey");
                                if (T4Utils.isBlank(sessionKey)) {
                                    callback.onResponseReceived(new T4Response(-103, "SubmitLogin error"));
                                    return;
                                }
                                // The username in the reply takes precedence; the username
                                // argument is used only when the reply has none, and -24 is
                                // reported when neither exists.
                                String uname = userContents.isNull("username") ? null : userContents.getString("username");
                                if (uname == null) {
                                    uname = username;
                                }
                                if (uname == null) {
                                    callback.onResponseReceived(new T4Response(-24, "Missing param: username or userid must be specified"));
                                    return;
                                }

                                T4Config.setLoggedUser(uname, 0);
                                T4Config.setSessionKey(sessionKey);
                                T4Config.setRememberMe(rememberMe);
                                if (rememberMe) {
                                    if (userContents.isNull("tokenData")) {
                                        callback.onResponseReceived(new T4Response(-103, "Authenticate error"));
                                        return;
                                    }
                                    final JSONObject tokenData = userContents.getJSONObject("tokenData");
                                    final String sessionToken = tokenData.isNull("sessionToken") ? null : tokenData.getString("sessionToken");
                                    final String userToken = tokenData.isNull("userToken") ? null : tokenData.getString("userToken");
                                    // Tokens are stored only as a pair; if either one is missing,
                                    // the values stored earlier stay in place.
                                    if (userToken != null && sessionToken != null) {
                                        T4Config.setUserToken(userToken);
                                        T4Config.setSessionToken(sessionToken);
                                    }
                                }

                            } catch (JSONException e) {
                                Log.e(TAG, "authenticate request creation error", e);
                                callback.onResponseReceived(new T4Response(-103, "Authenticate error"));
                                return;
                            }
                            // On success the caller receives the server's original response, not
                            // one rebuilt from the parsed fields.
                            callback.onResponseReceived(theResponse);
                        }
                    });


        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Reads the session key from T4Config at call time and forwards the server reply to the
     * callback unchanged.
     */
    public static void completeCertRegistration(final String registrationId,
                                                final T4ResponseCallback callback) {
        try {
            String sessionKey = T4Config.getSessionKey();
            JSONObject params = new JSONObject();
            params.put("sessionKey", sessionKey);
            params.put("registrationId", registrationId);
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "completeCertRegistration", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            callback.onResponseReceived(theResponse);
                        }
                    });
        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Shared last step of every login path: it validates the reply, stores the identity in
     * T4Config and runs the follow-up chain before reporting the original loginResponse. An error
     * response is passed back as is.
     */
    public static void completeLogin(T4Response loginResponse, int loginType, Map<String, Object> loginData, T4ResponseCallback callback) {
        try {
            if (loginResponse.hasError()) {
                callback.onResponseReceived(loginResponse);
                return;
            }

            JSONObject userContents = new JSONObject(loginResponse.getResponse());

            String sessionKey = userContents.isNull("sessionKey") ? null : userContents.getString("sessionKey");
            if (T4Utils.isBlank(sessionKey)) {
                callback.onResponseReceived(new T4Response(-103, "SubmitLogin error: sessionKey is missing"));
                return;
            }

            // Username sources in order: the reply's "username", then loginData "username", then
            // loginData "userid". With loginData null, as in the access-token and session-key
            // paths, only the reply can supply it and the -24 check below is skipped.
            String uname = userContents.isNull("username")
                    ? (loginData == null ? null : (String) loginData.get("username"))
                    : userContents.getString("username");
            if (loginData != null) {
                if (uname == null) {
                    uname = (String) loginData.get("userid");
                }
                if (uname == null) {
                    callback.onResponseReceived(new T4Response(-24, "Missing param: username or userid must be specified"));
                    return;
                }
            }
            T4Config.setLoggedUser(uname, loginType);
            T4Config.setSessionKey(sessionKey);

            // Token data is optional here: if tokenData or either token is missing, getString
            // throws, the catch skips the store, and the login carries on with the previous
            // tokens.
            try {
                final JSONObject tokenData = userContents.getJSONObject("tokenData");
                final String sessionToken = tokenData.getString("sessionToken");
                final String userToken = tokenData.getString("userToken");
                if (userToken != null && sessionToken != null) {
                    T4Config.setUserToken(userToken);
                    T4Config.setSessionToken(sessionToken);
                }
            } catch (JSONException e) {
                e.getLocalizedMessage();
            }

            /*
             * Refresh the status of all tokens, then (if the implicit PIN is allowed) request the
             * server half key, and finally fetch the end-to-end certificate before reporting the
             * login response.
             */
            T4Token.updateStatusForAll(new T4ResponseWithObjectCallback() {
                @Override
                public void onResponseReceived(final T4Response updateStatusResponse, Object result) {
                    // The token status refresh result is not inspected; the chain continues
                    // whatever it returned. A half-key failure ends the chain with that error and
                    // skips the certificate fetch, but the session key stored above remains.
                    if (T4ID.getLicenseManager().getAllowImplicitPin()) {
                        T4Command.requestServerHalfKey(new T4ResponseCallback() {
                            @Override
                            public void onResponseReceived(T4Response requestServerHalfKeyResponse) {
                                if (requestServerHalfKeyResponse.hasError()) {
                                    callback.onResponseReceived(requestServerHalfKeyResponse);
                                    return;
                                }

                                T4Command.getEndToEndCertificate(new T4ResponseCallback() {
                                    @Override
                                    public void onResponseReceived(T4Response theResponse) {
                                        // The outcome of this call is ignored; the login response is reported anyway.
                                        callback.onResponseReceived(loginResponse);
                                    }
                                });
                            }
                        });
                    } else {
                        // Without implicit PIN, the half-key step is skipped and the end-to-end
                        // certificate is fetched directly.
                        T4Command.getEndToEndCertificate(new T4ResponseCallback() {
                            @Override
                            public void onResponseReceived(T4Response theResponse) {
                                // The outcome of this call is ignored; the login response is reported anyway.
                                callback.onResponseReceived(loginResponse);
                            }
                        });
                    }
                }
            });

            /*
             * Update certificates right after login
             */
            T4ID.updateCertificatesAsync(new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    // This update is started alongside the chain above and is not awaited; its
                    // failure is only logged and does not reach the login callback.
                    if (response.hasError()) {
                        Log.e(TAG, "Failed to update QR certificates: " + response.getErrorMessage());
                    }
                }
            });


        } catch (JSONException e) {
            // Reached when the reply cannot be parsed as JSON or a required field read throws.
            Log.e(TAG, "submitLogin request creation error", e);
            callback.onResponseReceived(new T4Response(-103, "SubmitLogin error: " + e.getLocalizedMessage()));
            return;
        }
    }

    /**
     * Registers an account in which the account id serves as the login, the first name and the
     * email. On success it returns a T4User carrying that id, but T4Config is not changed, so no
     * session is opened.
     */
    public static void createAccount(final String accountId,
                                     final String password,
                                     final T4ResponseWithObjectCallback callback) {
        try {
            final JSONObject params = new JSONObject();
            final JSONObject accountData = new JSONObject();
            final JSONObject userData = new JSONObject();
            accountData.put("login", accountId);
            userData.put("firstname", accountId);
            userData.put("email", accountId);
            params.put("accountData", accountData);
            params.put("applicationId", 1);
            params.put("userData", userData);
            params.put("password", password);
            // The default locale is sent in its toString form, for example "en_US".
            params.put("language", Locale.getDefault().toString());
            params.put("deviceInfo", T4Command.createDeviceInfo());
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "createAccount", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {

                            if (theResponse.hasError()) {
                                callback.onResponseReceived(theResponse, null);
                                return;
                            }
                            // The constructor reads loginType from T4Config as it stands now; only
                            // the username is replaced with the new account id.
                            T4User out = new T4User();
                            out.username = accountId;

                            callback.onResponseReceived(theResponse, out);
                        }
                    });
        } catch (JSONException exc) {
            // On a build failure the result object is null and nothing is logged.
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
        }
    }

    /**
     * Enrolls a certificate for a registration using a verified OTP from the given token. Without
     * a credential PIN, the OTP is sent directly; with one, the request goes through the
     * secure-PIN store path.
     */
    public static void enrollCertificate(final String registrationId,
                                         final T4TokenId tokenId,
                                         final String securityCode,
                                         final String credentialPin,
                                         final T4ResponseCallback callback) {
        /*
         * Find the token so that a matching Otp can be generated.
         */
        final T4Token tokenToEnroll = T4Token.find(tokenId);
        // An unknown token id ends the call with -4002 before any OTP or request is made.
        if (tokenToEnroll == null) {
            callback.onResponseReceived(new T4Response(-4002));
            return;
        }
        final T4Otp otp = tokenToEnroll.generateVerifiedOtp(false);
        // If no verified OTP can be produced, -34 is reported and no request is sent.
        if (otp == null) {
            callback.onResponseReceived(new T4Response(-34));
            return;
        }
        // A nesting value of 2 allows two delete-and-retry rounds on error 1028: 2, then 1028 with
        // a retry at 1, then 1028 with a retry at 0, then a third 1028 is reported. That makes at
        // most three enroll requests.
        if (credentialPin != null) {
            storeWithSecurePinAndEnroll(tokenToEnroll.getCtxNode(), registrationId, securityCode, otp.getRawValue(), credentialPin, 2, callback);
            return;
        }

        /*
         * Now that we have a token and an otp, we can construct the request.
         */
        try {
            final JSONObject params = T4Command.paramsWithSession(false);
            params.put("registrationId", registrationId);
            params.put("securityCode", securityCode);
            params.put("otp", otp.getRawValue());
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "enrollCertificate", params, new String[]{"otp"}, callback);
        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Wraps credentials in the map form used by login(Map…) with no context type and no social
     * type, so nodeId comes from the license context node.
     */
    public static void login(final String username, String password, boolean rememberMe, final T4ResponseCallback callback) {
        HashMap<String, Object> inputData = new HashMap<>();
        inputData.put("username", username);
        inputData.put("password", password);
        // The key is added only when true, because login(Map…) tests for the key's presence, not
        // its value; putting false would still turn remember-me on.
        if (rememberMe) {
            inputData.put("rememberMe", true);
        }
        // loginType is removed from the map and sent as a top-level field, while completeLogin
        // still stores login type 0 for this path.
        inputData.put("loginType", 1); //With Credentials
        login(inputData, null, null, callback);
    }

    /**
     * Reuses an existing session: it asks the server for user info with the given session key,
     * builds a login reply from the returned userid and the supplied tokens, and hands it to
     * completeLogin with type 0 and no loginData.
     */
    public static void loginWithSessionKey(final boolean rememberMe, final String sessionKey, final String sessionToken, final String userToken, final T4ResponseCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("sessionKey", sessionKey);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to Complete Login in loginWithSessionKey: " + e.getMessage());
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "retrieveUserInfo", params, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response t4Response) {

                        JSONObject loginResponseJSON = new JSONObject();
                        JSONObject tokenDataJSON = new JSONObject();

                        // A failed lookup is reported as is, and T4Config, including the
                        // remember-me flag, is left untouched.
                        if (t4Response.hasError()) {
                            Log.e(TAG, "Failed to Complete Login loginWithSessionKey: " +
                                    t4Response.getErrorCode() + ", " + t4Response.getErrorMessage());
                            callback.onResponseReceived(t4Response);
                            return;
                        }

                        try {
                            JSONObject resultobj = new JSONObject(t4Response.getResponse());
                            // The server's "userid" becomes the username written into the built
                            // login reply.
                            String username = resultobj.getString("userid");

                            loginResponseJSON.put("username", username);
                            loginResponseJSON.put("sessionKey", sessionKey);
                            tokenDataJSON.put("sessionToken", sessionToken);
                            tokenDataJSON.put("userToken", userToken);
                            loginResponseJSON.put("tokenData", tokenDataJSON);

                        } catch (JSONException e) {
                            Log.e(TAG, "Exception in loginWithSessionKey: " + e.getMessage());
                        }

                        T4Response t4Loginresponse = new T4Response();
                        t4Loginresponse.setResponse(loginResponseJSON.toString());
                        // The remember-me flag is written before completeLogin, so it is stored
                        // even if completeLogin then rejects the built reply.
                        T4Config.setRememberMe(rememberMe);
                        T4User.completeLogin(t4Loginresponse, 0, null, callback);
                    }
                });
    }

    /**
     * Requests an OTP push on the given channel for the username held in T4Config, read through a
     * fresh T4User snapshot. It uses the ID endpoint rather than the user endpoint.
     */
    public static void pushOtp(int channel, final T4ResponseCallback callback) {
        JSONObject params;
        String username;
        try {
            T4User currentUser = new T4User();
            username = currentUser.getUsername();
            params = T4Command.paramsWithSession(true);
            params.put("userId", username);
            params.put("channel", channel);
        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, exc.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "pushOTP", params, null, callback);
    }

    /**
     * Asks the server to email a password reset link; only the username, the locale and device
     * info are sent, with no session key.
     */
    public static void resetPassword(String username, final T4ResponseCallback callback) {
        JSONObject params;
        try {
            params = new JSONObject();
            params.put("username", username);
            params.put("language", Locale.getDefault().toString());
            params.put("deviceInfo", T4Command.createDeviceInfo());
        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, exc.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "sendEmailResetPassword", params, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response theResponse) {
                        callback.onResponseReceived(theResponse);
                    }
                });
    }

    /**
     * Like completeCertRegistration, but also sends the default locale; the reply is passed
     * through unchanged.
     */
    public static void retrieveCertRegistration(final String registrationId,
                                                final T4ResponseCallback callback) {
        try {
            String sessionKey = T4Config.getSessionKey();
            JSONObject params = new JSONObject();
            params.put("sessionKey", sessionKey);
            params.put("registrationId", registrationId);
            params.put("language", Locale.getDefault().toString());
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "retrieveCertRegistration", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            callback.onResponseReceived(theResponse);
                        }
                    });
        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Sends the session key from T4Config with the registration id; the reply is forwarded
     * unchanged, and a build failure gives -103.
     */
    public static void sendSecurityCode(String registrationId, final T4ResponseCallback callback) {
        try {
            String sessionKey = T4Config.getSessionKey();
            JSONObject params = new JSONObject();
            params.put("sessionKey", sessionKey);
            params.put("registrationId", registrationId);
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "sendSecurityCode", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            callback.onResponseReceived(theResponse);
                        }
                    });
        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));

        }
    }

    public int getLoginType() {
        return loginType;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Ends the session on the server and, only after a success reply, clears every stored session
     * item. An error reply leaves the local session in place.
     */
    public void logout(final T4ResponseCallback callback) {
        // With a blank stored session key, 516 is reported locally and no request is made.
        if (T4Utils.isBlank(T4Config.getSessionKey())) {
            callback.onResponseReceived(new T4Response(516, "Session not found"));
            return;
        }
        JSONObject params = null;
        try {
            params = T4Command.paramsWithSession(false);
        } catch (JSONException exc) {
            callback.onResponseReceived(new T4Response(-103, exc.getLocalizedMessage()));
            return;
        }

        T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "logout", params, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response theResponse) {

                        if (theResponse.hasError()) {
                            callback.onResponseReceived(theResponse);
                            return;
                        }
                        // The half key is removed for this instance's username snapshot, so the
                        // instance must have been created while the user was logged in.
                        T4Config.removeServerHalfKey(username);
                        T4Config.removeLoggedUser();
                        T4Config.removeSessionKey();
                        T4Config.removeSessionToken();
                        T4Config.removeUserToken();
                        T4Config.removeEncryptionKey();
                        T4Config.removeRememberMe();
                        T4Config.removeGoogleLoginScope();
                        callback.onResponseReceived(theResponse);
                    }
                });
    }

    /**
     * Resends the activation mail for this instance's username, so it needs an instance that holds
     * one, such as the object returned by createAccount.
     */
    public void resendActivationEmail(final T4ResponseCallback callback) {
        try {
            JSONObject params = new JSONObject();
            String appName = T4ID.getLicenseManager().getAppName();
            // When the license app name equals this fixed value, the host app's name in lower case
            // is sent instead; any other value is sent unchanged.
            appName = appName.equals("TIME4ID") ? T4ID.getmAppName().toLowerCase() : appName;
            params.put("applicationId", appName);
            params.put("username", username);
            params.put("language", Locale.getDefault().toString());
            params.put("deviceInfo", T4Command.createDeviceInfo());
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "resendActivationEmail", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            callback.onResponseReceived(theResponse);
                        }
                    });

        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));

        }
    }

    /**
     * Fetches user info for the current session; a contextType of 0 means the field is left out of
     * the request.
     */
    public void retrieveInfo(int contextType, final T4ResponseCallback callback) {
        try {
            JSONObject params = T4Command.paramsWithSession(false);
            // A null params object is reported as -103 before anything is sent.
            if (params == null) {
                callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }
            if (contextType != 0) {
                params.put("contextType", contextType);
            }
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "retrieveUserInfo", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            callback.onResponseReceived(theResponse);
                        }
                    });
        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Submits user form data for the current session; null userData and a contextType of 0 are
     * both left out of the request.
     */
    public void setInfo(int contextType, JSONObject userData, final T4ResponseCallback callback) {
        try {
            JSONObject request = T4Command.paramsWithSession(false);
            if (request == null) {
                callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }
            if (userData != null) {
                request.put("formData", userData);
            }
            if (contextType != 0) {
                request.put("contextType", contextType);
            }
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "submitUserInfo", request, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            callback.onResponseReceived(theResponse);
                        }
                    });
        } catch (JSONException exc) {
            Log.e(TAG, exc.getMessage(), exc);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Stores the credential PIN certificate for the context node and then enrolls with the
     * parameters that the store call returned. On error 1028 it deletes the stored record and
     * calls itself with nestingAllowed reduced by one.
     */
    static void storeWithSecurePinAndEnroll(final String ctxNode, final String registrationId,
                                            final String securityCode, final String otp, final String credentialPin,
                                            final int nestingAllowed, final T4ResponseCallback callback) {
        T4SecurePinCertificate.storeWithSecurePinCertificate(ctxNode, otp, credentialPin, new T4ResponseWithObjectCallback() {
            @Override
            public void onResponseReceived(T4Response theResponse, Object result) {
                if (theResponse.hasError()) {
                    callback.onResponseReceived(theResponse);
                    return;
                }

                try {
                    // The store callback's result object becomes the request body, so the store
                    // call decides the base fields and this code only adds the session and
                    // registration fields.
                    final JSONObject params = (JSONObject) result;
                    // add 'sessionKey', 'registrationId' & 'securityCode' to the params returned by the store call
                    params.put("sessionKey", T4Config.getSessionKey());
                    params.put("registrationId", registrationId);
                    params.put("securityCode", securityCode);
                    T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "enrollCertificate", params, null,
                            new T4ResponseCallback() {
                                @Override
                                public void onResponseReceived(T4Response theResponse) {
                                    // On error 1028, delete the stored certificate for this node and retry while nesting is allowed
                                    if (theResponse.hasError() && theResponse.getErrorCode().intValue() == 1028 && nestingAllowed > 0) {
                                        // The deletion runs as an async Realm transaction, and the
                                        // retry starts only from onSuccess, after the first record
                                        // matching ctxNode has been removed.
                                        T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                RSecurePinCertificate existingCertificate = realm.where(RSecurePinCertificate.class).equalTo("ctxNode", ctxNode).findFirst();
                                                if (existingCertificate != null) {
                                                    existingCertificate.deleteFromRealm();
                                                }
                                            }
                                        }, new Realm.Transaction.OnSuccess() {
                                            @Override
                                            public void onSuccess() {
                                                // The retry reuses the same OTP, security code and
                                                // PIN; only the nesting counter goes down.
                                                storeWithSecurePinAndEnroll(ctxNode, registrationId, securityCode, otp, credentialPin, nestingAllowed - 1, callback);
                                            }
                                        }, new Realm.Transaction.OnError() {
                                            @Override
                                            public void onError(Throwable error) {
                                                // A failed deletion ends the flow with 768 and the
                                                // Realm error text instead of the server's 1028
                                                // response.
                                                callback.onResponseReceived(new T4Response(768, "Error deleting old SecurePin certificate: " + error.getLocalizedMessage()));
                                            }
                                        });
                                        return;
                                    }
                                    callback.onResponseReceived(theResponse);
                                }
                            });

                } catch (JSONException exc) {
                    Log.e(TAG, exc.getMessage(), exc);
                    callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                }
            }
        });

    }

    /**
     * Generic login: it picks a nodeId, splits loginData into control values and form fields,
     * submits the login, and passes the reply to completeLogin.
     */
    public static void login(Map<String, Object> loginData, Integer contextType, String socialLoginType, final T4ResponseCallback callback) {
        try {
            T4LicenseManager licenseManager = T4ID.getLicenseManager();

            JSONObject params = new JSONObject();
            int loginType = 0;
            boolean isGoogleLogin = false;
            // Node choice: a non-blank social type with an alternate node in the license uses that
            // node; otherwise the license context node is used if not blank; otherwise the raw
            // socialLoginType, which may be null, is sent.
            if (socialLoginType != null && socialLoginType.trim().length() > 0 && T4ID.getLicenseManager().getAlternateLoginNode(socialLoginType) != null) {
                // Only this match makes completeLogin store login type 1; other social types with
                // an alternate node still store 0.
                if (socialLoginType.equalsIgnoreCase("google"))
                    isGoogleLogin = true;
                params.put("nodeId", T4ID.getLicenseManager().getAlternateLoginNode(socialLoginType));
            } else {
                if (T4Utils.isNotBlank(licenseManager.getCtxNode())) {
                    params.put("nodeId", licenseManager.getCtxNode());
                } else {
                    params.put("nodeId", socialLoginType);
                }
            }

            if (contextType != null) {
                params.put("contextType", contextType);
            }

            final JSONObject formData = new JSONObject();
            // Remember-me depends on whether the key is present, not on its value, and is written
            // to T4Config before the request is sent.
            if (loginData.containsKey("rememberMe")) {
                T4Config.setRememberMe(true);
            } else {
                T4Config.setRememberMe(false);
            }
            // Each entry goes to exactly one place: "loginType" becomes a top-level field,
            // "googleScope" is saved in T4Config and not sent, and every other entry is copied
            // into formData.
            for (Map.Entry<String, Object> entry : loginData.entrySet()) {
                if (entry.getKey().equals("loginType")) {
                    loginType = (Integer) entry.getValue();
                } else if (entry.getKey().equals("googleScope")) {
                    T4Config.setGoogleLoginScope((String) entry.getValue());
                } else {
                    formData.put(entry.getKey(), entry.getValue());
                }
            }

            params.put("formData", formData);
            params.put("deviceInfo", T4Command.createDeviceInfo());
            // Sent as 0 when the map has no loginType entry.
            params.put("loginType", loginType);

            final boolean finalIsGoogleLogin = isGoogleLogin;
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "submitLogin", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            // loginData is passed on so completeLogin can fall back to its
                            // username or userid when the reply has none.
                            completeLogin(theResponse, finalIsGoogleLogin ? 1 : 0, loginData, callback);
                        }
                    });
        } catch (JSONException exc) {
            Log.e(TAG, "submitLogin request creation error", exc);
            callback.onResponseReceived(new T4Response(-103, "SubmitLogin error"));
        }
    }

    /**
     * Logs in with an external access token against the license context node; completeLogin gets
     * type 0 and no loginData, so the username must come from the server reply.
     */
    public static void login(String accessToken, String ctxNode, T4ResponseCallback callback) {
        try {
            T4LicenseManager licenseManager = T4ID.getLicenseManager();
            JSONObject params = new JSONObject();
            params.put("accessToken", accessToken);
            params.put("nodeId", licenseManager.getCtxNode());
            params.put("deviceInfo", T4Command.createDeviceInfo());


            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "submitAccessTokenLogin", params, null,
                    new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response theResponse) {
                            int loginType = 0;
                            completeLogin(theResponse, loginType, null, callback);
                        }
                    });
        } catch (JSONException exc) {
            Log.e(TAG, "submitLogin request creation error", exc);
            callback.onResponseReceived(new T4Response(-103, "SubmitLogin error"));
        }
    }
}
