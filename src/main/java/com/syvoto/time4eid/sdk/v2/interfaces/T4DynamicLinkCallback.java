/*
 * Callback that delivers a response together with a link id, a deep-link code and an encoded token
 * string in one call.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.models.T4TokenId;

public interface T4DynamicLinkCallback {

    public void onResponseReceived(T4Response response, T4TokenId linkId, String deepLinkCode, String encodedToken);

}
