/*
 * Single-method listener through which log text is passed to the implementer as a string.
 */
package com.syvoto.time4eid.sdk.v2.interfaces;

public interface T4IDLogUpcall {

    public void onLog(String log);
}
