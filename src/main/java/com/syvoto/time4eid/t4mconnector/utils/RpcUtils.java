/*
 * Builds JSON-RPC 2.0 requests and sends them over HttpURLConnection, turning parsing, network and
 * HTTP status failures into error responses instead of exceptions. createRequestJSON can move
 * chosen parameters into an AES-encrypted block whose key is wrapped with the end-to-end
 * certificate, then stamps a rolling id. The safePostData entry points send a copy of the
 * parameters through postDataInternal, and resend once after refreshing the certificate when the
 * server reports a certificate or cipher error. openConnection applies the authenticator's headers
 * and readResponse stores returned cookies, so every call shares that session state; safeGetData
 * reuses both for a GET whose reply is raw bytes.
 */
package com.syvoto.time4eid.t4mconnector.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.CryptoUtils;
import com.syvoto.time4eid.t4mconnector.constants.HttpConstants;
import com.syvoto.time4eid.t4mconnector.constants.NetworkTimeouts;
import com.syvoto.time4eid.t4mconnector.constants.T4eIDErrors;
import com.syvoto.time4eid.t4mconnector.exceptions.T4SException;
import com.syvoto.time4eid.t4mconnector.models.T4MDataResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller shares the request counter lastId.
 */
public class RpcUtils {

    /**
     * Log tag used by safePostDataInternal, which logs failures under the RPC method name.
     */
    private static final String TAG = RpcUtils.class.getCanonicalName();

    /**
     * Last JSON-RPC id issued; createRequestJSON advances it before building each request, so the
     * first request gets id 1.
     */
    private static int lastId = 0;

    private static final String JSONRPC_VERSION = "2.0";
    private static final String USER_AGENT_ANDROID = "Android";
    private static final String JSONRPC_VERSION_FIELDNAME = "jsonrpc";
    public static final String PARAMS_KEY = "params";
    public static final String RESULT_KEY = "result";
    public static final String METHOD_KEY = "method";
    public static final String ID_KEY = "id";
    public static final String ERROR_KEY = "error";
    public static final String ERROR_CODE_KEY = "code";
    public static final String ERROR_MESSAGE_KEY = "message";
    public static final String SESSION_KEY = "sessionKey";

    /**
     * Passing exactly one element equal to this as secureParams encrypts every parameter instead
     * of a named list.
     */
    public static final String SECURE_ALL_PARAMS = "*";

    // Secure parameters are moved into an AES-encrypted payload whose key is wrapped with the end-to-end certificate
    public static JSONObject createRequestJSON(String method, JSONObject params, String[] secureParams, Context context) throws JSONException {
        // A null secureParams skips encryption and leaves params untouched; an empty array still
        // needs the certificate and encrypts an empty JSON object.
        if (secureParams != null) {
            ConfigurationManager configurationManager = ManagerFactory.getConfigurationManager();
            ConfigurationItem endToEndCertificateItem = configurationManager.get("endToEndCert");
            // The certificate is fetched only when none is stored and params carry a non-null
            // session key; the configuration entry is then read again after the fetch.
            if (endToEndCertificateItem == null && params.has(SESSION_KEY) && !params.isNull(SESSION_KEY)) {
                String sessionKey = params.getString(SESSION_KEY);
                com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.getOtpServiceManager(context)
                        .getEndToEndCertificate(sessionKey);
                endToEndCertificateItem = configurationManager.get("endToEndCert");
            }
            // If the certificate is still missing, the secure parameters can't be encrypted, so
            // the request is not built.
            if (endToEndCertificateItem != null) {
                JSONObject secureParamsJson = new JSONObject();
                // Wildcard case: each entry that jsonToMap returns is copied into the payload and
                // removed from params.
                if (secureParams.length == 1 && secureParams[0].equals(SECURE_ALL_PARAMS)) {
                    Map<String, Object> paramsMap = ByteUtils.jsonToMap(params);
                    for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                        secureParamsJson.put(entry.getKey(), entry.getValue());
                        params.remove(entry.getKey());
                    }
                } else {
                    for (String key : secureParams) {
                        // Absent or JSON-null keys are skipped without error: for secureParams
                        // {"pin","otp"} with only pin set, the payload is {"pin":...}.
                        if (!params.has(key) || params.isNull(key)) {
                            continue;
                        }
                        secureParamsJson.put(key, params.get(key));
                        params.remove(key);
                    }
                }
                // Slot 0 is also the key postDataInternal uses to decrypt encrypted results, so
                // both sides must use the same index.
                byte[] encryptionKey = CryptoUtils.getOrCreateEncryptionKey(0);
                // The stored certificate is Base64 text without line breaks and is decoded before
                // it encrypts the AES key.
                byte[] encryptedKey = CryptoUtils.encryptEncryptionKey(Base64.decode(endToEndCertificateItem.getValue(), Base64.NO_WRAP), encryptionKey);
                params.put("encryptionKey", Base64.encodeToString(encryptedKey, Base64.NO_WRAP));
                // The payload is the UTF-8 JSON text of the moved parameters, encrypted with the
                // unwrapped slot-0 key.
                byte[] encryptedData = CryptoUtils.aesEncryptData(secureParamsJson.toString().getBytes(Charset.forName("UTF-8")), encryptionKey, true);
                params.put("encryptedData", Base64.encodeToString(encryptedData, Base64.NO_WRAP));
            } else {
                // safePostDataInternal catches this and reports MALFORMED_RESPONSE without sending
                // anything.
                throw new JSONException("End-to-end certificate required for secureParams");
            }
        }
        // Ids run from 1 up to Integer.MAX_VALUE - 1 and then wrap to 0: from 2147483646 the sum
        // 2147483647 mod MAX_VALUE is 0, and the addition itself never overflows.
        lastId = (lastId + 1) % Integer.MAX_VALUE;
        JSONObject toReturn = new JSONObject();
        toReturn.put(JSONRPC_VERSION_FIELDNAME, JSONRPC_VERSION);
        toReturn.put(METHOD_KEY, method);
        toReturn.put(PARAMS_KEY, params);
        toReturn.put(ID_KEY, lastId);

