/*
 * Rebuilds an ongoing device-health notification each time a broadcast arrives, or cancels it when
 * the setting read through UtilsNoC is off. The path runs from onReceive to buildThePrettySplats,
 * which gathers this month's mobile bytes from NetworkStatsManager into a field, the external
 * storage sizes, a count of recently used apps and the battery percentage, then hands them to
 * makeDeviceHealthNotification2. That builder draws a custom RemoteViews with colored storage and
 * battery icons. The other builders here post under the same notification id and the same
 * PendingIntent request code, so whichever runs last replaces the shown notification. Instance
 * fields carry state between helpers: utilsNoC must be set by onReceive first, and the photo
 * arrays must be filled by queryPhotoData before the photo count or photo notification read them.
 */
package com.melrario.android;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.webrtc.ContextUtils;
import org.xmlpull.v1.XmlSerializer;

import com.melrario.android.UsageAppInfo.TIME_FRAME;

public class DataUsageReceiver extends BroadcastReceiver
{
	/**
	 * Notification id passed to every notify call and to the cancel in onReceive, so each
	 * notification built here replaces the one posted before it.
	 */
	public static final int DATA_USAGE_CODE = 123;
	/**
	 * Extra key on the launch intent; three builders put the placeholder "hi", while
	 * makeDeviceHealthNotification2 puts the month's mobile byte count as a string.
	 */
	public static final String DATA_USAGE_LAUNCH = "DATA_USAGE_LAUNCH";
	
	private static final String TAG = "DataUsageReceiver";
	/**
	 * Name passed to openFileOutput in writeXMLAppUsageData, so the file lives in the app's
	 * private files directory.
	 */
	public static final String DATA_USAGE_XML_FILE_NAME = "dataUsageApps";
	
	/**
	 * View ids of the three thumbnail slots in the photos layout; the array length sets both
	 * maxToShow and the size of bms.
	 */
	int[] picIDs = new int[] {
    		R.id.pic1, R.id.pic2, R.id.pic3 };
			
	/**
	 * Starts at 3; makeLastPhotosNotification can only lower it, to the 24-hour photo count, and
	 * nothing here raises it again.
	 */
	int maxToShow = picIDs.length;
	/**
	 * Thumbnails of the first rows returned by queryPhotoData, which are the newest because the
	 * query sorts descending.
	 */
	private Bitmap[] bms = new Bitmap[maxToShow ];
	/**
	 * Null until queryPhotoData runs; it then holds one entry per cursor row, in the cursor's
	 * newest-first order.
	 */
	private String[] paths;
    /**
     * Milliseconds per row; a row with no positive date falls back to the file's modification
     * time.
     */
    private long[] dates;
    /**
     * Only the first bms.length entries get a real file size; later rows stay 0.
     */
    private long[] sizes;
    
    /**
     * Set only by a DAILY mobile call to getNetworkStatsSummary; buildThePrettySplats queries only
     * the monthly mobile value.
     */
    private long dataUsageSummaryTodayMobileBytes = 0;
    private long dataUsageSummaryTodayWifiBytes = 0;
    // -1 until read, so a failed read shows as unavailable and not as 0 MB
    private long dataUsageSummaryMonthMobileBytes = -1;
    private long dataUsageSummaryMonthWifiBytes = 0;
    
    /**
     * Created in onReceive; getNetworkStatsSummary, queryPhotoData and the notification builders
     * call into it, so they need onReceive to have run first on this instance.
     */
    private UtilsNoC utilsNoC;
    
