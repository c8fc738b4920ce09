/*
 * Callback pair through which VideoUtils reports FFmpeg's success or failure.
 */
package com.syvoto.VirtualRAO;

public interface VideoUtilsListener {
    void onSuccess();
    void onFailure();
}
