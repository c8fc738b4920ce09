/*
 * Holds two lists of integers for neighbouring cells, one of cell ids and one of location area
 * codes, and writes each as a JSON array.
 */
package com.syvoto.time4eid.core.models.antifraud;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileNetNeighborContainer {
    private static final String TAG = MobileNetNeighborContainer.class.getName();

    /**
     * The lists are stored by reference, so later changes to a caller's list show up in the toJson
     * output.
     */
    private List<Integer> cidList;
    private List<Integer> lacList;

    public MobileNetNeighborContainer(List<Integer> cidList, List<Integer> lacList) {
        this.cidList = cidList;
        this.lacList = lacList;
    }

    public List<Integer> getCidList() {
        return cidList;
    }

    public List<Integer> getlacList() {
        return lacList;
    }

    public void setCidList(List<Integer> cidList) {
        this.cidList = cidList;
    }

    public void setlacList(List<Integer> lacList) {
        this.lacList = lacList;
    }

    /**
     * Each list is copied into a new JSONArray. Unlike the sibling toJson methods, this one never
     * returns null: on a JSONException it logs and returns whatever was added so far.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("cidList", new JSONArray(cidList));
            jsonObj.put("lacList", new JSONArray(lacList));
        } catch (JSONException e) {
            Log.e(TAG, "Json error", e);
        }
        return jsonObj;
    }
}
