package com.melrario.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ways to start a send, from the app's start: to a device on the same Wi-Fi, to a computer, with a code
 * to a phone that is not listed, a file shared in from another app; and removing a past device.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    @Test
    public void sendsToTheOtherPhoneOnTheSameWiFi() throws Exception {
        TestHost.joinWiFi();
        MainActivity activity = SendHost.openDevicePicker();
        Phone peer = SendHost.peer(null);

        // Tapping the row, not its selection box, starts a send to this one device.
        SendHost.waitForRow(activity, R.id.device_picker_nearby, peer.name).performClick();

        BundleMetaData offer = peer.offer(0);
        // Three files: the two Camera photos and the video that pickFiles selected.
        assertEquals(3, offer.numFiles);
        assertEquals(activity.appRMS.getDisplayName(), offer.senderDeviceName);
        assertEquals(1, offer.isRealTime);
        assertEquals(ViewManager.SCREEN.PROGRESS, activity.viewManager.getCurrentScreen());
    }

    @Test
    public void sendsToAComputerWithACode() throws Exception {
        TestHost.joinWiFi();
        MainActivity activity = SendHost.launch();
        // Starting from the computer button, the send button leads straight to the code screen,
        // with no device picker in between.
        SendHost.pickFiles(activity, R.id.startupButtonSendToComputer);
        activity.findViewById(R.id.buttonSendFiles).performClick();

        assertEquals(ViewManager.SCREEN.SEND_WITH_CODE, activity.viewManager.getCurrentScreen());
        // The code is shown with spaces for reading, and they are removed so it matches the
        // database key.
        String code = ((TextView) activity.findViewById(R.id.send_code_code)).getText().toString().replace(" ", "");
        // the computer's web receiver takes the bundle at the code, asking for the cloud, and fetches what lands
        DatabaseReference head = FirebaseDatabase.getInstance().getReference("sendWithCode").child("realTime").child(code);
        AtomicReference<BundleMetaData> bundle = new AtomicReference<>();
        head.addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot_) {
                bundle.set(snapshot_.getValue(BundleMetaData.class));
            }

            public void onCancelled(DatabaseError error_) {
            }
        });
        TestHost.waitUntil(() -> bundle.get() != null, 20000);
        // Until something answers at the code, the bundle stays unmatched.
        assertEquals("unmatched", bundle.get().matchStatus);
        // The test writes as the receiver would. matchStatus goes last, so the device type and
        // cloud flag are already in place when the match is seen.
        head.child("recvDeviceType").setValue("computer");
        head.child("recvMustUseCloud").setValue("1");
        head.child("matchStatus").setValue("matched");
        // Waiting for three names, not just a non-null field, lets the filenames fill in
        // completely first.
        TestHost.waitUntil(() -> bundle.get().filenames != null && bundle.get().filenames.split("\\?\\?").length == 3, 20000);
        // The order of names in the bundle is not fixed, so they are sorted before comparing.
        assertEquals("a.jpg??b.jpg??c.mp4", sorted(bundle.get().filenames));

        for (String name : bundle.get().filenames.split("\\?\\?")) {
            URL url = new URL("http://127.0.0.1:" + TestHost.startAws().getPort() + "/" + bundle.get().bucket + "/"
                    + bundle.get().senderDeviceID + "/" + bundle.get().bundleID + "/" + name);
            try (InputStream in = url.openStream()) {
                // Each download must match, byte for byte, the file putMedia wrote. The name is
                // the failure message.
                assertArrayEquals(name, Files.readAllBytes(SendHost.file(name).toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void sendsWithACodeThePhoneThatIsNotListedTypesIn() throws Exception {
        TestHost.joinWiFi();
        MainActivity activity = SendHost.openDevicePicker();
        Phone peer = SendHost.peer(null);

        // The peer is online and listed, yet the code path is used, as for a phone that does not
        // show up.
        activity.findViewById(R.id.device_picker_send_with_code).performClick();

        assertEquals(ViewManager.SCREEN.SEND_WITH_CODE, activity.viewManager.getCurrentScreen());
        assertTrue(TestHost.texts(activity.getWindow().getDecorView()).contains("Send with a code"));
        String code = ((TextView) activity.findViewById(R.id.send_code_code)).getText().toString().replace(" ", "");
        // The peer types in the code through its own SDK, which must accept it.
        assertTrue(peer.sdk.receiveWithCode(code));
        TestHost.waitUntil(() -> peer.transfersComplete > 0, 20000);
        // All three picked files must arrive in a single transfer.
        assertEquals(3, peer.numDone);
        assertEquals(3, peer.filesInLastTransfer);
        TestHost.waitFor(activity, ViewManager.SCREEN.RESULT);
        assertEquals("Sent to " + peer.name, TestHost.text(activity, R.id.result_title_1));
    }

    @Test
    public void aFileSharedInOpensTheDevicePickerWithIt() throws Exception {
        SendHost.putMedia();
        // MediaStore rows are numbered from 1 in MEDIA's order, so images/media/1 is a.jpg (i = 0,
        // _id 1) and video/media/3 is c.mp4 (i = 2, _id 3).
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        ActivityController<MainActivity> controller = TestHost.start(MainActivity.class, share);

        assertEquals(ViewManager.SCREEN.DEVICE_PICKER, controller.get().viewManager.getCurrentScreen());
        assertEquals(Arrays.asList(SendHost.file("a.jpg").getPath()), controller.get().viewManager.screenDevicePicker.getPathsOfFilesToSend());

        // shared again while the app runs
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/3")));
        // The second share replaces the first file instead of adding to it.
        assertEquals(Arrays.asList(SendHost.file("c.mp4").getPath()), controller.get().viewManager.screenDevicePicker.getPathsOfFilesToSend());
    }

    @Test
    public void severalFilesSharedIntoTheRunningAppAreSentToThePhoneTapped() throws Exception {
        TestHost.joinWiFi();
        TestHost.startAws();
        SendHost.putMedia();
        // start is used instead of startConnected so the controller stays at hand for newIntent
        // and the lifecycle steps.
        ActivityController<MainActivity> controller = TestHost.start(MainActivity.class, null);
        MainActivity activity = controller.get();
        TestHost.waitUntil(() -> activity.connected, 20000);
        // This phone is made directly, not through SendHost.peer, so answer keeps its default
        // rather than null and the transfer really runs.
        Phone peer = new Phone("Phone " + System.nanoTime()).online();

        // in the background (Home), another app shares two files into it, and it comes back
        controller.pause().stop();
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                Uri.parse("content://media/external/images/media/1"), Uri.parse("content://media/external/video/media/3")))));
        controller.restart().resume();
        TestHost.idle();

        assertEquals(ViewManager.SCREEN.DEVICE_PICKER, activity.viewManager.getCurrentScreen());
        // The paths follow the order of the shared URIs.
        assertEquals(Arrays.asList(SendHost.file("a.jpg").getPath(), SendHost.file("c.mp4").getPath()),
                activity.viewManager.screenDevicePicker.getPathsOfFilesToSend());
        SendHost.waitForRow(activity, R.id.device_picker_nearby, peer.name).performClick();
        TestHost.waitUntil(() -> peer.numDone == 2, 20000);
        // Arrival order is not assumed, so the received names are sorted.
        assertEquals(Arrays.asList("a.jpg", "c.mp4"), peer.received.stream().map(p_ -> new File(p_).getName()).sorted().collect(Collectors.toList()));
        peer.sdk.onClose();
    }

    @Test
    public void aShareThatLaunchedTheAppIsNotHandledAgainWhenTheUserComesBack() throws Exception {
        SendHost.putMedia();
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        ActivityController<MainActivity> controller = TestHost.start(MainActivity.class, share);
        MainActivity activity = controller.get();
        // Two Back presses take the share's device picker back to the start screen.
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(ViewManager.SCREEN.STARTUP_CHOICE, activity.viewManager.getCurrentScreen());

        controller.pause().stop(); // Home
        // The launch intent still carries the share, yet returning must not open the picker again.
        controller.restart().resume();
        TestHost.idle();

        assertEquals(ViewManager.SCREEN.STARTUP_CHOICE, activity.viewManager.getCurrentScreen());
    }

    @Test
    public void deletingAPastDeviceRemovesItFromTheListAndTheFriendsFile() throws Exception {
        SendHost.putPastDevice("OLDPHONEID", "Old phone");
        MainActivity activity = SendHost.openDevicePicker();

        // A long press asks before deleting, and the positive button confirms.
        SendHost.waitForRow(activity, R.id.device_picker_friends, "Old phone").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();

        assertEquals(0, ((ListView) activity.findViewById(R.id.device_picker_friends)).getCount());
        File friends = new File(RuntimeEnvironment.getApplication().getFilesDir(), "FSFRIENDS1");
        // putPastDevice wrote a writeInt count of 1 and nine UTF strings. After the delete only
        // the 4-byte int is left, with no entries after it.
        assertEquals(4, friends.length()); // the count, 0
    }

    @Test
    public void theSendButtonShowsOnlyWithSomethingSelected() throws Exception {
        MainActivity activity = SendHost.launch();
        activity.findViewById(R.id.startupButtonTransfer).performClick();
        TestHost.idle();
        View send = activity.findViewById(R.id.buttonSendFiles);
        // Nothing is picked yet, so there is no send button.
        assertEquals(View.GONE, send.getVisibility());

        activity.findViewById(R.id.pick_tab_video).performClick();
        TestHost.idle();
        View video = activity.findViewById(R.id.videosListView).findViewById(R.id.videos_row_layout);
        video.performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        // A second tap on the same video clears it, and the button hides again.
        video.performClick();
        assertEquals(View.GONE, send.getVisibility());
    }

    /**
     * Sorts a "??"-joined list by name, so "c.mp4??a.jpg??b.jpg" becomes "a.jpg??b.jpg??c.mp4".
     */
    private static String sorted(String filenames_) {
        String[] names = filenames_.split("\\?\\?");
        Arrays.sort(names);
        return String.join("??", names);
    }
}
