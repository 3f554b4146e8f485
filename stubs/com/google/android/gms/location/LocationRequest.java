// Stand-in for Play services' LocationRequest: how often updates are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    // LocationClient always takes the most accurate provider there is, so the priority is not kept.
    public LocationRequest setPriority(int priority_) {
        return this;
    }

    public LocationRequest setInterval(long millis_) {
        interval = millis_;
        return this;
    }
}
