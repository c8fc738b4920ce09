/*
 * Holds a user's enrollment progress in public mutable fields and persists it as REnrollInfo rows
 * in Realm, keyed by username. getCurrent copies a stored row into a detached object, save
 * replaces the row for the same username inside one transaction, and completed deletes every
 * stored enrollment. Each method takes a Realm from T4ID and releases it before returning.
 */
package com.syvoto.time4eid.sdk.v2.models;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.database.REnrollInfo;

import io.realm.Realm;
import io.realm.RealmResults;

public class T4EnrollInfo {
    private static final String TAG = T4EnrollInfo.class.getName();

    public String username;
    public boolean tokenApproved;
    public boolean credentialApproved;
    public String operation;
    public String tokenService;
    public String registrationId;
    public String secureCode;
    public String uniqueTokenId;
    public String verificationCode;
    public String transactionId;
    public boolean tokenAlreadyInitialized;
    public int step;
    public int authMode;
    public String session;
    public String qrCodeUri;

    public T4EnrollInfo() {
        username = null;
        tokenApproved = false;
        credentialApproved = false;
        operation = null;
        tokenService = null;
        registrationId = null;
        secureCode = null;
        uniqueTokenId = null;
        verificationCode = null;
        transactionId = null;
        secureCode = null;
        tokenAlreadyInitialized = false;
        step = 0;
        authMode = 0;
        session = null;
        qrCodeUri = null;
    }

    /**
     * Copies every field out of the Realm object so the result stays usable after getCurrent
     * releases the Realm.
     */
    private T4EnrollInfo(REnrollInfo info) {
        this.username = info.getUsername();
        this.tokenApproved = info.isTokenApproved();
        this.credentialApproved = info.isCredentialApproved();
        this.operation = info.getOperation();
        this.tokenService = info.getTokenService();
        this.registrationId = info.getRegistrationId();
        this.secureCode = info.getSecureCode();
        this.uniqueTokenId = info.getUniqueTokenId();
        this.verificationCode = info.getVerificationCode();
        this.transactionId = info.getTransactionId();
        this.secureCode = info.getSecureCode();
        this.tokenAlreadyInitialized = info.isTokenAlreadyInitialized();
        this.step = info.getStep();
        this.authMode = info.getAuthMode();
        this.session = info.getSession();
        this.qrCodeUri = info.getQrCodeUri();
    }

    /**
     * With a null username the first stored row of any user is returned; null when nothing
     * matches.
     */
    public static T4EnrollInfo getCurrent(String username) {
        Realm realm = T4ID.getRealm();
        REnrollInfo info = null;
        if(username != null) {
            info = realm.where(REnrollInfo.class).equalTo("username", username).findFirst();
        }else {
            info = realm.where(REnrollInfo.class).findFirst();
        }

        T4EnrollInfo ret = null;
        if(info != null) {
            ret = new T4EnrollInfo(info);
        }

        T4ID.releaseRealm(realm);
        return ret;
    }

    /**
     * When no user is logged in, the null username makes this return the first enrollment of any
     * user.
     */
    public static T4EnrollInfo getCurrent() {
        return getCurrent(T4Config.getLoggedUser());
    }

    /**
     * Deletes enrollments of all users, not only the logged one.
     */
    public static void completed() {
        Realm realm = T4ID.getRealm();
        RealmResults<REnrollInfo> enrollList = realm.where(REnrollInfo.class).findAll();

        realm.beginTransaction();
        enrollList.deleteAllFromRealm();
        realm.commitTransaction();
        T4ID.releaseRealm(realm);
    }

    /**
     * Delete and recreate happen in one transaction; the old row must go first because creating an
     * object with an existing primary key makes Realm throw.
     */
    public void save() {
        Realm realm = T4ID.getRealm();

        realm.beginTransaction();
        RealmResults<REnrollInfo> enrollList = realm.where(REnrollInfo.class).equalTo("username", username).findAll();
        if(enrollList != null && enrollList.size() > 0)
            enrollList.deleteAllFromRealm();

        // The username is passed as the primary key value, so a null username is stored as a row
        // with a null key.
        REnrollInfo info = realm.createObject(REnrollInfo.class, username);
        info.setOperation(operation);
        info.setTokenApproved(tokenApproved);
        info.setCredentialApproved(credentialApproved);
        info.setTokenService(tokenService);
        info.setRegistrationId(registrationId);
        info.setUniqueTokenId(uniqueTokenId);
        info.setVerificationCode(verificationCode);
        info.setTransactionId(transactionId);
        info.setSecureCode(secureCode);
        info.setTokenAlreadyInitialized(tokenAlreadyInitialized);
        info.setStep(step);
        info.setAuthMode(authMode);
        info.setSession(session);
        info.setQrCodeUri(qrCodeUri);

        realm.commitTransaction();
        T4ID.releaseRealm(realm);
    }
}
