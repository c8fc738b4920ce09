package com.syvoto.time4eid.sdk.v2.models;

import android.util.Base64;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.database.RSecurePinCertificate;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseWithObjectCallback;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SecurePin Certificate model.
 * Used to manage the SecurePin Certificate and generate the request used to setup or verify
 * the user PIN.
 * The Secure Pin Certificate is stored into the DB.
 * If it is not stored yet, a Time4eID call is done to get the certificate, which is then
 * saved into the DB.
 */

public class T4SecurePinCertificate {

    // Log id
    private static final String TAG = "T4SecurePinCertificate";

    /**
     * @private
     * Build the secure pin request using the certificate.
     * @param pinOtpCertificate the certificate
     * @param otp the optional otp to sent for sign with the user PIN
     * @param pin the user pin
     * @param t4ResponseCallback the response callback
     */
    private static void completeWithSecurePinCertificate(byte[] pinOtpCertificate, String otp, String pin, final T4ResponseWithObjectCallback t4ResponseCallback) {
        JSONObject requestParams = new JSONObject();

        // encryptionKey is encrypted with the certificate, and encryptPinAndOtp receives both the
        // plain and the encrypted key.
        byte[] encryptionKey = T4CryptoUtils.getSecurePinEncryptionKey();
        byte[] encryptedEncryptionKey = T4CryptoUtils.encryptEncryptionKey(pinOtpCertificate, encryptionKey);

        requestParams = T4CryptoUtils.encryptPinAndOtp(requestParams, pin, otp, encryptionKey, encryptedEncryptionKey);
        // A null result means the request could not be built, and is reported as -103 with no
        // object.
        if (null == requestParams) {
            t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
            return;
        }
        // On success the callback's object is the JSONObject of request parameters, not the
        // certificate.
        t4ResponseCallback.onResponseReceived(new T4Response(), requestParams);
     }

    /**
     * Get the secure pin certificate saved into the DB
     * @param ctxNode the certificate ctxNode value
     * @return the certificate if present in the db or null
     */
    public static String find(String ctxNode) {
        Realm realm = T4ID.getRealm();
        String value;
        RSecurePinCertificate rSecurePinCertificate = findInternal(ctxNode, realm);
        if (null != rSecurePinCertificate) {
            value = rSecurePinCertificate.getCertValue();
        } else {
            value = null;
        }
        T4ID.releaseRealm(realm);
        return value;
    }

    /**
     * Find all secure pin certificates.
     * @return a map of all SecurePin certificates by ctxNode.
     */
    public static HashMap<String, String> findAll() {
        // Always returns a map, empty when nothing is stored. A later entry with a duplicate
        // ctxNode overwrites an earlier one.
        HashMap<String, String> certificates = new HashMap<>();
        Realm realm = T4ID.getRealm();
        RealmResults<RSecurePinCertificate> rSecurePinCertificates = findAllInternal(realm);
        if(!rSecurePinCertificates.isEmpty()) {
            for (RSecurePinCertificate rSecurePinCertificate : rSecurePinCertificates) {
                certificates.put(rSecurePinCertificate.getCtxNode(), rSecurePinCertificate.getCertValue());
            }
        }
        T4ID.releaseRealm(realm);
        return certificates;
    }

    /**
     * @private
     * Private method used to find all secure pin certificate.
     * @param realm the realm instance
     * @return a list of all SecurePin certificates.
     */
    private static RealmResults<RSecurePinCertificate> findAllInternal(Realm realm) {
        return realm.where(RSecurePinCertificate.class).findAll();
    }


    /**
     * @private
     * Private method used to find a secure pin certificate with the specified ctxNode.
     * @param ctxNode the ctxNode of Secure Pin
     * @param realm the realm instance
     * @return the Secure Pin Certificate or null if it does not exist
     */
    private static RSecurePinCertificate findInternal(String ctxNode, Realm realm) {
        return realm.where(RSecurePinCertificate.class).equalTo("ctxNode", ctxNode).findFirst();
    }

