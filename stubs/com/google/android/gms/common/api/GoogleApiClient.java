// Stand-in for Play services' GoogleApiClient: connecting always succeeds, and the location
// updates asked through it go to android's LocationManager by the LocationClient it keeps.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint_);

        void onConnectionSuspended(int cause_);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result_);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context_) {
            context = context_;
        }

        public Builder addApi(Object api_) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks_) {
            callbacks = callbacks_;
            return this;
        }

        // Connecting never fails, so this listener is never told.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener_) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    // LocationServices.FusedLocationApi asks its updates through this, so disconnect ends them.
    public final LocationClient locationClient;

    private GoogleApiClient(Context context_, final ConnectionCallbacks callbacks_) {
        locationClient = new LocationClient(context_, new GooglePlayServicesClient.ConnectionCallbacks() {
            public void onConnected(Bundle connectionHint_) {
                callbacks_.onConnected(connectionHint_);
            }

            public void onDisconnected() {
            }
        }, null);
    }

    public void connect() {
        locationClient.connect();
    }

    public void disconnect() {
        locationClient.disconnect();
    }
}
