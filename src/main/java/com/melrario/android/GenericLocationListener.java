package com.melrario.android;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Receives fixes from any registered provider and mirrors the best one so far into the shared
 * CellWifiLocation; later fixes replace it only when isBetterLocation accepts them.
 */
public class GenericLocationListener implements LocationListener
{
	private Location currentBestLocation = null;
	/**
	 * Milliseconds: 1000 * 60 * 2 = 120000.
	 */
	static final int TWO_MINUTES = 1000 * 60 * 2;
	private CellWifiLocation myLoc;
	
	
	public GenericLocationListener( CellWifiLocation loc )
	{
		myLoc = loc;
	}


	@Override
	public void onLocationChanged( Location location )
	{
		// Runs before the null check, so the very first fix is taken by isBetterLocation and the
		// fallback below only matters if that ever rejects it.
		makeUseOfNewLocation( location );
		
		if ( currentBestLocation == null )
			currentBestLocation = location;
		
		// The target always gets the best fix, not this one, so a worse incoming fix leaves lat,
		// lon and accuracy unchanged.
		myLoc.lat = currentBestLocation.getLatitude();
		myLoc.lon = currentBestLocation.getLongitude();
		// Accuracy in metres is cut to a whole number, e.g. 12.8 becomes 12.
		myLoc.accuracy = (long) currentBestLocation.getAccuracy();
	}


	@Override
	public void onProviderDisabled( String provider )
	{
	}


	@Override
	public void onProviderEnabled( String provider )
	{
	}


	@Override
	public void onStatusChanged( String provider, int status, Bundle extras ) 
	{
	}

	
	// Decide if new location is more accurate. Set current location to new, accurate location.
	void makeUseOfNewLocation( Location location ) 
	{
		if ( isBetterLocation( location, currentBestLocation ) )
			currentBestLocation = location;
	}
	
	
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	protected boolean isBetterLocation( Location location, Location currentBestLocation ) 
	{
	    if ( currentBestLocation == null ) 
	        // A new location is always better than no location
	        return true;

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // Two minutes either way outweighs any accuracy difference; e.g. a delta of 150000 ms wins
	    // outright, -150000 ms loses outright.
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	    boolean isNewer = timeDelta > 0;

	    // If it's been more than two minutes since the current location, use the new location
	    if ( isSignificantlyNewer ) 
	        return true;
	    // If the new location is more than two minutes older, it must be worse
	    else 
	    if ( isSignificantlyOlder ) 
	        return false;

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) ( location.getAccuracy() - currentBestLocation.getAccuracy() );
	    // Larger accuracy values mean a wider radius, so a positive delta is a worse fix. The
	    // float difference is cut to int first, so a 0.6 m gain counts as equal.
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    // A newer fix up to 200 m worse is still taken, but only from the same provider, e.g. 30 m
	    // after 10 m gives delta 20.
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(),
	            currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness and accuracy
	    if ( isMoreAccurate )
	        return true;
	    else 
	    if ( isNewer && ! isLessAccurate )
	        return true;
	    else 
	    if ( isNewer && ! isSignificantlyLessAccurate && isFromSameProvider )
	        return true;
	    // Equal time and equal accuracy keep the current fix, so duplicates never replace it.
	    return false;
	}

	
	/** Checks whether two providers are the same */
	private boolean isSameProvider( String provider1, String provider2 ) 
	{
	    // Two null providers count as the same; one null and one named do not.
	    if ( provider1 == null )
	    {
	      return provider2 == null;
	    }
	    return provider1.equals( provider2 );
	}
}
