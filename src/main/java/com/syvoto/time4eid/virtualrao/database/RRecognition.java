/*
 * Creates and persists a recognition record in Realm from a server JSON description. It links the
 * record to a stored or newly created template, to an office record matched by name, and to one
 * item per template question. objectForJSON and RRecognitionItem.objectForQuestion call
 * realm.createObject, so they need an open write transaction. objectForTicket finds a record again
 * by the logged-in user and the ticket. Later, getMMFileData and getRecognitionData turn completed
 * items into JSON arrays, and updateStatusOnEdit works out the overall status from the items'
 * statuses and writes it in its own transaction.
 */
package com.syvoto.time4eid.virtualrao.database;

import android.util.Base64;

import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4User;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;
import com.syvoto.time4eid.virtualrao.enums.VRInfoType;
import com.syvoto.time4eid.virtualrao.enums.VRRecStatus;
import com.syvoto.time4eid.virtualrao.enums.VRRecognitionMode;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_syvoto_time4eid_virtualrao_database_RRecognitionRealmProxyInterface;
import io.realm.exceptions.RealmException;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recognition persisted by Realm. All getters and setters go through the realmGet$/realmSet$
 * pair, so the same calls work on a managed object and on an unmanaged one.
 */
public class RRecognition extends RealmObject
        implements com_syvoto_time4eid_virtualrao_database_RRecognitionRealmProxyInterface {

    private String recognitionId;
    private String ticket;
    private int status; // VRRecStatus
    private Date startDate;
    private Date updateDate;
    private Date showDate;
    private int recognitionMode; // VRRecognitionMode
    private int productType;
    private String recognitionLanguage;
    private RCATemplate caTemplate;
    /**
     * Username of the device user at creation time. objectForTicket filters on it, so a ticket is
     * looked up only among the current user's records.
     */
    private String user;
    private RCAInfo ca;
    /**
     * One item per question of caTemplate, in the template's question order, filled by
     * objectForJSON.
     */
    private RealmList<RRecognitionItem> recognitionItems;
    private String userName;
    private String userSurname;
    private String userEmail;
    // The user agreed with the privacy policy ?
    private boolean privacyAgreement;

    /**
     * For a managed proxy instance this injects the Realm object context that the proxy's
     * accessors rely on.
     */
    public RRecognition() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Every object created here joins the caller's write transaction. That includes a new
     * template, a new office record and the items. Each JSONException thrown midway leaves the
     * objects created so far in that open transaction until the caller commits or cancels it.
     */
    public static RRecognition objectForJSON(Realm realm, JSONObject jsonObject, String recognitionLang, String ticket) throws JSONException {
        RRecognition recognition;

        // The item may already exists
        try {
            // A RealmException from creation is rethrown as a JSONException, so callers handle one
            // exception type.
            recognition = realm.createObject(RRecognition.class);
        } catch (RealmException e) {
            throw new JSONException("Recognition already present");
        }

        // Set some application managed properties
        recognition.setTicket(ticket);
        // Every imported recognition starts as New, and privacy agreement starts false until the
        // user gives it.
        recognition.setStatus(VRRecStatus.New.toInt());
        recognition.setRecognitionLanguage(recognitionLang);
        recognition.setPrivacyAgreement(false);

        // Set the fields
        recognition.setStartDate(new Date(jsonObject.getLong("creationDate")));
        if (!jsonObject.isNull("updateDate"))
            recognition.setUpdateDate(new Date(jsonObject.getLong("updateDate")));

        recognition.setUser(new T4User().getUsername());


        // Get the template from the db if present
        RCATemplate cat = null;
        // The template comes from one of three sources: an embedded caTemplate object, a
        // caTemplateId reference, or neither, which fails.
        if (!jsonObject.isNull("caTemplate")) {

            JSONObject caTemplate = jsonObject.getJSONObject("caTemplate");

            // If the template is present as json, we will get the actual template id
            String templateId;
            // A template already stored under the same templateId is reused, so importing the same
            // template twice does not duplicate it.
            if (caTemplate != null && (templateId = caTemplate.getString("templateId")) != null)
                cat = realm.where(RCATemplate.class).equalTo("templateId", templateId).findFirst();

            // But if not ...
            if (cat == null && caTemplate != null) {
                // The template is created from the embedded JSON only when no stored template
                // matches.
                cat = RCATemplate.objectForJSON(realm, caTemplate);
            }
        } else if (!jsonObject.isNull("caTemplateId")) {


            String caTemplateId = jsonObject.getString("caTemplateId");
            // An id-only reference must already be in the database. Otherwise cat stays null and
            // the import fails below with "Template not found".
            cat = realm.where(RCATemplate.class).equalTo("templateId", caTemplateId).findFirst();
        } else
            throw new JSONException("TemplateId not found");

        // Build an array with the template ...
        RealmList<RCATemplate> templates = new RealmList<>();
        if (cat == null)
            throw new JSONException("Template not found");
        recognition.setCaTemplate(cat);
        templates.add(cat);

        RCAInfo caInfo = null;

        // Do we already have the CAInfo with a different template?
        JSONObject jsonCAInfo = jsonObject.getJSONObject("ca");
        String officeName;
        if (jsonCAInfo != null && (officeName = jsonCAInfo.getString("officeName")) != null)
            caInfo = realm.where(RCAInfo.class).equalTo("officeName", officeName).findFirst();

        // An existing office gets this template appended only when its id is not yet listed. For
        // example, with templates [A, B], template C gives [A, B, C], while template B leaves the
        // list unchanged.
        if (caInfo != null) {
            // Update the templates if the one from the recognition isn't already present
            RealmList<RCATemplate> caTemplates = caInfo.getTemplates();
            boolean templatePresent = false;
            for (RCATemplate t : caTemplates) {
                if (t.getTemplateId().equals(cat.getTemplateId())) {
                    templatePresent = true;
                    break;
                }
            }

            if (!templatePresent) {
                caTemplates.add(cat);
                caInfo.setTemplates(caTemplates);
            }
        } else {
            // Create a new caInfo
            caInfo = RCAInfo.objectForJSON(realm, jsonObject.getJSONObject("ca"), templates);


            if (caInfo == null)
                throw new JSONException("CAInfo is null");
        }
        recognition.setCa(caInfo);

        // productType and recognitionMode are required integers, because getInt throws when they
        // are missing.
        recognition.setProductType(jsonObject.getInt("productType"));

        int recognitionMode = jsonObject.getInt("recognitionMode");
        recognition.setRecognitionMode(recognitionMode);

        // Only DeVisu mode reads userInfo. Each user field is copied only when it is non-null, so
        // in other modes recognitionId, name, surname and email stay null.
        if (recognitionMode == VRRecognitionMode.DeVisu.toInt()) {
            JSONObject jsonUserInfo = jsonObject.getJSONObject("userInfo");
            if (jsonUserInfo == null)
                throw new JSONException("Missing userInfo in recognition");

            if (!jsonUserInfo.isNull("name"))
                recognition.setUserName(jsonUserInfo.getString("name"));
            if (!jsonUserInfo.isNull("surname"))
                recognition.setUserSurname(jsonUserInfo.getString("surname"));
            if (!jsonUserInfo.isNull("email"))
                recognition.setUserEmail(jsonUserInfo.getString("email"));
            if (!jsonUserInfo.isNull("recognitionId"))
                recognition.setRecognitionId(jsonUserInfo.getString("recognitionId"));
        }

        // Update the recognition with the responses (if present)
        JSONObject recognitionData = null;
        // recognitionData is optional. When it is absent, items fall back to each question's
        // default value in objectForQuestion.
        if (jsonObject.has("recognitionData"))
            recognitionData = jsonObject.getJSONObject("recognitionData");

        // Let's create the list of recognition items
        RealmList<RCATemplateQuestion> questions = cat.getQuestions();
        for (int i = 0; i < questions.size(); i++) {
            RRecognitionItem item = RRecognitionItem.objectForQuestion(realm, questions.get(i), recognitionData);
            // Adding to the managed list persists the link to the item in the same transaction.
            recognition.getRecognitionItems().add(item);
        }


        return recognition;
    }

    /**
     * Returns null when nobody is logged in. Otherwise it returns the first record with this user
     * and ticket, or null when there is none.
     */
    public static RRecognition objectForTicket(String ticket, Realm realm) {
        // Get the logged user
        String user = T4Config.getLoggedUser();
        if (user == null)
            return null;

        return realm.where(RRecognition.class).equalTo("user", user).equalTo("ticket", ticket).findFirst();
    }

    /**
     * Generate a Json Array representing the different documents for the mobile recognition
     *
     * @return Json Array with the documents fields populated for the completed document parameters,
     * null if there are no recognition items
     */
    public JSONArray getMMFileData() throws IOException {

        // Only completed items of type Picture, Video or Binary are included. The item value is
        // the document name, which T4Utils resolves to a local path. size is File.length() of that
        // path, which is 0 for a missing file. digest is the SHA-256 of the file, Base64 without
        // line breaks. An IOException from reading the file propagates. With no matching items,
        // the result is an empty array rather than null.
        RealmList<RRecognitionItem> items = getRecognitionItems();
        if (items == null)
            return null;

        try {
            JSONArray jarray = new JSONArray();

            for (int i = 0; i < items.size(); i++) {

                RRecognitionItem item = items.get(i);

                // Only completed items
                if (item.getStatus() != VRRecStatus.Completed.toInt())
                    continue;

                // Each item's type comes from its linked question, so items created by
                // objectForQuestion always carry one.
                VRInfoType infoType = VRInfoType.fromInt(item.getTemplateDataItem().getInfoType());
                if (infoType != VRInfoType.Picture && infoType != VRInfoType.Video  && infoType != VRInfoType.Binary)
                    continue;

                JSONObject jsonDocument = new JSONObject();
                jsonDocument.put("id", item.getTemplateDataItem().getParameterId());
                jsonDocument.put("name", item.getValue());

                String path = T4Utils.getLocalPathForDocument(item.getValue());
                jsonDocument.put("size", (new File(path)).length());
                jsonDocument.put("digest", Base64.encodeToString(T4Utils.sha256digestForFile(path), Base64.NO_WRAP));

                jarray.put(jsonDocument);
            }

            // A JSONException from put drops to the catch, and the method then returns null
            // instead of a partial array.
            return jarray;
        } catch (JSONException e) {

        }

        return null;
    }

    /**
     * Create a Json Array for the parameters completed by the user
     *
     * @return Json Array with the parameters responses or null if there isn't any parameter associated
     */
    public JSONArray getRecognitionData() {

        // The counterpart of getMMFileData for non-file answers: completed items of type Data or
        // Special become {"id", "value"} pairs. Other types and unfinished items are skipped.
        RealmList<RRecognitionItem> items = getRecognitionItems();
        if (items == null)
            return null;

        try {
            JSONArray jarray = new JSONArray();

            for (int i = 0; i < items.size(); i++) {

                RRecognitionItem item = items.get(i);

                // Only completed items
                if (item.getStatus() != VRRecStatus.Completed.toInt())
                    continue;

                VRInfoType infoType = VRInfoType.fromInt(item.getTemplateDataItem().getInfoType());
                if (infoType == VRInfoType.Data || infoType == VRInfoType.Special) {
                    JSONObject jsonDocument = new JSONObject();
                    jsonDocument.put("id", item.getTemplateDataItem().getParameterId());
                    jsonDocument.put("value", item.getValue());
                    jarray.put(jsonDocument);
                }
            }

            return jarray;
        } catch (JSONException e) {

        }

        return null;
    }

    /**
     * Check if all of the parameter are approved ... and consequently update
     * the status of the whole recognition!
     */
    public boolean updateStatusOnEdit() {

        // status is changed below while oldStatus keeps the stored value for the comparison at the
        // end.
        VRRecStatus status = VRRecStatus.fromInt(getStatus());
        VRRecStatus oldStatus = VRRecStatus.fromInt(getStatus());

        switch (status) {
            case New:
            case InProgress:
            case Completed: {
                // For New, InProgress and Completed, the count of items that are Completed or
                // Approved decides the status. For example, with 5 items: 5 counted gives
                // Completed, 0 gives New, and 3 gives InProgress. An overall Completed can
                // therefore fall back when an item loses its status.
                long approvedParameters = getRecognitionItems().where().equalTo("status", VRRecStatus.Completed.toInt()).count();
                approvedParameters += getRecognitionItems().where().equalTo("status", VRRecStatus.Approved.toInt()).count();

                // Are all of them completed or approved?
                if (approvedParameters == getRecognitionItems().size())
                    status = VRRecStatus.Completed;
                    // Is none of them completed or approved?
                else if (approvedParameters == 0)
                    status = VRRecStatus.New;
                    // Are there still others to inspect?
                else
                    status = VRRecStatus.InProgress;
                break;
            }
            // A Rejected recognition stays Rejected while any item is still Rejected. Once none
            // is, it becomes Completed.
            case Rejected: {
                long rejectedParameter = getRecognitionItems().where().equalTo("status", VRRecStatus.Rejected.toInt()).count();
                if (rejectedParameter == 0)
                    status = VRRecStatus.Completed;
                break;
            }
            // Any other overall status is left unchanged, and the method returns false.
            default:
                break;
        }

        // Apply changes
        final VRRecStatus finalStatus = status;
        // The new status is written only when it differs, inside its own executeTransaction. Realm
        // throws if a transaction is already open on that instance, so call this outside one.
        // Returns true only when a new status was written.
        if (oldStatus != status && finalStatus != null) {
            getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    setStatus(finalStatus.toInt());
                }
            });
        } else
            return false;

        return true;
    }

    /**
     * The public accessors delegate to realmGet$/realmSet$, which the managed proxy overrides to
     * read and write the database.
     */
    public RCAInfo getCa() {
        return realmGet$ca();
    }

    public void setCa(RCAInfo ca) {
        realmSet$ca(ca);
    }

    public RCATemplate getCaTemplate() {
        return realmGet$caTemplate();
    }

    public void setCaTemplate(RCATemplate caTemplate) {
        realmSet$caTemplate(caTemplate);
    }

    public boolean isPrivacyAgreement() {
        return realmGet$privacyAgreement();
    }

    public void setPrivacyAgreement(boolean privacyAgreement) {
        realmSet$privacyAgreement(privacyAgreement);
    }

    public int getProductType() {
        return realmGet$productType();
    }

    public void setProductType(int productType) {
        realmSet$productType(productType);
    }

    public String getRecognitionId() {
        return realmGet$recognitionId();
    }

    public void setRecognitionId(String recognitionId) {
        realmSet$recognitionId(recognitionId);
    }

    public RealmList<RRecognitionItem> getRecognitionItems() {
        return realmGet$recognitionItems();
    }

    public void setRecognitionItems(RealmList<RRecognitionItem> recognitionItems) {
        realmSet$recognitionItems(recognitionItems);
    }

    public String getRecognitionLanguage() {
        return realmGet$recognitionLanguage();
    }

    public void setRecognitionLanguage(String recognitionLanguage) {
        realmSet$recognitionLanguage(recognitionLanguage);
    }

    public int getRecognitionMode() {
        return realmGet$recognitionMode();
    }

    public void setRecognitionMode(int recognitionMode) {
        realmSet$recognitionMode(recognitionMode);
    }

    public Date getShowDate() {
        return realmGet$showDate();
    }

    public void setShowDate(Date showDate) {
        realmSet$showDate(showDate);
    }

    public Date getStartDate() {
        return realmGet$startDate();
    }

    public void setStartDate(Date startDate) {
        realmSet$startDate(startDate);
    }

    public int getStatus() {
        return realmGet$status();
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    public String getTicket() {
        return realmGet$ticket();
    }

    public void setTicket(String ticket) {
        realmSet$ticket(ticket);
    }

    public Date getUpdateDate() {
        return realmGet$updateDate();
    }

    public void setUpdateDate(Date updateDate) {
        realmSet$updateDate(updateDate);
    }

    public String getUser() {
        return realmGet$user();
    }

    public void setUser(String user) {
        realmSet$user(user);
    }

    public String getUserEmail() {
        return realmGet$userEmail();
    }

    public void setUserEmail(String userEmail) {
        realmSet$userEmail(userEmail);
    }

    public String getUserName() {
        return realmGet$userName();
    }

    public void setUserName(String userName) {
        realmSet$userName(userName);
    }

    public String getUserSurname() {
        return realmGet$userSurname();
    }

    public void setUserSurname(String userSurname) {
        realmSet$userSurname(userSurname);
    }

    /**
     * These plain field accessors serve unmanaged instances. For managed objects the proxy
     * subclass overrides them.
     */
    @Override
    public RCAInfo realmGet$ca() {
        return ca;
    }

    @Override
    public RCATemplate realmGet$caTemplate() {
        return caTemplate;
    }

    @Override
    public boolean realmGet$privacyAgreement() {
        return privacyAgreement;
    }

    @Override
    public int realmGet$productType() {
        return productType;
    }

    @Override
    public String realmGet$recognitionId() {
        return recognitionId;
    }

    @Override
    public RealmList<RRecognitionItem> realmGet$recognitionItems() {
        return recognitionItems;
    }

    @Override
    public String realmGet$recognitionLanguage() {
        return recognitionLanguage;
    }

    @Override
    public int realmGet$recognitionMode() {
        return recognitionMode;
    }

    @Override
    public Date realmGet$showDate() {
        return showDate;
    }

    @Override
    public Date realmGet$startDate() {
        return startDate;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$ticket() {
        return ticket;
    }

    @Override
    public Date realmGet$updateDate() {
        return updateDate;
    }

    @Override
    public String realmGet$user() {
        return user;
    }

    @Override
    public String realmGet$userEmail() {
        return userEmail;
    }

    @Override
    public String realmGet$userName() {
        return userName;
    }

    @Override
    public String realmGet$userSurname() {
        return userSurname;
    }

    @Override
    public void realmSet$ca(RCAInfo ca) {
        this.ca = ca;
    }

    @Override
    public void realmSet$caTemplate(RCATemplate caTemplate) {
        this.caTemplate = caTemplate;
    }

    @Override
    public void realmSet$privacyAgreement(boolean privacyAgreement) {
        this.privacyAgreement = privacyAgreement;
    }

    @Override
    public void realmSet$productType(int productType) {
        this.productType = productType;
    }

    @Override
    public void realmSet$recognitionId(String recognitionId) {
        this.recognitionId = recognitionId;
    }

    @Override
    public void realmSet$recognitionItems(RealmList<RRecognitionItem> recognitionItems) {
        this.recognitionItems = recognitionItems;
    }

    @Override
    public void realmSet$recognitionLanguage(String recognitionLanguage) {
        this.recognitionLanguage = recognitionLanguage;
    }

    @Override
    public void realmSet$recognitionMode(int recognitionMode) {
        this.recognitionMode = recognitionMode;
    }

    @Override
    public void realmSet$showDate(Date showDate) {
        this.showDate = showDate;
    }

    @Override
    public void realmSet$startDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public void realmSet$ticket(String ticket) {
        this.ticket = ticket;
    }

    @Override
    public void realmSet$updateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public void realmSet$user(String user) {
        this.user = user;
    }

    @Override
    public void realmSet$userEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    @Override
    public void realmSet$userName(String userName) {
        this.userName = userName;
    }

    @Override
    public void realmSet$userSurname(String userSurname) {
        this.userSurname = userSurname;
    }
}
