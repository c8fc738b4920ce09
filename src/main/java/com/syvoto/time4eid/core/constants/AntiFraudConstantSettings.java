package com.syvoto.time4eid.core.constants;

public class AntiFraudConstantSettings {

    //GPS comportamental

    public static final int LOCATION_MANAGER_DISTANCE_TH_NOTIFY_ALL = 0;
    /**
     * Sample rates here are in milliseconds: 15 * 1000 = 15000 ms.
     */
    public static final int LOCATION_MANAGER_DEFAULT_SAMPLERATE = 15 * 1000;//default every 15 seconds


    //MobileNet comportamental
    public static final int MOBILE_NET_DEFAULT_START_DELAY = 0;
    /**
     * 7500 ms, half the GPS default interval.
     */
    public static final int MOBILE_NET_DEFAULT_SAMPLERATE = 7500;//default every 7.5 seconds
}
