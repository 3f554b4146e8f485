/*
 * Supplies the device position from Google Play services location updates. The API client is built
 * only when Play services are available, and onStart and onStop connect and disconnect it, doing
 * nothing when it was not built. Once connected, onConnected asks for high-accuracy updates every
 * 15 seconds. Each update is copied on a new thread into the fields, passed to the SDK and kept
 * for getLocation.
 */
package com.melrario.android;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

//*************************************************************************************************
// manage google api utilities (GPS position)
//*************************************************************************************************
public class GoogleManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
  private static final String TAG = "GoogleManager";
  /**
   * Both stay -1 until the first location update arrives.
   */
  private double lat=-1;
  private double lon=-1;
  private long accuracy;

  private GoogleApiClient            mGoogleApiClient;
  private Location                   location = null;

  private LocationRequest mLocationRequest;

  private MainActivity mainActivity;

  //------------------------------------------------------------------------------------------------------------------------------
  public GoogleManager(Context context_, MainActivity mainActivity_)
  {
    mainActivity = mainActivity_;

    Log.d(TAG, "GoogleManager constructor");
    // Without SUCCESS, mGoogleApiClient stays null, so this instance never connects or receives a
    // location update.
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity);
    if(resultCode==ConnectionResult.SUCCESS)
    {
      Log.d(TAG,"GoogleManager is available is success!!");
      mGoogleApiClient=new GoogleApiClient.Builder(context_)
              .addApi(LocationServices.API)
              .addConnectionCallbacks(this)
              .addOnConnectionFailedListener(this)
              .build();
    }
    else
    {
      Log.d(TAG, "NO GOOGLE API!!!!!!!!!!!!!!!!!!");
    }

  } // end constructor -----------------------------------------

  //-------------------------------------------------------------------------------------------------------
  @Override
  public void onLocationChanged(final Location location_)
  {
    // Each update is handled on its own new thread, so the callback returns at once and the SDK
    // call runs off the callback's thread.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          Log.d(TAG,"onLocationChanged");
          lat=location_.getLatitude();
          lon=location_.getLongitude();
          accuracy=(long)location_.getAccuracy();
          // The SDK call takes longitude before latitude.
          mainActivity.melraRioSDK.setLocation(lon, lat);
          // location is set only after the SDK call returns; if anything before it throws,
          // getLocation keeps returning the previous value.
          location=location_;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }).start();
  }

  //-------------------------------------------------------------------------------------------------------

  @Override
  public void onConnected(@Nullable Bundle bundle)
  {
    try
    {
      Log.d(TAG,"onConnected");
      mLocationRequest = LocationRequest.create();
      mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      // 1000 * 15 = 15000 ms, a 15-second update interval.
      mLocationRequest.setInterval(1000 * 15);
      // This object is registered as the listener, so updates arrive in onLocationChanged.
      LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onConnectionSuspended(int i)
  {
    Log.d(TAG,"onConnectionSuspended");
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
  {
    Log.d(TAG,"onConnectionFailed");
  }


  protected void onStart()
  {
    try
    {
      // onConnected, and with it any location updates, can follow only after this connect call.
      if (mGoogleApiClient!=null) mGoogleApiClient.connect();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected void onStop()
  {
    try
    {
      // A later onStart connects again, and onConnected then requests updates anew.
      if (mGoogleApiClient!=null) mGoogleApiClient.disconnect();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  //---------------------------------------------------------------------------------------------------------------------------------
  public Location getLocation()
  {
    // Null until the first update has been stored.
    return location;
  }
};
