/*
 * Cryptographic helpers for certificates, key management and PIN/OTP protection. Certificates
 * given as PEM or Base64 are normalised to DER and can be checked against root certificates found
 * among the app assets. A per-installation AES key is created or loaded through the configuration
 * manager and can be wrapped with a certificate's RSA key. encryptOtp and encryptPinAndOtp
 * AES-encrypt secrets with that key and package them as JSON. aesEncryptData and aesDecipher take
 * the same IV from T4Config, so one undoes the other. Most methods log failures and return null
 * rather than throw.
 */
package com.syvoto.time4eid.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.core.exceptions.OtpGenerationException;
import com.syvoto.time4eid.core.exceptions.WrongPinException;
import com.syvoto.time4eid.core.manager.ConfigurationManager;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;
import com.syvoto.time4eid.core.models.CipherConfig;
import com.syvoto.time4eid.core.models.ConfigurationItem;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.X509CertificateStructure;
import org.spongycastle.crypto.digests.MD5Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

public class CryptoUtils {

    private static final String TAG = CryptoUtils.class.getName();
    /**
     * Shared-preferences key under which the PBKDF salt is kept as a 32-character hex string.
     */
    private static final String PREFS_CORE_CIPHER_CONFIG = "coreCipherConfig";
    private static final String SECRET_KEY_SPEC_ALGORITHM = "RAW";
    private static final String HMAC_SHA1 = "HmacSHA1";
    /**
     * Alternate name for the same MAC algorithm, tried when the provider rejects HMAC_SHA1.
     */
    private static final String HMAC_SHA_1 = "HMAC-SHA-1";

    /**
     * Process-wide cache filled by the first getCipherConfig call; any Context passed to later
     * calls is not consulted.
     */
    private static CipherConfig cipherConfig = null;


    /**
     * Accepts signerCertificate as issued by rootCertificate when the root's subject equals the
     * signer's issuer and the signer's signature verifies with the root's public key. It checks a
     * single link with no intermediates, and any failure is logged and gives false.
     */
    private static boolean verifyCertificate(X509Certificate rootCertificate, X509Certificate signerCertificate) {

        X509CertificateStructure rootT = null;
        X509CertificateStructure signerT = null;
        try {
            rootT = X509CertificateStructure.getInstance(rootCertificate.getEncoded());
            signerT = X509CertificateStructure.getInstance(signerCertificate.getEncoded());
            if(rootT != null && signerT != null ) {

                X500Name rootSubject = rootT.getSubject();
                X500Name certIssuer = signerT.getIssuer();
                if(rootSubject.equals(certIssuer)) {

                    PublicKey publicKey = rootCertificate.getPublicKey();
                    try {
                        signerCertificate.verify(publicKey);
                        return true;

                    } catch (CertificateException e) {
                        Log.e(TAG, "Verify Certificate Error", e);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e(TAG, "Verify Certificate Error: No such Algorithm", e);
                    } catch (InvalidKeyException e) {
                        Log.e(TAG, "Verify Certificate Error: Invalid Public Key", e);
                    } catch (NoSuchProviderException e) {
                        Log.e(TAG, "Verify Certificate Error: No such Provider", e);
                    } catch (SignatureException e) {
                        Log.e(TAG, "Verify Certificate Error: Signature Error", e);
                    }

                } else {
                    Log.e(TAG, "Root subject and Cert Issuer are not equals");
                }
            }



        } catch (CertificateEncodingException e) {
            Log.e(TAG, "CertificateEncodingException", e);
        }

        return false;
    }

