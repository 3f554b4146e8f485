/*
 * Asks LocationManager for the best enabled provider meeting fine accuracy and registers a
 * GenericLocationListener built with the given CellWifiLocation. If no such provider exists, it
 * only shows a toast. Any exception during setup is printed and otherwise ignored.
 */
package com.melrario.android;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.widget.Toast;

// Fallback location source used when Google Play services are not available
public class GenericLocation {

	private CellWifiLocation myLoc;
	private LocationManager locationManager;
	private Context mContext;
	
	public GenericLocation(Context context, CellWifiLocation loc) {
		mContext = context;
		myLoc = loc;
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
	        Criteria criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
	        
	        // let it find out which provider is best, for fine accuracy
	        String locationProviderStr = locationManager.getBestProvider(criteria, true);
	   
	        // if we have none
	        if (locationProviderStr==null) {   
	            Toast.makeText(mContext, mContext.getString(R.string.NO_LOCATION_PROVIDERS), Toast.LENGTH_LONG).show();
	        }
			else {
				LocationListener locationListener = new GenericLocationListener(myLoc);
				// Updates arrive at most every 1000 ms, and only after moving 10 m.
				locationManager.requestLocationUpdates(locationProviderStr, 1000, 10, locationListener);
			}
		}
		catch (Exception e){
			System.out.println("GenericLocation::Exception "+e);
		}		
	}
	
	private Location getLastBestLocation() {
		// Either last-known fix may be null; a missing one counts as time 0.
		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	 
		long GPSLocationTime = 0;
		if (null != locationGPS) { 
			GPSLocationTime = locationGPS.getTime(); 
		}
		 
		long NetLocationTime = 0;
		 
		if (null != locationNet) {
			NetLocationTime = locationNet.getTime(); 
		}
		
		// GPS is returned only if strictly newer. On a tie, or when both are missing, the network
		// value is returned, which may be null.
		if ( 0 < GPSLocationTime - NetLocationTime ) {
			return locationGPS;
		} else {
			return locationNet;
		}
	}
	
}
