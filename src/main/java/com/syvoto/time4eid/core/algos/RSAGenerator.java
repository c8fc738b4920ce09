/*
 * Encrypts and decrypts short byte strings with RSA and PKCS#1 v1.5 padding. It uses either a
 * 2048-bit key pair held by the instance or, through the static methods, keys passed as
 * hex-encoded DER bytes. Text goes in and out through the platform default charset, while
 * ciphertext and keys travel as hex. generateKeys must succeed before any instance method that
 * uses the pair; until then those methods log and return null. Failures such as a missing
 * algorithm, bad padding or an unparsable key are logged and turned into a null result rather than
 * an exception.
 */
package com.syvoto.time4eid.core.algos;

import android.util.Log;

import com.syvoto.time4eid.core.utils.ByteUtils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAGenerator {

    private static final String TAG = "RSAGenerator";

    private static final String ALGONAME_RSA = "RSA";

    /**
     * With PKCS#1 v1.5 padding a single RSA block carries at most the modulus length minus 11
     * bytes, so a 2048-bit key encrypts up to 245 bytes; longer input makes doFinal throw and the
     * caller gets null.
     */
    private static final String CIPHER_ALGONAME_RSA = "RSA/ECB/PKCS1Padding";

    /**
     * Catches any exception, including a wrong key or corrupted ciphertext, so callers must check
     * for null instead of catching.
     */
    private static byte[] decryptProcedure(byte[] data, PrivateKey privateKey) {
        byte[] enc;

        try {
            Cipher cRSA = Cipher.getInstance(CIPHER_ALGONAME_RSA);
            cRSA.init(Cipher.DECRYPT_MODE, privateKey);
            enc = cRSA.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "Encryption error ", e);
            enc = null;
            e.printStackTrace();
        }

        return enc;
    }

    private static byte[] encryptProcedure(byte[] data, PublicKey pubKey) {
        byte[] enc;

        try {
            Cipher cRSA = Cipher.getInstance(CIPHER_ALGONAME_RSA);
            cRSA.init(Cipher.ENCRYPT_MODE, pubKey);
            enc = cRSA.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "Encryption error ", e);
            enc = null;
            e.printStackTrace();
        }

        return enc;
    }

    /**
     * Parses DER PKCS#8 bytes, the form produced by getPrivateKeyData, and returns null when the
     * factory is missing or the bytes don't form an RSA private key.
     */
    private static PrivateKey newPrivateKeyFromBytes(byte[] kData) {
        KeyFactory kFact;
        try {
            kFact = KeyFactory.getInstance(ALGONAME_RSA);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "key restore ", e);
            return null;
        }


        KeySpec keySpec = new PKCS8EncodedKeySpec(kData);

        PrivateKey retKey;

        try {
            retKey = kFact.generatePrivate(keySpec);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "key encoding error", e);
            retKey = null;
        }

        return retKey;
    }

    /**
     * Counterpart for public keys: expects DER X.509 SubjectPublicKeyInfo bytes, as
     * getPublicKeyData yields, and returns null on failure.
     */
    private static PublicKey newPublicKeyFromBytes(byte[] kData) {
        KeyFactory kFact;
        try {
            kFact = KeyFactory.getInstance(ALGONAME_RSA);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "key restore ", e);
            return null;
        }

        KeySpec keySpec = new X509EncodedKeySpec(kData);

        PublicKey retKey;

        try {
            retKey = kFact.generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "key encoding error", e);
            retKey = null;
        }

        return retKey;
    }

    /**
     * Null until generateKeys succeeds; each successful call replaces the pair, so ciphertext made
     * under the earlier public key no longer decrypts here.
     */
    private KeyPair keyPair;

    /**
     * Hex ciphertext is turned into bytes, decrypted with the held private key and read back with
     * the default charset, so the sender must encode with the same charset.
     */
    public String decrypt(String strIn) {

        // NOTE: encoding is assumed to be the default one ut platform
        byte[] dData = decrypt(ByteUtils.hexToBytes(strIn));

        String strOut = dData == null ? null : new String(dData);

        return strOut;
    }

    public String encrypt(String strIn) {

        // NOTE: encoding is assumed to be the default one ut platform
        byte[] data = strIn.getBytes();

        String strRet = ByteUtils.byteToHex(encrypt(data), false);

        return strRet;
    }

    public boolean generateKeys() {
        KeyPairGenerator kpg;

        try {
            kpg = KeyPairGenerator.getInstance(ALGONAME_RSA);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "key generation ", e);
            return false;
        }

        // A 2048-bit modulus makes every ciphertext 256 bytes, which is 512 hex characters from
        // the string methods.
        kpg.initialize(2048);

        keyPair = kpg.genKeyPair();

        return true;
    }

    public PrivateKey getPrivateKey() {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return keyPair.getPrivate();
    }

    public byte[] getPrivateKeyData() {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        // RSA private keys encode as PKCS#8 and public keys as X.509, matching what the static
        // decrypt and encrypt expect once hex-encoded.
        return keyPair.getPrivate().getEncoded();
    }

    public PublicKey getPublicKey() {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return keyPair.getPublic();
    }

    public byte[] getPublicKeyData() {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return keyPair.getPublic().getEncoded();
    }

    ///////////////////////////////////////////////////////////////////////
    // DECRYPTION ...
    ///////////////////////////////////////////////////////////////////////
    public byte[] decrypt(byte[] data) {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return decryptProcedure(data, keyPair.getPrivate());
    }

    ///////////////////////////////////////////////////////////////////////
    // ENCRYPTION ...
    ///////////////////////////////////////////////////////////////////////
    public byte[] encrypt(byte[] dataIn) {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return encryptProcedure(dataIn, keyPair.getPublic());
    }


    ///////////////////////////////////////////////////////////////////////
    // STATIC SERVICES ...
    ///////////////////////////////////////////////////////////////////////
    public static String decrypt(String strIn, String privKey) {

        // The private key arrives as hex of PKCS#8 bytes; a key that fails to parse ends the call
        // with null before any decryption.
        PrivateKey prvK = newPrivateKeyFromBytes(ByteUtils.hexToBytes(privKey));

        if (prvK == null) {
            return null;
        }

        // NOTE: encoding is assumed to be the default one ut platform
        byte[] dData = decryptProcedure(ByteUtils.hexToBytes(strIn), prvK);

        String strOut = dData == null ? null : new String(dData);

        return strOut;
    }

    public static String encrypt(String strIn, String pubKey) {
        // Mirrors the static decrypt with an X.509 public key, so a string encrypted here decrypts
        // with the hex of the matching private key.
        PublicKey pubK = newPublicKeyFromBytes(ByteUtils.hexToBytes(pubKey));

        if (pubK == null) {
            return null;
        }

        // NOTE: encoding is assumed to be the default one ut platform
        byte[] data = strIn.getBytes();

        String strRet = ByteUtils.byteToHex(encryptProcedure(data, pubK), false);

        return strRet;
    }
}
