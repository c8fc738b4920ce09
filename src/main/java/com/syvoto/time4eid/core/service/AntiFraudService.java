/*
 * Runs the anti-fraud manager inside an Android service. The manager is obtained in onCreate,
 * started on each start command and stopped in onDestroy. Binding is refused by returning null, so
 * clients can only start or stop the service.
 */
package com.syvoto.time4eid.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syvoto.time4eid.core.manager.AntiFraudManager;
import com.syvoto.time4eid.core.manager.impl.ManagerFactory;

public class AntiFraudService extends Service {

    private static final String TAG = AntiFraudService.class.getName();

    private AntiFraudManager antiFraudManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.antiFraudManager = ManagerFactory.getAntiFraudManager(this);
    }

    @Override
    public void onDestroy() {
        this.antiFraudManager.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.antiFraudManager.start();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and onStartCommand again and so restarts the manager.
        return START_STICKY;
    }
}
