/*
 * Generates and holds a 2048-bit RSA key pair per instance and encrypts or decrypts with
 * RSA/ECB/PKCS1Padding. Static variants instead rebuild a key on each call from hex-encoded X.509
 * public-key bytes or PKCS#8 private-key bytes. Instance methods need generateKeys to succeed
 * first; until then they log and return null. Text is converted with the platform default charset,
 * and ciphertext travels as hex through T4ByteUtils. Failures come back as null returns, not
 * exceptions.
 */
package com.syvoto.time4eid.sdk.v2.utils;

import android.util.Log;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class T4RSAGenerationUtils {

    private static final String TAG = "RSAGenerator";

    /**
     * Used for both KeyPairGenerator and KeyFactory, so keys rebuilt from bytes are the same type
     * that generateKeys produces.
     */
    private static final String ALGONAME_RSA = "RSA";
    /**
     * PKCS#1 v1.5 padding limits plaintext to the key size minus 11 bytes. With the 2048-bit keys
     * from generateKeys that is 256 - 11 = 245 bytes, and every ciphertext is exactly 256 bytes.
     */
    private static final String CIPHER_ALGONAME_RSA = "RSA/ECB/PKCS1Padding";

    /**
     * Null until generateKeys succeeds, and each instance accessor checks it first.
     */
    private KeyPair keyPair;

    /**
     * Any failure, such as a wrong key, bad padding or a wrong input length, is caught, logged and
     * returned as null, so callers must check for null.
     */
    private static byte[] decryptProcedure(byte[] byteDataToDecrypt, PrivateKey privateKey) {

        try {
            Cipher decryCipher = Cipher.getInstance(CIPHER_ALGONAME_RSA);
            decryCipher.init(Cipher.DECRYPT_MODE, privateKey);

            return decryCipher.doFinal(byteDataToDecrypt);
        } catch (Exception e) {
            Log.e(TAG, "Encryption error ", e);
            return null;
        }
    }

    /**
     * Uses the same null-on-failure rule as decryptProcedure. Input longer than the padding allows
     * fails here; it is not split into blocks.
     */
    private static byte[] encryptProcedure(byte[] byteDataToEncrypt, PublicKey publicKey) {

        try {
            Cipher encryCipher = Cipher.getInstance(CIPHER_ALGONAME_RSA);
            encryCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return encryCipher.doFinal(byteDataToEncrypt);
        } catch (Exception e) {
            Log.e(TAG, "Encryption error ", e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Expects DER PKCS#8 bytes, the form PrivateKey.getEncoded returns for RSA keys. A missing RSA
     * provider and malformed bytes both give null.
     */
    private static PrivateKey newPrivateKeyFromBytes(byte[] keyData) {

        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyData);
            KeyFactory factory = KeyFactory.getInstance(ALGONAME_RSA);

            return factory.generatePrivate(spec);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "key restore ", e);
            return null;
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "key encoding error", e);
            return null;
        }
    }

    /**
     * Expects DER X.509 SubjectPublicKeyInfo bytes, the form getPublicKeyData returns.
     */
    private static PublicKey newPublicKeyFromBytes(byte[] keyData) {

        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyData);
            KeyFactory factory = KeyFactory.getInstance(ALGONAME_RSA);

            return factory.generatePublic(spec);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "key encoding error", e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "key restore ", e);
            return null;
        }
    }

    /**
     * Takes hex in and returns text. A null from the byte-level decrypt, caused by no keys yet or
     * a failed decryption, comes back as null.
     */
    public String decrypt(String encryptedData) {

        byte[] decrypted = decrypt(T4ByteUtils.hexToBytes(encryptedData));

        if (decrypted == null)
            return null;

        return new String(decrypted);
    }

    /**
     * Both sides must use the same default charset for the text to round-trip.
     */
    public String encrypt(String data) {

        byte[] encrypted = encrypt(data.getBytes());

        return T4ByteUtils.byteToHex(encrypted, false);
    }

    /**
     * Replaces any earlier pair, so data encrypted under the old public key can no longer be
     * decrypted by this instance.
     */
    public boolean generateKeys() {

        KeyPairGenerator keyPairGenerator = null;

        try {
            keyPairGenerator = KeyPairGenerator.getInstance(ALGONAME_RSA);
            keyPairGenerator.initialize(2048);
            keyPair = keyPairGenerator.genKeyPair();
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "key generation ", e);
        }

        return false;
    }

    public PrivateKey getPrivateKey() {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return keyPair.getPrivate();
    }

    /**
     * Returns PKCS#8 DER bytes, the format the static decrypt expects once hex-encoded.
     */
    public byte[] getPrivateKeyData() {

         if (keyPair == null) {
             Log.e(TAG, "RSAGenerator: object not initialized");
             return null;
         }

        return keyPair.getPrivate().getEncoded();
    }

    public PublicKey getPublicKey() {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return keyPair.getPublic();
    }

    /**
     * Returns X.509 DER bytes, the format the static encrypt expects once hex-encoded.
     */
    public byte[] getPublicKeyData() {

        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return keyPair.getPublic().getEncoded();
    }

    public byte[] decrypt(byte[] dataToDecrypt) {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        return decryptProcedure(dataToDecrypt, keyPair.getPrivate());
    }

    public byte[] encrypt(byte[] dataToEncrypt) {
        if (keyPair == null) {
            Log.e(TAG, "RSAGenerator: object not initialized");
            return null;
        }

        // Encrypts to this instance's own public key, so only this instance, or its exported
        // private key, can reverse the result.
        return encryptProcedure(dataToEncrypt, keyPair.getPublic());
    }

    /**
     * Does not use or change any instance key pair. It returns null when the hex private key does
     * not parse or when decryption fails.
     */
    public static String decrypt(String encryptedData, String privateKeyRaw) {

        PrivateKey privateKey = newPrivateKeyFromBytes(T4ByteUtils.hexToBytes(privateKeyRaw));

        if (privateKey == null)
            return null;

        byte[] decrypted = decryptProcedure(T4ByteUtils.hexToBytes(encryptedData), privateKey);

        if (decrypted == null)
            return null;

        return new String(decrypted);
    }

    /**
     * Needs no generated keys. It parses the hex public key on each call and returns null if the
     * key does not parse.
     */
    public static String encrypt(String data, String publicKeyRaw) {

        PublicKey publicKey = newPublicKeyFromBytes(T4ByteUtils.hexToBytes(publicKeyRaw));

        if (publicKey == null)
            return null;

        byte[] encrypted = encryptProcedure(data.getBytes(), publicKey);

        return T4ByteUtils.byteToHex(encrypted, false);
    }
}
