package com.melrario.android;

import android.app.AlertDialog;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.melrario.lightning.Phone;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.melrario.android.TestHost.click;
import static org.robolectric.Shadows.shadowOf;

/**
 * An old phone for a phone duplicate, as the system gives it to the app: on Wi-Fi with storage
 * mounted, holding two photos, a video, two contacts, three SMS messages and two calls (the
 * providers belong to it until a test hands one to the new phone).
 */
class DuplicateHost {

    static File photo1, photo2, video;

    static void setUp(int freeBlocks_) throws Exception {
        TestHost.startDatabase();
        TestHost.startAws();
        // phones of earlier tests are gone
        FirebaseDatabase.getInstance().getReference("online").removeValue();
        System.setProperty("melrario.rtc.host", "127.0.0.1");
        TestHost.joinWiFi();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, freeBlocks_, freeBlocks_);
        photo1 = DeviceContent.write("DCIM/Camera/a.jpg", 30000);
        photo2 = DeviceContent.write("DCIM/Camera/b.jpg", 70000);
        video = DeviceContent.write("DCIM/Camera/v.mp4", 300000);
        DeviceContent oldPhone = new DeviceContent().register("media", "com.android.contacts", "sms", "call_log")
                .add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 1, "_data", photo1, "date_added", 1500000000)
                .add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 2, "_data", photo2, "date_added", 1500000100)
                .add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 3, "_data", video, "date_added", 1500000200)
                .add(ContactsContract.Contacts.CONTENT_URI, "_id", 1, "lookup", "ann", "display_name", "Ann", "has_phone_number", 0)
                .add(ContactsContract.Contacts.CONTENT_URI, "_id", 2, "lookup", "bob", "display_name", "Bob", "has_phone_number", 0)
                .add(Telephony.Sms.Inbox.CONTENT_URI, "address", "5550101", "body", "hi", "date", 1500000000000L, "read", 1)
                .add(Telephony.Sms.Inbox.CONTENT_URI, "address", "5550102", "body", "yo", "date", 1500000001000L, "read", 0)
                .add(Telephony.Sms.Sent.CONTENT_URI, "address", "5550101", "body", "hey", "date", 1500000002000L, "read", 1)
                .add(CallLog.Calls.CONTENT_URI, "number", "5550101", "type", 1, "date", 1500000000000L, "duration", 60)
                .add(CallLog.Calls.CONTENT_URI, "number", "5550102", "type", 2, "date", 1500000005000L, "duration", 5);
        for (String name : new String[]{"Ann", "Bob"}) {
            File card = DeviceContent.write("cards/" + name, 0);
            Files.writeString(card.toPath(), "BEGIN:VCARD\nVERSION:3.0\nFN:" + name + "\nEND:VCARD\n");
            oldPhone.vCards.put(name.toLowerCase(), card);
        }
    }

    static MainActivity app, newApp;

    /** The app started and online, its first-start name question answered. */
    static MainActivity launch() throws Exception {
        MainActivity activity = app = TestHost.startConnected();
        ShadowDialog.getLatestDialog().dismiss();
        return activity;
    }

    static void waitShown(MainActivity activity_, int id_) throws Exception {
        TestHost.waitUntil(() -> {
            View v = activity_.findViewById(id_);
            return v != null && v.isShown();
        }, 20000);
    }

    /** The new phone: the app with settings and files of its own, started and online under a name of its own. */
    static MainActivity launchNewPhone() throws Exception {
        MainActivity activity = newApp = TestHost.start(TestHost.SecondPhone.class, null).get();
        NearbyTest.answerNameDialog(activity, "New phone " + System.nanoTime() % 100000);
        return activity;
    }

    /** Presses a button of the dialog on top, and returns its message. */
    static CharSequence answer(int button_) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence message = shadowOf(dialog).getMessage();
        dialog.getButton(button_).performClick();
        TestHost.idle();
        return message;
    }

    /** Old phone: Phone duplicate, Start, Old phone, the new phone on the same Wi-Fi; the new phone accepts. */
    static void pair(MainActivity activity_, Phone newPhone_) throws Exception {
        click(activity_, R.id.startupButtonDuplicate);
        click(activity_, R.id.wizardButtonStart);
        click(activity_, R.id.wizardButtonOldPhone);
        TestHost.waitUntil(() -> clickDevice(activity_, newPhone_.name), 20000);
        TestHost.waitFor(activity_, ViewManager.SCREEN.WIZARD_CAT);
    }

    /** Taps the device button showing name_, if the list shows it. */
    static boolean clickDevice(MainActivity activity_, String name_) {
        int[] buttons = {R.id.wizardButtonSelect1, R.id.wizardButtonSelect2, R.id.wizardButtonSelect3, R.id.wizardButtonSelect4, R.id.wizardButtonSelect5};
        int[] texts = {R.id.wizardButtonSelect1Text, R.id.wizardButtonSelect2Text, R.id.wizardButtonSelect3Text, R.id.wizardButtonSelect4Text, R.id.wizardButtonSelect5Text};
        for (int i = 0; i < buttons.length; i++) {
            View text = activity_.findViewById(texts[i]);
            if (text != null && text.isShown() && name_.contentEquals(((TextView) text).getText())) {
                click(activity_, buttons[i]);
                return true;
            }
        }
        return false;
    }

    /** Continue on the categories, through the buy screen: the user buys, and continues. */
    static void payAndContinue(MainActivity activity_) {
        click(activity_, R.id.wizard3ButtonContinue);
        activity_.setAppToPremiumJustAfterUserBuysApp(false);
        TestHost.idle();
        click(activity_, R.id.wizard3ButtonContinue);
    }

    /** The phones gone online, which closePhones takes offline again. */
    static final List<Phone> phones = new CopyOnWriteArrayList<>();

    /** A second phone, online; its name is its own, as phones of earlier tests may still be listed. */
    static Phone online(String name_) throws Exception {
        Phone phone = new Phone(name_ + " " + System.nanoTime() % 100000).online();
        phones.add(phone);
        return phone;
    }

    /** The phones of a test go offline, so later tests do not list them. */
    static void closePhones() {
        for (Phone phone : phones) phone.sdk.onClose();
        phones.clear();
        for (MainActivity activity : new MainActivity[]{app, newApp}) if (activity != null) activity.melraRioSDK.onClose();
        app = newApp = null;
    }
}
