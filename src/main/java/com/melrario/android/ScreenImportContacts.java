/*
 * Shows the progress screen while received contacts are imported in the background, then moves on
 * to the next import screen. showScreen sets the layout and labels, then starts the import through
 * utils. A successful import and a failed launch both end in onContactsImportComplete, which posts
 * doNextImportScreen(false) to the UI thread.
 */
package com.melrario.android;

import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;

public class ScreenImportContacts {
	private static final String TAG = "ScreenImportContacts";
	
	private ArrayList<String> justReceivedContactsList = null;
	private ArrayList<String> justReceivedAppsList = null;
	
	MainActivity mainActivity;
	
	public ScreenImportContacts(MainActivity mainActivity_, ArrayList<String> justReceivedContactsList_, ArrayList<String> justReceivedAppsList_){
		mainActivity = mainActivity_;
		justReceivedContactsList = justReceivedContactsList_;
		justReceivedAppsList = justReceivedAppsList_;
	}
	
	public void showScreen(){
		mainActivity.setContentView(R.layout.screen_import_after_receive);
		// The labels are set before the import starts so they show while it runs.
		customizeForContacts();
		mainActivity.utils.launchContactImportInBackground(justReceivedContactsList, true);
	}
	
	/**
	 * An error is handled like completion, so the flow moves on to the next screen instead of
	 * stalling here.
	 */
	public void onLaunchContactImportError(){
		onContactsImportComplete();
	}
	
	public void customizeForContacts(){
		TextView titleTV = (TextView)mainActivity.findViewById(R.id.banner_progress_title);
		if (titleTV != null) {
			titleTV.setText(mainActivity.getFSString(R.string.IMPORTING_CONTACTS));
			titleTV.setTypeface(mainActivity.appG.tfReg);
		}
		
		TextView msgTV = (TextView)mainActivity.findViewById(R.id.import_message);
		if (msgTV != null) {
			msgTV.setText(mainActivity.getFSString(R.string.IMPORT_CONTACTS_MSG));
			msgTV.setTypeface(mainActivity.appG.tfReg);
		}
	}
	
	//called by background thread
	public void onContactsImportComplete(){
		Log.d(TAG,"onContactsImportComplete: done");
		// View changes must run on the UI thread, hence the post. false is passed where the SMS
		// screen passes its show-done flag.
		mainActivity.runOnUiThread(new Runnable() {      
	        public void run() {
	        	mainActivity.viewManager.screenTransferComplete.doNextImportScreen(false);
	        }
		});
	}
}
