/*
 * Single-method callback that hands the implementer a T4DataResponse result.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4DataResponse;

public interface T4DataResponseCallback {

    public void onResponseReceived(T4DataResponse response);
}
