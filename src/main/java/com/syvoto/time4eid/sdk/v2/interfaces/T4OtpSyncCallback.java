/*
 * Callback that delivers an array of T4Otp values with the document id, or an integer error code
 * and message.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4Otp;

public interface T4OtpSyncCallback {

    public void onOtpGenerated(T4Otp[] otps, String idDocumento);
    public void onError(int errorCode, String message);

}
