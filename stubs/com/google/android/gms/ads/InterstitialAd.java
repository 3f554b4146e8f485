// Stand-in for Google Mobile Ads' InterstitialAd: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context_) {
    }

    public void setAdUnitId(String adUnitId_) {
    }

    public void setAdListener(AdListener adListener_) {
        adListener = adListener_;
    }

    // The failure comes later on the main thread, as a real load reports, so a listener set just
    // after loadAd hears it.
    public void loadAd(AdRequest adRequest_) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
