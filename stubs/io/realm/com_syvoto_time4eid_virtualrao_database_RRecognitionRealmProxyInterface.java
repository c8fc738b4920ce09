// In-memory stand-in of the Realm runtime for the JVM: the accessor interface Realm generates for RRecognition.
package io.realm;

import com.syvoto.time4eid.virtualrao.database.RCAInfo;
import com.syvoto.time4eid.virtualrao.database.RCATemplate;
import com.syvoto.time4eid.virtualrao.database.RRecognitionItem;
import java.util.Date;

public interface com_syvoto_time4eid_virtualrao_database_RRecognitionRealmProxyInterface {
    RCAInfo realmGet$ca();
    RCATemplate realmGet$caTemplate();
    boolean realmGet$privacyAgreement();
    int realmGet$productType();
    String realmGet$recognitionId();
    RealmList<RRecognitionItem> realmGet$recognitionItems();
    String realmGet$recognitionLanguage();
    int realmGet$recognitionMode();
    Date realmGet$showDate();
    Date realmGet$startDate();
    int realmGet$status();
    String realmGet$ticket();
    Date realmGet$updateDate();
    String realmGet$user();
    String realmGet$userEmail();
    String realmGet$userName();
    String realmGet$userSurname();
    void realmSet$ca(RCAInfo ca);
    void realmSet$caTemplate(RCATemplate caTemplate);
    void realmSet$privacyAgreement(boolean privacyAgreement);
    void realmSet$productType(int productType);
    void realmSet$recognitionId(String recognitionId);
    void realmSet$recognitionItems(RealmList<RRecognitionItem> recognitionItems);
    void realmSet$recognitionLanguage(String recognitionLanguage);
    void realmSet$recognitionMode(int recognitionMode);
    void realmSet$showDate(Date showDate);
    void realmSet$startDate(Date startDate);
    void realmSet$status(int status);
    void realmSet$ticket(String ticket);
    void realmSet$updateDate(Date updateDate);
    void realmSet$user(String user);
    void realmSet$userEmail(String userEmail);
    void realmSet$userName(String userName);
    void realmSet$userSurname(String userSurname);
}
