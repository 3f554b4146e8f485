/*
 * Drives the premium purchase through the buy screen and checks whether the app ends up paid. The
 * first test starts with the default billing service at a price of $2.99. It checks that leaving
 * StandInBuyActivity without paying closes the wait dialog, and that a purchase whose signature
 * does not match leaves the app unpaid. The second test reaches the buy screen through a pairing
 * bundle. There, a correctly signed purchase turns premium on, removes the ad row from the video
 * tab and goes on to the category wizard and then to progress. PayingStore is an in-process
 * billing service with its own RSA key. switchToPayingStore binds it and gives the app an
 * IabHelper holding its public key, so only data signed with that key passes.
 */
package com.melrario.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.melrario.android.util.IabHelper;
import com.melrario.lightning.BundleMetaData;
import com.melrario.standin.billing.StandInBillingService;
import com.melrario.standin.billing.StandInBuyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Buying premium through the buy screen: unpaid with the billing stand-in, premium with a paying store. */
@RunWith(RobolectricTestRunner.class)
public class BuyPremiumTest {

    /**
     * The purchase data sent back as INAPP_PURCHASE_DATA. The signature is checked over exactly
     * these bytes, so a signature made over any other text fails.
     */
    static final String PURCHASE = "{\"productId\":\"premium_1\",\"developerPayload\":\"\",\"purchaseState\":0}";

    /** A store where the user pays: it signs purchases with its own key, which the test hands to the app's helper. */
    static class PayingStore extends IInAppBillingService.Stub {
        /**
         * A fresh key pair for each store. The private key signs purchases, and the public key,
         * Base64-encoded from its X.509 form, is handed to IabHelper.
         */
        final KeyPair keys;

        PayingStore() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }

