// Stand-in for Play services' GooglePlayServicesUtil: the stand-ins are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    /**
     * Always SUCCESS; the library checks the device's Play services.
     */
    public static int isGooglePlayServicesAvailable(Context context_) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode_, Activity activity_, int requestCode_) {
        return new AlertDialog.Builder(activity_).setMessage("Google Play services error " + errorCode_).create();
    }
}
