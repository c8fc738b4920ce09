/*
 * Names shared-preference keys: the stored SDK database schema version, which DatabaseHelper reads
 * and writes, plus the GPS distance threshold and the GPS and mobile-network sample rates.
 */
package com.syvoto.time4eid.core.constants;

public class PreferenceKeys {

    public static final String PREFERENCE_T4EID_SDKCORE_DB_VERSION = "t4eid_sdkcore_dbversion";
    public static final String GPS_DISTANCE_THRESHOLD = "gpsDistanceThreshold";
    public static final String GPS_SAMPLERATE = "gpsSampleRate";
    public static final String MOBILE_NET_SAMPLERATE = "mobileNetSampleRate";

}
