/*
 * Parses a form description reply into a raw template array and the endpoint (url, method,
 * protocol) the form is sent to. The template and endpoint sections are both optional and are read
 * on their own; a malformed section makes the whole parse return null.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormTemplate extends T4MResponse {

    /**
     * Top-level reply keys; the three keys after them are read inside the endPoint object.
     */
    private static final String JSON_KEY_TEMPLATE = "template";
    private static final String JSON_KEY_ENDPOINT = "endPoint";

    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_METHOD = "method";
    private static final String JSON_KEY_PROTOCOL = "protocol";

    private static final String TAG = FormTemplate.class.getCanonicalName();

    /**
     * Kept as the raw JSONArray; its entries are not parsed in this class.
     */
    private JSONArray templateList;
    private String endpointUrl;
    private String endpointMethod;
    private String endpointProtocol;

    public FormTemplate() {
        super();
    }

    public FormTemplate(Integer errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public FormTemplate(Integer errorCode) {
        super(errorCode);
    }

    /**
     * With neither key present, the result is an empty template whose fields are all null. A
     * template value that is not an array, or an endPoint that is not an object, logs and returns
     * null.
     */
    public static FormTemplate fromJSON(JSONObject jsonObj) {

        FormTemplate template = new FormTemplate();

        if (jsonObj.has(JSON_KEY_TEMPLATE)) {
            try {
                template.setTemplateList(jsonObj.getJSONArray(JSON_KEY_TEMPLATE));
            } catch (JSONException e) {
                Log.e(TAG, "template error", e);
                return null;
            }
        }

        if (jsonObj.has(JSON_KEY_ENDPOINT)) {
            try {
                JSONObject endpoint = jsonObj.getJSONObject(JSON_KEY_ENDPOINT);

                // Once endPoint is present, url, method and protocol are all required. If, say,
                // method is missing, getString throws after url is already set, but the
                // half-filled object is dropped and null is returned.
                template.setEndpointUrl(endpoint.getString(JSON_KEY_URL));
                template.setEndpointMethod(endpoint.getString(JSON_KEY_METHOD));
                template.setEndpointProtocol(endpoint.getString(JSON_KEY_PROTOCOL));
            } catch (JSONException e) {
                Log.e(TAG, "endPoint error", e);
                return null;
            }
        }
        return template;
    }

    public String getEndpointMethod() {
        return endpointMethod;
    }

    public String getEndpointProtocol() {
        return endpointProtocol;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public JSONArray getTemplateList() {
        return templateList;
    }

    public void setEndpointMethod(String endpointMethod) {
        this.endpointMethod = endpointMethod;
    }

    public void setEndpointProtocol(String endpointProtocol) {
        this.endpointProtocol = endpointProtocol;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public void setTemplateList(JSONArray templateList) {
        this.templateList = templateList;
    }
}