    @Override
	public void onReceive(Context context_, Intent intent_) {
    	
    	long timeNow = System.currentTimeMillis();
    	
    	Log.d(TAG, "onReceive: updating notification");
    	// A fresh helper per broadcast, stored in the field the later helpers read.
    	utilsNoC = new UtilsNoC();
		
    	// Turned off in the usage screen's settings dialog: show nothing, and remove a
    	// notification that is still up.
    	if (!utilsNoC.getIsDeviceHealthNotificationEnabled(context_))
    	{
    		NotificationManager mNotificationManager =
    		    (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
    		// Cancelling by the shared id removes whichever of this class's notifications is
    		// showing.
    		mNotificationManager.cancel(DATA_USAGE_CODE);
    		return;
    	}
		
		/////////////////////////////////////////////////////////
    	// ---- SHOW DEVICE HEALTH INDICATORS (PRETTY!)---- //
    	/////////////////////////////////////////////////////////
		buildThePrettySplats(context_);
    }
    
    
    /**
     * Counts packages that appear in the usage stats of the last minute, are not inactive, and are
     * in the non-stopped, non-system list from getInstalledApps. Returns -1 below Android M and -2
     * if anything throws. For example, with stats for four packages where one is inactive and one
     * is a system app, the result is 2.
     */
    private int getNumRunningAppsWithUsageManager(Context context_)
    {
    	int count = 0;
    	try
    	{
	    	// Only on Android M+ 
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
	    	{
				// Look at the last minute
				long endTime = System.currentTimeMillis()-1000 * 60;
				
				UsageStatsManager usageStatsManager = (UsageStatsManager)context_.getSystemService(Context.USAGE_STATS_SERVICE);        
				long time = System.currentTimeMillis();        
				Map<String,UsageStats> stats = usageStatsManager.queryAndAggregateUsageStats(endTime, time);
			 
		        if (stats == null)	    	
		        	return 0;
		        
		        // Built once and then scanned for each stats key, comparing names without regard
		        // to case.
		        ArrayList<String> activeApps = getInstalledApps(context_);
			    for (String key : stats.keySet()) {
			    	// Packages the system reports as inactive are skipped even if they appear in
			    	// the stats.
			    	if (!usageStatsManager.isAppInactive(key)) {
			    		for (String item : activeApps)
			    		{
			    			if (item.equalsIgnoreCase(key))
			    			{
			    				// Log when this app was last used
					    		UsageStats usageStats = stats.get(key);
			    				String timeString = Utils.getDate(usageStats.getLastTimeUsed(), "dd/MM/yyyy hh:mm:ss.SSS a");
			    				
			    				Log.d(TAG, "RUNNING APP FOUND: '" + item + "' last used:" + timeString);
			    						 
			    	        	count++;
			    	        	// Stops scanning the list after a match, so each stats key adds at
			    	        	// most one.
			    	        	break;
			    			}
			    		}
			    		
			    	}
			    }
	    	}
	    	else
	    	{
	    		// -1 tells callers the usage-stats API is not available on this OS level.
	    		count = -1;
	    	}
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		// -2 keeps a failure apart from a real count of 0.
    		return -2;
    	}
		   
    	return count;
    }
    
	/**
	 * Only logs the device-wide mobile receive and transmit bytes from time 0 to now; no field or
	 * preference is changed.
	 */
	private void doNetworkStatsManagerStuff(Context context_) {
		try {
			 
			// + NETWORK STATS MANAGER
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        	{
		        NetworkStatsManager networkStatsManager = context_
		                .getSystemService(NetworkStatsManager.class);
		
		        String subscriberId = getSubscriberId(context_, ConnectivityManager.TYPE_MOBILE);
		        NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,
		                subscriberId,
		                0,
		                System.currentTimeMillis());
		
		            Log.d(TAG, "RXBytes: " + bucket.getRxBytes());
		            Log.d(TAG, "TXBytes: " + bucket.getTxBytes());
        	}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Sums transmit and receive bytes for one network type from the start of the period given by
     * timeFrame_ up to now, and keeps the sum in the matching summary field. For example, 3
     * buckets of 1 MB each, sent and received, leave 6 MB in the field. Time frames other than
     * DAILY and MONTHLY are summed but not kept. Any failure leaves the field at its last value
     * (the monthly mobile one starts at -1, not read).
     */
    private void getNetworkStatsSummary(Context context_, boolean isMobile_, TIME_FRAME timeFrame_) {
		
		// Defaults to Wi-Fi; only a true isMobile_ switches to mobile, which also makes
		// getSubscriberId return a real id.
		int networkType = ConnectivityManager.TYPE_WIFI;
		if (isMobile_)
		{
			networkType = ConnectivityManager.TYPE_MOBILE;
		}
		try {
		String subscriberId = getSubscriberId(context_, networkType);
		
		// Below Android M nothing is queried, so every summary field keeps its earlier value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    	{
			long timeNow = System.currentTimeMillis();
			NetworkStatsManager networkStatsManager = context_
					.getSystemService(NetworkStatsManager.class);
	
			// The start of the window comes from utilsNoC for the given time frame; the end is the
			// current time.
			NetworkStats networkStats = networkStatsManager.querySummary(
					networkType,
					subscriberId,
					utilsNoC.getStartOfDayTimeStampMillis(timeFrame_),
					timeNow);
	
			long total = 0;
			// One Bucket is reused; each getNextBucket call overwrites its contents before they
			// are added.
			NetworkStats.Bucket bucketOut = new NetworkStats.Bucket();
			while (networkStats.hasNextBucket()) {
				networkStats.getNextBucket(bucketOut);
				if (bucketOut!=null) {
					total += bucketOut.getTxBytes();
					total += bucketOut.getRxBytes();
				}
			}
			// Closing releases the query's resources once all buckets are read.
			networkStats.close();
	
			// The network type and time frame together pick exactly one of the four summary
			// fields.
			if (isMobile_)
			{
				if (TIME_FRAME.DAILY == timeFrame_)
				{
					dataUsageSummaryTodayMobileBytes = total;
				}
				else if (TIME_FRAME.MONTHLY == timeFrame_)
				{
					dataUsageSummaryMonthMobileBytes = total;
				}
				
			}	
			else
			{
				
				if (TIME_FRAME.DAILY == timeFrame_)
				{
					dataUsageSummaryTodayWifiBytes = total;
				}
				else if (TIME_FRAME.MONTHLY == timeFrame_)
				{
					dataUsageSummaryMonthWifiBytes = total;
				}
			}
    	}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For mobile, returns the subscriber id from TelephonyManager, which the mobile stats queries
	 * need; any other type gets an empty string.
	 */
	private String getSubscriberId(Context context, int networkType) {
		if (ConnectivityManager.TYPE_MOBILE == networkType) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
		}
		return "";
	}
	
	/**
	 * Turns the since-boot TrafficStats counters into day and month totals kept in
	 * SharedPreferences. Each run adds the counter increase since the stored baseline, resets
	 * totals when the day or month changes, then stores the new baseline and totals. For example,
	 * a stored mobile baseline of 500 bytes and a current value of 800 adds 300; after a reboot a
	 * current value of 120 is below 800, so all 120 is added. It then posts the data usage
	 * notification and logs per-app bytes.
	 */
	private void saveTrafficStatsData(Context context_) {

		long trafficBytesSinceLastBoot_mobile_tx = TrafficStats.getMobileTxBytes();
		long trafficBytesSinceLastBoot_mobile_rx = TrafficStats.getMobileRxBytes();
		long trafficBytesSinceLastBoot_total_tx = TrafficStats.getTotalTxBytes();
		long trafficBytesSinceLastBoot_total_rx = TrafficStats.getTotalRxBytes();

		// wifi = total - mobile

		if (-1 != trafficBytesSinceLastBoot_mobile_tx &&
			-1 != trafficBytesSinceLastBoot_mobile_rx &&
			-1 != trafficBytesSinceLastBoot_total_tx &&
			-1 != trafficBytesSinceLastBoot_total_rx)
		{

			long trafficBytesSinceLastBoot_total = trafficBytesSinceLastBoot_total_tx + trafficBytesSinceLastBoot_total_rx;
			long trafficBytesSinceLastBoot_mobile = trafficBytesSinceLastBoot_mobile_tx + trafficBytesSinceLastBoot_mobile_rx;
			// Wi-Fi is derived as total minus mobile, so every non-mobile interface counts here;
			// total 10 MB and mobile 4 MB gives 6 MB.
			long trafficBytesSinceLastBoot_wifi = trafficBytesSinceLastBoot_total - trafficBytesSinceLastBoot_mobile;

			SharedPreferences pref = context_.getSharedPreferences("FS3RMS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			// The -1 defaults never match a real day (1 to 31) or month (0 to 11), so the first
			// run always starts fresh totals.
			int lastDayCollected        = pref.getInt("TS_LAST_COLLECTED_DAY", -1);
			int lastMonthCollected      = pref.getInt("TS_LAST_COLLECTED_MONTH", -1);
			// Totals accumulated by the previous runs
			long totalUsageSoFarMobileDay   = pref.getLong("TS_TOTAL_SO_FAR_MOBILE_DAY", 0);
			long totalUsageSoFarWiFiDay     = pref.getLong("TS_TOTAL_SO_FAR_WIFI_DAY", 0); 
			long totalUsageSoFarMobileMonth = pref.getLong("TS_TOTAL_SO_FAR_MOBILE_MONTH", 0);
			long totalUsageSoFarWiFiMonth   = pref.getLong("TS_TOTAL_SO_FAR_WIFI_MONTH", 0);

			// Check if it is a new day or month since last collected
			if (lastDayCollected != getDay())
			{
				totalUsageSoFarMobileDay = 0;
				totalUsageSoFarWiFiDay   = 0;
				// The new day is stored only when it changed; commit below writes it together with
				// the totals.
				editor.putInt("TS_LAST_COLLECTED_DAY", getDay());
			}
			if (lastMonthCollected != getMonth())
			{
				totalUsageSoFarMobileMonth = 0;
				totalUsageSoFarWiFiMonth   = 0;
				editor.putInt("TS_LAST_COLLECTED_MONTH", getMonth());
			}

			// The traffic stats values stored last time; used to find the change
			// since then. Nothing stored yet means no change.
			long lastTrafficStatsValueMobile = pref.getLong("LAST_TS_MOBILE_TOTAL", 0);
		    long lastTrafficStatsValueWiFi	 = pref.getLong("LAST_TS_WIFI_TOTAL", 0);
		    // A stored 0 is read as no baseline yet; using the current value makes the first
		    // increase 0 rather than the whole count since boot.
		    if (0 == lastTrafficStatsValueMobile)
		    {
		    	lastTrafficStatsValueMobile = trafficBytesSinceLastBoot_mobile;
		    }
		    if (0 == lastTrafficStatsValueWiFi)
		    {
		    	lastTrafficStatsValueWiFi = trafficBytesSinceLastBoot_wifi;
		    }
			
			// Calculate the data consumed this cycle; a smaller value than
			// last time means the counters were reset
			long dataConsumedMobileThisCycle;
			// Counters start again from 0 after a reboot, so a value below the baseline is taken
			// as all-new traffic.
			if (trafficBytesSinceLastBoot_mobile >= lastTrafficStatsValueMobile)
			{
				dataConsumedMobileThisCycle = trafficBytesSinceLastBoot_mobile - lastTrafficStatsValueMobile;
			}
			else
			{
				dataConsumedMobileThisCycle = trafficBytesSinceLastBoot_mobile;
			}
			long dataConsumedWiFiThisCycle;
			if (trafficBytesSinceLastBoot_wifi >= lastTrafficStatsValueWiFi)
			{
				dataConsumedWiFiThisCycle = trafficBytesSinceLastBoot_wifi - lastTrafficStatsValueWiFi;
			}
			else
			{
				dataConsumedWiFiThisCycle = trafficBytesSinceLastBoot_wifi;
			}

			Log.d(TAG, "dataConsumedThisCycle mobile: "+ dataConsumedMobileThisCycle +
						", dataConsumedWiFiThisCycle: "+ dataConsumedWiFiThisCycle); 

				
			// Add the data consumed this cycle into the day and month totals
			totalUsageSoFarMobileDay   += dataConsumedMobileThisCycle;
			totalUsageSoFarMobileMonth += dataConsumedMobileThisCycle;
			totalUsageSoFarWiFiDay     += dataConsumedWiFiThisCycle;
			totalUsageSoFarWiFiMonth   += dataConsumedWiFiThisCycle;
			

			// The current readings become the baseline for the next run.
			lastTrafficStatsValueMobile = trafficBytesSinceLastBoot_mobile;
			lastTrafficStatsValueWiFi   = trafficBytesSinceLastBoot_wifi;

			Log.d(TAG, "  totalUsageSoFarMobileDay: "+ totalUsageSoFarMobileDay);

			// Save the totals to the preferences
			editor.putLong("TS_TOTAL_SO_FAR_MOBILE_DAY", totalUsageSoFarMobileDay);
			editor.putLong("TS_TOTAL_SO_FAR_MOBILE_MONTH", totalUsageSoFarMobileMonth);
			editor.putLong("TS_TOTAL_SO_FAR_WIFI_DAY", totalUsageSoFarWiFiDay);
			editor.putLong("TS_TOTAL_SO_FAR_WIFI_MONTH", totalUsageSoFarWiFiMonth);

			editor.putLong("LAST_TS_MOBILE_TOTAL", lastTrafficStatsValueMobile);
			editor.putLong("LAST_TS_WIFI_TOTAL", lastTrafficStatsValueWiFi);
			// commit writes synchronously, so the stored totals and baseline are in place before
			// the notification is built.
			editor.commit();

			// Posted under the shared id, so it replaces any device-health notification on screen.
			makeDataUsageNotification(context_, 
					totalUsageSoFarMobileDay,
					totalUsageSoFarMobileMonth,
					totalUsageSoFarWiFiDay,
					totalUsageSoFarWiFiMonth);
			
			Log.d(TAG, "getting running processes");
			// false leaves out system apps; each remaining app's uid is used only for the log
			// lines below.
			ArrayList<AppsListItem> appsOnDevice = getAllInstalledAppsOnDevice(context_, false);
			
			for (AppsListItem appItem : appsOnDevice)
			{
				long ttx = getTXBytes(appItem.uid);
				long trx = getRXBytes(appItem.uid);
				
				Log.d(""+appItem.appName +" "+ appItem.uid,"Send :"+ttx+", Received :"+trx);
			}
			Log.d(TAG, "-------------");
			
		} // end if we have all the data for the traffic stats
	}
	
	/**
	 * From Android 4.3 on, reads the uid's received bytes from /proc through getUidRxBytes;
	 * earlier versions use TrafficStats. The boxed result is unboxed on return.
	 */
	private long getRXBytes(int uid)
	{
		long stats;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			stats = getUidRxBytes(uid);
		else		
			stats = TrafficStats.getUidRxBytes(uid);
		
		return stats;
	}
	/**
	 * Same version split as getRXBytes, for sent bytes.
	 */
	private long getTXBytes(int uid)
	{
		long stats;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			stats = getUidTxBytes(uid);
		else		
			stats = TrafficStats.getUidTxBytes(uid);
		
		return stats;
	}
	
	private int getDay()
	{
		// Day of the month, 1 to 31, in the default time zone.
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}
	private int getMonth()
	{
		// Calendar months are zero-based, 0 to 11.
		return Calendar.getInstance().get(Calendar.MONTH);
	}
	
	/**
	 * Formats the four totals as whole megabytes with TODAY or THIS_MONTH labels into a custom
	 * layout, and posts it as an ongoing notification that opens the app when tapped.
	 */
	public void makeDataUsageNotification(Context context_,
										  long totalUsageSoFarMobileDay_,
										  long totalUsageSoFarMobileMonth_,
										  long totalUsageSoFarWifiDay_,
										  long totalUsageSoFarWifiMonth_) {
		
		// The launch intent of the app's own package, with the extra set and activities above it
		// cleared when tapped.
		Intent intent = context_.getPackageManager()
				.getLaunchIntentForPackage("com.melrario.android");
		intent.putExtra(DATA_USAGE_LAUNCH, "hi");
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		// The fixed request code 467 and the same launch intent are shared by every notification
		// here. FLAG_UPDATE_CURRENT lets the PendingIntent fire on every tap.
		PendingIntent pIntent = PendingIntent.getActivity(context_,
				467,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Convert the bytes to readable strings
		String mobileDataDayStr  = convertBytesToReadableString(totalUsageSoFarMobileDay_) +" "+ context_.getString(R.string.TODAY);
		// For example, 1,572,864 bytes is 1.5 MB, which formats as "2 MB" followed by the TODAY
		// string.
		String wifiDataDayStr    = convertBytesToReadableString(totalUsageSoFarWifiDay_) +" "+ context_.getString(R.string.TODAY);
		String mobileDataMonthStr = convertBytesToReadableString(totalUsageSoFarMobileMonth_) +" "+ context_.getString(R.string.THIS_MONTH);
		String wifiDataMonthStr   = convertBytesToReadableString(totalUsageSoFarWifiMonth_) +" "+ context_.getString(R.string.THIS_MONTH);
		
		
		// use a custom view
		RemoteViews contentView =  new RemoteViews(context_.getPackageName(), R.layout.notification_data_usage);
		contentView.setTextViewText(R.id.mobileDataThisDay, mobileDataDayStr);
		contentView.setTextViewText(R.id.mobileDataThisMonth, mobileDataMonthStr);
		
		contentView.setTextViewText(R.id.wifiDataThisDay, wifiDataDayStr);
		contentView.setTextViewText(R.id.wifiDataThisMonth, wifiDataMonthStr);

		// Here we use a Compatibility NotificationBuilder
		NotificationCompat.Builder mBuilder =
		    	new NotificationCompat.Builder(context_)
		    	.setSmallIcon(R.drawable.ic_not)

		        .setContent(contentView)

		        .setContentTitle("Custom Notification")
		        .setOngoing(true)

		        .setContentIntent(pIntent)

		        .setWhen(System.currentTimeMillis())
		;

		NotificationManager mNotificationManager =
		    (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id as every other notification here, so this one replaces whatever is showing.
		mNotificationManager.notify(DATA_USAGE_CODE, mBuilder.build());
		
	}
	
    /**
     * A BitmapDrawable with a bitmap is returned as its own bitmap, so a color filter set on it is
     * not applied. Any other drawable is drawn into a new ARGB_8888 bitmap, which applies its
     * level and filter. Returns null if anything throws.
     */
    public static Bitmap drawableToBitmap(Drawable d) {
    	try {
	    	if (d instanceof BitmapDrawable&& ((BitmapDrawable)d).getBitmap() != null) {
	    		return ((BitmapDrawable)d).getBitmap();
	    	}
	    	Bitmap b = null; 
	    	
	    	// createBitmap needs a positive width and height
	    	if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
	    	{
	    		b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
	    				Bitmap.Config.ARGB_8888);
	    	}
	    	else
	    	{
	    		 b = Bitmap.createBitmap(1,
						    			1,
						    			Bitmap.Config.ARGB_8888);
	    	}
				
	    	Canvas canvas = new Canvas(b);
			// Bounds match the canvas, so a drawable with no intrinsic size is squeezed into the
			// 1×1 fallback.
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    	d.draw(canvas);
	
	    	return b;
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return null;
    }

    /**
     * Divides by 1024 twice and rounds to a whole number, so 1,048,575 bytes gives "1 MB" and
     * 400,000 bytes gives "0 MB". Locale.ENGLISH keeps the digits Western whatever the device
     * language. The empty string is returned only if formatting throws.
     */
    public String convertBytesToReadableString(long numBytes_)
    {
    	String retString = "";
    	try
    	{
	    	double valueMB = (double)numBytes_ / 1024.0 / 1024.0;
	    	
			String valueMBStr = String.format(Locale.ENGLISH, "%.0f", valueMB );
			retString = valueMBStr +" MB";
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
		return retString;
    }
    
    
    /**
     * If includeSystemApps_ is true, will include ALL apps installed on the device.
     * Otherwise, just user apps will be returned.
     */
    public ArrayList<AppsListItem> getAllInstalledAppsOnDevice(Context context_,
    														   boolean includeSystemApps_)
    {
    	ArrayList<AppsListItem> appsList = null;
    	try
    	{
    		 
	    	// Fresh list per call; a failure anywhere outside the per-package block turns the
	    	// result into null, so callers must allow for null.
	    	appsList = new ArrayList<AppsListItem>();
	        final PackageManager pm = context_.getPackageManager();
	        
	        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	        
	        for (ApplicationInfo packageInfo : packages) {
	        	
	        	// Per-package try, so one package whose label fails to load is skipped and the
	        	// rest are still listed.
	        	try
	        	{
	        		// Filter out system apps
	        		if (!includeSystemApps_)
	        		{
	        			if (!includeSystemApps_)
	        			{
			        		if (isSystemPackage(packageInfo))
			        		{
			        			continue;
			        		}
	        			}
	        		}
	        		// else; don't filter any apps

	    	    	AppsListItem item = new AppsListItem();
	    	    	
	    	    	item.appName = packageInfo.loadLabel(pm).toString();
	    	    	
	    	    	// The uid is what getTXBytes and getRXBytes use to look up per-app traffic.
	    	    	item.uid = packageInfo.uid;
			    	
			    	appsList.add(item);
	        	}
	        	catch (Exception ex)
	        	{
	        		ex.printStackTrace();
	        	}	        	
			}
    	}
    	catch (Exception ex)
		{
			ex.printStackTrace();
			appsList = null;
		}	
    	
    	return appsList;
    }

	private boolean isSystemPackage(ApplicationInfo appInfo)
	{
		// Tests the FLAG_SYSTEM bit; system apps that have been updated keep it.
		return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}
    
	/**
	 * Reads the first line of /proc/uid_stat/<uid>/tcp_snd as a decimal byte count. Returns 0 when
	 * the uid has no entry, the file is empty or unreadable, or the text is not a number. If the
	 * directory cannot be listed, the lookup throws, the catch runs, and 0 is returned.
	 */
	private static Long getUidTxBytes(int localUid)
	{ 
		Long statReturn = 0L;
		try
		{
			String[] dirFiles = null;
			if (dirFiles == null)
			{
				File fuidstat = new File("/proc/uid_stat/");
	            // list the uid directories
				dirFiles = fuidstat.list();
			}
			
	        // Entries are named by uid number, so uid 10057 matches the entry "10057".
	        if (!Arrays.asList(dirFiles).contains(String.valueOf(localUid)))
	        {
	        	statReturn = 0L;
	        }
	        else
	        {
		        File uidFileDir=new File("/proc/uid_stat/"+String.valueOf(localUid));
		        File uidActualFileSent = new File(uidFileDir,"tcp_snd");
	
		        String textSent = "0";
		        
		        try
		        {
			        BufferedReader brSent = new BufferedReader(new FileReader(uidActualFileSent));
			        String sent = brSent.readLine();
			        brSent.close();
			        
			        if (sent != null)
			        {
			        	textSent= sent;
			        }
		        }
		        catch (Exception ee)
				{
					ee.printStackTrace();
				}
		       
		        // A non-numeric line throws here and is caught below, leaving 0.
		        statReturn = Long.valueOf(textSent);
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
        return statReturn;
	}
 
	
	/**
	 * Same lookup as getUidTxBytes but reads tcp_rcv, and an unlistable directory is checked for
	 * explicitly and gives 0.
	 */
	private static Long getUidRxBytes(int localUid)
	{ 
		Long statReturn = 0L;
		try
		{
			String[] dirFiles = null;
			if (dirFiles == null)
			{
				File fuidstat = new File("/proc/uid_stat/");
	            // list the uid directories
				dirFiles = fuidstat.list();
			}
			
	        if (dirFiles == null || 
	        	!Arrays.asList(dirFiles).contains(String.valueOf(localUid)))
	        {
	        	statReturn = 0L;
	        }
	        else
	        {
		        File uidFileDir=new File("/proc/uid_stat/"+String.valueOf(localUid));
		        File uidActualFileReceived = new File(uidFileDir,"tcp_rcv");
	
		        String textReceived = "0";
		        try
		        {
			        BufferedReader brReceived = new BufferedReader(new FileReader(uidActualFileReceived));
			        String received = brReceived.readLine();
			        brReceived.close();
			        
			        if (received != null)
			        {
			        	textReceived = received;
			        }
		        }
		        catch (Exception ee)
				{
					ee.printStackTrace();
				}
		       
		        long returnValue = 0L;
		        if (textReceived != null)
		        {
		        	// Parses the first line as a decimal count; a parse failure is caught below
		        	// and leaves 0.
		        	returnValue = Long.valueOf(textReceived);
		        }
		        statReturn = returnValue;
	        }
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
        return statReturn;
	}
	
	/**
	 * Writes one appData element per entry, each holding appName and the four byte counts as
	 * decimal text, into the private file named by DATA_USAGE_XML_FILE_NAME. A null or empty list
	 * returns before the file is opened, so an earlier file stays as it was.
	 */
	private void writeXMLAppUsageData(ArrayList<AppUsageData> appsList_)
	{
		try
		{
			if (appsList_ == null ||
				appsList_.size() == 0)
			{
				// Do nothing
				return;
			}
			
			
			// Mode 0 is private and replaces any earlier contents of the file.
			FileOutputStream  fileos = ContextUtils.getApplicationContext().openFileOutput(DATA_USAGE_XML_FILE_NAME, 0);
			XmlSerializer xmlSerializer = Xml.newSerializer();
	
			// The whole document is built in memory and written in one go once the serializer is
			// flushed.
			StringWriter writer = new StringWriter();
	
			xmlSerializer.setOutput(writer);
	
			// Start Document
			xmlSerializer.startDocument("UTF-8", true);
				
			for (int i = 0; i < appsList_.size(); i++)
			{
				AppUsageData item = appsList_.get(i);
				// Main 
				xmlSerializer.startTag(null, "appData");
					
					xmlSerializer.startTag(null,"appName");
					xmlSerializer.text(item.appName);
					xmlSerializer.endTag(null, "appName");
					
					xmlSerializer.startTag(null, "bytesMobileDay");
						xmlSerializer.text(item.bytesMobileDay +"");
					xmlSerializer.endTag(null, "bytesMobileDay");
					
					xmlSerializer.startTag(null, "bytesWifiDay");
					xmlSerializer.text(item.bytesWifiDay +"");
					xmlSerializer.endTag(null, "bytesWifiDay");
					
					xmlSerializer.startTag(null, "bytesMobileMonth");
					xmlSerializer.text(item.bytesMobileMonth +"");
					xmlSerializer.endTag(null, "bytesMobileMonth");
					
					xmlSerializer.startTag(null, "bytesWifiMonth");
					xmlSerializer.text(item.bytesWifiMonth +"");
					xmlSerializer.endTag(null, "bytesWifiMonth");
					
				xmlSerializer.endTag(null, "appData");
	
			}
	
				
			//end Document
			xmlSerializer.endDocument();
	
			xmlSerializer.flush();
			String dataWrite = writer.toString();
			// getBytes uses the platform default charset, which on Android is UTF-8 and matches
			// the declared encoding.
			fileos.write(dataWrite.getBytes());
	
			fileos.close();
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Per-app byte totals for one day and one month, read field by field by writeXMLAppUsageData.
	 * As an inner class, each instance needs an enclosing receiver.
	 */
	class AppUsageData
	{
		String appName;
		long bytesMobileDay;
		long bytesWifiDay;
		long bytesMobileMonth;
		long bytesWifiMonth;
	}
	
	/**
	 * Returns the current time for a null or blank path; otherwise returns the last-modified time
	 * of the path. The path is first looked up in the app's private files directory, and if that
	 * throws it is used as an absolute path. A file that does not exist gives 0, and if both
	 * lookups throw, date stays 0.
	 */
	private long getDateModifiedFromFile(String path_,
			Context context_)
	{
		long date = 0;
		// Try to get from file
		if (path_ == null ||
			path_.trim().length() == 0)
		{
			date = System.currentTimeMillis();
		}
		else
		{
			// Using local directory
			try
			{
				// getFileStreamPath throws for a name containing a path separator, which sends
				// absolute paths to the fallback below.
				File fff = context_.getFileStreamPath(path_);
				date = fff.lastModified();
			}
			catch (Exception ex)
			{
				
				try
				{
					// Using absolute path
					File ff = new File(path_);
					date = ff.lastModified();
				}
				catch (Exception ex2)
				{}
			}
		}
		
		return date;
	}
	
	/**
	 * Queries the data, id and date columns, newest first by the date column named by sortOrder_,
	 * and refills paths, dates and sizes. It also loads mini thumbnails for the first bms.length
	 * rows. The thumbnail id is read from MediaStore.Images.Media._ID, so the projection must
	 * include that column.
	 */
	private void queryPhotoData(String dataColumnIdx_,
							    String mediaIDColumnIdx,
								String sortOrder_,
								Uri    uri_,
								Context context_)
	{
		Cursor actualimagecursor = null;
		
		try
		{
			actualimagecursor = context_.getContentResolver().query(uri_,
                    new String[]{dataColumnIdx_, 
                    		     mediaIDColumnIdx,
                    			 sortOrder_}, null, null, sortOrder_ + " DESC");
	        	
	        if (actualimagecursor != null)
	        {
	        	int totalTaken = actualimagecursor.getCount();
				
				// Arrays are sized to the row count and replace those from any earlier query.
				paths = new String[totalTaken];
				dates = new long[totalTaken];
				sizes = new long[totalTaken];

				int dataColumnIndex = actualimagecursor.getColumnIndex(dataColumnIdx_);
				int dateColumnIndex2 = actualimagecursor.getColumnIndex(sortOrder_);
				
				int picIdx = 0;
				
				for (int i = 0; i < totalTaken; i++)
				{
					actualimagecursor.moveToPosition(i);
					paths[i] = actualimagecursor.getString(dataColumnIndex);
					// The stored date is taken as seconds and scaled to milliseconds; a stored 0
					// stays 0 and triggers the file fallback.
					dates[i] = actualimagecursor.getLong(dateColumnIndex2) * 1000;
					
					if (dates[i] <= 0)
					{
						// Try to get from file
						dates[i] = getDateModifiedFromFile(paths[i], context_);
					}
						
					
					// Only the first rows, which are the newest, get a thumbnail and a size.
					if (picIdx < bms.length)
					{
						int image_column_index = actualimagecursor.getColumnIndex(MediaStore.Images.Media._ID);
						int imageID = actualimagecursor.getInt(image_column_index);
						
						bms[picIdx] = MediaStore.Images.Thumbnails.getThumbnail(context_.getContentResolver(),
																					imageID,
																					MediaStore.Images.Thumbnails.MINI_KIND,
																					null);
						// picIdx equals i for these rows, so each size lines up with the path at
						// the same index.
						sizes[picIdx] = utilsNoC.getFileSize(paths[i]);
						picIdx++;
					}

				}
	        } // end if cursor != null
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (actualimagecursor != null)
			{
				// Closed in finally, so the cursor is released on success and on failure alike.
				actualimagecursor.close();
			}
		}
		
	}
	
	/**
	 * Counts leading entries of dates newer than now minus millisAgo_, stopping at the first older
	 * one. Needs queryPhotoData to have filled dates. For example, photos 2, 5 and 30 hours old
	 * with a 24-hour window give 2.
	 */
	private int getNumPhotosInTimePeriod(long millisAgo_)
	{
		int count = 0;
		
		long timeAgo = System.currentTimeMillis() - millisAgo_;
		
		// dates are sorted newest first
		for (int i = 0; i < dates.length; i++)
		{
			if (dates[i] > timeAgo)
			{
				count++;
			}
			else
			{
				break;
			}
		}
		
		return count;
	}
	
	/**
	 * Shows up to three of the newest photos from the last 24 hours, a "+ n" count for the rest,
	 * and their combined size. Its PendingIntent uses FLAG_ONE_SHOT, so it can be sent only once.
	 */
	public void makeLastPhotosNotification(Context context_) {

			
		Intent intent = context_.getPackageManager()
				.getLaunchIntentForPackage("com.melrario.android");
		intent.putExtra(DATA_USAGE_LAUNCH, "hi");
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		PendingIntent pIntent = PendingIntent.getActivity(context_,
				467,
				intent,
				PendingIntent.FLAG_ONE_SHOT);
		

		// 86,400,000 milliseconds, which still fits in an int.
		long millisLast24Hours = 1000 * 60 * 60 * 24;
		
		int totalPics = getNumPhotosInTimePeriod(millisLast24Hours);
		
		// For example, 5 recent photos keep maxToShow at 3 and leave 2 remaining for "+ 2"; 1
		// photo lowers it to 1 and hides the remaining view.
		if (totalPics < maxToShow)
		{
			maxToShow = totalPics;
		}
		
		int remaining = totalPics - maxToShow;
		
		RemoteViews contentView =  new RemoteViews(context_.getPackageName(), R.layout.notification_photos);
		
		for (int i = 0; i < maxToShow; i++)
		{
			// A slot whose thumbnail failed to load keeps the layout's default image.
			if (bms[i] != null)
			{
				contentView.setImageViewBitmap(picIDs[i], utilsNoC.getThumbnailAndAdjustRotation(bms[i], paths[i]));
			}
		}
		
		if (remaining == 0)
		{
			contentView.setViewVisibility(R.id.pic_remainingRL, View.GONE);
		}
		else
		{
			// Manage remaining pics display
			contentView.setViewVisibility(R.id.pic_remainingRL, View.VISIBLE);
			contentView.setTextViewText(R.id.text_remaining, "+ "+ remaining);
		}
		
		long sizeOfPicsWeFound = 0;
		// Only the thumbnail rows have a size, so the total covers at most the three shown photos.
		for (int i = 0; i < totalPics; i++)
		{
			sizeOfPicsWeFound += sizes[i];
		}
		contentView.setTextViewText(R.id.file_size,
				convertBytesToReadableString(sizeOfPicsWeFound));

		// Here we use a Compatibility NotificationBuilder
		NotificationCompat.Builder mBuilder =
		    	new NotificationCompat.Builder(context_)
		    	.setSmallIcon(R.drawable.ic_not)

		        .setContent(contentView)

		        .setOngoing(true)

		        .setContentIntent(pIntent)

		        .setWhen(System.currentTimeMillis())
		;

		NotificationManager mNotificationManager =
		    (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(DATA_USAGE_CODE, mBuilder.build());
		
	}
	
	/**
	 * Shows the monthly mobile data usage, the storage available and the
	 * battery status in an ongoing notification.
	 */
	public void makeDeviceHealthNotification(Context context_,
										   long deviceStorageAvailable_,
										   long totalStorage_,
										   int numRunningApps_,
										   int batteryPercent_) {
		
		Intent intent = context_.getPackageManager()
				.getLaunchIntentForPackage("com.melrario.android");
		intent.putExtra(DATA_USAGE_LAUNCH, "hi");
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		PendingIntent pIntent = PendingIntent.getActivity(context_,
					467,
					intent,
					PendingIntent.FLAG_ONE_SHOT);
		
		// use a custom view
		RemoteViews contentView =  new RemoteViews(context_.getPackageName(),
												   R.layout.notification_dashboard);
		
		// Reads the field rather than a parameter, so the monthly mobile summary must be fetched
		// first.
		contentView.setTextViewText(R.id.dataUsageTV, dataUsageSummaryMonthMobileBytes < 0 ? context_.getString(R.string.UNAVAILABLE) : convertBytesToReadableString(dataUsageSummaryMonthMobileBytes));
		int padding = 18;
		contentView.setViewPadding(R.id.dataUsageTV, padding , padding, padding, padding);
		
		
		// Show storage available/total
		float percentAvail = 0;
		// Guards the division; with 8 GB free of 32 GB the ratio is 0.25, shown as "25% Avail".
		if (totalStorage_ > 0)
		{
			percentAvail = (float)deviceStorageAvailable_ / totalStorage_;
		}
		
		int percentAvailInt = (int)(percentAvail * 100);
		
		String percentAvailStr = percentAvailInt +"% Avail ("+utilsNoC.convertBytesToReadableString(deviceStorageAvailable_, 1)+")";
		contentView.setTextViewText(R.id.dataStorageTV,
								    percentAvailStr);
		contentView.setViewPadding(R.id.dataStorageTV, padding , padding, padding, padding);
		
		// BATTERY HEALTH TV
		String strBattery = batteryPercent_ + "% battery";
		contentView.setTextViewText(R.id.batteryHealthTV,
								strBattery);
		
		// This layout's battery background is set to the red drawable whatever the percentage.
		contentView.setInt(R.id.batteryHealthTV, "setBackgroundResource", R.drawable.notif_round_bkg_red);
		contentView.setViewPadding(R.id.batteryHealthTV, padding , padding, padding, padding);


	    IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    // A null receiver returns the sticky battery intent without registering anything.
	    Intent batteryStatus = context_.registerReceiver(null, iFilter);

	    int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) : 0;

	    // "icon-small" holds the resource id of the system's battery icon; the cast assumes it is
	    // a level list, so setLevel picks the frame for the current level.
	    int iconID = batteryStatus.getIntExtra("icon-small", 0);
		LevelListDrawable battIcon = (LevelListDrawable)context_.getResources().getDrawable(iconID);
		battIcon.setLevel(level);
		
		Bitmap bm = drawableToBitmap(battIcon);
		contentView.setImageViewBitmap(R.id.batteryIcon,
				bm);

		// ------------------------
		// ---- NOTIFY
		// ------------------------
		// Here we use a Compatibility NotificationBuilder
		NotificationCompat.Builder mBuilder =
		    	new NotificationCompat.Builder(context_)
		    	.setSmallIcon(R.drawable.ic_not)

		        .setContent(contentView)

		        .setOngoing(true)

		        .setContentIntent(pIntent)
		        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
		        .setWhen(System.currentTimeMillis())
		;

		NotificationManager mNotificationManager =
		    (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(DATA_USAGE_CODE, mBuilder.build());
		
	}
    
    /**
     * Counts the installed apps that are neither stopped nor system apps, and logs them.
     */
    public int getNumActiveApps(Context context_)
    {
    	int count = 0;
    	PackageManager pm = context_.getPackageManager();
    	List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    	String msg = "";
    	msg += "---------------------------------\n";
    	msg += "Active Apps\n";
    	msg += "=================================\n";
    	
    	for(ApplicationInfo ai : list){
    	    if(! isSTOPPED(ai)){
    	        if(! isSYSTEM(ai)){
    	            msg += getApplicationLabel(context_, ai.packageName)+"\n"+ai.packageName+"\n-----------------------\n";
    	            count++;
    	        }
    	    }
    	} 
    	Log.d(TAG, msg);

    	return count;
    }
    
    /**
     * Uses the same non-stopped, non-system filter as getNumActiveApps but returns the package
     * names, which getNumRunningAppsWithUsageManager matches against usage stats.
     */
    public ArrayList<String> getInstalledApps(Context context_)
    {
    	PackageManager pm = context_.getPackageManager();
    	List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    	
    	ArrayList<String> packageList = new ArrayList<String>();
    	String msg = "";
    	msg += "---------------------------------\n";
    	msg += "Active Apps\n";
    	msg += "=================================\n";
    	
    	int count = 0;
    	for(ApplicationInfo ai : list){
    	    if(! isSTOPPED(ai)){
    	        if(! isSYSTEM(ai)){
    	        	packageList.add(ai.packageName);
    	            msg += getApplicationLabel(context_, ai.packageName)+"\n"+ai.packageName+"\n-----------------------\n";
    	            count++;
    	        }
    	    }
    	} 
    	Log.d(TAG, msg);

    	return packageList;
    }
    
    /**
     * Returns the number of running app processes.
     */
    public int getRunningApps(Context context_)
    {
    	ActivityManager am = (ActivityManager) context_.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> taskInfo = am.getRunningAppProcesses();
    	int numTasks = 0;
    	
    	// A null list is counted as 0 processes.
    	if (taskInfo != null)
    	{
    		numTasks = taskInfo.size();
    	}

    	Log.d(TAG, "numTasks == " + numTasks);
    	
    	return numTasks;
    }
    
    private static boolean isSTOPPED(ApplicationInfo pkg){
        // FLAG_STOPPED is set on packages that are stopped and must be launched before they run
        // again.
        return ((pkg.flags & ApplicationInfo.FLAG_STOPPED) != 0) ? true : false;
    }
    private static boolean isSYSTEM(ApplicationInfo pkg){
        return ((pkg.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false;
    }

    /**
     * Linear scan of the installed list; returns null when no package has that name, so log lines
     * show "null".
     */
    public static String getApplicationLabel(Context context,final String pckName){
        PackageManager pkgMng = context.getPackageManager();
        List<ApplicationInfo> lst = pkgMng.getInstalledApplications(PackageManager.GET_META_DATA);
        String label = null;
        for(int i=0;i<lst.size();i++){
            ApplicationInfo tmp = lst.get(i);
            if(tmp.packageName.equals(pckName)){
                label = pkgMng.getApplicationLabel(tmp).toString();
            }
        }
        return label;
    }
    
    
    /**
     * The monthly summary is fetched first because makeDeviceHealthNotification2 reads it from the
     * field; only monthly mobile bytes are queried, so the other summary fields keep their
     * defaults.
     */
    private void buildThePrettySplats(Context context_)
    {
		// Usage summary
		getNetworkStatsSummary(context_, true,  TIME_FRAME.MONTHLY);
	    // Storage
		long storage = utilsNoC.getAvailableExternalMemorySize();
		long total   = utilsNoC.getTotalExternalMemorySize();
		// Number of running apps
		int numRunningApps = getNumRunningAppsWithUsageManager(context_);
		// Battery
		int batteryPercent = getBatteryPercentage(context_);
		
		// All gathered values go to the second dashboard layout; the running-app count is passed
		// along but not shown by that layout.
		makeDeviceHealthNotification2(context_, storage, total, numRunningApps, batteryPercent);
    }
    
	 /**
	  * Returns level divided by scale as a whole percentage, truncated; level 7 of scale 15 gives
	  * 46. The charging, plug and Lollipop battery-property values are only logged.
	  */
	 public static int getBatteryPercentage(Context context) {

	     Log.d(TAG,"=========== BATTERY ==============" );
	     
	     IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	     Intent batteryStatus = context.registerReceiver(null, iFilter);

	     int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	     boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
	                          status == BatteryManager.BATTERY_STATUS_FULL;
	     
	     Log.d(TAG, "isCharging: "+ isCharging);
	     
	     int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	     boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	     boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

	     Log.d(TAG, "usbCharging: "+ usbCharge);
	     Log.d(TAG, "acCharge: "+ acCharge);


	     int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) : 0;
	     float scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
	     // Float division is needed; integer division would give 0 for every level below the
	     // scale.
	     float batteryPct = level / scale;

	     int percentage = (int)(batteryPct * 100f);
	     Log.d(TAG, "Percent: "+ percentage);


			// These properties are only logged; getLongProperty returns Long.MIN_VALUE for any
			// property the device does not support.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			{
				BatteryManager mBatteryManager = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
				Long energy = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER);
				Log.d(TAG, "Remaining energy: "+ energy +" nWh");

				Long counter = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
				Log.d(TAG, "Remaining capacity: "+ counter +" microampere-hours");

				Long currentNow = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
				Log.d(TAG, "current Now: "+ currentNow +" microamperes");

				Long currentAVG = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
				Log.d(TAG, "Avg current: "+ currentAVG +" microamperes");

				Long remainingCapacity = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				Log.d(TAG, "remainingCapacity: "+ remainingCapacity +" percent");
			}
	     
	     Log.d(TAG,"=========== BATTERY ==============" );
	     
	     return percentage;
	 }
	 
	 
	 
	 public void makeDeviceHealthNotification2(Context context_,
			 long deviceStorageAvailable_,
			 long totalStorage_,
			 int numRunningApps_,
			 int batteryPercent_) {

			Intent intent = context_.getPackageManager()
					.getLaunchIntentForPackage("com.melrario.android");
			// MainActivity.doDataUsageLaunch reads this month's mobile bytes from the extra
			intent.putExtra(DATA_USAGE_LAUNCH, String.valueOf(dataUsageSummaryMonthMobileBytes));
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			// FLAG_UPDATE_CURRENT swaps the new extras into the existing PendingIntent for request
			// code 467, so a tap delivers the latest month count.
			PendingIntent pIntent = PendingIntent.getActivity(context_,
					467,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// use a custom view
			RemoteViews contentView =  new RemoteViews(context_.getPackageName(),
					R.layout.notification_dashboard2);

			// Formatted the same way as the data usage notification, in whole megabytes.
			contentView.setTextViewText(R.id.dataUsageTV, dataUsageSummaryMonthMobileBytes < 0 ? context_.getString(R.string.UNAVAILABLE) : convertBytesToReadableString(dataUsageSummaryMonthMobileBytes));

			// ====== Storage Information
			contentView.setTextViewText(R.id.dataStorageTV,
					utilsNoC.convertBytesToReadableString(deviceStorageAvailable_, 1));

			// Update the storage ICON
			int storageIconID = R.drawable.icon_storage_green;
			// Below 100 MB (104,857,600 bytes) shows red, below 200 MB yellow, otherwise green;
			// 150 MB free shows yellow. Both products fit in an int.
			if (deviceStorageAvailable_ < 100*1024*1024)
			{
				storageIconID = R.drawable.icon_storage_red;
			}
			else if (deviceStorageAvailable_ < 200*1024*1024)
			{
				storageIconID = R.drawable.icon_storage_yellow;
			}

			// The cast needs each storage icon to be a bitmap resource; drawableToBitmap then
			// returns its bitmap as it is.
			BitmapDrawable drawb = (BitmapDrawable)context_
					.getResources()
					.getDrawable(storageIconID);

			Bitmap bm = drawableToBitmap(drawb);
			contentView.setImageViewBitmap(R.id.dataStorageIcon,
					bm);

			// ======= SHOW BATTERY STATUS

			String strBattery = batteryPercent_ + "%";
			contentView.setTextViewText(R.id.batteryHealthTV,
					strBattery);

			IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = context_.registerReceiver(null, iFilter);

			int level = 0;
			if (batteryStatus != null)
			{
				level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			}

			// Same system battery icon lookup as in makeDeviceHealthNotification; the level
			// chooses the frame before tinting.
			int iconID = batteryStatus.getIntExtra("icon-small", 0);

			LevelListDrawable battIcon = (LevelListDrawable)context_
					.getResources()
					.getDrawable(iconID);
			battIcon.setLevel(level);


			// Color the icon based on the health
			if (batteryPercent_ < 20)
			{
				battIcon.setColorFilter(context_.getResources().getColor(R.color.notif_warning), PorterDuff.Mode.MULTIPLY);
			}
			else if (batteryPercent_ < 60)
			{
				battIcon.setColorFilter(context_.getResources().getColor(R.color.notif_caution), PorterDuff.Mode.MULTIPLY);
			}
			else
			{
				battIcon.setColorFilter(context_.getResources().getColor(R.color.notif_good), PorterDuff.Mode.MULTIPLY);
			}

			// A level list is not a BitmapDrawable, so it is drawn here and the bitmap keeps both
			// the chosen level and the tint.
			bm = drawableToBitmap(battIcon);
			contentView.setImageViewBitmap(R.id.batteryIcon,
					bm);

			// ------------------------
			// ---- NOTIFY
			// ------------------------

			// Here we use a Compatibility NotificationBuilder
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context_)
					.setSmallIcon(R.drawable.ic_not)

					.setContent(contentView)

					.setOngoing(true)

					.setContentIntent(pIntent)
					.setVisibility(NotificationCompat.VISIBILITY_SECRET)
					.setWhen(System.currentTimeMillis())
					;

			NotificationManager mNotificationManager =
					(NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with the shared id updates the ongoing notification in place on every
			// broadcast; VISIBILITY_SECRET keeps it off the secure lock screen.
			mNotificationManager.notify(DATA_USAGE_CODE, mBuilder.build());

		}
}
