/*
 * Forwards every broadcast it gets to one listener, reading nothing of the intent but its action
 * for the log; which broadcasts arrive depends on how the receiver is registered.
 */
package com.melrario.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Tells its listener when the billing service broadcasts that the user's purchases changed (com.android.vending.billing.PURCHASES_UPDATED). */
public class IabBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "IabBroadcastReceiver";

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener_) {
        listener = listener_;
    }

    @Override
    public void onReceive(Context context_, Intent intent_) {
        Log.d(TAG, "onReceive: " + intent_.getAction());
        // The listener learns only that something changed, not what, so it has to query the
        // purchases itself.
        listener.receivedBroadcast();
    }
}
