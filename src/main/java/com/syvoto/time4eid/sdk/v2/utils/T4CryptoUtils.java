package com.syvoto.time4eid.sdk.v2.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.enums.T4MacAlgorithm;
import com.syvoto.time4eid.sdk.v2.exceptions.T4DecipherException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4InvalidLicenseException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4OtpGenerationException;
import com.syvoto.time4eid.sdk.v2.exceptions.T4WrongPinException;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4ContentResolver;
import com.syvoto.time4eid.sdk.v2.models.T4RealmTokenStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.ASN1UTCTime;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessable;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationVerifier;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.crypto.digests.MD5Digest;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.Store;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

public class T4CryptoUtils {
    private static final String TAG = T4CryptoUtils.class.getCanonicalName();
    private static final String SECRET_KEY_SPEC_ALGORITHM = "RAW";
    private static final String PREFS_CORE_CIPHER_CONFIG = "coreCipherConfig";

    private static final String HMAC_SHA1 = "HmacSHA1";
    private static final String HMAC_SHA_1 = "HMAC-SHA-1";
    private static final String HMAC_SHA256 = "HmacSHA256";

    public static byte[] MD5Hash(byte[] data) {
        MD5Digest md5Digest = new MD5Digest();
        byte[] digest = new byte[md5Digest.getDigestSize()];
        md5Digest.update(data, 0, data.length);
        md5Digest.doFinal(digest, 0);
        return digest;
    }

    /**
     * @param data
     * @return a String representing in HEX (no separator) the MD5 hash of data
     */
    public static String MD5HashStringHex(byte[] data) {
        return T4ByteUtils.byteToHex(MD5Hash(data), false);
    }

