/*
 * Keeps the most recent position from one Android location provider, chosen at construction,
 * normally GPS_PROVIDER or NETWORK_PROVIDER. start registers a listener only when that provider is
 * enabled, and each fix replaces lastData with latitude, longitude and the arrival time. getData
 * returns that sample until clear sets it back to null. start and stop both lock the object and
 * test isRunning, so a repeated start is only logged and a stop before any start does nothing.
 */
package com.syvoto.time4eid.core.system;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.syvoto.time4eid.core.models.antifraud.AntiFraudData;
import com.syvoto.time4eid.core.models.antifraud.LocationData;

import java.util.GregorianCalendar;

public class LocationCollector implements AntiFraudCollector {

    public static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
    public static final String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;
    private static final String TAG = LocationCollector.class.getName();

    /**
     * Provider name passed to every LocationManager call, so availability, registration and the
     * log tag all refer to the same source.
     */
    private String locationManagerProvider;
    private boolean isRunning = false;
    /**
     * Latest sample, or null before the first fix and after clear; each fix overwrites it.
     */
    private LocationData lastData;

    private LocationManager locationManager;
    private int sampleTime;
    private int sampleDistance;
    private LocationListener locationListener;

    public LocationCollector(Context ctx, String locationManagerProvider) {
        this.locationManagerProvider = locationManagerProvider;
        this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        setupProviderListener();
    }

    /**
     * The listener is built once in the constructor, so the instance given to
     * requestLocationUpdates is the same one later passed to removeUpdates.
     */
    private void setupProviderListener() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The timestamp is the device clock when the callback runs, not the time stored in
                // the Location object.
                long timestamp = (new GregorianCalendar()).getTimeInMillis();
                lastData = new LocationData(location.getLatitude(), location.getLongitude(),
                        timestamp);
            }

            @Override
            public void onStatusChanged(String s, int status, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
    }

    @Override
    public void clear() {
        this.lastData = null;
    }

    @Override
    public boolean getAvailability() {
        // This reflects the provider's current on/off state and does not depend on whether the
        // collector is running.
        return this.locationManager.isProviderEnabled(this.locationManagerProvider);
    }

    @Override
    public AntiFraudData getData() {
        return this.lastData;
    }

    public int getDistanceThreshold() {
        return sampleDistance;
    }

    public String getLocationManagerProvider() {
        return locationManagerProvider;
    }

    public int getSampleTime() {
        return sampleTime;
    }

    @Override
    public boolean isRunning() {
        return this.isRunning;
    }

    @Override
    public void start() {
        // Locking the collector serializes start and stop, so checking and setting isRunning
        // cannot interleave with another thread.
        synchronized (LocationCollector.this) {
            if (this.isRunning == true) {
                Log.w(TAG + " " + locationManagerProvider, "already started");
            } else {

                // When the provider is off, isRunning stays false, so a later start call can try
                // again once the provider is enabled.
                if (this.locationManager.isProviderEnabled(this.locationManagerProvider) == true) {
                    this.isRunning = true;
                    // Updates are requested at least 15000 ms apart, with a minimum distance of 0
                    // m, so movement does not limit how often updates arrive.
                    this.locationManager.requestLocationUpdates(this.locationManagerProvider, 15000,
                            0, this.locationListener);
                } else {
                    Log.w(TAG, "locationManager "
                            + this.locationManagerProvider
                            + " is not available or is off");
                }
            }
        }
    }

    @Override
    public void stop() {
        synchronized (LocationCollector.this) {
            // Stopping a collector that is not running returns at once, so removeUpdates is never
            // called for an unregistered listener.
            if (this.isRunning != true) {
                return;
            }
            this.locationManager.removeUpdates(locationListener);
            this.isRunning = false;
        }
    }
}
