/*
 * Callback receiving a T4Response plus an untyped Object, which implementers must cast to the
 * expected type themselves.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4Response;

public interface T4ResponseWithObjectCallback {

    public void onResponseReceived(T4Response response, Object object);
}
