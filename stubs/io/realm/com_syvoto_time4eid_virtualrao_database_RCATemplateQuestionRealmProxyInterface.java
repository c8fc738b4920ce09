// In-memory stand-in of the Realm runtime for the JVM: the accessor interface Realm generates for RCATemplateQuestion.
package io.realm;

/**
 * The list accessors take and return a raw RealmList in this stub, whereas Realm's generated proxy
 * interfaces declare them with their element type.
 */
public interface com_syvoto_time4eid_virtualrao_database_RCATemplateQuestionRealmProxyInterface {
    RealmList realmGet$choiceAnswer();
    int realmGet$dataType();
    int realmGet$defaultChoice();
    String realmGet$defaultValue();
    String realmGet$desc();
    int realmGet$flag();
    int realmGet$infoType();
    String realmGet$key();
    boolean realmGet$mandatory();
    String realmGet$name();
    String realmGet$parameterId();
    RealmList realmGet$rule();
    byte[] realmGet$sampleImage();
    int realmGet$sectionIndex();
    int realmGet$sectionNumber();
    int realmGet$videoForcedPosition();
    String realmGet$videoRequired();
    int realmGet$visibility();
    RealmList realmGet$weblinks();
    void realmSet$choiceAnswer(RealmList choiceAnswer);
    void realmSet$dataType(int dataType);
    void realmSet$defaultChoice(int defaultChoice);
    void realmSet$defaultValue(String defaultValue);
    void realmSet$desc(String desc);
    void realmSet$flag(int flag);
    void realmSet$infoType(int infoType);
    void realmSet$key(String key);
    void realmSet$mandatory(boolean mandatory);
    void realmSet$name(String name);
    void realmSet$parameterId(String parameterId);
    void realmSet$rule(RealmList rule);
    void realmSet$sampleImage(byte[] sampleImage);
    void realmSet$sectionIndex(int sectionIndex);
    void realmSet$sectionNumber(int sectionNumber);
    void realmSet$videoForcedPosition(int videoForcedPosition);
    void realmSet$videoRequired(String videoRequired);
    void realmSet$visibility(int visibility);
    void realmSet$weblinks(RealmList weblinks);
}
