/*
 * Identifies an OTP account by username, provider and otpId, optionally carrying its description,
 * and serializes to and from JSON. Identity rests on those three strings alone: equals and
 * hashCode ignore the description, so ids that differ only in description still match in
 * hash-based collections. fromJSON and toJSON use the same four keys, and toString renders the
 * toJSON output.
 */
package com.syvoto.time4eid.core.models;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpAccountId implements Serializable {
	
	private static final String TAG = OtpAccountId.class.getName();

	private static final String JSON_KEY_OTPID = "otpId";
	private static final String JSON_KEY_OTP_ACCOUNT_DESCRIPTION = "description";
	private static final String JSON_KEY_OTP_PROVIDER = "otpProvider";
	private static final String JSON_KEY_USERNAME = "username";
	
	private String username;
	private String otpProvider;
	private String otpId;
	/**
	 * Optional display data outside equality, so changing it does not move an id inside a HashMap
	 * or HashSet.
	 */
	private OtpAccountDescription otpAccountDescription;

	public OtpAccountId(String username, String otpProvider, String otpId) {
		super();
		this.username = username;
		this.otpProvider = otpProvider;
		this.otpId = otpId;
	}
	
	public OtpAccountId(String username, String otpProvider, String otpId, OtpAccountDescription otpAccountDescription) {
		super();
		this.username = username;
		this.otpProvider = otpProvider;
		this.otpId = otpId;
		this.otpAccountDescription = otpAccountDescription;
	}

	public OtpAccountId() {
	}

	public static OtpAccountId fromJSON(JSONObject json) {
		OtpAccountId oai = new OtpAccountId();
		try {
			// The three identity keys are required: if any is missing, getString throws and the
			// method returns null.
			oai.setUsername(json.getString(JSON_KEY_USERNAME));
			oai.setOtpProvider(json.getString(JSON_KEY_OTP_PROVIDER));
			oai.setOtpId(json.getString(JSON_KEY_OTPID));
			
			if (json.has(JSON_KEY_OTP_ACCOUNT_DESCRIPTION)) {
				JSONObject jsonAd = json.getJSONObject(JSON_KEY_OTP_ACCOUNT_DESCRIPTION);
				// A description that fails to parse comes back null from
				// OtpAccountDescription.fromJSON, so the id is still returned, only without a
				// description.
				oai.setOtpAccountDescription(OtpAccountDescription.fromJSON(jsonAd));
			}
			return oai;
		} catch (JSONException e) {
			Log.e(TAG, "OtpAccountId fromJSON", e);
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		
		boolean eq = false;
		if (obj == null)
			return false;
		if (obj instanceof OtpAccountId == false) 
			return false;
		
		OtpAccountId aId = (OtpAccountId) obj;
		// Compares only the identity triple; for example ids ("u","p","1") with and without a
		// description are equal.
		eq = (T4Utils.equals(otpId, aId.getOtpId()) && 
				T4Utils.equals(username, aId.getUsername()) &&
				T4Utils.equals(otpProvider, aId.getOtpProvider()));
		return eq;
	}

	public OtpAccountDescription getOtpAccountDescription() {
		return otpAccountDescription;
	}

	public String getOtpId() {
		return otpId;
	}

	public String getOtpProvider() {
		return otpProvider;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal ids get equal hash codes;
		// Arrays.hashCode accepts null entries.
		return Arrays.hashCode(new Object[] { otpId, username, otpProvider });
	}

	public void setOtpAccountDescription(OtpAccountDescription otpAccountDescription) {
		this.otpAccountDescription = otpAccountDescription;
	}
	
	public void setOtpId(String otpId) {
		this.otpId = otpId;
	}

	public void setOtpProvider(String otpProvider) {
		this.otpProvider = otpProvider;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_KEY_USERNAME, username);
			json.put(JSON_KEY_OTP_PROVIDER, otpProvider);
			json.put(JSON_KEY_OTPID, otpId);
			if (otpAccountDescription != null)
				json.put(JSON_KEY_OTP_ACCOUNT_DESCRIPTION, otpAccountDescription.toJSON());
			return json;
		} catch (JSONException e) {
			Log.e(TAG, "otpAccountId to JSON", e);
			// On failure an empty object is returned instead of null, so callers of toJSON never
			// receive null.
			return new JSONObject();
		}
	}
	
	/**
	 * This text covers every field and key written by toJSON.
	 */
	@Override
	public String toString() {
		JSONObject json = toJSON();
		return json!= null ? json.toString() : null;
	}

}
