package com.syvoto.time4eid.core.manager;

import android.content.Context;

import java.util.UUID;

/**
 * getDeviceUuid needs a Context but getAndroidId does not. Check isBuggyAndroidId before relying
 * on the android id value.
 */
public interface DeviceUuidManager {

    /**
     * Gets the device uuid.
     *
     * @param context the context
     * @return the device uuid
     */
    UUID getDeviceUuid(Context context);

    /**
     * Gets the android id.
     *
     * @return the android id
     */
    String getAndroidId();

    /**
     * Checks if is buggy android id.
     *
     * @return true, if is buggy android id
     */
    boolean isBuggyAndroidId();
}
