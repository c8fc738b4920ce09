/*
 * Describes a service: a name and description at the top level, plus settings read from an
 * "attributes" entry. fromJSON copies each key that is present and leaves absent ones at their
 * defaults (null strings, false and 0). The attributes entry is read as a string and then parsed
 * again as its own JSON object.
 */
package com.syvoto.time4eid.t4mconnector.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceData {

    private String name = null;
    private String description = null;
    private String ctx_node = null;
    private String default_otp_mode = null;
    private String domain = null;
    private boolean srv_token_app_required = false;
    /**
     * Stays 0 when the SRV_TOKEN_BEARER attribute is missing.
     */
    private int srv_token_bearer;

    public String getCtxNode() {
        return ctx_node;
    }

    public String getDefaultOtpMode() {
        return default_otp_mode;
    }

    public String getDescription() {
        return description;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    public int getSrvTokenBearer() {
        return srv_token_bearer;
    }

    public boolean getSrvTokenAppRequired() {
        return srv_token_app_required;
    }

    public void setCtxNode(String ctx_node) {
        this.ctx_node = ctx_node;
    }

    public void setDefaultOtpMode(String default_otp_mode) {
        this.default_otp_mode = default_otp_mode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSrvTokenBearer(int srv_token_bearer) {
        this.srv_token_bearer = srv_token_bearer;
    }

    public void setSrvTokenAppRequired(boolean srv_token_app_required) {
        this.srv_token_app_required = srv_token_app_required;
    }

    public static ServiceData fromJSON (JSONObject jsonData) {

        try {
            ServiceData serviceData = new ServiceData();
            if (jsonData.has("name")) {
                serviceData.setName(jsonData.getString("name"));
            }

            if (jsonData.has("description")) {
                serviceData.setDescription(jsonData.getString("description"));
            }

            if (jsonData.has("attributes")) {
                // The attribute bag is read as text and parsed again. Text that is not valid JSON
                // raises JSONException, and the method returns null.
                JSONObject attributes = new JSONObject (jsonData.getString("attributes"));
                if (attributes.has("CTX_NODE"))
                    serviceData.setCtxNode(attributes.getString("CTX_NODE"));

                if (attributes.has("DEFAULT_OTP_MODE")) {
                    serviceData.setDefaultOtpMode(attributes.getString("DEFAULT_OTP_MODE"));
                }

                if (attributes.has("DOMAIN")) {
                    serviceData.setDomain(attributes.getString("DOMAIN"));
                }

                if (attributes.has("SRV_TOKEN_APP_REQUIRED")) {
                    String tAppRequired = attributes.getString("SRV_TOKEN_APP_REQUIRED");
                    // Any value other than "true", ignoring case, counts as false: "TRUE" gives
                    // true, while "yes" gives false.
                    if (tAppRequired.equalsIgnoreCase("true"))
                        serviceData.setSrvTokenAppRequired(true);
                    else
                        serviceData.setSrvTokenAppRequired(false);
                }

                if (attributes.has("SRV_TOKEN_BEARER")) {
                    // The bearer arrives as a string and is parsed to an int. A non-numeric value
                    // like "abc" throws NumberFormatException, which the JSONException handler
                    // below does not catch, so it reaches the caller.
                    int tBearer = Integer.parseInt(attributes.getString("SRV_TOKEN_BEARER"));
                    serviceData.setSrvTokenBearer(tBearer);
                }
            }
            return serviceData;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
