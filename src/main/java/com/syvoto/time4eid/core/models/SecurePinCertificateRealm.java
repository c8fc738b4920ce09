/*
 * Stores a Realm record that pairs a certificate value string with a ctxNode string. The public
 * getters and setters go through the realmGet$ and realmSet$ methods instead of the fields. When
 * the instance is a Realm-managed proxy, the proxy overrides those accessors to read and write the
 * database rather than these plain fields.
 */
package com.syvoto.time4eid.core.models;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.com_syvoto_time4eid_core_models_SecurePinCertificateRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

@RealmClass
public class SecurePinCertificateRealm extends RealmObject
        implements com_syvoto_time4eid_core_models_SecurePinCertificateRealmRealmProxyInterface {
    private String certValue;
    private String ctxNode;

    /**
     * Only a managed proxy instance injects its Realm object context here; a plain unmanaged
     * instance skips this step.
     */
    public SecurePinCertificateRealm() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getCertValue() {
        return this.realmGet$certValue();
    }

    public String getCtxNode() {
        return this.realmGet$ctxNode();
    }

    public void setCertValue(String certValue) {
        this.realmSet$certValue(certValue);
    }

    public void setCtxNode(String ctxNode) {
        this.realmSet$ctxNode(ctxNode);
    }

    @Override
    public String realmGet$certValue() {
        return certValue;
    }

    @Override
    public String realmGet$ctxNode() {
        return ctxNode;
    }

    @Override
    public void realmSet$certValue(String certValue) {
        this.certValue = certValue;
    }

    @Override
    public void realmSet$ctxNode(String ctxNode) {
        this.ctxNode = ctxNode;
    }
}
