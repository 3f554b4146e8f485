// Stand-in for WebRTC's ContextUtils: holds the application context it is given.
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context applicationContext_) {
        applicationContext = applicationContext_;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
