// In-memory stand-in of the Realm runtime for the JVM: the accessor interface Realm generates for SecurePinCertificateRealm.
package io.realm;

public interface com_syvoto_time4eid_core_models_SecurePinCertificateRealmRealmProxyInterface {
    String realmGet$certValue();
    String realmGet$ctxNode();
    void realmSet$certValue(String certValue);
    void realmSet$ctxNode(String ctxNode);
}
