/*
 * Runs the SMS import screen, which needs this app to be the default SMS app for a while.
 * showScreen sets the labels and shows a non-cancelable dialog. Its OK records the current default
 * SMS package and asks the system to make this app the default; the result returns to the activity
 * under DEFAULT_SMS_SWITCH_CODE. The progress dialog methods show, update and remove a horizontal
 * bar, and its Pause button opens a stop, pause or continue dialog.
 * switchUserBackToPreviousSMSProvider stores two flags and asks the system to restore the previous
 * default. onDefaultSMSProviderSwitch then reads those flags and either warns that the app will be
 * killed or moves to the next import screen. Most UI work is posted to the UI thread, so these
 * methods can be called from background threads.
 */
package com.melrario.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ScreenImportSMS {
	private static final String TAG = "ScreenImportSMS";
	
	private MainActivity mainActivity;
	private ArrayList<String> justReceivedAppsList = null;
	private ArrayList<String> justReceivedContactsList;
	
	private ProgressDialog importProgressDialog = null;
	private Handler updateImportProgressBarHandler;
	/**
	 * This flag and the one below carry the caller's choice from
	 * switchUserBackToPreviousSMSProvider to onDefaultSMSProviderSwitch, which may run later, once
	 * the system switch request returns.
	 */
	private boolean showDoneMessageAfterSMSProvidorSwitch = false;
	private boolean killAppAfterSMSProvidorSwitch = false;
	/**
	 * The package that was the default when the switch was requested; it stays null until
	 * launchIntentToSwitchDefaultSMSProvider runs on this instance.
	 */
	private String defaultSmsApp;
	
	public ScreenImportSMS(MainActivity mainActivity_, ArrayList<String> justReceivedAppsList_, ArrayList<String> justReceivedContactsList_){
		mainActivity = mainActivity_;
		justReceivedAppsList = justReceivedAppsList_;
		justReceivedContactsList = justReceivedContactsList_;
	}
	
	public void showScreen(){
		mainActivity.setContentView(R.layout.screen_import_after_receive);
		customizeForSMS();
		askUserToSwitchToMelraRioDefaultSMSProvider();
	}
	
	public void customizeForSMS(){
		TextView titleTV = (TextView)mainActivity.findViewById(R.id.banner_progress_title);
		if (titleTV != null) {
			titleTV.setText(mainActivity.getFSString(R.string.IMPORTING_SMS));
			titleTV.setTypeface(mainActivity.appG.tfReg);
		}
		
		TextView msgTV = (TextView)mainActivity.findViewById(R.id.import_message);
		if (msgTV != null) {
			msgTV.setText(mainActivity.getFSString(R.string.IMPORT_SMS_MSG));
			msgTV.setTypeface(mainActivity.appG.tfReg);
		}
	}
	
	/**
	 * The dialog cannot be cancelled and has only OK, so the only way on from this screen is the
	 * system switch request.
	 */
	public void askUserToSwitchToMelraRioDefaultSMSProvider() {
		mainActivity.runOnUiThread(new Runnable() {      
	        public void run() {
	        	AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
	    	    alert.setTitle(mainActivity.getFSString(R.string.ASK_SMS_SWITCH_TITLE));
	    	    alert.setMessage(mainActivity.getFSString(R.string.ASK_SMS_SWITCH_MSG));
	    	    alert.setCancelable(false);
	    	    alert.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int whichButton) {
	    	        	try{
		    	        	launchIntentToSwitchDefaultSMSProvider();
	    	        	}catch(Exception e){
	    	        		e.printStackTrace();
	    	        	}
	    	        }
	    	    });
	    	    alert.show();
	        }
		});
	}
	
	/**
	 * The previous default is saved only when it is not this app, matched by "melrario" in the
	 * lower-cased package name. This way a repeated switch does not overwrite the saved value with
	 * this app's own package. The Telephony.Sms default-package API and ACTION_CHANGE_DEFAULT are
	 * KitKat APIs.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	private void launchIntentToSwitchDefaultSMSProvider(){
	    try{
		    defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mainActivity);
		    if(defaultSmsApp != null && !defaultSmsApp.toLowerCase().contains("melrario")){
		    	mainActivity.appRMS.saveUserDefaultSmsApp(defaultSmsApp);
		    }
		    
		    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mainActivity.getPackageName());
		    // The system's answer comes back through the activity's onActivityResult under
		    // DEFAULT_SMS_SWITCH_CODE.
		    mainActivity.startActivityForResult(intent, MainActivity.DEFAULT_SMS_SWITCH_CODE);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * The package to restore comes first from defaultSmsApp, then from the saved value; each is
	 * rejected if it is null, blank, or this app. When no usable package is found, or this app is
	 * not the default, no system request is made. In that case onDefaultSMSProviderSwitch is
	 * called directly so the flow still moves on.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	public void switchUserBackToPreviousSMSProvider(final boolean showDoneMessage_, final boolean killAppAfterPermission_){
		mainActivity.runOnUiThread(new Runnable() {      
	        public void run() {
	        	try{
		        	showDoneMessageAfterSMSProvidorSwitch = showDoneMessage_;
		        	killAppAfterSMSProvidorSwitch = killAppAfterPermission_;
		        	if(getAreWeTheDefaultSMSProvider()){
		        		Log.d(TAG,"switchUserBackToPreviousSMSProvider: we are provider, switching back");
		        		String oldDefaultSmsApp = defaultSmsApp;
		            	if(oldDefaultSmsApp == null || oldDefaultSmsApp.trim().length() == 0 || oldDefaultSmsApp.toLowerCase().contains("melrario") ){
		            		oldDefaultSmsApp = mainActivity.appRMS.getSavedUserDefaultSmsApp();
		            	}
		            	
		            	if(oldDefaultSmsApp != null && oldDefaultSmsApp.trim().length() != 0 && !oldDefaultSmsApp.toLowerCase().contains("melrario")){
		                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, oldDefaultSmsApp);
		                    // A separate request code, SMS_PROVIDER_INTENT_SWITCH, lets the
		                    // activity tell this result apart from the first switch.
		                    mainActivity.startActivityForResult(intent, MainActivity.SMS_PROVIDER_INTENT_SWITCH);
		        		}else{
		        			onDefaultSMSProviderSwitch();
		        		}
		        	}else{
		        		Log.d(TAG,"switchUserBackToPreviousSMSProvider: we are not provider");
		        		onDefaultSMSProviderSwitch();
		        	}
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        }
		});
	}
	
	/**
	 * The kill flag takes priority; the show-done flag is used only when the app is not being
	 * killed.
	 */
	public void onDefaultSMSProviderSwitch(){
		Log.e(TAG,"onDefaultSMSProviderSwitch: kill: "+killAppAfterSMSProvidorSwitch+", showDone: "+showDoneMessageAfterSMSProvidorSwitch );
		if(killAppAfterSMSProvidorSwitch){
			mainActivity.tellUserWeAreKillingAppAfterSMSPause();
		}else{
			mainActivity.viewManager.screenTransferComplete.doNextImportScreen(showDoneMessageAfterSMSProvidorSwitch);
		}
	}
	
	/**
	 * Matches by the substring "melrario" in the lower-cased package name, not by the exact
	 * package name. Returns false when there is no default package or the lookup throws.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT) 
	public boolean getAreWeTheDefaultSMSProvider(){
		boolean returnVal = false;
		try{
	        String newDefaultSMSProvider = Telephony.Sms.getDefaultSmsPackage(mainActivity);
	        if(newDefaultSMSProvider != null && newDefaultSMSProvider.toLowerCase().contains("melrario")){
	        	returnVal = true;
	        }
		}catch(Exception e){
    		e.printStackTrace();
    	}
		return returnVal;
	}
	
	/**
	 * Posted to the UI thread; does nothing if the dialog was never created.
	 */
	public void removeSMSImportProgressDialog() {
		mainActivity.runOnUiThread(new Runnable() {      
	        public void run() {
	        	try{
	        		if (importProgressDialog != null){
	        			importProgressDialog.dismiss();
	        		}
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        }
		});
	}

	// Shows the import progress dialog; its Pause button asks the user
	// whether to stop, pause or continue the import.
	public void showSMSImportProgressDialog(final int totalImporting_, final int initialProgressValue_){
		mainActivity.runOnUiThread(new Runnable() {      
	        public void run() {
	        	try{
					importProgressDialog = new ProgressDialog(mainActivity);
					importProgressDialog.setMessage(mainActivity.getFSString(R.string.INITIALIZING));
		            importProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		            importProgressDialog.setIndeterminate(false);
		            importProgressDialog.setCancelable(false);
		            importProgressDialog.setProgress(initialProgressValue_);
		            // The button gets a null listener here, and its real listener is attached to
		            // the Button view in onShow. A listener set on the view replaces the dialog's
		            // default dismiss-on-click, so the progress dialog stays open while the
		            // confirmation dialog is shown.
		            importProgressDialog.setButton(AlertDialog.BUTTON_NEUTRAL, mainActivity.getFSString(R.string.PAUSE), (DialogInterface.OnClickListener) null);
		            importProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		                @Override
		                public void onShow(DialogInterface dialog) {
		                    if (importProgressDialog != null){
		                        Button dialogButton = importProgressDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		                        dialogButton.setOnClickListener(new View.OnClickListener() {
		                                @Override
		                                public void onClick(View v) {
		                                	askUserToConfirmSMSImportQuit();
		                            	}
		                            });
		                    }
		                }
		            });
		            importProgressDialog.show();
		            // The max is set after show, and the progress is set again after it, so the
		            // bar shows initialProgressValue_ out of totalImporting_.
		            importProgressDialog.setMax(totalImporting_);
                    importProgressDialog.setProgress(initialProgressValue_);
		            // Created on the UI thread, so it posts to the main looper.
		            // updateSMSImportProgress drops every update until this handler exists.
		            updateImportProgressBarHandler = new Handler();
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        }
		});
	}
	
	/**
	 * Updates sent before showSMSImportProgressDialog has created the handler are dropped. The
	 * message switches between INITIALIZING and IMPORTING_SMS according to isInitializingState_.
	 * The inner runOnUiThread runs at once, because the handler's post already runs on the UI
	 * thread.
	 */
	public void updateSMSImportProgress(final int currentIdx_, final boolean isInitializingState_) {
		try{
			if ( updateImportProgressBarHandler != null){
				updateImportProgressBarHandler.post(new Runnable() {
					public void run() {
						mainActivity.runOnUiThread(new Runnable() {      
					        public void run() {
					        	try{
					        		if (importProgressDialog != null) {
						                importProgressDialog.setProgress(currentIdx_);
						                if (isInitializingState_){
						                	importProgressDialog.setMessage(mainActivity.getFSString(R.string.INITIALIZING));
						                }else{
						                    importProgressDialog.setMessage(mainActivity.getFSString(R.string.IMPORTING_SMS));
						                }
					                }
					        	}catch(Exception e){
					        		e.printStackTrace();
					        	}
					        }
						});
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stop dismisses the progress dialog, cancels the import for good through the SDK, and reports
	 * completion to the activity. Pause dismisses it, pauses through the SDK, and switches back
	 * with showDone false and kill true, so onDefaultSMSProviderSwitch warns that the app will be
	 * killed. Continue only closes this dialog, and the progress dialog stays open.
	 */
	public void askUserToConfirmSMSImportQuit() {
		mainActivity.runOnUiThread(new Runnable() {      
	        public void run() {
	        	AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
	    	    alert.setTitle(mainActivity.getFSString(R.string.ASK_CONFIRM_SMS_IMPORT_CANCEL_TITLE));
	    	    alert.setMessage(mainActivity.getFSString(R.string.ASK_CONFIRM_SMS_IMPORT_CANCEL_MSG));
	    	    alert.setPositiveButton(mainActivity.getFSString(R.string.STOP), new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int whichButton) {
	    	        	try{
		    	        	if(importProgressDialog != null){
		        				importProgressDialog.dismiss();
		        			}

	    	        		mainActivity.melraRioSDK.cancelSMSImportPermanently();
	    	        		mainActivity.onSMSImportComplete( 0, 0, true );
	    	        	}catch(Exception e){
	    	        		e.printStackTrace();
	    	        	}
	    	        }
	    	    });
	    	    
	    	    alert.setNeutralButton(mainActivity.getFSString(R.string.PAUSE), new DialogInterface.OnClickListener(){
	        		public void onClick(DialogInterface dialog, int which){
	        			try{
	        				Log.e(TAG, "Pause SMS Import");
	        				
	        				if(importProgressDialog != null){
	        					importProgressDialog.dismiss();
	        				}
	        				mainActivity.melraRioSDK.pauseSMSImport();
	        				switchUserBackToPreviousSMSProvider(false, true);
	        			}catch(Exception e){
	        				e.printStackTrace();
	        			}
	        		}
	        	});

	    	    alert.setNegativeButton(mainActivity.getFSString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int whichButton) {
	    	        	
	    	        }
	    	    });
	    	    alert.show();
	        }
		});
	}
}
