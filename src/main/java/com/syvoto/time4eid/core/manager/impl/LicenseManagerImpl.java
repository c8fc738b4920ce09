/*
 * Loads a signed JSON license from the app's assets, checks it, and exposes its settings to the
 * rest of the SDK. The constructor registers the Spongy Castle provider and reads the license at
 * once, so a bad license makes construction throw. Reading first checks the root certificate asset
 * against a pinned SHA-256 value. It then loads the license and root certificates and has
 * CertificateUtils verify the signed envelope and return its text, which is parsed into the fields
 * below. check() and the two endpoint getters run validateLicense(), and check() reads the assets
 * again when the last read is more than an hour old.
 */
package com.syvoto.time4eid.core.manager.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4LicenseType;
import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;
import com.syvoto.time4eid.core.manager.LicenseManager;
import com.syvoto.time4eid.core.utils.CertificateUtils;
import com.syvoto.time4eid.core.utils.CommonUtils;
import com.syvoto.time4eid.core.utils.HashUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class LicenseManagerImpl implements LicenseManager {

    /**
     * Log tag, also used as the prefix of most exception messages thrown while reading the
     * license.
     */
    private static final String TAG = LicenseManagerImpl.class.getName();

    /**
     * Asset names for the license signing certificate, its root certificate and the signed license
     * envelope that readLicenseContent reads.
     */
    private static final String LICENSE_ROOT_CERTIFICATE_FILE_NAME = "SyvoToRootCA.cacert.crt";
    private static final String LICENSE_CERTIFICATE_FILE_NAME = "SyvoToLicenseCA.cacert.crt";
    private static final String LICENSE_FILE_NAME = "t4eid_license.txt.p7m";
    
    /**
     * Hex SHA-256 digest that the root certificate asset must match before it is loaded and used
     * as the trust anchor.
     */
    private static final String LICENSE_ROOT_CERTIFICATE_FILE_SHA256 = "e67d254cec60400ec6021526810980ceab92e863b9b21dec168840d2c764c10f";

    /**
     * One hour in milliseconds (1000 * 60 * 60 = 3,600,000); check() reads the license files again
     * once the last read is older than this.
     */
    private static final Long VALIDITY_WINDOW = 1000L * 60 * 60;

    private Context context = null;

    /**
     * Epoch milliseconds of the last successful read, stamped at the end of readLicenseFromAssets.
     */
    private Long lastRefresh = -1L;

    /**
     * Validity bounds in epoch milliseconds, parsed from the license; endValidity stays null when
     * the license sets no end date, and then no expiry check applies.
     */
    private Long startValidity = null;
    private Long endValidity = null;
    private String time4userEndpoint = null;
    private String time4eidEndpoint = null;
    private String ctxNode = null;
    private String cidSeed = null;
    private String customer = null;
    /**
     * Defaults for optional license keys; a key missing from the license leaves the current value,
     * so on the first read these defaults stand.
     */
    private int minAndroidApiLevel = 14;
    private String apiSchema = "Token";
    private String apiKey = "";
    private boolean allowImplicitPin = false;
    private boolean logEnabled = false;
    private boolean hideUserRegistration = false;
    private boolean hideGoogleAuthenticator = false;
    private boolean oobEnabled = false;
    private String[] alternateLogin = null;

    /**
     * Construction fails with InvalidLicenseException if any step of reading the license fails,
     * because readLicenseFromAssets throws instead of returning false.
     */
    public LicenseManagerImpl(Context context) {
        this.context = context;
        // Errors while registering the provider are only logged, and the license read still goes
        // ahead.
        try {
            Security.addProvider(new BouncyCastleProvider());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        readLicenseFromAssets();
    }

    /**
     * Returns false on any open, read or hashing error, and true only when the SHA-256 of the root
     * certificate asset equals the pinned constant.
     */
    private boolean checkCertificateHash() {
        InputStream is;
        byte[] buffer;

        try {
            is = context.getAssets().open(LICENSE_ROOT_CERTIFICATE_FILE_NAME);
        } catch (IOException e) {
            Log.e(TAG, "License certificate file error", e);
            return false;
        }

        try {
            int size = is.available();
            buffer = new byte[size];

            is.read(buffer, 0, size);
        } catch (IOException e) {
            Log.e(TAG, "License certificate file error", e);
            return false;
        }

        String certificateHash;
        try {
            certificateHash = HashUtils.hashSHA256(buffer);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Hash algorithm error", e);
            return false;
        }

        // Check certificate file integrity
        if (T4Utils.equals(LICENSE_ROOT_CERTIFICATE_FILE_SHA256, certificateHash)) {
            return true;
        } else {
           return false;
        }
    }

    private boolean checkSdkApiLevelValidity() {
        if (Build.VERSION.SDK_INT < minAndroidApiLevel) {
            return false;
        }
        return true;
    }

    /**
     * Returns the verified license text or throws InvalidLicenseException; the root certificate
     * file is hashed before it is loaded, so a replaced root asset is rejected before it can serve
     * as trust anchor for the envelope check.
     */
    private String readLicenseContent() {
        // Check certificate file integrity
        if (!checkCertificateHash()) throw new InvalidLicenseException(TAG + ": Invalid License certificate file error");

        X509Certificate cert = null;
        InputStream is = null;

        try {
            is = context.getAssets().open(LICENSE_CERTIFICATE_FILE_NAME);
        } catch (IOException e) {
            throw new InvalidLicenseException(TAG + ": License certificate Open file error " + e.getMessage());
        }


        try {
            cert = CertificateUtils.loadX509CertificateFromFile(is);
        } catch (CertificateException e) {
            throw new InvalidLicenseException(TAG + ": License certificate Exception " + e.getMessage());
        } catch (FileNotFoundException e) {
            throw new InvalidLicenseException(TAG + ": License file Not found " + e.getMessage());
        }

        is = null;
        try {
            is = context.getAssets().open(LICENSE_ROOT_CERTIFICATE_FILE_NAME);
        } catch (IOException e) {
            throw new InvalidLicenseException(TAG + ": License root certificate Open file error " + e.getMessage());
        }

        X509Certificate rootCert = null;
        try {
            rootCert = CertificateUtils.loadX509CertificateFromFile(is);
        } catch (CertificateException e) {
            throw new InvalidLicenseException(TAG + ": License root certificate Load from file error " + e.getMessage());
        } catch (FileNotFoundException e) {
            throw new InvalidLicenseException(TAG + ": License root certificate file Not found error " + e.getMessage());
        }

        // Both certificates go to CertificateUtils along with the license asset name; the returned
        // payload string is what readLicenseFromAssets parses as JSON.
        return CertificateUtils.verifyAndExtractStringEnvelope(context, LICENSE_FILE_NAME, rootCert, cert);
    }

    /**
     * Returns true on success and throws InvalidLicenseException on each failure: blank content,
     * malformed JSON, a missing required key, or a date that does not parse.
     */
    private boolean readLicenseFromAssets() {
        String licenseContent;
        String startValiditKey;
        String startValidityString;
        String endValiditKey;
        String endValidityString;
        Date sys;
        
        licenseContent = readLicenseContent();

        if (T4Utils.isBlank(licenseContent)) throw new InvalidLicenseException(TAG + ": Invalid License certificate file error");
        
        // startValidity, time4userEndpoint and time4eidEndpoint are required, since getString
        // throws JSONException when a key is absent; every other key is optional.
        try {
            final JSONObject licenseObject = new JSONObject(licenseContent);
            startValiditKey = "startValidity";
            startValidityString  = licenseObject.getString(startValiditKey);
            if (licenseObject.has("endValidity")) {
                endValiditKey = "endValidity";
                endValidityString  = licenseObject.getString(endValiditKey);
            } else {
                endValidityString = null;
            }
            time4userEndpoint = licenseObject.getString("time4userEndpoint");
            time4eidEndpoint = licenseObject.getString("time4eidEndpoint");
            // Optional keys are read only when present, so a repeat read keeps earlier values for
            // keys the license no longer contains.
            if(licenseObject.has("ctxNode")) this.ctxNode = licenseObject.getString("ctxNode");
            if(licenseObject.has("cidSeed")) cidSeed = licenseObject.getString("cidSeed");
            if(licenseObject.has("customer")) customer = licenseObject.getString("customer");
            if(licenseObject.has("minAndroidApiLevel")) minAndroidApiLevel = licenseObject.getInt("minAndroidApiLevel");
            if(licenseObject.has("apiSchema")) apiSchema = licenseObject.getString("apiSchema");
            if(licenseObject.has("apiKey")) apiKey = licenseObject.getString("apiKey");
            if(licenseObject.has("allowImplicitPin")) allowImplicitPin = licenseObject.getBoolean("allowImplicitPin");
            if(licenseObject.has("logEnabled")) logEnabled = licenseObject.getBoolean("logEnabled");
            if(licenseObject.has("hideUserRegistration")) hideUserRegistration = licenseObject.getBoolean("hideUserRegistration");
            if(licenseObject.has("hideGoogleAuthenticator")) hideGoogleAuthenticator = licenseObject.getBoolean("hideGoogleAuthenticator");
            // Entries are copied in array order; an empty array leaves alternateLogin as it was,
            // which is null on the first read.
            if(licenseObject.has("alternateLogin")) {
                final JSONArray alternateLogicJson = licenseObject.getJSONArray("alternateLogin");
                if (null != alternateLogicJson && alternateLogicJson.length() > 0) {
                    alternateLogin = new String[alternateLogicJson.length()];
                    for (int i=0; i<alternateLogicJson.length(); i++){
                        alternateLogin[i] = alternateLogicJson.getString(i);
                    }
                }
            }
            if(licenseObject.has("oobEnabled")) oobEnabled = licenseObject.getBoolean("oobEnabled");
        } catch (JSONException e) {
            throw new InvalidLicenseException(TAG + ": License json error " + e);
        }

        // CommonUtils turns each date string into epoch milliseconds; the start date must parse,
        // while the end date is parsed only when present and not blank.
        sys = CommonUtils.getSystemDateFromString(startValidityString);
        if (null != sys) {
            startValidity = sys.getTime();
        }
        else {
            throw new InvalidLicenseException(TAG + ": License start validity error");
         }

        if (T4Utils.isNotBlank(endValidityString)) {
            sys = CommonUtils.getSystemDateFromString(endValidityString);
            if (null != sys) {
                endValidity = sys.getTime();
            }
            else {
                throw new InvalidLicenseException(TAG + ": Licence end validity error");
            }
        }

        // Stamped only after every field has parsed, so a failed read keeps the previous refresh
        // time and check() tries again on its next call.
        lastRefresh = GregorianCalendar.getInstance().getTimeInMillis();
        return true;
    }
    
    /**
     * Throws InvalidLicenseException unless both endpoints are non-blank, the current time lies
     * between startValidity and endValidity (bounds included), and the device API level is at
     * least minAndroidApiLevel.
     */
    private void validateLicense() {
        if (T4Utils.isBlank(time4eidEndpoint) || T4Utils.isBlank(time4userEndpoint)) {
            throw new InvalidLicenseException("Invalid endpoint.");
        }

        Long now = GregorianCalendar.getInstance().getTimeInMillis();

        // Example: a license whose start is tomorrow fails here even if its end date is years
        // away; with no end date, only this lower bound applies.
        if (now < startValidity) {
            throw new InvalidLicenseException("Start validity is in the future.");
        }
        if (endValidity != null && now > endValidity) {
            throw new InvalidLicenseException("License is expired.");
        }
        // The minimum is API 14 unless the license sets minAndroidApiLevel.
        if (!checkSdkApiLevelValidity()) {
            throw new InvalidLicenseException("Invalid Android API level.");
        }
    }

    @Override
    public void check() throws InvalidLicenseException{
        Long now = GregorianCalendar.getInstance().getTimeInMillis();

        // Example: with lastRefresh at 10:00, a call at 10:30 gives now minus the window as 9:30,
        // so only validateLicense runs; a call at 11:05 gives 10:05, which is after lastRefresh,
        // so the assets are read again first.
        if (lastRefresh >= now-VALIDITY_WINDOW) {
            validateLicense();
        }
        else {
            if (readLicenseFromAssets()) {
                validateLicense();
            } else {
                throw new InvalidLicenseException("Invalid license files");
            }
        }
    }

    @Override
    public boolean getAllowImplicitPin() {
        return allowImplicitPin;
    }

    @Override
    public String[] getAlternateLogin() {
        return alternateLogin;
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getApiSchema() {
        return apiSchema;
    }

    @Override
    public String getCidSeed() {
        return cidSeed;
    }

    /**
     * Get ctxNode defined.
     *
     * @return ctxNode
     */
    @Override
    public String getCtxNode() {
        return ctxNode;
    }

    /**
     * Get customer defined.
     *
     * @return customer
     */
    @Override
    public String getCustomer() {
        return customer;
    }

    /**
     * get type of license, integration, prod or test
     * @return license type
     * @see com.syvoto.time4eid.sdk.v2.enums.T4LicenseType
     */
    @Override
    public T4LicenseType getLicenseType() {
        // Tests the user endpoint against each server-name fragment in this order; both
        // integration fragments map to INTEGRATION, and an endpoint matching none of them falls
        // through to PRODUCTION. Example: an endpoint containing ".test4mind." yields COLLAUDO.
        // The getter validates the license, so this method can throw.
        if (getTime4userEndpoint().contains(getMidServerName(T4LicenseType.INTEGRATION))) return T4LicenseType.INTEGRATION;
        else if (getTime4userEndpoint().contains(getMidServerName(T4LicenseType.INTEGRATION_IP))) return T4LicenseType.INTEGRATION;
        else if (getTime4userEndpoint().contains(getMidServerName(T4LicenseType.COLLAUDO))) return T4LicenseType.COLLAUDO;
        else return T4LicenseType.PRODUCTION;
    }

    /**
     * Get log setting defined in license
     *
     * @return boolean with log enabled
     */
    @Override
    public boolean getLogEnabled() {
        return logEnabled;
    }

    @Override
    public String getMidServerName(T4LicenseType e) {

        // Returns a substring that getLicenseType looks for in the endpoint, not a full host name;
        // any other constant yields null.
        switch (e) {
            case INTEGRATION:
                return ".int4mind.";
            case COLLAUDO:
                return ".test4mind.";
            case PRODUCTION:
                return ".time4mind.";
            case INTEGRATION_IP:
                return "192.168.0.78";
            default:
                return null;
        }
    }

    /**
     * Get time4eid.ctx endpoint.
     * Throw a InvalidLicenseException if endpoint is invalid.
     *
     * @return time4eid.ctx endpoint
     */
    @Override
    public String getTime4eidEndpoint() throws InvalidLicenseException{
        // Validation runs on every call, so an expired license or a blank endpoint throws here
        // instead of returning an address.
        validateLicense();
        return time4eidEndpoint;
    }

    /**
     * Get time4user.ctx endpoint.
     * Throw a InvalidLicenseException if endpoint is invalid
     *
     * @return time4user.ctx endpoint
     */
    @Override
    public String getTime4userEndpoint() throws InvalidLicenseException{
        validateLicense();
        return time4userEndpoint;
    }

    @Override
    public boolean isHideGoogleAuthenticator() {
        return hideGoogleAuthenticator;
    }

    @Override
    public boolean isHideUserRegistration() {
        return hideUserRegistration;
    }

    @Override
    public boolean isOobEnabled() {
        return oobEnabled;
    }
}
