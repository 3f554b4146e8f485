/*
 * Handles an app-status broadcast during a queue of APK installs: it logs the action and reads the
 * index of the APK installed last. It then checks on a new background thread whether that app is
 * now installed, marking its row, and meanwhile advances the queue to the next APK.
 */
package com.melrario.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppStatusReceiver extends BroadcastReceiver {
    private MainActivity mainActivity;
    private static final String TAG = "AppStatusReceiver";

    public AppStatusReceiver(MainActivity mainActivity_) {
        mainActivity = mainActivity_;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: intent action:" + intent.getAction());

        // taken now: the next install started below moves apkListIndexOfLastInstall on
        final int positionOfLastInstall = mainActivity.apkListIndexOfLastInstall;
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainActivity.viewManager.screenImportApps.markItemAsInstalledIfInstalled(positionOfLastInstall);
            }
        }).start();

        // Runs on the thread that delivered the broadcast, at the same time as the check above, so
        // marking and advancing can finish in either order.
        mainActivity.viewManager.screenImportApps.autoAdvanceToNextAPKInstall(positionOfLastInstall);
    }
}
