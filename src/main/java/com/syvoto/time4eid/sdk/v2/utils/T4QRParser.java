package com.syvoto.time4eid.sdk.v2.utils;

import android.util.Log;

import com.syvoto.time4IDSDK.R;
import com.syvoto.time4eid.sdk.v2.T4ID;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class T4QRParser {

    private static final String TAG = T4QRParser.class.getName();
    private static final String TARGET_SCHEMA = "otpauth://";
    private static final String TYPE_SEPARATOR = "/";
    private static final String AUTH_SEMICOLON = ":";
    private static final String QUERY_STRING_PARAMS_SEPARATOR = "&";
    private URI uri = null;
    private String errorMessage = null;

    private boolean isValid(String otpuri) {
        return otpuri.startsWith(TARGET_SCHEMA);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public URI getUri() {
        return uri;
    }

    public HashMap<String, String> parse(String qrCodeResult) {
        if (!isValid(qrCodeResult)) {
            setErrorMessage("QRCode is invalid: URI does not starts with \"" + TARGET_SCHEMA + "\"");
            Log.e(TAG, getErrorMessage());
            return null;
        }
        HashMap<String, String> result = new HashMap<>();
        String type = null;
        if (qrCodeResult.startsWith(TARGET_SCHEMA)) {
            String uriWthtTarget = qrCodeResult.substring(TARGET_SCHEMA.length());
            // ctxNode is taken from T4ID's license manager for every code that passes the schema
            // check.
            result.put("ctxNode", T4ID.getLicenseManager().getCtxNode());
            try {
                String[] splittedUriScheme = uriWthtTarget.split(TYPE_SEPARATOR);
                // With no slash after the schema, the rest is one segment and the type defaults to
                // totp. Otherwise the first segment is the type, and only "totp" and "hotp" pass.
                type = splittedUriScheme.length == 1 ? "totp" : splittedUriScheme[0];
                if (!type.equals("totp") && !type.equals("hotp")) {
                    setErrorMessage("TYPE not supported: " + type);
                    Log.e(TAG, getErrorMessage());
                    return null;
                }
                result.put("type", type);
                uri = new URI(TARGET_SCHEMA + splittedUriScheme[splittedUriScheme.length - 1]);
            } catch (URISyntaxException e) {
                setErrorMessage("QRCodeResult is invalid: " + e.getMessage());
                Log.e(TAG, getErrorMessage());
                return null;
            }


            String authority = getUri().getAuthority();
            String iss = null;
            if (authority != null) {
                // For the authority "Acme:alice", the label becomes "alice" and iss becomes
                // "Acme". Without a colon, the whole authority is the label, and accountId always
                // holds the full authority.
                if (authority.contains(AUTH_SEMICOLON)) {
                    String labelFromAuth = authority.split(AUTH_SEMICOLON)[1];
                    result.put("label", labelFromAuth);
                    iss = authority.split(AUTH_SEMICOLON)[0];
                } else {
                    result.put("label", authority);
                }
                result.put("accountId", authority);

                String uriQuery = getUri().getQuery();
                if (uriQuery != null && uriQuery.contains("secret=")) {
                    // hotp requires a counter parameter and gets a null period. totp gets a null
                    // counter and a period of "30" unless the query sets one.
                    if (type.equals("hotp")) {
                        if (uriQuery.contains("counter="))
                            result.put("period", null);
                        else {
                            setErrorMessage("COUNTER is missing for hotp TYPE");
                            Log.e(TAG, getErrorMessage());
                            return null;
                        }
                    } else {
                        result.put("counter", null);
                        if (!uriQuery.contains("period="))
                            result.put("period", "30");
                    }

                    // Without an issuer parameter, the issuer is the authority prefix, or the
                    // unknown_service string resource when there is no prefix.
                    if (!(uriQuery.contains("issuer="))) {
                        if (iss == null) {
                            Log.w(TAG, "ISSUER is missing");
                            result.put("issuer", T4ID.getApplicationContext().getString(R.string.unknown_service));
                        } else
                            result.put("issuer", iss);
                    }

                    // Defaults that the loop below overwrites when the query carries the
                    // parameter: algorithm SHA1 and 6 digits.
                    if (!(uriQuery.contains("algorithm=")))
                        result.put("algorithm", "SHA1");

                    if (!(uriQuery.contains("digits=")))
                        result.put("digits", "6");

                    // Each parameter overwrites its default. secret, issuer, algorithm and digits
                    // must start the parameter, while counter and period are matched anywhere in
                    // it.
                    String[] queryStrings = uriQuery.split(QUERY_STRING_PARAMS_SEPARATOR);
                    for (String str : queryStrings) {

                        if (str.startsWith("secret="))
                            result.put("secret", T4Utils.substringAfter(str, "secret="));

                        if (str.startsWith("issuer=")) {
                            String issuer = T4Utils.substringAfter(str, "issuer=");
                            // When the issuer parameter differs from the authority prefix, the
                            // label is set to that prefix.
                            if (iss != null && !issuer.equals(iss)) {
                                result.put("label", iss);
                            }
                            result.put("issuer", issuer);
                        }

                        if (str.startsWith("algorithm="))
                            result.put("algorithm", T4Utils.substringAfter(str, "algorithm="));

                        if (str.startsWith("digits="))
                            result.put("digits", T4Utils.substringAfter(str, "digits="));

                        // counter is used by hotp
                        if (str.contains("counter="))
                            result.put("counter", T4Utils.substringAfter(str, "counter="));

                        if (str.contains("period="))
                            result.put("period", T4Utils.substringAfter(str, "period="));
                    }
                } else {
                    setErrorMessage("Query is missing in URI or Query is missing SECRET parameter");
                    Log.e(TAG, getErrorMessage());
                    return null;
                }

            } else {
                setErrorMessage("AUTHORITY can not be null");
                Log.e(TAG, getErrorMessage());
                return null;
            }
        } else {
            setErrorMessage("QRCodeResult is invalid: URI split from schema failure (" + TARGET_SCHEMA + ")");
            Log.e(TAG, getErrorMessage());
            return null;
        }
        return result;
    }

    /**
     * parse calls this to record each failure, and getErrorMessage returns it.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Replaces the URI that getUri returns; parse overwrites it whenever the type check and URI
     * construction succeed.
     */
    public void setUri(URI uri) {
        this.uri = uri;
    }
}
