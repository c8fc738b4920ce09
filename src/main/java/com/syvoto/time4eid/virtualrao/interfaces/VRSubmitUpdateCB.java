package com.syvoto.time4eid.virtualrao.interfaces;

/**
 * Update callback for the submit command
 */
public interface VRSubmitUpdateCB {

    /**
     * The update callback gives information about the progress of the operation
     *
     * @param progress is the value of the progress as a percentage
     */
    void callback(double progress);
}
