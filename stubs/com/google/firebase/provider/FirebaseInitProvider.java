// Stand-in for Firebase's FirebaseInitProvider: created when the app starts, it keeps the
// application context for FirebaseInstanceId. It serves no data.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {
    private static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }

    @Override
    public boolean onCreate() {
        // Unlike Firebase's own provider, which initializes the default FirebaseApp here, this one
        // only keeps the application context.
        applicationContext = getContext().getApplicationContext();
        return true;
    }

    @Override
    public Cursor query(Uri uri_, String[] projection_, String selection_, String[] selectionArgs_, String sortOrder_) {
        return null;
    }

    @Override
    public String getType(Uri uri_) {
        return null;
    }

    @Override
    public Uri insert(Uri uri_, ContentValues values_) {
        return null;
    }

    @Override
    public int delete(Uri uri_, String selection_, String[] selectionArgs_) {
        return 0;
    }

    @Override
    public int update(Uri uri_, ContentValues values_, String selection_, String[] selectionArgs_) {
        return 0;
    }
}
