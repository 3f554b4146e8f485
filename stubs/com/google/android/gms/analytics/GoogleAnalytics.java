// Stand-in for Google Analytics' GoogleAnalytics: its trackers send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();
    private final Logger logger = new Logger();

    public static GoogleAnalytics getInstance(Context context_) {
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Its trackers only log hits; the library's send them.
     */
    public Tracker newTracker(String propertyId_) {
        return new Tracker(propertyId_);
    }
}
