// Stand-in for Google Mobile Ads' MobileAds: nothing to set up, as no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context_, String applicationCode_) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context_) {
        return new RewardedVideoAd();
    }
}
