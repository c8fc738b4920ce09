package com.syvoto.time4eid.core.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * The class contains some util method for handling location providers from different way
 */
public class LocationUtils {

    /** Location providers */
    public final static String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
    /**
     * Same values as the LocationManager constants, exposed here so callers need not reference
     * LocationManager.
     */
    public final static String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;

    /**
     * Tells whether the gps provider is on
     * @return true if it's on, false otherwise
     */
    public static boolean isGpsProviderOn(Context context)
    {
        return isProviderOn(context, GPS_PROVIDER);
    }

    /**
     * Tells whether the network provider is on
     * @return true if it's on, false otherwise
     */
    public static boolean isNetworkProviderOn(Context context)
    {
        return isProviderOn(context, NETWORK_PROVIDER);
    }

    /**
     * Reports only whether the provider is enabled in settings, not whether a location fix is
     * available.
     */
    private static boolean isProviderOn(Context context, String providerName)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(providerName);
    }
}
