/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android keystore under a
 * caller-chosen alias. createNewKeys must have run for an alias before encryptString or
 * decryptString can use it, since both read that alias's private key entry. encryptString uses the
 * public key from the entry's certificate and returns Base64 text, which decryptString decodes and
 * reverses with the private key. Each method loads the keystore afresh through getKeyStore, and
 * most failures are logged and turned into a null result instead of being thrown.
 */
package com.syvoto.time4eid.core.utils;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Util methods for keys and encryption backed by the AndroidKeyStore
 */
public class KeyStoreUtils {

    private static final String CIPHER_PROVIDER = "AndroidOpenSSL";
    /**
     * The transformation's padding must match the PKCS#1 encryption padding the key is generated
     * with in createNewKeys, or the keystore refuses to use the key; both directions use this same
     * transformation and provider.
     */
    private static final String CIPHER_TYPE = "RSA/ECB/PKCS1Padding";

    private final static String TAG = KeyStoreUtils.class.getName();

    /**
     * Creates the RSA key pair that encryptString and decryptString use under the alias, only
     * when the alias is absent; an existing entry is kept. authExpire makes use of the private key
     * require user authentication. Errors are logged and swallowed. Below API 23 nothing is
     * created.
     */
    public static void createNewKeys(String keyAlias, boolean authExpire) {
        // KeyGenParameterSpec exists only from API 23, so older devices get just a warning, and
        // later encrypt or decrypt calls on the alias find no entry and return null.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore = getKeyStore();
                // Create new key if needed
                if (!keyStore.containsAlias(keyAlias)) {
                    // PKCS#1 padding, as CIPHER_TYPE; it is randomized, so each encryption differs.
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
                    KeyGenParameterSpec keySpec = builder.setKeySize(2048)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setRandomizedEncryptionRequired(true)
                            .setUserAuthenticationRequired(authExpire)
                            .build();

                    // Generating through the AndroidKeyStore provider stores the pair under
                    // keyAlias itself, so the returned KeyPair is not kept; later calls look it up
                    // by alias.
                    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    keyGen.initialize(keySpec);
                    keyGen.generateKeyPair();
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }else{
            Log.w(TAG,"AndroidKeyStore not available");
        }
    }

    public static String decryptString(String KEY_NAME, String encryptedString) {
        String decryptedString = null;
        try {
            if(T4Utils.isBlank(encryptedString)) {
                Log.w(TAG, "String to be decrypted is null");
                return null;
            }
            KeyStore keyStore = getKeyStore();

            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_NAME, null);
            RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();

            Cipher cipher = Cipher.getInstance(CIPHER_TYPE, CIPHER_PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Expects the Base64 text that encryptString produces; the same DEFAULT flags are used
            // on both sides.
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedString, Base64.DEFAULT)), cipher);

            // The plaintext length is not known in advance, so bytes are read one at a time until
            // read() returns -1; each value from 0 to 255 is cast back to a signed byte.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) values.add((byte)nextByte);
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            // Decoding as UTF-8 mirrors encryptString's getBytes("UTF-8"), so the round trip
            // restores the original text.
            decryptedString = new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
        return decryptedString;
    }

    public static void deleteKey(String KEY_NAME) {
        try {
            KeyStore keyStore = getKeyStore();
            keyStore.deleteEntry(KEY_NAME);
        } catch (KeyStoreException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public static String encryptString(String KEY_NAME,String initialText) {
        try {
            /* ENCRYPT initialText with RSA Public key */
            if(T4Utils.isBlank(initialText)) {
                Log.w(TAG, "String to be encrypted is null");
                return null;
            }

            KeyStore keyStore = getKeyStore();
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_NAME, null);
            // Encryption needs only the public half, read from the certificate stored with the
            // entry.
            RSAPublicKey publicKey = (RSAPublicKey)privateKeyEntry.getCertificate().getPublicKey();

            Cipher inputCipher = Cipher.getInstance(CIPHER_TYPE, CIPHER_PROVIDER);
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, inputCipher);
            cipherOutputStream.write(initialText.getBytes("UTF-8"));
            // close() runs the cipher's final step and flushes it into outputStream; reading
            // toByteArray before closing would give incomplete ciphertext.
            cipherOutputStream.close();

            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    private static KeyStore getKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The keystore must be loaded before any alias lookup; if this fails, null is returned
            // and callers then fail inside their own try blocks.
            keyStore.load(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(),e);
        }
        return keyStore;
    }

}