    /**
     * aes-decipher
     *
     * @param data the data to decipher
     * @param KEY  the AES key
     * @return the deciphered data
     */
    public static byte[] aesDecipher(byte[] data, byte[] KEY, boolean padding) throws T4WrongPinException, T4DecipherException {
        try {
            // Initialization of the decryption engine with the key
            Cipher encryptor;
            if (padding)
                encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            else
                encryptor = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] iv = T4Config.getInv();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            encryptor.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), ivParameterSpec);

            // deciphers the data
            return encryptor.doFinal(data);
        } catch (BadPaddingException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new T4WrongPinException("Wrong pin");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new T4DecipherException("AES decipher failed: " + e.getLocalizedMessage());
        }
    }

    public static byte[] aesEncryptData(byte[] data, byte[] KEY, boolean paddingPKCS5) {
        try {
            // Initialization of the encryption engine with the key
            Cipher encryptor;
            if (paddingPKCS5)
                encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            else
                encryptor = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(KEY, "AES");
            byte[] iv = T4Config.getInv();
            encryptor.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            // does encryption
            return encryptor.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "Error while encrypting data: " + e.getMessage(), e);
            return null;
        }
    }

    private static X509Certificate certFromHolder(X509CertificateHolder holder) {
        try {
            return new JcaX509CertificateConverter().setProvider("SC").getCertificate(holder);
        } catch (CertificateException certEx) {
            Log.e(TAG, certEx.getMessage(), certEx);
            return null;
        }
    }

    /**
     * This method extracts the public key from the certificate passed as argument and uses it to encrypt the AES key.
     * RSA-OAEP is tried first, plain "RSA" is used as fallback.
     *
     * @param publicKey
     * @param encryptionKey
     * @return the encrypted key
     */
    public static byte[] encryptEncryptionKey(byte[] publicKey, byte[] encryptionKey) {
        try {
            T4ID.crashlyticsLog("encryptEncryptionKey - encryptionKey = " + (encryptionKey != null ? encryptionKey.toString() : "NULL"));
            X509Certificate cert = loadX509CertificateFromStream(new ByteArrayInputStream(publicKey), false);
            PublicKey keyFromCert = cert.getPublicKey();
            Cipher rsa;
            byte[] cipheredKey;
            try {
                rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, keyFromCert);

                cipheredKey = rsa.doFinal(encryptionKey);

                return cipheredKey;
            } catch (Exception e) {
                Log.e(TAG, "Error encrypting secure PIN with RSAES-OAEP algorithm: '" + e.getMessage() + "' I try with EMSA-PKCS1-v1_5 ...", e);
                rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.ENCRYPT_MODE, keyFromCert);

                cipheredKey = rsa.doFinal(encryptionKey);

                return cipheredKey;
            }
        } catch (NoSuchAlgorithmException | CertificateException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static byte[] getSecurePinEncryptionKey() {
        return getOrCreateEncryptionKey(1, false);
    }

    /**
     * Encrypt PIN and OTP
     *
     * @param resultObject
     * @param pin
     * @param otp
     * @param PINAesKey
     * @param sessionKey
     * @return resultObject with the "pin" and "otp" fields set, or null on error
     */
    public static JSONObject encryptPinAndOtp(JSONObject resultObject, String pin, String otp, byte[] PINAesKey, byte[] sessionKey) {
        try {
            if (T4Utils.isBlank(pin)) {
                Log.e(TAG, "PIN cannot be null");
                return null;
            }
            String cipheredData;
            String sessionData;
            if (T4Utils.isNotBlank(otp)) {
                cipheredData = Base64.encodeToString(aesEncryptData((pin + ":" + otp).getBytes(), PINAesKey, true), Base64.NO_WRAP);
                JSONObject sessionDataObject = new JSONObject();
                sessionDataObject.put("SessionKey", Base64.encodeToString(sessionKey, Base64.NO_WRAP));
                sessionDataObject.put("KeyPIN", Base64.encodeToString(aesEncryptData(otp.getBytes(), PINAesKey, true), Base64.NO_WRAP));
                sessionDataObject.put("Ciphered", true);
                sessionData = sessionDataObject.toString();
            } else {
                cipheredData = Base64.encodeToString(aesEncryptData(pin.getBytes(), PINAesKey, true), Base64.NO_WRAP);
                JSONObject sessionDataObject = new JSONObject();
                sessionDataObject.put("SessionKey", Base64.encodeToString(sessionKey, Base64.NO_WRAP));
                sessionDataObject.put("Ciphered", true);
                sessionData = sessionDataObject.toString();
            }
            resultObject.put("pin", cipheredData);
            resultObject.put("otp", sessionData);

            return resultObject;
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage(), je);
            return null;
        }
    }

    /**
     * This method tries to detect the certificate format. After this the method return the certificate in the correct format
     *
     * @return the certificate correctly formatted
     */
    public static byte[] getCertificateWithCorrectFormat(String certificate, boolean hsmCertificate) {
        ByteArrayInputStream bis = new ByteArrayInputStream(certificate.getBytes(Charset.forName("UTF-8")));
        PemReader reader = new PemReader(new InputStreamReader(bis));
        byte[] content = null;
        try {
            PemObject pem = reader.readPemObject();

            if (pem != null) {
                content = pem.getContent();
            }
        } catch (IOException e) {
            /**
             * Nothing to do!
             * If a PEM certificate is not present then we continue with the code handling the BASE64 case
             **/
        }

        if (content == null) {
            try {
                content = Base64.decode(certificate, Base64.NO_WRAP);
            } catch (Exception ime) {
                Log.e(TAG, ime.getMessage(), ime);
                return null;
            }
        }

        try {
            if (hsmCertificate) {
                X509Certificate cert = loadX509CertificateFromStream(new ByteArrayInputStream(content), true);
                if (!verifyCA(cert, T4ID.getApplicationContext())) {
                    Log.w(TAG, "certificate is not authenticated");
                    return null;
                }
            }
        } catch (CertificateException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

        return content;
    }

    /**
     * Calculate MAC using key and message
     *
     * @param key
     * @param message
     * @param macAlgorithm
     * @return byte array representation of the MAC
     */
    public static byte[] getHmac(byte[] key, byte[] message, T4MacAlgorithm macAlgorithm) {
        try {
            Mac mac = Mac.getInstance("Hmac" + macAlgorithm.toString(), "SC");

            SecretKeySpec secretKeySpec = new SecretKeySpec(key, SECRET_KEY_SPEC_ALGORITHM);
            mac.init(secretKeySpec);

            // compute the HMAC on input data bytes
            return mac.doFinal(message);

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new T4OtpGenerationException(e);

        }
    }

    /**
     * Calculate HMAC with SHA1 algorithm using a key and a message
     *
     * @param key
     * @param message
     * @return the HMAC, or null on error
     */
    public static byte[] getHmacWithSHA1(String key, byte[] message) {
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
        try {
            byte[] salt = key.getBytes();
            SecretKeySpec secretKeySpec = new SecretKeySpec(salt, SECRET_KEY_SPEC_ALGORITHM);
            mac.init(secretKeySpec);

            // compute the HMAC on input data bytes
            return mac.doFinal(message);
        } catch (InvalidKeyException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Calculate HMAC with SHA256 algorithm using a key and a message
     *
     * @param key     the key (hexadecimal)
     * @param message
     * @return the HMAC in hexadecimal, or null on error
     */
    public static String getHmacWithSHA256(String key, String message) {
        try {
            byte[] result;
            Mac mac = Mac.getInstance(HMAC_SHA256);
            byte[] keyByte = T4ByteUtils.hexToBytes(key);
            SecretKeySpec secretKeySpec = new SecretKeySpec(keyByte, SECRET_KEY_SPEC_ALGORITHM);
            mac.init(secretKeySpec);

            // compute the HMAC on input data bytes
            result = mac.doFinal(message.getBytes());
            if (result == null) {
                Log.e(TAG, "HMAC algo error");
                return null;
            } else {
                /**
                 * Convert byte to Hex
                 */
                final String mac_result = T4ByteUtils.byteToHex(result, false);
                return mac_result;
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Provide AES key.
     *
     * @param keyType            0 for the stored key, 1 for a newly generated key
     * @param returnExistingOnly used only with keyType 0
     *                           to get the existing key
     * @return AES key
     */
    static byte[] getOrCreateEncryptionKey(int keyType, boolean returnExistingOnly) {
        byte[] encryptionKey = null;

        try {
            if (keyType == 0) {
                encryptionKey = T4Config.getEncryptionKey();

                if (returnExistingOnly) {
                    /**
                     * Return the stored key as it is (null if missing)
                     * without generating a new one
                     **/
                    return encryptionKey;
                }
                /** Generate an AES encryption key, only if missing **/
                if (encryptionKey == null) {
                    KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                    keyGen.init(256);
                    SecretKey secretKey = keyGen.generateKey();
                    encryptionKey = secretKey.getEncoded();

                    T4Config.setEncryptionKey(encryptionKey);
                }
            } else if (keyType == 1) {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(256);
                SecretKey secretKey = keyGen.generateKey();
                encryptionKey = secretKey.getEncoded();
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return encryptionKey;
    }

    /**
     * Derives a 256 bit key from the pin with PBKDF2WithHmacSHA1.
     * If saltRecv is blank, the salt is read from the token store.
     *
     * @return the derived key, or null on error
     */
    public static byte[] getPBKDF2Key(String pin, String saltRecv) {
        try {
            Object tokenStore = T4ID.getTokenStore();
            String saltHex;
            if (T4Utils.isBlank(saltRecv)) {
                if (tokenStore instanceof T4RealmTokenStore) {
                    saltHex = ((T4RealmTokenStore) tokenStore).getConfigValue("TokensSalt");
                } else if (tokenStore instanceof T4ContentResolver) {
                    saltHex = ((T4ContentResolver) tokenStore).getConfigValue("TokensSalt");
                } else {
                    throw new IllegalStateException("The specified token store does not exist");
                }
                //blank check on the Database
                if (T4Utils.isBlank(saltHex)) {
                    Log.e(TAG, "Salt is blank");
                    return null;
                }
            } else {
                saltHex = saltRecv;
            }
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

            int defaultIterations = 3;

            int derivedKeysize = 256;

            SecretKey secretKey = factory.generateSecret(new PBEKeySpec(pin.toCharArray(), T4ByteUtils.hexToBytes(saltHex), defaultIterations, derivedKeysize));
            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * method that load a x.509 certificate from an Input Stream
     *
     * @param inputStream
     * @param verify      True if the certificate validity period must be checked
     * @return Certificate
     * @throws CertificateException
     */
    public static X509Certificate loadX509CertificateFromStream(InputStream inputStream, boolean verify) throws CertificateException {
        // generate X509
        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance("X.509", "SC");
        } catch (NoSuchProviderException e) {
            throw new CertificateException("No such provider: " + e.getLocalizedMessage());
        }
        certificateFactory.getType();
        Certificate certificate = certificateFactory.generateCertificate(inputStream);
        if (certificate == null)
            throw new CertificateException("invalid X509 certificate");

        certificate.getType();
        if (!certificate.getType().equalsIgnoreCase("X.509"))
            throw new CertificateException("invalid X509 certificate format");

        X509Certificate x509Certificate = (X509Certificate) certificate;
        // if we must check expiration
        if (verify) {
            // check certificate expiration
            x509Certificate.checkValidity();
        }
        return x509Certificate;
    }

    public static byte[] randomVector(int vlen) {
        SecureRandom random = new SecureRandom();
        byte[] vs = new byte[vlen];
        random.nextBytes(vs);
        return vs;
    }

    private static byte[] readBytesFromAsset(Context context, String fileName) {
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            int readed = inputStream.read(buffer);
            if (readed < size) {
                Log.e(TAG, "Read less bytes than expected (" + size + ")");
            }
            inputStream.close();
            return buffer;
        } catch (IOException e) {
            Log.e(TAG, "Error reading asset resource", e);
            return null;
        }
    }

    public static byte[] sha1Hash(byte[] data) {
        SHA1Digest sha1Digest = new SHA1Digest();
        byte[] digest = new byte[sha1Digest.getDigestSize()];
        sha1Digest.update(data, 0, data.length);
        sha1Digest.doFinal(digest, 0);
        return digest;
    }

    public static String sha1HashStringHex(byte[] data) {
        return T4ByteUtils.byteToHex(sha1Hash(data), false);
    }

    public static byte[] sha256Hash(byte[] data) {
        SHA256Digest sha256Digest = new SHA256Digest();
        byte[] digest = new byte[sha256Digest.getDigestSize()];
        sha256Digest.update(data, 0, data.length);
        sha256Digest.doFinal(digest, 0);
        return digest;
    }

    public static byte[] sha256HashJsonArray(JSONArray data) {
        try {
            SHA256Digest sha256Digest = new SHA256Digest();
            byte[] digest = new byte[sha256Digest.getDigestSize()];
            for (int i = 0; i < data.length(); i++) {
                String item = data.getString(i);
                sha256Digest.update(item.getBytes(), 0, item.getBytes().length);
            }
            sha256Digest.doFinal(digest, 0);
            return digest;

        } catch (JSONException e) {
            return null;
        }
    }

    public static String sha256HashStringHex(byte[] data) {
        return T4ByteUtils.byteToHex(sha256Hash(data), false);
    }

    public static byte[] sha256MultiHash(byte[][] data) {
        SHA256Digest sha256Digest = new SHA256Digest();
        byte[] digest = new byte[sha256Digest.getDigestSize()];
        for (byte[] bytes : data) {
            if (bytes == null)
                break;
            sha256Digest.update(bytes, 0, bytes.length);
        }
        sha256Digest.doFinal(digest, 0);
        return digest;
    }

    public static byte[] sha512Hash(byte[] data) {
        SHA512Digest sha512Digest = new SHA512Digest();
        byte[] digest = new byte[sha512Digest.getDigestSize()];
        sha512Digest.update(data, 0, data.length);
        sha512Digest.doFinal(digest, 0);
        return digest;
    }

    public static String sha512HashStringHex(byte[] data) {
        return T4ByteUtils.byteToHex(sha512Hash(data), false);
    }

    /**
     * method that reads a CMS envelope from assets, verifies its signature
     * and content and extract the attached content, that should be the license
     *
     * @param context
     * @param assetFileName
     * @return the extracted license
     * @throws T4InvalidLicenseException if the license cannot be read or the
     *                                   envelope does not verifies
     */
    public static String verifyAndExtractEnvelope(Context context, String assetFileName,
                                                  X509Certificate rootCertificate, X509Certificate caCertificate) {
        byte[] envelopeBytes = readBytesFromAsset(context, assetFileName);
        if (envelopeBytes == null) throw new T4InvalidLicenseException(TAG + ": envelope file Read error ");
        byte[] license = verifyAndExtractEnvelope(envelopeBytes, rootCertificate, caCertificate);
        if (license == null)
            throw new T4InvalidLicenseException(TAG + ": envelope file verify & extraction error ");
        return new String(license);
    }

    /**
     * Verifies the certificate against the root certificates (.crt / .cer) found in the assets
     *
     * @param csmCert
     * @return true if the certificate is verified; otherwise false
     */
    private static boolean verifyCA(X509Certificate csmCert, Context context) {
        String[] certList;
        try {
            certList = context.getAssets().list("");
        } catch (IOException e) {
            Log.e(TAG, "Error while retrieving certificates list from Assets folder", e);
            return false;
        }
        if (certList.length == 0) {
            Log.e(TAG, "No Root Certificate found");
            return false;
        }
        String fileName;
        InputStream inputStream;
        X509Certificate rootCertificate;
        for (String file : certList) {
            fileName = file;
            if (fileName.endsWith(".crt") || fileName.endsWith(".cer")) {
                try {
                    inputStream = context.getAssets().open(fileName);
                } catch (IOException e) {
                    Log.e(TAG, "License root certificate file error", e);
                    return false;
                }
                try {
                    // load certificate and gets public key
                    rootCertificate = loadX509CertificateFromStream(inputStream, true);
                } catch (CertificateException e) {
                    Log.e(TAG, "License root certificate error", e);
                    return false;
                }
                //Verify certificate
                if (verifyCertificate(rootCertificate, csmCert))
                    return true;
            }
        }
        return false;
    }

    /**
     * This methods verify the validity of the certificate passed as parameter
     *
     * @param caCertificate The CA certificate
     * @param certificate   The certificate to verify
     * @return true if the certificate is verified; otherwise return false
     */
    private static boolean verifyCertificate(X509Certificate caCertificate, X509Certificate certificate) {
        // the root ca subject
        X500Name rootCertIssuer;
        byte[] cert;
        try {
            org.spongycastle.asn1.x509.Certificate findRootCa = org.spongycastle.asn1.x509.Certificate.getInstance(caCertificate.getEncoded());

            cert = certificate.getEncoded();
            org.spongycastle.asn1.x509.Certificate findCert = org.spongycastle.asn1.x509.Certificate.getInstance(cert);

            if (findRootCa != null && findCert != null) {
                // subject of the root CA
                rootCertIssuer = findRootCa.getSubject();
            } else return false;

            // The issuer of who signed the certificate
            X500Name certSubject = findCert.getIssuer();

            if (rootCertIssuer.equals(certSubject)) {
                PublicKey rootCAPublicKey = caCertificate.getPublicKey();

                try {
                    certificate.verify(rootCAPublicKey);
                    // The certificate is verified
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
                } catch (Exception e) {
                    String c = Base64.encodeToString(cert, Base64.DEFAULT);
                    Log.e(TAG, "Exception verifying certificate: " + c + "\n" + e.toString());
                }
            } else {
                Log.e(TAG, "Root subject and Cert Issuer are different. ROOT: " + rootCertIssuer.toString() + " END: " + certSubject.toString());
                return false;
            }
        } catch (CertificateEncodingException ce) {
            Log.e(TAG, "CertificateEncodingException", ce);

        }

        // The certificate is not verified
        return false;
    }

    /**
     * Verify envelope signature and content, extract
     * the attached content and return it.
     *
     * @param envelopeBytes    the CMS envelope to verify, extract the
     *                         attached content and return it.
     * @param rootCertificate
     * @param caCertificate
     * @return the attached content, or null if envelope verification fails
     */
    private static byte[] verifyAndExtractEnvelope(byte[] envelopeBytes, X509Certificate rootCertificate,
                                                   X509Certificate caCertificate) {
        byte[] contentBytes = null;
        try {
            CMSSignedData signedEnvelope = new CMSSignedData(envelopeBytes);
            // extract envelope certificates and get matches by signature identifier
            Store certificates = signedEnvelope.getCertificates();
            // only the first signer with a matching certificate is verified
            Collection<SignerInformation> signers = signedEnvelope.getSignerInfos().getSigners();
            for (SignerInformation signer : signers) {
                Collection certCollection = certificates.getMatches(signer.getSID());
                Iterator certIt = certCollection.iterator();
                Date signingTime = null;

                Attribute attrSignTime = signer.getSignedAttributes().get(CMSAttributes.signingTime);
                if (attrSignTime != null) {
                    ASN1Set attrValues = attrSignTime.getAttrValues();
                    if (attrValues.size() > 0) {
                        ASN1Encodable attrTime = attrValues.getObjectAt(0);
                        if (attrTime instanceof ASN1UTCTime)
                            signingTime = ((ASN1UTCTime) attrTime).getDate();
                    }
                }
                if (signingTime == null) signingTime = new Date();

                if (certIt.hasNext()) {
                    X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
                    SignerInformationVerifier signerInformationVerifier = new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(certHolder);
                    if (signer.verify(signerInformationVerifier)) {
                        X509Certificate signerCert = certFromHolder(certHolder);
                        // verify certificates path
                        if (verifyCertificate(rootCertificate, caCertificate, signerCert, signingTime)) {
                            CMSProcessable signedContent = signedEnvelope.getSignedContent();
                            contentBytes = (byte[]) signedContent.getContent();
                        }
                    }
                    // only one signer is checked, so exit
                    break;
                }
            }
        } catch (OperatorCreationException | CertificateException | CMSException | ParseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return contentBytes;
    }

    private static boolean verifyCertificate(X509Certificate rootCertificate, X509Certificate caCertificate,
                                             X509Certificate certificate, Date timestamp) {
        try {
            // certificates available to the path validation
            List<Certificate> certs = new ArrayList<Certificate>();
            List<Certificate> certPathList = new ArrayList<>();
            certs.add(rootCertificate);
            certs.add(caCertificate);
            certs.add(certificate);

            CertStore certStoreParameters = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certs), "SC");
            // generate X509
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "SC");

            certPathList.add(certificate);
            certPathList.add(caCertificate);
            // create certificate path
            CertPath certPath = certificateFactory.generateCertPath(certPathList);

            // store trust anchor
            TrustAnchor trustAnchor = new TrustAnchor(rootCertificate, null);
            Set<TrustAnchor> trustAnchorsSet = Collections.singleton(trustAnchor);

            PKIXParameters params = new PKIXParameters(trustAnchorsSet);
            // no revocation check
            params.setRevocationEnabled(false);
            // add the cert store to the parameters
            params.addCertStore(certStoreParameters);
            // set the validation time
            params.setDate(timestamp);

            CertPathValidator validator = CertPathValidator.getInstance("PKIX", "SC");
            validator.validate(certPath, params);
            return true;
        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG, "CertStore", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "CertStore", e);
        } catch (NoSuchProviderException e) {
            Log.e(TAG, "CertStore", e);
        } catch (CertificateException e) {
            Log.e(TAG, "CertificateFactory", e);
        } catch (CertPathValidatorException cpe) {
            Log.e(TAG, "validation failed on certificate number " + cpe.getIndex(), cpe);
        }
        return false;
    }

}
