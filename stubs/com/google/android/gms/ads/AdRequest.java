// Stand-in for Google Mobile Ads' AdRequest: holds nothing, as no ad ever loads.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
    // What every load reports: no ad to show.
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId_) {
            return this;
        }

        public Builder setLocation(Location location_) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
