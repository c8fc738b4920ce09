/*
 * Contract shared by the periodic collectors: start or stop sampling, check whether the source is
 * usable, and read or clear the latest sample.
 */
package com.syvoto.time4eid.core.system;

import com.syvoto.time4eid.core.models.antifraud.AntiFraudData;

public interface AntiFraudCollector {

    void clear();

    boolean getAvailability();

    AntiFraudData getData();

    boolean isRunning();

    void start();

    void stop();
}
