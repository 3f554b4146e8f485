/*
 * Runs the category-picking step of a paired phone duplicate. There are eight media categories:
 * contacts, photos, videos, apps, audio, files, call logs and SMS. Each has a CatInfo slot,
 * indexed by the *_IDX constants, holding selection and sent flags, item count, byte size and row
 * layout. onPairingBundleAccepted stores the receiver's bundle, clears the flags, hides call logs
 * and SMS for an iPhone receiver and switches to this screen; showScreen then rebuilds each row
 * from the file picker and selects either all visible categories or, on a resume, those named by
 * the saved per-type counts. The continue button checks the paid version and the receiver's free
 * space, then sendStuffToPairedDevice joins the selected paths in index order, drops already sent
 * files on a resume, saves per-type counts and hands the list to the device picker. On a resume,
 * the saved file offset is walked over those counts in the same index order to mark each category
 * sent, in progress, pending or skipped.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrario.android.AppTracker.PAIRED_METHOD;
import com.melrario.android.AppTracker.PAIRED_OTHER_OS;
import com.melrario.android.AppTracker.PAIRED_ROLE;
import com.melrario.android.AppTracker.PHONE_DUPLICATE_ACTION;
import com.melrario.android.AppTracker.TRANSFER_TYPE;
import com.melrario.android.ScreenBuyNow.SCREEN_TYPE;
import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.Device;
import com.melrario.lightning.MelraRioSDK;
import com.melrario.lightning.MelraRioSDK.MEDIA_TYPE;

import java.util.ArrayList;

/**
 * Shared state is the catMeta array plus the pairing bundle. The index order of the *_IDX
 * constants must match the order paths are concatenated in sendStuffToPairedDevice, because the
 * resume walk counts files across categories in index order.
 */
public class ScreenWizardCat {
	private static final String TAG = "ScreenWizardCat";

	/**
	 * Used only when compressed photos are preferred: getSizeBytesMedia then replaces the real
	 * photo size with count times this value, so 50 photos estimate to 15,000,000 bytes.
	 */
	public static final long PHOTO_COMPRESSION_SIZE_GUESS_PER_PHOTO_BYTES = 
			300000L; //~300K per compressed photo
	private static final long DELAY_BEFORE_SHOWING_PAYWALL = 2000L;
	/**
	 * Sizes catMeta and bounds the resume loop; getNumVisibleCategories subtracts hidden
	 * categories from it.
	 */
	private static final int NUM_CATEGORIES = 8; //phone duplicate can have 8 different media types
	/**
	 * Positions in catMeta. getIsOnlyContactsSelected scans from 1, so it relies on contacts
	 * sitting at 0.
	 */
	private static final int CONTACTS_IDX = 0;
	private static final int PHOTOS_IDX = 1;
	private static final int VIDEOS_IDX = 2;
	private static final int APPS_IDX = 3;
	private static final int AUDIO_IDX = 4;
	private static final int FILES_IDX = 5;
	private static final int CALL_LOGS_IDX = 6;
	private static final int SMS_IDX = 7;
	/**
	 * Slots of photoVideoTimeFrame and of the photo and video arrays built in
	 * reportSendAnalyticsForWizard, four entries each.
	 */
	private static final int iALL = 0;
	private static final int i30 = 1;
	private static final int i90 = 2;
	private static final int iYR = 3;
	MainActivity mainActivity;	
	/**
	 * When true, getSizeBytesMedia may swap the photo size for the per-photo estimate;
	 * updateCategoryUI sets it back to false whenever the photos row is refreshed.
	 */
	private boolean prefSendCompressed = false;
	
	//photo/video time frame group
	private boolean[] photoVideoTimeFrame = {false,false,false,false};
	
	/**
	 * Picks the checkmark icon; setBackgroundForCategory handles only UNSELECTED, IN_PROGRESS and
	 * SELECTED, so DONE and NOT_SENT_YET leave the row background unchanged.
	 */
	private enum CHECK_STATE{UNSELECTED, SELECTED, DONE, IN_PROGRESS, NOT_SENT_YET};
	
	//state of a category after we resume a phone duplicate
	private enum DUP_CAT_STATE{CURRENTLY_SENDING, NOT_GOING_TO_SEND, SENT, NOT_SENT_YET, INVISIBLE};
	
	/**
	 * Non-null while a paired duplicate is active, which is what getIsDoingPhoneDuplicateSend
	 * reports; set in onPairingBundleAccepted and cleared by endPairedSend and cancelWizardSend.
	 */
	private BundleMetaData currentPairingBundle = null;
	/**
	 * Index of the last category toggled by selectCategory; unselectAllCategories sets it to -1.
	 */
	private int currentCategoryIdx = 0;
	private CatInfo[] catMeta;
	
	/**
	 * When true, the continue button ends the paired send instead of starting a transfer.
	 */
	private boolean pageDoneFlag = false;
	/**
	 * Screen-level visibility for call logs and SMS. Unlike CatInfo.visible, these survive
	 * resetAllData; onPairingBundleAccepted resets them to true for each new pairing.
	 */
	private boolean phoneLogsVisible = true;
	private boolean smsVisible = true;
	
	//just a helper used when figuring out state of categories after a resume
	private long numFilesCounter = 0;
	
	/**
	 * Per-category record. catRL is the row layout found in the current content view, so it is
	 * only valid after showScreen has called resetState.
	 */
	class CatInfo
	{
		CatInfo()
		{
			initialize();
		}
		
		/**
		 * Returns the slot to an unselected, unsent, empty, visible state.
		 * stateAfterPhoneDuplicateResume is not touched and keeps its last value.
		 */
		public void initialize()
		{
			flagSelected = false;
			flagSent = false;
			numPossibleMedia = 0;
			sizeBytesMedia = 0;
			catRL = null;
			visible = true;
		}
		
		boolean flagSelected = false;
		boolean flagSent = false;
		int numPossibleMedia = 0;
		long sizeBytesMedia = 0;
		RelativeLayout catRL = null;
		boolean visible = true;
		/**
		 * Filled only by setCategoryStateForResumingAPausedDuplicate; it is null until then.
		 * getNumSentSoFarThisCategory calls equals on it, so the resume states must be computed
		 * before resume-mode UI is drawn.
		 */
		DUP_CAT_STATE stateAfterPhoneDuplicateResume;
	}
	
	/**
	 * Builds all eight slots up front so every catMeta entry is non-null before any screen is
	 * shown.
	 */
	public ScreenWizardCat(MainActivity mainActivity_)
	{
		mainActivity = mainActivity_;
		catMeta = new CatInfo[NUM_CATEGORIES];
		for(int i=0;i<catMeta.length;i++)
			catMeta[i] = new CatInfo();
	}
	
	/**
	 * Looks up each row with findViewById, so it has to run after setContentView has inflated the
	 * wizard layout.
	 */
	public void resetState()
	{
		// Fills each category's count, size and row, and wires its click listener.
		initializeMetaCategory(CONTACTS_IDX, MEDIA_TYPE.CONTACTS, R.id.wizardItemContacts);
		initializeMetaCategory(PHOTOS_IDX, MEDIA_TYPE.PHOTOS, R.id.wizardItemPhotos);
		initializeMetaCategory(VIDEOS_IDX, MEDIA_TYPE.VIDEOS, R.id.wizardItemVideos);
		initializeMetaCategory(APPS_IDX, MEDIA_TYPE.APPS, R.id.wizardItemApps);
		initializeMetaCategory(AUDIO_IDX, MEDIA_TYPE.AUDIO, R.id.wizardItemAudio);
		initializeMetaCategory(FILES_IDX, MEDIA_TYPE.FILES, R.id.wizardItemFiles);
		initializeMetaCategory(CALL_LOGS_IDX, MEDIA_TYPE.CALL_LOGS, R.id.wizardItemCallLogs);
		initializeMetaCategory(SMS_IDX, MEDIA_TYPE.SMS, R.id.wizardItemSMS);
	}
	
