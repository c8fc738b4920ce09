package com.syvoto.time4eid.virtualrao.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4Response;

/**
 * Completion callback for the submit command
 */
public interface VRSubmitCompletionCB {

    /**
     * The callback contains the status of the operation
     *
     * @param status contains the status of the operation
     */
    void callback(T4Response status);
}
