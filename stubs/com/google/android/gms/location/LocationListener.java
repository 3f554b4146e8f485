// Stand-in for Play services' location LocationListener: told each new location.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location_);
}
