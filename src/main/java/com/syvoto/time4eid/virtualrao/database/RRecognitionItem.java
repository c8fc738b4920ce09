/*
 * Represents the answer to one template question within a recognition: its status, its value and
 * an optional rejection description. objectForQuestion builds each item during
 * RRecognition.objectForJSON and picks the starting value from the server's responses, then the
 * question's default, and leaves the item empty otherwise.
 */
package com.syvoto.time4eid.virtualrao.database;

import android.util.Log;

import com.syvoto.time4eid.virtualrao.enums.VRRecStatus;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.com_syvoto_time4eid_virtualrao_database_RRecognitionItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class RRecognitionItem extends RealmObject
        implements com_syvoto_time4eid_virtualrao_database_RRecognitionItemRealmProxyInterface {


    /**
     * The question this item answers. Its infoType and parameterId drive how RRecognition
     * serialises the item.
     */
    private RCATemplateQuestion templateDataItem;
    /**
     * A copy of the question's parameterId.
     */
    private String parameterId;
    private int status;     // VRRecStatus
    private String value;
    /**
     * Reason text for a rejected item. It is not set during creation here.
     */
    private String rejectionDesc;

    public RRecognitionItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Needs an open write transaction. The value is chosen in this order: server response, then
     * default, then none. For example, with recognitionData {"p1":"x"}, question p1 gives
     * Completed with "x". Question p2 with default "y" gives Completed with "y". A question with
     * neither gives New with a null value.
     */
    public static RRecognitionItem objectForQuestion(Realm realm, RCATemplateQuestion question, JSONObject recognitionData) throws JSONException {
        RRecognitionItem item;
        item = realm.createObject(RRecognitionItem.class);

        // A null question is logged and null is returned to the caller.
        if (question == null) {
            Log.e("objectForQuestion", "Received a NULL question!");
            return null;
        }

        String parameterId = question.getParameterId();
        item.setParameterId(parameterId);

        // Is this present in the recognition data?
        if (recognitionData != null && recognitionData.has(parameterId)) {
            item.setStatus(VRRecStatus.Completed.toInt());
            // getString throws when the stored value is JSON null, which fails the whole import in
            // RRecognition.objectForJSON.
            item.setValue(recognitionData.getString(parameterId));
        } else {
            // No, then get the default value
            String defaultValue = question.getDefaultValue();
            if (defaultValue == null)
                item.setStatus(VRRecStatus.New.toInt());
            else {
                item.setStatus(VRRecStatus.Completed.toInt());
                item.setValue(defaultValue);
            }
        }

        // Linking the question lets RRecognition read its infoType and parameterId when building
        // JSON.
        item.setTemplateDataItem(question);
        return item;
    }

    public String getParameterId() {
        return realmGet$parameterId();
    }

    public void setParameterId(String parameterId) {
        realmSet$parameterId(parameterId);
    }

    public String getRejectionDesc() {
        return realmGet$rejectionDesc();
    }

    public void setRejectionDesc(String rejectionDesc) {
        realmSet$rejectionDesc(rejectionDesc);
    }

    public int getStatus() {
        return realmGet$status();
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    public RCATemplateQuestion getTemplateDataItem() {
        return realmGet$templateDataItem();
    }

    public void setTemplateDataItem(RCATemplateQuestion templateDataItem) {
        realmSet$templateDataItem(templateDataItem);
    }

    public String getValue() {
        return realmGet$value();
    }

    public void setValue(String value) {
        realmSet$value(value);
    }

    /**
     * Plain field accessors for unmanaged instances. The managed proxy overrides them to read and
     * write the database.
     */
    @Override
    public String realmGet$parameterId() {
        return parameterId;
    }

    @Override
    public String realmGet$rejectionDesc() {
        return rejectionDesc;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public RCATemplateQuestion realmGet$templateDataItem() {
        return templateDataItem;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$parameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    @Override
    public void realmSet$rejectionDesc(String rejectionDesc) {
        this.rejectionDesc = rejectionDesc;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public void realmSet$templateDataItem(RCATemplateQuestion templateDataItem) {
        this.templateDataItem = templateDataItem;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }

}
