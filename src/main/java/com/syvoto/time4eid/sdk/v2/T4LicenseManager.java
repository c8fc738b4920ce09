/*
 * Loads a signed license from the app's assets and exposes its settings to the rest of the SDK.
 * The constructor reads it at once: readLicenseContent checks the root CA asset against a fixed
 * SHA-256 digest, then loads the license CA and root CA certificates and has T4CryptoUtils verify
 * the license envelope and return its content. readLicenseFromAssets parses that content as JSON
 * into fields and two maps with upper-cased keys. check() re-reads the license when the last read
 * is more than an hour old, and the endpoint getters re-check the Android API level on each call.
 */
package com.syvoto.time4eid.sdk.v2;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4LicenseType;
import com.syvoto.time4eid.sdk.v2.exceptions.T4InvalidLicenseException;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Holds the parsed license in instance fields; a reload overwrites those fields in place on the
 * same instance.
 */
public class T4LicenseManager {

    /**
     * Serves as the log tag and as the prefix of the exception messages thrown while reading the
     * license.
     */
    private final static String TAG = T4LicenseManager.class.getCanonicalName();
    /**
     * Expected hex SHA-256 digest of the DER-encoded root CA asset; the license is rejected unless
     * the asset matches, so replacing that asset means changing this value too.
     */
    private static final String ROOT_CERT_SHA256 = "baa37850864736e7b6e7cd187e2dee5306abd43d9081eb933aeb5ef28bc8efb7";

    private Context context;
    /**
     * Both certificate assets are opened again on every license read rather than cached.
     */
    private static final String LICENSE_CERTIFICATE_FILE_NAME = "SyvoToLicenseCA.cacert.crt";
    private static final String LICENSE_ROOT_CERTIFICATE_FILE_NAME = "SyvoToRootCA.cacert.crt";
    /**
     * Asset name of the signed license, handed to verifyAndExtractEnvelope on each read.
     */
    private String licenseFile;
    private String time4userEndpoint;
    private String time4eidEndpoint;
    private String vraoEndpoint;
    private String ctxNode;
    private String cidSeed;
    private String customer;
    /**
     * The default lasts only until the first read, which sets this to the license value, or to
     * null when the key is absent or JSON null.
     */
    private String apiSchema = "Token";
    private String apiKey;
    private String appName;
    private Long startValidity;
    private Long endValidity;
    /**
     * Wall-clock time in milliseconds of the last parse, -1 before any read; check() compares it
     * against VALIDITY_WINDOW.
     */
    private Long lastRefresh = -1L;
    /**
     * Keys are stored upper-cased so lookups ignore case; a reload adds or overwrites entries but
     * does not remove ones from an earlier read.
     */
    private Map<String, String> alternateLoginNodes = new HashMap<>();
    private Map<String, String> privacyAgreements = new HashMap<>();
    private boolean allowImplicitPin;
    private boolean logEnabled;
    private boolean hideUserRegistration;
    private boolean hideGoogleAuthenticator;
    private boolean oobEnabled;
    private boolean sharedTokens;
    private boolean supportUntrustedSSLRoot;
    private String oauthEndpoint;
    private String clientId;
    private String clientSecret;

    /**
     * One hour: 3600 * 1000 = 3,600,000 ms.
     */
    private final static Long VALIDITY_WINDOW = 3600 * 1000L; // milliseconds

    /**
     * This constructor uses validity data from assets directory
     */
    public T4LicenseManager(String assetsLicenseFile) {
        // All asset reads in checkCertificateHash and readLicenseContent go through this context.
        this.context = T4ID.getApplicationContext();

        this.licenseFile = assetsLicenseFile;

        // Security.addProvider returns -1 and changes nothing when a provider with that name is
        // already installed, so creating several managers does not stack providers.
        Security.addProvider(new BouncyCastleProvider());

        // A bad license makes the constructor throw T4InvalidLicenseException, so no instance
        // exists without parsed license data.
        readLicenseFromAssets(); // raises exceptions
    }

