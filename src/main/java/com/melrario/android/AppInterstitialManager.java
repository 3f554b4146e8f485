/*
 * Loads and shows full-screen interstitial ads and reports every ad event to
 * mainActivity.appTracker. The constructor creates the ad and asks for the first one on a
 * background thread, while each load request itself is posted to the UI thread. Closing an ad
 * starts the next request, so a new ad begins loading as soon as the shown one is dismissed.
 * showInterstitialAd shows nothing in the paid version, nor when the SDK flag for the given
 * occasion is off.
 */
package com.melrario.android;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.melrario.android.AppTracker.AD_ACTION;
import com.melrario.android.AppTracker.AD_TYPE;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AppInterstitialManager {
	private static final String TAG = "AppInterstitialManager";
	private MainActivity mainActivity;	
	private InterstitialAd mInterstitialAd;
	public enum AD_OCCASION{AFTER_SEND, AFTER_RECEIVE};	

	public AppInterstitialManager(MainActivity mainActivity_) {		
		mainActivity = mainActivity_;
		
		// Creation must finish before the request, because requestNewInterstitial uses
		// mInterstitialAd; both run in order on this one background task.
		AsyncTask.execute(new Runnable() {				     
   		 @Override
		 public void run() {
   			createInterstitials();   						         
		     
   		    requestNewInterstitial();   		        		   		         
			 }
		});
	}
	
	private void createInterstitials() {
		try {
			  // Create an ad.
			  mInterstitialAd = new InterstitialAd(mainActivity);
			  mInterstitialAd.setAdUnitId(mainActivity.getString(R.string.interstitial_ad_unit_id_2));
			  
				  // Create an ad listener.											
					mInterstitialAd.setAdListener(new AdListener() {												
												@Override
												  public void onAdLoaded() {													
													mainActivity.appTracker.reportAdvertisement(AD_TYPE.ADMOB_INTERSTITIAL_AFTERSEND, AD_ACTION.LOAD_SUCCESS, 0, false);													
												  }
												@Override
											  	public void onAdClosed() {
												// Requesting again right after a close lets the next
												// showInterstitialAd find a loaded ad.
												requestNewInterstitial();
												mainActivity.appTracker.reportAdvertisement(AD_TYPE.ADMOB_INTERSTITIAL_AFTERSEND, AD_ACTION.CLOSE, 0, false);
												
												}
													

													
													// The error code is passed to the tracker as the
													// numeric argument; the other events pass 0.
													public void onAdFailedToLoad(int errorCode) {
													mainActivity.appTracker.reportAdvertisement(AD_TYPE.ADMOB_INTERSTITIAL_AFTERSEND, AD_ACTION.FAIL, errorCode, false);	
													Log.d(TAG, "onAdFailedToLoad: errorCode: " + errorCode + "!!!!!!!!!!!!!!!!!!");
												}

												public void onAdOpened() {
													mainActivity.appTracker.reportAdvertisement(AD_TYPE.ADMOB_INTERSTITIAL_AFTERSEND, AD_ACTION.IMPRESSION, 0, false);
												}

												public void onAdLeftApplication() {
													mainActivity.appTracker.reportAdvertisement(AD_TYPE.ADMOB_INTERSTITIAL_AFTERSEND, AD_ACTION.CLICK, 0, false);
												}												 
											});	 
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void requestNewInterstitial() {
        try {
        	
        	mainActivity.runOnUiThread(new Runnable() {
				public void run() {

					Location location = null;
					// Location is attached only when googleManager exists and returns one;
					// otherwise the request is built without it.
					if (mainActivity.googleManager != null)
						location = mainActivity.googleManager.getLocation();

					AdRequest.Builder builder = new AdRequest.Builder();
					if (location != null)
						builder.setLocation(location);
					AdRequest adRequest = builder.build();
					
					mInterstitialAd.loadAd(adRequest);					
				}
			}); 				
        } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
    public void showInterstitialAd(AD_OCCASION adOccasion_) {  
    	try {
	    	// Paid users never see interstitials, and no event is reported for them.
	    	if (!mainActivity.appRMS.getIsPaidVersion()) {
	    		boolean showIt = false;
	    		if (AD_OCCASION.AFTER_SEND == adOccasion_)
	    			showIt = mainActivity.melraRioSDK.getShowInterstitialAfterSend();
	    		else if (AD_OCCASION.AFTER_RECEIVE == adOccasion_)
	    			showIt = mainActivity.melraRioSDK.getShowInterstitialAfterReceive();
		    	if (showIt) {
					if (mInterstitialAd.isLoaded()) {
						mInterstitialAd.show();    		
					} else {
						// The final true marks this failure as coming from a show attempt with no
						// loaded ad, unlike the load failure in the listener, which passes false.
						mainActivity.appTracker.reportAdvertisement(AD_TYPE.ADMOB_INTERSTITIAL_AFTERSEND, AD_ACTION.FAIL, 0, true);	
					}			
		    	}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }	
}
