/*
 * Wraps another ArrayAdapter so the list shows one extra row at position 0, with every delegate
 * row moved down one place. Row 0 is a native ad view, or a static layout for paid users or when
 * the SDK turns the apps-tab ad off; every other call goes to the delegate with position minus
 * one. Delegate data changes are passed on through an observer registered in the constructor. The
 * loaded ad view is kept and reused across getView calls until refreshAd is set, either by
 * refreshAd() or by an ad that loads while the file picker screen is not showing.
 */
package com.melrario.android;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

public class AppsListAdAdapter extends ArrayAdapter<AppsListItem> {
    private final Activity activity;
    private final ArrayAdapter<AppsListItem> delegate;
    private static final String TAG = "AppsListAdAdapter";
    /**
     * The ad view from the last inflated ad row, shown or hidden by the load listener.
     */
    private NativeExpressAdView myAdView;
    /**
     * Starts true so the first getView for row 0 inflates a layout and requests an ad.
     */
    private boolean refreshAd = true;
    /**
     * Time in milliseconds of the last reported impression, used to report at most one impression
     * per second.
     */
    private long timeLastReportedAdImpression = 0;
    private MainActivity mainActivity;

    public AppsListAdAdapter(Activity activity, ArrayAdapter<AppsListItem> delegate) {
        super(activity, 0);
        this.activity = activity;
        this.delegate = delegate;
        // The activity passed in must be a MainActivity, otherwise this cast throws.
        this.mainActivity = (MainActivity) activity;
        // Forwards the delegate's change and invalidation events so the list redraws when the
        // wrapped data changes.
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        // One more than the delegate, so an empty delegate still yields a single row, the ad.
        return delegate.getCount() + 1; // whatever is the real number from the adapter +1 for inserted ad
    }

    @Override
    public AppsListItem getItem(int position) {
        // Delegate rows are read at position minus one, e.g. list position 3 returns delegate item
        // 2.
        return delegate.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return delegate.getItemId(position - 1);
    }

    @Override
    public int getViewTypeCount() {
        // ad + delegate's view types
        return 1 + delegate.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The delegate uses type ids 0 to n-1, so the ad row takes id n; a delegate with one type
        // gives the ad type 1 and two types in all.
        if (position == 0) {
            // the position typed ad - select the lowest available type
            // negative number not acceptable. We can reserve it, though:
            return delegate.getViewTypeCount();
        } else {
            return delegate.getItemViewType(position - 1); // decrement as there is a hole inserted at position 0
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // this is a hole we inserted. Return the view to serve as advertisement and handle click to it:
            LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            final View layoutToInflate;

            // The ad layout is used only when the user has not paid and the SDK allows an ad on
            // the apps tab.
            if (!mainActivity.appRMS.getIsPaidVersion() && mainActivity.melraRioSDK.getShowAdOnAppsTab()) {
                // A recycled view for row 0 is always of the ad type, so it is reused as it is
                // unless no view exists or a refresh was requested.
                if (convertView == null || refreshAd) {
                    layoutToInflate = inflater.inflate(com.melrario.android.R.layout.list_item_apps_ad, parent, false);

                    // new AD view inflated

                    if (myAdView == null || refreshAd || convertView == null) {
                        // Cleared at once so later getView calls reuse this layout instead of
                        // requesting a new ad.
                        refreshAd = false;
                        myAdView = (NativeExpressAdView) layoutToInflate.findViewById(R.id.adView);

                        // The inflated layout may lack the ad view, in which case no request is
                        // made.
                        if (myAdView != null) {
                            Location location = null;

                            if (mainActivity.googleManager != null) {
                                location = mainActivity.googleManager.getLocation();
                            }

                            AdRequest adRequest = null;

                            // Location is added to the request only when the manager exists and
                            // has one.
                            if (location != null) {
                                adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").setLocation(location).build();
                            } else {
                                adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
                            }

                            // Hidden until the load listener confirms an ad, so an empty
                            // placeholder is never shown.
                            myAdView.setVisibility(View.GONE);

                            myAdView.loadAd(adRequest);

                            myAdView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    // Any exception in the load callback is caught and printed, so
                                    // reporting or a screen lookup cannot break ad handling.
                                    try {
                                        super.onAdLoaded();

                                        Log.d(TAG, "onAdLoaded: apps tab loaded!");
                                        mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_BANNER_APPS, AppTracker.AD_ACTION.LOAD_SUCCESS, 0, false);

                                        // The ad is shown and counted only when the file picker
                                        // screen is current.
                                        if (ViewManager.SCREEN.FILE_PICKER == mainActivity.viewManager.getCurrentScreen()) {
                                            if (myAdView != null) {
                                                myAdView.setVisibility(View.VISIBLE);
                                            }

                                            // One-second throttle: with the last report at 10000
                                            // ms, a load at 10500 ms is not reported, while one at
                                            // 11001 ms is reported and becomes the new time.
                                            if (timeLastReportedAdImpression + 1000 < System.currentTimeMillis()) {
                                                mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_BANNER_APPS, AppTracker.AD_ACTION.IMPRESSION, 0, false);

                                                timeLastReportedAdImpression = System.currentTimeMillis();
                                            }
                                        } else {
                                            // Marks the ad stale, so the next getView for row 0
                                            // inflates a new layout and requests a new ad.
                                            refreshAd = true; // we are off the file picker screen so when we get back on, refresh ad
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAdClosed() {
                                    mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_BANNER_APPS, AppTracker.AD_ACTION.CLOSE, 0, false);
                                }

                                @Override
                                public void onAdFailedToLoad(int errorCode_) {
                                    mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_BANNER_APPS, AppTracker.AD_ACTION.FAIL, errorCode_, false);
                                }

                                @Override
                                public void onAdLeftApplication() {
                                    mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_BANNER_APPS, AppTracker.AD_ACTION.CLICK, 0, false);
                                }
                            });
                        }
                    }
                } else {
                    // Reuses the recycled ad row with its already loaded ad.
                    layoutToInflate = convertView;
                }
            } else {
                // The paid layout is inflated fresh on each call and requests no ad.
                layoutToInflate = inflater.inflate(com.melrario.android.R.layout.list_item_video_ad_paid, parent, false);
            }

            return layoutToInflate;
        } else {
            // The delegate receives the recycled view unchanged; the view types keep ad views out
            // of its rows.
            return delegate.getView(position - 1, convertView, parent);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // the first one is disabled
        return false;
    }

    /**
     * The ad row at position 0 is never clickable, and the other rows follow the delegate.
     */
    @Override
    public boolean isEnabled(int position) {
        // return false for the first one, for others delegate:
        return position == 0 ? false : delegate.isEnabled(position - 1);
    }

    /**
     * Sets the flag and then asks the adapter held by the file picker screen to redraw on the UI
     * thread, where adapter changes must be made, so row 0 loads a new ad.
     */
    public void refreshAd() {
        refreshAd = true;

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainActivity.viewManager.screenFilePicker.appsListAdAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