        /**
         * Signs the UTF-8 bytes with SHA1withRSA and returns Base64 without line breaks, the form
         * sent as INAPP_DATA_SIGNATURE.
         */
        String sign(String data_) throws Exception {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data_.getBytes("UTF-8"));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        }

        /**
         * Returning 0, the billing API's OK code, lets the helper's setup succeed.
         */
        public int isBillingSupported(int apiVersion_, String packageName_, String type_) { return 0; }
        public Bundle getSkuDetails(int apiVersion_, String packageName_, String type_, Bundle skus_) { return null; }
        public Bundle getPurchases(int apiVersion_, String packageName_, String type_, String token_) { return null; }
        /**
         * Returns a buy intent aimed at an action no activity handles. The test never runs it; it
         * only hands a result back for the request it starts.
         */
        public Bundle getBuyIntent(int apiVersion_, String packageName_, String sku_, String type_, String payload_) {
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("paying.store.buy"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    /** Binds the paying store in place of the stand-in and gives MainActivity a helper that knows its key. */
    static PayingStore switchToPayingStore(MainActivity activity_) throws Exception {
        PayingStore store = new PayingStore();
        // Binding with the in-app billing bind intent now resolves to StandInBillingService's
        // component but returns this store as the binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(RuntimeEnvironment.getApplication(), StandInBillingService.class), store);
        // A new helper is built with the store's public key, so purchases are checked against that
        // key; its setup callback is ignored, and idling lets the bind and setup finish.
        activity_.mHelper = new IabHelper(activity_, Base64.encodeToString(store.keys.getPublic().getEncoded(), Base64.NO_WRAP));
        activity_.mHelper.startSetup(result_ -> { });
        TestHost.idle();
        return store;
    }

    /** Taps Buy and returns the intent of the store's buy screen the app started. */
    static Intent tapBuy(MainActivity activity_) {
        // getNextStartedActivity returns the intent the app started on Buy, which receiveResult
        // then uses as the request being answered.
        activity_.findViewById(R.id.buyButton).performClick();
        TestHost.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static boolean videoTabHasAdRow(MainActivity activity_) {
        // The throwaway ListView only serves as the parent for building row 0 of the video tab,
        // which holds adViewVideoTab when ads are shown.
        ListView list = new ListView(activity_);
        return activity_.viewManager.screenFilePicker.videosListAdAdapter.getView(0, null, list)
                .findViewById(R.id.adViewVideoTab) != null;
    }

    @Test
    public void startsUnpaidAndAFailedOrCancelledPurchaseChangesNothing() throws Exception {
        TestHost.startDatabase();
        MainActivity activity = TestHost.launch();
        // Waits until the price string is set; 5000 is the time limit given to waitUntil.
        TestHost.waitUntil(() -> activity.upgradePriceStr != null, 5000);
        assertEquals("$2.99", activity.upgradePriceStr);
        assertFalse(activity.appRMS.getIsPaidVersion());

        // Opens the menu from the banner and taps the no-ads item, which must lead to the BUY_NOW
        // screen.
        activity.findViewById(R.id.banner_main_menu).performClick();
        activity.findViewById(R.id.drawer_menu_noads_layout).performClick();
        TestHost.idle();
        assertEquals(ViewManager.SCREEN.BUY_NOW, activity.viewManager.getCurrentScreen());

        // the stand-in's buy screen: the user leaves without paying
        Intent buy = tapBuy(activity);
        // StandInBuyActivity is created with the buy intent, and the result code and data it set
        // are passed back to MainActivity as the answer to that request.
        StandInBuyActivity storeScreen = Robolectric.buildActivity(StandInBuyActivity.class, buy).create().get();
        shadowOf(activity).receiveResult(buy, shadowOf(storeScreen).getResultCode(), shadowOf(storeScreen).getResultIntent());
        TestHost.idle();
        assertFalse(activity.progressWaitForPurchaseDialog.isShowing());

        // a purchase whose signature is not the store's
        PayingStore store = switchToPayingStore(activity);
        // The signature covers "{}" rather than PURCHASE, so the check fails and nothing may
        // change: still unpaid, still on the buy screen, Buy still showing.
        shadowOf(activity).receiveResult(tapBuy(activity), Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", store.sign("{}")));
        TestHost.idle();

        assertFalse(activity.appRMS.getIsPaidVersion());
        assertEquals(ViewManager.SCREEN.BUY_NOW, activity.viewManager.getCurrentScreen());
        assertTrue(activity.findViewById(R.id.buyButton).isShown());
    }

    @Test
    public void buyingFromTheDuplicateMakesThePremiumAppWithoutAdsAndGoesOn() throws Exception {
        TestHost.startDatabase();
        MainActivity activity = TestHost.launch();
        // Before buying, the video tab's first row must be an ad.
        activity.findViewById(R.id.startupButtonTransfer).performClick();
        TestHost.idle();
        assertTrue(videoTabHasAdRow(activity));

        // the new phone accepted the pairing: the duplicate's categories show
        BundleMetaData pairing = new BundleMetaData();
        pairing.isJustPairing = 1;
        activity.onBundleISentAcknowledged(true, pairing, false);
        TestHost.idle();
        activity.findViewById(R.id.wizard3ButtonContinue).performClick();
        TestHost.idle();
        assertEquals(ViewManager.SCREEN.BUY_NOW, activity.viewManager.getCurrentScreen());

        PayingStore store = switchToPayingStore(activity);
        // Signed over exactly PURCHASE, so the check passes.
        shadowOf(activity).receiveResult(tapBuy(activity), Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", store.sign(PURCHASE)));
        TestHost.idle();
        assertTrue(activity.appRMS.getIsPaidVersion());
        assertFalse(videoTabHasAdRow(activity));
        // After the purchase the flow returns to the category wizard, and Continue from there
        // starts the transfer's progress screen.
        assertEquals(ViewManager.SCREEN.WIZARD_CAT, activity.viewManager.getCurrentScreen());

        activity.findViewById(R.id.wizard3ButtonContinue).performClick();
        TestHost.idle();
        assertEquals(ViewManager.SCREEN.PROGRESS, activity.viewManager.getCurrentScreen());
    }
}
