package com.syvoto.time4eid.virtualrao.interfaces;

import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.virtualrao.VRRecognition;

/**
 * Completion callback for a recognition download
 */
public interface VRRecognitionDownloadCB {

    /**
     * @param status contains the status of the operation
     * @param recognition contains the recognition
     */
    void callback(T4Response status, VRRecognition recognition);
}
