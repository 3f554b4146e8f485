/*
 * Writes a line to standard output for each received broadcast and does nothing with the intent.
 */
package com.melrario.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("SmsReceiver: onReceive");
    }
}
