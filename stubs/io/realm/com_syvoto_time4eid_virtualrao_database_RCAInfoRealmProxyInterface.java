// In-memory stand-in of the Realm runtime for the JVM: the accessor interface Realm generates for RCAInfo.
package io.realm;

public interface com_syvoto_time4eid_virtualrao_database_RCAInfoRealmProxyInterface {
    String realmGet$desc();
    byte[] realmGet$icon();
    String realmGet$officeLabel();
    String realmGet$officeName();
    String realmGet$providerLabel();
    String realmGet$providerName();
    RealmList realmGet$templates();
    void realmSet$desc(String desc);
    void realmSet$icon(byte[] icon);
    void realmSet$officeLabel(String officeLabel);
    void realmSet$officeName(String officeName);
    void realmSet$providerLabel(String providerLabel);
    void realmSet$providerName(String providerName);
    void realmSet$templates(RealmList templates);
}
