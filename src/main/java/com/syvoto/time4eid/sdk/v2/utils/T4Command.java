/*
 * Sends JSON-RPC 2.0 requests over HTTP POST to the endpoints set by the license manager and turns
 * the replies into T4Response or T4DataResponse objects; the async variants run the same work in
 * an AsyncTask and hand the result to a callback. Requests that name secure parameters move those
 * values into an AES-encrypted blob using a shared, reference-counted end-to-end key, and the key
 * itself is sent encrypted with a server certificate that is fetched on demand. Certain server
 * error codes trigger one automatic retry after refreshing the certificate, renewing the session
 * with stored tokens, or logging in again with a Google token. Static state is shared by every
 * call: the request id counter, extra HTTP headers including the cookie, the end-to-end key with
 * its lock counter and last-lock time, and cached TLS helpers. Other helpers build device info and
 * session parameters, fetch the server half key, and move locally stored tokens to the shared
 * store.
 */
package com.syvoto.time4eid.sdk.v2.utils;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.T4LicenseManager;
import com.syvoto.time4eid.sdk.v2.constants.T4Error;
import com.syvoto.time4eid.sdk.v2.enums.T4LicenseType;
import com.syvoto.time4eid.sdk.v2.exceptions.T4CIAGenException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4DecipherException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4WrongPinException;
import com.syvoto.time4eid.sdk.v2.interfaces.T4DataResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4ContentResolver;
import com.syvoto.time4eid.sdk.v2.models.T4DataResponse;
import com.syvoto.time4eid.sdk.v2.models.T4RealmTokenStore;
import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.models.T4Token;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share one header map, one request id counter and one
 * end-to-end key. The class is used without creating instances.
 */
@SuppressWarnings("unchecked")
public class T4Command {

    private static final String TAG = T4Command.class.getName();
    /**
     * These four endpoints are read once, when the class is initialized, from T4ID's license
     * manager. The license manager must therefore be set up before any member of T4Command is
     * first touched, and later changes to it are not seen here.
     */
    public static final String T4USER_ENDPOINT = T4ID.getLicenseManager().getTime4userEndpoint();
    public static final String T4ID_ENDPOINT = T4ID.getLicenseManager().getTime4eidEndpoint();
    public static final String VRAO_ENDPOINT = T4ID.getLicenseManager().getVRaoEndpoint();
    public static final String OAUTH_ENDPOINT = T4ID.getLicenseManager().getOauthEndpoint();
    private static final String UTF_8 = "UTF-8";
    /**
     * A secureParams array holding only this value moves every parameter into the encrypted blob,
     * including the language added by createRequestJSON.
     */
    private static final String SECURE_ALL_PARAMS = "*";
    public static final String HEADER_SET_COOKIE = "Set-Cookie";
    public static final String HEADER_COOKIE = "Cookie";
    public static final String URL = "url";

    /**
     * Field names of the JSON-RPC 2.0 envelope written by createRequestJSON and of the reply read
     * by postDataProcessResult.
     */
    private static final String METHOD_KEY = "method";
    private static final String PARAMS_KEY = "params";
    private static final String JSONRPC_VERSION_FIELDNAME = "jsonrpc";
    private static final String JSONRPC_VERSION = "2.0";
    private static final String ID_KEY = "id";
    private static final String RESULT_KEY = "result";
    private static final String ERROR_KEY = "error";
    private static final String ERROR_MESSAGE_KEY = "message";
    private static final String ERROR_CODE_KEY = "code";


    public final static String CONTENT_LENGTH = "Content-Length";
    public final static String CONTENT_TYPE = "Content-Type";
    public final static String APPLICATION_JSON = "application/json";
    public final static String APPLICATION_XML = "application/xml";
    public final static String APPLICATION_PDF = "application/pdf";
    /**
     * Values are milliseconds: 10 × 1000 = 10 s, 1000 × 60 = 1 min and 20 × 1000 × 60 = 1,200,000
     * ms = 20 min.
     */
    private static final int TIMEOUT_CONNECTION = 10 * 1000;
    private static final int TIMEOUT_SOCKET = 1000 * 60;
    private static final int TIMEOUT_SOCKET_BIG = 20 * 1000 * 60;
    /**
     * Extra headers added to every POST made by this class. It is one static HashMap edited
     * through setHeader, removeHeader, setCookie and updateCookie, and getHeaderList exposes it
     * directly.
     */
    private static final Map<String, String> HTTP_HEADERS = new HashMap<>();
    /**
     * Last JSON-RPC id handed out; createRequestJSON advances it before each request.
     */
    private static int LAST_ID = 0;
    /**
     * End-to-end AES key shared by all secure requests in flight. getEnd2EndEncryptionKey sets it,
     * postDataProcessResult reads it to decrypt encryptedData results, and it is cleared when
     * releaseEnd2EndEncryptionKey brings e2e_lockCounter to zero.
     */
    private static byte[] e2e_encryptionKey = null;
    /**
     * Number of holds on e2e_encryptionKey that have not yet been released.
     */
    private static int e2e_lockCounter = 0;
    /**
     * Time of the most recent getEnd2EndEncryptionKey call. A gap of more than 30 minutes makes
     * the next call fetch a fresh key.
     */
    private static Date e2e_lastLockTime = null;


    /**
     * Builds the JSON-RPC envelope around params and, when secureParams is not null, encrypts the
     * named values. params is changed in place: language is added, moved keys are removed, and
     * encryptionKey and encryptedData are added. A caller that reuses the same object, as the
     * retries in callApiForJsonResponseInternal do, therefore passes it in this changed form. Each
     * call with secureParams takes one hold on the shared end-to-end key, and the caller must
     * release it.
     */
    private static JSONObject createRequestJSON(String method, JSONObject params, String[] secureParams, Context context) throws JSONException {

        // The device locale's language code is sent with every request, secure or not.
        params.put("language", context.getResources().getConfiguration().locale.getLanguage());

        if (secureParams != null) {

            // The server certificate is needed to encrypt the symmetric key. When none is stored
            // yet, it is fetched synchronously once, and that requires a sessionKey already
            // present in params.
            byte[] certificate = T4Config.getEndToEndCertificate();
            if (certificate == null) {
                if (!params.has("sessionKey") || params.isNull("sessionKey")) {
                    throw new JSONException("SessionKey required for secureParams commands");
                }

                params.getString("sessionKey");
                // This nested call passes null secureParams, so it cannot come back into this
                // branch and loop.
                T4Response response = getEndToEndCertificateInternal();
                if (response.hasError()) {
                    throw new JSONException(response.getErrorMessage());
                } else {
                    certificate = T4Config.getEndToEndCertificate();
                    if (certificate == null) {
                        throw new JSONException("Internal error storing End2end certificate");
                    }
                }
            }

            JSONObject secureData = new JSONObject();
            // Example: secureParams {"*"} with params {sessionKey, secret, language} moves all
            // three into secureData and leaves params empty before the key fields are added.
            // secureParams {"secret"} moves only that key, and listed names that are missing or
            // null are skipped.
            if (secureParams.length == 1 && secureParams[0].equals(SECURE_ALL_PARAMS)) {
                Map<String, ?> paramsMap = T4ByteUtils.jsonToMap(params);
                for (Map.Entry<String, ?> entry : paramsMap.entrySet()) {
                    secureData.put(entry.getKey(), entry.getValue());
                    params.remove(entry.getKey());
                }
            } else {
                for (String param : secureParams) {
                    if ((params.has(param)) && !params.isNull(param)) {
                        secureData.put(param, params.get(param));
                        params.remove(param);
                    }
                }
            }

            // Takes one hold on the shared key; callApiForJsonResponseInternal releases it in its
            // finally block.
            final byte[] encryptionKey = getEnd2EndEncryptionKey("T4Command:createRequestJSON");
            if (encryptionKey == null) {
                // only the parameter names are logged, the values may hold the session key
                T4ID.crashlyticsLog("createRequestJSON - encryptionKey is Null for command: " + method + " params: " + params.names());
                throw new JSONException("Unable to retrieve symmetric end2end encryption key");
            }

            // encryptionKey is sent whenever secureParams is given, even if no value was moved.
            // encryptedData is added only when at least one value was moved. Both are Base64
            // without line breaks.
            params.put("encryptionKey", Base64.encodeToString(T4CryptoUtils.encryptEncryptionKey(certificate, encryptionKey), Base64.NO_WRAP));

            if (secureData.length() > 0) {
                params.put("encryptedData", Base64.encodeToString(T4CryptoUtils.aesEncryptData(secureData.toString().getBytes(Charset.forName(UTF_8)), encryptionKey, true), Base64.NO_WRAP));
            }
        }

        // Example: when LAST_ID is Integer.MAX_VALUE - 1, the next id is MAX_VALUE % MAX_VALUE =
        // 0, so ids wrap to 0 and never go negative.
        LAST_ID = (LAST_ID + 1) % Integer.MAX_VALUE;
        JSONObject result = new JSONObject();
        result.put(JSONRPC_VERSION_FIELDNAME, JSONRPC_VERSION);
        result.put(METHOD_KEY, method);
        result.put(PARAMS_KEY, params);
        result.put(ID_KEY, LAST_ID);
        return result;
    }

