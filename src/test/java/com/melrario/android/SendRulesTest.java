package com.melrario.android;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules a send rests on: real time only with exactly one online device, the Wi-Fi-only setting, a past
 * device on the same Wi-Fi, and nobody to send to (the walkthrough shows, but not on coming back from a code).
 */
@RunWith(RobolectricTestRunner.class)
public class SendRulesTest {

    @Test
    public void twoDevicesGetTheFilesThroughTheCloud() throws Exception {
        TestHost.joinWiFi();
        MainActivity activity = SendHost.openDevicePicker();
        Phone[] peers = {SendHost.peer(null), SendHost.peer(null)};

        // The selection box is tapped, not the row, because tapping a row sends to that one device
        // at once, as SendTest shows.
        for (Phone peer : peers) {
            SendHost.waitForRow(activity, R.id.device_picker_nearby, peer.name).findViewById(R.id.device_list_selection).performClick();
        }
        activity.findViewById(R.id.device_picker_send_bar).performClick();

        for (Phone peer : peers) {
            // Both peers answer nothing, so their first offers stay as sent and show how the
            // bundle was set up for a two-device send.
            BundleMetaData offer = peer.offer(0);
            assertEquals(0, offer.isRealTime);
            assertEquals(1, offer.isUsingCloud);
        }
    }

    @Test
    public void anOfflineDeviceGetsTheFilesThroughTheCloud() throws Exception {
        TestHost.joinWiFi();
        // "Old phone" never comes online, so it can only be reached through the past-devices list
        // and the cloud.
        SendHost.putPastDevice("OLDPHONEID", "Old phone");
        MainActivity activity = SendHost.openDevicePicker();

        SendHost.waitForRow(activity, R.id.device_picker_friends, "Old phone").performClick();

        // An offline device has no live offer to read, so the bundle is fetched from its inbox in
        // the database.
        BundleMetaData bundle = inboxOf("OLDPHONEID", activity);
        assertEquals(0, bundle.isRealTime);
        // Names are joined by "??". Each ? is escaped because split takes a regex, and three names
        // here stand for a.jpg, b.jpg and c.mp4.
        assertEquals(3, bundle.filenames.split("\\?\\?").length);
    }

    @Test
    public void theWiFiOnlySettingStopsASendOffWiFi() throws Exception {
        // No joinWiFi here, so the device is on Robolectric's mobile data, the case the Wi-Fi-only
        // setting blocks.
        MainActivity activity = SendHost.launch();
        activity.appRMS.setPrefRestrictData(true);
        SendHost.pickFiles(activity, R.id.startupButtonTransfer);

        activity.findViewById(R.id.buttonSendFiles).performClick();
        TestHost.idle();
        assertEquals(ViewManager.SCREEN.FILE_PICKER, activity.viewManager.getCurrentScreen());
        assertEquals(activity.getFSString(R.string.DISABLE_RESTRICT_DATA),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With the setting still on, joining Wi-Fi alone lets the same tap reach the picker, so
        // the check is made against the network at the time of the tap.
        TestHost.joinWiFi();
        activity.findViewById(R.id.buttonSendFiles).performClick();
        assertEquals(ViewManager.SCREEN.DEVICE_PICKER, activity.viewManager.getCurrentScreen());
    }

    @Test
    public void aPastDeviceOnTheSameWiFiIsListedOnceAmongThePastDevices() throws Exception {
        TestHost.joinWiFi();
        String id = "PEER" + System.nanoTime();
        SendHost.putPastDevice(id, "Old name");
        MainActivity activity = SendHost.openDevicePicker();
        Phone peer = SendHost.peer(id);

        // The row is looked up by the peer's current name, not the saved "Old name", so this waits
        // for the live device to be matched to its past entry.
        SendHost.waitForRow(activity, R.id.device_picker_friends, peer.name);
        // The nearby list is checked only after the picker has seen a device on this Wi-Fi, so its
        // chance to list the peer there has passed.
        TestHost.waitUntil(() -> activity.viewManager.screenWizardPickRecvDevice.getAreThereDevicesOnSameWiFiAsMe(), 20000);
        TestHost.idle();
        ListView nearby = activity.findViewById(R.id.device_picker_nearby);
        for (int i = 0; i < nearby.getCount(); i++) {
            assertNotEquals(id, ((DeviceListItem) nearby.getItemAtPosition(i)).device.deviceID);
        }
    }

    @Test
    public void withNobodyToSendToTheListsAreEmptyAndTheWalkthroughShowsOnce() throws Exception {
        MainActivity activity = SendHost.openDevicePicker();

        assertEquals(0, ((ListView) activity.findViewById(R.id.device_picker_nearby)).getCount());
        assertEquals(0, ((ListView) activity.findViewById(R.id.device_picker_friends)).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.device_picker_send_bar).getVisibility());
        AlertDialog walkthrough = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getFSString(R.string.DEVICE_PICKER_TUTORIAL), shadowOf(walkthrough).getMessage().toString());
        walkthrough.dismiss();

        activity.findViewById(R.id.device_picker_send_with_code).performClick();
        assertEquals(ViewManager.SCREEN.SEND_WITH_CODE, activity.viewManager.getCurrentScreen());
        activity.onBackPressed();
        assertEquals(ViewManager.SCREEN.DEVICE_PICKER, activity.viewManager.getCurrentScreen());
        // The latest dialog is still the one already dismissed, so coming back from the code
        // screen opened no new walkthrough.
        assertEquals(walkthrough, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The bundle activity_'s device put in the inbox of device id_, once it is there. */
    private static BundleMetaData inboxOf(String id_, MainActivity activity_) throws Exception {
        // The inbox is keyed by recipient ID and then sender ID, so this device's own install ID
        // comes from its LightningRMS preferences.
        String myID = activity_.getSharedPreferences("LightningRMS", 0).getString("UNIQUE_INSTALL_ID", null);
        // A captured local must be effectively final, so the listener and the wait share the
        // bundle through this holder.
        AtomicReference<BundleMetaData> bundle = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference("inbox").child(id_).child(myID).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot_) {
                // If several bundles are there, the last child read wins.
                for (DataSnapshot child : snapshot_.getChildren()) bundle.set(child.getValue(BundleMetaData.class));
            }

            public void onCancelled(DatabaseError error_) {
            }
        });
        TestHost.waitUntil(() -> bundle.get() != null, 20000);
        return bundle.get();
    }
}
