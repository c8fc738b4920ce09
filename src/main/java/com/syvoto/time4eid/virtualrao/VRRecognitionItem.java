/*
 * Wraps one stored recognition and one of its items, exposing the item's template data and writing
 * new values back through Realm. The constructor copies the template values once, while status,
 * value, rejection text and section numbers are read from the stored item on each call. setValue
 * finds the recognition again by logged-in user and ticket inside a transaction, updates the item
 * and the recognition's update date, then may notify the shared status callback. Items point to a
 * video item through their template's videoRequired id, which getMissimgItemsForVideoItem and
 * valueRequiresResetForVideo follow in opposite directions.
 */
package com.syvoto.time4eid.virtualrao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.virtualrao.database.RRecognition;
import com.syvoto.time4eid.virtualrao.database.RRecognitionItem;
import com.syvoto.time4eid.virtualrao.enums.VRDataType;
import com.syvoto.time4eid.virtualrao.enums.VRInfoType;
import com.syvoto.time4eid.virtualrao.enums.VRRecStatus;
import com.syvoto.time4eid.virtualrao.enums.VRVisibility;
import com.syvoto.time4eid.virtualrao.interfaces.VRRecognitionUpdateCB;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class VRRecognitionItem {

    /**
     * The stored recognition that owns the item; it supplies the ticket, the Realm and the list of
     * sibling items.
     */
    private RRecognition mRecognition;
    private RRecognitionItem mRecognitionItem;

    private String name;
    private String parameterId;
    private VRDataType dataType;
    private VRInfoType infoType;
    private boolean isMandatory;
    private String videoRequiredItemId;
    /**
     * Null when the template has no image bytes or BitmapFactory cannot decode them.
     */
    private Bitmap sampleImage;
    private String description;
    private int videoForcedPosition;
    private List<String> choiceAnswers;
    private List<String> webLinks;
    private int flag;
    private VRVisibility visibility;
    private List<String> rule;

    /**
     * Copies template values into fields at construction, so the scalar fields keep the values
     * from that moment.
     */
    public VRRecognitionItem(RRecognition mRecognition, RRecognitionItem mRecognitionItem) {
        this.mRecognition = mRecognition;
        this.mRecognitionItem = mRecognitionItem;

        name = mRecognitionItem.getTemplateDataItem().getName();
        parameterId = mRecognitionItem.getTemplateDataItem().getParameterId();
        dataType = VRDataType.fromInt(mRecognitionItem.getTemplateDataItem().getDataType());
        infoType = VRInfoType.fromInt(mRecognitionItem.getTemplateDataItem().getInfoType());
        isMandatory = mRecognitionItem.getTemplateDataItem().isMandatory();
        videoRequiredItemId = mRecognitionItem.getTemplateDataItem().getVideoRequired();
        if (mRecognitionItem.getTemplateDataItem().getSampleImage() != null) {
            byte[] sampleImage = mRecognitionItem.getTemplateDataItem().getSampleImage();
            // Decoding happens in the constructor, so every new wrapper decodes the image again.
            this.sampleImage = BitmapFactory.decodeByteArray(sampleImage, 0, sampleImage.length);
        }
        description = mRecognitionItem.getTemplateDataItem().getDesc();
        videoForcedPosition = mRecognitionItem.getTemplateDataItem().getVideoForcedPosition();
        choiceAnswers = mRecognitionItem.getTemplateDataItem().getChoiceAnswer();
        webLinks = mRecognitionItem.getTemplateDataItem().getWeblinks();
        flag = mRecognitionItem.getTemplateDataItem().getFlag();
        visibility = VRVisibility.fromInt(mRecognitionItem.getTemplateDataItem().getVisibility());
        rule = mRecognitionItem.getTemplateDataItem().getRule();
    }

    public List getChoiceAnswers() {
        return choiceAnswers;
    }

    public VRDataType getDataType() {
        return dataType;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public int getFlag() {
        return flag;
    }

    public VRInfoType getInfoType() {
        return infoType;
    }

    public String getItemId() {
        return parameterId;
    }

    /**
     * Returns null for non-video items; otherwise returns a possibly empty list of items that name
     * this item as their required video and are neither Completed nor Approved.
     */
    public List<VRRecognitionItem> getMissimgItemsForVideoItem() {
        if (getInfoType() != VRInfoType.Video) {
            return null;
        }

        List<VRRecognitionItem> recognitionItems = new ArrayList<>();

        List<RRecognitionItem> rRecognitionItems = mRecognition.getRecognitionItems();
        for (int i = 0; i < rRecognitionItems.size(); i++) {
            RRecognitionItem currentRecognitionItem = rRecognitionItems.get(i);

            // Null entries and Special items are skipped.
            if (currentRecognitionItem == null)
                continue;
            if (currentRecognitionItem.getTemplateDataItem().getInfoType() == VRInfoType.Special.toInt()) {
                continue;
            }

            // Compares the stored item's own parameterId with each other item's template
            // videoRequired id.
            if (mRecognitionItem.getParameterId().equals(currentRecognitionItem.getTemplateDataItem().getVideoRequired())
                    && currentRecognitionItem.getStatus() != VRRecStatus.Completed.toInt()
                    && currentRecognitionItem.getStatus() != VRRecStatus.Approved.toInt()) {
                // Each match gets a fresh wrapper that shares the same recognition.
                recognitionItems.add(new VRRecognitionItem(mRecognition, currentRecognitionItem));
            }
        }

        return recognitionItems;
    }

    public String getName() {
        return name;
    }

    public String getRecTicket() {
        return mRecognition.getTicket();
    }

    /**
     * A new wrapper is built on every call.
     */
    public VRRecognition getRecognition() {
        return new VRRecognition(mRecognition);
    }

    public String getRejectionDesctiption() {
        return mRecognitionItem.getRejectionDesc();
    }

    public List<String> getRule() {
        return rule;
    }

    @Nullable
    public Bitmap getSampleImage() {
        return sampleImage;
    }

    public int getSectionIndex() {
        return mRecognitionItem.getTemplateDataItem().getSectionIndex();
    }

    public int getSectionNumber() {
        return mRecognitionItem.getTemplateDataItem().getSectionNumber();
    }

    /**
     * Read from the stored item on each call, so it reflects writes made by setValue.
     */
    public VRRecStatus getStatus() {
        return VRRecStatus.fromInt(mRecognitionItem.getStatus());
    }

    public String getValue() {
        return mRecognitionItem.getValue();
    }

    public int getVideoForcedPosition() {
        return videoForcedPosition;
    }

    public String getVideoRequiredItemId() {
        return videoRequiredItemId;
    }

    public VRVisibility getVisibility() {
        return visibility;
    }

    public List getWebLinks() {
        return webLinks;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    /**
     * Storing a value this way marks the item Completed.
     */
    public void setValue(final String value) {
        setValue(value, VRRecStatus.Completed);
    }

    /**
     * Only checks and writes nothing: returns the linked video item when setting this data item to
     * value would change a video already Completed or Approved, and null otherwise. Example:
     * stored "A", new "B", videoRequired "v1" marked Completed gives v1's wrapper; new "A" gives
     * null.
     */
    public VRRecognitionItem valueRequiresResetForVideo(final String value) {
        if (this.infoType != VRInfoType.Data) {
            return null;
        } else if (mRecognitionItem.getValue() != null && mRecognitionItem.getValue().equals(value)) {
            return null;
        }

        final String videoRequiredParameterId = this.getVideoRequiredItemId();
        if (videoRequiredParameterId == null) {
            return null;
        }

        // Takes the first item in the recognition whose parameterId equals the required id.
        RRecognitionItem videoRecognitionItem = mRecognition.getRecognitionItems().where().equalTo("parameterId", videoRequiredParameterId).findFirst();
        if (videoRecognitionItem == null) {
            return null;
        }

        VRRecognitionItem videoRecItem = new VRRecognitionItem(mRecognition, videoRecognitionItem);
        if (videoRecItem.getStatus() == VRRecStatus.Approved || videoRecItem.getStatus() == VRRecStatus.Completed) {
            return videoRecItem;
        }

        return null;
    }

    /**
     * The ticket and parameter id are captured as strings so the transaction can find the item
     * again through the realm it receives, limited to the logged-in user.
     */
    public void setValue(final String value, final VRRecStatus status) {
        final String parameterId = mRecognitionItem.getParameterId();
        final String ticket = mRecognition.getTicket();
        mRecognition.getRealm().executeTransaction(new Realm.Transaction() {

            @Override
            public void execute(Realm realm) {
                RRecognition recognition = realm.where(RRecognition.class).equalTo("user", T4Config.getLoggedUser()).equalTo("ticket", ticket).findFirst();
                if (recognition == null) {
                    return;
                }

                RRecognitionItem item = recognition.getRecognitionItems().where().equalTo("parameterId", parameterId).findFirst();
                if (item == null) {
                    return;
                }

                // An unchanged Data value is skipped, leaving status and update date as they were;
                // other info types are rewritten even when the value is the same.
                if (item.getValue() != null && item.getValue().equals(value)
                        && infoType == VRInfoType.Data) {

                    return;
                } else {
                    item.setValue(value);
                    item.setStatus(status.toInt());
                    recognition.setUpdateDate(new Date());
                }
            }
        });

        // Runs after the transaction whether or not anything was written, and only when
        // updateStatusOnEdit returns true; the callback may be unset.
        if (mRecognition.updateStatusOnEdit()) {
            VRRecognitionUpdateCB callback = VRRecognition.getRecognitionStatusUpdateCallback();
            if (callback != null) {
                callback.callback(0, mRecognition.getTicket());
            }
        }
    }
}
