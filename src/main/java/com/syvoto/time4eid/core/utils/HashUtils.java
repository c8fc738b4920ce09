package com.syvoto.time4eid.core.utils;

import android.util.Log;

import com.syvoto.time4eid.core.exceptions.OtpGenerationException;
import com.syvoto.time4eid.core.models.OtpSeed;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/***
 * Class implementing some crypto operation to be applied and executed on hash
 *
 */
public class HashUtils {

    private static final String TAG = HashUtils.class.getName();

    /**
     * Compute a HMAC-SHA256 given an hex-encoded key
     * @param hexkey The key in hex char
     * @param ct The value to compute the HMAC-SHA operation
     * @return The hex-encoded HMAC-SHA256
     */
    public static String hashHMAC_SHA256(String hexkey, String ct) {
        // Stays null when HmacSHA256 is unavailable, so callers must handle a null result. An
        // unusable key is rethrown as OtpGenerationException instead.
        String value = null;

        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
            // The key arrives hex-encoded, and the HMAC is keyed with the decoded bytes, not the
            // hex text.
            byte[] key = ByteUtils.hexToBytes(hexkey);
            mac.init(new SecretKeySpec(key,"RAW"));
            // The message bytes use the platform default charset, which is UTF-8 on Android. A
            // different charset would change the HMAC of any non-ASCII input.
            byte[] arrHMAC = mac.doFinal(ct.getBytes());
            if (arrHMAC != null){
                value = ByteUtils.byteToHex(arrHMAC,false);
            }else{
                Log.e(TAG, "HMAC algo error");
            }
        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, "HMAC-SHA256 not available",ex);
        } catch (InvalidKeyException ex) {
            throw new OtpGenerationException(ex);
        }
        return value;
    }

    /**
     * Compute a SHA1 over a provided string
     * @param cleartext The string to be hashed
     * @return The SHA1 of the provided string
     * @throws NoSuchAlgorithmException
     */
    public static byte[] hashSHA1(String cleartext) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-1");
        // The same default-charset rule applies to every String-based digest in this class.
        digester.update(cleartext.getBytes());
        // A SHA-1 digest is always 20 bytes.
        return digester.digest();
    }

    /**
     * Compute a SHA1-hex over a provided string
     * @param cleartext The string to be hashed
     * @return The SHA1-hex of the provided string
     * @throws NoSuchAlgorithmException
     */
    public static String hashSHA1AsString(String cleartext) throws NoSuchAlgorithmException {
        return ByteUtils.byteToHex(hashSHA1(cleartext), false);
    }

    /**
     * Compute a SHA256 over a provided string
     * @param cleartext The string to be hashed
     * @return The SHA256 of the provided string
     * @throws NoSuchAlgorithmException
     */
    public static byte[] hashSHA256(String cleartext) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        digester.update(cleartext.getBytes());
        // A SHA-256 digest is always 32 bytes.
        return digester.digest();
    }

    /**
     * Compute a SHA256-hex over a provided string
     * @param cleartext The string to be hashed
     * @return The SHA256-hex of the provided string
     * @throws NoSuchAlgorithmException
     */
    public static String hashSHA256AsString(String cleartext) throws NoSuchAlgorithmException{
        return ByteUtils.byteToHex(hashSHA256(cleartext), false);
    }

    /**
     * Compute a SHA512 over a provided string
     * @param cleartext The string to be hashed
     * @return The SHA512 of the provided string
     * @throws NoSuchAlgorithmException
     */
    public static byte[] hashSHA512(String cleartext) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-512");
        digester.update(cleartext.getBytes());
        // A SHA-512 digest is always 64 bytes.
        return digester.digest();
    }

    /**
     * Compute a SHA512-hex over a provided string
     * @param cleartext The string to be hashed
     * @return The SHA512-hex of the provided string
     * @throws NoSuchAlgorithmException
     */
    public static String hashSHA512AsString(String cleartext) throws NoSuchAlgorithmException {
        return ByteUtils.byteToHex(hashSHA512(cleartext), false);
    }

    /**
     * Compute a SHA-256 hash given an array of byte.
     * @param input The array of byte to be hashed
     * @return The SHA-256 in hex formatted string
     * @throws NoSuchAlgorithmException
     */
    public static String hashSHA256(byte[] input) throws NoSuchAlgorithmException {
        // Unlike hashSHA256(String), which returns raw bytes, this byte[] overload returns the hex
        // string.
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        digester.update(input);
        return ByteUtils.byteToHex(digester.digest(), false);
    }

    /**
     * Compute a HMAC-SHA256 given strongly typed OtpSeed object
     * @param otpseed The otpseed object
     * @param ct The value to compute the HMAC-SHA operation
     * @return The hex-encoded HMAC-SHA256
     */
    public static String hashHMAC_SHA256(OtpSeed otpseed, String ct){
        // The seed is passed on as the hex key, so it must be hex-encoded.
        return hashHMAC_SHA256(otpseed.getSeed(), ct);
    }

}
