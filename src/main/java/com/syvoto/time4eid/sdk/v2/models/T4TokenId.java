package com.syvoto.time4eid.sdk.v2.models;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4PushOtpChannel;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identifies a token either by uniqueTokenId or by the otpId/otpProvider pair. It is Serializable,
 * so all three public fields travel with it.
 */
public class T4TokenId implements Serializable
{
    private static final String TAG = T4TokenId.class.getName();

    /**
     * OTP Id
     */
    public String otpId;

    /**
     * OTP provider
     */
    public String otpProvider;

    /**
     * UniqueTokenId
     */
    public String uniqueTokenId;

    // -------------------------------------------------------------------------------------------------------- //
    // operations
    // -------------------------------------------------------------------------------------------------------- //

    /**
     * Create json object from token id
     * @return                          json object
     * @throws JSONException            if a field cannot be written
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("otpId", otpId);
        o.put("otpProvider", otpProvider);
        o.put("uniqueTokenId", uniqueTokenId);
        return o;
    }

    /**
     * Create token id from json object
     * @param j                         json object
     * @return                          new token id
     * @throws JSONException            if a field cannot be read
     */
    public static T4TokenId fromJson(JSONObject j) throws JSONException {
        T4TokenId tid = new T4TokenId();
        // Absent or JSON-null fields become null rather than throwing.
        tid.otpId = (j.isNull("otpId")) ? null : j.getString("otpId");
        tid.otpProvider = (j.isNull("otpProvider")) ? null : j.getString("otpProvider");
        tid.uniqueTokenId = (j.isNull("uniqueTokenId")) ? null : j.getString("uniqueTokenId");
        return tid;
    }

    /**
     * Compare two token id
     *
     * @param o                     object to compare
     * @return                      true on equals, false otherwise
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof T4TokenId))
            return false;

    	T4TokenId other = (T4TokenId)o;
                
        // uniqueTokenId decides only when both sides have it. Otherwise the OTP pair is compared,
        // and all four values must be non-null.
        if (uniqueTokenId != null && other.getUniqueTokenId() != null) {
            return uniqueTokenId.equals(other.getUniqueTokenId());
        }

		// For example, ("1","p","u") equals ("1","p",null) through the pair. An id whose fields
		// are all null equals nothing, not even itself.
		return ((otpId != null && otpProvider != null && other.getOtpId() != null && other.getOtpProvider() != null) &&
                otpProvider.equals(other.getOtpProvider()) && otpId.equals(other.getOtpId()));
    }

    /**
     * Hash code consistent with equals
     *
     * @return                      hash code
     */
    @Override
    public int hashCode()
    {
        // equals may match on either uniqueTokenId or the OTP pair, so no single field is
        // shared by all equal ids. Every id therefore has the same hash.
        return 0;
    }

    // -------------------------------------------------------------------------------------------------------- //
    // constructors
    // -------------------------------------------------------------------------------------------------------- //

    /**
     * Initialize with empty values
     */
    public T4TokenId()
    {
        otpId = null;
        otpProvider = null;
        uniqueTokenId = null;
    }

    /**
     * Initialize with uniqueTokenId
     *
     * @param uniqueTokenId             unique token id
     */
    public T4TokenId(String uniqueTokenId)
    {
        this.otpId = null;
        this.otpProvider = null;
        this.uniqueTokenId = uniqueTokenId;
    }

    /**
     * Initialize with otpId and otpProvider
     *
     * @param otpId                     OTP id
     * @param otpProvider               OTP provider
     */
    public T4TokenId(String otpId, String otpProvider) {
        this.otpId = otpId;
        this.otpProvider = otpProvider;
        this.uniqueTokenId = null;
    }

    /**
     * Instance token id object
     *
     * @param otpId                     OTP id
     * @param otpProvider               OTP provider
     * @param uniqueTokenId             Unique token id
     */
    public T4TokenId(String otpId, String otpProvider, String uniqueTokenId)
    {
        this.otpId = otpId;
        this.otpProvider = otpProvider;
        this.uniqueTokenId = uniqueTokenId;
    }

    // -------------------------------------------------------------------- //
    // getter / setter
    // -------------------------------------------------------------------- //

    public String getOtpId()
    {
        return otpId;
    }

    public String getOtpProvider()
    {
        return otpProvider;
    }

    public String getUniqueTokenId()
    {
        return uniqueTokenId;
    }
                
    public void setOtpId(String otpId)
    {
        this.otpId = otpId;
    }

    public void setOtpProvider(String otpProvider)
    {
        this.otpProvider = otpProvider;
    }

    public void setUniqueTokenId(String uniqueTokenId)
    {
        this.uniqueTokenId = uniqueTokenId;
    }


    // -------------------------------------------------------------------------------------------------------- //
    // channel operations
    // -------------------------------------------------------------------------------------------------------- //

    /**
     * Push otp on a channel
     *
     * @param channel                           channel identifier
     * @param callback                          response manager
     */
    public void pushChannelOtp(final T4PushOtpChannel channel, final T4ResponseCallback callback) {
        // Request-building failures reach the callback as -103. Server responses, errors included,
        // are forwarded unchanged.
        JSONObject o;
        try {
            o = T4Command.paramsWithSession(true);
            if (o == null) {
                callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            // uniqueTokenId takes precedence: when it is set, the OTP pair is not sent. Null
            // fields are left out rather than sent as JSON null.
            if (uniqueTokenId != null)
                o.put("uniqueTokenId", uniqueTokenId);
            else {
                if (otpId != null)
                    o.put("otpId", otpId);
                if (otpProvider != null)
                    o.put("otpProvider", otpProvider);
            }
            // This is the only parameter that pushOtp does not send.
            o.put("sendingType", channel.toInt());

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "pushOTP", o, null, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    callback.onResponseReceived(response);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

    /**
     * Push otp on the default channel
     *
     * @param callback                          response manager
     */
    public void pushOtp(final T4ResponseCallback callback) {
        // Same request as pushChannelOtp, without sendingType.
        JSONObject o;
        try {
            o = T4Command.paramsWithSession(true);
            if (o == null) {
                callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
                return;
            }

            if (uniqueTokenId != null)
                o.put("uniqueTokenId", uniqueTokenId);
            else {
                if (otpId != null)
                    o.put("otpId", otpId);
                if (otpProvider != null)
                    o.put("otpProvider", otpProvider);
            }

            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "pushOTP", o, null, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    callback.onResponseReceived(response);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            callback.onResponseReceived(new T4Response(-103, "error while creating the request"));
        }
    }

}
