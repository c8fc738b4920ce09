/*
 * Derives a device UUID by hashing the ANDROID_ID setting into a name-based UUID, which is stable
 * while that setting stays the same. If the ID equals one fixed value, or the lookup throws, a
 * random UUID is returned instead, and it changes on every call.
 */
package com.syvoto.time4eid.sdk.v2.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class UuidGenerator {

    /**
     * Return pseudo unique ID
     * @return ID
     */
    public static UUID getDeviceUuid(Context context) {

        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (isBuggyAndroidId(androidId)) {
                return UUID.randomUUID();
            } else {
                return uuidFromId(androidId);
            }

        } catch (UnsupportedEncodingException e) {
            return UUID.randomUUID();
        } catch (SecurityException e) {
            return UUID.randomUUID();
        } catch (NullPointerException e) {
            return UUID.randomUUID();
        }
    }

    public static boolean isBuggyAndroidId(String androidId) {
        // TextUtils.equals makes a null id return false here instead of throwing.
        return TextUtils.equals("9774d56d682e549c", androidId);
    }

    private static UUID uuidFromId(String androidId)
            throws UnsupportedEncodingException {

        byte[] data = androidId.getBytes("utf8");
        // nameUUIDFromBytes builds a version-3, MD5-based UUID, so the same id always maps to the
        // same UUID.
        return UUID.nameUUIDFromBytes(data);
    }

}
