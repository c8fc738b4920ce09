package com.syvoto.time4eid.core.manager;

import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.antifraud.AntiFraudInfoAvailability;

import org.json.JSONObject;

/**
 * start() launches the listeners and stop() halts them. The is...Running methods report the state
 * of those listeners. The getData and getDataWithHash overloads come in pairs, with and without a
 * Long id. The hash variants take the OtpAccountId and a hash value and add a hash field to the
 * returned JSON.
 */
public interface AntiFraudManager {

    /**
     * Start Listeners.
     */
    @SuppressWarnings("javadoc")
    void start();

    /**
     * Stop Listeners.
     */
    @SuppressWarnings("javadoc")
    void stop();

    /**
     * Get the information available.
     *
     * @return AntiFraudInfoAvailability
     */
    @SuppressWarnings("javadoc")
    AntiFraudInfoAvailability getInfoAvailability();

    /**
     * Return Antifraud data in json format.
     *
     * @return JSONObject
     */
    @SuppressWarnings("javadoc")
    JSONObject getData();

    /**
     * Add the hash field to data.
     *
     * @param accountId OtpAccountId
     * @param hashValue the hash
     * @return JSONObject
     */
    @SuppressWarnings("javadoc")
    JSONObject getDataWithHash(OtpAccountId accountId, String hashValue);

    /**
     * Return Antifraud data in json format.
     *
     * @param id the id
     * @return JSONObject
     */
    @SuppressWarnings("javadoc")
    JSONObject getData(Long id);

    /**
     * Add the hash field to data.
     *
     * @param accountId OtpAccountId
     * @param hashValue the hash
     * @param id the id
     * @return JSONObject
     */
    @SuppressWarnings("javadoc")
    JSONObject getDataWithHash(Long id, OtpAccountId accountId, String hashValue);

    /**
     * Is the gps location provider running.
     *
     * @return boolean
     */
    @SuppressWarnings("javadoc")
    boolean isGpsLocationRunning();

    /**
     * Is the network location provider running.
     *
     * @return boolean
     */
    @SuppressWarnings("javadoc")
    boolean isNetworkLocationRunning();

    /**
     * Is the wifi is sending data.
     *
     * @return boolean
     */
    @SuppressWarnings("javadoc")
    boolean isWifiRunning();

    /**
     * Is the mobile network interface is sending data.
     *
     * @return boolean
     */
    @SuppressWarnings("javadoc")
    boolean isMobileNetRunning();
}
