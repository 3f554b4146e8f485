/*
 * Stands in for Google Play's purchase screen, the one the billing service's BUY_INTENT opens
 * (see StandInBillingService): the user leaves it without paying, so it answers "user cancelled".
 */
package com.melrario.standin.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class StandInBuyActivity extends Activity {
    private static final String TAG = "StandInBuyActivity";

    private static final int RESPONSE_USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState_) {
        super.onCreate(savedInstanceState_);
        Log.d(TAG, "onCreate: the user does not pay");
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESPONSE_USER_CANCELED));
        finish();
    }
}
