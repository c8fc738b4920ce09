/*
 * Holds how a push-signature document must be authorized: a type plus optional single sign-on form
 * data, namely parameter labels, per-parameter type codes, password flags, a page template, a
 * login mode and a login string. The type-only constructor leaves every other field null. The JSON
 * constructor reads each field by key and leaves a field null when its key is missing or holds
 * JSON null. A JSONException raised while reading reaches the caller as IllegalArgumentException,
 * with the original as its cause.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4PushSignatureDocAuthType;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document Authorization Push Signature Time4ID.
 *
 */
public class T4PushSignatureDocAuth implements Serializable{
    private static final String TAG = T4PushSignatureDocAuth.class.getCanonicalName();

    /**
     * Document authorization type.
     */
    private T4PushSignatureDocAuthType docAuthType;

    /**
     * Document SSO parameters labels.
     */
    private String[] ssoParams;

    /**
     * Document SSO parameters types.
     */
    private int [] ssoParamsType;

    /**
     * Document SSO parameters display types.
     */
    private boolean[] ssoParamIsPassword;

    /**
     * Document SSO WebView template.
     */
    private String ssoTemplate;

    /**
     * Document SSO WebView login mode.
     */
    private String ssoLoginMode;

    /**
     * Document SSO display login string.
     */
    private String ssoLoginString;

    /**
     * Constructor
     * @param docAuthType Document authorization type.
     */
    public T4PushSignatureDocAuth(T4PushSignatureDocAuthType docAuthType) {
        this.docAuthType = docAuthType;
    }

    /*
     * Getter methods
     */

    public T4PushSignatureDocAuthType getDocAuthType() {
        return docAuthType;
    }

    public String getSsoLoginMode() {
        return ssoLoginMode;
    }

    public String getSsoLoginString() {
        return ssoLoginString;
    }

    /**
     * The array getters return the stored array itself, so a caller that writes into it changes
     * this object.
     */
    public boolean[] getSsoParamIsPassword() {
        return ssoParamIsPassword;
    }

    public String[] getSsoParams() {
        return ssoParams;
    }

    public int[] getSsoParamsType() {
        return ssoParamsType;
    }

    public String getSsoTemplate() {
        return ssoTemplate;
    }

    /*
     * Setter methods
     */

    public void setDocAuthType(T4PushSignatureDocAuthType docAuthType) {
        this.docAuthType = docAuthType;
    }

    public void setSsoLoginMode(String ssoLoginMode) {
        this.ssoLoginMode = ssoLoginMode;
    }

    public void setSsoLoginString(String ssoLoginString) {
        this.ssoLoginString = ssoLoginString;
    }

    /**
     * The array setters keep the caller's array by reference, and nothing checks that the labels,
     * type codes and password flags have matching lengths.
     */
    public void setSsoParamIsPassword(boolean[] ssoParamIsPassword) {
        this.ssoParamIsPassword = ssoParamIsPassword;
    }

    public void setSsoParams(String[] ssoParams) {
        this.ssoParams = ssoParams;
    }

    public void setSsoParamsType(int[] ssoParamsType) {
        this.ssoParamsType = ssoParamsType;
    }

    public void setSsoTemplate(String ssoTemplate) {
        this.ssoTemplate = ssoTemplate;
    }

    /**
     * Build Document authorization from JSON data.
     * @param signatureJSONData Document JSON Data.
     * @throws IllegalArgumentException In case of bad formatted JSON data.
     */
    public T4PushSignatureDocAuth(JSONObject signatureJSONData) throws IllegalArgumentException{
        super();
        try {
            // docAuthType is the only required key. A missing or null value throws
            // IllegalArgumentException with no message, and because the handler below only catches
            // JSONException, this case is not logged.
            if(signatureJSONData.isNull("docAuthType")) throw new IllegalArgumentException();

            // getInt throws JSONException when the value cannot be read as an int, which the
            // handler below turns into IllegalArgumentException.
            docAuthType = T4PushSignatureDocAuthType.fromInt(signatureJSONData.getInt("docAuthType"));

            // Each JSON array is copied element by element into a Java array of the same length.
            // An empty JSON array gives a zero-length array, not null.
            if (!signatureJSONData.isNull("ssoParams")) {
                JSONArray ssoParamsArray = signatureJSONData.getJSONArray("ssoParams");
                this.ssoParams = new String[ssoParamsArray.length()];
                for(int i = 0; i < ssoParamsArray.length(); i++) {
                    this.ssoParams[i] = ssoParamsArray.getString(i);
                }
            }

            this.ssoLoginString = signatureJSONData.isNull("ssoLoginString") ?
                    null : signatureJSONData.getString("ssoLoginString");

            if (!signatureJSONData.isNull("ssoParamsType")) {
                JSONArray ssoParamsTypeArray = signatureJSONData.getJSONArray("ssoParamsType");
                this.ssoParamsType = new int[ssoParamsTypeArray.length()];
                for(int i = 0; i < ssoParamsTypeArray.length(); i++) {
                    this.ssoParamsType[i] = ssoParamsTypeArray.getInt(i);
                }
            }

            if (!signatureJSONData.isNull("ssoParamsType")) {
                JSONArray ssoParamsTypeArray = signatureJSONData.getJSONArray("ssoParamsType");
                this.ssoParamsType = new int[ssoParamsTypeArray.length()];
                for(int i = 0; i < ssoParamsTypeArray.length(); i++) {
                    this.ssoParamsType[i] = ssoParamsTypeArray.getInt(i);
                }
            }

            // An element that cannot be read as a boolean raises JSONException partway through, so
            // the whole constructor fails rather than leaving a half-filled array.
            if (!signatureJSONData.isNull("ssoParamIsPassword")) {
                JSONArray ssoParamsIsPasswordArray = signatureJSONData.getJSONArray("ssoParamIsPassword");
                this.ssoParamIsPassword = new boolean[ssoParamsIsPasswordArray.length()];
                for(int i = 0; i < ssoParamsIsPasswordArray.length(); i++) {
                    this.ssoParamIsPassword[i] = ssoParamsIsPasswordArray.getBoolean(i);
                }
            }

            // Optional strings are stored as null, not as an empty string, when their key is
            // absent or JSON null.
            this.ssoTemplate = signatureJSONData.isNull("ssoTemplate") ?
                    null : signatureJSONData.getString("ssoTemplate");

            this.ssoLoginMode = signatureJSONData.isNull("ssoLoginMode") ?
                    null : signatureJSONData.getString("ssoLoginMode");

        } catch (JSONException e) {
            // The JSONException is logged and then rethrown wrapped, so the caller sees only
            // IllegalArgumentException but keeps the original as its cause.
            Log.e(TAG, "T4PushSignatureDocAuth from JSON", e);
            throw new IllegalArgumentException(e);
        }
    }
}
