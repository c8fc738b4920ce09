/*
 * Gathers device signals from four collectors (GPS location, network location, mobile network,
 * Wi-Fi) plus static device info into one JSON object, and can sign that object with HMAC-SHA256
 * keyed by an OTP account's deciphered seed. start and stop switch the four collectors on and off
 * together, and the isRunning flag makes repeated calls do nothing. getData only reads what each
 * collector currently holds, optionally dropping readings older than a time window.
 * getDataWithHash first checks the PIN by deciphering the seed, then builds the data, adds the
 * token id and signs the result.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.manager.AntiFraudManager;
import com.syvoto.time4eid.core.manager.OtpAccountManager;
import com.syvoto.time4eid.core.manager.OtpSeedManager;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpSeed;
import com.syvoto.time4eid.core.models.antifraud.AntiFraudInfoAvailability;
import com.syvoto.time4eid.core.models.antifraud.LocationData;
import com.syvoto.time4eid.core.models.antifraud.MobileNetData;
import com.syvoto.time4eid.core.models.antifraud.StaticInfoData;
import com.syvoto.time4eid.core.models.antifraud.WifiData;
import com.syvoto.time4eid.core.system.LocationCollector;
import com.syvoto.time4eid.core.system.MobileNetCollector;
import com.syvoto.time4eid.core.system.StaticInfoCollector;
import com.syvoto.time4eid.core.system.WifiCollector;
import com.syvoto.time4eid.core.utils.HashUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AntiFraudManager implementation
 *
 */
public class AntiFraudManagerImpl implements AntiFraudManager {

    private static final String TAG = AntiFraudManagerImpl.class.getCanonicalName();

    /**
     * Both location collectors share one class and differ only in the Android provider they are
     * bound to.
     */
    private LocationCollector gpsLocationCollector;
    private LocationCollector networkLocationCollector;
    private MobileNetCollector mobileNetCollector;
    private WifiCollector wifiCollector;
    private StaticInfoCollector staticInfoCollector;

    /**
     * Tracks whether this manager started its collectors; the collectors keep their own running
     * state, which the is*Running methods report.
     */
    private boolean isRunning;
    /**
     * Kept so getDataWithHash can obtain the OtpAccountManager for an account.
     */
    private Context context;

    public AntiFraudManagerImpl(Context context) {
        gpsLocationCollector = new LocationCollector(context, LocationManager.GPS_PROVIDER);
        networkLocationCollector = new LocationCollector(context, LocationManager.NETWORK_PROVIDER);
        mobileNetCollector = new MobileNetCollector(context);
        wifiCollector = new WifiCollector(context);
        staticInfoCollector = new StaticInfoCollector();
        isRunning = false;
        this.context = context;
    }

    @Override
    public JSONObject getData(Long timeInterval) {
        // A null interval disables filtering: every section a collector holds is included,
        // whatever its age.
        boolean allData = (timeInterval == null);
        GregorianCalendar now = new GregorianCalendar();
        // Readings older than this are skipped, e.g. now = 1,000,000 ms and interval 60,000 gives
        // cutoff 940,000, so a reading stamped 939,999 is dropped and one stamped 940,000 is kept.
        long cutoff = allData ? 0 : now.getTimeInMillis() - timeInterval;

        JSONObject antiFraudData = new JSONObject();
        // JSON GPS data
        LocationData gpsData = (LocationData) gpsLocationCollector.getData();
        if (gpsData != null) {
            try {
                // A JSONException drops only this section; the others are still added.
                if (allData || cutoff <= gpsData.getTimestamp())
                    antiFraudData.put("gpsData", gpsData.toJson());
            } catch (JSONException e) {
                Log.e(TAG, "json error - GPS data discarded", e);
            }
        }
        // JSON Network data
        LocationData networkData = (LocationData) networkLocationCollector.getData();
        if (networkData != null) {
            try {
                if (allData || cutoff <= networkData.getTimestamp())
                    antiFraudData.put("networkData", networkData.toJson());
            } catch (JSONException e) {
                Log.e(TAG, "json error - network data discarded", e);
            }
        }
        // JSON mobile net data
        MobileNetData mobileNetData = (MobileNetData) mobileNetCollector.getData();
        if (mobileNetData != null) {
            try {
                if (allData || cutoff <= mobileNetData.getTimestamp())
                    antiFraudData.put("mobileNetData", mobileNetData.toJson());
            } catch (JSONException e) {
                Log.e(TAG, "json error - mobile net data discarded", e);
            }
        }
        // JSON wifi data
        WifiData wifiData = (WifiData) wifiCollector.getData();
        if (wifiData != null) {
            try {
                if (allData || cutoff <= wifiData.getTimestamp())
                    antiFraudData.put("wifiData", wifiData.toJson());
            } catch (JSONException e) {
                Log.e(TAG, "json error - wifi data discarded", e);
            }
        }
        // JSON static data
        StaticInfoData staticInfoData = staticInfoCollector.getData();
        if (staticInfoData != null) {
            try {
                // Static info has no timestamp and is added whatever the interval.
                antiFraudData.put("staticData", staticInfoData.toJson());
            } catch (JSONException e) {
                Log.e(TAG, "json error - wifi data discarded", e);
            }
        }
        // timestamp
        try {
            // The time is given to the minute in UTC, with seconds dropped, and is taken from the
            // same clock reading as the cutoff.
            String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm'Z'";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String isoDateString = sdf.format(now.getTime());
            antiFraudData.put("dataTimestamp",isoDateString);
            // Placeholder key that getDataWithHash overwrites with the HMAC; in plain getData it
            // stays in the object unchanged.
            antiFraudData.put("dataHash","");
        } catch (JSONException e) {
            Log.e(TAG, "json error - data timestamp discarded", e);
        }
        antiFraudData.toString();

        return antiFraudData;
    }

