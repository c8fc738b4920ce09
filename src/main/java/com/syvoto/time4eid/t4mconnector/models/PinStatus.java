/*
 * Holds the state of a PIN (active or locked, the lock kind and an error threshold) and maps it to
 * and from JSON, where both enums travel as the integers 0 and 1. fromJSON reads status, lockType
 * and errorThreshold in that order and returns null on the first one that getInt cannot read.
 * toJSON writes status and lockType only when they are set, then puts the threshold. lockDate is
 * neither written nor read by either JSON method.
 */
package com.syvoto.time4eid.t4mconnector.models;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PinStatus {

    // statics
    private static final String TAG = PinStatus.class.getName();

    // json keys
    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_LOCK_TYPE = "lockType";
    private static final String JSON_KEY_ERROR_THRESHOLD = "errorThreshold";

    // data
    private StatusCode status;
    private LockType lockType;
    /**
     * Boxed so it can be unset. toJSON passes it straight to put, and org.json's put with a null
     * value removes the key, so an unset threshold is absent from the output.
     */
    private Integer errorThreshold;
    /**
     * Not part of either JSON form; callers set and read it directly.
     */
    private Date lockDate;


    //setters & getters
    public Integer getErrorThreshold() {
        return errorThreshold;
    }

    public Date getLockDate() {
        return lockDate;
    }

    public LockType getLockType() {
        return lockType;
    }

    public StatusCode getStatus() {
        return status;
    }


    public void setErrorThreshold(Integer errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    public void setLockDate(Date lockDate) {
        this.lockDate = lockDate;
    }

    public void setLockType(LockType lockType) {
        this.lockType = lockType;
    }

    public void setStatus(StatusCode status) {
        this.status = status;
    }


    // public utility Methods
    public JSONObject toJSON () {
        JSONObject result = new JSONObject();

        try {
            // status
            if (status != null) {
                // Written as its integer code, 0 for ACTIVE and 1 for LOCKED, matching what
                // StatusCode.fromInt reads back.
                result.put(JSON_KEY_STATUS, status.toInt());
            }
            // lock type
            if (lockType != null) {
                result.put(JSON_KEY_LOCK_TYPE, lockType.toInt());
            }
            // error threshold
            result.put(JSON_KEY_ERROR_THRESHOLD, this.errorThreshold);

        } catch (JSONException e) {
            Log.e(TAG, "pin status error", e);
            return null;
        }

        return result;
    }


    // public static utility methods
    public static PinStatus fromJSON(JSONObject jsonObject) {

        // All three keys are required: getInt throws JSONException when a key is missing or not
        // numeric, and each such failure returns null. For example,
        // {"status":1,"lockType":0,"errorThreshold":3} gives LOCKED, TEMPORARY and 3. An unknown
        // code such as 7 passes getInt, but fromInt turns it into a null field instead of a
        // failure.
        PinStatus status = new PinStatus();

        // status
        try {
            Integer iStatus = jsonObject.getInt(JSON_KEY_STATUS);
            if (iStatus == null) {
                Log.e(TAG, "pin status missing status key");
                return null;
            } else {
                StatusCode statusCode = StatusCode.fromInt(iStatus);
                status.setStatus(statusCode);
            }

        } catch (JSONException e) {
            Log.e(TAG, "pin status error", e);
            return null;
        }

        // lock type
        try {
            Integer iLockType = jsonObject.getInt(JSON_KEY_LOCK_TYPE);
            if (iLockType == null) {
                Log.e(TAG, "pin status missing lockType key");
                return null;
            } else {
                LockType loctyp = LockType.fromInt(iLockType);
                status.setLockType(loctyp);
            }

        } catch (JSONException e) {
            Log.e(TAG, "pin status error", e);
            return null;
        }

        // error threshold
        try {
            Integer intThreshold = jsonObject.getInt(JSON_KEY_ERROR_THRESHOLD);
            if (intThreshold != null) {
                status.setErrorThreshold(intThreshold);
            } else {
                Log.e(TAG, "pin status: missing errorThreshold key");
                return null;
            }

        } catch (JSONException e) {
            Log.e(TAG, "pin status json error", e);
            return null;
        }

        return status;
    }


    // enums
    public static enum StatusCode  {
        ACTIVE,
        LOCKED;

        /**
         * Maps the wire code to a constant. Any code other than 0 or 1 gives null rather than
         * throwing, so a parsed status may be null.
         */
        public static StatusCode fromInt(int i ) {
            switch (i) {
                case 0: return ACTIVE;
                case 1: return LOCKED;
                default: return null;
            }
        }

        public int toInt() {
            switch (this) {
                case ACTIVE: return 0;
                case LOCKED: return 1;
                default: return -1;
            }
        }
    };

    public static enum LockType  {
        TEMPORARY,
        PERMANENT;

        /**
         * Same scheme as StatusCode: 0 is TEMPORARY, 1 is PERMANENT and anything else gives null.
         */
        public static LockType fromInt(int i ) {
            switch (i) {
                case 0: return TEMPORARY;
                case 1: return PERMANENT;
                default: return null;
            }
        }

        public int toInt() {
            switch (this) {
                case TEMPORARY: return 0;
                case PERMANENT: return 1;
                default: return -1;
            }
        }
    };



}
