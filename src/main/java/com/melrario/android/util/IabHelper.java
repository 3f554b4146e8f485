package com.melrario.android.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3 of its protocol): binds it, checks that
 * in-app items can be bought, reads what the user owns and what products cost, and runs the buy flow.
 * A purchase is accepted only when the service's signature of it verifies against the app's public key.
 * Listeners are called on the main thread, never from inside the call that started the query.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // errors found on this side of the service
    private static final int ERROR_REMOTE_EXCEPTION = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_VERIFICATION_FAILED = -1003;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result_);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result_, Inventory inventory_);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result_, Purchase purchase_);
    }

    /** Thrown when a query or a purchase is asked for while another one has not finished. */
    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message_) {
            super(message_);
        }
    }

    private final Context context;
    private final String publicKeyBase64;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;

    private ServiceConnection serviceConnection;
    private IInAppBillingService service;

    private String asyncOperation;          // the query or purchase running, null when none
    private boolean disposeAfterAsync;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /** publicKeyBase64_: the app's RSA public key (X.509, base64), against which purchases are verified. */
    public IabHelper(Context context_, String publicKeyBase64_) {
        context = context_;
        publicKeyBase64 = publicKeyBase64_;
    }

    public void enableDebugLogging(boolean enable_) {
        debugLogging = enable_;
    }

    private void logDebug(String msg_) {
        if (debugLogging) Log.d(TAG, msg_);
    }

    /** Binds the billing service; listener_ learns whether in-app items can be bought. */
    public void startSetup(final OnIabSetupFinishedListener listener_) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name_, IBinder binder_) {
                service = IInAppBillingService.Stub.asInterface(binder_);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service behind the binding");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup done" : "In-app items not supported");
                    } catch (RemoteException e) {
                        result = new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service failed during setup");
                    }
                }
                logDebug("startSetup: " + result);
                listener_.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name_) {
                logDebug("Billing service disconnected");
                service = null;
            }
        };

        logDebug("startSetup: binding the billing service");
        Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener_.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not found"));
        }
    }

    /** Unbinds the service now, or when the running query or purchase has finished. */
    public void disposeWhenFinished() {
        if (asyncOperation != null) {
            disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        logDebug("Disposing");
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
        disposeAfterAsync = false;
    }

    private void flagStartAsync(String operation_) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException(operation_ + " refused: " + asyncOperation + " has not finished");
        }
        asyncOperation = operation_;
        logDebug("Started " + operation_);
    }

    private void flagEndAsync() {
        logDebug("Finished " + asyncOperation);
        asyncOperation = null;
        if (disposeAfterAsync) dispose();
    }

    /** Reads what the user owns. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener_) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener_);
    }

    /**
     * Reads what the user owns and, when querySkuDetails_, the details (price) of the products in
     * moreItemSkus_. The app sells no subscriptions: moreSubsSkus_ is not asked about.
     */
    public void queryInventoryAsync(final boolean querySkuDetails_, final List<String> moreItemSkus_,
                                    List<String> moreSubsSkus_, final QueryInventoryFinishedListener listener_)
            throws IabAsyncInProgressException {
        flagStartAsync("inventory query");
        // the calls are short; they run from the main thread's queue so that the answer comes later, on that thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails_ && moreItemSkus_ != null) {
                        response = querySkuDetails(inventory, moreItemSkus_);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory read" : "Inventory could not be read");
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service failed during the inventory query");
                } catch (JSONException e) {
                    result = new IabResult(ERROR_BAD_RESPONSE, "Bad JSON from the billing service: " + e.getMessage());
                }
                logDebug("queryInventory: " + result);
                flagEndAsync();
                listener_.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /** Adds the user's in-app purchases whose signature verifies; the others are left out. */
    private int queryPurchases(Inventory inventory_) throws RemoteException, JSONException {
        // one product is sold, so the answer never runs past the first page (no continuation token)
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;

        ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
        if (!owned.containsKey(INAPP_PURCHASE_ITEM_LIST) || dataList == null || signatureList == null
                || dataList.size() != signatureList.size()) {
            return ERROR_BAD_RESPONSE;
        }
        for (int i = 0; i < dataList.size(); i++) {
            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                inventory_.addPurchase(new Purchase(dataList.get(i)));
            } else {
                Log.d(TAG, "queryPurchases: signature not verified, purchase left out: " + dataList.get(i));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory_, List<String> skus_) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(skus_));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = getResponseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;

        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
        if (detailsList == null) return ERROR_BAD_RESPONSE;
        for (String json : detailsList) {
            inventory_.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Starts the store's buy flow for sku_; the store's screen answers to act_'s onActivityResult, which
     * hands it to handleActivityResult. extraData_ is the developer payload, given back in the purchase.
     */
    public void launchPurchaseFlow(Activity act_, String sku_, int requestCode_,
                                   OnIabPurchaseFinishedListener listener_, String extraData_)
            throws IabAsyncInProgressException {
        flagStartAsync("purchase of " + sku_);
        IabResult failure;
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku_, ITEM_TYPE_INAPP, extraData_);
            int response = getResponseCode(buy);
            PendingIntent buyIntent = (response == BILLING_RESPONSE_RESULT_OK) ? (PendingIntent) buy.getParcelable(BUY_INTENT) : null;
            if (buyIntent != null) {
                purchaseRequestCode = requestCode_;
                purchaseListener = listener_;
                act_.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode_, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? ERROR_BAD_RESPONSE : response, "No buy intent for " + sku_);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(ERROR_SEND_INTENT_FAILED, "The store's buy screen could not be started");
        } catch (RemoteException e) {
            failure = new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service failed to start the purchase");
        }
        logDebug("launchPurchaseFlow: " + failure);
        purchaseListener = null;
        flagEndAsync();
        listener_.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands the store's answer to the purchase started by launchPurchaseFlow to its listener.
     * @return false when the result is not that of the running purchase.
     */
    public boolean handleActivityResult(int requestCode_, int resultCode_, Intent data_) {
        if (purchaseListener == null || requestCode_ != purchaseRequestCode) return false;

        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        int response = (data_ == null) ? ERROR_BAD_RESPONSE : getResponseCode(data_.getExtras());
        Purchase purchase = null;
        IabResult result;
        if (resultCode_ != Activity.RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase failed");
        } else {
            String purchaseData = data_.getStringExtra(INAPP_PURCHASE_DATA);
            if (!verifyPurchase(purchaseData, data_.getStringExtra(INAPP_DATA_SIGNATURE))) {
                result = new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature not verified");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase done");
                } catch (JSONException e) {
                    result = new IabResult(ERROR_BAD_RESPONSE, "Bad purchase data: " + e.getMessage());
                }
            }
        }
        logDebug("handleActivityResult: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** The service leaves RESPONSE_CODE out when it is OK, and sends it as an int or a long. */
    private static int getResponseCode(Bundle bundle_) {
        if (bundle_ == null) return ERROR_BAD_RESPONSE;
        Object code = bundle_.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        return (code instanceof Number) ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
    }

    /** True when signature_ (base64) is the service's SHA1withRSA signature of data_ under the app's public key. */
    private boolean verifyPurchase(String data_, String signature_) {
        if (TextUtils.isEmpty(data_) || TextUtils.isEmpty(signature_) || TextUtils.isEmpty(publicKeyBase64)) return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT))));
            verifier.update(data_.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature_, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d(TAG, "verifyPurchase: not verified: " + e);
            return false;
        }
    }
}
