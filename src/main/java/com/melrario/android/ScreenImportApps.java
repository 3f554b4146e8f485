/*
 * Runs the screen that installs received app packages one at a time. showScreen registers the
 * activity's install broadcast receiver, loads the layout, builds the list from the received file
 * paths, and shows an instructions dialog whose OK starts the first install through
 * autoAdvanceToNextAPKInstall(-1). Each list item carries the flags needsInstall, inAppStore,
 * autoAdvanced and installButtonClicked. The public mark methods update these flags, and the
 * advance method reads them to pick the next install. Leaving through Done asks for confirmation,
 * then clears importingAppsFlag and unregisters the receiver.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ScreenImportApps {
	private static final String TAG = "ScreenImportApps";
	
	private MainActivity mainActivity;
	private ArrayList<String> justReceivedApps;
	ListView appsListView;
	/**
	 * Set true when the screen is shown; in this class it is cleared only when the user confirms
	 * leaving.
	 */
	public boolean importingAppsFlag = false;
	
	/**
	 * Only stored and returned here; the setter logs each change.
	 */
	private boolean doAutoAdvanceInOnStart = false;
	
	public ScreenImportApps(MainActivity mainActivity_, ArrayList<String> justReceivedApps_) {
		mainActivity = mainActivity_;
		justReceivedApps = justReceivedApps_;
	}
	
	public void setDoAutoAdvanceInOnStart(boolean flag_){
		Log.e(TAG, "setDoAutoAdvanceInOnStart: setting to "+flag_);
		doAutoAdvanceInOnStart = flag_;
	}
	
	public boolean getDoAutoAdvanceInOnStart(){
		return doAutoAdvanceInOnStart;
	}
	
	/**
	 * setContentView must run before customizeScreen and setAPKList, because both look up views in
	 * the new layout and would get null otherwise. The instructions dialog comes after setAPKList
	 * because its OK button reads the list's adapter.
	 */
	public void showScreen(){
		mainActivity.registerAsAppInstallBroadcastReceiver();
		mainActivity.setContentView(R.layout.screen_import_apps);
		importingAppsFlag = true;
		customizeScreen();
		setAPKList();
		showDialogInstructions();
		mainActivity.utils.setScreenTimeOutForAPKInstall();
	}

	/**
	 * Each view is null-checked, so a layout without one of them just skips it; any other
	 * exception is printed and swallowed.
	 */
	private void customizeScreen() {
		try{
			TextView titleTV = (TextView)mainActivity.findViewById(R.id.banner_progress_title);
			if (titleTV != null) {
				titleTV.setText(mainActivity.getFSString(R.string.IMPORTING_APPS));
				titleTV.setTypeface(mainActivity.appG.tfReg);
			}
			
			TextView doneButtonTV = (TextView)mainActivity.findViewById(R.id.doneButtonTV);
			if (doneButtonTV != null) {
				doneButtonTV.setText(mainActivity.getFSString(R.string.DONE));
				doneButtonTV.setTypeface(mainActivity.appG.tfReg);
			}
			
			RelativeLayout doneButtonRL = (RelativeLayout)mainActivity.findViewById(R.id.doneButtonRL);
			if (doneButtonRL != null) {
				doneButtonRL.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View view) {
		            	askUserConfirmationToLeaveScreen();
	                }  
		        });
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Yes ends the import: it clears the flag, tells the activity and the SDK the user finished,
	 * restores the UI, and unregisters the receiver that showScreen registered. No just closes the
	 * dialog and leaves the screen as it is.
	 */
	private void askUserConfirmationToLeaveScreen() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

	    alert.setTitle(mainActivity.getFSString(R.string.LEAVE_APP_INSTALL_TITLE));
	    alert.setMessage(mainActivity.getFSString(R.string.LEAVE_APP_INSTALL_MSG));

	    alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	importingAppsFlag = false;
	        	mainActivity.onUserFinishedImportingFilesFromDuplicate();
	        	mainActivity.viewManager.restoreUIAfterPhoneDuplicateFinished();
				mainActivity.unregisterAppInstallBroadcastReceiver();
				mainActivity.melraRioSDK.onUserFinishedImportingFilesFromDuplicate();
	        }
	    });

	    alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });

	    alert.show();
	  }
	
	/**
	 * Re-checks one item against a fresh list of installed packages, system apps included, and
	 * sets needsInstall to match. The adapter refresh is posted to the UI thread, so callers on
	 * other threads can use this. If the list has no adapter, or pos_ is out of range, the
	 * exception is caught and printed.
	 */
	public void markItemAsInstalledIfInstalled(final int pos_){
		try{
			ArrayList<AppsListItem> appsAlreadyInstalled = new ArrayList<AppsListItem>();
			final ArrayList<AppsListItem> appsAlreadyInstalledIncludingSystemApps = mainActivity.utils.getAllInstalledAppsOnDevice(true);
			
			AppsListItem item = (AppsListItem) appsListView.getAdapter().getItem(pos_);
			
			if( mainActivity.utils.isAlreadyInstalled(item.packageName, appsAlreadyInstalledIncludingSystemApps) ){
				item.needsInstall = false;
			}else{
				item.needsInstall = true;
			}
			
			mainActivity.runOnUiThread(new Runnable() {      
		        public void run() {
		        	((AppsListAdapter) appsListView.getAdapter()).notifyDataSetChanged();
		        }
			});
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Paths for which makeAppsListItemFromPath returns null are dropped. Items already installed
	 * get needsInstall false; the rest keep the value makeAppsListItemFromPath gave them.
	 */
	private void setAPKList() {
		try{
			ArrayList<AppsListItem> appsListItems = new ArrayList<AppsListItem>();
			
			ArrayList<AppsListItem> appsAlreadyInstalled = new ArrayList<AppsListItem>();
			ArrayList<AppsListItem> appsAlreadyInstalledIncludingSystemApps = mainActivity.utils.getAllInstalledAppsOnDevice(true);
			
			for( int i=0; i<justReceivedApps.size(); i++ ){
				AppsListItem item = mainActivity.utils.makeAppsListItemFromPath(justReceivedApps.get(i), false);
				if(item!=null){
					if( mainActivity.utils.isAlreadyInstalled(item.packageName, appsAlreadyInstalledIncludingSystemApps) ){
						item.needsInstall = false;
					}
					appsListItems.add(item);
				}
			}
			
			appsListView = (ListView) mainActivity.findViewById(R.id.appsListView);
			// With no items, the list is hidden and the empty-state text is shown instead; no
			// adapter is set, so later adapter lookups on appsListView throw and are caught.
			if(appsListItems.size() == 0){
				appsListView.setVisibility(View.GONE);
				TextView noAppsToInstallTV = (TextView) mainActivity.findViewById(R.id.noAppsToInstallTV);
				noAppsToInstallTV.setTypeface(mainActivity.appG.tfReg);
				noAppsToInstallTV.setVisibility(View.VISIBLE);
			}else{
				AppsListAdapter appsListAdapter =
				        new AppsListAdapter(mainActivity, appsListItems);
		
				appsListView.setAdapter(appsListAdapter);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Clearing inAppStore makes autoAdvanceToNextAPKInstall skip this item from now on.
	 */
	public void markAppAsUnavailable(final int positionOfLastInstall_){
		try{
			AppsListItem item = (AppsListItem) appsListView.getAdapter().getItem(positionOfLastInstall_);
			item.inAppStore = false;
			
			mainActivity.runOnUiThread(new Runnable() {      
		        public void run() {
		        	((AppsListAdapter) appsListView.getAdapter()).notifyDataSetChanged();
		        }
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans forward from the item after positionOfLastInstall_ and starts an install for the first
	 * item that needs one, is in the app store, and was neither clicked nor auto-advanced. A
	 * negative position starts the scan at index 0 itself. Example with 4 items and a last install
	 * at 1: indexes 2 and then 3 are checked; if neither qualifies, the scan stops at 3
	 * (numAppsInList - 1) without installing anything.
	 */
	public void autoAdvanceToNextAPKInstall(int positionOfLastInstall_){
		try{
			Log.e(TAG,"autoAdvanceToNextAPKInstall: posOfLastInstall: "+positionOfLastInstall_);
			
			int idxCounter = 1;
			
			boolean done = false;
			
			int numAppsInList = appsListView.getAdapter().getCount();
			Log.e(TAG,"numAppsInList: "+numAppsInList);
			if (positionOfLastInstall_ < 0){
				positionOfLastInstall_ = 0;
				idxCounter = 0;
			}
			
			while( !done ){
				// Ends the scan when the start is already past the end, e.g. a last install at 3
				// of 4 items gives 3 + 1 = 4, which is at least 4.
				if(positionOfLastInstall_ + idxCounter >= numAppsInList){
					break;
				}
				
				AppsListItem appsListItem = (AppsListItem) appsListView.getAdapter().getItem(positionOfLastInstall_ + idxCounter);
				// A null item ends the scan instead of being skipped.
				if(appsListItem != null){
					boolean tryIt = false;
					if(appsListItem.autoAdvanced){
						tryIt = false;
					}else if(appsListItem.inAppStore == false){
						tryIt = false;
					}else{
						if(appsListItem.needsInstall && !appsListItem.installButtonClicked){
							tryIt = true;
						}
					}
					if(tryIt){
						Log.e(TAG,"trying idx: "+(positionOfLastInstall_ + idxCounter));
						// Both flags are set before the install starts, so later scans never pick
						// this item again.
						appsListItem.autoAdvanced = true;
						appsListItem.installButtonClicked = true;
						mainActivity.installAPKFromFile(true, appsListItem.appPath, (positionOfLastInstall_ + idxCounter), appsListItem.packageName);
						// At most one install is started per call; the next one needs another
						// call.
						done = true;
					}else{
						if (positionOfLastInstall_ + idxCounter < numAppsInList - 1){
							Log.e(TAG,"nope idx: "+(positionOfLastInstall_ + idxCounter));
							idxCounter++;
						}else{
							Log.e(TAG,"hit last idx: "+(positionOfLastInstall_ + idxCounter));
							done = true;
						}
					}
				}else{
					done = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The only button is OK, which scans from the start of the list. AlertDialog is cancelable by
	 * default, so dismissing the dialog with Back starts no install.
	 */
	private void showDialogInstructions() {
	    AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

	    alert.setTitle(mainActivity.getFSString(R.string.APP_IMPORT_DIALOG_TITLE));
	    alert.setMessage(mainActivity.getFSString(R.string.APP_IMPORT_DIALOG_MSG));

	    alert.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	try{
	        		autoAdvanceToNextAPKInstall(-1);
	        	}catch(Exception e){
					e.printStackTrace();
				}
	        }
	    });

	    alert.show();
	  }
	
	}