    /**
     * Blocking call with TIMEOUT_SOCKET that allows one automatic retry. It does network I/O on
     * the calling thread.
     */
    public static T4Response callApiForJsonResponse(final String endpoint, final String method, final JSONObject params, final String[] secureParams) throws JSONException {
        int timeout = TIMEOUT_SOCKET;
        return callApiForJsonResponseInternal(endpoint, method, params, secureParams, timeout, true);
    }

    /**
     * Same call as callApiForJsonResponse, but the callback receives the response from
     * onPostExecute, on the main thread.
     */
    public static void callApiForJsonResponseAsync(final String endpoint, final String method, final JSONObject params, final String[] secureParams, final T4ResponseCallback t4ResponseCallback) {
        callApiForJsonResponseInternalAsync(endpoint, method, params, secureParams, t4ResponseCallback, TIMEOUT_SOCKET, true);
    }

    /**
     * doInBackground runs the blocking call off the main thread, and onPostExecute hands the
     * result to the callback on the main thread. The callback must not be null.
     */
    @SuppressLint("StaticFieldLeak")
    private static void callApiForJsonResponseInternalAsync(final String endpoint, final String method, final JSONObject params, final String[] secureParams, final T4ResponseCallback t4ResponseCallback, final int timeout, final boolean retry) {

        new AsyncTask<Void, Void, T4Response>() {
            @Override
            protected T4Response doInBackground(Void... voids) {
                return callApiForJsonResponseInternal(endpoint, method, params, secureParams, timeout, retry);
            }

            @Override
            protected void onPostExecute(T4Response response) {
                super.onPostExecute(response);
                t4ResponseCallback.onResponseReceived(response);
            }
        }.execute();
    }

    /**
     * Same as callApiForJsonResponse, but passes TIMEOUT_SOCKET_BIG as the timeout argument.
     */
    public static T4Response callApiForJsonResponseWithLongTimeout(final String endpoint, final String method, final JSONObject params, final String[] secureParams) throws JSONException {
        return callApiForJsonResponseInternal(endpoint, method, params, secureParams, TIMEOUT_SOCKET_BIG, true);
    }

