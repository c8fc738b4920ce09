package com.syvoto.time4eid.virtualrao.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4Response;

import org.json.JSONArray;

/**
 * Completion callback for listing user tickets
 */
public interface VRListUserTicketsCB {

    /**
     * @param status contains the status of the operation
     * @param list contains the list of tickets
     */
    void callback(T4Response status, JSONArray list);
}
