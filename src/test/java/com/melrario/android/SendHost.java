package com.melrario.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.melrario.lightning.MelraRioSDK;
import com.melrario.lightning.MelraRioSDKInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the send tests share: two photos and a video in MediaStore (Robolectric has none of its own), a past
 * device in the friends file, a second phone on the same network, and the taps that pick the files.
 */
class SendHost {

    static final String[] MEDIA = {"a.jpg", "b.jpg", "c.mp4"};

    /** MediaStore: the images and the video of MEDIA, in DCIM/Camera; content://media/.../N is row N. */
    public static class Media extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri_, String[] projection_, String selection_, String[] args_, String order_) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_id", "date_added"});
            for (int i = 0; i < MEDIA.length; i++) {
                if (MEDIA[i].endsWith(".mp4") == uri_.getPath().contains("/video/")
                        && (!uri_.getLastPathSegment().matches("\\d+") || uri_.getLastPathSegment().equals("" + (i + 1)))) {
                    cursor.addRow(new Object[]{file(MEDIA[i]).getPath(), i + 1, 1500000000L});
                }
            }
            return cursor;
        }

        public String getType(Uri uri_) {
            return null;
        }

        public Uri insert(Uri uri_, ContentValues values_) {
            return null;
        }

        public int delete(Uri uri_, String selection_, String[] args_) {
            return 0;
        }

        public int update(Uri uri_, ContentValues values_, String selection_, String[] args_) {
            return 0;
        }
    }

    static File file(String name_) {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name_);
    }

    /** Writes the files of MEDIA and registers MediaStore, before launch. */
    static void putMedia() throws Exception {
        file("").mkdirs();
        for (String name : MEDIA) {
            try (FileOutputStream out = new FileOutputStream(file(name))) {
                out.write(("the bytes of " + name).getBytes());
            }
        }
        Robolectric.setupContentProvider(Media.class, "media");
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
        MainActivity activity = TestHost.start(MainActivity.class, null).get();
        TestHost.waitUntil(() -> activity.connected, 20000);
        return activity;
    }

    /** From the start screen: startButton_, then the Camera folder's two photos and, on the Videos tab, the video. */
    static void pickFiles(MainActivity activity_, int startButton_) {
        activity_.findViewById(startButton_).performClick();
        TestHost.idle();
        row(activity_.findViewById(R.id.folderlistView), "Camera").findViewById(R.id.folder_selection_layout).performClick();
        activity_.findViewById(R.id.pick_tab_video).performClick();
        TestHost.idle();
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

    /** The row of list_ showing text_, or null. */
    static View row(ListView list_, String text_) {
        for (int i = 0; i < list_.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list_.getChildAt(i).findViewsWithText(found, text_, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list_.getChildAt(i);
        }
        return null;
    }

    /** The row of the device picker's list_ for the device named name_, once listed, scrolled to and drawn (time runs on, for frames). */
    static View waitForRow(MainActivity activity_, int list_, String name_) throws Exception {
        ListView list = activity_.findViewById(list_);
        TestHost.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < list.getCount(); i++) {
                if (((DeviceListItem) list.getItemAtPosition(i)).device.deviceName.equals(name_)) list.setSelection(i);
            }
            return row(list, name_) != null;
        }, 20000);
        return row(list, name_);
    }

    /** A second phone on the same network: the SDK with settings and files of its own, keeping what it is told. */
    static class Peer {
        final String name = "Phone " + System.nanoTime();
        final List<Object[]> calls = new CopyOnWriteArrayList<>();
        final MelraRioSDK sdk;

        /** id_: the installation's ID, or null for a new one. */
        Peer(String id_) throws Exception {
            Context own = new ContextWrapper(RuntimeEnvironment.getApplication()) {
                public SharedPreferences getSharedPreferences(String name_, int mode_) {
                    return super.getSharedPreferences(name + name_, mode_);
                }

                public File getFilesDir() {
                    File dir = new File(super.getFilesDir(), name);
                    dir.mkdirs();
                    return dir;
                }

                public Context getApplicationContext() {
                    return this;
                }
            };
            own.getSharedPreferences("LightningRMS", 0).edit().putString("UNIQUE_INSTALL_ID", id_).commit();
            sdk = new MelraRioSDK(own, (MelraRioSDKInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{MelraRioSDKInterface.class}, (proxy_, method_, args_) -> {
                        calls.add(new Object[]{method_.getName(), args_});
                        return null;
                    }), false);
            sdk.init("appID", -1.0, -1.0, "", true);
            sdk.setDisplayName(name);
        }

        /** The arguments of the first call of method_, once it has come. */
        Object[] waitFor(String method_) throws Exception {
            TestHost.waitUntil(() -> calls.stream().anyMatch(c -> c[0].equals(method_)), 20000);
            return (Object[]) calls.stream().filter(c -> c[0].equals(method_)).findFirst().get()[1];
        }
    }
}
