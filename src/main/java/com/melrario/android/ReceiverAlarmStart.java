/*
 * Turns any broadcast it receives into a single high-priority reminder notification that
 * relaunches the app, then reports the delivery to the app tracker. onReceive only fetches two
 * localized strings and hands them to sendNotification. That method runs all of its work inside
 * one catch, so any failure just prints a stack trace and posts nothing further.
 */
package com.melrario.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class ReceiverAlarmStart extends BroadcastReceiver
{
	private static final String TAG = "ReceiverAlarmStart";
	public static String NOTIFICATION_ID = "notification-id";
	public static int NAG_CODE = 998;
	public static String NOTIFICATION = "notification";

	@Override
	public void onReceive( Context context, Intent intent )
	{
		sendNotification( context, context.getString(R.string.COMPLETE_FIRST_TRANSFER), context.getString(R.string.REMEMBER_TO_USE_FS) );
	}

	private void sendNotification( Context context_, String titleStr_, String messageStr_ )
	{
		try {
			Log.d( TAG, "sendNotification: got message!!!!!!!!!" );
			Log.d( TAG, "sendNotification: msg is "+messageStr_ );

			// getLaunchIntentForPackage returns null when the package has no launch activity.
			// addFlags then throws, and the catch ends the method before any notification is
			// built.
			Intent mainIntent = context_.getPackageManager().getLaunchIntentForPackage("com.melrario.android");
			mainIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			mainIntent.putExtra("nagLaunch","hi");

			// NAG_CODE is both the PendingIntent request code and the notification id, so a later
			// broadcast replaces the shown notification instead of adding another. FLAG_ONE_SHOT
			// lets the tap intent fire once.
			PendingIntent mainPendingIntent = PendingIntent.getActivity(context_, NAG_CODE, mainIntent, PendingIntent.FLAG_ONE_SHOT);

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context_)
					.setSmallIcon(R.drawable.ic_not)
					.setContentTitle(titleStr_)
					.setContentText(messageStr_)
					.setAutoCancel(true)
					.setSound(soundUri)
					.setContentIntent(mainPendingIntent)
					.setPriority(NotificationCompat.PRIORITY_MAX);

			NotificationManager mNotificationManager = (NotificationManager) context_.getSystemService( Context.NOTIFICATION_SERVICE );
			mNotificationManager.notify(NAG_CODE, mBuilder.build());

			// tracker
			final AppTracker appTracker = new AppTracker(context_);
			// Reporting runs only after notify, so a tracker failure cannot stop the notification
			// from showing.
			appTracker.reportNotification( "install_other_device", "received");
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}



}
