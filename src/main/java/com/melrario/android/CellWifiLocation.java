/*
 * Gathers device facts, the phone's compass heading and pitch, and its latitude and longitude, and
 * holds tunable PARAMETER values with defaults. registerSensor starts accelerometer and
 * magnetometer listeners and then checkPlay. checkPlay either connects a Play services
 * LocationClient, shows a Play services error dialog, or falls back to GenericLocation. Both
 * sensor listeners feed processSensorData, which turns a paired gravity and magnetic reading into
 * filtered heading and pitch. onConnected requests location updates, and onLocationChanged stores
 * the fix read by hasLocation; unregisterSensor stops the sensors and the client.
 */
package com.melrario.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class CellWifiLocation implements 
	GooglePlayServicesClient.ConnectionCallbacks, 
	GooglePlayServicesClient.OnConnectionFailedListener, 
	LocationListener {
	
    /**
     * -1 in both marks "no fix yet" for hasLocation; real values come from location updates.
     */
    public double lat, lon;
    /**
     * Location accuracy in metres, truncated to a whole number.
     */
    public long accuracy;
    LocationClient locationClient;
    GenericLocation genericLocation;
    LocationRequest locationRequest;
    
    // Parameters
    public int PARAMETER_ELLAPSED = 10;
    public int PARAMETER_EDGE = 100;
    public int PARAMETER_PITCH = 90;
    public int PARAMETER_HEADING = 180;
    public int PARAMETER_LOCATION_METERS = 3000;
    
    public int PARAMETER_PROTOCOL = 0;
    public String PARAMETER_MIN_VERSION = "";		// minimum app version
    
    public int PARAMETER_LOW_QUALITY = 300;
    public int PARAMETER_MID_QUALITY = 500;
    public int PARAMETER_LOW_COMPRESSION = 60;
    public int PARAMETER_MID_COMPRESSION = 75;
    
    public boolean PARAMETER_USE_THUMBNAIL = false;
    public int PARAMETER_QUERY_WAIT = 2;
    public int PARAMETER_TIMEOUT_CREATE_SENDFOTO = 10;
    public int PARAMETER_TIMEOUT_AMAZON_UPLOAD_FOTO = 60;
    public int PARAMETER_TIMEOUT_CREATE_RECEIVE_FOTO = 10;
    public int PARAMETER_TIMEOUT_QUERY_SENDFOTO = 5;
    public int PARAMETER_TIMEOUT_AMAZON_FILE_EXISTS = 30;
    public int PARAMETER_TIMEOUT_DOWNLOAD_FOTO = 30;
    
    public int PARAMETER_SESSIONS_TO_SHARE_AFTER_1 = 2;		
    public int PARAMETER_SESSIONS_TO_SHARE_AFTER_2 = 10;	
    public int PARAMETER_RECEIVE_FAILS_TO_HELP_AFTER = 2;
    
    public String PARAMETER_A1 = "";
    public String PARAMETER_A2 = "";
    public String PARAMETER_A3 = "";
    public String PARAMETER_A4 = "";
    
    //SOCKET
    public int PARAMETER_SOCKET_PORT = 8080;
    public String PARAMETER_A5 = "";
    public String PARAMETER_A6 = "";
    public String PARAMETER_A7 = "";
    public String PARAMETER_A8 = "";
    public int PARAMETER_CLIENT_CONNECT_TO_SERVER_TIMEOUT = 20;
    public int PARAMETER_CLIENT_NO_RESPONSE_TIMEOUT = 60;
    public int PARAMETER_SERVER_RECEIVE_CLIENT_CONNECTION_TIMEOUT = 20;
    public int PARAMETER_SERVER_NO_CLIENT_REQUEST_TIMEOUT = 60;
    public String PARAMETER_A9 = "";
    public String PARAMETER_A10 = "";
    
    // device dati
    public String manufacturer ,model;
    public double dScreenInches;
    public boolean connectedWifi;
    public boolean connectedMobile;
    public boolean gpslocenabled;
    public boolean wifilocenabled;
    public String SSID;
    public int photocount;
    public int foldercount;
    
    // app
    public String appVersion;
    
    public CellWifiLocation(Context aContext, DisplayMetrics dm) {
    	mContext = aContext;
    	lat = -1;
    	lon = -1;
    	sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    	
    	// init device dati
    	manufacturer = android.os.Build.MANUFACTURER;
    	model = android.os.Build.MODEL;
    	// The diagonal in inches comes from pixels over dpi on each axis. For example, 1080x1920
    	// at 480 dpi gives sqrt(2.25²+4²)=4.589, which rounds to 4.59.
    	double x = Math.pow(dm.widthPixels/dm.xdpi,2);
    	double y = Math.pow(dm.heightPixels/dm.ydpi,2);
    	double inches = Math.sqrt(x+y);
    	dScreenInches = Math.round(100*inches)/100.0; //ex: 2.53 inches
    	
    	connectedWifi=false;
    	connectedMobile=false;
    	gpslocenabled=false;
    	wifilocenabled=false;
    	SSID="";
    	
    	// init app
    	try {appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;}
	    catch (Exception e) {		}
    }
    
    Context mContext;
    
    public void checkPlay() {
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
	   	if (resultCode == ConnectionResult.SUCCESS){
	   		// This object is both the connection and the failure callback, so onConnected runs
	   		// once the client is up.
	   		locationClient = new LocationClient(mContext, this, this);
	   		locationClient.connect();
	   	}
	   	else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
	   			 // The context is cast to Activity, so this branch requires an Activity context.
	   			 Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)mContext, 0);
	   			 dialog.show();
	   	}
	   	else if (resultCode == ConnectionResult.SERVICE_DISABLED) {
				 Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)mContext, 0);
				 dialog.show();
	   	}
	   	else {				
	   		// Any other result code falls back to the platform LocationManager.
	   		genericLocation = new GenericLocation(mContext, this);
	   	}
    }
    
    public void registerSensor() {
    	// accelerometer + magnetometer
    	try {
			// SENSOR_DELAY_UI gives a rate suited to screen updates. If registering throws, the
			// rest of the block, including checkPlay, is skipped and the error is only printed.
			sensorManager.registerListener(mAccelerometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(mMagnetometerListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
			
			// geolocation
			checkPlay();
		} 
    	catch (Exception e) {
    		System.out.println("registerSensor: Exception "+e);
		}
    }
    
    public void unregisterSensor() {
    	try {
			// unregister sensor listeners
			sensorManager.unregisterListener(mAccelerometerListener);
			sensorManager.unregisterListener(mMagnetometerListener);
			
			// locationClient exists only when Play services were available, hence the null check.
			if (locationClient!=null)
				locationClient.disconnect();
		} 
    	catch (Exception e) {
    		System.out.println("unregisterSensor: Exception "+e);
		}
    }
    
    
    // Sensor
    SensorManager sensorManager;
    float mAngle0_azimuth = 0;
    float mAngle1_pitch = 0;
    float mAngle2_roll = 0;
    
    /**
     * Filtered angles start at 0 and carry over between readings, so the first outputs ramp up
     * from 0 toward the measured value.
     */
    float mAngle0_filtered_azimuth = 0;
    float mAngle1_filtered_pitch = 0;
    float mAngle2_filtered_roll = 0;
	
    float[] mGravity=null;
	float[] mGeomagnetic=null;
	/**
	 * Reused output buffers for the rotation and inclination matrices and for azimuth, pitch and
	 * roll in radians.
	 */
	float[] Rmat = new float[9];
	float[] Imat = new float[9];
	float[] orientation = new float[3];
	
	public float heading;
	public float pitch;
	public int swipeStyle = 4;
	
	SensorEventListener mAccelerometerListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        public void onSensorChanged(SensorEvent event)  
        {
            if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
            // Copied so the stored reading keeps its values independent of the event object.
            mGravity = event.values.clone();
            processSensorData();
        }
	};
	
    SensorEventListener mMagnetometerListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        public void onSensorChanged(SensorEvent event)
        {
            if(event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) return;
            mGeomagnetic = event.values.clone();
            processSensorData();
        }
    };
    
    /**
     * Wraps into [-180,180): 190 becomes -170 and -190 becomes 170.
     */
    private float restrictAngle(float tmpAngle)
	{
	    while(tmpAngle >= 180) tmpAngle -= 360;
	    while(tmpAngle < -180) tmpAngle += 360;
	    return tmpAngle;
	}
 
	/**
	 * Moves 30% of the way from the last value toward the new one along the shorter arc. With last
	 * 170 and new -170, the wrapped difference is 20, so the result is 176 rather than 68.
	 */
	private float calculateFilteredAngle(float angle, float lastFilteredAngle)
	{
	    float kFilteringFactor = 0.3f;
	    float diffAngle = restrictAngle(angle - lastFilteredAngle);
	    float newFilteredAngle = restrictAngle(lastFilteredAngle + (kFilteringFactor * diffAngle));
	    return newFilteredAngle;
	}
	
	public void processSensorData()
	{
		// heading is read from the orientation array before it is refreshed below, so it reflects
		// the previous successful reading and is unfiltered. Rounded degrees move from -180..180
		// into 0..359, so -90 becomes 270.
		heading = (float)Math.toDegrees(orientation[0]);
		heading = Math.round(heading);
		if (heading<0)	heading += 360.0;
	    
	    // need both readings before proceeding
	    if(mGravity != null && mGeomagnetic != null)
	    {
	        // get inclination matrix and rotation matrix
	        boolean success = SensorManager.getRotationMatrix(Rmat, Imat, mGravity, mGeomagnetic);
	        // When no rotation matrix is produced, the orientation array and pitch keep their last
	        // values.
	        if (success)
	        {
	            SensorManager.getOrientation(Rmat, orientation);
	 
	            mAngle0_azimuth = (float)Math.toDegrees(orientation[0]);
	            mAngle1_pitch = (float)Math.toDegrees(orientation[1]);
	            mAngle2_roll = -(float)Math.toDegrees(orientation[2]);
	 
	            mAngle0_filtered_azimuth = calculateFilteredAngle(mAngle0_azimuth, mAngle0_filtered_azimuth);
				mAngle1_filtered_pitch = calculateFilteredAngle(mAngle1_pitch, mAngle1_filtered_pitch);
				mAngle2_filtered_roll = calculateFilteredAngle(mAngle2_roll, mAngle2_filtered_roll);
	 
	            // pitch is the rounded negative of the filtered pitch angle, in whole degrees.
	            pitch = Math.round(-mAngle1_filtered_pitch);	 
	        }
	        // Both readings are discarded after each attempt, so the next update waits for a fresh
	        // value from each sensor.
	        mGravity = null;
	        mGeomagnetic = null;
	    }
	}

	public boolean isVersionOK() {
		String test = appVersion;
		String versionDB = PARAMETER_MIN_VERSION;
		// Only a minimum exactly 5 characters long is compared; the empty default or any other
		// length returns true. Equal versions such as "2.0.1" and "2.0.1" match in every part, so
		// the loop ends and true is returned.
		if (versionDB.length()==5) {	// if no version is specified in DB then continue
			// The parts between separators are compared as integers, in order: a minimum of "1.3.0"
			// against an app version of "1.2.9" gives false. Missing parts count as 0. Any non-digit
			// left over makes parseInt throw.
			String[] partsDB = versionDB.split("[\\-\\+\\.\\^:,]");
			String[] partsTest = test.split("[\\-\\+\\.\\^:,]");
			for (int i=0; i<Math.max(partsDB.length, partsTest.length); i++) {
				int iversionDB = i<partsDB.length ? Integer.parseInt(partsDB[i]) : 0;
				int itest = i<partsTest.length ? Integer.parseInt(partsTest[i]) : 0;
			    if(iversionDB!=itest) {
			        return iversionDB<itest;
			    }
			}
		}
		return true;
	}
	
    public boolean hasLocation() {
        // True only when neither coordinate is -1.
        if(lat!=-1 && lon!=-1)
            return true;
        return false;
    }

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}


	@Override
	public void onConnected(Bundle bundle) {
		if (locationClient!=null && locationClient.isConnected()) {
        	
        	// Runs only when the client reports itself connected; fixes are delivered to
        	// onLocationChanged on this object.
        	locationRequest = LocationRequest.create();
        	// Use high accuracy
        	locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        	// Set the update interval to 30 seconds
        	locationRequest.setInterval(30000);
        	
            locationClient.requestLocationUpdates(locationRequest, this);
		}
	}


	@Override
	public void onDisconnected() {
	}


	@Override
	public void onLocationChanged(Location location) {
		lat = location.getLatitude();
		lon = location.getLongitude();
		accuracy = (long)location.getAccuracy();
	}
	
	// Returns Kilometers
	public double GeoDistance(double lat1, double lon1, double lat2, double lon2)
	{
	    // Great-circle distance by the haversine formula. One degree of latitude at equal
	    // longitude gives dLat=0.017453 rad, a≈7.615e-5 and c≈0.017453, about 111.19 km.
	    double R = 6371.0;    // Earth's mean radius (approx)
	    // Converts degrees to radians.
	    double dLat = (lat2 - lat1) * Math.PI / 180;
	    double dLon = (lon2 - lon1) * Math.PI / 180;
	    lat1 = lat1 * Math.PI / 180;
	    lat2 = lat2 * Math.PI / 180;
	
	    double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
	    double c = 2.0 * Math.asin(Math.sqrt(a));
	    double dist = R * c;
	    return dist;
	}
}
