/*
 * Callback with two methods: one for a generated T4Otp with its document id, one for an integer
 * error code and message.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4Otp;

public interface T4OtpGenerationCallback {

    public void onOtpGenerated(T4Otp otp, String idDocumento);

    public void onError(int errorCode, String message);

}
