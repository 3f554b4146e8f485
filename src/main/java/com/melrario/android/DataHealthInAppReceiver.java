package com.melrario.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Registered by MainActivity for ACTION_BATTERY_CHANGED while it is started. Keeps the times and
 * battery percents of the last power connect and disconnect, which the usage screen's battery
 * estimate reads, and refreshes the device-health numbers when the usage screen shows.
 */
public class DataHealthInAppReceiver extends BroadcastReceiver {
    private static final String TAG = "DataHealthInAppReceiver";
    private MainActivity mainActivity;

    public DataHealthInAppReceiver(MainActivity mainActivity_) {
        mainActivity = mainActivity_;
    }

    @Override
    public void onReceive(Context context_, Intent intent_) {
        try {
            boolean plugged = intent_.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            int percent = intent_.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent_.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // A change of power state is a plug state that differs from the last one recorded.
            // With nothing recorded yet, the first unplugged reading counts as a disconnect, so
            // the drain is measured from then.
            SharedPreferences prefs = context_.getSharedPreferences(AppRMS.PREFS_NAME, Context.MODE_PRIVATE);
            long timeLastConnect = prefs.getLong(AppRMS.TIME_LAST_POWER_CONNECT, 0L);
            long timeLastDisconnect = prefs.getLong(AppRMS.TIME_LAST_POWER_DISCONNECT, 0L);
            if (plugged && timeLastConnect <= timeLastDisconnect) {
                Log.d(TAG, "onReceive: power connected at " + percent + "%");
                prefs.edit().putLong(AppRMS.TIME_LAST_POWER_CONNECT, System.currentTimeMillis())
                        .putInt(AppRMS.BATTERY_PERCENT_AT_CONNECT, percent).commit();
            }
            else if (!plugged && timeLastDisconnect <= timeLastConnect) {
                Log.d(TAG, "onReceive: power disconnected at " + percent + "%");
                prefs.edit().putLong(AppRMS.TIME_LAST_POWER_DISCONNECT, System.currentTimeMillis())
                        .putInt(AppRMS.BATTERY_PERCENT_AT_DISCONNECT, percent).commit();
            }

            if (mainActivity.viewManager != null
                    && ViewManager.SCREEN.FILE_PICKER == mainActivity.viewManager.getCurrentScreen()
                    && ScreenFilePicker.MODE.USAGE == mainActivity.viewManager.screenFilePicker.currentMode) {
                mainActivity.viewManager.screenFilePicker.fillInDeviceHealthData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
