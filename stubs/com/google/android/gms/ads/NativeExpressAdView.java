// Stand-in for Google Mobile Ads' NativeExpressAdView: a view that stays empty, as no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {
    // Loads (and fails) as an interstitial does.
    private final InterstitialAd ad = new InterstitialAd(getContext());

    public NativeExpressAdView(Context context_) {
        super(context_);
    }

    // Used when a layout holds the view.
    public NativeExpressAdView(Context context_, AttributeSet attrs_) {
        super(context_, attrs_);
    }

    public void setAdSize(AdSize adSize_) {
    }

    public void setAdUnitId(String adUnitId_) {
    }

    public void setAdListener(AdListener adListener_) {
        ad.setAdListener(adListener_);
    }

    public void loadAd(AdRequest adRequest_) {
        ad.loadAd(adRequest_);
    }
}
