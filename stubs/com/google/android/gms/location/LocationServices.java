// Stand-in for Play services' LocationServices: the fused location API hands on to android's
// LocationManager through the client's LocationClient.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public void requestLocationUpdates(GoogleApiClient client_, LocationRequest request_, LocationListener listener_) {
            client_.locationClient.requestLocationUpdates(request_, listener_);
        }
    }
}
