/*
 * Single-method callback that receives one T4Response result.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4Response;

public interface T4ResponseCallback {

    public void onResponseReceived(T4Response response);
}