    /**
     * Returns DER bytes for a certificate given as PEM text or bare Base64. With verify set, the
     * bytes are also parsed, must be currently valid and must be issued by an asset root via
     * verifyCA; a null context, parse error or failed check yields null. With verify false, the
     * decoded bytes are returned without being parsed.
     */
    public static byte[] getCertificateWithCorrectFormat(String certBase64orPem, Context context, boolean verify) {

        byte[] derCertData = null;

            // The input is tried as PEM first; readPemObject yields null when no PEM block is
            // found, which leaves derCertData null for the Base64 fallback.
            ByteArrayInputStream certStream = new ByteArrayInputStream(certBase64orPem.getBytes(Charset.forName("UTF-8")));
            PemReader reader = new PemReader(new InputStreamReader(certStream));
            PemObject pemcert = null;
            try {
                pemcert = reader.readPemObject();
                derCertData = pemcert != null ? pemcert.getContent() : null;
            } catch (IOException e) {

            }

            // Not PEM: fall back to plain Base64
            if(derCertData == null) {

                try {
                    // Malformed Base64 makes decode throw IllegalArgumentException, which is
                    // caught below and turned into null.
                    derCertData = Base64.decode(certBase64orPem, Base64.NO_WRAP);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }

            }

        boolean certVeryfied = false;
        if(verify) {
            if(context == null) {
                Log.w(TAG, "Warning: Context is NULL");
                return null;
            }
            else {
                try {
                    // Parsing here also rejects expired or not-yet-valid certificates before the
                    // issuer check.
                    X509Certificate cert = loadX509CertificateFromStream(new ByteArrayInputStream(derCertData));
                    certVeryfied = verifyCA(cert, context);
                    if(!certVeryfied) {
                        Log.w(TAG, "certificate is not authenticated");
                        return null;
                    }

                } catch (CertificateException | FileNotFoundException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }

            }
        }

        return derCertData;
    }

    /**
     * Scans the top level of the assets folder for names ending in .crt or .cer, loads each as a
     * currently valid certificate, and returns true for the first one that directly issued
     * signerX509Cert. A file that cannot be opened or parsed ends the scan with false, even if a
     * later file would match.
     */
    public static boolean verifyCA(X509Certificate signerX509Cert, Context context) {
        boolean result = false;

        String[] files = null;
        try {
            files = context.getAssets().list("");
        } catch (IOException e) {
            Log.e(TAG, "Error while retrieving certificates list from Assets folder", e);
            return false;
        }
        if (files.length > 0) {

            for(String file : files) {

                if (file.endsWith(".crt") || file.endsWith(".cer")) {

                    // Load Root CA certificate from assets
                    X509Certificate ca = null;
                    InputStream stream = null;
                    try {
                        stream = context.getAssets().open(file);
                    } catch (IOException e) {
                        Log.e(TAG, "License root certificate file error", e);
                        return false;
                    }
                    try {
                        ca = loadX509CertificateFromStream(stream);
                    } catch (CertificateException e) {
                        Log.e(TAG, "License root certificate error", e);
                        return false;
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "License root certificate error", e);
                        return false;
                    }

                    result = verifyCertificate(ca, signerX509Cert);
                    if (result) {
                        return true;
                    }


                }
            }

        }
        else {
            Log.e(TAG, "No Root Certificate found");
            return false;
        }

