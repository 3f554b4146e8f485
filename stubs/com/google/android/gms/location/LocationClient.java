// Stand-in for Play services' older LocationClient: hands location requests on to android's
// LocationManager, on the first provider enabled of gps, network and passive.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;

public class LocationClient {
    private static final String TAG = "LocationClient";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final ArrayList<android.location.LocationListener> handedOn = new ArrayList<android.location.LocationListener>();
    private boolean connected;

    // Connecting never fails, so the failure listener is never told.
    public LocationClient(Context context_, GooglePlayServicesClient.ConnectionCallbacks callbacks_,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener_) {
        context = context_;
        callbacks = callbacks_;
    }

    // onConnected comes later on the main thread, as Play services reports it.
    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) callbacks.onConnected(null);
        });
    }

    public void disconnect() {
        connected = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener listener : handedOn)
            locationManager.removeUpdates(listener);
        handedOn.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Takes only the first enabled provider, with the request's interval and no minimum distance;
     * the library fuses its sources and follows the request's priority.
     */
    public void requestLocationUpdates(LocationRequest request_, LocationListener listener_) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            if (!locationManager.isProviderEnabled(provider)) continue;
            android.location.LocationListener handOn = listener_::onLocationChanged;
            locationManager.requestLocationUpdates(provider, request_.interval, 0, handOn, Looper.getMainLooper());
            handedOn.add(handOn);
            Log.d(TAG, "location updates from " + provider);
            return;
        }
        Log.d(TAG, "no location provider enabled");
    }
}
