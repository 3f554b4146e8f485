/*
 * Stands in for Google Play's in-app billing service interface (com.android.vending.billing.IInAppBillingService,
 * version 3 of the protocol), which no machine here reaches. Only the calls the app's IabHelper makes.
 * Stub.asInterface gives the interface of a binder that lives in this process, as AIDL's generated code
 * does for a local binder; there is no proxy for a service in another process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** A response code: 0 (OK) when items of type_ ("inapp") can be bought with apiVersion_. */
    int isBillingSupported(int apiVersion_, String packageName_, String type_) throws RemoteException;

    /** skusBundle_ holds ITEM_ID_LIST; the answer holds RESPONSE_CODE and DETAILS_LIST (one JSON string a product). */
    Bundle getSkuDetails(int apiVersion_, String packageName_, String type_, Bundle skusBundle_) throws RemoteException;

    /** The answer holds RESPONSE_CODE and BUY_INTENT, a PendingIntent to start for result. */
    Bundle getBuyIntent(int apiVersion_, String packageName_, String sku_, String type_, String developerPayload_) throws RemoteException;

    /** The answer holds RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion_, String packageName_, String type_, String continuationToken_) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind binder_, or null when binder_ is null or is no billing service of this process. */
        public static IInAppBillingService asInterface(IBinder binder_) {
            if (binder_ == null) return null;
            IInterface local = binder_.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
