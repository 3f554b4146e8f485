package com.melrario.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.widget.ListView;

import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.Device;
import com.melrario.lightning.Phone;
import com.melrario.standin.play.PlayStoreStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.melrario.android.DuplicateHost.answer;
import static com.melrario.android.TestHost.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new phone's side of a phone duplicate, from the app's start: it takes what the old phone (a
 * second SDK) sends and imports it, playing the system's default-SMS choice, contacts import and
 * app store; and, with the app on both phones, how it answers the old phone's later sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicateImportTest {

    @After
    public void closePhones() {
        DuplicateHost.closePhones();
    }

    @Test
    public void importsWhatTheOldPhoneSent() throws Exception {
        DuplicateHost.setUp(50000);
        PlayStoreStandIn store = PlayStoreStandIn.start(0, "com.example.notes", "com.example.maps");
        System.setProperty("melrario.play.url", store.getURL());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        ArrayList<String> paths = new ArrayList<>(List.of("contact:ann", "contact:bob", DuplicateHost.photo1.getPath(),
                DuplicateHost.photo2.getPath(), DuplicateHost.video.getPath()));
        for (String app : new String[]{"Notes", "Maps"}) {
            // what the old phone sends for an app during a duplicate: its description
            File f = DeviceContent.write("apps/" + app + ".app", 0);
            Files.writeString(f.toPath(), "{\"appName\":\"" + app + "\",\"publisher\":\"com.example." + app.toLowerCase() + "\"}");
            paths.add(f.getPath());
        }
        paths.addAll(List.of("callLog.cll", "smsMessages.sms"));
        // the old phone makes each log file before it goes out: from then on that provider is this phone's
        DeviceContent mine = new DeviceContent();
        Phone oldPhone = DuplicateHost.online("Old phone");
        oldPhone.onFileStarted = path -> mine.register(path.endsWith(".cll") ? "call_log" : path.endsWith(".sms") ? "sms" : "none");

        MainActivity activity = DuplicateHost.launch();
        click(activity, R.id.startupButtonDuplicate);
        click(activity, R.id.wizardButtonStart);
        click(activity, R.id.wizardButtonNewPhone);
        // the banner's back arrow goes back to the old/new choice, as the back key does
        click(activity, R.id.banner_receiving_back);
        assertEquals(ViewManager.SCREEN.WIZARD_OLD_NEW, activity.viewManager.getCurrentScreen());
        click(activity, R.id.wizardButtonNewPhone);
        assertEquals(ViewManager.SCREEN.RECEIVE, activity.viewManager.getCurrentScreen());
        Device me = new Device(activity.getApplicationContext().getSharedPreferences("LightningRMS", 0).getString("UNIQUE_INSTALL_ID", ""), "", "", "android");
        me.online = true;
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        oldPhone.sdk.sendPairingBundle(me, null);
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != nameDialog, 10000);
        assertEquals(oldPhone.name + " wants to pair with this phone for a phone duplicate. Accept?", answer(Dialog.BUTTON_POSITIVE));
        TestHost.waitUntil(() -> oldPhone.sdk.currentlyPaired, 10000);
        BundleNumEachMediaType counts = new BundleNumEachMediaType();
        counts.numContacts = 2; counts.numPhotos = 2; counts.numVideos = 1; counts.numApps = 2; counts.numCallLogs = 2; counts.numSMSLogs = 3;
        oldPhone.sdk.startSendWithDevices(paths, new ArrayList<>(List.of(me)), false, null, counts);
        TestHost.waitFor(activity, ViewManager.SCREEN.RESULT);
        assertEquals(2, mine.rows(CallLog.Calls.CONTENT_URI).size());

        // the user leaves before importing; Phone duplicate offers the imports again
        activity.onBackPressed();
        answer(Dialog.BUTTON_POSITIVE);
        TestHost.waitFor(activity, ViewManager.SCREEN.STARTUP_CHOICE);
        click(activity, R.id.startupButtonDuplicate);
        answer(Dialog.BUTTON_POSITIVE);

        // text messages: this app becomes the default SMS app, imports, and gives the choice back
        answer(Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.DEFAULT_SMS_SWITCH_CODE, asked.requestCode);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        TestHost.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(2, mine.rows(Telephony.Sms.Inbox.CONTENT_URI).size());
        assertEquals(1, mine.rows(Telephony.Sms.Sent.CONTENT_URI).size());
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.messaging", asked.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);

        // contacts: the system's import of the combined file
        TestHost.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.CONTACTS_INSTALL_INTENT, asked.requestCode);
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nEND:VCARD\n\nBEGIN:VCARD\nVERSION:3.0\nFN:Bob\nEND:VCARD\n\n",
                Files.readString(new File(asked.intent.getData().getPath()).toPath()));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);

        // apps, one by one from the store, each ticked off as it is installed
        answer(Dialog.BUTTON_POSITIVE);
        ListView apps = activity.findViewById(R.id.appsListView);
        for (int i = 0; i < 2; i++) {
            Intent[] market = new Intent[1];
            TestHost.waitUntil(() -> {
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null && "market".equals(started.getScheme())) market[0] = started;
                return market[0] != null;
            }, 10000);
            PackageInfo app = new PackageInfo();
            app.packageName = market[0].getData().getQueryParameter("id");
            app.applicationInfo = new android.content.pm.ApplicationInfo();
            app.applicationInfo.packageName = app.packageName;
            app.applicationInfo.sourceDir = "/data/app/" + app.packageName + ".apk";
            shadowOf(activity.getPackageManager()).installPackage(app);
            activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.packageName)));
            AppsListItem item = (AppsListItem) apps.getAdapter().getItem(i);
            TestHost.waitUntil(() -> !item.needsInstall, 10000);
            assertEquals(app.packageName, item.packageName);
        }
        click(activity, R.id.doneButtonRL);
        answer(Dialog.BUTTON_POSITIVE);
        assertEquals(ViewManager.SCREEN.FILE_PICKER, activity.viewManager.getCurrentScreen());
        store.stop();
    }

    @Test
    public void anOrdinarySendIsOfferedAgainAfterADeclinedDuplicate() throws Exception {
        DuplicateHost.setUp(50000);
        MainActivity oldPhone = DuplicateHost.launch();
        MainActivity newPhone = DuplicateHost.launchNewPhone();
        pairingOffer(oldPhone, newPhone).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestHost.idle();
        TestHost.waitFor(oldPhone, ViewManager.SCREEN.STARTUP_CHOICE);

        assertOrdinarySendOffered(oldPhone, newPhone, R.id.device_picker_nearby);
    }

    @Test
    public void anOrdinarySendIsOfferedAgainAfterAFinishedDuplicate() throws Exception {
        DuplicateHost.setUp(50000);
        MainActivity oldPhone = DuplicateHost.launch();
        MainActivity newPhone = DuplicateHost.launchNewPhone();
        pairingOffer(oldPhone, newPhone).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        TestHost.waitFor(oldPhone, ViewManager.SCREEN.WIZARD_CAT);
        // the user buys, and sends the photos and the video only, so nothing waits to be imported
        click(oldPhone, R.id.wizard3ButtonContinue);
        oldPhone.setAppToPremiumJustAfterUserBuysApp(false);
        TestHost.idle();
        for (int row : new int[]{R.id.wizardItemContacts, R.id.wizardItemCallLogs, R.id.wizardItemSMS}) click(oldPhone, row);
        click(oldPhone, R.id.wizard3ButtonContinue);
        TestHost.waitFor(newPhone, ViewManager.SCREEN.RESULT);
        TestHost.waitFor(oldPhone, ViewManager.SCREEN.FILE_PICKER);
        click(newPhone, R.id.successButtonDone);
        oldPhone.onBackPressed();
        TestHost.idle();

        // the new phone is a past device now
        assertOrdinarySendOffered(oldPhone, newPhone, R.id.device_picker_friends);
    }

    /** New phone: Phone duplicate, New phone; old phone: Phone duplicate, Old phone, the new phone. The offer the new phone shows. */
    static AlertDialog pairingOffer(MainActivity oldPhone_, MainActivity newPhone_) throws Exception {
        click(newPhone_, R.id.startupButtonDuplicate);
        click(newPhone_, R.id.wizardButtonStart);
        click(newPhone_, R.id.wizardButtonNewPhone);
        click(oldPhone_, R.id.startupButtonDuplicate);
        click(oldPhone_, R.id.wizardButtonStart);
        click(oldPhone_, R.id.wizardButtonOldPhone);
        TestHost.waitUntil(() -> DuplicateHost.clickDevice(oldPhone_, newPhone_.appRMS.getDisplayName()), 20000);
        TestHost.waitUntil(() -> offer() != null, 10000);
        assertTrue(shadowOf(offer()).getMessage().toString().endsWith(" wants to pair with this phone for a phone duplicate. Accept?"));
        return offer();
    }

    /** From its start screen the old phone sends 2 photos and a video to the new phone, listed in list_, which asks whether to take them, and takes those 3 files only. */
    static void assertOrdinarySendOffered(MainActivity oldPhone_, MainActivity newPhone_, int list_) throws Exception {
        SendHost.pickFiles(oldPhone_, R.id.startupButtonTransfer);
        oldPhone_.findViewById(R.id.buttonSendFiles).performClick();
        SendHost.waitForRow(oldPhone_, list_, newPhone_.appRMS.getDisplayName()).performClick();
        TestHost.waitUntil(() -> offer() != null || newPhone_.viewManager.getCurrentScreen() == ViewManager.SCREEN.PROGRESS, 20000);
        assertNotNull("taken without asking", offer());
        assertEquals(oldPhone_.appRMS.getDisplayName() + " wants to send you 3 files. Accept?", shadowOf(offer()).getMessage().toString());
        offer().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(oldPhone_, ViewManager.SCREEN.RESULT);
        assertEquals("Sent 3 files", TestHost.text(oldPhone_, R.id.banner_xfer_complete_text));
    }

    /** The accept/decline offer on show, if any. */
    static AlertDialog offer() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).endsWith("Accept?")) return (AlertDialog) d;
        }
        return null;
    }
}
