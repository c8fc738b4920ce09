/*
 * Gives the legacy core its device UUID and android id through the sdk's UuidGenerator, so the
 * core and the sdk read the same device values.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.provider.Settings;

import com.syvoto.time4eid.core.manager.DeviceUuidManager;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.utils.UuidGenerator;

import java.util.UUID;

/**
 * Delegates to the sdk's UuidGenerator. The android id is read through the sdk's application
 * context.
 */
public class DeviceUuidManagerImpl implements DeviceUuidManager {

    @Override
    public UUID getDeviceUuid(Context context) {
        return UuidGenerator.getDeviceUuid(context);
    }

    @Override
    public String getAndroidId() {
        // Reads through T4ID's application context rather than a caller's, so it depends on the
        // sdk having one.
        return Settings.Secure.getString(T4ID.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public boolean isBuggyAndroidId() {
        // The check runs on a freshly read android id on each call.
        return UuidGenerator.isBuggyAndroidId(getAndroidId());
    }
}
