package com.melrario.android;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone's system providers hold (MediaStore "media", contacts, SMS, call log), which Robolectric
 * has not: rows kept per content path, found by a trailing id, a lookup key or "column = ?"; deleting
 * a media row deletes its file, as MediaStore does. A contact's vCard is a file named by its lookup key.
 * register() makes this the provider of the given authorities, so two phones in one JVM take turns
 * holding them. Also the files on the phone, and what the file picker's tests put there and do on its screen.
 */
public class DeviceContent extends ContentProvider {

    private final Map<String, List<ContentValues>> tables = new TreeMap<>();
    final HashMap<String, File> vCards = new HashMap<>();
    private long nextId = 1;

    public DeviceContent register(String... authorities_) {
        ProviderInfo info = new ProviderInfo();
        info.authority = String.join(";", authorities_);
        if (getContext() == null) attachInfo(RuntimeEnvironment.getApplication(), info);
        for (String authority : authorities_) ShadowContentResolver.registerProviderInternal(authority, this);
        return this;
    }

    /** Gives the phone its (empty) media and contacts providers. */
    static void install() {
        new DeviceContent().register("media", "com.android.contacts");
    }

    /** The rows of uri_'s table. */
    public synchronized List<ContentValues> rows(Uri uri_) {
        return tables.computeIfAbsent(uri_.getPath(), k -> new ArrayList<>());
    }

    /** Adds a row to uri_'s table, its values kept as text. */
    public DeviceContent add(Uri uri_, Object... namesAndValues_) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues_.length; i += 2) values.put((String) namesAndValues_[i], String.valueOf(namesAndValues_[i + 1]));
        rows(uri_).add(values);
        return this;
    }

    /** Four photos in two folders, two videos, two files, one audio file, two apps and three contacts. */
    static void fill() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int date = 1600000000;
        for (String p : new String[]{"Pictures/Trip/a.jpg", "Pictures/Trip/b.jpg", "Pictures/Home/c.jpg", "Pictures/Home/d.jpg",
                "Movies/v1.mp4", "Movies/v2.mp4"}) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DATA, write(p, 3).getPath());
            v.put(MediaStore.MediaColumns.DATE_ADDED, date++);
            app.getContentResolver().insert(p.endsWith(".jpg") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        }
        write("Documents/notes.pdf", 3);
        write("Documents/list.txt", 3);
        write("Music/song.mp3", 3);
        for (String name : new String[]{"Maps", "Chess"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = "com.example." + name;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pi.packageName;
            pi.applicationInfo.nonLocalizedLabel = name;
            pi.applicationInfo.sourceDir = write("apps/" + name + ".apk", 3).getPath();
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        for (String name : new String[]{"Cy", "Ann", "Bob"}) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
            v.put(ContactsContract.Contacts.LOOKUP_KEY, "key" + name);
            v.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 0);
            v.putNull(ContactsContract.Contacts.PHOTO_ID);
            app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, v);
        }
    }

    /** A file of size_ bytes at path_ under external storage. */
    static File write(String path_, int size_) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path_);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size_];
        new Random(size_).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Launches the app and opens the file picker from the startup screen's button buttonId_. */
    static MainActivity openPicker(int buttonId_) throws Exception {
        TestHost.startDatabase();
        MainActivity activity = TestHost.launch();
        TestHost.waitUntil(() -> activity.melraRioSDK != null && activity.viewManager.screenFilePicker.backgroundAdaptersLoaded, 10000);
        TestHost.click(activity, buttonId_);
        return activity;
    }

    /** Taps photo i_ of the open folder's first date. */
    static void tapPhoto(MainActivity activity_, int i_) {
        ViewGroup row = (ViewGroup) ((ListView) activity_.findViewById(R.id.listView)).getChildAt(1);
        View photo = ((ViewGroup) row.getChildAt(i_)).getChildAt(0);
        long t = android.os.SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        TestHost.idle();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri_) {
        return null;
    }

    @Override
    public int update(Uri uri_, ContentValues values_, String selection_, String[] args_) {
        return 0;
    }

    @Override
    public synchronized Uri insert(Uri uri_, ContentValues values_) {
        ContentValues row = new ContentValues(values_);
        row.put("_id", nextId);
        rows(uri_).add(row);
        return ContentUris.withAppendedId(uri_, nextId++);
    }

    @Override
    public synchronized Cursor query(Uri uri_, String[] projection_, String selection_, String[] args_, String sortOrder_) {
        List<ContentValues> rows = select(uri_, selection_, args_);
        if (sortOrder_ != null) {
            String column = sortOrder_.split(" ")[0];
            rows.sort((a, b) -> a.getAsString(column).compareTo(b.getAsString(column)));
        }
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        if (projection_ != null) for (String c : projection_) columns.add(c);
        else for (ContentValues r : rows) columns.addAll(r.keySet());
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues r : rows) {
            List<Object> values = new ArrayList<>();
            for (String c : columns) values.add(r.get(c));
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri_, String selection_, String[] args_) {
        List<ContentValues> rows = select(uri_, selection_, args_);
        for (ContentValues r : rows) {
            if (r.containsKey(MediaStore.MediaColumns.DATA)) new File(r.getAsString(MediaStore.MediaColumns.DATA)).delete();
        }
        for (List<ContentValues> table : tables.values()) table.removeAll(rows);
        return rows.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri_, String mode_) throws FileNotFoundException {
        return ParcelFileDescriptor.open(vCards.get(uri_.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The rows of uri_'s table that its trailing id or lookup key, or else selection_, picks. */
    private List<ContentValues> select(Uri uri_, String selection_, String[] args_) {
        List<String> segments = uri_.getPathSegments();
        String last = uri_.getLastPathSegment(), path = uri_.getPath(), column = null, value = null;
        if (segments.size() > 1 && "lookup".equals(segments.get(segments.size() - 2))) {
            column = ContactsContract.Contacts.LOOKUP_KEY;
            value = last;
            path = path.substring(0, path.length() - ("/lookup/" + last).length());
        } else if (last != null && last.matches("\\d+")) {
            column = "_id";
            value = last;
            path = path.substring(0, path.length() - last.length() - 1);
        } else if (selection_ != null) {
            column = selection_.replaceAll("[\\s=?]", "");
            value = args_[0];
        }
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues r : tables.getOrDefault(path, new ArrayList<>())) {
            if (column == null || value.equals(r.getAsString(column))) found.add(r);
        }
        return found;
    }
}
