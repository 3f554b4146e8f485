// Stand-in for Firebase's FirebaseInstanceId: the token is a random id made once for this
// installation and kept in SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    // Null while FirebaseInitProvider has not kept a context: no token yet.
    public synchronized String getToken() {
        Context context = FirebaseInitProvider.getApplicationContext();
        if (context == null) return null;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            Log.d(TAG, "new token for this installation");
        }
        return token;
    }
}
