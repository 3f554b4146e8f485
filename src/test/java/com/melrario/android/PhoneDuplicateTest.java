/*
 * Robolectric tests of the old phone's side of a phone duplicate. DuplicateHost.setUp stages the
 * content with a free-space figure, online() brings up a Phone SDK as the new phone, and launch
 * and pair drive the wizard to the category screen; payAndContinue or the wizard's continue button
 * then starts sending. The tests check category counts, byte-identical received files, pausing and
 * resuming, pairing through a code with a second app instance, refusal when the new phone has no
 * room, an iPhone pairing, and the resume count after a large transfer. closePhones runs after
 * every test.
 */
package com.melrario.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.Phone;
import com.melrario.standin.play.PlayStoreStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static com.melrario.android.TestHost.click;
import static com.melrario.android.TestHost.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old phone's side of a phone duplicate, from the app's start; the new phone is a second SDK, or
 * for a duplicate through a code the app on a second phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDuplicateTest {

    static String category(MainActivity activity_, int id_) {
        // Reads the label inside a wizard category row, such as "Photos (2)".
        return ((TextView) activity_.findViewById(id_).findViewById(R.id.wizard_list_name)).getText().toString();
    }

    @After
    public void closePhones() {
        // Runs after every test, whether it passed or failed.
        DuplicateHost.closePhones();
    }

    @Test
    public void duplicatesTheOldPhoneOntoTheNewOne() throws Exception {
        // The no-room test passes 50 here instead of 50000.
        DuplicateHost.setUp(50000);
        // A separate DeviceContent counts the call log rows that the new phone ends up with.
        DeviceContent newPhoneCalls = new DeviceContent();
        Phone newPhone = DuplicateHost.online("New phone");
        // the call log file is made before it goes out: from then on the call log is the new phone's
        newPhone.onFileStarted = path -> { if (path.endsWith(".cll")) newPhoneCalls.register("call_log"); };
        MainActivity activity = DuplicateHost.launch();

        DuplicateHost.pair(activity, newPhone);
        assertEquals("Photos (2)", category(activity, R.id.wizardItemPhotos));
        assertEquals("Call logs (2)", category(activity, R.id.wizardItemCallLogs));
        assertEquals("Text messages (3)", category(activity, R.id.wizardItemSMS));
        click(activity, R.id.wizard3ButtonContinue);
        // Without premium, continue lands on BUY_NOW and no files are queued (null).
        assertEquals(ViewManager.SCREEN.BUY_NOW, activity.viewManager.getCurrentScreen());
        assertNull(activity.viewManager.screenDevicePicker.getPathsOfFilesToSend());

        // Marks the app premium as if the purchase had just finished; the second continue then
        // starts the send.
        activity.setAppToPremiumJustAfterUserBuysApp(false);
        TestHost.idle();
        click(activity, R.id.wizard3ButtonContinue);
        TestHost.waitUntil(() -> newPhone.transfersComplete > 0, 30000);
        // Once the new phone finishes, the old phone returns to the file picker.
        TestHost.waitFor(activity, ViewManager.SCREEN.FILE_PICKER);
        File received = new File(Environment.getExternalStorageDirectory(), "MelraRio");
        for (File f : new File[]{DuplicateHost.photo1, DuplicateHost.photo2, DuplicateHost.video}) {
            // Photos and the video arrive byte for byte in the MelraRio folder.
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(received, f.getName()).toPath()));
        }
        File toImport = new File(Environment.getExternalStorageDirectory(), "TMMDUP");
        // Contacts arrive in TMMDUP as one vCard file per contact, and text messages as a single
        // smsMessages.sms file.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEND:VCARD\n", Files.readString(new File(toImport, "Ann.vcf").toPath()));
        assertTrue(new File(toImport, "Bob.vcf").exists() && new File(toImport, "smsMessages.sms").exists());
        // Two call log rows, matching "Call logs (2)".
        assertEquals(2, newPhoneCalls.rows(CallLog.Calls.CONTENT_URI).size());
    }

    @Test
    public void pausesAndResumesWithTheRest() throws Exception {
        DuplicateHost.setUp(50000);
        Phone newPhone = DuplicateHost.online("New phone");
        // held tells the test that the new phone is paused mid-transfer, and release lets it go
        // on.
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // the new phone takes in the first file and holds as the second starts coming
        newPhone.onFileStarted = path -> {
            // Blocks only when the second file starts (one file received) and only once: after
            // release counts down, later files pass through.
            if (newPhone.received.size() == 1 && release.getCount() > 0) {
                held.countDown();
                // An interruption is swallowed, which only ends the wait early.
                try { release.await(); } catch (InterruptedException e) { }
            }
        };
        MainActivity activity = DuplicateHost.launch();
        DuplicateHost.pair(activity, newPhone);
        DuplicateHost.payAndContinue(activity);
        // Also waits until the progress bar has moved, so the stop comes mid-duplicate.
        TestHost.waitUntil(() -> held.getCount() == 0 && ((ProgressBar) activity.findViewById(R.id.progress_bar_duplicate)).getProgress() > 0, 20000);

        click(activity, R.id.duplicateStopButton);
        DuplicateHost.answer(Dialog.BUTTON_POSITIVE);
        // The held file is released only after the new phone has seen the cancel.
        TestHost.waitUntil(() -> newPhone.otherCanceled, 10000);
        release.countDown();
        TestHost.waitFor(activity, ViewManager.SCREEN.STARTUP_CHOICE);

        click(activity, R.id.startupButtonDuplicate);
        DuplicateHost.waitShown(activity, R.id.duplicateResume);
        // Only the first of the 7 files was received before the stop.
        assertEquals("1 of 7 complete", text(activity, R.id.duplicateResumeStatus));
        click(activity, R.id.duplicateResume);
        TestHost.waitFor(activity, ViewManager.SCREEN.WIZARD_CAT);
        // One of the two contacts was already sent.
        assertEquals("Contacts (1/2)", category(activity, R.id.wizardItemContacts));
        click(activity, R.id.wizard3ButtonContinue);
        TestHost.waitUntil(() -> newPhone.transfersComplete > 0, 30000);
        // 7 files minus the 1 received before the pause leaves 6.
        assertEquals(6, newPhone.filesInLastTransfer);
        // Ann's vCard is received only once across the two runs.
        assertEquals(1, newPhone.received.stream().filter(p -> p.endsWith("/Ann.vcf")).count());
        // The text messages file is the last to arrive.
        assertTrue(newPhone.received.get(newPhone.received.size() - 1).endsWith("/TMMDUP/smsMessages.sms"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MelraRio/v.mp4").exists());
    }

    @Test
    public void duplicatesWithACodeWhenTheNewPhoneIsNotListed() throws Exception {
        DuplicateHost.setUp(50000);
        // Starts a local store server for the two package names, and the app reads its address
        // from the melrario.play.url property.
        PlayStoreStandIn store = PlayStoreStandIn.start(0, "com.example.notes", "com.example.maps");
        System.setProperty("melrario.play.url", store.getURL());
        for (String name : new String[]{"Notes", "Maps"}) {
            // Each app is installed on the shadow package manager with an apk written by
            // DeviceContent.write, and its archive info is registered for that path so package
            // info can be read from the file.
            PackageInfo app = new PackageInfo();
            app.packageName = "com.example." + name.toLowerCase();
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = app.packageName;
            app.applicationInfo.nonLocalizedLabel = name;
            app.applicationInfo.sourceDir = DeviceContent.write("apps/" + name + ".apk", 3).getPath();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(app.applicationInfo.sourceDir, app);
        }
        MainActivity activity = DuplicateHost.launch();
        click(activity, R.id.startupButtonDuplicate);
        click(activity, R.id.wizardButtonStart);
        click(activity, R.id.wizardButtonOldPhone);
        // The nobody-here screen may come up first; its button goes on to the device list.
        if (activity.viewManager.getCurrentScreen() == ViewManager.SCREEN.WIZARD_NOBODY_HERE) {
            click(activity, R.id.wizard4Button);
        }
        // Picking the "not listed" entry makes the old phone show a code.
        assertTrue(DuplicateHost.clickDevice(activity, "I don't see my new phone"));

        MainActivity newPhone = DuplicateHost.launchNewPhone();
        click(newPhone, R.id.startupButtonDuplicate);
        click(newPhone, R.id.wizardButtonStart);
        click(newPhone, R.id.wizardButtonNewPhone);
        click(newPhone, R.id.buttonEnterCode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.enter_code_edit_text)).setText(text(activity, R.id.send_code_code).replace(" ", ""));
        DuplicateHost.answer(Dialog.BUTTON_POSITIVE);
        TestHost.waitFor(newPhone, ViewManager.SCREEN.RESULT);
        File received = new File(Environment.getExternalStorageDirectory(), "MelraRio");
        for (File f : new File[]{DuplicateHost.photo1, DuplicateHost.photo2, DuplicateHost.video}) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(received, f.getName()).toPath()));
        }
        // The result screen's texts in order: a header, five category rows and Next.
        assertEquals("[Ready to import, Contacts (2), Photos (2), Videos (1), Apps (2), Call log, Text messages, Next]",
                TestHost.texts(newPhone.findViewById(android.R.id.content)).toString());
        for (int row : new int[]{R.id.dupItemContacts, R.id.dupItemApps, R.id.dupItemSMS}) {
            // The contacts, apps and text message rows each show their dotdotdot view.
            assertTrue(newPhone.findViewById(row).findViewById(R.id.dotdotdot).isShown());
        }

        // from here the apps are the old phone's only
        for (String app : new String[]{"com.example.notes", "com.example.maps"}) shadowOf(newPhone.getPackageManager()).deletePackage(app);
        click(newPhone, R.id.successButtonDone);
        // text messages: the user does not make this app the default SMS app
        DuplicateHost.answer(Dialog.BUTTON_POSITIVE);
        // The next request carries this app's package name for the default SMS app change, and
        // cancelling it refuses.
        ShadowActivity.IntentForResult asked = shadowOf(newPhone).getNextStartedActivityForResult();
        assertEquals(newPhone.getPackageName(), asked.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        shadowOf(newPhone).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // contacts: the system's contacts app imports the combined file
        TestHost.waitUntil(() -> shadowOf(newPhone).peekNextStartedActivityForResult() != null, 10000);
        asked = shadowOf(newPhone).getNextStartedActivityForResult();
        assertEquals(MainActivity.CONTACTS_INSTALL_INTENT, asked.requestCode);
        // The combined file holds every vCard, each followed by a blank line.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEND:VCARD\n\nBEGIN:VCARD\nVERSION:3.0\nFN:Bob\nEND:VCARD\n\n",
                Files.readString(new File(asked.intent.getData().getPath()).toPath()));
        shadowOf(newPhone).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // apps, to install from the store
        DuplicateHost.answer(Dialog.BUTTON_POSITIVE);
        ListView apps = newPhone.findViewById(R.id.appsListView);
        // The apps list loads asynchronously to two rows.
        TestHost.waitUntil(() -> apps.getAdapter().getCount() == 2, 10000);
        for (int i = 0; i < 2; i++) assertTrue(((AppsListItem) apps.getAdapter().getItem(i)).needsInstall);
        store.stop();
    }

    @Test
    public void stopsBeforeSendingWhenTheNewPhoneHasNoRoom() throws Exception {
        DuplicateHost.setUp(50);
        Phone newPhone = DuplicateHost.online("New phone");
        MainActivity activity = DuplicateHost.launch();
        DuplicateHost.pair(activity, newPhone);
        DuplicateHost.payAndContinue(activity);
        // The send is refused: the screen stays on the categories and a dialog reports the other
        // phone's free space.
        assertEquals(ViewManager.SCREEN.WIZARD_CAT, activity.viewManager.getCurrentScreen());
        assertTrue(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .startsWith("Not enough space on the other phone: it has 200 KB free"));
        // No files are queued.
        assertNull(activity.viewManager.screenDevicePicker.getPathsOfFilesToSend());
    }

    @Test
    public void aDuplicateAfterOneToAnIPhoneOffersCallLogsAndTextMessages() throws Exception {
        DuplicateHost.setUp(50000);
        Phone iPhone = DuplicateHost.online("iPhone");
        // With answer set to null, this phone does not reply to the pairing, so the test writes
        // the reply below.
        iPhone.answer = null;
        Phone newPhone = DuplicateHost.online("New phone");
        MainActivity activity = DuplicateHost.launch();
        click(activity, R.id.startupButtonDuplicate);
        click(activity, R.id.wizardButtonStart);
        click(activity, R.id.wizardButtonOldPhone);
        // clickDevice is retried until the iPhone entry has appeared and been tapped.
        TestHost.waitUntil(() -> DuplicateHost.clickDevice(activity, iPhone.name), 20000);
        // the iPhone app accepts the pairing as it does, naming itself an iPhone
        BundleMetaData pairing = iPhone.offer(0);
        // The pairing record sits under inbox/receiver/sender/bundle, and the reply marks it
        // matched with device type "iphone".
        DatabaseReference head = FirebaseDatabase.getInstance().getReference("inbox").child(pairing.recvDeviceID).child(pairing.senderDeviceID).child(pairing.bundleID);
        head.child("recvDeviceType").setValue("iphone");
        head.child("matchStatus").setValue("matched");
        TestHost.waitFor(activity, ViewManager.SCREEN.WIZARD_CAT);
        // The text messages row is hidden for a duplicate to an iPhone.
        assertFalse(activity.findViewById(R.id.wizardItemSMS).isShown());
        // the user pauses, and drops the paused duplicate for one to an Android phone
        activity.onBackPressed();
        DuplicateHost.answer(Dialog.BUTTON_POSITIVE);
        TestHost.waitFor(activity, ViewManager.SCREEN.STARTUP_CHOICE);
        click(activity, R.id.startupButtonDuplicate);
        // Closing the paused duplicate, once confirmed, discards it, so the wizard starts afresh.
        click(activity, R.id.duplicateResumeClose);
        DuplicateHost.answer(Dialog.BUTTON_POSITIVE);
        click(activity, R.id.wizardButtonStart);
        click(activity, R.id.wizardButtonOldPhone);
        TestHost.waitUntil(() -> DuplicateHost.clickDevice(activity, newPhone.name), 20000);
        TestHost.waitFor(activity, ViewManager.SCREEN.WIZARD_CAT);
        assertEquals("Call logs (2)", category(activity, R.id.wizardItemCallLogs));
        assertEquals("Text messages (3)", category(activity, R.id.wizardItemSMS));
        // Against an Android phone, call logs and text messages are offered again.
        assertTrue(activity.findViewById(R.id.wizardItemCallLogs).isShown() && activity.findViewById(R.id.wizardItemSMS).isShown());
    }

    @Test
    public void resumesAfterMoreThan2GBWithWhatIsLeftAgainstTheFreeSpace() throws Exception {
        DuplicateHost.setUp(50000);
        Phone newPhone = DuplicateHost.online("New phone");
        MainActivity activity = DuplicateHost.launch();
        DuplicateHost.pair(activity, newPhone);
        // Back right after pairing pauses the duplicate before anything has been sent.
        activity.onBackPressed();
        DuplicateHost.answer(Dialog.BUTTON_POSITIVE);
        TestHost.waitFor(activity, ViewManager.SCREEN.STARTUP_CHOICE);
        // the new phone took in 3 GB before the pause, and has 200 KB left
        BundleMetaData pairing = newPhone.offer(0);
        FirebaseDatabase.getInstance().getReference("inbox").child(pairing.recvDeviceID).child(pairing.senderDeviceID).child(pairing.bundleID)
                .child("totalNumBytesReceivedThisDuplicate").setValue("3000000000");
        // Sets external storage to 100000 blocks with 50 free and 50 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50, 50);

        click(activity, R.id.startupButtonDuplicate);
        DuplicateHost.waitShown(activity, R.id.duplicateResume);
        click(activity, R.id.duplicateResume);
        TestHost.waitFor(activity, ViewManager.SCREEN.WIZARD_CAT);
        DuplicateHost.payAndContinue(activity);
        TestHost.waitUntil(() -> newPhone.transfersComplete > 0, 30000);
        // All 7 files are sent: the 3 GB recorded as received does not shorten the list, and the
        // low free space does not block the send.
        assertEquals(7, newPhone.filesInLastTransfer);
    }
}
