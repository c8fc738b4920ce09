/*
 * Describes an OTP account by a label, a service name, an optional nested service, a context node
 * and a token bearer, and converts it to and from JSON. fromJSON requires only the label and reads
 * the other keys when present. toJSON writes the same key names, so output can be read back. Both
 * return null after logging an org.json error.
 */
package com.syvoto.time4eid.core.models;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4TokenBearer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpAccountDescription implements Serializable {
	private static final String TAG = OtpAccountDescription.class.getName();
	
	private static final String JSON_KEY_LABEL = "label";
	private static final String JSON_KEY_SERVICE = "service";
	private static final String JSON_KEY_SERVICE_NAME = "serviceName";
	private static final String JSON_KEY_CTX_NODE = "ctxNode";
	
	/**
	 * The key text differs from the field name; stored JSON must use this key exactly.
	 */
	private static final String JSON_KEY_SRV_TOKEN_BEARER = "srcTokenBearer";
	
	private String label;
	private String serviceName;
	private OtpService service;
	private String ctxNode;
	private T4TokenBearer srvTokenBearer;

	
	public static OtpAccountDescription fromJSON(JSONObject json) {
		OtpAccountDescription aod = new OtpAccountDescription();
		try {
			// label is the only mandatory key: if it is missing, getString throws and the whole
			// method returns null.
			aod.setLabel(json.getString(JSON_KEY_LABEL));
			if (json.has(JSON_KEY_SERVICE)) {
				JSONObject jsonos = json.getJSONObject(JSON_KEY_SERVICE);
				if (jsonos != null)
					aod.setService(OtpService.fromJSON(jsonos));
			}
			
			if (json.has(JSON_KEY_SRV_TOKEN_BEARER)) {
				// The bearer is stored as an integer code and mapped back through
				// T4TokenBearer.fromInt, the counterpart of toInt in toJSON.
				Integer stb = json.getInt(JSON_KEY_SRV_TOKEN_BEARER);
				if (stb != null)
					aod.setSrvTokenBearer(T4TokenBearer.fromInt(stb));
			}
			
			if (json.has(JSON_KEY_SERVICE_NAME))
				aod.setServiceName(json.getString(JSON_KEY_SERVICE_NAME));
			
			if (json.has(JSON_KEY_CTX_NODE))
				aod.setCtxNode(json.getString(JSON_KEY_CTX_NODE));
			return aod;
		} catch (JSONException e) {
			Log.e(TAG, "OtpAccountDescription from JSON", e);
			return null;
		}
	}

	public String getCtxNode() {
		return ctxNode;
	}

	public String getLabel() {
		return label;
	}

	public OtpService getService() {
		return service;
	}

	public String getServiceName() {
		return serviceName;
	}
	
	public T4TokenBearer getSrvTokenBearer() {
		return srvTokenBearer;
	}
	public void setCtxNode(String ctxNode) {
		this.ctxNode = ctxNode;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setService(OtpService service) {
		this.service = service;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public void setSrvTokenBearer(T4TokenBearer srvTokenBearer) {
		this.srvTokenBearer = srvTokenBearer;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			if (service != null)
				json.put(JSON_KEY_SERVICE, service.toJSON());
			// org.json removes a key whose value is null, so a null label, serviceName or ctxNode
			// leaves that key out; without a label, fromJSON rejects this output.
			json.put(JSON_KEY_LABEL, label);

			json.put(JSON_KEY_SERVICE_NAME, serviceName);
			
			json.put(JSON_KEY_CTX_NODE, ctxNode);
			if (srvTokenBearer != null)
				json.put(JSON_KEY_SRV_TOKEN_BEARER, srvTokenBearer.toInt());

			return json;
		} catch (JSONException e) {
			Log.e(TAG, "OtpAccountDescription to JSON", e);
			return null;
		}
	}
	
}
