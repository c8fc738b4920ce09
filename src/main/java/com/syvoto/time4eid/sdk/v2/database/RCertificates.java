/*
 * Realm model that stores one certificate as raw encoded bytes under a string id; certificateId is
 * the primary key, so each id has at most one row.
 */
package com.syvoto.time4eid.sdk.v2.database;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RCertificates extends RealmObject {

    @PrimaryKey
    private String certificateId;

    /**
     * Nullable binary field; this class fixes no certificate encoding format.
     */
    private byte[] encoded;

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public void setEncoded(byte[] encoded) {
        this.encoded = encoded;
    }

}
