package com.melrario.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * What a phone's system providers hold (contacts, media, SMS, call log), which Robolectric has not:
 * rows kept per URI, answered as the providers do for the queries the app makes ("column = ?" or
 * everything). A contact's vCard is a file named by its lookup key. register() makes this the
 * provider of the given authorities, so two phones in one JVM take turns holding them.
 */
public class PhoneData extends ContentProvider {

    final HashMap<String, List<ContentValues>> rows = new HashMap<>();
    final HashMap<String, File> vCards = new HashMap<>();

    public PhoneData register(String... authorities_) {
        ProviderInfo info = new ProviderInfo();
        info.authority = String.join(";", authorities_);
        if (getContext() == null) attachInfo(RuntimeEnvironment.getApplication(), info);
        for (String authority : authorities_) ShadowContentResolver.registerProviderInternal(authority, this);
        return this;
    }

    public synchronized List<ContentValues> rows(Uri uri_) {
        return rows.computeIfAbsent(uri_.toString(), k -> new ArrayList<>());
    }

    public PhoneData add(Uri uri_, Object... namesAndValues_) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < namesAndValues_.length; i += 2) values.put((String) namesAndValues_[i], String.valueOf(namesAndValues_[i + 1]));
        rows(uri_).add(values);
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri_, String[] projection_, String selection_, String[] args_, String sort_) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues values : rows(uri_)) {
            if (selection_ == null || args_[0].equals(values.getAsString(selection_.split("=")[0].trim()))) found.add(values);
        }
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        if (projection_ != null) columns.addAll(List.of(projection_));
        else for (ContentValues values : found) columns.addAll(values.keySet());
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues values : found) {
            ArrayList<Object> row = new ArrayList<>();
            for (String column : columns) row.add(values.get(column));
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri_, ContentValues values_) {
        rows(uri_).add(new ContentValues(values_));
        return uri_;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri_, String mode_) throws FileNotFoundException {
        return ParcelFileDescriptor.open(vCards.get(uri_.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri_, String selection_, String[] args_) {
        return 0;
    }

    @Override
    public int update(Uri uri_, ContentValues values_, String selection_, String[] args_) {
        return 0;
    }

    @Override
    public String getType(Uri uri_) {
        return null;
    }
}
