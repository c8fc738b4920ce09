/*
 * An anti-fraud sample for the serving mobile cell: its cell id and location area code, plus a
 * container of neighbouring cells. toJson writes these out, nesting the container's own JSON.
 */
package com.syvoto.time4eid.core.models.antifraud;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileNetData extends AntiFraudData {
    private static final String TAG = MobileNetData.class.getName();

    private int cid;
    private int lac;
    private MobileNetNeighborContainer neighborContainer;

    /**
     * The timestamp is passed to the base class. The neighbour container is stored by reference.
     */
    public MobileNetData(int cid, int lac, MobileNetNeighborContainer neighborContainer, long timestamp) {
        super(timestamp);
        this.cid  = cid;
        this.lac = lac;
        this.neighborContainer = neighborContainer;
    }

    public int getCid() {
        return cid;
    }

    public int getLac() {
        return lac;
    }

    public MobileNetNeighborContainer getNeighborContainer() {
        return neighborContainer;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setLac(int lac) {
        this.lac = lac;
    }

    public void setNeighborContainer(MobileNetNeighborContainer neighborContainer) {
        this.neighborContainer = neighborContainer;
    }

    /**
     * Writes cid under the key "cellid" and the neighbour container under "neighborList".
     * neighborContainer must be set before this is called. Returns null if a JSONException occurs.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("cellid", cid);
            jsonObj.put("lac", lac);
            jsonObj.put("neighborList", neighborContainer.toJson());
        } catch (JSONException e) {
            Log.e(TAG, "Json error", e);
            return null;
        }
        return jsonObj;
    }
}