    /**
     * Returns true only when the root CA asset's encoded bytes hash to ROOT_CERT_SHA256; IO and
     * parsing errors propagate to readLicenseContent, which wraps them.
     */
    private boolean checkCertificateHash() throws IOException, CertificateException {
        InputStream is = context.getAssets().open(LICENSE_ROOT_CERTIFICATE_FILE_NAME);
        X509Certificate rootCertificate = T4CryptoUtils.loadX509CertificateFromStream(is, true);

        String certSha256 = T4CryptoUtils.sha256HashStringHex(rootCertificate.getEncoded());

        return T4Utils.equals(ROOT_CERT_SHA256, certSha256);
    }

    private boolean checkSdkApiLevelValidity() {
        // JELLY_BEAN is API level 16; anything lower fails validateLicense.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Deprecated
    public T4LicenseType getLicenseType() {
        // Substring matches on the time4user endpoint are tried in order: integration host,
        // integration IP, test host, else PRODUCTION. Example: an endpoint containing
        // ".test4mind." returns COLLAUDO. Because it goes through getTime4userEndpoint, it also
        // throws on a too-low API level.
        String
                integrationMidServer = getMidServerName(T4LicenseType.INTEGRATION),
                collaudoMidServer = getMidServerName(T4LicenseType.COLLAUDO);
        if (this.getTime4userEndpoint().contains(integrationMidServer)) {
            return T4LicenseType.INTEGRATION;
        }
        if (this.getTime4userEndpoint()
                .contains(getMidServerName(T4LicenseType.INTEGRATION_IP)))
            return T4LicenseType.INTEGRATION;

        if (this.getTime4userEndpoint().contains(collaudoMidServer))
            return T4LicenseType.COLLAUDO;

        return T4LicenseType.PRODUCTION;
    }

    @Deprecated
    private String getMidServerName(T4LicenseType licenseType) {
        // Any other type, including PRODUCTION, falls through to the production host fragment
        // below.
        switch (licenseType) {
            case INTEGRATION:
                return ".int4mind.";
            case COLLAUDO:
                return ".test4mind.";
            case INTEGRATION_IP:
                return "192.168.0.78";
        }
        return ".time4mind.";
    }

    /**
     * Returns null for blank text or text not matching dd/MM/yyyy; parsing uses the device's
     * default locale and time zone, so the result is local midnight.
     */
    private Date getSystemDateFromString(String date) {
        try {
            if (T4Utils.isBlank(date)) {
                Log.e(TAG, "date string empty");
                return null;
            }
            // date format dd/MM/yyyy
            SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

            return sdf.parse(date);

        } catch (ParseException pe) {
            Log.e(TAG, "date conversion error", pe);
            return null;
        }
    }

    /**
     * The digest check must pass before the envelope is verified. Each failure is rethrown as
     * T4InvalidLicenseException with its own message, which tells whether the digest phase or the
     * verification phase failed.
     */
    private String readLicenseContent() {
        InputStream licenseCertificateFileIs, licenseRootCAFileIs;

        try {

            if (!checkCertificateHash()) {
                throw new T4InvalidLicenseException(TAG + ": Invalid License certificate file error");
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new T4InvalidLicenseException(TAG + ": check certificare IO error " + e.getMessage());
        } catch (CertificateException e) {
            e.printStackTrace();
            throw new T4InvalidLicenseException(TAG + ": check certificate error " + e.getMessage());
        }

        try {

            // The license CA is loaded first; the root CA asset is then opened afresh rather than
            // reusing the stream hashed in checkCertificateHash.
            licenseCertificateFileIs = context.getAssets().open(LICENSE_CERTIFICATE_FILE_NAME);
            X509Certificate licenseCertificateFile = T4CryptoUtils.loadX509CertificateFromStream(licenseCertificateFileIs, true);

            licenseRootCAFileIs = context.getAssets().open(LICENSE_ROOT_CERTIFICATE_FILE_NAME);
            X509Certificate licenseRootCA = T4CryptoUtils.loadX509CertificateFromStream(licenseRootCAFileIs, true);

            // The result is the license JSON text; readLicenseFromAssets treats a blank result as
            // invalid.
            return T4CryptoUtils.verifyAndExtractEnvelope(context, licenseFile, licenseRootCA, licenseCertificateFile);

        } catch (IOException e) {
            throw new T4InvalidLicenseException(TAG + ": certificate Open file error " + e.getMessage());
        } catch (CertificateException e) {
            throw new T4InvalidLicenseException(TAG + ": certificate Load from file error " + e.getMessage());
        }
    }

    /**
     * Returns true or throws; JSON parsing errors become T4InvalidLicenseException, so callers see
     * a single exception type.
     */
    private boolean readLicenseFromAssets() {

        try {
            String licenseAsString = this.readLicenseContent();

            if (T4Utils.isBlank(licenseAsString))
                throw new T4InvalidLicenseException(TAG + ": Invalid License certificate file error");

            JSONObject jsonLicense = new JSONObject(licenseAsString);

            // String settings become null when the key is missing or JSON null; appName alone
            // falls back to "TIME4ID".
            time4userEndpoint = jsonLicense.isNull("time4userEndpoint") ? null : jsonLicense.getString("time4userEndpoint");
            time4eidEndpoint = jsonLicense.isNull("time4eidEndpoint") ? null : jsonLicense.getString("time4eidEndpoint");
            vraoEndpoint = jsonLicense.isNull("vraoEndpoint") ? null : jsonLicense.getString("vraoEndpoint");
            ctxNode = jsonLicense.isNull("ctxNode") ? null : jsonLicense.getString("ctxNode");
            cidSeed = jsonLicense.isNull("cidSeed") ? null : jsonLicense.getString("cidSeed");
            customer = jsonLicense.isNull("customer") ? null : jsonLicense.getString("customer");
            apiSchema = jsonLicense.isNull("apiSchema") ? null : jsonLicense.getString("apiSchema");
            apiKey = jsonLicense.isNull("apiKey") ? null : jsonLicense.getString("apiKey");
            appName = jsonLicense.isNull("appName") ? "TIME4ID" : jsonLicense.getString("appName");
            // Booleans default to false when absent or null; getBoolean also accepts the strings
            // "true" and "false" and throws JSONException for other values.
            allowImplicitPin = !jsonLicense.isNull("allowImplicitPin") && jsonLicense.getBoolean("allowImplicitPin");
            logEnabled = !jsonLicense.isNull("logEnabled") && jsonLicense.getBoolean("logEnabled");
            hideUserRegistration = !jsonLicense.isNull("hideUserRegistration") && jsonLicense.getBoolean("hideUserRegistration");
            hideGoogleAuthenticator = !jsonLicense.isNull("hideGoogleAuthenticator") && jsonLicense.getBoolean("hideGoogleAuthenticator");
            oobEnabled = !jsonLicense.isNull("oobEnabled") && jsonLicense.getBoolean("oobEnabled");
            sharedTokens = !jsonLicense.isNull("sharedTokens") && jsonLicense.getBoolean("sharedTokens");
            supportUntrustedSSLRoot = !jsonLicense.isNull("supportUntrustedSSLRoot") && jsonLicense.getBoolean("supportUntrustedSSLRoot");
            oauthEndpoint = jsonLicense.isNull("oauthEndpoint") ? null : jsonLicense.getString("oauthEndpoint");
            clientId = jsonLicense.isNull("clientId") ? null : jsonLicense.getString("clientId");
            clientSecret = jsonLicense.isNull("clientSecret") ? null : jsonLicense.getString("clientSecret");

            // Restarts the hour counted by check() before the next reload.
            lastRefresh = Long.valueOf(System.currentTimeMillis());

            // extract also alternative login nodes //
            if (!jsonLicense.isNull("alternateLogin")) {
                JSONArray jsonAlternateLoginNodes = jsonLicense.getJSONArray("alternateLogin");

                for (int x = 0; x < jsonAlternateLoginNodes.length(); x++) {
                    Object field = jsonAlternateLoginNodes.get(x);
                    // old case single apiKey //
                    if (field.getClass() == String.class) {
                        String fValue = (String) field;
                        alternateLoginNodes.put(fValue.toUpperCase(), fValue);
                    } else {
                        // returned an object
                        JSONObject jsonAlternateLoginNodesKey = jsonAlternateLoginNodes.getJSONObject(x);
                        Iterator<String> loginKeys = jsonAlternateLoginNodesKey.keys();
                        while (loginKeys.hasNext()) {
                            String key = loginKeys.next();
                            alternateLoginNodes.put(key.toUpperCase(), jsonAlternateLoginNodesKey.getString(key));
                        }
                    }
                }
            }
            if (!jsonLicense.isNull("privacyAgreements")) {
                JSONObject jsonPrivacyAgreements = jsonLicense.getJSONObject("privacyAgreements");
                Iterator<String> keys = jsonPrivacyAgreements.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    privacyAgreements.put(key.toUpperCase(), jsonPrivacyAgreements.getString(key));
                }
            }
            // This fallback pair guarantees getPrivacyAgreement always finds a value after a
            // successful read.
            if (privacyAgreements.size() == 0) {
                privacyAgreements.put("IT", "https://www.privacy.example/it/privacy/");
                privacyAgreements.put("EN", "https://www.privacy.example/en/privacy-policy/");
            }
            return true;
        } catch (JSONException je) {
            throw new T4InvalidLicenseException(TAG + ": License json error " + je);
        }
    }

    /**
     * Checks only the API level; it neither re-reads nor re-verifies the license.
     */
    private void validateLicense() {
        // validate api level
        if (!this.checkSdkApiLevelValidity()) {
            throw new T4InvalidLicenseException("Invalid Android API level.");
        }
    }

    /**
     * Reloads the license from assets when the last read is older than
     * T4LicenseManager#VALIDITY_WINDOW milliseconds, then validates the API level.
     *
     * @throws T4InvalidLicenseException in case of invalid license
     */
    public void check() throws T4InvalidLicenseException {
        Long actualTimestamp = System.currentTimeMillis();

        // Example: read at t=0, check at t=3,600,001 ms gives 0 < 1, so the license is re-read and
        // re-verified; at exactly t=3,600,000 it is not. Moving the system clock shifts this
        // window.
        if (lastRefresh < (actualTimestamp - VALIDITY_WINDOW)) {
            if (!this.readLicenseFromAssets())
                throw new T4InvalidLicenseException("Invalid license files");
        }
        this.validateLicense();
    }

    /**
     * Returns the internal map itself, so changes made by callers are seen by getPrivacyAgreement.
     */
    public Map<String, String> getAllPrivacyAgreements() {
        return privacyAgreements;
    }

    public boolean getAllowImplicitPin() {
        return allowImplicitPin;
    }

    public String getAlternateLoginNode(String apiKey) {
        // A null apiKey throws NullPointerException; an unknown key returns null.
        return alternateLoginNodes.get(apiKey.toUpperCase());
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSchema() {
        return apiSchema;
    }

    public String getAppName() {
        return appName;
    }

    public String getCid() {
        // Not read from the license; the CID comes from T4Config, and cidSeed is exposed
        // separately.
        return T4Config.getOrGenerateCID();
    }

    public String getCidSeed() {
        return cidSeed;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getCtxNode() {
        return ctxNode;
    }

    public String getCustomer() {
        return customer;
    }

    public String getOauthEndpoint() {
        return oauthEndpoint;
    }

    /**
     * Lookup order: the upper-cased language (if any), then "EN", then whichever key HashMap yields first. That last order
     * is unspecified. The map is never empty after a successful read, so a value is always found.
     */
    public String getPrivacyAgreement(String language) {
        String ret = language == null ? null : privacyAgreements.get(language.toUpperCase());
        if (ret == null) ret = privacyAgreements.get("EN");
        if (ret == null) {
            // Reached only when the license supplies agreements without an EN entry and the
            // language is missing or unmatched.
            Object[] keys = privacyAgreements.keySet().toArray();
            if (keys.length > 0)
                ret = privacyAgreements.get(keys[0]);
        }
        return ret;
    }

    public String getTime4eidEndpoint() throws T4InvalidLicenseException {
        // The endpoint getters re-run the API-level check on each call but never trigger the
        // hourly reload; only check() does that.
        this.validateLicense();
        return time4eidEndpoint;
    }

    public boolean isHideGoogleAuthenticator() {
        return hideGoogleAuthenticator;
    }

    public boolean isHideUserRegistration() {
        return hideUserRegistration;
    }

    public boolean isOobEnabled() {
        return oobEnabled;
    }

    public boolean isSharedTokens() {
        return sharedTokens;
    }

    public boolean isSupportUntrustedSSLRoot() {
        return supportUntrustedSSLRoot;
    }

    public String getTime4userEndpoint() throws T4InvalidLicenseException {
        this.validateLicense();
        return time4userEndpoint;
    }

    public String getVRaoEndpoint() throws T4InvalidLicenseException {
        this.validateLicense();
        return vraoEndpoint;
    }

}
