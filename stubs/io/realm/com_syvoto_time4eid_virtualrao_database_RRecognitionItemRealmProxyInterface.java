// In-memory stand-in of the Realm runtime for the JVM: the accessor interface Realm generates for RRecognitionItem.
package io.realm;

import com.syvoto.time4eid.virtualrao.database.RCATemplateQuestion;

public interface com_syvoto_time4eid_virtualrao_database_RRecognitionItemRealmProxyInterface {
    String realmGet$parameterId();
    String realmGet$rejectionDesc();
    int realmGet$status();
    RCATemplateQuestion realmGet$templateDataItem();
    String realmGet$value();
    void realmSet$parameterId(String parameterId);
    void realmSet$rejectionDesc(String rejectionDesc);
    void realmSet$status(int status);
    void realmSet$templateDataItem(RCATemplateQuestion templateDataItem);
    void realmSet$value(String value);
}
