/*
 * Robolectric tests of friend invites between two app instances in one process: MainActivity is
 * the inviter and TestHost.SecondPhone the invitee. invite() taps the drawer's Invite item and
 * takes the https link out of the share chooser. The invitee gets that link either as an
 * ACTION_VIEW intent or as install attribution, handed to the listener that the AppsFlyer shadow
 * keeps. Friend lists are read as names joined by semicolons through NearbyTest.names. The shadow
 * stores the listener only when the app registers it, so attribution can be fed only after a phone
 * has started.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melrario.lightning.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Invite a friend from the drawer and accept the invite on a second phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InviteTest.ShadowAppsFlyerLib.class)
public class InviteTest {

    /** Taps the drawer's Invite and returns the link shared through the chooser. */
    static String invite(MainActivity phone_) throws Exception {
        // The drawer is opened only after the phone reports connected.
        TestHost.waitUntil(() -> phone_.connected, 20000);
        phone_.findViewById(R.id.banner_main_menu).performClick();
        phone_.findViewById(R.id.drawer_menu_invite_layout).performClick();
        // The share is started asynchronously. peekNextStartedActivity polls without consuming the
        // intent, and getNextStartedActivity then takes it.
        TestHost.waitUntil(() -> shadowOf(phone_).peekNextStartedActivity() != null, 20000);
        Intent chooser = shadowOf(phone_).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        return text.substring(text.indexOf("https://"));
    }

    /**
     * Returns phone_'s friends list as "name;" entries, or an empty string when there are none.
     */
    static String friends(MainActivity phone_) {
        return NearbyTest.names(phone_.viewManager.screenDevicePicker.listFriends);
    }

    /** AppsFlyer's conversion listener, kept so a test hands it attribution data as AppsFlyer does. */
    @Implements(AppsFlyerLib.class)
    public static class ShadowAppsFlyerLib {
        /**
         * Static, so it is shared across tests and holds whichever listener the app registered
         * last.
         */
        static AppsFlyerConversionListener attribution;

        @Implementation
        protected void registerConversionListener(Context context_, AppsFlyerConversionListener listener_) {
            // Replaces the library method and only stores the listener, so no attribution reaches
            // the app unless a test calls the listener itself.
            attribution = listener_;
        }
    }

    @Test
    public void invitedPhoneAndInviterBecomeFriends() throws Exception {
        TestHost.startAws();
        ActivityController<MainActivity> a = TestHost.start(MainActivity.class, null);
        NearbyTest.answerNameDialog(a.get(), "Ann");
        String link = invite(a.get());
        // Ann's phone goes to the background while Bea's phone handles the invite.
        a.pause().stop();

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checks that the invite link resolves to MainActivity, so the VIEW intent reaches the
        // app.
        assertEquals(MainActivity.class.getName(), a.get().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActivityController<TestHost.SecondPhone> b;
        synchronized (FirebaseInstanceId.getInstance()) { // FCM is slow to hand out the push token: getToken blocks
            b = TestHost.start(TestHost.SecondPhone.class, view);
            NearbyTest.answerNameDialog(b.get(), "Bea");
            // A condition that is always true makes this a plain one-second wait while the lock is
            // held.
            TestHost.holdsFor(() -> true, 1000);
        }
        // Bea's phone announces the inviter by name in a dialog title.
        TestHost.waitUntil(() -> "Ann is now your friend".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()), 20000);
        b.get().viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
        // "Ann;" with the trailing separator means Ann is the only friend listed.
        TestHost.waitUntil(() -> friends(b.get()).equals("Ann;") && Phone.isOnline(b.get().melraRioSDK), 20000);
        // Bea's push token is recorded before her phone stops, to compare with what Ann's phone
        // stores.
        String token = Phone.deviceOf(b.get().melraRioSDK, true).deviceToken;
        // Stopping Bea's phone here means Ann's phone can reach Bea only by push.
        b.pause().stop(); // closed: Ann reaches Bea by push only

        a.start();
        // Only the suffix is checked, since the title begins with the new friend's name.
        TestHost.waitUntil(() -> shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString().endsWith(" is now your friend"), 20000);
        a.get().viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
        TestHost.waitUntil(() -> friends(a.get()).length() > 0, 20000);
        // Ann's first friend row carries the same device token that Bea's phone reported.
        assertEquals(token, ((DeviceListItem) a.get().viewManager.screenDevicePicker.listFriends.getAdapter().getItem(0)).device.deviceToken);
        assertEquals("Bea;", friends(a.get()));
    }

    @Test
    public void usedOrUnknownInvitesAddNobody() throws Exception {
        ActivityController<MainActivity> a = TestHost.start(MainActivity.class, null);
        NearbyTest.answerNameDialog(a.get(), "Ann");
        // The invite id is the link's "i" query parameter.
        String node = Uri.parse(invite(a.get())).getQueryParameter("i");

        ActivityController<TestHost.SecondPhone> b = TestHost.start(TestHost.SecondPhone.class, null);
        NearbyTest.answerNameDialog(b.get(), "Bea");
        // Hands Bea's app the invite id as install attribution, with no link opened.
        ShadowAppsFlyerLib.attribution.onInstallConversionDataLoaded(Collections.singletonMap("i", node));
        b.get().viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
        TestHost.waitUntil(() -> friends(b.get()).equals("Ann;"), 20000);

        // the user drops the friend; the same attribution again, and a link to no invite, bring nobody back
        b.get().viewManager.screenDevicePicker.listFriends.getAdapter().getView(0, null, null).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        // After the long press and confirm, the friends list is empty.
        assertEquals("", friends(b.get()));
        ShadowAppsFlyerLib.attribution.onInstallConversionDataLoaded(Collections.singletonMap("i", node));
        // A link whose "i" matches no invite arrives as a new intent.
        b.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://photo-share.example/ONELINK_APP_ID?pid=Ref&i=nosuchnd")));
        // The dialog count is taken now, so the check below fails if any new dialog appears or a
        // friend comes back within 1.5 seconds.
        int dialogs = ShadowDialog.getShownDialogs().size();
        TestHost.holdsFor(() -> friends(b.get()).isEmpty() && ShadowDialog.getShownDialogs().size() == dialogs, 1500);
    }
}
