/*
 * Stands in for Google Play's in-app billing service (the service behind the action
 * com.android.vending.billing.InAppBillingService.BIND), which no machine here reaches.
 * It answers as the store does for a user who has not paid: in-app billing is supported, the app's
 * product has a price, the user owns nothing, and the buy flow (StandInBuyActivity) ends with the user
 * cancelling. Nothing here can make the user paid. The host that runs the app hands this service's
 * binder to the app's bindService.
 */
package com.melrario.standin.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class StandInBillingService extends Service {
    private static final String TAG = "StandInBillingService";

    private static final int RESPONSE_OK = 0;
    // The product the store sells for the app (the app's MainActivity.SKU_PREMIUM), with its price.
    private static final String SKU_PREMIUM = "premium_1";
    private static final String SKU_PREMIUM_DETAILS = "{\"productId\":\"premium_1\",\"type\":\"inapp\",\"price\":\"$2.99\","
            + "\"price_amount_micros\":2990000,\"price_currency_code\":\"USD\",\"title\":\"Premium\",\"description\":\"No ads\"}";

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion_, String packageName_, String type_) {
            return RESPONSE_OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion_, String packageName_, String type_, Bundle skusBundle_) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle_.getStringArrayList("ITEM_ID_LIST");
            if (skus != null && skus.contains(SKU_PREMIUM)) {
                details.add(SKU_PREMIUM_DETAILS);
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESPONSE_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion_, String packageName_, String type_, String continuationToken_) {
            // this user has bought nothing
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESPONSE_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion_, String packageName_, String sku_, String type_, String developerPayload_) {
            Log.d(TAG, "getBuyIntent: " + sku_);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESPONSE_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this, 0,
                    new Intent(StandInBillingService.this, StandInBuyActivity.class), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent_) {
        return binder;
    }
}
