package com.syvoto.time4eid.virtualrao.interfaces;

/**
 * Completion callback for a recognition update
 */
public interface VRRecognitionUpdateCB {

    /**
     * The return code indicates whether the update has been performed or not
     *
     * @param rc is the return code
     * @param recognitionId is the recognitionId updated
     */
    void callback(int rc, String recognitionId);
}