	/**
	 * Clears flags and row references but also sets every visible flag back to true; showScreen
	 * re-applies the hidden state right after.
	 */
	public void resetAllData()
	{
		for(int i=0;i<catMeta.length;i++)
			catMeta[i].initialize();
	}
	
	/**
	 * The order matters. The layout must exist before resetState finds the rows. Flags must be
	 * cleared first because selectCategory toggles, so a leftover selection would be flipped off.
	 * Hidden rows are set before the final UI pass.
	 */
	public void showScreen()
	{
		mainActivity.setContentView(R.layout.screen_wizard_3);
		resetAllData();
		resetState();
		
		// Call logs and SMS are hidden for an iPhone receiver; each pairing sets their flags, which
		// resetAllData leaves alone.
		if(!phoneLogsVisible)
		{
			catMeta[CALL_LOGS_IDX].visible = false;
			// catRL was just set by resetState, so the row can be hidden directly.
			catMeta[CALL_LOGS_IDX].catRL.setVisibility(RelativeLayout.GONE);
		}
		
		if(!smsVisible)
		{
			catMeta[SMS_IDX].visible = false;
			catMeta[SMS_IDX].catRL.setVisibility(RelativeLayout.GONE);
		}
		
		// The banner stop button behaves like the back key and opens the pause or stop dialog.
		TextView backTV = (TextView) mainActivity.findViewById(R.id.banner_stop);
		backTV.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View view) 
		    {
		    	onBackPressed();
		    }
		});
		
		TextView navTitleTV = (TextView) mainActivity.findViewById(R.id.banner_text);
		navTitleTV.setTypeface(mainActivity.appG.tfBold);
		setPageTitle();		
						
		RelativeLayout buttonContinueRL = (RelativeLayout) mainActivity.findViewById(R.id.wizard3ButtonContinue);
		buttonContinueRL.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View view) 
		    {
		    	// Once the page is marked done, continue finishes the paired send and returns to
		    	// the file picker.
		    	if(pageDoneFlag)
				{
					//phone duplicate is done
		    		endPairedSend();
				}
		    	else
		    	{
		    		// Unpaid users are sent to the buy-now screen for the duplicate feature
		    		// instead of starting the transfer.
		    		if(mainActivity.appRMS.getIsPaidVersion())
		    			doContinueButton();
		    		else
		    			mainActivity.viewManager.showBuyNowScreen(SCREEN_TYPE.DUPLICATE);
		    	}
		    }
		});
		
		// Resume states must be set before selection, because selectCategory refreshes rows and
		// the resume-mode refresh reads stateAfterPhoneDuplicateResume.
		if(mainActivity.getPhoneDuplicateResumeMode())
		{
			setCategoryStateForResumingAPausedDuplicate();
			selectAllCategoriesWeWereSendingBeforePause();
		}
		else
			selectAllVisibleCategories();
		
		//set up meta data and visual UI
		for(int i=0;i<catMeta.length;i++)
			updateCategoryUI(i);
	}
	
	/**
	 * When the receiver reports no free-space value, the send starts without a size check.
	 * Otherwise the selected bytes, with photos at raw size and minus bytes already received in
	 * this duplicate, are compared with the receiver's free bytes. An alert is shown and nothing
	 * is sent when they don't fit.
	 */
	private void doContinueButton()
	{		
		//get fresh data
		String avail = currentPairingBundle.recvAvailableBytesExternal;
		
		// Null or empty means the receiver sent no free-space figure, so the space check is
		// skipped.
		if(null == avail || avail.length() == 0)
		{
			sendStuffToPairedDevice();
			mainActivity.appTracker.reportPhoneDuplicate(PHONE_DUPLICATE_ACTION.SELECTED_CONTENT);
		}
		
		else
		{
			//compare with how much is happening
			long totalBytesSending = this.getTotalBytesSelectedTypes(false, true, true);
			
			//special case, resuming after phone duplicate pause
			if(null != currentPairingBundle)
			{
				// Bytes already received in a paused duplicate are not needed again. For example,
				// 5,000,000,000 selected minus 1,000,000,000 received leaves 4,000,000,000 to
				// compare.
				long totalFinished = mainActivity.utils.parseLongFromString(currentPairingBundle.totalNumBytesReceivedThisDuplicate);
				totalBytesSending -= totalFinished;
			}
			
			// A value that is not a plain number makes Long.parseLong throw NumberFormatException,
			// which this method does not catch.
			long maxBytesReceiverCanReceive = Long.parseLong(avail);
			// Continuing the example, 4,000,000,000 against 3,500,000,000 free bytes takes this
			// branch and shows the alert.
			if(totalBytesSending > maxBytesReceiverCanReceive)
			{
				String spaceRequiredStr = mainActivity.utils.convertBytesToReadableString(
						totalBytesSending);
				String maxReceivableStr = mainActivity.utils.convertBytesToReadableString(
						maxBytesReceiverCanReceive);
				
				String msg = mainActivity.getFSString(R.string.NOT_ENOUGH_SPACE);
				// The localized message carries two placeholders: 999 becomes the receiver's free
				// space and 998 the space required, both in readable units.
				msg = msg.replace("999", maxReceivableStr);
				msg = msg.replace("998", spaceRequiredStr);
				
				mainActivity.utils.showAlertMessage(msg);
				return;
			}
			
			sendStuffToPairedDevice();
			mainActivity.appTracker.reportPhoneDuplicate(PHONE_DUPLICATE_ACTION.SELECTED_CONTENT);
		}
	}
	
	/**
	 * Lists every selected path across all media types with its position, then asks for
	 * confirmation. YES runs the normal continue path, including the free-space check; NO just
	 * dismisses.
	 */
	private void showUIDebugMessageWithFiles()
	{
		BundleNumEachMediaType bundleNumMediaEachType = new BundleNumEachMediaType();
		ArrayList<String> paths = new ArrayList<String>();
		// set the folder of the paths to send
		for(MEDIA_TYPE mediaType : MEDIA_TYPE.values())
		{
			// The per-type counts gathered into this bundle are not used afterwards; only the
			// paths are.
			paths.addAll(getPathsIfMediaSelected(mediaType, bundleNumMediaEachType));
		}
		
		int numFiles = paths.size();
		String str = "Send these " + numFiles + " files?\r\n";
		
		for(int i=0;i<numFiles;i++)
		{
			// Each entry is its zero-based position followed by the path and a blank line.
			str += i + " " + paths.get(i) + "\r\n\r\n";
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
    	    
    	alert.setMessage(str);
    	
    	alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			doContinueButton();
    		}
    	});
    	
    	alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() 
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
    			
    		}
    	});
		
		alert.show();
	}
	
	/**
	 * Only while a pairing bundle is held does it fill the title with the receiver's name. Any
	 * failure is printed and leaves the title as laid out.
	 */
	private void setPageTitle()
	{
		try
		{
			if(this.getIsDoingPhoneDuplicateSend())
			{
				if(null != currentPairingBundle)
				{
					String str = mainActivity.getFSString(R.string.PAIRED_WITH_THEM);
					String theirName = currentPairingBundle.recvDeviceName;
					// A null or whitespace-only name falls back to the generic other-device
					// string.
					if(null != theirName && theirName.trim().length() != 0)
					{
						;//keep name
					}
					else
					{
						theirName = mainActivity.getFSString(R.string.OTHER_DEVICE);
					}
					
					// XWYZ is the placeholder in the localized string that receives the device
					// name.
					str = str.replace("XWYZ", theirName);
					
					TextView titleTV = (TextView) mainActivity.findViewById(R.id.wizard3Title);
					
					if(null != titleTV)
					{
						titleTV.setTypeface(mainActivity.appG.tfBold);
						titleTV.setText(str);
					}
				}
			}
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * The count must be stored before the size is computed, because the compressed-photo guess in
	 * getSizeBytesMedia multiplies catMeta[PHOTOS_IDX].numPossibleMedia.
	 */
	private void initializeMetaCategory(int mediaIdx_, MelraRioSDK.MEDIA_TYPE mediaType_,
			int resID_)
	{
		catMeta[mediaIdx_].numPossibleMedia = 
				mainActivity.viewManager.screenFilePicker.getNumMedia(mediaType_);
		
		//size of this category, with a guess for compressed photos
		catMeta[mediaIdx_].sizeBytesMedia = this.getSizeBytesMedia(mediaType_, false, true);
		
		//the row layout for this category
		catMeta[mediaIdx_].catRL = (RelativeLayout) mainActivity.findViewById(resID_);
		
		createUIRowForCategory(mediaIdx_, catMeta[mediaIdx_].catRL);
	}
	
	private void setPhotosCompression(boolean flag_)
	{
		prefSendCompressed = flag_;
	}
	
	/**
	 * Sums cached or computed sizes of selected categories only. Photos can be skipped, use raw
	 * size, or use the cached estimate. Apps sent to an iPhone count as a flat 200 bytes, and call
	 * logs count 1024 bytes per entry. For example, selected contacts of 40,000 bytes plus 120
	 * call-log entries give 40,000 + 122,880 = 162,880.
	 */
	public long getTotalBytesSelectedTypes(boolean sendingToAnIphone_, 
			boolean useUncompressedTotal_,
			boolean includePhotos_)
	{
		long sizeTotalBytes = 0;
		
		//iterate over the meta. Contacts, videos, music, etc
		//are just bytes. Photos can be uncompressed or be an
		//estimate based on a compressed jpeg
		for(int i=0;i<catMeta.length;i++)
		{
			if(catMeta[i].flagSelected == false)
				continue;
			//useful to test without photos
			if(PHOTOS_IDX == i && !includePhotos_)
				continue;
			
			if(sendingToAnIphone_ && APPS_IDX == i)
			{
				// Apps going to an iPhone are counted as a flat 200 bytes whatever their real
				// size.
				sizeTotalBytes += 200;
			}
			
			else if(PHOTOS_IDX == i)
			{
				//user has uncompressed selected, get the raw size
				if(useUncompressedTotal_)
					sizeTotalBytes += this.getSizeBytesMedia(MEDIA_TYPE.PHOTOS, false, false);
				
				//user had chosen compressed photos, so just use quick estimate
				else
					sizeTotalBytes += catMeta[i].sizeBytesMedia;
			}
			
			//call logs are trivial, just SQL logs of dates/times/numbers.
			//rough estimate is 1KB/entry
			else if(CALL_LOGS_IDX == i)
			{
				// The entry count comes fresh from the file picker rather than from catMeta; 500
				// entries give 512,000 bytes.
				sizeTotalBytes += mainActivity.viewManager.screenFilePicker.
						getNumMedia(MelraRioSDK.MEDIA_TYPE.CALL_LOGS) * 1024;
			}
			
			else
				sizeTotalBytes += catMeta[i].sizeBytesMedia;
		}
		
		return sizeTotalBytes;
	}
	
	/**
	 * Adds the raw size of every media type, selected or not, for analytics. If a lookup throws,
	 * the partial sum gathered so far is returned.
	 */
	private long getTotalUncompressedBytesAllTypes()
	{
		long sizeTotalBytes = 0;
		
		try
		{
			//raw size of every media type, selected or not
			for(MEDIA_TYPE mediaType : MEDIA_TYPE.values())
				sizeTotalBytes += this.getSizeBytesMedia(mediaType, false, false);
		}
		
		catch(Exception e) {e.printStackTrace();}
		
		return sizeTotalBytes;
	}
	
	/**
	 * Gets the file picker's byte total for the type, passing through whether only selected photos
	 * count. For photos, with compression preferred and a guess requested, the total becomes count
	 * times the per-photo estimate: 200 photos give 60,000,000 bytes. The int count is widened to
	 * long before multiplying.
	 */
	private long getSizeBytesMedia(MelraRioSDK.MEDIA_TYPE mediaType_, 
			boolean onlyCountSelectedPhotos_,
			boolean makeCompressionGuess_)
	{
		long size = mainActivity.viewManager.screenFilePicker.getSizeBytesMediaType(
				mediaType_, onlyCountSelectedPhotos_);
		
		//photo sizes are just simple guesses for our purposes
		if(MEDIA_TYPE.PHOTOS == mediaType_ && this.getPrefSendCompressed() && makeCompressionGuess_)
		{
			int numPhotos =  catMeta[PHOTOS_IDX].numPossibleMedia;
			size = numPhotos * PHOTO_COMPRESSION_SIZE_GUESS_PER_PHOTO_BYTES;
		}
		
		return size;
	}
	
	/**
	 * Returns the highlighted or plain icon for a category. Call logs and SMS reuse the files
	 * icon, and an index outside the eight gives null.
	 */
	private Drawable getDrawableForIcon(int idx_, boolean selected_)
	{
		if(selected_)
		{
			switch(idx_)
			{
				case CONTACTS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_contacts_sel));
				case PHOTOS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_photos_sel));
				case VIDEOS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_videos_sel));
				case APPS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_apps_sel));
				case AUDIO_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_music_sel));
				case FILES_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_files_sel));
				case CALL_LOGS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_files_sel));
				case SMS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_files_sel));
			}
		}
		
		else
		{
			switch(idx_)
			{
				case CONTACTS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_contacts));
				case PHOTOS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_photos));
				case VIDEOS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_videos));
				case APPS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_apps));
				case AUDIO_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_music));
				case FILES_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_files));
				case CALL_LOGS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_files));
				case SMS_IDX:
					return(ContextCompat.getDrawable(mainActivity, R.drawable.w_files));
			}
		}
		
		return null;
	}
	
	/**
	 * The icon view is looked up inside the given row; a null drawable from an unknown index
	 * clears the image.
	 */
	private void setMediaIcon(int idx_, boolean selected_, RelativeLayout rl_)
	{	
		try
		{
			ImageView iconIV = (ImageView) rl_.findViewById(R.id.wizard_list_icon);
			if(null != iconIV) iconIV.setImageDrawable(getDrawableForIcon(idx_, selected_));
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Mirrors the selection flag onto all three visuals at once: checkmark, row background and
	 * icon tint.
	 */
	private void setMediaIconCheckmarkAndRowBackground(int idx_, RelativeLayout rl_)
	{
		try
		{
			//background highlight to indicate its selected
			if(catMeta[idx_].flagSelected)
			{
				setCheckmarkImageForCategory(idx_, CHECK_STATE.SELECTED);
				setBackgroundForCategory(idx_, CHECK_STATE.SELECTED);
			}
			else
			{
				setCheckmarkImageForCategory(idx_, CHECK_STATE.UNSELECTED);
				setBackgroundForCategory(idx_, CHECK_STATE.UNSELECTED);
			}
			
			setMediaIcon(idx_, catMeta[idx_].flagSelected, rl_);
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * IN_PROGRESS is drawn like UNSELECTED. Selected rows use the highlight colour, black text and
	 * a larger size, 18 against 15 in the default scaled-pixel unit of TextView.setTextSize. Any
	 * missing view throws into the catch and is printed.
	 */
	private void setBackgroundForCategory(int catIdx_, CHECK_STATE state_)
	{
		try
		{
			RelativeLayout rowRL = (RelativeLayout) catMeta[catIdx_].catRL.
				findViewById(R.id.wizard_list_top);
			
			TextView nameTV = (TextView) catMeta[catIdx_].catRL.
					findViewById(R.id.wizard_list_name);
			
			switch(state_)
			{
				case UNSELECTED:
				case IN_PROGRESS:
					rowRL.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.background_wizard));
					nameTV.setTextColor(ContextCompat.getColor(mainActivity, R.color.gray8));
					nameTV.setTextSize(15);
					break;
				case SELECTED:
					rowRL.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.background_wizard_selected));
					nameTV.setTextColor(ContextCompat.getColor(mainActivity, R.color.black));
					nameTV.setTextSize(18);
					break;
			}
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * select_off is the starting icon, so a state without its own case still gets a defined image.
	 * NOT_SENT_YET shares the selected icon.
	 */
	private void setCheckmarkImageForCategory(int catIdx_, CHECK_STATE state_)
	{
		try
		{
			ImageView selectIVDone = (ImageView)  catMeta[catIdx_].catRL.
				findViewById(R.id.wizard_list_selection_icon);
			
			int iconID = R.drawable.select_off;
			
			switch(state_)
			{
				case UNSELECTED:
					iconID = R.drawable.select_off;
					break;
				
				case IN_PROGRESS:
					iconID = R.drawable.dotdotdot;
					break;
					
				case SELECTED:
					iconID = R.drawable.select_black;
					break;
				case DONE:
					iconID = R.drawable.select_on;
					break;
				case NOT_SENT_YET:
					iconID = R.drawable.select_black;
					break;
			}
			
			selectIVDone.setImageDrawable(ContextCompat.getDrawable(mainActivity, iconID));
			// Forces a redraw so the new checkmark shows without waiting for a layout pass.
			selectIVDone.invalidate();
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Subtracts the items of earlier categories marked SENT from the overall offset. For example,
	 * contacts SENT with 300 items and an offset of 450 give 150 for photos. A result of zero or
	 * less is shown as 1.
	 */
	private int getNumSentSoFarThisCategory(int catIdx_, int startIdxForDuplicate_)
	{
		//walk through all numbers sent. Which is number this category. Subtract
		int num = 0;
		for(int i=0;i<catIdx_;i++)
		{
			// Every earlier category must already have a resume state, or equals is called on
			// null.
			if(this.catMeta[i].stateAfterPhoneDuplicateResume
					.equals(DUP_CAT_STATE.SENT))
			{
				num += catMeta[i].numPossibleMedia;
			}
		}
		
		// numPossibleMedia is the current count from the file picker, while the states were
		// decided from the saved per-type counts.
		int numSentThisCat = startIdxForDuplicate_ - num;
		
		if(numSentThisCat <= 0)
			numSentThisCat = 1;
		
		return numSentThisCat;
	}
	
	/**
	 * Every row starts from the unselected background. The checkmark and icon then follow the
	 * resume state, and the in-progress row also gets an X/Y name. An INVISIBLE category matches
	 * no case and keeps the icon and checkmark it was built with.
	 */
	private void updateCategoryUIForPhoneDuplicateResumeMode(int idx_)
	{
		//update name of category
		this.setCategoryName(idx_);
		this.setBackgroundForCategory(idx_, CHECK_STATE.UNSELECTED);		
		
		switch(catMeta[idx_].stateAfterPhoneDuplicateResume)
		{
			case CURRENTLY_SENDING:
				//set image normal color
				this.setMediaIcon(idx_, true, catMeta[idx_].catRL);
				//set checkmark to show active
				this.setCheckmarkImageForCategory(idx_, CHECK_STATE.IN_PROGRESS);
				
				//calculate how many sent in this category so far. We walk the states and count
				//how many were sent so far, then calculate how many from this category so far
				//we must have sent since thats all that's left
				int numSentThisCats = this.getNumSentSoFarThisCategory(idx_, mainActivity.startIdxForDuplicate);
				// Overwrites the name setCategoryName just wrote, for example turning the count
				// into 150/400.
				this.setCategoryNameXOfY(idx_, numSentThisCats, catMeta[idx_].numPossibleMedia);
				break;
				
			case NOT_GOING_TO_SEND:
				//set image to greyed out
				this.setMediaIcon(idx_, false, catMeta[idx_].catRL);
				this.setCheckmarkImageForCategory(idx_, CHECK_STATE.UNSELECTED);
				break;
				
			case SENT:
				//set image normal color
				this.setMediaIcon(idx_, true, catMeta[idx_].catRL);
				//set checkmark to show finished
				this.setCheckmarkImageForCategory(idx_, CHECK_STATE.DONE);
				break;
				
			case NOT_SENT_YET:
				//set image normal color
				this.setMediaIcon(idx_, true, catMeta[idx_].catRL);
				//set checkmark to show active
				this.setCheckmarkImageForCategory(idx_, CHECK_STATE.NOT_SENT_YET);
				break;
		}
		
		this.catMeta[idx_].catRL.invalidate();
	}
	
	/**
	 * Resume mode uses its own drawing. Otherwise sent rows get the done checkmark over a plain
	 * background, and unsent rows reflect their selection. The compression radio group is always
	 * hidden here, and refreshing the photos row turns compression off.
	 */
	private void updateCategoryUI(int idx_)
	{	
		try
		{
			// A null catMeta returns before anything is drawn.
			if(null == this.catMeta)
				return;
		
			if(mainActivity.getPhoneDuplicateResumeMode())
			{
				updateCategoryUIForPhoneDuplicateResumeMode(idx_);
				return;
			}
			
			//the name of the category
			this.setCategoryName(idx_);
			
			//show done score for this category
			if(this.catMeta[idx_].flagSent)
			{	
				setBackgroundForCategory(idx_, CHECK_STATE.UNSELECTED);
				setCheckmarkImageForCategory(idx_, CHECK_STATE.DONE);
			}
			
			//highlight or unhighlight items as they are selected
			else
				setMediaIconCheckmarkAndRowBackground(idx_, catMeta[idx_].catRL);
			
			//now the compressed/uncompressed button for photos
			this.catMeta[idx_].catRL.invalidate();
			
			RadioGroup rg = (RadioGroup) this.catMeta[idx_].catRL.
				findViewById(R.id.wizard_list_radio_compress_group);
			//don't show compressed vs uncompressed choice
			rg.setVisibility(RadioGroup.GONE);
			
			//photos always go back to uncompressed
			if(PHOTOS_IDX == idx_)
				this.setPhotosCompression(false);
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Selected strings carry a 999 placeholder for the item count; unselected ones are plain
	 * labels. An index outside the eight yields an empty string.
	 */
	private String getCategoryDisplayName(int idx_, boolean selected_)
	{
		if(selected_)
		{
			return idx_ == CONTACTS_IDX? mainActivity.getFSString(R.string.CONTACTS_NUM):
				PHOTOS_IDX == idx_? mainActivity.getFSString(R.string.PHOTOS_NUM):
				VIDEOS_IDX == idx_? mainActivity.getFSString(R.string.VIDEOS_NUM):
				APPS_IDX == idx_? mainActivity.getFSString(R.string.APPS_NUM):
				AUDIO_IDX == idx_? mainActivity.getFSString(R.string.AUDIO_NUM):
				FILES_IDX == idx_? mainActivity.getFSString(R.string.FILES_NUM):		
				CALL_LOGS_IDX == idx_? mainActivity.getFSString(R.string.CALL_LOGS_NUM):
				SMS_IDX == idx_? mainActivity.getFSString(R.string.SMS_NUM):
			"";
		}
		
		else
		{
			return idx_ == CONTACTS_IDX? mainActivity.getFSString(R.string.CONTACTS_C):
				PHOTOS_IDX == idx_? mainActivity.getFSString(R.string.PHOTOS_C):
				VIDEOS_IDX == idx_? mainActivity.getFSString(R.string.VIDEOS_C):
				APPS_IDX == idx_? mainActivity.getFSString(R.string.APPS_C):
				AUDIO_IDX == idx_? mainActivity.getFSString(R.string.AUDIO_C):
				FILES_IDX == idx_? mainActivity.getFSString(R.string.FILES_C):
				CALL_LOGS_IDX == idx_? mainActivity.getFSString(R.string.CALL_LOG_C):
				SMS_IDX == idx_? mainActivity.getFSString(R.string.SMS_C):
			"";
		}
	}
	
	/**
	 * Selected rows get their count in place of 999, so 42 photos shows as the photos string with
	 * 42. Rows that are not built or have no name view are left alone.
	 */
	private void setCategoryName(int idx_)
	{
		try
		{
			if(this.catMeta[idx_].catRL != null)
			{
				TextView nameTV = (TextView) catMeta[idx_].catRL.findViewById(R.id.wizard_list_name);				
				if(null == nameTV)
					return;
				
				String str = "";
				
				if(catMeta[idx_].flagSelected)
				{
					
					str = this.getCategoryDisplayName(idx_, true);
					
					int num = catMeta[idx_].numPossibleMedia;
					str = str.replace("999", "" + num);
				}
				
				else
				{
					str = this.getCategoryDisplayName(idx_, false);
				}

				nameTV.setText(str);
				nameTV.setTypeface(mainActivity.appG.tfBold);
			}
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Like setCategoryName but always uses the selected string, putting done/total in place of
	 * 999. The name is taken from catRL, which may be null.
	 */
	private void setCategoryNameXOfY(int catIdx_, int numSoFarThisCat_, int totalNumThisCat_)
	{
		try
		{
			if(catMeta[catIdx_].catRL != null)
			{
				TextView nameTV = (TextView) catMeta[catIdx_].catRL.findViewById(R.id.wizard_list_name);				
				if(null == nameTV)
					return;
				
				String str = "";
				String strNums = numSoFarThisCat_ + "/" + totalNumThisCat_;
				
				str = this.getCategoryDisplayName(catIdx_, true);
				str = str.replace("999", "" + strNums);

				nameTV.setText(str);
				nameTV.setTypeface(mainActivity.appG.tfBold);
			}
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	//setup the listener for the row and default reflects
	private void createUIRowForCategory(final int catIdx_, RelativeLayout rl_)
	{
		// Draws the row's initial name and selection state, then wires its tap handling. In resume
		// mode taps are ignored, and a category already sent cannot be toggled.
		try
		{	
			setCategoryName(catIdx_);
			setMediaIconCheckmarkAndRowBackground(catIdx_, rl_);
			
			rl_.setOnClickListener(new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View view) 
			    {
			    	if(!mainActivity.getPhoneDuplicateResumeMode())
			    	{
				    	//already sent categories can't be toggled
				    	if(catMeta[catIdx_].flagSent)
				    		return;
				    	
				    	//highlight as selected
				    	selectCategory(catIdx_);
			    	}
			    }
			});
			
			//hide compressed vs uncompressed choice
			RadioGroup rg = (RadioGroup) rl_.findViewById(R.id.wizard_list_radio_compress_group);
			// A missing radio group throws into the catch after the click listener has been set.
			rg.setVisibility(RadioGroup.GONE);
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * During a paired duplicate, back offers to pause; otherwise it offers to stop the send.
	 */
	public void onBackPressed() 
	{
		if(mainActivity.getIsPairedForPhoneReplicate())
			askUserToConfirmPause();
		
		else
			askUserToStopPhoneDuplicateSend();
	}
	
	/**
	 * Maps a media type to its slot's selection flag; a type not among the eight returns false.
	 */
	public boolean getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE mediaType_)
	{
		boolean z = false;
		
		switch(mediaType_)
		{
			case PHOTOS: z = this.catMeta[PHOTOS_IDX].flagSelected; break;
			case VIDEOS: z = this.catMeta[VIDEOS_IDX].flagSelected; break;
			case APPS: z = this.catMeta[APPS_IDX].flagSelected; break;
			case AUDIO: z = this.catMeta[AUDIO_IDX].flagSelected; break;
			case FILES: z = this.catMeta[FILES_IDX].flagSelected; break;
			case CONTACTS: z = this.catMeta[CONTACTS_IDX].flagSelected; break;
			case CALL_LOGS: z = this.catMeta[CALL_LOGS_IDX].flagSelected; break;
			case SMS: z = this.catMeta[SMS_IDX].flagSelected; break;
		}
		
		return z;
	}
	
	public boolean getPrefSendCompressed()
	{
		return this.prefSendCompressed;
	}
	
	/**
	 * Photo and video time-frame slots are copied only when that category is selected, and
	 * otherwise stay false. The total uses raw photo sizes.
	 */
	public void reportSendAnalyticsForWizard()
	{
		boolean photos[] = {false, false, false, false};
		boolean videos[] = {false, false, false, false};
		
		if(catMeta[PHOTOS_IDX].flagSelected)
			for(int i=0;i<this.photoVideoTimeFrame.length;i++)
				photos[i] = photoVideoTimeFrame[i];
		
		if(catMeta[VIDEOS_IDX].flagSelected)
			for(int i=0;i<this.photoVideoTimeFrame.length;i++)
				videos[i] = photoVideoTimeFrame[i];
		
		mainActivity.appTracker.reportSendDuplicateFileSize(
				this.getTotalBytesSelectedTypes(false, true, true),
				this.getPrefSendCompressed(),
				catMeta[CONTACTS_IDX].flagSelected,
				photos[iALL],
				photos[i30],
				photos[i90],
				photos[iYR],
				videos[iALL],
				videos[i30],
				videos[i90],
				videos[iYR],
				catMeta[AUDIO_IDX].flagSelected,
				catMeta[APPS_IDX].flagSelected,
				catMeta[FILES_IDX].flagSelected);
		
		//report the total uncompressed size of all media
		mainActivity.appTracker.reportDuplicateSendersAllMediaSize(
				this.getTotalUncompressedBytesAllTypes());
	}
	
	//true when contacts are the only selected category
	public boolean getIsOnlyContactsSelected()
	{
		// The scan starts at 1 to skip the contacts slot itself and fails on any other selection.
		if(this.catMeta[CONTACTS_IDX].flagSelected)
		{
			for(int i = 1;i<this.catMeta.length;i++)
				if(catMeta[i].flagSelected)
					return false;
		}
		
		else
			return false;
		
		return true;
	}
	
	/**
	 * Returns the file picker's photo count captured at initialization, or 0 when photos are not
	 * selected.
	 */
	public int getNumPhotosInThisSend()
	{
		return (catMeta[PHOTOS_IDX].flagSelected) ? catMeta[PHOTOS_IDX].numPossibleMedia : 0;
	}
	
	public int getNumCallLogEntriesThisSend()
	{
		int i = 0;
		try
		{
			// Zero unless call logs are selected; any exception also leaves 0.
			if(catMeta[CALL_LOGS_IDX].flagSelected) i = catMeta[CALL_LOGS_IDX].numPossibleMedia;
		}
		catch(Exception e) {e.printStackTrace();}
		
		return i;
	}
	
	public int getNumTextMessageEntriesThisSend()
	{
		int i = 0;
		try
		{
			// Zero unless SMS is selected; any exception also leaves 0.
			if(catMeta[SMS_IDX].flagSelected) i = catMeta[SMS_IDX].numPossibleMedia;
		}
		catch(Exception e) {e.printStackTrace();}
		
		return i;
	}
	
	/**
	 * A CODE transfer reports the code method and anything else reports the device method. The OS
	 * is iOS only when the receiver is an iPhone, and both the general pairing and the duplicate
	 * pairing events are sent.
	 */
	private void reportAnalyticsWhenReceiverJustAcceptedOurPairingBundle(
			boolean isReceiverAnIPhone_)
	{
		try
		{
			//pairing method: device or code
			PAIRED_METHOD method = PAIRED_METHOD.DEVICE;
			
			if(TRANSFER_TYPE.CODE == mainActivity.currentTransferType)
				method = PAIRED_METHOD.CODE;
			
			PAIRED_OTHER_OS otheros = PAIRED_OTHER_OS.ANDROID;
			if(isReceiverAnIPhone_)
				otheros = PAIRED_OTHER_OS.iOS;
			
			//report for just paired and for paired dup state
			mainActivity.appTracker.reportPaired(PAIRED_ROLE.SENDER, 
					method,
					otheros);
			mainActivity.appTracker.reportPairedForPhoneDuplicate(method,
					otheros);
			
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Stores the bundle first so later steps can read it, clears the selection, reports analytics
	 * and then sets visibility. The screen switch is posted to the UI thread. The iPhone check
	 * dereferences the bundle, so callers must pass a non-null one.
	 */
	public void onPairingBundleAccepted(BundleMetaData pairingBundle_)
	{
		//remember the pairing bundle for this send
		currentPairingBundle = pairingBundle_;
		
		//reset UI
		resetForSend();
		
		//report stats
		if(null != pairingBundle_)
			reportAnalyticsWhenReceiverJustAcceptedOurPairingBundle(
				pairingBundle_.getIsRecvDeviceAnIphone());
		
		//hide items we cannot send to an iphone, show them again for any other receiver
		phoneLogsVisible = true;
		// Both flags go back to true first, so a previous iPhone pairing does not keep them hidden
		// for an Android receiver.
		smsVisible = true;
		if(currentPairingBundle.getIsRecvDeviceAnIphone())
		{
			disablePhoneLogs();
			disableSMS();
			
		}
		
		//change to wizard screen
		mainActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				mainActivity.viewManager.setScreen(
						ViewManager.SCREEN.WIZARD_CAT);
			}
		});
	}
	
	/**
	 * Returns an empty list for an unselected type; otherwise returns the view manager's paths and
	 * records their count in the given bundle.
	 */
	private ArrayList<String> getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE mediaType_,
			BundleNumEachMediaType bundleNumMediaEachType_)
	{
		// set the folder of the paths to send
		ArrayList<String> pathsMedia = new ArrayList<String>();
		
		if(getIsMediaTypeSelected(mediaType_))
		{
			pathsMedia = mainActivity.viewManager.
					getPathsForFileType(mediaType_);
			
			// The count is recorded only when a list came back.
			if (null != pathsMedia)
				bundleNumMediaEachType_.setNumMedia(
						mediaType_, pathsMedia.size());
		}
		
		return pathsMedia;
	}
	
	/**
	 * Paths are joined in catMeta index order, which the resume walk depends on. On a resume, the
	 * first startingAtFileNum paths are dropped. The full per-type counts are saved either way, so
	 * a later resume can map an offset to categories. The send goes to one Device built from the
	 * receiver's bundle and marked online.
	 */
	public void sendStuffToPairedDevice()
	{
		if(null != currentPairingBundle)
		{
			//how many of each file we are sending
			BundleNumEachMediaType bundleNumMediaEachType = new BundleNumEachMediaType();
			ArrayList<String> paths = new ArrayList<String>();
			// set the folder of the paths to send
			paths.addAll(getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE.CONTACTS, bundleNumMediaEachType));
			paths.addAll(getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE.PHOTOS, bundleNumMediaEachType));
			paths.addAll(getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE.VIDEOS, bundleNumMediaEachType));
			paths.addAll(getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE.APPS, bundleNumMediaEachType));
			paths.addAll(getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE.AUDIO, bundleNumMediaEachType));
			paths.addAll(getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE.FILES, bundleNumMediaEachType));
			paths.addAll(getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE.CALL_LOGS, bundleNumMediaEachType));
			paths.addAll(getPathsIfMediaSelected(MelraRioSDK.MEDIA_TYPE.SMS, bundleNumMediaEachType));
			
			//SPECIAL CASE. We are resuming a phone duplicate, so skip the files already sent
			if(mainActivity.getPhoneDuplicateResumeMode() && null != mainActivity.pairingBundleForOngoingDup)
			{
				ArrayList<String> pathsOfFilesNotYetSent = null;
				
				// Also stored on mainActivity, where getNumSentSoFarThisCategory and the pause
				// dialog read it.
				mainActivity.startIdxForDuplicate = mainActivity.utils.
							parseIntFromString(mainActivity.pairingBundleForOngoingDup.
									startingAtFileNum);
				
				//get rid of first N starting items
				if(mainActivity.startIdxForDuplicate > 0 && null != paths && paths.size() > 0)
				{
					// Drops paths already sent. With 500 paths and an offset of 320, paths 320 to
					// 499 remain. min keeps an offset past the end from throwing, and an offset of
					// 700 leaves an empty list.
					pathsOfFilesNotYetSent = new ArrayList<String>(paths.subList(Math.min(mainActivity.startIdxForDuplicate, paths.size()), paths.size()));
				}
				else
				{
					// An offset of 0 or an empty list sends everything as a fresh copy.
					pathsOfFilesNotYetSent = new ArrayList<String>(paths);
				}
				
				Log.d(TAG, "Sending files for resumed dup ::: " + mainActivity.startIdxForDuplicate + " to " + paths.size());
				
				mainActivity.viewManager.screenDevicePicker.setPathsOfFilesToSend(pathsOfFilesNotYetSent);
				
			}
			else
			{
				mainActivity.viewManager.screenDevicePicker.setPathsOfFilesToSend(paths);
			}
			
			//remember how many files of each type are in this send, in case it is paused
			mainActivity.appRMS.saveNumFilesCurrentPhoneDuplicate(bundleNumMediaEachType);
			
			// we exchange the device info without problems, we are online
			ArrayList<Device> devices = new ArrayList<Device>();
			Device dd = new Device(currentPairingBundle.recvDeviceID,
					currentPairingBundle.recvDeviceName,
					currentPairingBundle.recvPushEndpoint,
					currentPairingBundle.recvDeviceType);
			// Marked online because the pairing exchange just succeeded with this receiver.
			dd.online = true;
			devices.add(new Device(dd));
			
			// call send on the device picker
			mainActivity.viewManager.screenDevicePicker.sendToDevices(null,
					bundleNumMediaEachType, devices);
		}
	}
	
	public boolean getIsDoingPhoneDuplicateSend()
	{
		// True from onPairingBundleAccepted until endPairedSend or cancelWizardSend clears the
		// bundle.
		return null != currentPairingBundle;
	}
	
	//call this when the receiver ACKS that we are done with a category
	public void checkCurrentCategoryAsDone()
	{
		// Marks every selected category as sent, not just currentCategoryIdx.
		for(int i=0;i<catMeta.length;i++)
			if(catMeta[i].flagSelected)
				catMeta[i].flagSent = true;
	}
	
	//make UI selected/unselected, initialize/reset state, etc
	public void resetForSend()
	{
		//clear selected and sent flags
		for(int i=0;i<catMeta.length;i++) 
		{
			// Both flags are cleared before the UI runnable, because selectAllVisibleCategories
			// toggles and must start from all-unselected.
			catMeta[i].flagSelected = false;
			catMeta[i].flagSent = false;
		}
		
		// Redraws only if the wizard is already showing, then selects every visible category on
		// the UI thread.
		mainActivity.runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				//if we are in wizard mode, update our UI to show the correct checkmarks
				if(ViewManager.SCREEN.WIZARD_CAT == mainActivity.viewManager.
						getCurrentScreen())
				{
					for(int i = 0; i<catMeta.length;i++)
						updateCategoryUI(i);
				}
				
				//select everything
				selectAllVisibleCategories();
			}
    	});
	}
	
	//select every category that is visible
	private void selectAllVisibleCategories()
	{	
		try
		{
			// Each call toggles, so this selects only when all flags were cleared beforehand;
			// calling it twice would unselect everything.
			selectCategory(CONTACTS_IDX);
			selectCategory(PHOTOS_IDX);
			selectCategory(VIDEOS_IDX);
			selectCategory(APPS_IDX);
			selectCategory(AUDIO_IDX);
			selectCategory(FILES_IDX);
			
			// Hidden call logs and SMS stay unselected so they are not sent to a receiver that
			// can't take them.
			if(phoneLogsVisible)
				selectCategory(CALL_LOGS_IDX);
			
			if(smsVisible)
				selectCategory(SMS_IDX);
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	private void selectAllCategoriesWeWereSendingBeforePause()
	{
		try
		{
			// Per-type counts saved when the paused send started or when it was paused; any type
			// with a count above zero is toggled on.
			BundleNumEachMediaType bundleNumEachMediaType = mainActivity.appRMS.getNumFilesCurrentPhoneDuplicate();
			
			if(bundleNumEachMediaType.numContacts > 0)
				selectCategory(CONTACTS_IDX);
			
			if(bundleNumEachMediaType.numPhotos > 0)
				selectCategory(PHOTOS_IDX);
			
			if(bundleNumEachMediaType.numVideos > 0)
				selectCategory(VIDEOS_IDX);
			
			if(bundleNumEachMediaType.numApps > 0)
				selectCategory(APPS_IDX);
			
			if(bundleNumEachMediaType.numAudio > 0)
				selectCategory(AUDIO_IDX);
			
			if(bundleNumEachMediaType.numFiles > 0)
				selectCategory(FILES_IDX);
			
			// Visibility is checked too, so a hidden category is not reselected even if it had
			// entries.
			if(phoneLogsVisible && bundleNumEachMediaType.numCallLogs > 0)
				selectCategory(CALL_LOGS_IDX);
			
			if(smsVisible && bundleNumEachMediaType.numSMSLogs > 0)
				selectCategory(SMS_IDX);
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	//toggles the selection of a category
	private void selectCategory(int idx_)
	{
		try
		{
			// Toggles rather than sets, so a second call unselects.
			catMeta[idx_].flagSelected = !catMeta[idx_].flagSelected;
			
			// Rows are only drawn while the wizard screen is current; otherwise showScreen draws
			// them later.
			if(ViewManager.SCREEN.WIZARD_CAT ==  mainActivity.viewManager.getCurrentScreen())
				updateCategoryUI(idx_);
			
			currentCategoryIdx = idx_;
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	//media type of the most recently toggled category
	public MelraRioSDK.MEDIA_TYPE getMediaTypeForCurrentSend()
	{
		// After unselectAllCategories the index is -1, which falls to the CONTACTS default.
		return getMediaTypeFromIdx(currentCategoryIdx);
	}
	
	//helper function for getting media type from a category index
	private MelraRioSDK.MEDIA_TYPE getMediaTypeFromIdx(int i_)
	{
		// CONTACTS is returned for any index outside 0 to 7.
		MelraRioSDK.MEDIA_TYPE mediaType = MelraRioSDK.MEDIA_TYPE.CONTACTS;
		
		switch(i_)
		{
			case CONTACTS_IDX: mediaType = MEDIA_TYPE.CONTACTS; break;
			case PHOTOS_IDX: mediaType = MelraRioSDK.MEDIA_TYPE.PHOTOS; break;
			case VIDEOS_IDX: mediaType = MelraRioSDK.MEDIA_TYPE.VIDEOS; break;
			case APPS_IDX: mediaType = MelraRioSDK.MEDIA_TYPE.APPS; break;
			case AUDIO_IDX: mediaType = MelraRioSDK.MEDIA_TYPE.AUDIO; break;
			case FILES_IDX: mediaType = MelraRioSDK.MEDIA_TYPE.FILES;  break;
			case CALL_LOGS_IDX: mediaType = MelraRioSDK.MEDIA_TYPE.CALL_LOGS;  break;
			case SMS_IDX: mediaType = MelraRioSDK.MEDIA_TYPE.SMS;  break;
		}
		
		return mediaType;
	}
	
	public void unselectAllCategories()
	{
		try
		{
			// Only flags change; rows are not redrawn here.
			for(int i=0;i<catMeta.length;i++)
				catMeta[i].flagSelected = false;
			
			currentCategoryIdx = -1;
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
	
	//walk along our categories after the current one and find the next one
	//not yet sent and visible, or return -1, which means nothing left
	private int getNextAvailableCategory()
	{
		// Starting from the current index means an unchanged result signals that nothing was
		// found. With the current index at 6 and SMS hidden, the scan finds nothing and returns
		// -1.
		int nextAvailableIdx = currentCategoryIdx;
		
		for(int i=currentCategoryIdx+1;i<catMeta.length;i++)
		{
			// Only categories that are neither sent nor hidden qualify; selection is not checked.
			if(!catMeta[i].flagSent && catMeta[i].visible)
			{
				nextAvailableIdx = i;
				break;
			}
		}
		
		//nothing found
		if(this.currentCategoryIdx == nextAvailableIdx)
			nextAvailableIdx = -1;
		
		return nextAvailableIdx;
	}
	
	/**
	 * Reports how many categories were flagged sent and the receiver's OS, then returns to the
	 * file picker, marks the SDK's pairing bundle finished and drops the local bundle. The cleanup
	 * sits outside the try, so a failure while reporting still ends the send.
	 */
	public void endPairedSend()
	{
		try
		{
			if(null != currentPairingBundle)
			{
				PAIRED_OTHER_OS otherOS = PAIRED_OTHER_OS.ANDROID;
				
				if(currentPairingBundle.recvDeviceType.equals("iphone")
					|| currentPairingBundle.recvDeviceType.equals("iphone"))
				{
					otherOS = PAIRED_OTHER_OS.iOS;
				}
				
				// Counts categories, not files, flagged sent.
				int n = 0;
				for(int i=0;i<catMeta.length;i++)
				{
					if(catMeta[i].flagSent)
						n++;
				}
				
				mainActivity.appTracker.reportPhoneDupDone(n, otherOS);
			}
		}
		
		catch(Exception e) {e.printStackTrace();}
		
		
		mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
		
		mainActivity.melraRioSDK.markPairingBundleDuplicateFinished();
		// Clearing the bundle makes getIsDoingPhoneDuplicateSend false from here on.
		currentPairingBundle = null;
		
		mainActivity.viewManager.screenFilePicker.unselectAll();
	}
	
	public void cancelWizardSend()
	{
		// The three flags are passed straight through to the activity's cancel routine.
		mainActivity.cancelTransfer(true, true, false);
		
		currentPairingBundle = null;
		// Clears flags and resets currentCategoryIdx to -1; rows are not redrawn.
		unselectAllCategories();
	}
	
	/**
	 * Offers to pause the duplicate; NO just dismisses.
	 */
	private void askUserToConfirmPause()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
	    
	    alert.setMessage(mainActivity.getFSString(R.string.PAUSE_TRANSFER));
	
	    alert.setPositiveButton(mainActivity.getFSString(R.string.PAUSE), new DialogInterface.OnClickListener() 
	    {
	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	{
	    		try
				{	
	    			//save how many files of each type are selected so a resume knows them
	    			if(mainActivity.startIdxForDuplicate == 0)
	    			{
	    				// The path lookups run on a background thread; any failure there is
	    				// printed and nothing is saved.
	    				AsyncTask.execute(new Runnable() 
		        		{
		    			    @Override
		    			    public void run() 
		    			    {
		    			    	try
		    					{
		    			    		BundleNumEachMediaType bundleNumEachMediaType = new BundleNumEachMediaType();
		    						// set the folder of the paths to send
		    						for(MEDIA_TYPE mediaType : MEDIA_TYPE.values())
		    						{
		    							getPathsIfMediaSelected(mediaType, bundleNumEachMediaType);
		    						}
		    						mainActivity.appRMS.saveNumFilesCurrentPhoneDuplicate(bundleNumEachMediaType);
		    					}
		    					
		    					catch(Exception e) {e.printStackTrace();}
		    			    	
		    			    }
		        		});
	    			}
						
					
					// Runs at once, without waiting for the background save to finish.
					mainActivity.pausePhoneDuplicate();
				}
				
				catch(Exception e) {e.printStackTrace();}
	    	}
	    });
	
	   alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() 
	   {
	       public void onClick(DialogInterface dialog, int whichButton) 
	       {
	           
	       }
	   });
		
		alert.show();
	}
	
	/**
	 * STOP cancels the transfer and clears the paired state through cancelWizardSend; STAY just
	 * dismisses.
	 */
	private void askUserToStopPhoneDuplicateSend()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
	    
	    alert.setTitle(mainActivity.getFSString(R.string.STOP_THE_PHONE_DUPLICATE_TITLE));
	    alert.setMessage(mainActivity.getFSString(R.string.ARE_YOU_SURE));
	
	    alert.setPositiveButton(mainActivity.getFSString(R.string.STOP), new DialogInterface.OnClickListener() 
	    {
	    	public void onClick(DialogInterface dialog, int whichButton) 
	    	{
	    		try
				{	
					cancelWizardSend();
				}
				
				catch(Exception e) {e.printStackTrace();}
	    	}
	    });
	
	    alert.setNegativeButton(mainActivity.getFSString(R.string.STAY), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int whichButton) 
	        {
	            
	        }
	    });
		
		alert.show();
	}
	
	private void disablePhoneLogs()
	{
		// The screen flag survives resetAllData, while the per-category flag is reset by
		// initialize and re-applied by showScreen; getNextAvailableCategory reads the per-category
		// one.
		phoneLogsVisible = false;
		catMeta[CALL_LOGS_IDX].visible = false;
	}
	
	
	private void disableSMS()
	{
		// Same pairing of screen-level and per-category flags as for call logs.
		smsVisible = false;
		catMeta[SMS_IDX].visible = false;
	}
	
	private int getNumVisibleCategories()
	{
		// Eight minus each hidden category, so an iPhone receiver gives 6.
		int num = NUM_CATEGORIES;
		
		if(!this.phoneLogsVisible)
			num--;
		
		if(!this.smsVisible)
			num--;
		
		return num;
	}
	
	//check if the receiver supports a feature
	public boolean getDoesRecvSupportDupPause()
	{
		boolean z = false;
		
		try
		{
			//old receivers won't have a flag and we assume no
			if(null != this.currentPairingBundle
				&& this.currentPairingBundle.recvSupportsDupPause.trim().equals("1"))
			{
				z = true;
			}
		}
		
		catch(Exception e) {e.printStackTrace();}
		
		return z;
	}
	
	//uses numFilesCounter as the number of files still to account for; categories
	//fully covered by it are sent, the first one it runs out in is currently sending
	private DUP_CAT_STATE getStateForMediaType(MEDIA_TYPE mediaType_, 
			BundleNumEachMediaType bundleNumEachMediaType_)
	{
		DUP_CAT_STATE state;
		
		// Hidden categories return before counting, so they never use up part of the offset.
		if(MEDIA_TYPE.CALL_LOGS == mediaType_ && !this.phoneLogsVisible)
			return DUP_CAT_STATE.INVISIBLE;
		
		if(MEDIA_TYPE.SMS == mediaType_ && !this.smsVisible)
			return DUP_CAT_STATE.INVISIBLE;
		
		// With saved counts contacts 100, photos 300, videos 50 and offset 250, contacts is SENT
		// with 150 left, photos is CURRENTLY_SENDING and videos is NOT_SENT_YET. A type with no
		// files is NOT_GOING_TO_SEND wherever it falls.
		long num = bundleNumEachMediaType_.getNumMedia(mediaType_);
		
		if(0 == num)
			state = DUP_CAT_STATE.NOT_GOING_TO_SEND;
		
		else if(num <= numFilesCounter)
		{
			// The covered files are removed so the next category is measured against what remains.
			// An offset exactly at a boundary leaves 0, which makes the next non-empty category
			// the one in progress.
			numFilesCounter -= num;
			state = DUP_CAT_STATE.SENT;
		}
		
		else if(numFilesCounter >= 0)
		{
			//we are sending this category
			numFilesCounter = -1;
			state = DUP_CAT_STATE.CURRENTLY_SENDING;
		}
		
		else
		{
			state = DUP_CAT_STATE.NOT_SENT_YET;
		}
		
		return state;
	}
	
	/**
	 * Seeds numFilesCounter with the saved offset and assigns each category a resume state in
	 * index order. That order must match the order paths were joined when the send began. A
	 * failure, such as a missing ongoing-duplicate bundle, is printed and leaves earlier states in
	 * place.
	 */
	private void setCategoryStateForResumingAPausedDuplicate()
	{
		try
		{
			//how far we got before the pause, as we process each media
			//type we keep subtracting how many were sent
			int startingAtFileNum = mainActivity.utils.parseIntFromString(
					this.mainActivity.pairingBundleForOngoingDup.startingAtFileNum);
			
			//how many files of each type were in the paused send
			BundleNumEachMediaType bundleNumEachMediaType = 
					mainActivity.appRMS.getNumFilesCurrentPhoneDuplicate();
			
			// Shared counter that getStateForMediaType decrements as it walks the categories.
			numFilesCounter = startingAtFileNum;
			
			for(int i=0; i<NUM_CATEGORIES;i++)
			{
				catMeta[i].stateAfterPhoneDuplicateResume = 
						getStateForMediaType(getMediaTypeFromIdx(i), 
								bundleNumEachMediaType);
			}
		}
		
		catch(Exception e) {e.printStackTrace();}
	}
};
