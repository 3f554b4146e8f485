/*
 * Handles Parse push broadcasts. Before delegating to the base class, onReceive caches the
 * NotificationManager. When the app is not visible, onPushReceive posts its own notification,
 * rewriting a leading phone number in the alert into the matching contact name. When the app is
 * visible, it only plays the default notification sound. It then tells MainActivity a push
 * arrived, which in the visible case happens only for a non-empty payload. getNotification
 * supplies no notification of its own, and opening a push starts MainActivity with the push's
 * extras.
 */
package com.melrario.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    private static final String TAG = "ParsePushReceiver";
	
    public static final String PARSE_DATA_KEY = "com.parse.Data";

    NotificationManager mNotificationManager;
    
    @Override
    public void onPushOpen(Context context, Intent intent) {
    	// Copies the push extras across and marks the launch with launchFromPush.
    	// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
    	Intent i = new Intent(context, MainActivity.class);
    	i.putExtras(intent.getExtras());
    	
    	i.putExtra("launchFromPush", true);
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	context.startActivity(i);
    }
    
    @Override
    protected Notification getNotification(Context context, Intent intent) {
    	// Returns null rather than a built notification; onPushReceive builds and posts its own
    	// instead.
    	Notification n = null;
        return (n);
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {  
	    if (context != null) {
	        // Cached before super.onReceive so the field is set by the time onPushReceive uses it;
	        // a null context leaves any earlier value in place.
	        mNotificationManager = (NotificationManager) context
	            .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		}  
	    super.onReceive(context, intent);  
	}
    
    @Override
    public void onPushReceive(Context context, Intent intent) {

    	if (intent == null) {
    		super.onPushReceive(context, intent);
    		return;
    	}
    	
    	// A missing or unparsable payload gives null, which skips straight to the base-class call
    	// at the end.
    	JSONObject data = getDataFromIntent(intent);
    	
    	if (data != null) {
    	
	    	try {
	    		if (MelraRio.isActivityVisible() == false) {
	
	    			// The title falls back to the app's label when the payload has none. A missing
	    			// "alert" throws JSONException, which is caught below.
	    			String title = data.optString("title",
	    					context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
	    			String msg = data.getString("alert");
	    			System.out.println("onPushReceive: msg == '" + msg + "'");
	
	    			// For the text form (phone number, colon, message), the alert becomes the
	    			// contact's name, the colon and the unchanged rest; idx > 0 rejects a colon at
	    			// the very start. Without a colon, the photo form "phone sent you ..." has its
	    			// phone part trimmed and replaced by the name and a space. When no contact
	    			// matches, the alert is shown unchanged.
	    			int idx = msg.indexOf(":");
	    			if (idx > 0) {
	    				String phone = msg.substring(0, idx);
	    				String msgOnly = msg.substring(idx + 1);
	    				String name = getContactName(context, phone);
	    				if ((name != null) && (name.trim().length() > 0)) {
	    					msg = name + ":" + msgOnly;
	    				}
	    			}
	    			else {
	    				int idx2 = msg.indexOf("sent you");
	    				if (idx2 > 0) {
		    				String phone = msg.substring(0, idx2);
		    				if (phone != null) phone = phone.trim();
		    				String msgOnly = msg.substring(idx2);
		    				String name = getContactName(context, phone);
		    				if ((name != null) && (name.trim().length() > 0)) {
		    					msg = name + " " + msgOnly;
		    				}	    					
	    				}
	    			}
	    			
	    			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	
	    			builder.setContentTitle(title);
	
	    			builder.setContentText(msg);
	    			
					builder.setSmallIcon(R.drawable.ic_launcher);
					builder.setAutoCancel(true);
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	
	    			Intent i = new Intent(context, MainActivity.class);
	    			PendingIntent pintent = PendingIntent.getActivity(context, 0, i, 0);
	
	    			builder.setContentIntent(pintent);
	
	    			if (mNotificationManager != null) {
	    				// The fixed tag and id 0 make each new notification replace the previous
	    				// one instead of stacking.
	    				mNotificationManager.notify("MyTag", 0, builder.build());
	    			}
	
	    			MainActivity.onParsePushReceive();
	    		}
	    		else {
	    			// While the app is visible, only the default notification sound plays and no
	    			// notification is posted.
	    			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
	    			Ringtone r = RingtoneManager.getRingtone(context, notification);  
	    			r.play();
	
	    			String dataStr = null;
	    			if (intent.getExtras() != null) {
	    				dataStr = intent.getExtras().getString(PARSE_DATA_KEY);
	    			}
	
	    			if ((dataStr == null) || (dataStr.trim().length() == 0)) {
	    				System.out.println("empty push is weird.");
	    			}
	    			else {
	    				MainActivity.onParsePushReceive();
	    			}
	
	    		}
	    	}
	    	catch(Exception e) {e.printStackTrace();}
    	
    	}
    	
    	// Runs on every path, including null data and after a caught exception, so the base class
    	// still processes the push.
    	super.onPushReceive(context, intent);
    }
	//--------------------------------------------------------------------------------------------
    private JSONObject getDataFromIntent(Intent intent) {
    	JSONObject data = null;
    	try {
    		// A JSONException leaves data null.
    		data = new JSONObject(intent.getExtras().getString(PARSE_DATA_KEY));
    	} catch (JSONException e) {

    	}
        return data;
    }
    //--------------------------------------------------------------------------------------------
    /**
     * @param context
     * @param phoneNumber
     * @return null if no name found for phoneNumber
     */
    private String getContactName(Context context, String phoneNumber) {
    	// Returns the display name of the first contact whose number matches, or null when none
    	// matches or any step throws.
    	String name = null;
    	try {
		    ContentResolver cr = context.getContentResolver();
		    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		    Cursor cursor = cr.query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		    if (cursor != null) {
		    	if (cursor.moveToFirst()) {
		    		
		    		if (cursor.moveToFirst()) name =
		    		        cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    		
		    	}
		    }
		    if (cursor != null) {
		    	if (cursor.isClosed() == false) {
		    		cursor.close();
		    	}
		    }
    	}
    	catch(Exception e1) {}
    	return(name);
    }
    //--------------------------------------------------------------------------------------------
}