    @Override
    public JSONObject getData() {
        // Same as getData(null): no age filter.
        return getData(null);
    }

    @Override
    public JSONObject getDataWithHash(OtpAccountId accountId, String userPin) {
        // Signs data of any age, since the interval is null.
        return getDataWithHash(null, accountId, userPin);
    }

    @Override
    public JSONObject getDataWithHash(Long timeInterval, OtpAccountId accountId, String userPin) {
        String jsonData;
        JSONObject antiFraudData;
        // The manager is looked up per call through the stored context rather than held as a
        // field.
        OtpAccountManager otpAccountManager = ManagerFactory.getOtpAccountManager(context);
        OtpSeedManager otpSeedManager = otpAccountManager.getSeedManager(accountId);
        OtpSeed otpSeed;
        try {
            // Deciphering the seed is the PIN check: a wrong PIN logs and returns null before any
            // data is gathered.
            otpSeed = otpSeedManager.getDecipheredSeed(userPin);
        } catch (WrongPinException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        // A null seed also yields null, so callers cannot tell it apart from a wrong PIN.
        if (otpSeed == null) {
            return null;
        }
        antiFraudData = getData(timeInterval);
        // Added before serialising, so the token id is covered by the HMAC.
        String uniqueTokenId = otpAccountManager.getUniqueTokenId(accountId);
        try {
            antiFraudData.put("unique_token_id",uniqueTokenId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // The HMAC is taken over this exact serialised string, which still holds the dataHash
        // placeholder and the token id; anyone recomputing it needs the object in that same state.
        jsonData = antiFraudData.toString();
        String hmacHash = HashUtils.hashHMAC_SHA256(otpSeed,jsonData);
        // dataHash insertion
        try {
            // Replaces the placeholder so the returned object carries the signature; a failure
            // here leaves the placeholder in place.
            antiFraudData.put("dataHash",hmacHash);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return antiFraudData;
    }

    @Override
    public AntiFraudInfoAvailability getInfoAvailability() {
        // Reports only the four running collectors; static info has no availability entry.
        AntiFraudInfoAvailability info = new AntiFraudInfoAvailability();

        info.setGpsLocationAvailability(gpsLocationCollector.getAvailability());
        info.setNetworkLocationAvailability(networkLocationCollector.getAvailability());
        info.setMobileNetAvailability(mobileNetCollector.getAvailability());
        info.setWifiAvailability(wifiCollector.getAvailability());

        return info;
    }

    @Override
    public boolean isGpsLocationRunning() {
        return gpsLocationCollector.isRunning();
    }

    @Override
    public boolean isMobileNetRunning() {
        return mobileNetCollector.isRunning();
    }

    @Override
    public boolean isNetworkLocationRunning() {
        return networkLocationCollector.isRunning();
    }

    @Override
    public boolean isWifiRunning() {
        return wifiCollector.isRunning();
    }

    @Override
    public void start() {
        // A second start only logs a warning, so collectors are never started twice through this
        // manager.
        if (isRunning) {
            Log.w(TAG, "App is already started");
            return;
        }

        isRunning = true;

        gpsLocationCollector.start();
        networkLocationCollector.start();
        mobileNetCollector.start();
        wifiCollector.start();
    }

    @Override
    public void stop() {
        // Stopping when not started returns silently with no log.
        if (!isRunning) {
            return;
        }

        isRunning = false;

        gpsLocationCollector.stop();
        networkLocationCollector.stop();
        mobileNetCollector.stop();
        wifiCollector.stop();
    }

}