        // Reached when the listing is not empty but no certificate file issued the signer,
        // including when no name has a certificate extension.
        return result;
    }


    /**
     * appCtx 0 returns the persistent AES-256 key, generating it on first use and storing it
     * Base64-encoded under "encryptionKey". appCtx 1 returns a fresh 32-byte key that is not
     * stored. Any other value, or a missing AES generator, returns null.
     */
    public static byte[] getOrCreateEncryptionKey(int appCtx) {
        byte[] encryptionKey = null;
        try {

            if(appCtx == 0) {

                ConfigurationManager configurationManager = ManagerFactory.getConfigurationManager();
                ConfigurationItem ci = configurationManager.get("encryptionKey");
                if (ci == null) {

                    KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                    keyGen.init(256);

                    SecretKey key = keyGen.generateKey();
                    encryptionKey = key.getEncoded();
                    String keyString = Base64.encodeToString(encryptionKey, Base64.NO_WRAP);
                    // Stored with NO_WRAP so that the else branch decodes the same 32 bytes on
                    // later calls.
                    configurationManager.set(new ConfigurationItem("encryptionKey", keyString));
                } else {
                    encryptionKey = Base64.decode(ci.getValue(), Base64.NO_WRAP);
                }
            }
            else if (appCtx == 1) {

                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256);

                SecretKey key = keyGen.generateKey();
                encryptionKey = key.getEncoded();
            }

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return encryptionKey;
    }

    /**
     * Wraps the symmetric key with the RSA public key of the DER certificate in certRioData, which
     * must be currently valid. RSA-OAEP with SHA-1 is tried first; on any failure the provider's
     * default RSA transformation is used, and checked failures there are logged and give null. The
     * output is as long as the RSA modulus, e.g. 256 bytes for a 2048-bit key.
     */
    public static byte[] encryptEncryptionKey(byte[] certRioData, byte[] encryptionKey) {

        byte[] encryptedEncryptionKey = null;
        try {

            X509Certificate x509CertKey = loadX509CertificateFromStream(new ByteArrayInputStream(certRioData));
            RSAPublicKey certKey = (RSAPublicKey)x509CertKey.getPublicKey();

            try {
                Cipher cipher3 = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                cipher3.init(Cipher.ENCRYPT_MODE, certKey);
                encryptedEncryptionKey = cipher3.doFinal(encryptionKey);

            }catch (Exception e) {
                Log.e(TAG, "Error encrypting secure PIN with RSAES-OAEP algorithm: '" + e.getMessage() + "' I try with EMSA-PKCS1-v1_5 ...", e);
                Cipher cipher3 = Cipher.getInstance("RSA");
                cipher3.init(Cipher.ENCRYPT_MODE, certKey);
                encryptedEncryptionKey = cipher3.doFinal(encryptionKey);
            }

        } catch (NoSuchAlgorithmException | CertificateException | FileNotFoundException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return encryptedEncryptionKey;
    }

    /**
     * Returns JSON holding sessionKey and, under "KeyPin", the AES-CBC encrypted password in
     * Base64. A blank password or a JSON failure gives null.
     */
    public static String encryptOtp(String password, byte[] encryptionKey, String sessionKey) {

        JSONObject jsonObject = null;
        byte[] encodedBytes = null;

        try {
            jsonObject = new JSONObject();

            if (T4Utils.isBlank(password)) {
                Log.e(TAG, "OTP cannot be null");
                return null;
            }

            encodedBytes = password.getBytes(Charset.forName("UTF-8"));
            encodedBytes = CryptoUtils.aesEncryptData(encodedBytes, encryptionKey, true);
            String finalpasswordString = Base64.encodeToString(encodedBytes, Base64.NO_WRAP);


            jsonObject.put("sessionKey", sessionKey);
            jsonObject.put("KeyPin", finalpasswordString);

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }


        return jsonObject.toString();
    }

    /**
     * Adds "pin" and "otp" to json and returns that same object. With an OTP, "pin" encrypts
     * "password:otp" and "otp" holds SessionKey, KeyPIN (the OTP encrypted alone) and Ciphered
     * true. Without one, "pin" encrypts the password only and "otp" carries just SessionKey and
     * Ciphered. A blank password returns null before json is touched.
     */
    public static JSONObject encryptPinAndOtp(JSONObject json, String password, String otp, byte[] encryptionKey, String sessionKey) {

        String encryptedData = null;
        byte[] encodedBytes = null;
        JSONObject jsonSecurePINObj = null;

        try {


            if (T4Utils.isBlank(password)) {
                Log.e(TAG, "PIN cannot be null");
                return null;
            }

            if(T4Utils.isNotBlank(otp)) {

                // For example, PIN "1234" and OTP "987654" are joined as "1234:987654" before
                // encryption.
                String finalPass = password + ":" + otp;
                encodedBytes = finalPass.getBytes(Charset.forName("UTF-8"));
                encodedBytes = CryptoUtils.aesEncryptData(encodedBytes, encryptionKey, true);
                encryptedData = Base64.encodeToString(encodedBytes, Base64.NO_WRAP);

                jsonSecurePINObj = new JSONObject();
                jsonSecurePINObj.put("SessionKey", sessionKey);
                byte[] encodedOtp = otp.getBytes(Charset.forName("UTF-8"));
                encodedOtp = CryptoUtils.aesEncryptData(encodedOtp, encryptionKey, true);
                String finalOtpString = Base64.encodeToString(encodedOtp, Base64.NO_WRAP);
                jsonSecurePINObj.put("KeyPIN", finalOtpString);
                jsonSecurePINObj.put("Ciphered", true);

            } else {

                encodedBytes = password.getBytes(Charset.forName("UTF-8"));
                encodedBytes = CryptoUtils.aesEncryptData(encodedBytes, encryptionKey, true);
                encryptedData = Base64.encodeToString(encodedBytes, Base64.NO_WRAP);

                jsonSecurePINObj = new JSONObject();
                jsonSecurePINObj.put("SessionKey", sessionKey);
                jsonSecurePINObj.put("Ciphered", true);
            }

            // The nested object is stored in string form rather than as a JSON object, so readers
            // must parse it a second time.
            json.put("pin", encryptedData);
            json.put("otp", jsonSecurePINObj.toString());

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

        return json;
    }

    /**
     * Builds the config once, with 256-bit keys, 3 PBKDF iterations and a 16-byte salt. A stored
     * salt is reused; otherwise 16 random bytes are generated and saved as hex with a synchronous
     * commit, so later processes derive the same keys.
     */
    public static CipherConfig getCipherConfig(Context context)
    {

        if(cipherConfig == null) {
            cipherConfig = new CipherConfig();
            cipherConfig.setKeyLength(256);
            cipherConfig.setPbkdfCount(3);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Length 32 matches 16 bytes written as two hex digits each; a stored value of any
            // other length is replaced by a new salt.
            if(sp.contains(PREFS_CORE_CIPHER_CONFIG) &&  sp.getString(PREFS_CORE_CIPHER_CONFIG, "").length() == 32) {
                byte[] salt = ByteUtils.hexToBytes(sp.getString(PREFS_CORE_CIPHER_CONFIG, ""));
                cipherConfig.setPbkdfSalt(salt);
            }
            else
            {
                byte[] randomBytes = RandomUtils.randomVector(16);
                String randomSalt = ByteUtils.byteToHex(randomBytes, false);
                sp.edit().putString(PREFS_CORE_CIPHER_CONFIG, randomSalt).commit();
                cipherConfig.setPbkdfSalt(randomBytes);
            }
        }
        return cipherConfig;
    }


    /**
     * Takes the password's default-charset bytes: longer passwords are cut to their first 16 bytes
     * and shorter ones padded with zero bytes, so "abc" gives its 3 bytes followed by 13 zeros.
     */
    public static byte[] keyFromPassword(String password) {
        byte[] passWordBytes = password.getBytes();

        byte[] keyBytes = new byte[16];

        for(int i = 0; i < 16; i++) {
            if(i < passWordBytes.length) {
                keyBytes[i] = passWordBytes[i];
            } else {
                keyBytes[i] = 0x00;
            }
        }
        return keyBytes;
    }

    /**
     * Derives keyLengthBit bits with PBKDF2-HMAC-SHA1, so 256 gives 32 bytes. It returns null when
     * the algorithm is missing or the key spec is rejected.
     */
    public static byte[] pbkdf2KeyFromPassword(String password, byte[] salt, int iterations, int keyLengthBit) {
        SecretKeyFactory factory = null;
        try {
            factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterations, keyLengthBit);
        SecretKey key = null;
        try {
            key = factory.generateSecret(keySpec);
        } catch (InvalidKeySpecException e) {
            return null;
        }
        return key.getEncoded();
    }

    /**
     * Returns the 16-byte MD5 digest of the whole array.
     */
    public static byte[] MD5Hash(byte[] bb){
        final MD5Digest digest = new MD5Digest();
        byte[] resBuf = new byte[digest.getDigestSize()];
        digest.update(bb, 0, bb.length);
        digest.doFinal(resBuf, 0);
        return resBuf;
    }

    /**
     * Returns the 32-byte SHA-256 digest of the whole array.
     */
    public static byte[] sha256Hash(byte[] bb){
        final SHA256Digest digest = new SHA256Digest();
        byte[] resBuf = new byte[digest.getDigestSize()];
        digest.update(bb,0, bb.length);
        digest.doFinal(resBuf , 0);
        return resBuf;
    }

    /**
     * AES-CBC decryption with the T4Config IV, matching aesEncryptData. A BadPaddingException, the
     * usual result of a wrong key when padding is on, becomes WrongPinException. Other failures
     * are logged and give null, such as a key that is not 16, 24 or 32 bytes, or input that is not
     * a multiple of 16 bytes when padding is off.
     */
    public static byte[] aesDecipher(byte[] in, byte[] key, boolean usePadding) throws WrongPinException {

        Cipher aeSDecipher = null;
        try {
            if (usePadding) {
                aeSDecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } else {
                aeSDecipher = Cipher.getInstance("AES/CBC/NoPadding");
            }


            byte[] cipherIV = T4Config.getInv();
            IvParameterSpec ivspec = new IvParameterSpec(cipherIV);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            aeSDecipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);

            return aeSDecipher.doFinal(in);
        } catch (BadPaddingException e) {
            Log.e(TAG, e.getMessage(), e);

            throw new WrongPinException("Wrong pin");

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;

    }

    /**
     * AES-CBC encryption with the T4Config IV. With padding, the output is the input rounded up to
     * the next multiple of 16 bytes, so 4 bytes become 16 and 16 become 32; without padding, the
     * input must already be a multiple of 16. Any failure is logged and gives null.
     */
    public static byte[] aesEncryptData(byte[] dataToConvert, byte[] encryptionKey, boolean usePadding) {

        Cipher encryptCipher = null;
        try {

            if (usePadding) {
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } else {
                encryptCipher = Cipher.getInstance("AES/CBC/NoPadding");
            }

            SecretKey secretKey = new SecretKeySpec(encryptionKey, "AES");
            byte[] cipherIV = T4Config.getInv();
            IvParameterSpec ivspec = new IvParameterSpec(cipherIV);

            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);

            return encryptCipher.doFinal(dataToConvert);

        } catch (Exception e) {
            Log.e(TAG, "Error while encrypting data", e);
            return null;
        }

    }

    /**
     * Returns the 20-byte HMAC-SHA1 of payload, keyed by the default-charset bytes of secret. If
     * neither algorithm name is available the result is null, while a rejected key throws
     * OtpGenerationException.
     */
    public static byte[] getHmacWithSHA1(String secret, byte[] payload) {
        Mac mac;
        try {
            mac = Mac.getInstance(HMAC_SHA1);
        } catch (NoSuchAlgorithmException e) {
            try {
                mac = Mac.getInstance(HMAC_SHA_1);
            } catch (NoSuchAlgorithmException e1) {
                Log.e(TAG, e1.getMessage(), e1);
                return null;
            }
        }

        SecretKeySpec secretKeySpec;

        try {
            byte[] key = secret.getBytes();
            secretKeySpec = new SecretKeySpec(key, SECRET_KEY_SPEC_ALGORITHM);
            mac.init(secretKeySpec);
        } catch (InvalidKeyException e) {
            throw new OtpGenerationException(e);
        }

        return mac.doFinal(payload);
    }

    /**
     * Applies the same parsing and validity checks as
     * CertificateUtils.loadX509CertificateFromFile, but through the configured provider. If that
     * provider is not installed, it throws a RuntimeException instead of a checked exception.
     */
    public static X509Certificate loadX509CertificateFromStream(InputStream stream) throws CertificateException, FileNotFoundException {

        Certificate cert = null;
        CertificateFactory cf = null;

            try {
                cf = CertificateFactory.getInstance("X.509", CertificateUtils.getProvider());
            } catch (NoSuchProviderException e) {
                throw new RuntimeException("Certificate provider not found.", e);
            }

        cert = cf.generateCertificate(stream);
        if(cert == null)
            throw new CertificateException("invalid X509 certificate");
        if(!cert.getType().equalsIgnoreCase("X.509"))
            throw new CertificateException("invalid X509 certificate format");
        X509Certificate x509cert = (X509Certificate)cert;
        x509cert.checkValidity();
        return x509cert;
    }

}
