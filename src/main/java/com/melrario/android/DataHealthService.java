package com.melrario.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by MainActivity at launch. Schedules the device-health reminder (DataHealthReceiver)
 * while the notification is turned on, then stops; the alarm keeps repeating without it.
 */
public class DataHealthService extends Service {
    private static final String TAG = "DataHealthService";

    @Override
    public int onStartCommand(Intent intent_, int flags_, int startId_) {
        UtilsNoC utilsNoC = new UtilsNoC();
        if (utilsNoC.getIsDeviceHealthNotificationEnabled(this)) {
            Log.d(TAG, "onStartCommand: scheduling the device health reminder");
            utilsNoC.setDataUsageReminder(this);
        }
        stopSelf(startId_);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent_) {
        return null;
    }
}
