package com.syvoto.time4eid.sdk.v2;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.syvoto.time4eid.core.utils.ByteUtils;
import com.syvoto.time4eid.core.utils.HashUtils;
import com.syvoto.time4eid.sdk.v2.enums.T4MacAlgorithm;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has the responsibility to collect information about the device where the
 * application is currently running and about its user, e.g. the geolocation, the network
 * addresses, the SIM and the accounts, and to produce the signed antifraud data.
 *
 * It has implemented the GooglePlayServices interfaces in order to get the GPS coordinates.
 */
public class T4AntifraudManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final static String TAG = T4AntifraudManager.class.getName();

    /**
     * Operating system name
     */
    private static final String OS_NAME = "Android";

    /**
     * Default timeout in ms (30 sec)
     */
    private static final int ANTIFRAUD_TIMEOUT_DEFAULT = 30000;

    /**
     * Codice di richiesta di disambiguazione del problema Play Services
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /* Parametri posizionamento */
    private Context context = T4ID.getApplicationContext();
    /**
     * Empty until a location fix is handled, so data built before then carries an empty
     * geolocation.
     */
    private String geoLocalization = "";

    /**
     * Field initializers run in declaration order at construction. The context is read before
     * googleApiClient is built from it, and the root checks run only once, here.
     */
    private boolean isDeviceRooted = checkRootByTestKeys() || checkRootBySuFiles() || checkRootByWhichSu();
    /**
     * These cached values start empty. Their getters treat a blank value as not yet computed, so a
     * blank result is fetched again on the next call.
     */
    private String imei = "";
    private String appVersion = "";
    private String checksum = "";
    private String providerName = "";
    private String simId = "";

    /**
     * Provides the entry point to the Google Play services APIs.
     */
    private GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();

    /**
     * LocationRequest rappresenta una richiesta di dati di geolocalizzazione
     * di qualche tipo.
     */
    private LocationRequest locationRequest;

    /**
     * Goes true as soon as a connection is requested, not when it completes. Goes false after
     * stop() or a failure with no resolution.
     */
    private boolean isStarted = false;


    private boolean checkRootByTestKeys()
    {
        String buildTags = android.os.Build.TAGS;

        // A build tagged "test-keys" was signed with test keys rather than release keys.
        return (buildTags != null && buildTags.contains("test-keys"));
    }

    private boolean checkRootBySuFiles()
    {
        // The presence of any one of these files counts as rooted; only existence is checked.
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        for (String path : paths)
        {
            if (new File(path).exists())
            {
                return true;
            }
        }
        return false;
    }

    private boolean checkRootByWhichSu()
    {
        Process process = null;
        boolean found = false;
        try
        {
            // Any output line from "which su" means an su binary was found. Any error, including a
            // missing which binary, counts as not rooted. The process is destroyed in finally in
            // every case.
            process = Runtime.getRuntime().exec(new String[]{ "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null)
            {
                found = true;
            }
        } catch (Throwable t)
        {
            return false;
        } finally
        {
            if (process != null)
            {
                process.destroy();
            }
        }
        return found;
    }

    public JSONArray getAccountNames()
    {
        Account[] accounts = getGoogleAccount();
        JSONArray accountNames = new JSONArray();
        // A null or empty account list gives an empty JSON array.
        if (accounts != null && accounts.length != 0)
        {
            for (Account account : accounts)
            {
                try
                {
                    // Only the SHA-256 hex of each account name is sent. A failed hash adds "" so
                    // the array keeps one entry per account.
                    accountNames.put(HashUtils.hashSHA256AsString(account.name));
                } catch (NoSuchAlgorithmException e)
                {
                    Log.e(TAG, e.getMessage());
                    accountNames.put("");
                }
            }
        }
        return accountNames;
    }

    private Account[] getGoogleAccount()
    {
        try
        {
            // Failures such as a missing permission are logged and turned into null.
            return AccountManager.get(context).getAccountsByType("com.google");
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    private String getAntifraudData()
    {
        JSONObject antifraudDataJSONObj = new JSONObject();

        try
        {
            // Key names are part of the signed payload and the receiver reads them exactly as
            // written here. The "otp" key is added last with an empty value as the placeholder
            // that signing relies on.
            antifraudDataJSONObj.put("deviceRooted", isDeviceRooted());
            antifraudDataJSONObj.put("geoLocalition", getGeoLocalization());
            antifraudDataJSONObj.put("ipV4Address", getIPv4Address());
            antifraudDataJSONObj.put("ipV6Address", getIPv6Address());
            antifraudDataJSONObj.put("locale", getLocale());
            antifraudDataJSONObj.put("deviceModel", getDeviceModel());
            antifraudDataJSONObj.put("deviceLabel", getDeviceLabel());
            antifraudDataJSONObj.put("imei", getImei());
            // Stored as the array's JSON text, so "accounts" holds a quoted string, not a nested
            // array.
            antifraudDataJSONObj.put("accounts", getAccountNames().toString());
            antifraudDataJSONObj.put("operatingSystem", getOsType());
            antifraudDataJSONObj.put("osVersion", getOsVersion());
            antifraudDataJSONObj.put("macAddress", getMACAddress());
            antifraudDataJSONObj.put("providerName", getProviderName());
            antifraudDataJSONObj.put("sim", getSimId());
            antifraudDataJSONObj.put("appVersion", getAppVersion());
            antifraudDataJSONObj.put("customerName" , getCustomerName());
            antifraudDataJSONObj.put("checksum", getChecksum());

            // add OTP for antifraud data verification
            antifraudDataJSONObj.put("otp", "");

        } catch (JSONException e)
        {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return antifraudDataJSONObj.toString();
    }

    /**
     * seed is the HMAC key. Returns null when the payload cannot be built.
     */
    public String getAntifraudDataSigned(byte[] seed)
    {
        String antifraudData = getAntifraudData();

        if (antifraudData == null)
        {
            return null;
        } else
        {


            // The HMAC-SHA256 is taken over the JSON text while "otp" is still empty. A verifier
            // must reset otp to "" in the received text and recompute over those exact bytes.
            byte[] outputHMAC = T4CryptoUtils.getHmac(seed, antifraudData.getBytes(), T4MacAlgorithm.TOKEN_ALGORITHM_SHA_256);

            // JSONObject escapes quotes inside values, so "otp":"" can only be the placeholder,
            // and only its first occurrence is replaced. Hex digits contain no '$' or '\', so the
            // replacement needs no regex quoting.
            return antifraudData.replaceFirst("\"otp\":\"\"",
                    "\"otp\":\"" + ByteUtils.byteToHex(outputHMAC, false) + "\"");

        }
    }

    public String getAppVersion(){
        if (T4Utils.isNotBlank(appVersion))
            return appVersion;

        appVersion = T4Command.getAppVersion();
        return appVersion;
    }

    public String getChecksum() {

        if (T4Utils.isNotBlank(checksum))
            return checksum;

        // Covers the installed APK file at the package code path, so the checksum changes with
        // every build of the app.
        String apkPath = context.getPackageCodePath();
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA256");
            File f = new File(apkPath);
            try (FileInputStream fis = new FileInputStream(f)) {
                DigestInputStream dis = new DigestInputStream(fis, digest);
                byte[] buffer = new byte[4 * 1024];
                int bytesRead = dis.read(buffer);

                // The loop only drains the stream. DigestInputStream feeds every byte read into the
                // digest, including the first read above.
                while (bytesRead > -1) {
                    bytesRead = dis.read(buffer);
                }

                digest = dis.getMessageDigest();
                checksum = ByteUtils.byteToHex(digest.digest(), false);
                return checksum;
            }
        } catch (NoSuchAlgorithmException| IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // On failure the cache stays empty, so the next call tries again.
        return "";
    }

    /**
     * Customer name provided by the license manager
     * @return The current customer name
     */
    public String getCustomerName() {
        return T4ID.getLicenseManager().getCustomer();
    }

    public String getDeviceModel() {
        return getDeviceName();
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand when the model already starts with it; the test is
        // case-sensitive. For example, manufacturer "acme" and model "X1" give "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        // Upper-cases the first letter of the string and the first letter after each whitespace;
        // other characters are copied unchanged. For example, "ab cd" gives "Ab Cd" and "1ab"
        // gives "1Ab".
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    public String getDeviceLabel() {
        // Always empty; the "deviceLabel" key still appears in the payload.
        return "";
    }

    /**
     * Get the operating system name of the current device
     * @return The name of the current OS
     */
    public String getOsType() {
        return OS_NAME;
    }

    /**
     * Get the API level of the current device
     * @return the API level of the current Android OS
     */
    public String getOsVersion() {
        // For example, "29" on API level 29.
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public String getProviderName(){

        if (T4Utils.isNotBlank(providerName))
            return providerName;

        // retrieve Provider name (e.g. TIM or Vodafone)
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator name is tried first, then the SIM operator name. Without a
        // TelephonyManager the result is null, not empty.
        if (tm != null)
            providerName = tm.getNetworkOperatorName();
        else
            providerName = null;

        if (T4Utils.isBlank(providerName) && tm != null)
            providerName = tm.getSimOperatorName();

        return providerName;
    }

    /**
     * Generate an hex representation of the SHA-256 of the SIM serial number
     * @return The hashed SIM identifier or empty string
     */
    public String getSimId()  {

        if (T4Utils.isNotBlank(simId))
            return simId;

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Without READ_PHONE_STATE this returns "" and caches nothing, so a call after the
            // permission is granted can fill it.
            if (ActivityCompat.checkSelfPermission(T4ID.getApplicationContext(),
                    Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                    return "";
            }
            // Only the SHA-256 hex of the SIM serial number is kept.
            if (telephonyManager != null)
                simId = HashUtils.hashSHA256AsString(telephonyManager.getSimSerialNumber());
            else
                simId = "";
        } catch (NoSuchAlgorithmException | SecurityException e) {
            Log.e(TAG, e.getMessage());
            simId = "";
        }
        return simId;
    }

    /**
     * Returns the MAC address of the wlan0 interface of the current device
     * @return The MAC address of the wlan0 interface of the current device
     */
    public String getMACAddress() {
        // Only the interface named wlan0 is read, matched regardless of case.
        return getMACAddress("wlan0");
    }

    /**
     * Returns the IPv4 address of the first non-loopback interface
     * @return The IPv4 address or empty string
     */
    public String getIPv4Address() {

        return getIPAddress(true);
    }

    public String getIPv6Address() {

        return getIPAddress(false);
    }

    /**
     * Get IP address from first non-localhost interface
     * @param useIPv4  true=return ipv4, false=return ipv6
     * @return  address or empty string
     */
    private String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String ipAddress = addr.getHostAddress();
                        // An address without ':' is taken as IPv4. The first non-loopback match in
                        // interface order wins.
                        boolean isIPv4 = ipAddress.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return ipAddress;
                        } else {
                            if (!isIPv4) {
                                // For example, "fe80::1%wlan0" becomes "FE80::1".
                                int delim = ipAddress.indexOf('%'); // drop ip6 zone suffix
                                return delim<0 ? ipAddress.toUpperCase() : ipAddress.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces yields an empty string.
            Log.e(TAG, e.getMessage());
        } // for now eat exceptions
        return "";
    }

    /**
     * Returns the MAC address of the given interface name.
     *
     * @param interfaceName
     *            eth0, wlan0 or NULL=use first interface
     * @return mac address or empty string
     */
    private String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName))
                        continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // The first matching interface decides: a missing hardware address returns ""
                // without checking further interfaces.
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two upper-case hex digits plus ':', and the trailing ':'
                    // is removed, giving for example "0A:1B:2C:3D:4E:5F".
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } // for now eat exceptions
        return "";

    }

    @Deprecated
    public String getImei() {

        // Always empty; the "imei" key stays in the payload with this value.
        return "";
    }

    /**
     * Get the locale of the current device
     * @return The current device's locale
     */
    public String getLocale() {
        // For example, "it_IT".
        return context.getResources().getConfiguration().locale.toString();
    }

    public String getGeoLocalization() {
        return geoLocalization;
    }

    private void handleNewLocation(Location location) {

        location.toString();
        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        // Stored as "latitude,longitude", for example "45.07,7.68". Each new fix overwrites the
        // previous value.
        String geoLocation = Double.toString(currentLatitude) + ","
                + Double.toString(currentLongitude);

        this.geoLocalization = geoLocation;

    }

    public boolean isDeviceRooted() {
        return isDeviceRooted;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Called by Location Services once the client is connected.
     * Uses the last known location or requests location updates using the settings present in 'locationRequest'.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // If the intialization of the Google Api Client is successful, get the
        // last location or request location updates.
        try {
            Location mCurrentLocation = null;

            // The cached last location is used when present. Otherwise updates are requested with
            // the request built in start(), which must run before the client connects.
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (mCurrentLocation == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                        locationRequest, this);
            } else {
                handleNewLocation(mCurrentLocation);
            }

        } catch (SecurityException se) {
            // Thrown when location permission is missing; the geolocation then keeps its previous
            // value.
            Log.e(TAG, se.getLocalizedMessage());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // If the initialization fails attempts to resolve it.
        if (result.hasResolution() && context instanceof Activity) {
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult((Activity) context, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                // Counts as started once a resolution is launched, although the client is not yet
                // connected.
                isStarted = true;

            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, e.getMessage());
                isStarted = false;
            }
        } else {
            // If no resolution is available, mark as not started
            int errorCode = result.getErrorCode();

            isStarted = false;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {

        handleNewLocation(location);

    }

    /**
     * start() creates the locationRequest and connects the GoogleApiClient for retrieving
     * latitude and longitude.
     *
     * @param timeout Timeout in ms for retrieving lat and lon from GoogleApiClient,
     *                default timeout set to 30000, 30 sec.
     */
    public void start(long timeout) {

        // A zero or negative timeout falls back to 30000 ms.
        if (timeout <= 0) {
            timeout = ANTIFRAUD_TIMEOUT_DEFAULT;
        }

        // Initializing LocationRequest object with appropriate methods
        locationRequest = LocationRequest.create();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Interval and fastest interval are equal, so updates arrive no more often than once per
        // timeout.
        locationRequest.setInterval(timeout);
        locationRequest.setFastestInterval(timeout);

        // Connect the client
        googleApiClient.connect();

        // Set before the connection completes, so isStarted does not mean a location is available.
        isStarted = true;

    }

    /**
     * stop() disconnects the GoogleApiClient
     */
    public void stop() {

        googleApiClient.disconnect();

        // Marked stopped whether or not the client had connected.
        isStarted = false;

    }

}
