/*
 * Notification hook that takes no arguments and returns nothing, so the call itself is the whole
 * message.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

public interface T4SessionCallback {

    void onSessionNotRenewable();
}
