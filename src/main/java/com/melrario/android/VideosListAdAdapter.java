/*
 * Wraps another video list adapter and inserts one extra row at position 0, while every other
 * position is shifted by one and handed to the delegate. The extra row shows a Google Mobile Ads
 * native express ad, a remove-ads button, or a paid-version placeholder. A DataSetObserver keeps
 * this wrapper's change notifications in step with the delegate. The refreshAd flag and myAdView
 * decide in getView whether the ad row is reinflated and a new ad requested. refreshAd() sets that
 * flag from outside, the ad listener sets it again when an ad arrives while another screen is
 * showing, and hideAds() switches the row to its hidden layout.
 */
package com.melrario.android;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class VideosListAdAdapter extends ArrayAdapter<VideosListItem>
{
  private final Activity activity;
  /**
   * Supplies every row except the ad row; the delegate's position p appears in this adapter as p +
   * 1.
   */
  private final ArrayAdapter<VideosListItem> delegate;
  private static final String TAG = "VideosListAdAdapter";
  private NativeExpressAdView adView = null;
  /**
   * True until an ad request has been issued for the current ad row; starting true makes the first
   * display of row 0 request an ad.
   */
  private boolean refreshAd = true;

  private MainActivity mainActivity;
  private Typeface tfReg;

  /**
   * Ad view of the ad row that last issued a request; getView compares it with the current row's
   * ad view to tell whether that row already has an ad loading or loaded.
   */
  private NativeExpressAdView myAdView = null;

  public VideosListAdAdapter(final Activity activity_, ArrayAdapter<VideosListItem> delegate_)
  {
    // Resource 0 and no list, so this adapter's own ArrayAdapter storage stays empty; counts,
    // items and views all come from the delegate.
    super(activity_, 0);

    this.activity = activity_;
    this.delegate = delegate_;

    // The cast requires the host activity to be a MainActivity, because getView reads its paid
    // flag, ad settings, screens and tracker.
    mainActivity = (MainActivity) activity;

    //load font
    tfReg = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);

    // Forwards the delegate's change and invalidation events, so a list bound to this wrapper
    // redraws when the underlying video items change.
    delegate_.registerDataSetObserver(new DataSetObserver()
    {
      @Override
      public void onChanged()
      {
        VideosListAdAdapter.this.notifyDataSetChanged();
      }

      @Override
      public void onInvalidated()
      {
        VideosListAdAdapter.this.notifyDataSetInvalidated();
      }
    });
  }

  @Override
  public int getCount()
  {
    // add 1 for ad
    return (delegate.getCount() + 1);
  }

  /**
   * Maps a list position to a delegate position by subtracting one, so position 1 is the
   * delegate's item 0; row 0 is the ad slot and has no item of its own.
   */
  @Override
  public VideosListItem getItem(int position)
  {
    return delegate.getItem(position - 1);
  }

  @Override
  public long getItemId(int position)
  {
    return delegate.getItemId(position - 1);
  }

  /**
   * Builds the ad row at position 0 and delegates every other row. The ad row takes one of three
   * layouts: a paid placeholder when the app is paid or video-tab ads are off, a hidden-ad row
   * after the user dismissed the ad, or the live ad row. In the live case a recycled row is
   * returned unchanged when no refresh is pending, which keeps an already loaded ad on screen.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View convert_and_return = convertView;

    if (position == 0)
    {
      LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      if (!mainActivity.appRMS.getIsPaidVersion() && mainActivity.melraRioSDK.getShowAdOnVideoTab())
      {
        // Set by hideAds(); while it is true this branch inflates the hidden layout on every call,
        // whether or not a view was passed in for recycling.
        if (mainActivity.viewManager.screenFilePicker.userHidVideoTabAd) //user hit the X to hide the ad
        {
          convert_and_return = inflater.inflate(R.layout.list_item_video_ad_gone, parent, false);

          RelativeLayout hideButton = (RelativeLayout) convert_and_return.findViewById(R.id.hide_video_ad_button);
          if (hideButton != null)
          {
            TextView tv = (TextView) convert_and_return.findViewById(R.id.hide_video_ad_button_text);
            if (tv != null)
            {
              tv.setTypeface(tfReg);
              tv.setText(mainActivity.getFSString(R.string.REMOVE_ADS));
            }

            hideButton.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                // Tapping the button in the hidden-ad row opens the buy screen of type VIDEO.
                mainActivity.viewManager.showBuyNowScreen(ScreenBuyNow.SCREEN_TYPE.VIDEO);
              }
            });
          }
        }
        else
        {
          // A non-null convertView here is a view built earlier for row 0, because row 0 has a
          // view type that no delegate row uses.
          if (convert_and_return == null || refreshAd) //need to reload the ad
          {
            convert_and_return = inflater.inflate(R.layout.list_item_video_ad, parent, false);

            RelativeLayout hideButton = (RelativeLayout) convert_and_return.findViewById(R.id.hide_video_ad_button);
            if (hideButton != null)
            {
              TextView tv = (TextView) convert_and_return.findViewById(R.id.hide_video_ad_button_text);
              if (tv != null)
              {
                tv.setTypeface(tfReg);
                tv.setText(mainActivity.getFSString(R.string.HIDE));
              }

              hideButton.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  // Sets the hidden flag and redraws, so the next getView for row 0 takes the
                  // hidden-ad layout.
                  hideAds();
                }
              });
            }

            //keep the ad hidden here and only show it once it loads successfully
            hideButton.setVisibility(View.GONE);

            // The ad is requested once per refresh, and again for each newly inflated row.
            // refreshAd is cleared right after loadAd, so later getView calls reuse the recycled
            // row instead of reloading.
            if (myAdView == null || refreshAd || myAdView != convert_and_return.findViewById(R.id.adViewVideoTab)) //need to reload the ad
            {
              myAdView = (NativeExpressAdView) convert_and_return.findViewById(R.id.adViewVideoTab);

              Location myLocation = null;
              if (mainActivity.googleManager != null)
              {
                myLocation = mainActivity.googleManager.getLocation();
              }

              AdRequest adRequest;
              // The location is added to the request only when the activity's googleManager
              // returns one; otherwise the request goes out without it.
              if (myLocation != null)
              {
                adRequest = new AdRequest.Builder().addTestDevice("40CDACF96728E060225EF7241E9CC5F3").setLocation(myLocation).build();
              }
              else
              {
                adRequest = new AdRequest.Builder().addTestDevice("40CDACF96728E060225EF7241E9CC5F3").build();
              }
              // The ad view stays gone until onAdLoaded confirms a fill while the file picker is
              // showing.
              myAdView.setVisibility(View.GONE);
              myAdView.loadAd(adRequest);
              refreshAd = false;

              // Final copy so the listener can show this row's hide button once the load
              // completes.
              final RelativeLayout hideButton_ = hideButton;
              myAdView.setAdListener(new AdListener()
              {
                @Override
                public void onAdLoaded()
                {
                  try
                  {
                    super.onAdLoaded();
                    Log.d(TAG, "onAdLoaded: loaded!");

                    mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_VIDEO_TAB_ADBLOCK, AppTracker.AD_ACTION.LOAD_SUCCESS, 0, false);

                    // An ad that loads after the user left the file picker is neither shown nor
                    // counted as an impression; refreshAd is set instead, so the next bind of row
                    // 0 requests a fresh ad.
                    if (ViewManager.SCREEN.FILE_PICKER == mainActivity.viewManager.getCurrentScreen())
                    {
                      mainActivity.viewManager.screenFilePicker.videoTabAdLoaded = true;
                      hideButton_.setVisibility(View.VISIBLE);
                      myAdView.setVisibility(View.VISIBLE);
                      mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_VIDEO_TAB_ADBLOCK, AppTracker.AD_ACTION.IMPRESSION, 0, false);
                    }
                    else
                    {
                      refreshAd = true;
                    }
                  }
                  catch (Exception ex)
                  {
                    ex.printStackTrace();
                  }
                }

                @Override
                public void onAdClosed()
                {
                  mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_VIDEO_TAB_ADBLOCK, AppTracker.AD_ACTION.CLOSE, 0, false);
                }

                @Override
                public void onAdFailedToLoad(int i)
                {
                  // i is the error code from the ads SDK, passed on to the tracker as the value.
                  mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_VIDEO_TAB_ADBLOCK, AppTracker.AD_ACTION.FAIL, i, false);
                }

                @Override
                public void onAdLeftApplication()
                {
                  // onAdLeftApplication fires when a tap on the ad opens another app, so it is
                  // tracked as a click.
                  mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_VIDEO_TAB_ADBLOCK, AppTracker.AD_ACTION.CLICK, 0, false);
                }
              });

            }
            else //ad is loaded
            {
              // Reached only when myAdView is already this row's ad view and no refresh was
              // pending; this shows the ad and counts another impression.
              try
              {
                if (hideButton != null)
                {
                  hideButton.setVisibility(View.VISIBLE);
                }
                if (myAdView != null)
                {
                  myAdView.setVisibility(View.VISIBLE);
                }
                mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_VIDEO_TAB_ADBLOCK, AppTracker.AD_ACTION.IMPRESSION, 0, false);
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }
          }
        }

      }
      else
      {
        // Paid users, or users with video-tab ads turned off, get a fixed placeholder layout,
        // inflated fresh on each call.
        convert_and_return = inflater.inflate(R.layout.list_item_video_ad_paid, parent, false);
      }
    }
    else
    {
      // convertView is passed through, which works because getItemViewType gives the ad row its
      // own type, so the list never hands the ad row's view to the delegate.
      convert_and_return = delegate.getView(position - 1, convertView, parent);
    }

    return (convert_and_return);
  }

  @Override
  public int getViewTypeCount()
  {
    // add 1 for ad
    return (delegate.getViewTypeCount() + 1);
  }

  @Override
  public int getItemViewType(int position)
  {
    // The ad row's type is the delegate's type count, one past the delegate's highest type id.
    // With a delegate of 1 type, delegate rows use 0 and the ad row uses 1, which matches the
    // count of 2 from getViewTypeCount.
    int type = delegate.getViewTypeCount();

    if (position != 0)
    {
      type = delegate.getItemViewType(position - 1);
    }

    return (type);
  }

  /**
   * False because row 0, the ad row, is not enabled as a list item.
   */
  @Override
  public boolean areAllItemsEnabled()
  {
    return (false);
  }

  @Override
  public boolean isEnabled(int position)
  {
    // Row 0 is never enabled; other rows defer to the delegate at position - 1.
    return (position != 0 && delegate.isEnabled(position - 1));
  }

  /**
   * LOAD Ad within the Video Tab
   */
  private void loadAd()
  {
    mainActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Location myLocation = null;
        if (mainActivity.googleManager != null)
        {
          myLocation = mainActivity.googleManager.getLocation();
        }

        AdRequest adRequest;
        if (myLocation != null)
        {
          adRequest = new AdRequest.Builder().addTestDevice("40CDACF96728E060225EF7241E9CC5F3").setLocation(myLocation).build();
        }
        else
        {
          adRequest = new AdRequest.Builder().addTestDevice("40CDACF96728E060225EF7241E9CC5F3").build();
        }

        adView = new NativeExpressAdView(mainActivity);

        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 280));
        adView.setAdUnitId(mainActivity.getFSString(R.string.video_tab_ad_unit_id));

        adView.loadAd(adRequest);
      }
    });

  }

  private void loadAdOLD()
  {
    mainActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          adView = new NativeExpressAdView(mainActivity);
          adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 280));
          adView.setAdUnitId(mainActivity.getFSString(R.string.video_tab_ad_unit_id));

          //Getting the Users Location
          Location myLocation = null;
          if (mainActivity.googleManager != null)
          {
            myLocation = mainActivity.googleManager.getLocation();
          }

          //Making the AdRequest
          AdRequest adRequest;
          if (myLocation != null)
          {
            adRequest = new AdRequest.Builder().addTestDevice("40CDACF96728E060225EF7241E9CC5F3").setLocation(myLocation).build();
          }
          else
          {
            adRequest = new AdRequest.Builder().addTestDevice("40CDACF96728E060225EF7241E9CC5F3").build();
          }

          //Issuing the Request
          adView.loadAd(adRequest);

          for (int i = 0; i < adView.getChildCount(); i++)
          {
            adView.getChildAt(i).setFocusable(false);
          }
          adView.setFocusable(false);

          float scale = activity.getResources().getDisplayMetrics().density;
          int h = Math.round(280 * scale);
          AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                  AbsListView.LayoutParams.MATCH_PARENT, h);
          adView.setLayoutParams(layoutParams);

        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Sets the file picker's hidden flag that getView reads, then has the file picker refresh its
   * video adapter so row 0 is rebuilt with the hidden layout; exceptions are printed and
   * swallowed.
   */
  public void hideAds()
  {
    try
    {
      mainActivity.viewManager.screenFilePicker.userHidVideoTabAd = true;
      mainActivity.viewManager.screenFilePicker.refreshVideoAdapter();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Marks the ad for reload, then posts the file picker adapter's notifyDataSetChanged to the UI
   * thread, because adapter notifications must come from the thread that owns the list. The flag
   * is set before posting, so the getView calls the redraw triggers see it.
   */
  public void refreshAd()
  {
    refreshAd = true;
    mainActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          mainActivity.viewManager.screenFilePicker.videosListAdapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    });
  }
}