        return toReturn;
    }

    /**
     * Read timeout of 60,000 ms, one minute, with one certificate retry allowed.
     */
    public static T4MResponse safePostData(String url,
                                           String method,
                                           final JSONObject params,
                                           final String[] secureParams,
                                           Context context) throws JSONException {
        return safePostDataInternal(url, method, params, secureParams, context, 60 * 1000, true);
    }

    /**
     * Same as safePostData but with a read timeout of 1,200,000 ms, twenty minutes.
     */
    public static T4MResponse safePostDataLongTimeout(String url,
                                                      String method,
                                                      final JSONObject params,
                                                      String[] secureParams,
                                                      Context context) throws JSONException {
        return safePostDataInternal(url, method, params, secureParams, context, 20 * 60 * 1000, true);
    }

    /**
     * The retry flag limits resends to one: the recursive call passes false, so its response is
     * returned whatever its error code.
     */
    private static T4MResponse safePostDataInternal(String url, String method, JSONObject params, String[] secureParams, Context context, int timeout, boolean retry) throws JSONException {
        try {
            // A copy is sent, so a retry can encrypt the secure params again
            T4MResponse response = postDataInternal(url, createRequestJSON(method, new JSONObject(params.toString()), secureParams, context), timeout, context);
            Integer errorCode = response.getErrorCode();
            // A stale end-to-end certificate: fetch it again and resend once, as T4Command does
            if (retry && errorCode != null && (errorCode == T4eIDErrors.ENDTOENDCERT_INVALID || errorCode == T4eIDErrors.CYPHER_DECYPER_ERR)) {
                // The refresh uses the session key from the caller's original params, which the
                // copy sent above left intact.
                com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.getOtpServiceManager(context)
                        .getEndToEndCertificate(params.optString(SESSION_KEY));
                return safePostDataInternal(url, method, params, secureParams, context, timeout, false);
            }
            return response;
        } catch (JSONException e) {
            Log.e(TAG, method, e);
            return new T4MResponse(T4eIDErrors.MALFORMED_RESPONSE, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, method, e);
            return new T4MResponse(T4eIDErrors.NETWORK_ERROR, e.getMessage());
        } catch (T4SException e) {
            return new T4MResponse(T4eIDErrors.UNEXPECTED_RESPONSE, e.getMessage());
        }
    }

    /**
     * Redirects are not followed, so a 302 reaches the caller as a status code; the connect
     * timeout is a fixed constant while the read timeout comes from the caller, and every header
     * from the authenticator manager is set on the connection.
     */
    private static HttpURLConnection openConnection(String url, int timeout, Context context) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(NetworkTimeouts.TIMEOUT_CONNECTION);
        connection.setReadTimeout(timeout);
        connection.setInstanceFollowRedirects(false);
        for (Map.Entry<String, String> header : com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.getAuthenticatorManager(context).getHeaderList().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    // Reads the status and keeps the session cookie; any status but 200 is an unexpected response
    private static byte[] readResponse(HttpURLConnection connection, Context context) throws IOException, T4SException {
        int status = connection.getResponseCode();
        // The cookie is stored for any status except 302, including error statuses that throw
        // below.
        if (status != HttpURLConnection.HTTP_MOVED_TEMP && connection.getHeaderField(HttpConstants.HEADER_SET_COOKIE) != null) {
            com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.getAuthenticatorManager(context)
                    .updateCookie(connection.getHeaderField(HttpConstants.HEADER_SET_COOKIE));
        }
        // The connection is released before throwing, since its input stream is never opened.
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new T4SException("HTTP Response code: " + status);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; the finally block disconnects
            // even if reading fails.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        return out.toByteArray();
    }

    /**
     * Posts the UTF-8 request body and maps the JSON-RPC reply: an error member wins over result,
     * a reply with neither is MALFORMED_RESPONSE, and otherwise the result becomes the response
     * text.
     */
    private static T4MResponse postDataInternal(String url, JSONObject jsonRequest, int timeout, Context context) throws JSONException, IOException, T4SException {
        byte[] content = jsonRequest.toString().getBytes(Charset.forName("UTF-8"));
        HttpURLConnection connection = openConnection(url, timeout, context);
        connection.setRequestMethod("POST");
        connection.setRequestProperty(HttpConstants.CONTENT_TYPE, "application/json;charset=UTF-8");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(content);
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }

        JSONObject reply = new JSONObject(new String(readResponse(connection, context), Charset.forName("UTF-8")));
        if (reply.has(ERROR_KEY)) {
            JSONObject error = reply.getJSONObject(ERROR_KEY);
            // The error code is required: if it is missing, getInt throws and the caller reports
            // MALFORMED_RESPONSE; the message is optional.
            return new T4MResponse(error.getInt(ERROR_CODE_KEY), error.optString(ERROR_MESSAGE_KEY));
        }
        if (!reply.has(RESULT_KEY)) {
            return new T4MResponse(T4eIDErrors.MALFORMED_RESPONSE, "Error and result field are missing");
        }
        T4MResponse response = new T4MResponse(T4eIDErrors.NO_ERROR);
        Object result = reply.get(RESULT_KEY);
        if (result instanceof JSONObject && ((JSONObject) result).has("encryptedData")) {
            // An encrypted result is sealed with the slot-0 key that the request wrapped
            JSONObject resultJson = (JSONObject) result;
            try {
                byte[] data = CryptoUtils.aesDecipher(Base64.decode(resultJson.getString("encryptedData"), Base64.NO_WRAP), CryptoUtils.getOrCreateEncryptionKey(0), true);
                // A null from the decipher becomes CYPHER_DECYPER_ERR, which safePostDataInternal
                // treats as a reason to refresh the certificate and resend once.
                if (data == null) {
                    return new T4MResponse(T4eIDErrors.CYPHER_DECYPER_ERR, "result decryption failed");
                }
                // The decrypted bytes must be a JSON object; anything else throws JSONException,
                // which the caller reports as MALFORMED_RESPONSE.
                result = new JSONObject(new String(data, Charset.forName("UTF-8")));
            } catch (WrongPinException e) {
                return new T4MResponse(T4eIDErrors.CYPHER_DECYPER_ERR, e.getMessage());
            }
        }
        // A JSON null result becomes an empty string; any other value is stored as its JSON text,
        // e.g. a result of 42 gives "42".
        response.setResponse(result == JSONObject.NULL ? "" : result.toString());
        return response;
    }

    // The icon GET: the JSON-RPC members go in the query string and the body is the raw data
    public static T4MDataResponse safeGetData(String url, JSONObject params, Context context) {
        try {
            // params must be a full request as built by createRequestJSON: a missing jsonrpc,
            // method, params or id member makes get throw, which is reported as
            // MALFORMED_RESPONSE.
            StringBuilder query = new StringBuilder(url).append('?');
            for (String key : new String[]{JSONRPC_VERSION_FIELDNAME, METHOD_KEY, PARAMS_KEY, ID_KEY}) {
                // Each value is URL-encoded as UTF-8, so the nested params object travels as
                // encoded JSON text.
                query.append(key).append('=').append(URLEncoder.encode(params.get(key).toString(), "UTF-8")).append('&');
            }
            // substring drops the trailing '&', giving e.g.
            // ...?jsonrpc=2.0&method=m&params=...&id=3; the socket timeout constant is used as the
            // read timeout.
            HttpURLConnection connection = openConnection(query.substring(0, query.length() - 1), NetworkTimeouts.TIMEOUT_SOCKET, context);
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            // Because openConnection disables redirects, a 302 is seen here and reported as an
            // expired session cookie before any cookie is stored or any body is read.
            if (status == HttpURLConnection.HTTP_MOVED_TEMP) {
                connection.disconnect();
                return new T4MDataResponse(T4eIDErrors.SESSION_COOKIE_EXPIRED, "HTTP Response code: " + status);
            }
            T4MDataResponse response = new T4MDataResponse(T4eIDErrors.NO_ERROR);
            // The content type is read before the body; readResponse then rejects any other
            // non-200 status as UNEXPECTED_RESPONSE.
            response.setContentType(connection.getContentType());
            response.setDataBuffer(readResponse(connection, context));
            return response;
        } catch (JSONException e) {
            return new T4MDataResponse(T4eIDErrors.MALFORMED_RESPONSE, e.getMessage());
        } catch (IOException e) {
            return new T4MDataResponse(T4eIDErrors.NETWORK_ERROR, e.getMessage());
        } catch (T4SException e) {
            return new T4MDataResponse(T4eIDErrors.UNEXPECTED_RESPONSE, e.getMessage());
        }
    }
}
