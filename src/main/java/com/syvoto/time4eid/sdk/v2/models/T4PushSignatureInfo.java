/*
 * Describes one signature slot in a document: a name, an optional description, an enforcement type
 * and a checked flag. Both constructors default a missing enforcement type to
 * SIGNATURE_NOT_SELECTED and start the flag as checked only for SIGNATURE_SELECTED or
 * SIGNATURE_MANDATORY. T4PushSignatureDocument may later overwrite the flag from a stored response
 * and reads it to build its summary flags.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4PushSignatureEnforcementType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document Signature info for Push Signature Time4ID.
 */
public class T4PushSignatureInfo implements Serializable{
    private static final String TAG = T4PushSignatureInfo.class.getCanonicalName();

    /**
     * Signature name.
     */
    private String name;

    /**
     * Signature description.
     */
    private String description;

    /**
     * Signature enforcement type.
     */
    private T4PushSignatureEnforcementType enforcementType;

    /**
     * Signature selected.
     */
    private boolean isChecked;

    /**
     * Constructor.
     * @param name Signature name.
     * @param description Signature description.
     * @param enforcementType Signature enforcement type.
     */
    public T4PushSignatureInfo(String name, String description, T4PushSignatureEnforcementType enforcementType) {
        super();
        this.name = name;
        this.description = description;
        if (enforcementType == null) this.enforcementType = T4PushSignatureEnforcementType.SIGNATURE_NOT_SELECTED;
        else this.enforcementType = enforcementType;
        // Example: SIGNATURE_MANDATORY or SIGNATURE_SELECTED starts checked, while a null argument
        // becomes SIGNATURE_NOT_SELECTED and starts unchecked.
        this.isChecked = ((this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_SELECTED)
                || (this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY));
    }

    /*
    Getter methods
     */

    public String getDescription() {
        return description;
    }

    public T4PushSignatureEnforcementType getEnforcementType() {
        return enforcementType;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /*
  Setter methods
     */

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Only the field changes. isChecked is not recomputed from the new enforcement type.
     */
    public void setEnforcementType(T4PushSignatureEnforcementType enforcementType) {
        this.enforcementType = enforcementType;
    }

    public void setName(String name) {
        this.name = name;
    }


    /**
     * Build Signature info object from JSON data.
     * @param jsonData Document JSON data.
     * @throws IllegalArgumentException In case of bad JSON data formatted.
     */
    public T4PushSignatureInfo(JSONObject jsonData) throws IllegalArgumentException{
        super();
        try {
            // name is the only required key. A missing or null value throws
            // IllegalArgumentException with no message, which is not logged because the handler
            // only catches JSONException.
            if(jsonData.isNull("name")) throw new IllegalArgumentException();
            this.name = jsonData.getString("name");
            this.description = jsonData.isNull("description") ?
                    null : jsonData.getString("description");
            // The checked flag below is derived from this value, so an absent key leaves the
            // signature unchecked.
            this.enforcementType = jsonData.isNull("enforcementType") ? T4PushSignatureEnforcementType.SIGNATURE_NOT_SELECTED :
                    T4PushSignatureEnforcementType.fromInt(jsonData.getInt("enforcementType"));
            this.isChecked = ((this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_SELECTED) ||
                    (this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY));
        } catch (JSONException e) {
            // The JSONException is logged and rethrown as IllegalArgumentException with the
            // original as its cause, so T4PushSignatureDocument's JSON constructor receives it
            // without wrapping.
            Log.e(TAG, "T4PushSignatureInfo from JSON", e);
            throw new IllegalArgumentException(e);
        }
    }
}
