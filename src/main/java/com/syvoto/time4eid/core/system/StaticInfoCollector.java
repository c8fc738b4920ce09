/*
 * Captures fixed device facts once, in the constructor: model, manufacturer, serial and SDK level
 * from Build, plus the rooted flag from the hardening manager. All of them go into one
 * StaticInfoData that getData returns as is on every call.
 */
package com.syvoto.time4eid.core.system;

import android.os.Build;

import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.antifraud.AntiFraudData;
import com.syvoto.time4eid.core.models.antifraud.StaticInfoData;

public class StaticInfoCollector {
    private StaticInfoData data;

    public StaticInfoCollector() {
        String deviceName = Build.MODEL;
        String deviceProducer = Build.MANUFACTURER;
        String deviceSerialNum = Build.SERIAL;
        int systemVersion = Build.VERSION.SDK_INT;
        boolean deviceIsRooted =  ManagerFactory
                .getHardeningManager()
                .deviceIsRooted();
        // The data is stamped with INVALID_TIMESTAMP rather than a clock reading, unlike the
        // periodic collectors, which stamp every sample with the current time.
        data = new StaticInfoData(AntiFraudData.INVALID_TIMESTAMP);
        data.setDeviceName(deviceName);
        data.setDeviceSerialNum(deviceSerialNum);
        data.setDeviceProducer(deviceProducer);
        data.setSystemVersion(systemVersion);
        data.setDeviceRooted(deviceIsRooted);
    }
    
    public StaticInfoData getData() {
        return this.data;
    }
}
