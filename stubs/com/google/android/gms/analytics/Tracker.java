// Stand-in for Google Analytics' Tracker: hits are logged, never sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String propertyId;
    private String screenName;

    Tracker(String propertyId_) {
        propertyId = propertyId_;
    }

    public void enableAdvertisingIdCollection(boolean enabled_) {
    }

    public void setScreenName(String screenName_) {
        screenName = screenName_;
    }

    /**
     * Only logs the hit; the library's Tracker sends it.
     */
    public void send(Map<String, String> hit_) {
        Log.d(TAG, "not sent to " + propertyId + ", screen " + screenName + ": " + hit_);
    }
}
