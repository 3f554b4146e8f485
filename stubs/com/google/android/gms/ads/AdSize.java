// Stand-in for Google Mobile Ads' AdSize: holds nothing, as no ad ever loads.
package com.google.android.gms.ads;

public class AdSize {
    public static final int FULL_WIDTH = -1;

    public AdSize(int width_, int height_) {
    }
}
