// In-memory stand-in of the Realm runtime for the JVM: the accessor interface Realm generates for RCATemplate.
package io.realm;

public interface com_syvoto_time4eid_virtualrao_database_RCATemplateRealmProxyInterface {
    String realmGet$language();
    RealmList realmGet$questions();
    int realmGet$sections();
    String realmGet$templateId();
    String realmGet$version();
    void realmSet$language(String language);
    void realmSet$questions(RealmList questions);
    void realmSet$sections(int sections);
    void realmSet$templateId(String templateId);
    void realmSet$version(String version);
}
