package com.melrario.android;

import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.melrario.lightning.Phone;

import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the send tests share: two photos and a video in MediaStore (Robolectric has none of its own), a past
 * device in the friends file, a second phone on the same network, and the taps that pick the files.
 */
class SendHost {

    static final String[] MEDIA = {"a.jpg", "b.jpg", "c.mp4"};

    static File file(String name_) {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name_);
    }

    /** Writes the files of MEDIA in DCIM/Camera and lists them in MediaStore (content://media/.../N is row N), before launch. */
    static void putMedia() throws Exception {
        DeviceContent media = new DeviceContent().register("media");
        for (int i = 0; i < MEDIA.length; i++) {
            media.add(MEDIA[i].endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "_id", i + 1, "_data", DeviceContent.write("DCIM/Camera/" + MEDIA[i], 100 + i), "date_added", 1500000000);
        }
    }

    /** A device sent to before, offline, in the friends file as FriendManager writes it, before launch. */
    static void putPastDevice(String id_, String name_) throws Exception {
        File friends = new File(RuntimeEnvironment.getApplication().getFilesDir(), "FSFRIENDS1");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(friends))) {
            out.writeInt(1);
            for (String s : new String[]{id_, name_, "", "android", "a", "b", "c", "d", "e"}) {
                out.writeUTF(s);
            }
        }
    }

    /** MainActivity launched with the media in place, once its SDK has connected. */
    static MainActivity launch() throws Exception {
        TestHost.startAws();
        putMedia();
        return TestHost.startConnected();
    }

    /** From the start screen: startButton_, then the Camera folder's two photos and, on the Videos tab, the video. */
    static void pickFiles(MainActivity activity_, int startButton_) {
        TestHost.click(activity_, startButton_);
        TestHost.row(activity_.findViewById(R.id.folderlistView), "Camera").findViewById(R.id.folder_selection_layout).performClick();
        TestHost.click(activity_, R.id.pick_tab_video);
        activity_.findViewById(R.id.videosListView).findViewById(R.id.videos_row_layout).performClick();
        TestHost.idle();
    }

    /** MainActivity launched, from Transfer with the files picked, on the device picker. */
    static MainActivity openDevicePicker() throws Exception {
        MainActivity activity = launch();
        pickFiles(activity, R.id.startupButtonTransfer);
        activity.findViewById(R.id.buttonSendFiles).performClick();
        return activity;
    }

    /** The row of the device picker's list_ for the device named name_, once listed, scrolled to and drawn (time runs on, for frames). */
    static View waitForRow(MainActivity activity_, int list_, String name_) throws Exception {
        ListView list = activity_.findViewById(list_);
        TestHost.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < list.getCount(); i++) {
                if (((DeviceListItem) list.getItemAtPosition(i)).device.deviceName.equals(name_)) list.setSelection(i);
            }
            return TestHost.row(list, name_) != null;
        }, 20000);
        return TestHost.row(list, name_);
    }

    /** A second phone on the same network (id_: its installation's ID, or null for a new one) that leaves offers unanswered. */
    static Phone peer(String id_) throws Exception {
        Phone peer = new Phone("Phone " + System.nanoTime(), id_);
        peer.answer = null;
        return peer.online();
    }
}
