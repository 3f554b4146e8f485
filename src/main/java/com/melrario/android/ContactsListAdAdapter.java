package com.melrario.android;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Wraps the contacts adapter and puts one ad row at position 0, so adapter position n maps to
 * delegate position n - 1. The ad block uses the video tab's row layouts.
 */
public class ContactsListAdAdapter extends ArrayAdapter<ContactListItem>
{
  private static final String TAG = "ContactsListAdAdapter";
  private final MainActivity mainActivity;
  private final ContactsListAdapter delegate;
  private NativeExpressAdView myAdView = null;
  private boolean refreshAd = true;

  private Typeface tfReg;

  public ContactsListAdAdapter(MainActivity mainActivity_, ContactsListAdapter delegate_)
  {
    super(mainActivity_, 0);

    this.mainActivity = mainActivity_;
    this.delegate = delegate_;

    //load font
    tfReg = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);

    // changes to the wrapped list also refresh this adapter
    delegate_.registerDataSetObserver(new DataSetObserver()
    {
      @Override
      public void onChanged()
      {
        ContactsListAdAdapter.this.notifyDataSetChanged();
      }

      @Override
      public void onInvalidated()
      {
        ContactsListAdAdapter.this.notifyDataSetInvalidated();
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
   * Position 0 is the ad row, which has no item.
   */
  @Override
  public ContactListItem getItem(int position)
  {
    return delegate.getItem(position - 1);
  }

  @Override
  public long getItemId(int position)
  {
    return delegate.getItemId(position - 1);
  }

  /**
   * Row 0 is the paid placeholder, the "remove ads" row once the user has hidden the ad, or the
   * ad, kept hidden until one loads. Every other row comes from the delegate at position - 1.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    if (position != 0)
    {
      return delegate.getView(position - 1, convertView, parent);
    }

    View convert_and_return = convertView;
    LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    if (mainActivity.appRMS.getIsPaidVersion() || !mainActivity.melraRioSDK.getShowAdOnContactTab())
    {
      convert_and_return = inflater.inflate(R.layout.list_item_video_ad_paid, parent, false);
    }
    else if (mainActivity.viewManager.screenFilePicker.userHidContactTabAd) //user hit the X to hide the ad
    {
      convert_and_return = inflater.inflate(R.layout.list_item_video_ad_gone, parent, false);

      RelativeLayout hideButton = (RelativeLayout) convert_and_return.findViewById(R.id.hide_video_ad_button);
      TextView tv = (TextView) convert_and_return.findViewById(R.id.hide_video_ad_button_text);
      if (hideButton != null && tv != null)
      {
        tv.setTypeface(tfReg);
        tv.setText(mainActivity.getFSString(R.string.REMOVE_ADS));

        hideButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            mainActivity.viewManager.showBuyNowScreen(ScreenBuyNow.SCREEN_TYPE.CONTACTS);
          }
        });
      }
    }
    else if (convert_and_return == null || refreshAd) //need to reload the ad
    {
      refreshAd = false;
      convert_and_return = inflater.inflate(R.layout.list_item_video_ad, parent, false);

      final RelativeLayout hideButton = (RelativeLayout) convert_and_return.findViewById(R.id.hide_video_ad_button);
      TextView tv = (TextView) convert_and_return.findViewById(R.id.hide_video_ad_button_text);
      tv.setTypeface(tfReg);
      tv.setText(mainActivity.getFSString(R.string.HIDE));

      hideButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          hideAds();
        }
      });

      // the ad and its hide button show only once an ad has loaded
      hideButton.setVisibility(View.GONE);
      myAdView = (NativeExpressAdView) convert_and_return.findViewById(R.id.adViewVideoTab);
      myAdView.setVisibility(View.GONE);

      Location myLocation = null;
      if (mainActivity.googleManager != null)
      {
        myLocation = mainActivity.googleManager.getLocation();
      }

      AdRequest adRequest;
      if (myLocation != null)
      {
        adRequest = new AdRequest.Builder().setLocation(myLocation).build();
      }
      else
      {
        adRequest = new AdRequest.Builder().build();
      }

      myAdView.setAdListener(new AdListener()
      {
        @Override
        public void onAdLoaded()
        {
          try
          {
            Log.d(TAG, "onAdLoaded: contacts tab loaded!");
            mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_CONTACT_TAB_ADBLOCK, AppTracker.AD_ACTION.LOAD_SUCCESS, 0, false);

            // An ad that loads while another screen shows stays hidden and is reloaded next time.
            if (ViewManager.SCREEN.FILE_PICKER == mainActivity.viewManager.getCurrentScreen())
            {
              mainActivity.viewManager.screenFilePicker.contactTabAdLoaded = true;
              hideButton.setVisibility(View.VISIBLE);
              myAdView.setVisibility(View.VISIBLE);
              mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_CONTACT_TAB_ADBLOCK, AppTracker.AD_ACTION.IMPRESSION, 0, false);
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
          mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_CONTACT_TAB_ADBLOCK, AppTracker.AD_ACTION.CLOSE, 0, false);
        }

        @Override
        public void onAdFailedToLoad(int errorCode_)
        {
          mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_CONTACT_TAB_ADBLOCK, AppTracker.AD_ACTION.FAIL, errorCode_, false);
        }

        @Override
        public void onAdLeftApplication()
        {
          mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_CONTACT_TAB_ADBLOCK, AppTracker.AD_ACTION.CLICK, 0, false);
        }
      });

      myAdView.loadAd(adRequest);
    }

    return (convert_and_return);
  }

  @Override
  public int getViewTypeCount()
  {
    // add 1 for ad
    return (delegate.getViewTypeCount() + 1);
  }

  /**
   * The ad row takes the type just past the delegate's types.
   */
  @Override
  public int getItemViewType(int position)
  {
    if (position == 0)
    {
      return delegate.getViewTypeCount();
    }
    return delegate.getItemViewType(position - 1);
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    return (false);
  }

  /**
   * The ad row cannot be clicked as a list item; its own buttons handle clicks.
   */
  @Override
  public boolean isEnabled(int position)
  {
    return (position != 0 && delegate.isEnabled(position - 1));
  }

  /**
   * Sets the hidden flag and redraws, so row 0 switches to the "remove ads" row.
   */
  public void hideAds()
  {
    mainActivity.viewManager.screenFilePicker.userHidContactTabAd = true;
    notifyDataSetChanged();
  }

  /**
   * The next getView for row 0 inflates a new row and requests a new ad.
   */
  public void refreshAd()
  {
    refreshAd = true;
    mainActivity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        notifyDataSetChanged();
      }
    });
  }
}
