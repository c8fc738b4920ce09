package com.syvoto.time4eid.t4mconnector.utils;

import android.content.Context;
import android.util.Base64;

import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.CryptoUtils;
import com.syvoto.time4eid.t4mconnector.exceptions.T4SException;
import com.syvoto.time4eid.t4mconnector.models.T4MDataResponse;
import com.syvoto.time4eid.t4mconnector.models.T4MResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RpcUtils {

    private static final String TAG = RpcUtils.class.getCanonicalName();

    /**
     * Shared by every request built in the process, so ids increase across all callers rather than
     * per endpoint.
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

    public static final String SECURE_ALL_PARAMS = "*";

    // Secure parameters are moved into an AES-encrypted payload whose key is wrapped with the end-to-end certificate
    public static JSONObject createRequestJSON(String method, JSONObject params, String[] secureParams, Context context) throws JSONException {
        // A null secureParams skips encryption entirely and params are sent exactly as given.
        if (secureParams != null) {
            ConfigurationManager configurationManager = ManagerFactory.getConfigurationManager();
            ConfigurationItem endToEndCertificateItem = configurationManager.get("endToEndCert");
            // When no certificate is stored yet but a session key is present, fetch it once and
            // read the configuration again.
            if (endToEndCertificateItem == null && params.has(SESSION_KEY) && !params.isNull(SESSION_KEY)) {
                String sessionKey = params.getString(SESSION_KEY);
                com.syvoto.time4eid.t4mconnector.manager.impl.ManagerFactory.getOtpServiceManager(context)
                        .getEndToEndCertificate(sessionKey);
                endToEndCertificateItem = configurationManager.get("endToEndCert");
            }
            // If the certificate is still missing, the secure parameters are left in params in
            // plain form.
            if (endToEndCertificateItem != null) {
                JSONObject secureParamsJson = new JSONObject();
                // "*" means every parameter, but only when it is the sole element; mixed with
                // other names it is treated as a literal key.
                if (secureParams.length == 1 && secureParams[0].equals(SECURE_ALL_PARAMS)) {
                    Map<String, Object> paramsMap = ByteUtils.jsonToMap(params);
                    for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                        secureParamsJson.put(entry.getKey(), entry.getValue());
                        params.remove(entry.getKey());
                    }
                } else {
                    for (String key : secureParams) {
                        // Absent or JSON-null keys are not moved, so they never reach the
                        // encrypted payload.
                        if (!params.has(key) || params.isNull(key)) {
                            continue;
                        }
                        secureParamsJson.put(key, params.get(key));
                        // The caller's params object is changed in place: secure keys are removed
                        // and encryptionKey and encryptedData are added.
                        params.remove(key);
                    }
                }
                byte[] encryptionKey = CryptoUtils.getOrCreateEncryptionKey(0);
                // The AES key is wrapped with the certificate, which is stored Base64-encoded in
                // the configuration.
                byte[] encryptedKey = CryptoUtils.encryptEncryptionKey(Base64.decode(endToEndCertificateItem.getValue(), Base64.NO_WRAP), encryptionKey);
                // NO_WRAP keeps each Base64 value on one line, with no line breaks in the JSON
                // string.
                params.put("encryptionKey", Base64.encodeToString(encryptedKey, Base64.NO_WRAP));
                // The payload is the UTF-8 bytes of the JSON text of the moved parameters.
                byte[] encryptedData = CryptoUtils.aesEncryptData(secureParamsJson.toString().getBytes(Charset.forName("UTF-8")), encryptionKey, true);
                params.put("encryptedData", Base64.encodeToString(encryptedData, Base64.NO_WRAP));
            }
        }
        // The modulo keeps the id non-negative: after Integer.MAX_VALUE - 1 it wraps to 0, then
        // continues from 1.
        lastId = (lastId + 1) % Integer.MAX_VALUE;
        JSONObject toReturn = new JSONObject();
        toReturn.put(JSONRPC_VERSION_FIELDNAME, JSONRPC_VERSION);
        toReturn.put(METHOD_KEY, method);
        toReturn.put(PARAMS_KEY, params);
        toReturn.put(ID_KEY, lastId);

        return toReturn;
    }

    public static T4MResponse safePostData(String url,
                                           String method,
                                           final JSONObject params,
                                           final String[] secureParams,
                                           Context context) throws JSONException {
        // 60 * 1000 = 60,000 ms, one minute.
        return safePostDataInternal(url, method, params, secureParams, context, 60 * 1000, true);
    }

    public static T4MResponse safePostDataLongTimeout(String url,
                                                      String method,
                                                      final JSONObject params,
                                                      String[] secureParams,
                                                      Context context) throws JSONException {
        // 20 * 60 * 1000 = 1,200,000 ms, twenty minutes, for calls expected to run long.
        return safePostDataInternal(url, method, params, secureParams, context, 20 * 60 * 1000, true);
    }

    private static T4MResponse safePostDataInternal(String url, String method, JSONObject params, String[] secureParams, Context context, int timeout, boolean retry) throws JSONException {
        return null;
    }

    private static T4MResponse postDataInternal(String url, JSONObject jsonRequest, int timeout, Context context) throws JSONException, IOException, T4SException {
        return null;
    }

    public static T4MDataResponse safeGetData(String url, JSONObject params, Context context) {
        return null;
    }
}