    /**
     * @private
     * Request the secure pin certificate from Time4eID and save it into the DB.
     * @param ctxNode the node
     * @param t4ResponseCallback the Api call response handler
     */
    private static void getSecurePinCertificate(final String ctxNode, final T4ResponseWithObjectCallback t4ResponseCallback) {
        try {
            // A null parameter object is reported as -103 before any network call is made.
            JSONObject requestParams = T4Command.paramsWithSession(false);
            if(null == requestParams){
                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }

            // insert the ctxNode of the certificate requested
            requestParams.put("ctxNode", ctxNode);
            T4Command.callApiForJsonResponseAsync(T4Command.T4ID_ENDPOINT, "getSecurePinCertificate", requestParams, new String[]{}, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(final T4Response response) {

                    try {
                        if (response.hasError()) {
                            t4ResponseCallback.onResponseReceived(response, null );
                            return;
                        }
                        // An empty or blank body is treated as a missing certificate and reported
                        // as -103.
                        if (!T4Utils.isNotBlank(response.getResponse())) {

                            t4ResponseCallback.onResponseReceived(new T4Response(-103, "Missing 'securePinCertificate'" ), null );
                            return;
                        }
                        final JSONObject jsonResponse = new JSONObject(response.getResponse());
                        // A missing or JSON-null field is treated as a missing certificate and
                        // reported as -103.
                        if (!jsonResponse.isNull("securePinCertificate")) {
                            // Null here means the certificate could not be parsed. It is reported
                            // as -51 and nothing is stored.
                            final byte[] securePinCertificate = T4CryptoUtils.getCertificateWithCorrectFormat(jsonResponse.getString("securePinCertificate"), false);
                            if (null != securePinCertificate) {
                                Realm realm = T4ID.getRealm();
                                // The callback fires only after the async write commits, and it
                                // receives the raw bytes. The DB copy is Base64 without line
                                // breaks, matching the decode in storeWithSecurePinCertificate. A
                                // failed write is reported as 768.
                                realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        insertOrUpdate(ctxNode, Base64.encodeToString(securePinCertificate, Base64.NO_WRAP), realm);
                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        T4ID.releaseRealm(realm);
                                        t4ResponseCallback.onResponseReceived(response, securePinCertificate );
                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        T4ID.releaseRealm(realm);
                                        t4ResponseCallback.onResponseReceived(new T4Response(768, "Error saving securePin certificate to DB: " + error.getLocalizedMessage()), null );

                                    }
                                });
                            } else {
                                Log.e(TAG, "Error malformed certificate");
                                t4ResponseCallback.onResponseReceived(new T4Response(-51, "Error malformed certificate"), null );
                            }
                        } else {
                            Log.e(TAG, "No SecurePin Certificate");
                            t4ResponseCallback.onResponseReceived(new T4Response(-103, "Missing 'securePinCertificate'" ), null);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage(), e);
                        // JSON errors, both in building the request and in reading the response,
                        // are reported as -43.
                        t4ResponseCallback.onResponseReceived(new T4Response(-43, e.getMessage()), null );
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            t4ResponseCallback.onResponseReceived(new T4Response(-43, e.getMessage()), null);
        }
    }

    /**
     * Store a secure pin certificate in the db.
     * This method MUST be called into a realm transaction.
     * @param ctxNode the certificate ctxNode value
     * @param value the certificate
     * @param realm the realm instance
     * @return true if the transaction is executed correctly, false otherwise.
     */
    public static boolean insertOrUpdate(String ctxNode, String value, Realm realm) {
        // Returns false and writes nothing when called outside a transaction, instead of letting
        // Realm throw.
        if (!realm.isInTransaction()) {
            return false;
        }
        // Keeps one record per ctxNode: an existing entry only has its value replaced.
        RSecurePinCertificate rSecurePinCertificate = findInternal(ctxNode, realm);
        if (null == rSecurePinCertificate) {
            // insert
            rSecurePinCertificate = realm.createObject(RSecurePinCertificate.class);
            rSecurePinCertificate.setCtxNode(ctxNode);
            rSecurePinCertificate.setCertValue(value);
        } else {
            // update
            rSecurePinCertificate.setCertValue(value);
        }
        return true;
    }

    /**
     * Used to store the secure pin certificate. If it is not in the DB, get the certificate
     * through a call to Time4eID to be able to encrypt the PIN and OTP.
     * @param ctxNode the certificate ctxNode value
     * @param otp the otp to store
     * @param pin the user pin sent to sign the request
     * @param t4ResponseCallback the Api call response handler
     */
    public static void storeWithSecurePinCertificate(final String ctxNode, String otp, String pin, final T4ResponseWithObjectCallback t4ResponseCallback) {

        // These are final copies so the anonymous callback below can capture them.
        final String otpValue = otp;
        final String pinValue = pin;

        // The stored certificate is used when present. A missing or blank value triggers a server
        // fetch, which also stores the result.
        String storedCertificate = find(ctxNode);
        if (T4Utils.isNotBlank(storedCertificate)) {
            completeWithSecurePinCertificate(Base64.decode(storedCertificate, Base64.NO_WRAP), otpValue, pinValue, t4ResponseCallback);
            return;
        }
        getSecurePinCertificate(ctxNode, new T4ResponseWithObjectCallback() {
            @Override
            public void onResponseReceived(T4Response response, Object response2) {
                if (response.hasError()) {
                    t4ResponseCallback.onResponseReceived(response, null);
                } else {
                    // On success the object from getSecurePinCertificate is the certificate as a
                    // byte array.
                    completeWithSecurePinCertificate((byte[]) response2, otpValue, pinValue, t4ResponseCallback);
                }
            }
        });
    }

}