    /**
     * Runs one JSON-RPC call and maps exceptions to codes: JSONException to -103, IOException to
     * -106 and GeneralSecurityException to -105. When retry is true and the server answers with a
     * known error code, it repairs state and calls itself once more with retry false, so at most
     * one repeat of the original call is made. The session key is captured before the request so
     * rememberMeLogin can tell whether it has been replaced in the meantime.
     */
    public static T4Response callApiForJsonResponseInternal(final String endpoint, final String method, final JSONObject params, final String[] secureParams, final int timeout, final boolean retry) {

        String sessionKey = null;
        boolean isReleaseEnd2EndEncryptionKeyNeeded = false;
        try {
            Context context = T4ID.getApplicationContext();
            sessionKey = T4Config.getSessionKey();
            JSONObject request = createRequestJSON(method, params, secureParams, context);
            // the end2end key is held only once the request has been created
            isReleaseEnd2EndEncryptionKeyNeeded = (secureParams != null);
            // postDataInternal decrypts any encryptedData result with the shared key, so it must
            // run before the finally block releases the hold.
            T4Response response = postDataInternal(endpoint, request, timeout, context);
            if (response == null)
                return new T4Response(-107, "unexpected response");

            if (response.hasError() && retry ) {
                int errorCode = response.getErrorCode();
                // Cipher and certificate errors from either service refetch the end-to-end
                // certificate and retry once. The retry's result is returned even if the refetch
                // failed.
                if (errorCode == T4Error.T4ID_CIPHER_DECIPHER_ERR || errorCode == T4Error.T4ID_ENDTOENDCERT_INVALID
                        || errorCode == T4Error.T4USER_ENDTOENDCERT_INVALID || errorCode == T4Error.T4USER_CIPHER_DECIPHER_ERR) {
                    getEndToEndCertificateInternal();
                    return callApiForJsonResponseInternal( endpoint,  method,  params,  secureParams,  timeout,  false);
                }
                // The codes below are handled only on the first attempt; any other error code is
                // returned unchanged.
                switch (errorCode) {
                    // For 515 and 516 the stored encryption key is dropped. A renewal is tried
                    // only when remember-me is on, a user is logged in, and both the user token
                    // and the session token are stored; otherwise the original error is returned.
                    case 516:
                    case 515:
                        T4Config.removeEncryptionKey();
                        if (!T4Config.getRememberMe()) {
                            return response;
                        }
                        if (T4Utils.isBlank(T4Config.getLoggedUser())) {
                            return response;
                        }

                        String sessionToken = T4Config.getSessionToken();
                        boolean hasSessionToken = (T4Utils.isNotBlank(T4Config.getUserToken()) && T4Utils.isNotBlank(sessionToken));
                        if (hasSessionToken) {

                            // rememberMeLogin is synchronized on the class and skips the login
                            // when the stored session key differs from the one captured at the
                            // start of this call. createDeviceInfo may return null, and then
                            // deviceInfo is left out of the request.
                            T4Response loginResponse = rememberMeLogin(sessionKey, false, T4Command.createDeviceInfo());

                            if (loginResponse.hasError()) {
                                // On a failed renewal, local broadcast listeners receive
                                // T4ID_SESSION_EXPIRED, and the session callback, if one is set,
                                // is told the session cannot be renewed.
                                Intent i = new Intent("T4ID_SESSION_EXPIRED");
                                LocalBroadcastManager.getInstance(T4ID.getApplicationContext()).sendBroadcast(i);
                                if (T4ID.getSessionCallback() != null)
                                    T4ID.getSessionCallback().onSessionNotRenewable();
                                // the end2end key is not released on this path
                                isReleaseEnd2EndEncryptionKeyNeeded = false;
                                return loginResponse;
                            }

                            //Retry
                            params.put("sessionKey", T4Config.getSessionKey());
                            // Retries once with the session key that rememberMeLogin stored.
                            return callApiForJsonResponseInternal(endpoint, method, params, secureParams, timeout, false);
                        } else {
                            return response;
                        }

                    // For 13057 and 517, a new login is tried with a Google token for the logged
                    // user, but only when both the user and the stored Google login scope are set.
                    case 13057:
                    case 517:
                        String userSentId = T4Config.getLoggedUser();
                        if (T4Utils.isBlank(userSentId)) {
                            return response;
                        }

                        String scope = T4Config.getGoogleLoginScope();
                        if (T4Utils.isBlank(scope)) {
                            return response;
                        }

                        try {
                            //get IdToken from user
                            Account account = new Account(userSentId, "com.google");
                            // GoogleAuthUtil.getToken blocks while it fetches the token, so this
                            // branch, like the rest of the method, must run off the main thread.
                            String idToken = GoogleAuthUtil.getToken(T4ID.getApplicationContext(), account, scope);

                            JSONObject formData = new JSONObject();
                            JSONObject reqParams = new JSONObject();
                            formData.put("username", userSentId);
                            formData.put("googleToken", idToken);
                            formData.put("rememberMe", true);

                            reqParams.put("nodeId", "google");
                            reqParams.put("contextType", 0);
                            reqParams.put("loginType", 1);
                            reqParams.put("formData", formData);
                            // When createDeviceInfo returns null, JSONObject.put removes the key,
                            // so the login is sent without deviceInfo.
                            reqParams.put("deviceInfo", T4Command.createDeviceInfo());

                            // The login call passes retry false and no secure parameters, so it
                            // cannot start this same recovery again. Any error from it returns the
                            // first response.
                            T4Response secondResponse = callApiForJsonResponseInternal(T4USER_ENDPOINT, "submitLogin", reqParams, null, TIMEOUT_SOCKET, false);

                            if (secondResponse.hasError()) {
                                return response;
                            } else {
                                // A missing sessionKey in the login result throws JSONException;
                                // the inner catch does not handle it, so the outer catch turns it
                                // into -103.
                                JSONObject responseJSON = new JSONObject(secondResponse.getResponse());
                                String sessionKeyenc = responseJSON.getString("sessionKey");
                                if (T4Utils.isBlank(sessionKeyenc)) {
                                    return response;
                                }

                                // Tokens and the new session key are stored only when tokenData is
                                // present. params gets the new key before the single retry.
                                if (!responseJSON.isNull("tokenData")) {
                                    JSONObject loginData = responseJSON.getJSONObject("tokenData");

                                    String newSessionToken = loginData.getString("sessionToken");
                                    T4Config.setUserToken(loginData.getString("userToken"));
                                    T4Config.setSessionToken(newSessionToken);
                                    T4Config.setSessionKey(sessionKeyenc);
                                    params.put("sessionKey", sessionKeyenc);
                                    return callApiForJsonResponseInternal(endpoint, method, params, secureParams, timeout, false);
                                } else {
                                    return response;
                                }
                            }
                        } catch (IOException transientEx) {
                            // network or server error
                            Log.e(TAG, "Error retrieving ID token.", transientEx);
                            return response;
                        } catch (GoogleAuthException e2) {
                            Log.e(TAG, "Error retrieving ID token.", e2);
                            return response;
                        }
                }
            }
            // Success, errors with no recovery, and any error once retry is false all end here.
            return response;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            // -103 also covers a request that could not be built, such as a secure call with no
            // session key and no stored certificate.
            return new T4Response(-103, e.getLocalizedMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return new T4Response(-106, e.getLocalizedMessage());
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            return new T4Response(-105, e.getLocalizedMessage());
        } finally {
            // Runs on every exit from the try, including the returns inside the recovery branches,
            // except the renewal-failure path that cleared the flag.
            if (isReleaseEnd2EndEncryptionKeyNeeded) {
                T4Command.releaseEnd2EndEncryptionKey("T4Command:callApiForJsonResponseInternal");
            }
        }
    }

    /**
     * Blocking call that returns the raw reply body and its content type instead of a parsed
     * JSON-RPC result. No parameters are encrypted.
     */
    public static T4DataResponse callApiForComplexContent(String url, String method, JSONObject params) {
        return callApiForComplexContentInternal(url, method, params);
    }

    /**
     * Runs callApiForComplexContentInternal in an AsyncTask and delivers the result on the main
     * thread.
     */
    public static void callApiForComplexContentAsync(String url, String method, JSONObject params, T4DataResponseCallback t4DataResponseCallback) {
        callApiForComplexContentInternalAsync(url, method, params, t4DataResponseCallback);

    }

    @SuppressLint("StaticFieldLeak")
    private static void callApiForComplexContentInternalAsync(final String url, final String method, final JSONObject params, final T4DataResponseCallback t4DataResponseCallback) {

        new AsyncTask<Void, Void, T4DataResponse>() {
            @Override
            protected T4DataResponse doInBackground(Void... voids) {
                return callApiForComplexContentInternal(url, method, params);
            }

            @Override
            protected void onPostExecute(T4DataResponse response) {
                super.onPostExecute(response);
                t4DataResponseCallback.onResponseReceived(response);
            }
        }.execute();
    }

    /**
     * Posts the JSON-RPC request and reads the whole body into memory. The HTTP status is not
     * checked. HttpURLConnection.getInputStream throws IOException for statuses of 400 and above,
     * and that maps to -106.
     */
    private static T4DataResponse callApiForComplexContentInternal(String url, String method, JSONObject params) {
        Context context = T4ID.getApplicationContext();
        try {
            URL serverUrl = new URL(url);
            JSONObject request = createRequestJSON(method, params, null, context);
            byte[] contentBytes = request.toString().getBytes(UTF_8);
            final HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
            // Integration licenses and licenses that allow untrusted SSL roots get the cached
            // socket factory and hostname verifier. Plain HTTP connections fail the cast and keep
            // their defaults.
            if (T4ID.getLicenseManager().getLicenseType() == T4LicenseType.INTEGRATION || T4ID.getLicenseManager().isSupportUntrustedSSLRoot()) {
                try {
                    HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
                    secureConnection.setSSLSocketFactory(getIntegrationSSLSocketFactory());
                    secureConnection.setHostnameVerifier(getIntegrationHostnameVerifier());
                } catch (ClassCastException cce) {
                    // not an HTTPS connection
                }
            }
            connection.setRequestMethod("POST");
            // Only the connect timeout is set, to TIMEOUT_SOCKET_BIG. No read timeout is set, so
            // the default of no limit applies to reading.
            connection.setConnectTimeout(TIMEOUT_SOCKET_BIG);
            connection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON + ";charset=" + UTF_8);
            connection.setRequestProperty(CONTENT_LENGTH, Long.valueOf(contentBytes.length).toString());
            // Each stored extra header, including any Cookie kept by updateCookie, is added to the
            // request.
            if (!T4Command.getHeaderList().isEmpty()) {
                for (Map.Entry<String, String> entry : HTTP_HEADERS.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);

            final OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(UTF_8));
            out.flush();
            out.close();

            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Cookies from the reply are merged on every status except HTTP 302. updateCookie
            // changes only the values of cookies already held.
            if (status != HttpURLConnection.HTTP_MOVED_TEMP) {
                String setCookie = connection.getHeaderField("Set-Cookie");
                if (setCookie != null)
                    T4Command.updateCookie(setCookie);
            }
            final InputStream dataStream = connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream. For this non-empty buffer it does not return 0, so
            // the loop ends only at end of stream.
            for (int n; (n = dataStream.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }

            dataStream.close();
            connection.disconnect();

            T4DataResponse response = new T4DataResponse();
            // getContentType returns null when the reply has no Content-Type header.
            response.setContentType(contentType);
            response.setDataBuffer(data.toByteArray());
            return response;

        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            return new T4DataResponse(-106, e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
            return new T4DataResponse(-103, e.getMessage());
        }
    }


    /**
     * Turns a JSON-RPC reply into a T4Response. A result yields code 0 with the result as text,
     * and an error object yields its own code and message. A reply with neither, or an error
     * lacking code or message, yields -103. Text that is not a JSON object throws JSONException.
     */
    private static T4Response postDataProcessResult(String serverResponse) throws JSONException {
        JSONObject serverResultJSON = new JSONObject(serverResponse);
        if (serverResultJSON.has(RESULT_KEY)) {

            // A null result gives code 0 with an empty response string.
            if (serverResultJSON.isNull(RESULT_KEY)) {
                T4Response response = new T4Response(0);
                response.setResponse("");
                return response;
            } else {
                JSONObject result = serverResultJSON.optJSONObject(RESULT_KEY);
                if (result != null) {

                    // encryptedData is decrypted with the shared end-to-end key, so the request
                    // must still hold that key when this runs. Decrypted keys are copied over the
                    // plain result, replacing any with the same name, and encryptedData itself is
                    // removed. Example: result {a:1, encryptedData:E}, where E decrypts to {b:2},
                    // becomes {a:1, b:2}.
                    if (result.has("encryptedData") && !result.isNull("encryptedData")) {
                        try {
                            if (e2e_encryptionKey == null) {
                                throw new JSONException("End2End session encryption key not found");
                            }
                            byte[] decryptedData = T4CryptoUtils.aesDecipher(Base64.decode(result.getString("encryptedData"), Base64.NO_WRAP), e2e_encryptionKey, true);
                            if (decryptedData != null) {
                                JSONObject decodedData = new JSONObject(new String(decryptedData, Charset.forName(UTF_8)));
                                Iterator<String> keys = decodedData.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    result.put(key, decodedData.get(key));
                                }
                            }
                        } catch (T4WrongPinException e) {
                            // A wrong PIN reaches callers as a JSONException, which
                            // callApiForJsonResponseInternal maps to -103.
                            Log.e(TAG, e.getMessage(), e);
                            throw new JSONException(e.getMessage());
                        } catch (T4DecipherException e) {
                            Log.e(TAG, e.getMessage(), e);
                            // A failed decryption returns -3001 and drops the rest of the result.
                            return new T4Response(-3001);
                        }
                        result.remove("encryptedData");
                    }
                    T4Response response = new T4Response(0);
                    response.setResponse(result.toString());
                    return response;
                }

                // Array results are returned as their JSON text.
                JSONArray resultJSONArray = serverResultJSON.optJSONArray(RESULT_KEY);
                if (resultJSONArray != null) {
                    T4Response response = new T4Response(0);
                    response.setResponse(resultJSONArray.toString());
                    return response;
                }

                // Any other result value, such as a string, number or boolean, is returned as text
                // through optString.
                String resultString = serverResultJSON.optString(RESULT_KEY);
                if (resultString != null) {
                    T4Response response = new T4Response(0);
                    response.setResponse(resultString);
                    return response;
                }
                throw new JSONException("result key error: " + serverResultJSON.toString());
            }
        } else if (serverResultJSON.has(ERROR_KEY)) {
            try {
                // An error value that is not an object throws JSONException, which is logged with
                // the raw reply and rethrown.
                JSONObject error = serverResultJSON.getJSONObject(ERROR_KEY);
                if (!error.has(ERROR_CODE_KEY)) {
                    T4Response response = new T4Response(-103);
                    response.setErrorMessage("Error code missing");
                    return response;
                }
                // The code is read before the message is checked, so an error with a code but no
                // message returns -103 instead of that code.
                int errorCode = error.getInt(ERROR_CODE_KEY);
                if (!error.has(ERROR_MESSAGE_KEY)) {
                    T4Response response = new T4Response(-103);
                    response.setErrorMessage("Error message missing");
                    return response;
                }

                String errorMessage = error.getString(ERROR_MESSAGE_KEY);
                T4Response response = new T4Response(errorCode);
                response.setErrorMessage(errorMessage);
                return response;
            } catch (JSONException jsonEx) {
                Log.e(TAG, serverResponse, jsonEx);
                throw jsonEx;
            }
        } else {
            T4Response response = new T4Response(-103);
            response.setErrorMessage("Error and result field are missing");
            return response;
        }
    }

    /**
     * Sends one POST and classifies the reply. A TLS handshake failure while sending gives -32000,
     * an HTML page gives -32000, HTTP 404 gives -106 with the error body, other non-200 statuses
     * that get past the body read give -107, and a 200 reply is parsed by postDataProcessResult.
     */
    private static T4Response postDataInternal(String url, JSONObject jsonData, int timeout, Context context) throws JSONException, IOException, GeneralSecurityException {
        URL serverUrl = new URL(url);
        byte[] contentBytes = jsonData.toString().getBytes(UTF_8);
        HttpURLConnection connection = (HttpURLConnection) serverUrl.openConnection();
        // Same TLS override rule as in callApiForComplexContentInternal.
        if (T4ID.getLicenseManager().getLicenseType() == T4LicenseType.INTEGRATION || T4ID.getLicenseManager().isSupportUntrustedSSLRoot()) {
            try {
                HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
                secureConnection.setSSLSocketFactory(getIntegrationSSLSocketFactory());
                secureConnection.setHostnameVerifier(getIntegrationHostnameVerifier());
            } catch (ClassCastException cce) {
                // not an HTTPS connection
            }
        }
        connection.setRequestMethod("POST");
        // The connect timeout always comes from TIMEOUT_SOCKET_BIG (20 minutes), and no read
        // timeout is set.
        connection.setConnectTimeout(TIMEOUT_SOCKET_BIG);
        connection.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON + ";charset=" + UTF_8);
        connection.setRequestProperty(CONTENT_LENGTH, Long.valueOf(contentBytes.length).toString());
        if (!T4Command.getHeaderList().isEmpty()) {
            for (Map.Entry<String, String> entry : HTTP_HEADERS.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);

        final OutputStream out;
        // Only a handshake failure while opening or writing the body becomes a response here.
        // Other IOExceptions propagate to the caller, which maps them to -106.
        try {
            out = connection.getOutputStream();
            out.write(contentBytes);
            out.flush();
            out.close();
        } catch (SSLHandshakeException e) {
            return new T4Response(-32000, e.getLocalizedMessage());
        }

        String line, responseString;
        InputStream serverStream;
        BufferedReader bufferedReader;
        StringBuilder serverResponse = new StringBuilder();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_MOVED_TEMP) {
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null)
                T4Command.updateCookie(setCookie);
        }
        // For 404 the body is read from getErrorStream, because getInputStream throws for that
        // status. Lines are joined with carriage returns.
        if (status == HttpURLConnection.HTTP_NOT_FOUND) {
            serverStream = connection.getErrorStream();
            bufferedReader = new BufferedReader(new InputStreamReader(serverStream));
            while ((line = bufferedReader.readLine()) != null) {
                serverResponse.append(line).append('\r');
            }
            bufferedReader.close();
            return new T4Response(-106, "Network error - 404. The server returned:\n" + serverResponse);
        }
        // getInputStream throws IOException for statuses of 400 and above other than 404, and
        // callApiForJsonResponseInternal maps that to -106. Lines are rejoined with '\r', so any
        // non-empty text ends with '\r'.
        serverStream = connection.getInputStream();
        bufferedReader = new BufferedReader(new InputStreamReader(serverStream));
        while ((line = bufferedReader.readLine()) != null) {
            serverResponse.append(line).append('\r');
        }
        bufferedReader.close();
        responseString = serverResponse.toString();
        // HTML error pages are detected before the status is checked, and the text of the first
        // <p> element becomes the message. Example: "<!DOCTYPE HTML PUBLIC ...><p>Service
        // Unavailable</p>" gives "Service Unavailable". Without both tags, the whole page becomes
        // the message.
        if (responseString.startsWith("<!DOCTYPE HTML PUBLIC")) {
            int start = responseString.indexOf("<p>");
            int end = responseString.indexOf("</p>", start + 3);
            String errorMessage;
            if (start >= 0 && end >= 0) {
                errorMessage = responseString.substring(start + 3, end);
            } else {
                errorMessage = responseString;
            }
            return new T4Response(-32000, errorMessage);
        }
        // Only statuses that got past getInputStream reach this check. Example: a 204 reply gives
        // "HTTP Response code: 204".
        if (status != HttpURLConnection.HTTP_OK) {
            return new T4Response(-107, "HTTP Response code: " + status);
        }
        T4Response response = postDataProcessResult(responseString);
        return response;
    }

    /**
     * Describes this device and app for login calls. It returns null instead of throwing when CID
     * or CIA cannot be produced. appVersion joins four parts with slashes: app name, versionName,
     * customer ("[UNKNOWN]" when blank) and library version.
     */
    public static JSONObject createDeviceInfo() throws JSONException {
        try {
            String customer = T4ID.getLicenseManager().getCustomer();
            if (T4Utils.isBlank(customer)) {
                customer = "[UNKNOWN]";
            }
            String appName = T4ID.getLicenseManager().getAppName();

            JSONObject result = new JSONObject();

            result.put("cid", T4Config.getOrGenerateCID());
            result.put("cia", T4Config.getOrGenerateCIA());
            result.put("label", getModelName());
            result.put("soVersion", getOsVersion());
            result.put("appVersion", appName + "/" + getAppVersion() + "/" + customer + "/" + T4ID.getLibraryVersion());
            result.put("clientType", 2);
            result.put("pushId", T4Config.getPushId());

            return result;

        } catch (T4CIAGenException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Avoids repeating the maker's name. With MANUFACTURER "Maker" and MODEL "Maker Z1" the label
     * is "Maker Z1"; with MODEL "Z1" it is also "Maker Z1". The prefix test is case-sensitive.
     */
    private static String getModelName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Returns the host app's versionName, or an empty string when the lookup throws.
     */
    public static String getAppVersion() {
        try {
            Context context = T4ID.getApplicationContext();
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return pInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            //do not break
        }
        return "";
    }

    /**
     * Example: release "13" and model "Z1" give "Android/13/Z1".
     */
    private static String getOsVersion() {
        return "Android" + "/" + Build.VERSION.RELEASE + "/" + Build.MODEL;
    }

    /**
     * Returns true when any network reported by getAllNetworkInfo is connected. Returns false when
     * the service is missing or no network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) T4ID.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            for (NetworkInfo ni : cm.getAllNetworkInfo()) {
                if (ni.isConnected())
                    return true;
            }
        }
        return false;
    }

    /**
     * Starting parameter set for session calls. sessionKey is left out when none is stored, and
     * cid and cia are added only when asked for. A failure to produce them becomes a JSONException
     * with the same message.
     */
    public static JSONObject paramsWithSession(boolean includeCIA) throws JSONException {
        try {
            JSONObject result = new JSONObject();
            String sessionKey = T4Config.getSessionKey();
            if (sessionKey != null) {
                result.put("sessionKey", sessionKey);
            }
            if (includeCIA) {
                String cid = T4Config.getOrGenerateCID();
                String cia = T4Config.getOrGenerateCIA();
                result.put("cid", cid);
                result.put("cia", cia);
            }
            return result;
        } catch (T4CIAGenException ex) {
            throw new JSONException(ex.getLocalizedMessage());
        }
    }

    /**
     * Starts whichever activity handles ACTION_VIEW for uri; startActivity throws
     * ActivityNotFoundException when none does.
     */
    public static void openBrowser(Activity activity, Uri uri) {
        Intent browser = new Intent();
        browser.setAction(Intent.ACTION_VIEW);
        browser.setData(uri);
        activity.startActivity(browser);
    }

    /**
     * Hands out the shared key and counts one hold per call; each call must be matched by
     * releaseEnd2EndEncryptionKey. The lock is the T4Command class, the same monitor the static
     * synchronized methods use. Example: calls at 0 and 10 minutes give counter 2 and the same
     * key. If the last call was more than 30 × 60 × 1000 = 1,800,000 ms ago, a new key is fetched
     * and the counter restarts at 1, discarding any earlier holds.
     */
    public static byte[] getEnd2EndEncryptionKey(String calledFrom) {
        synchronized (T4Command.class) {
            if (e2e_encryptionKey == null) {
                e2e_encryptionKey = T4CryptoUtils.getOrCreateEncryptionKey(0, false);
                e2e_lockCounter = 1;
            } else {
                Date currentTime = new Date();
                long timeInterval;
                // e2e_lastLockTime is non-null whenever the key is non-null, because both are set
                // together below and cleared together on release.
                timeInterval = currentTime.getTime() - e2e_lastLockTime.getTime();
                if (timeInterval > 30 * 60 * 1000) {
                    //30 minutes
                    e2e_encryptionKey = T4CryptoUtils.getOrCreateEncryptionKey(0, false);
                    e2e_lockCounter = 1;
                } else {
                    e2e_lockCounter = e2e_lockCounter + 1;
                }
            }
            e2e_lastLockTime = new Date();
            return e2e_encryptionKey;
        }
    }

    public static synchronized void releaseEnd2EndEncryptionKey(String calledFrom) {
        // Example: after two holds, a release takes the counter from 2 to 1 and the key stays. The
        // next release reaches 0 and clears both the key and its time.
        e2e_lockCounter = e2e_lockCounter - 1;
        if (e2e_lockCounter == 0) {
            e2e_encryptionKey = null;
            e2e_lastLockTime = null;
        }
    }

    /**
     * Fetches and stores the end-to-end certificate and reports through the callback on the main
     * thread. A malformed certificate reports -51, and failing to build params reports -102. Every
     * other path reports code 0, including a server error, a blank reply or a missing certificate.
     */
    public static void getEndToEndCertificate(final T4ResponseCallback t4ResponseCallback) {
        JSONObject params;
        try {
            params = paramsWithSession(false);
        } catch (JSONException ex) {
            t4ResponseCallback.onResponseReceived(new T4Response(-102, ex.getLocalizedMessage()));
            return;
        }

        callApiForJsonResponseAsync(T4ID_ENDPOINT, "getEndToEndCertificate", params, null, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {

                if (!response.hasError()) {
                    if (T4Utils.isNotBlank(response.getResponse())) {
                        try {
                            JSONObject json = new JSONObject(response.getResponse());
                            if (json.has("endToEndCertificate") && !json.isNull("endToEndCertificate")) {
                                //FINGERPRINT CHECK Only for PROD
                                boolean isProdLicense = T4ID.getLicenseManager().getLicenseType() == T4LicenseType.PRODUCTION;
                                // getEndToEndCertificateSync uses a wider rule: it checks the
                                // fingerprint for every license type except INTEGRATION.
                                boolean isFingerprintCheckNeeded = isProdLicense && !T4ID.getLicenseManager().isSupportUntrustedSSLRoot();

                                byte[] end2endCertificate = T4CryptoUtils.getCertificateWithCorrectFormat(json.getString("endToEndCertificate"), isFingerprintCheckNeeded);
                                if (end2endCertificate != null) {
                                    T4Config.setEndToEndCertificate(end2endCertificate);
                                } else {
                                    Log.e(TAG, "Error malformed certificate");
                                    t4ResponseCallback.onResponseReceived(new T4Response(-51, "Error malformed certificate"));
                                    return;
                                }

                            } else {
                                Log.e(TAG, "No EndToEnd Certificate");
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "No EndToEnd Certificate", ex);

                        }
                    }
                }

                t4ResponseCallback.onResponseReceived(new T4Response(0));
            }
        });
    }

    /**
     * Synchronous fetch used by createRequestJSON and by the retry on cipher errors. It goes
     * through callApiForJsonResponse, so one retry is allowed, and it stores the certificate
     * without a fingerprint check. Errors come back as the server response, as -103 for missing or
     * blank data, or as -102 when extracting or storing fails.
     */
    private static T4Response getEndToEndCertificateInternal() {
        try {
            JSONObject params = paramsWithSession(false);
            if (params == null) {
                return new T4Response(-103, "error while creating the request");
            }

            T4Response response = callApiForJsonResponse(T4ID_ENDPOINT, "getEndToEndCertificate", params, null);
            if (response.hasError()) {
                return response;
            }

            if (T4Utils.isNotBlank(response.getResponse())) {
                JSONObject json = new JSONObject(response.getResponse());
                if (!json.has("endToEndCertificate") || json.isNull("endToEndCertificate")) {
                    return new T4Response(-103, "Missing key: endToEndCertificate");
                }
                byte[] end2endCertificate = T4CryptoUtils.getCertificateWithCorrectFormat(json.getString("endToEndCertificate"), false);
                if (end2endCertificate != null) {
                    if (T4Config.setEndToEndCertificate(end2endCertificate)) {
                        return new T4Response(0);
                    } else {
                        return new T4Response(-102, "Error storing end2end certificate to local database");
                    }
                } else {
                    return new T4Response(-102, "Error extracting end2end certificate from response");
                }
            } else {
                return new T4Response(-103, "Response is blank!");
            }
        } catch (JSONException ex) {
            Log.e(TAG, "logout request creation error", ex);
            return new T4Response(-103, "getEndToEndCertificate error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Blocking fetch with no retry that stores the certificate. Unlike
     * getEndToEndCertificateInternal, a missing certificate returns -3000 and a malformed one
     * returns -51, while a server error or a blank reply still returns code 0.
     */
    public static T4Response getEndToEndCertificateSync() {
        JSONObject params;
        try {
            params = paramsWithSession(false);
        } catch (JSONException ex) {
            return new T4Response(-103, ex.getLocalizedMessage());
        }

        T4Response response = callApiForJsonResponseInternal(T4ID_ENDPOINT, "getEndToEndCertificate", params, null, TIMEOUT_SOCKET, false);

        if (!response.hasError()) {
            if (T4Utils.isNotBlank(response.getResponse())) {
                try {
                    JSONObject json = new JSONObject(response.getResponse());
                    if (json.has("endToEndCertificate") && !json.isNull("endToEndCertificate")) {
                        // There is no fingerprint check for Integration license and for
                        // licenses with supportUntrustedSSLRoot set
                        boolean integrationLicense = T4ID.getLicenseManager().getLicenseType() == T4LicenseType.INTEGRATION;
                        boolean isFingerprintCheckNeeded = !integrationLicense && !T4ID.getLicenseManager().isSupportUntrustedSSLRoot();
                        byte[] end2endCertificate = T4CryptoUtils.getCertificateWithCorrectFormat(json.getString("endToEndCertificate"), isFingerprintCheckNeeded);
                        if (end2endCertificate != null) {
                            T4Config.setEndToEndCertificate(end2endCertificate);
                        } else {
                            Log.e(TAG, "Error malformed certificate");
                            return new T4Response(-51, "Error malformed certificate");
                        }
                    } else {
                        return new T4Response(-3000, "Certificate missing in response");
                    }
                } catch (JSONException ex) {
                    return new T4Response(-103, ex.getLocalizedMessage());
                }
            }
        }

        return new T4Response(0);
    }

    /**
     * Makes sure a server half key is stored for the logged user and reports on the callback. It
     * returns -7 when no user is logged in. It returns code 0 without a network call when a half
     * key is already present or implicit PIN is not allowed. Otherwise it calls getSvrHalfKey; the
     * handler may move private tokens to the shared store, upgrades tokens when a usable
     * userHalfKey arrives, and saves the key trimmed to 16 bytes.
     */
    public static void requestServerHalfKey(final T4ResponseCallback t4ResponseCallback) {
        try {
            String loggedUser = T4Config.getLoggedUser();
            if (T4Utils.isBlank(loggedUser)) {
                t4ResponseCallback.onResponseReceived(new T4Response(-7, "The user is not logged in"));
            } else if (T4Config.isSrvHalfkeyPresent(loggedUser)) {
                t4ResponseCallback.onResponseReceived(new T4Response(0));
            } else if (!T4ID.getLicenseManager().getAllowImplicitPin()) {
                t4ResponseCallback.onResponseReceived(new T4Response(0));
            } else {
                JSONObject params = new JSONObject();
                params.put("username", loggedUser);
                params.put("sessionKey", T4Config.getSessionKey());
                params.put("cid", T4Config.getOrGenerateCID());
                params.put("cia", T4Config.getOrGenerateCIA());
                // This handler runs from onPostExecute, so the token migration and database writes
                // it performs run on the main thread.
                callApiForJsonResponseAsync(T4USER_ENDPOINT, "getSvrHalfKey", params, null, new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(T4Response response) {
                        try {
                            byte[] serverHalfKey;
                            if (response.hasError()) {
                                t4ResponseCallback.onResponseReceived(response);
                            } else {
                                JSONObject responseJSON = new JSONObject(response.getResponse());

                                // Only a reply lacking both keys is rejected here. If just one key
                                // is present, any path below that reads the other with getString
                                // throws JSONException, which reports -102.
                                if (responseJSON.isNull("halfKey") && responseJSON.isNull("userHalfKey")) {
                                    Log.e(TAG, "requestServerHalfKey: halfKey not found");
                                    t4ResponseCallback.onResponseReceived(new T4Response(-103, "requestServerHalfKey: halfKey not found"));
                                    return;
                                }

                                // With shared tokens, each token in the private store is tried for
                                // migration to the shared store. The counts are then saved as the
                                // config values privateTokens and notMigratedTokens.
                                if (T4ID.getLicenseManager().isSharedTokens()) {

                                    int notProcessedTokens = 0;
                                    T4RealmTokenStore realmTokenStore = new T4RealmTokenStore();
                                    String tokenSaltConfigValue = realmTokenStore.getConfigValue("TokensSalt");
                                    List<T4Token> list = realmTokenStore.getTokenList();

                                    // move the private tokens to the shared store
                                    if (!list.isEmpty()) {
                                        T4ContentResolver tokenStore = (T4ContentResolver) T4ID.getTokenStore();

                                        for (T4Token token : list) {
                                            try {

                                                // A token whose migration info can be set right away
                                                // is moved unchanged. Otherwise it is first upgraded
                                                // with the userHalfKey and halfKey parts, and it is
                                                // moved when the upgrade returns non-zero or the
                                                // migration info can then be set.
                                                if (T4Config.setTokenExtraMigrationInfo(token, tokenSaltConfigValue)) {
                                                    //insert into shared db
                                                    tokenStore.insertToken(token);
                                                    //delete from the private one
                                                    realmTokenStore.deleteToken(token.getTokenId());
                                                } else {

                                                    byte[] serverPart = Base64.decode(responseJSON.getString("userHalfKey"), Base64.DEFAULT);
                                                    byte[] clientPart = Base64.decode(responseJSON.getString("halfKey"), Base64.DEFAULT);
                                                    int res = token.upgradeTokenToUserHalfkey(serverPart, clientPart);

                                                    // Short-circuit evaluation: a non-zero res skips the
                                                    // second setTokenExtraMigrationInfo call.
                                                    boolean tokenExtraMigrationInfoUpdated = (res != 0) || (T4Config.setTokenExtraMigrationInfo(token, tokenSaltConfigValue));

                                                    if (tokenExtraMigrationInfoUpdated) {
                                                        //insert into shared db
                                                        tokenStore.insertToken(token);
                                                        //delete from the private one
                                                        realmTokenStore.deleteToken(token.getTokenId());
                                                    } else {
                                                        notProcessedTokens++;
                                                    }
                                                }
                                            } catch (IllegalAccessException | T4CIAGenException ex) {
                                                // A token that throws here is logged and is not
                                                // counted in notMigratedTokens.
                                                Log.e(TAG, ex.getMessage(), ex);
                                            }
                                        }
                                    }
                                    // final report
                                    realmTokenStore.setConfigValue("privateTokens", Integer.toString(list.size()));
                                    realmTokenStore.setConfigValue("notMigratedTokens", Integer.toString(notProcessedTokens));
                                }
                                // Once user half key mode is on, userHalfKey alone is used.
                                // Otherwise halfKey is the default, and a userHalfKey of at least
                                // 16 bytes turns the mode on and upgrades all tokens.
                                if (T4Config.getIsUserHalfKeyUsed()) {
                                    serverHalfKey = Base64.decode(responseJSON.getString("userHalfKey"), Base64.DEFAULT);
                                } else {
                                    byte[] clientHalfKey = Base64.decode(responseJSON.getString("halfKey"), Base64.DEFAULT);
                                    if (!responseJSON.isNull("userHalfKey")) {
                                        byte[] userHalfKey = Base64.decode(responseJSON.getString("userHalfKey"), Base64.DEFAULT);
                                        // Example: a 24-byte userHalfKey is cut to its first 16
                                        // bytes before use. One of 12 bytes is ignored, and
                                        // halfKey is used instead.
                                        if (userHalfKey.length >= 16) {
                                            if (userHalfKey.length > 16) {
                                                byte[] array = new byte[16];
                                                System.arraycopy(userHalfKey, 0, array, 0, 16);
                                                userHalfKey = array;
                                            }
                                            serverHalfKey = userHalfKey;
                                            T4Token.upgradeAllTokensToUserHalfkey(serverHalfKey, clientHalfKey);
                                            T4Config.setIsUserHalfKeyUsed(true);
                                        } else {
                                            serverHalfKey = clientHalfKey;
                                        }
                                    } else {
                                        serverHalfKey = clientHalfKey;
                                    }
                                }

                                // The stored key is always exactly 16 bytes: shorter keys fail
                                // with -103, and longer ones keep only their first 16 bytes.
                                if (serverHalfKey == null) {
                                    Log.e(TAG, "requestServerHalfKey: unable to decode halfkey");
                                    t4ResponseCallback.onResponseReceived(new T4Response(-103, "requestServerHalfKey: unable to decode halfkey"));
                                    return;
                                } else if (serverHalfKey.length < 16) {
                                    Log.e(TAG, "requestServerHalfKey: server halfkey is too short");
                                    t4ResponseCallback.onResponseReceived(new T4Response(-103, "requestServerHalfKey: server halfkey is too short"));
                                    return;
                                } else if (serverHalfKey.length > 16) {
                                    byte[] array = new byte[16];
                                    System.arraycopy(serverHalfKey, 0, array, 0, 16);
                                    serverHalfKey = array;
                                }
                                // Code 0 is reported only after the key has been written; a failed
                                // write reports -102.
                                if (T4Config.setServerHalfKey(serverHalfKey)) {
                                    t4ResponseCallback.onResponseReceived(new T4Response(0));
                                } else {
                                    Log.e(TAG, "requestServerHalfKey: impossible to save into DB");
                                    t4ResponseCallback.onResponseReceived(new T4Response(-102, "requestServerHalfKey: impossible to save into DB"));
                                }
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "requestServerHalfKey: JSON creation error", ex);
                            t4ResponseCallback.onResponseReceived(new T4Response(-102, "requestServerHalfKey: JSON creation error"));
                        }
                    }
                });
            }
        } catch (T4CIAGenException ex) {
            Log.e(TAG, "requestServerHalfKey:  impossible to retrieve or generate CIA", ex);
            t4ResponseCallback.onResponseReceived(new T4Response(-102, "requestServerHalfKey:  impossible to retrieve or generate CIA"));
        } catch (JSONException ex) {
            Log.e(TAG, "requestServerHalfKey: JSON creation error", ex);
            t4ResponseCallback.onResponseReceived(new T4Response(-102, "requestServerHalfKey: JSON creation error"));
        }
    }

    /**
     * Logs in again with the stored user and session tokens.
     */
    public static synchronized T4Response rememberMeLogin(String sessionKey, boolean releaseEnd2EndEncryptionKeyOnError, JSONObject deviceInfo) throws JSONException {

        // We need to check if meanwhile sessionkey has been reset
        if (!T4Config.getSessionKey().equals(sessionKey)) {
            // Because the method is static synchronized, concurrent renewals run one at a time. A
            // caller that arrives after another renewal has changed the key gets this default
            // response and no second login is sent.
            return new T4Response();
        } else {
            // The stored tokens are sent as they are. JSONObject.put removes a key when the value
            // is null, so a missing token is left out of tokenData.
            String sessionToken = T4Config.getSessionToken();
            String userToken = T4Config.getUserToken();
            JSONObject tokenData = new JSONObject();
            tokenData.put("userToken", userToken);
            tokenData.put("sessionToken", sessionToken);
            JSONObject requestParams = new JSONObject();
            requestParams.put("tokenData", tokenData);
            requestParams.put("deviceInfo", deviceInfo);
            T4LicenseManager licenseManager = T4ID.getLicenseManager();
            // nodeId is sent only when the license manager has a context node.
            if (T4Utils.isNotBlank(licenseManager.getCtxNode())) {
                requestParams.put("nodeId", licenseManager.getCtxNode());
            }
            // The call passes no secure parameters and retry false, so it takes no end-to-end hold
            // and cannot start another renewal inside callApiForJsonResponseInternal.
            T4Response response = T4Command.callApiForJsonResponseInternal(T4Command.T4USER_ENDPOINT, "rememberMeLogin", requestParams, null, T4Command.TIMEOUT_SOCKET, false);
            if (response.hasError()) {
                // releaseEnd2EndEncryptionKeyOnError lets a caller that still holds a key drop it
                // on failure; callApiForJsonResponseInternal passes false.
                if (releaseEnd2EndEncryptionKeyOnError)
                    T4Command.releaseEnd2EndEncryptionKey("T4Command:callApiForJsonResponseInternal");
                return response;
            } else {
                JSONObject responseJSON = new JSONObject(response.getResponse());

                // A missing sessionKey throws JSONException to the caller. A blank one returns the
                // response unchanged, and that response carries no error code.
                String sessionKeyenc = responseJSON.getString("sessionKey");
                if (T4Utils.isBlank(sessionKeyenc)) {
                    if (releaseEnd2EndEncryptionKeyOnError)
                        T4Command.releaseEnd2EndEncryptionKey("T4Command:callApiForJsonResponseInternal");
                    return response;
                }

                // Tokens and the session key are replaced together, and only when tokenData is
                // present. Without tokenData the call counts as a success but nothing is stored.
                if (!responseJSON.isNull("tokenData")) {
                    JSONObject loginData = responseJSON.getJSONObject("tokenData");

                    String newSessionToken = loginData.getString("sessionToken");
                    T4Config.setUserToken(loginData.getString("userToken"));
                    T4Config.setSessionToken(newSessionToken);
                    T4Config.setSessionKey(sessionKeyenc);
                } else {
                    if (releaseEnd2EndEncryptionKeyOnError)
                        T4Command.releaseEnd2EndEncryptionKey("T4Command:callApiForJsonResponseInternal");
                }

                return response;
            }
        }
    }


    /**
     * Returns the map itself, so changes made through it affect every later request.
     */
    public static Map<String, String> getHeaderList() {
        return HTTP_HEADERS;
    }

    public static void setCookie(String value) {
        // Replaces the whole stored Cookie header with value.
        setHeader(HEADER_COOKIE, value);
    }

    /**
     * Blank keys are ignored. A null value removes the header, and any other value replaces it.
     */
    public static void setHeader(String key, String value) {
        if (T4Utils.isBlank(key)) {
            return;
        }
        HTTP_HEADERS.remove(key);
        if (value != null) {
            HTTP_HEADERS.put(key, value);

        }
    }

    public static void removeHeader(String headerName) {
        if (T4Utils.isBlank(headerName))
            return;
        if (HTTP_HEADERS.containsKey(headerName)) {
            HTTP_HEADERS.remove(headerName);
        }
    }

    /**
     * Merges Set-Cookie values into the stored Cookie header, but only for cookie names it already
     * holds and only when the value has changed. New names and attributes are ignored, and nothing
     * happens when no Cookie header is stored. Example: stored "a=1; b=2" and Set-Cookie "a=3;
     * Path=/" give a=3 and b=2, because Path is not a stored name.
     */
    public static void updateCookie(String newCookie) {
        Properties cookies = new Properties();

        String actualCookies = HTTP_HEADERS.get(HEADER_COOKIE);
        if (T4Utils.isBlank(actualCookies) || T4Utils.isBlank(newCookie))
            return;

        String[] theCookies = actualCookies.split(";");
        if (theCookies.length >= 1) {
            for (int i = 0; i < theCookies.length; i++) {
                theCookies[i] = theCookies[i].trim();
                // Stored entries that do not split into exactly two parts, such as a bare flag or
                // a value containing '=', are kept under their whole text with an empty value and
                // rebuilt as "text=".
                String oneCookie[] = theCookies[i].split("=");

                if (oneCookie.length == 2)
                    cookies.setProperty(oneCookie[0], oneCookie[1]);
                else {
                    cookies.setProperty(theCookies[i], "");
                }
            }
        } else {
            return;
        }

        boolean cookieUpdated = false;

        String[] theNewCookies = newCookie.split(";");
        if (theNewCookies.length >= 1) {
            for (int i = 0; i < theNewCookies.length; i++) {
                theNewCookies[i] = theNewCookies[i].trim();
                String newCook[] = theNewCookies[i].split("=");

                // New entries that do not split into exactly two parts are skipped.
                if (newCook.length == 2) {
                    String updateableCookie = cookies.getProperty(newCook[0]);
                    if (updateableCookie != null && updateableCookie.compareTo(newCook[1]) != 0) {
                        cookies.setProperty(newCook[0], newCook[1]);
                        cookieUpdated = true;
                    }
                }
            }
        }

        if (cookieUpdated) {
            //save new cookie
            StringBuilder allCookies = new StringBuilder();
            String cookieString;
            boolean first = true;
            // Properties is a Hashtable, so the rebuilt header lists cookies in hash order rather
            // than their original order, joined by ';' with no spaces.
            Enumeration enumeration = cookies.keys();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                cookieString = cookies.getProperty(key);
                if (first) {
                    allCookies.append(key).append("=").append(cookieString);
                    first = false;
                } else
                    allCookies.append(";").append(key).append("=").append(cookieString);
            }
            setCookie(allCookies.toString());
        }

    }

    /**
     * Created on first use and reused for every integration connection. Both caches are guarded by
     * the class monitor through the synchronized getters.
     */
    private static SSLSocketFactory integrationSocketFactory = null;
    private static HostnameVerifier integrationHostnameVerifier = null;

    /**
     * SSLContext.init with null key and trust managers uses the platform defaults for both, so
     * certificate checks follow the system trust store. On NoSuchAlgorithmException or
     * KeyManagementException the error is logged and null is returned, and the next call tries
     * again.
     */
    public synchronized static SSLSocketFactory getIntegrationSSLSocketFactory() {

        if (integrationSocketFactory != null) {
            return integrationSocketFactory;
        } else {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                integrationSocketFactory = sslContext.getSocketFactory();
            } catch (NoSuchAlgorithmException ex) {
                Log.e(TAG, "Error creating integration socket factory: " + ex.getLocalizedMessage());
            } catch (KeyManagementException ex) {
                Log.e(TAG, "Error creating integration socket factory: " + ex.getLocalizedMessage());
            }
            return integrationSocketFactory;
        }
    }

    /**
     * Each check is delegated to HttpsURLConnection's default verifier, which is looked up at
     * check time, so hostname checking follows the current default.
     */
    public static synchronized HostnameVerifier getIntegrationHostnameVerifier() {

        if (integrationHostnameVerifier != null) {
            return integrationHostnameVerifier;
        } else {
            integrationHostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            return integrationHostnameVerifier;
        }
    }

}
