/*
 * Samples the serving GSM cell on a background Timer. start schedules a MobileNetTimerTask that
 * runs at once and then every 7.5 seconds, and stop cancels the timer. On each tick the task
 * checks the location permissions through the SDK application context, reads the current cell
 * location and, for GSM cells only, stores the cell id, area code, a neighbor container and the
 * current time in lastData. getData returns that latest sample, and clear drops it until the next
 * tick that produces one. Availability depends only on the phone type reported by
 * TelephonyManager.
 */
package com.syvoto.time4eid.core.system;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.syvoto.time4eid.core.models.antifraud.AntiFraudData;
import com.syvoto.time4eid.core.models.antifraud.MobileNetData;
import com.syvoto.time4eid.core.models.antifraud.MobileNetNeighborContainer;
import com.syvoto.time4eid.sdk.v2.T4ID;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class MobileNetCollector implements AntiFraudCollector {

    private static final String TAG = MobileNetCollector.class.getName();
    private boolean isRunning = false;
    private MobileNetData lastData;
    private TelephonyManager telephonyManager;
    /**
     * Written by the timer task on every tick; it is null whenever the current cell is not a GSM
     * cell.
     */
    private GsmCellLocation cellLocation;
    private int sampleTime;
    private Timer timer;
    private TimerTask mobileNetTask;

    public MobileNetCollector(Context ctx) {
        this.telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void clear() {
        this.lastData = null;
    }

    @Override
    public boolean getAvailability() {
        // Any phone type other than PHONE_TYPE_NONE counts as available, even when no SIM or
        // signal is present.
        return this.telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public AntiFraudData getData() {
        return this.lastData;
    }

    public int getSampleTime() {
        return sampleTime;
    }

    @Override
    public boolean isRunning() {
        return this.isRunning;
    }

    @Override
    public void start() {
        synchronized (MobileNetCollector.this) {
            if (this.isRunning == true) {
                Log.w(TAG, "already started");
                return;
            }
            this.isRunning = true;
            // A new Timer is created on each start because a cancelled Timer cannot schedule tasks
            // again.
            this.timer = new Timer();
            this.mobileNetTask = new MobileNetTimerTask();
            // Fixed-rate scheduling with delay 0 runs the first sample immediately, then every
            // 7500 ms measured from the planned start times rather than from the end of each run.
            this.timer
                    .scheduleAtFixedRate((MobileNetTimerTask) mobileNetTask, 0, 7500L);
        }
    }

    @Override
    public void stop() {
        synchronized (MobileNetCollector.this) {
            if (this.isRunning != true) {
                return;
            }
            // cancel discards the scheduled task and ends the timer thread once any run in
            // progress finishes.
            this.timer.cancel();
            this.isRunning = false;
        }
    }

    public class MobileNetTimerTask extends TimerTask {

        /**
         * The constructor is private, so only MobileNetCollector creates the task.
         */
        private MobileNetTimerTask() {
        }

        @Override
        public void run() {

            // Check for permissions
            if (T4ID.getApplicationContext().checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    T4ID.getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                // When neither fine nor coarse location permission is granted, the tick returns
                // without touching lastData, so any earlier sample stays readable.
                return;
            }

            CellLocation location = telephonyManager.getCellLocation();
            // Non-GSM cell locations, or no location at all, become null, and that tick stores
            // nothing.
            cellLocation = location instanceof GsmCellLocation ? (GsmCellLocation) location : null;

            // The zero defaults are only used when a GSM location exists, and then they are
            // overwritten by the real cid and lac.
            int cid = 0, lac = 0;
            if (cellLocation != null) {
                cid = cellLocation.getCid();
                lac = cellLocation.getLac();
                telephonyManager.getAllCellInfo();
                ArrayList<Integer> cidValues = new ArrayList<Integer>();
                ArrayList<Integer> lacValues = new ArrayList<Integer>();
                GregorianCalendar gregCal = new GregorianCalendar();
                long timestamp = gregCal.getTimeInMillis();

                MobileNetNeighborContainer neighborContainer = new MobileNetNeighborContainer(
                        cidValues,
                        lacValues);
                // The new sample replaces the previous one, and getData returns it until the next
                // successful tick or clear.
                lastData = new MobileNetData(cid, lac, neighborContainer, timestamp);
            }
        }
    }
}
