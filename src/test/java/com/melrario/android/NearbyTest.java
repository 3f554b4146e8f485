/*
 * Robolectric tests of nearby discovery between a MainActivity and a TestHost.SecondPhone after
 * TestHost.joinWiFi puts both on one network. The helpers answer the name dialog, read the device
 * picker's non-friends list as "name;" entries, or look up the name listed for a device id.
 * Because lists update asynchronously, every check polls with waitUntil or holdsFor. The tests
 * cover renaming, an empty name, switching discoverable off and on in settings, and a phone
 * restarted undiscoverable; answerNameDialog and names are also used by InviteTest.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrario.lightning.Device;
import com.melrario.lightning.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Phones on the same Wi-Fi list each other as nearby, under the names they set, while discoverable. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    /** Answers the name dialog the phone shows (first launch, or the drawer's edit icon). */
    static void answerNameDialog(MainActivity phone_, String name_) throws Exception {
        // The dialogs are searched only once the phone reports connected.
        TestHost.waitUntil(() -> phone_.connected, 20000);
        // Iterating over a copy means dialogs that idle() shows during the loop are not visited on
        // this pass.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) { // idle() may show more
            // Only a showing dialog whose custom view is an EditText is treated as the name
            // dialog, and every such dialog gets name_ and its positive button.
            if (dialog.isShowing() && shadowOf((AlertDialog) dialog).getView() instanceof EditText) {
                ((EditText) shadowOf((AlertDialog) dialog).getView()).setText(name_);
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                TestHost.idle();
            }
        }
    }

    static String names(ListView list_) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list_.getAdapter().getCount(); i++) {
            // Each name is followed by ';', so contains("Ann;") does not match "Ann Lee;". An
            // empty list gives "".
            names.append(((DeviceListItem) list_.getAdapter().getItem(i)).device.deviceName).append(';');
        }
        return names.toString();
    }

    static String nearby(MainActivity phone_) {
        return names(phone_.viewManager.screenDevicePicker.listNonFriends);
    }

    /** The name phone_ lists the device id_ under among the nearby, or null. */
    static String listedAs(MainActivity phone_, String id_) {
        ListView list = phone_.viewManager.screenDevicePicker.listNonFriends;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Device device = ((DeviceListItem) list.getAdapter().getItem(i)).device;
            // Matches on deviceID and returns null when the id is not listed; a null id_ would
            // throw.
            if (id_.equals(device.deviceID)) return device.deviceName;
        }
        return null;
    }

    @Before
    public void onWifi() {
        TestHost.joinWiFi();
    }

    @Test
    public void theNameSetIsSeenByAnotherPhone() throws Exception {
        MainActivity a = TestHost.start(MainActivity.class, null).get();
        answerNameDialog(a, "Ann");
        assertEquals("Ann", ((TextView) a.findViewById(R.id.drawer_header_name)).getText().toString());
        TestHost.SecondPhone b = TestHost.start(TestHost.SecondPhone.class, null).get();
        answerNameDialog(b, "Bea");
        // Bea's phone must be on the device picker for its nearby list to fill.
        b.viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
        TestHost.waitUntil(() -> nearby(b).contains("Ann;"), 20000);

        a.findViewById(R.id.drawer_header_edit_image).performClick();
        answerNameDialog(a, "Ann Lee");
        assertEquals("Ann Lee", ((TextView) a.findViewById(R.id.drawer_header_name)).getText().toString());
        // The renamed entry must appear and the old "Ann;" must be gone, so the entry was replaced
        // rather than added.
        TestHost.waitUntil(() -> nearby(b).contains("Ann Lee;") && !nearby(b).contains("Ann;"), 20000);
    }

    @Test
    public void anEmptyNameReachesAnotherPhoneAsTheNameTheHeaderShows() throws Exception {
        MainActivity a = TestHost.start(MainActivity.class, null).get();
        answerNameDialog(a, "");
        // Ann's device id lets Bea's entry for her be found without knowing what name an empty
        // entry becomes.
        String id = Phone.deviceOf(a.melraRioSDK, true).deviceID;
        TestHost.SecondPhone b = TestHost.start(TestHost.SecondPhone.class, null).get();
        answerNameDialog(b, "Bea");
        b.viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
        TestHost.waitUntil(() -> listedAs(b, id) != null, 20000);
        // Whatever Ann's header shows for the empty name is what Bea's phone lists.
        assertEquals(TestHost.text(a, R.id.drawer_header_name), listedAs(b, id));
    }

    @Test
    public void turningDiscoverableOffAndOnLeavesAndJoinsTheNearbyList() throws Exception {
        MainActivity a = TestHost.start(MainActivity.class, null).get();
        answerNameDialog(a, "Cal");
        TestHost.SecondPhone b = TestHost.start(TestHost.SecondPhone.class, null).get();
        answerNameDialog(b, "Dee");
        b.viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
        TestHost.waitUntil(() -> nearby(b).contains("Cal;"), 20000);

        a.findViewById(R.id.drawer_menu_settings_layout).performClick();
        a.findViewById(R.id.settings_discoverable_check).performClick();
        // One click turns the discoverable preference from on to off.
        assertFalse(a.appRMS.getPrefDiscoverable());
        // Bea's list must drop Cal once Cal is no longer discoverable, and pick Cal up again after
        // the second click.
        TestHost.waitUntil(() -> !nearby(b).contains("Cal;"), 20000);
        a.findViewById(R.id.settings_discoverable_check).performClick();
        TestHost.waitUntil(() -> nearby(b).contains("Cal;"), 20000);
    }

    @Test
    public void aPhoneStartedUndiscoverableSeesOthersButIsNotSeen() throws Exception {
        ActivityController<MainActivity> a = TestHost.start(MainActivity.class, null);
        answerNameDialog(a.get(), "Eve");
        a.get().findViewById(R.id.drawer_menu_settings_layout).performClick();
        a.get().findViewById(R.id.settings_discoverable_check).performClick();
        // The phone is destroyed with discoverable off, so the setting has to survive into the
        // next launch.
        a.pause().stop().destroy();
        TestHost.SecondPhone b = TestHost.start(TestHost.SecondPhone.class, null).get();
        answerNameDialog(b, "Fay");
        b.viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);

        // No name dialog is answered on this launch; the test waits only for connected.
        MainActivity again = TestHost.start(MainActivity.class, null).get();
        TestHost.waitUntil(() -> again.connected, 20000);
        again.viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
        TestHost.waitUntil(() -> nearby(again).contains("Fay;"), 20000);
        // For 500 ms Bea's phone must not list Eve, even though Eve's phone does see Fay.
        TestHost.holdsFor(() -> !nearby(b).contains("Eve;"), 500);
    }
}
