/*
 * Turns app events such as transfers, ads, prompts, phone duplication and buy pages into Google
 * Analytics hits, plus one AppsFlyer in-app event. Each public report method maps its enum or
 * boolean arguments to fixed category, action and label strings. It then passes them either to a
 * private reportAnalytic overload, which sends an event hit, or to reportCustomDimension, which
 * sends a screen-view hit carrying one numbered custom dimension. All hits go through a single
 * lazily created, cached tracker. The flag set by setOKToReportSendAllFilesFlag is shared state:
 * it gates the send-all-content reports and decides the dimension 14 value attached to every
 * reportAnalytic event.
 */
package com.melrario.android;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.melrario.lightning.MelraRioSDK;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance keeps its own tracker cache and send-all flag, since none of this state is static;
 * the Context is used only to reach the GoogleAnalytics singleton and for the AppsFlyer call.
 */
public class AppTracker 
{
	public enum TrackerName {
		APP_TRACKER
	}
	/**
	 * MIXED gets its own label only in reportTransfer; reportRealtimeMethod has no case for it and
	 * sends an empty label, and getDeviceTypeFromDeviceString never returns it.
	 */
	public enum DEVICE_TYPE {
		IOS,
		ANDROID,
		COMPUTER,
		MIXED
	}	
	/**
	 * getTransferTechnologyUsed derives this from whether a transfer began and ended over WebRTC;
	 * getXferTechString turns it into the lower-case action string.
	 */
	public enum TRANSFER_TECHNOLOGY {
		WEBRTC,
		CLOUD_FROM_START,
		CLOUD_FALLBACK
	}
	/**
	 * Produced by getTransferType; reportSendTransferType, reportReceiveTransferType and
	 * reportTransfer each map it to the same three action strings.
	 */
	public enum TRANSFER_TYPE {
		CODE,
		DEVICE_REALTIME,
		DEVICE_NON_REALTIME
	}
	public enum AD_TYPE {
		ADMOB_BANNER_APPS,
		ADMOB_BANNER_FILES,
		ADMOB_INTERSTITIAL_AFTERSEND,
		ADMOB_VIDEO_TAB_ADBLOCK,
		ADMOB_REWARDEDVIDEO_CONTACTSTAB,
		ADMOB_INTERSTITIAL_AFTERRECV,
		ADMOB_CONTACT_TAB_ADBLOCK
	}
	/**
	 * FAIL is the only action whose label includes the error code, and the only one affected by
	 * the showFail_ flag in reportAdvertisement.
	 */
	public enum AD_ACTION {
		IMPRESSION,
		CLICK,
		CLOSE,
		FAIL,
		LOAD_SUCCESS,
		REWARDED,
		KILLED_EARLY
	}
	public enum RECEIVE_BUNDLE_RESPONSE {
		YES,
		NO,
		LATER
	}
	public enum PAIRED_ROLE {
		SENDER,
		RECEIVER
	}
	public enum PAIRED_METHOD {
		CODE,
		DEVICE
	}	
	/**
	 * Constant names are sent verbatim through name() in reportPairedForPhoneDuplicate, so
	 * renaming iOS or ANDROID changes the reported label.
	 */
	public enum PAIRED_OTHER_OS {
		iOS,
		ANDROID
	}	
	public enum IND_PAIRED_OTHER_OS {ios, android};
	/**
	 * The GA buy-page reports send name() directly, so CONTACTTAB is reported as the action
	 * "CONTACTTAB".
	 */
	public enum BUY_PAGE_SOURCE {DUPLICATE, MENU, CONTACTTAB, VIDEOTAB};
	public enum PHONE_DUPLICATE_ACTION {GET_STARTED, OLD_PHONE, NEW_PHONE, SELECTED_CONTENT, REPLICATING_AS_SENDER};
	public enum OLD_NEW_ACTION {OLD, NEW};
	public enum START_PAGE_ACTION {DUPLICATE, TRANSFER, COMPUTER, DATA, DELETE};
	
	private Context myContext;
	private static final String TAG = "AppTracker";
    /**
     * Property id handed to GoogleAnalytics.newTracker when the single tracker is first created.
     */
    private static final String PROPERTY_ID = "UA-00000000-0";
    /**
     * Starts true; once either phone-duplicate report clears it, the send-all-content reports stay
     * suppressed until setOKToReportSendAllFilesFlag(true) is called.
     */
    private boolean okToSendAllFilesAnalytic = true;
    /**
     * Attached as custom dimension 14 to every reportAnalytic event and kept as the inverse of
     * okToSendAllFilesAnalytic: "no" while the flag is true, "yes" once it is false.
     */
    private String customDim14Value = "no";
	/**
	 * Cache of created trackers keyed by name; every getTracker call in this class asks for
	 * APP_TRACKER, so it holds at most one entry.
	 */
	HashMap<TrackerName, Tracker> mTrackers = 
			new HashMap<TrackerName, Tracker>();
	/**
	 * Creates the tracker on first use and returns the cached one afterwards. The method is
	 * synchronized so two threads reporting at once cannot both create and store a tracker.
	 * Creation also sets the Analytics logger to VERBOSE and turns on advertising id collection.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) 
	{
		if  (!mTrackers.containsKey(trackerId)) 
		{
		      GoogleAnalytics analytics = GoogleAnalytics.getInstance(myContext);
		      analytics.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
		      Tracker tracker = analytics.newTracker(PROPERTY_ID);
		      tracker.enableAdvertisingIdCollection(true);
		      mTrackers.put(trackerId, tracker);
		    }
		    return mTrackers.get(trackerId);
	}
		
	/**
	 * Index shared by all four reportAnalytic overloads for customDim14Value;
	 * reportPhoneDuplicateDimension writes the same index with a literal 14 through a screen-view
	 * hit.
	 */
	private static final int CUSTOM_DIM_14 = 14; 
	/**
	 * The context is only stored here; no tracker exists until the first report.
	 */
	public AppTracker(Context c_ )
	{
		myContext = c_;		
	}	 
	//
	// ---------- App Open ---------------------------------
	//
	public void reportAppOpen()
	{
		try {
			Log.d(TAG, "^^^^^ reportAppOpen:" );
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			// Built directly rather than through reportAnalytic, so this event carries no
			// dimension 14 value.
			t.send(new HitBuilders.EventBuilder()
				.setCategory("app_open")
				.setAction("open")
				.build());
		} catch (Exception e) { } 
	}
	//
	// ---------- Send Stats ---------------------------------
	//
	public void reportSendFileCount(int nPhoto_, int nVid_, int nApp_
			, int nAud_, int nFile_, int nContact_, int nCallLog_, int nSMS_)
	{
		try {
			Log.d(TAG, "^^^^^ reportSendFileCount: nPhoto, nVid, nApp, nAud, nFile, nCall, nSMS: " + 
					"" + nPhoto_ + ", " + nVid_ + ", " + nApp_ + ", " + nAud_ + ", " + nFile_ 
					+ ", " + nCallLog_ + ", " + nSMS_);
			// Only positive counts produce a hit, each as its own send_file_count event with the
			// count as value. For example, photo 3 and app 2 with every other count zero sends
			// exactly two events.
			if (nPhoto_ > 0) reportAnalytic("send_file_count", "photo", nPhoto_);
			if (nVid_ > 0) reportAnalytic("send_file_count", "video", nVid_);
			if (nApp_ > 0) reportAnalytic("send_file_count", "app", nApp_);
			if (nAud_ > 0) reportAnalytic("send_file_count", "audio", nAud_);
			if (nFile_ > 0) reportAnalytic("send_file_count", "file", nFile_);
			if (nContact_ > 0) reportAnalytic("send_file_count", "contact", nContact_);
			if (nCallLog_ > 0) reportAnalytic("send_file_count", "callLogEntries", nCallLog_);
			if (nSMS_ > 0) reportAnalytic("send_file_count", "smsEntries", nSMS_);
		} catch (Exception e) { }
	}
	public void reportSendFilesize(long sizeKB_)
	{
		try {
			reportAnalytic("send_filesize_kb", "filesize", sizeKB_);
		} catch (Exception e) { e.printStackTrace(); }
	}
	public void reportSendTransferType(TRANSFER_TYPE transferType_, long numTransferred_)
	{
		try {
			// The initial "code" survives only if no case matches; a null transferType_ throws in
			// the switch and is caught below, so nothing is sent.
			String transferTypeStr = "code";				
			switch (transferType_) {
				case CODE: transferTypeStr = "code"; break;
				case DEVICE_REALTIME: transferTypeStr = "device_realtime"; break;
				case DEVICE_NON_REALTIME: transferTypeStr = "device_nonrealtime"; break;
			}
			reportAnalytic("send_transfer_type", transferTypeStr, numTransferred_);
		} catch (Exception e) { e.printStackTrace(); }
	}
	//
	// ---------- Receive Stats ---------------------------------
	//
	public void reportReceiveFileCount(int nPhoto_, int nVid_, int nApp_
			, int nAud_, int nFile_, int nContact_, int nCallLog_, int nSMS_)
	{
		try {
			Log.d(TAG, "^^^^^ reportReceiveFileCount: " + "" + nPhoto_ + "," + nVid_ + ", " +
					nApp_ + ", " + nAud_ + ", " + nFile_ 
					+ ", " + nCallLog_);
			if (nPhoto_ > 0) reportAnalytic("receive_file_count", "photo", nPhoto_);
			if (nVid_ > 0) reportAnalytic("receive_file_count", "video", nVid_);
			if (nApp_ > 0) reportAnalytic("receive_file_count", "app", nApp_);
			if (nAud_ > 0) reportAnalytic("receive_file_count", "audio", nAud_);
			if (nFile_ > 0) reportAnalytic("receive_file_count", "file", nFile_);
			if (nContact_ > 0) reportAnalytic("receive_file_count", "contact", nContact_);
			if (nCallLog_ > 0) reportAnalytic("receive_file_count", "callLogEntries", nCallLog_);
			if (nSMS_ > 0) reportAnalytic("receive_file_count", "smsEntries", nSMS_);
		} catch (Exception e) { e.printStackTrace(); }
	}
	void reportReceiveFilesizeKB(long sizeKB_)
	{
		try {
			reportAnalytic("receive_filesize_kb", "filesize", sizeKB_);
		} catch (Exception e) { e.printStackTrace(); }
	}
	void reportReceiveTransferType(TRANSFER_TYPE transferType_, int numTransferred_)
	{
		try {
			// Unlike the shared helpers, this builds and sends the event itself, without dimension
			// 14, and logs each step around the send.
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			String transferTypeStr = "code";				
			switch (transferType_) {
				case CODE: transferTypeStr = "code"; break;
				case DEVICE_REALTIME: transferTypeStr = "device_realtime"; break;
				case DEVICE_NON_REALTIME: transferTypeStr = "device_nonrealtime"; break;
			}
			Log.d(TAG, "^^^^^ reportReceiveTransferType: transferType, numTransferred: " + 
					transferTypeStr + ", " + numTransferred_);
			if (null == t) Log.d(TAG, "^^^^^ t is null"); else Log.d(TAG, "^^^^^ t is NOT null");
			Map<String, String> m = 
					new HitBuilders.EventBuilder()
							.setCategory("receive_transfer_type")
							.setAction(transferTypeStr)
							.setValue(numTransferred_)
							.build();
			Log.d(TAG, "just built map");
			t.send(m);
			Log.d(TAG, "just sent map");
		} catch (Exception e) { e.printStackTrace(); }
	}
	void reportNumFriendlyDevices(int numFriendDevices_, int numNearbyDevices_)
	{
		try {
			Log.d(TAG, "^^^^^ reportNumFriendlyDevices: friend, nearby: " + numFriendDevices_ + ", " +
					numNearbyDevices_);
			// Sends two separate screen-view hits, on dimensions 1 and 2, with the counts as
			// decimal strings such as "4".
			reportCustomDimension("num_friendly_devices", 1, "" + numFriendDevices_);
			reportCustomDimension("num_nearby_no_friend_devices", 2, "" + numNearbyDevices_);
		} catch (Exception e) { e.printStackTrace(); } 
	}
	//
	// ---------- Send / Receieve helpers ---------------------------------
	//
	private void reportAnalytic(String cat_, String action_)
	{
		// Category and action only. All four overloads log, fetch the shared tracker and add
		// customDim14Value as dimension 14, so the current send-all flag state rides on every
		// event sent through them.
		try {
			Log.d(TAG, "^^^^^ reportAnalytic: C:" + cat_ + ", A:" + action_);
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory(cat_)
					.setAction(action_)
					.setCustomDimension(CUSTOM_DIM_14, customDim14Value)
					.build());
		} catch (Exception e) { e.printStackTrace(); } 
	}
	/**
	 * Adds a label; used for yes/no prompt answers, ad outcomes and other string-labelled events.
	 */
	private void reportAnalytic(String cat_, String action_, String label_)
	{
		try {
			Log.d(TAG, "^^^^^ reportAnalytic: C:" + cat_ + ", A:" + action_ + ", L:" + label_);
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
							.setCategory(cat_)
							.setAction(action_)
							.setLabel(label_)
							.setCustomDimension(CUSTOM_DIM_14, customDim14Value)
							.build());
		} catch (Exception e) { e.printStackTrace(); } 
	}
	/**
	 * Adds a numeric value; callers passing an int with no label widen it to long and land on this
	 * overload.
	 */
	private void reportAnalytic(String cat_, String action_, long value_) 
	{
		try {
			Log.d(TAG, "^^^^^ reportAnalytic: C:" + cat_ + ", A:" + action_ + ", V:" + value_);
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory(cat_)
					.setAction(action_)
					.setValue(value_)
					.setCustomDimension(CUSTOM_DIM_14, customDim14Value)
					.build());
		} catch (Exception e) { e.printStackTrace(); } 	
	}
	/**
	 * Adds both label and value; used for transfer counts, accept-file answers and duplicate-size
	 * reports.
	 */
	private void reportAnalytic(String cat_, String action_, String label_, long value_)
	{
		try {
			Log.d(TAG, "^^^^^ reportAnalytic: C:" + cat_ + ", A:" + action_ + ", L:" + label_ + ", V:" + value_);
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder()
					.setCategory(cat_)
					.setAction(action_)
					.setLabel(label_)
					.setValue(value_)
					.setCustomDimension(CUSTOM_DIM_14, customDim14Value)
					.build());
		} catch (Exception e) { e.printStackTrace(); } 
	}
	//
	// ---------- Realtime Stats ---------------------------------
	//

	private String getXferTechString(TRANSFER_TECHNOLOGY xferTech_)
	{
		// Returns the empty string if no case matches; a null argument throws NullPointerException
		// from the switch.
		String tech = "";
		switch(xferTech_) {
			case WEBRTC: tech = "webrtc"; break;
			case CLOUD_FROM_START: tech = "cloud_from_start"; break;
			case CLOUD_FALLBACK: tech = "cloud_fallback"; break;				
		}
		return tech;
	}
	//
	// ---------- Realtime Method ---------------------------------
	//
	public void reportRealtimeMethod(boolean isSender_, TRANSFER_TECHNOLOGY xferTech_, 
			DEVICE_TYPE otherDevice_, long numFilesTransfered_)
	{
		try {
			// The category depends on direction: send_realtime_method for the sender,
			// receive_realtime_method otherwise.
			String cat = "receive_realtime_method";
			if (isSender_) cat = "send_realtime_method";

			String action = getXferTechString(xferTech_);
			
			String label = "";
			// This switch has no MIXED case, so a mixed peer is sent with an empty label.
			switch (otherDevice_) {
				case IOS: label = "ios"; break;
				case ANDROID: label = "android"; break;
				case COMPUTER: label = "computer"; break;				
			}
			reportAnalytic(cat, action, label, numFilesTransfered_);
			
		} catch (Exception e) { e.printStackTrace(); } 
	}
	//
	// ---------- Transfer Type ---------------------------------
	//
	public void reportTransfer(boolean isSender_, TRANSFER_TYPE xferType_, DEVICE_TYPE otherDevice_, long numFilesTransfered_)
	{
		try {
			// Uses the same direction split as reportRealtimeMethod, but this switch also labels
			// MIXED peers as "mixed".
			String cat = "receive_transfer_type_num_files";
			if (isSender_) cat = "send_transfer_type_num_files";
		
			String action = "";
			switch (xferType_) {
	        	case CODE: action = "code"; break;
	        	case DEVICE_REALTIME: action = "device_realtime"; break;
	        	case DEVICE_NON_REALTIME: action = "device_nonrealtime"; break;
	        }
			
			String label = "";
			switch (otherDevice_) {
				case IOS: label = "ios"; break;
				case ANDROID: label = "android"; break;
				case COMPUTER: label = "computer"; break;
				case MIXED: label = "mixed"; break;
			}
			
			reportAnalytic(cat, action, label, numFilesTransfered_);

		} catch (Exception e) { e.printStackTrace(); } 
	}
	//
	// ---------- Advertising Builders ---------------------------------
	//
	public void reportAdvertisement(AD_TYPE adType_, AD_ACTION adAction_,
			int errorCode_, boolean showFail_)
	{
		try {
			String action = "";				
			// Action names mostly follow the enum one-to-one, though the two ADBLOCK types are
			// sent as ..._tab_block.
			switch (adType_) {
				case ADMOB_BANNER_APPS: action = "admob_banner_apps"; break;				
				case ADMOB_BANNER_FILES: action = "admob_banner_files"; break;				
				case ADMOB_INTERSTITIAL_AFTERSEND: action = "admob_interstitial_aftersend"; break;				
				case ADMOB_VIDEO_TAB_ADBLOCK: action = "admob_video_tab_block"; break;
				case ADMOB_REWARDEDVIDEO_CONTACTSTAB: action = "admob_rewardedvideo_contactstab"; break;	
				case ADMOB_INTERSTITIAL_AFTERRECV: action = "admob_interstitial_afterrecv"; break;
				case ADMOB_CONTACT_TAB_ADBLOCK: action = "admob_contact_tab_block"; break;				
			}
			String label = "";
			switch (adAction_) {
				case IMPRESSION: label = "impression"; break;
				case CLICK: label = "click"; break;
				case CLOSE: label = "close"; break;
				// An errorCode_ of 3 gives "loadFail3", or "showFail3" when showFail_ is true;
				// errorCode_ and showFail_ are ignored for every other action.
				case FAIL: 
					label = "loadFail" + errorCode_;
					if (showFail_) label = "showFail" + errorCode_;
					break;
				case LOAD_SUCCESS: label = "loadSuccess"; break;
				case REWARDED: label = "rewarded"; break;
				case KILLED_EARLY: label = "killedEarly"; break;	
			}
			reportAnalytic("advertisement", action, label);
		} catch (Exception e) { e.printStackTrace(); } 
	}
	//
	// ---------- Rate/Feedback Builders ---------------------------------
	//

	public void reportPromptUseful(boolean yes_)
	{
		try {
			// All three prompt reports share the category prompt_rating and differ only in action,
			// with the answer as a yes/no label.
			String label = "no";
			if (yes_) label = "yes";
			reportAnalytic("prompt_rating", "useful", label);
		} catch (Exception e) { e.printStackTrace(); } 
	}
	public void reportPromptRating(boolean yes_)
	{
		try {
			String label = "no";
			if (yes_) label = "yes";
			reportAnalytic("prompt_rating", "rate_us", label);
		} catch (Exception e) { e.printStackTrace(); } 
	}
	public void reportPromptFeedback(boolean yes_)
	{
		try {
			String label = "no";
			if (yes_) label = "yes";
			reportAnalytic("prompt_rating", "feedback", label);
		} catch (Exception e) { e.printStackTrace(); } 
	}
	//
	// ---------- Accept Files Prompt builders ---------------------------------
	//
	public void reportReceiveBundleResponse(RECEIVE_BUNDLE_RESPONSE response_, boolean isRealtime_, int numFiles_)
	{
		try {
			// numFiles_ widens to long, so this goes through the label-and-value overload.
			String action = "nonrealtime";
			if (isRealtime_) action = "realtime";
			String label = "";
			switch (response_) {
				case YES: label = "yes"; break;
				case NO: label = "no"; break;
				case LATER: label = "later"; break;		
			}
			reportAnalytic("accept_files", action, label, numFiles_);
		} catch (Exception e) { e.printStackTrace(); } 
	}	
	//
	// ---------- AppsFlyer Attribution builders ---------------------------------
	//
	void reportAppsFlyerAttribution(Map<String, String> conversionData_)
	{
		try {
			String value = "";
			Log.d(TAG, "__________________");
	         // The first pass only logs every key and value, whatever they are.
	         for (String attrName : conversionData_.keySet()) {
				Log.d(TAG, "attribute: " + attrName + " = " + conversionData_.get(attrName));
			}
	         Log.d(TAG, "__________________");
	         // The second pass builds the dimension value. A case-insensitive af_status key whose
	         // value is exactly "Organic" replaces everything with "organic" and stops the loop;
	         // any other af_status value is ignored. Keys accepted by isInSet append their value,
	         // joined with "-", skipping null values and the literal text "null". The map's
	         // iteration order decides the join order, so media_source=a and campaign=b give "a-b"
	         // or "b-a".
	         for (String attrName : conversionData_.keySet()) {
	        	 if (attrName.equalsIgnoreCase("af_status")) {
	        		 String data = conversionData_.get(attrName);
	        		 if (null != data && data.equals("Organic")) {
	        			 value = "organic";
	        			 break;
	        		 }
	        	 } else if (isInSet(attrName)) {
	        		 if (null != conversionData_.get(attrName) && !conversionData_.get(attrName).equalsIgnoreCase("null")) {
	        			 if (0 == value.length()) {
	        				 value = conversionData_.get(attrName);
	        			 } else {
	        				 value = value + "-" + conversionData_.get(attrName);
	        			 }
	        		 }
	        	 }
    		}
	        // Sent as dimension 3 even when nothing matched, in which case the value is the empty
	        // string; a null map throws before this point and nothing is sent.
	        reportCustomDimension("attribution", 3, value);
		} catch (Exception e) { e.printStackTrace(); } 
	}	
	/**
	 * Case-insensitive membership test against the ten attribution keys; a null name returns
	 * false. The array is rebuilt on every call.
	 */
	private boolean isInSet(String name_)
	{
		boolean result = false;
		if (null != name_) {
			String[] myAffSet = {"media_source", "campaign", "agency",
					"adgroup", "adset", "af_sub1",
					"af_sub2", "af_sub3", "af_sub4", "af_sub5"}; 
			for (int i=0; i<myAffSet.length; i++) {
				if (name_.equalsIgnoreCase(myAffSet[i])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	public void reportAppsFlyerEvent(int numFiles_)
	{ 
		Log.d(TAG, "^^^^^ reportAppsFlyerEvent: numFiles: " + numFiles_);
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// The file count is boxed as an Integer under af_revenue and sent as the NUM_FILES in-app
		// event through the AppsFlyer singleton.
		eventValue.put("af_revenue", numFiles_);
		AppsFlyerLib.getInstance().trackEvent(myContext, "NUM_FILES", eventValue);
	} 
	//
	// ---------- Compression Dimensions Builder ---------------------------------
	//
	public void reportCompressionState(boolean on_)
	{
		try {
			String yesno = "no";
			if (on_) yesno = "yes";
			// Sent on dimension 4 as "yes" or "no".
			reportCustomDimension("is_compress_setting_on", 4, yesno);
		} catch (Exception e) { e.printStackTrace(); } 
	}
	//
	// ---------- Friends Builders ---------------------------------
	//
	public void reportInviteFriends()
	{
		try {
			// The invite_friends category covers four events: send_invite and accept_invite carry
			// nothing else, send_files adds the fixed label android and a count, and receive_files
			// carries only a count.
			reportAnalytic("invite_friends", "send_invite");
		} catch (Exception e) { e.printStackTrace(); } 
	}
	public void reportAddFriend(int numFiles_)
	{
		try {
			reportAnalytic("invite_friends", "send_files", "android", numFiles_);
		} catch (Exception e) { e.printStackTrace(); } 
	}
	public void reportAddFriendFromInvite()
	{
		try {
			reportAnalytic("invite_friends", "accept_invite");
		} catch (Exception e) { e.printStackTrace(); } 
	}
	public void reportInviteReceive(int numFiles_)
	{
		try {
			reportAnalytic("invite_friends", "receive_files", numFiles_);
		} catch (Exception e) { e.printStackTrace(); } 		
	}
	public void reportInvitePrompt(boolean answeredYes_)
	{
		try {
			String actionStr = "no";
			if (answeredYes_) actionStr = "yes";
			// Here the answer is the action itself, not a label.
			reportAnalytic("prompt_invite", actionStr);
		} catch (Exception e) { e.printStackTrace(); } 				
	}
	//
	// ---------- Custom Dimensions and Metrics
	//
	private void reportCustomDimension(String name_, int dimNum_, String val_)
	{
		// Sets the shared tracker's screen name, then sends a screen-view hit with one custom
		// dimension. The screen name stays set on the tracker, so later hits from any report
		// method carry the last name set here. The dimension indices used across the class are 1
		// to 14 and 16.
		try {
			Log.d(TAG, "^^^^^ reportCustomDimension: name: " + name_ + ", dim: " + dimNum_ 
					+ ", val: " + val_);
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			t.setScreenName(name_);
			t.send(new HitBuilders.ScreenViewBuilder()
		        .setCustomDimension(dimNum_,val_)
		        .build());
		} catch (Exception e) { e.printStackTrace(); } 
	}
	public void reportIsFirstTransferDimension(boolean flag_)
	{
		// These dimension reports have no try block of their own; reportCustomDimension catches
		// its own failures.
		String yesNo = "no";
		if (flag_) yesNo = "yes";
		reportCustomDimension("is_first_transfer", 5, yesNo);
	}
	public void reportSelectedSomethingDimension()
	{
		// Dimensions 6 to 10 only ever send "yes".
		reportCustomDimension("selected_something", 6, "yes");
	}
	public void reportUserClickedNextDimension()
	{
		reportCustomDimension("tapped_next", 7, "yes");
	}
	public void reportSentToDeviceDimension()
	{
		reportCustomDimension("sent_to_device", 8, "yes");
	}	
	public void reportSentViaInviteDimension()
	{
		reportCustomDimension("sent_via_invite", 9, "yes");
	}	
	public void reportReceivedDimension()
	{
		reportCustomDimension("received", 10, "yes");
	}
	public void reportPromptIsDeviceNearby(boolean nearbyFlag_)
	{
		String labelStr = "no";
		if (nearbyFlag_) labelStr = "yes";
		// The three send_to_prompts reports differ only in action, with the flag sent as a yes/no
		// label.
		reportAnalytic("send_to_prompts", "first_time_is_there_nearby_device", labelStr);
	}
	public void reportPromptAddNearby(boolean nearbyFlag_)
	{
		String labelStr = "no";
		if (nearbyFlag_) labelStr = "yes";
		reportAnalytic("send_to_prompts", "add_new_device_is_nearby", labelStr);
	}
	public void reportPromptInviteFriend(boolean inviteFlag_)
	{
		String labelStr = "no";
		if (inviteFlag_) labelStr = "yes";
		reportAnalytic("send_to_prompts", "choose_to_invite_friend", labelStr);
	}
	public void reportNotification(String actionStr_, String labelStr_)
	{
		// The caller supplies both strings, and they are sent unchanged.
		reportAnalytic("local_notification", actionStr_, labelStr_);
	}
	public void reportSendAllContent(MelraRioSDK.MEDIA_TYPE mediaType_, int num_)
	{
		try {
			Log.d(TAG, "reportSendAllContent: okToSendAllFilesAnalytic: " + okToSendAllFilesAnalytic);
			// Once a phone-duplicate report has cleared the flag, nothing but the log line
			// happens.
			if (okToSendAllFilesAnalytic) {
				String actionStr = "";
				// Media types with no case here, such as CALL_LOGS and SMS, are sent with an empty
				// action.
				switch (mediaType_) {
					case PHOTOS: actionStr = "photo"; break;
					case VIDEOS: actionStr = "video"; break;
					// APPS is reported under the action "app" here, as reportDeleted also uses
					// "app". Dashboards that group by action will see them as the same.
					case APPS: actionStr = "app"; break;
					case AUDIO: actionStr = "audio"; break;
					case FILES: actionStr = "file"; break;
					case CONTACTS: actionStr = "contact"; break;
				}
				reportAnalytic("send_all_content", actionStr, num_);
			}
		} catch (Exception e) { e.printStackTrace(); } 
	}
	public void reportDimensionSendingAllContent()
	{
		Log.d(TAG, "reportDimensionSendingAllContent: okToSendAllFilesAnalytic: " + okToSendAllFilesAnalytic);
		// Gated by the same flag as reportSendAllContent; uses dimension 12.
		if (okToSendAllFilesAnalytic) reportCustomDimension("sending_all_content", 12, "yes");
	}
	public void reportDimensionNewPhone()
	{
		reportCustomDimension("receiving_on_new_phone", 13, "yes");
	}
	public void reportRemoveAdsCompletedDimension()
	{
		// Sent on dimension 11, always as "yes".
		reportCustomDimension("purchased_no_ads", 11, "yes");
	}

	public void reportDeleted(MelraRioSDK.MEDIA_TYPE mediaType_, int numDeleted_)
	{
		try {
			String actionStr = "";
			// Same mapping as reportSendAllContent, but not gated by the send-all flag.
			switch (mediaType_) {
				case PHOTOS: actionStr = "photo"; break;
				case VIDEOS: actionStr = "video"; break;
				case APPS: actionStr = "app"; break;
				case AUDIO: actionStr = "audio"; break;
				case FILES: actionStr = "file"; break;
				case CONTACTS: actionStr = "contact"; break;
			}
			reportAnalytic("deleted", actionStr, numDeleted_);
		} catch (Exception e) { e.printStackTrace(); } 		
	}
	public void reportPhoneDuplicateDimension(boolean isPhoneDuplicate_)
	{
		try {
			String isPhoneDuplicateStr = "no";
			// A true answer also clears the send-all flag before sending, so customDim14Value
			// becomes "yes" for later events; false leaves the flag as it was.
			if (isPhoneDuplicate_) {
				isPhoneDuplicateStr = "yes";
				setOKToReportSendAllFilesFlag(false);
			}
			reportCustomDimension("is_phone_duplicate", 14, isPhoneDuplicateStr);
		} catch (Exception e) { e.printStackTrace(); }
	}
    public void reportPhoneDuplicate(PHONE_DUPLICATE_ACTION phoneDuplicateAction_)
    {
    	try {
			String actionStr = "";
			switch (phoneDuplicateAction_) {
				case GET_STARTED: 
					actionStr = "get_started"; 
					break;
				case OLD_PHONE: 
					actionStr = "old_phone"; 
					break;
				case NEW_PHONE: 
					actionStr = "new_phone"; 
					break;
				case SELECTED_CONTENT: 
					actionStr = "selected_content"; 
					break;
				case REPLICATING_AS_SENDER: 
					actionStr = "replicating_as_sender"; 
					break;
			}
			// The event is sent before the flag is cleared, so the first phone_duplicate event
			// after a reset still carries dimension 14 as "no", and later ones carry "yes".
			reportAnalytic("phone_duplicate", actionStr);	
			setOKToReportSendAllFilesFlag(false);
		} catch (Exception e) { e.printStackTrace(); }
    }
	/**
	 * Apart from the field initialisers, this is the only writer of both fields, and it keeps
	 * customDim14Value as the inverse of the flag.
	 */
	public void setOKToReportSendAllFilesFlag(boolean flag_)
	{
		okToSendAllFilesAnalytic = flag_;
		if (okToSendAllFilesAnalytic) customDim14Value = "no"; else customDim14Value = "yes";
	}
	public void reportSendDuplicateFileSize(long sendSizeBytes_,
			boolean compressed_,
			boolean contact_,
			boolean photoAll_, boolean photo30_, boolean photo90_, boolean photoYR_,
			boolean videoAll_, boolean video30_, boolean video90_, boolean videoYR_,			
			boolean audio_, boolean app_, boolean file_)
	{
		try {
			String actionStr = "";
			// The arithmetic is long throughout, so 10*bytesGB does not overflow. Upper bounds are
			// exclusive: exactly 500*1024*1024 bytes falls into below_1GB, and 1.5 GB (1610612736
			// bytes) into below_2GB.
			long bytesMB = 1024*1024;
			long bytesGB = bytesMB * 1024;
			if (sendSizeBytes_ < 500*bytesMB) actionStr = "below_500MB";
			else if (sendSizeBytes_ < 1*bytesGB) actionStr = "below_1GB";
			else if (sendSizeBytes_ < 2*bytesGB) actionStr = "below_2GB";
			else if (sendSizeBytes_ < 4*bytesGB) actionStr = "below_4GB";
			else if (sendSizeBytes_ < 6*bytesGB) actionStr = "below_6GB";
			else if (sendSizeBytes_ < 8*bytesGB) actionStr = "below_8GB";
			else if (sendSizeBytes_ < 10*bytesGB) actionStr = "below_10GB";
			else actionStr = "above_10GB";
			
			// The label lists the chosen content: contact first, then at most one photo range and
			// one video range, then audio, app and file. Within each range All beats 30, 90 and YR
			// in that order. With contact_, photo30_ and compression set, this gives
			// "contact_photocomp30".
			String labelStr = "";
			if (contact_) labelStr = labelStr + "contact";
			if (photoAll_) labelStr = labelStr + makeWord("photo", "All", compressed_);
			else if (photo30_) labelStr = labelStr + makeWord("photo", "30", compressed_);
			else if (photo90_) labelStr = labelStr + makeWord("photo", "90", compressed_);
			else if (photoYR_) labelStr = labelStr + makeWord("photo", "YR", compressed_);
			
			if (videoAll_) labelStr = labelStr + makeWord("video", "All", compressed_);
			else if (video30_) labelStr = labelStr + makeWord("video", "30", compressed_);
			else if (video90_) labelStr = labelStr + makeWord("video", "90", compressed_);
			else if (videoYR_) labelStr = labelStr + makeWord("video", "YR", compressed_);
			
			if (audio_) labelStr = labelStr + "_audio";
			if (app_) labelStr = labelStr + "_app";
			if (file_) labelStr = labelStr + "_file";
			
			// Strips the separator when contact_ was false, so "_videoAll_audio" becomes
			// "videoAll_audio"; an all-false selection leaves an empty label.
			if (labelStr.startsWith("_")) labelStr = labelStr.substring(1); 

			// Converts bytes to kilobytes through float division, truncated toward zero.
			long sizeKB = (long)((float)sendSizeBytes_ / 1024);
			
			reportAnalytic("start_duplicate_filesize_kb", actionStr, labelStr, sizeKB);
		} catch (Exception e) { e.printStackTrace(); } 		
	}
	private String makeWord(String baseWord_, String endWord_, boolean compressed_)
	{
		// ("photo", "90", true) returns "_photocomp90", and ("video", "YR", false) returns
		// "_videoYR".
		String result = "_" + baseWord_;
		if (compressed_) result = result + "comp";
		result = result + endWord_;
		return result;
	}
	public void reportDuplicateReceiveTransferTime(long durationMillis_)
	{
		try {
			String actionStr = "";
			long millisInAMinute = 60*1000;
			// Bucket bounds are exclusive and the value is whole seconds. For example, 90000 ms
			// gives below_5min with value 90, and exactly 60 minutes gives below_2hr.
			if (durationMillis_ < 1*millisInAMinute) actionStr = "below_1min";
			else if (durationMillis_ < 5*millisInAMinute) actionStr = "below_5min";
			else if (durationMillis_ < 15*millisInAMinute) actionStr = "below_15min";
			else if (durationMillis_ < 30*millisInAMinute) actionStr = "below_30min";
			else if (durationMillis_ < 45*millisInAMinute) actionStr = "below_45min";
			else if (durationMillis_ < 60*millisInAMinute) actionStr = "below_1hr";
			else if (durationMillis_ < 120*millisInAMinute) actionStr = "below_2hr";
			else if (durationMillis_ < 180*millisInAMinute) actionStr = "below_3hr";
			else actionStr = "above_3hr";
			
			reportAnalytic("receive_completed_duration", actionStr, durationMillis_/1000);
		} catch (Exception e) { e.printStackTrace(); } 			
	}
	public void reportDuplicatePaused(long bytesSent_, long bytesTotal_)
	{
		try {
			String actionStr = "";
			// value is the sent share as a truncated whole percent. For example, 5 of 1000 bytes
			// is 0.5 percent, so value is 0 and the action is below_1perc; zero bytes sent always
			// gives "nothing".
			float percent = (float)bytesSent_ / (float)bytesTotal_;
			int value = (int)(100*percent);
			if (0 == bytesSent_) actionStr = "nothing";
			else if (value < 1) actionStr = "below_1perc";
			else if (value < 5) actionStr = "below_5perc";
			else if (value < 10) actionStr = "below_10perc";
			else if (value < 25) actionStr = "below_25perc";
			else if (value < 50) actionStr = "below_50perc";
			else if (value < 75) actionStr = "below_75perc";
			else actionStr = "above_75perc";
			
			// The event value is the percent, not a byte count.
			reportAnalytic("duplicate_paused", actionStr, value);
		} catch (Exception e) { e.printStackTrace(); } 					
	}
	public void reportDuplicatePausedReceiveTime(long durationMillis_)
	{
		try {
			String actionStr = "";
			long millisInAMinute = 60*1000;
			if (durationMillis_ < 1*millisInAMinute) actionStr = "below_1min";
			else if (durationMillis_ < 5*millisInAMinute) actionStr = "below_5min";
			else if (durationMillis_ < 15*millisInAMinute) actionStr = "below_15min";
			else if (durationMillis_ < 30*millisInAMinute) actionStr = "below_30min";
			else if (durationMillis_ < 45*millisInAMinute) actionStr = "below_45min";
			else if (durationMillis_ < 60*millisInAMinute) actionStr = "below_1hr";
			else if (durationMillis_ < 120*millisInAMinute) actionStr = "below_2hr";
			else if (durationMillis_ < 180*millisInAMinute) actionStr = "below_3hr";
			else actionStr = "above_3hr";
			
			// Uses the same buckets and seconds value as reportDuplicateReceiveTransferTime, under
			// the category duplicate_paused_duration.
			reportAnalytic("duplicate_paused_duration", actionStr, durationMillis_/1000);
		} catch (Exception e) { e.printStackTrace(); } 					
	}
	public void reportDuplicateSendersAllMediaSize(long sizeBytes_)
	{
		try {
			String actionStr = "";
			long bytesMB = 1024*1024;
			long bytesGB = bytesMB * 1024;
			// Uses the same size buckets as reportSendDuplicateFileSize, with no content label.
			if (sizeBytes_ < 500*bytesMB) actionStr = "below_500MB";
			else if (sizeBytes_ < 1*bytesGB) actionStr = "below_1GB";
			else if (sizeBytes_ < 2*bytesGB) actionStr = "below_2GB";
			else if (sizeBytes_ < 4*bytesGB) actionStr = "below_4GB";
			else if (sizeBytes_ < 6*bytesGB) actionStr = "below_6GB";
			else if (sizeBytes_ < 8*bytesGB) actionStr = "below_8GB";
			else if (sizeBytes_ < 10*bytesGB) actionStr = "below_10GB";
			else actionStr = "above_10GB";
			
			long sizeKB = (long)((float)sizeBytes_ / 1024);
			
			reportAnalytic("start_duplicate_total_device_filesize_kb", actionStr, sizeKB);
		} catch (Exception e) { e.printStackTrace(); } 		
	}
	public void reportAppInstall()
	{
		try {
			reportAnalytic("app_install", "clicked_install");
		} catch (Exception e) { e.printStackTrace(); } 				
	}
	public float getSpeed(long bytesSent_, long durationMillis_)
	{
		// Returns kilobytes per second, with 1024-byte kilobytes; a zero duration returns 0
		// instead of dividing. For example, 10240000 bytes in 20000 ms is 10000 KB over 20 s, or
		// 500 KB/s.
		float speed = 0;
		if (0 == durationMillis_) speed = 0;
		else {
			float kb = (float)bytesSent_ / 1024;
			float durationSec = (float)durationMillis_ / 1000;
			speed = kb / durationSec;
		}
		return speed;
	}
    public void reportDuplicateTransferSpeed(long bytesSent_, long durationMillis_)
    {
    	float speedKBPerSec = getSpeed(bytesSent_, durationMillis_);
    	String actionStr = "";
    	// Thresholds are in KB/s, and 1000 KB/s is named 1MBpS; exactly 500 KB/s falls into
    	// below_1MBpS. The speed is truncated to an int for the value.
    	if (speedKBPerSec < 250) actionStr = "below_250KBpS";
    	else if (speedKBPerSec < 500) actionStr = "below_500KBpS";
    	else if (speedKBPerSec < 1000) actionStr = "below_1MBpS";
    	else if (speedKBPerSec < 2000) actionStr = "below_2MBpS";
    	else actionStr = "above_2MBpS";
    	
    	reportAnalytic("duplicate_finished_speed", actionStr, (int)(speedKBPerSec)); 
    }
	
    public void reportWizardOldNewOption(OLD_NEW_ACTION action_) {}    
	public void reportPaired(PAIRED_ROLE role_, PAIRED_METHOD method_, PAIRED_OTHER_OS otherOS_) {}
    public void reportIndPhoneDupXferDone(boolean initiator_, PAIRED_ROLE role_, int numFiles_, 
    		MelraRioSDK.MEDIA_TYPE mediaType_, long xferDurationSec_, long fileSizeKB_, 
    		TRANSFER_TECHNOLOGY xferTech_, IND_PAIRED_OTHER_OS otherOs_, float speedKBPS_)
    {
		String fileTypeStr = "";
		// APPS maps to "apps" here, unlike "app" in the send-all and delete reports; the string
		// only reaches the log line below.
		switch (mediaType_) {
			case PHOTOS: fileTypeStr = "photo"; break;
			case VIDEOS: fileTypeStr = "video"; break;
			case APPS: fileTypeStr = "apps"; break;
			case AUDIO: fileTypeStr = "audio"; break;
			case FILES: fileTypeStr = "file"; break;
			case CONTACTS: fileTypeStr = "contact"; break;
			case CALL_LOGS: fileTypeStr = "callLogEntries"; break;
			case SMS: fileTypeStr = "smsEntries"; break;
		}

		Log.d(TAG, "reportIndPhoneDupXferDone: fileTypeStr: " + fileTypeStr + ", " + numFiles_);
		getXferTechString(xferTech_);
	}
    
    public void reportPhoneDupDone(int numFileTypesTransferred_, PAIRED_OTHER_OS otherOs_) {}
    public void reportSuperPropertyBought() {}
    public void reportShowBuyPage(BUY_PAGE_SOURCE buyPageSource_) {}
	public void reportUserTappedBuy(BUY_PAGE_SOURCE buyPageSource_) {}
	public void reportUserPurchased(BUY_PAGE_SOURCE buyPageSource_, String countryCode_, long priceMicros_) {}
	public void reportNotifPermissionButton(boolean newState_)
	{
		// true reports user_turned_on and false reports user_turned_off, as the action with no
		// label.
		String newStateStr = "user_turned_off";
		if (newState_) newStateStr = "user_turned_on";
		reportAnalytic("clicks_to_change_notif_state", newStateStr);
	}	
	public void reportPairedForPhoneDuplicate(PAIRED_METHOD pairedMethod_
			, PAIRED_OTHER_OS pairedOtherOs_)
	{
		try {
			// Enum names are sent verbatim, such as CODE and iOS; a null argument throws on name()
			// and is caught, so nothing is sent.
			reportAnalytic("duplicate_devices_paired_sender", pairedMethod_.name(), pairedOtherOs_.name());
		} catch (Exception e) { e.printStackTrace(); }
	}
	public void reportShowBuyPageGA(BUY_PAGE_SOURCE buyPageSource_)
	{
		try {
			// The action is the source constant's name, such as "VIDEOTAB".
			reportAnalytic("FS_PRO_SHOW_BUY_PAGE", buyPageSource_.name());
		} catch (Exception e) { e.printStackTrace(); }
	}
	public void reportUserTappedBuyGA(BUY_PAGE_SOURCE buyPageSource_)
	{
		try {
			reportAnalytic("FS_PRO_TAPPED_BUY", buyPageSource_.name());
		} catch (Exception e) { e.printStackTrace(); }
	}
	public void reportUserPurchasedGA(BUY_PAGE_SOURCE buyPageSource_)
	{
		try {
			// Adds the fixed label "bought".
			reportAnalytic("FS_PRO_PURCHASED", buyPageSource_.name(), "bought");
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public DEVICE_TYPE getDeviceTypeFromDeviceString(String otherDeviceType_)
	{
		// Matches exactly and case-sensitively after trimming. Unknown strings return the ANDROID
		// default, and so does null, which throws and is caught. MIXED is never returned.
		DEVICE_TYPE otherType = DEVICE_TYPE.ANDROID;
		try {
			if (otherDeviceType_.trim().equals("android")) otherType = DEVICE_TYPE.ANDROID;
			else if (otherDeviceType_.trim().equals("computer")) otherType = DEVICE_TYPE.COMPUTER;
			else if (otherDeviceType_.trim().equals("ipad") || otherDeviceType_.trim().equals("iphone")) 
				otherType = DEVICE_TYPE.IOS;
		} catch (Exception e) { e.printStackTrace(); }
		return otherType;
	}

	public TRANSFER_TECHNOLOGY getTransferTechnologyUsed(boolean xferStartedAsWebRTC_, 
			boolean xferFinishedAsWebRTC_)
	{
		TRANSFER_TECHNOLOGY xferTechnology = TRANSFER_TECHNOLOGY.WEBRTC;
		try {
			// Started and finished over WebRTC gives WEBRTC; started over it but not finished
			// gives CLOUD_FALLBACK; never started over it gives CLOUD_FROM_START, whatever the
			// second flag says.
			if (xferStartedAsWebRTC_) {
				if (xferFinishedAsWebRTC_) xferTechnology = TRANSFER_TECHNOLOGY.WEBRTC;
				else xferTechnology = TRANSFER_TECHNOLOGY.CLOUD_FALLBACK;
			} else {
				xferTechnology = TRANSFER_TECHNOLOGY.CLOUD_FROM_START;
			}
		} catch (Exception e) { e.printStackTrace(); }
		return xferTechnology;
	}
	
	public TRANSFER_TYPE getTransferType(boolean usedCode_, boolean isRealTime_)
	{
		TRANSFER_TYPE transferType = TRANSFER_TYPE.DEVICE_REALTIME;
		try {
			// A code transfer wins over the realtime flag, so (true, false) is still CODE.
			if (usedCode_) transferType = TRANSFER_TYPE.CODE;
			else if (isRealTime_) transferType = TRANSFER_TYPE.DEVICE_REALTIME;
			else transferType = TRANSFER_TYPE.DEVICE_NON_REALTIME;
		} catch (Exception e) { e.printStackTrace(); } 		
		return transferType;
	}
	
    public void reportResumePhoneDuplicate() 
		{reportAnalytic("resume_phone_duplicate", "resume");}	
    public void reportDuplicateCanceledFromList() 
		{reportAnalytic("duplicate_canceled_from_list", "cancel");}
    
    public void reportStartPageButtonPress(START_PAGE_ACTION action_)
    {
    	try {
			String actionStr = "";
			switch (action_) {
				case DUPLICATE: actionStr = "duplicate"; break;
				case TRANSFER: actionStr = "transfer"; break;
				case COMPUTER: actionStr = "computer"; break;
				case DATA: actionStr = "data"; break;
				case DELETE: actionStr = "delete"; break;
			}
			reportAnalytic("main_menu_choice", actionStr);	
		} catch (Exception e) { e.printStackTrace(); }    	
    }

    public void reportOpenDataUsagePage(boolean fromStartPage_, long mobileDataUsageThisMonthMB_)
    {
    	try {
    		String actionStr = "from_main_menu";
    		// Anything not from the start page is reported as from_notification; the value is the
    		// monthly mobile data figure in MB.
    		if (!fromStartPage_) actionStr = "from_notification";
    		reportAnalytic("open_data_usage_page", actionStr, mobileDataUsageThisMonthMB_);
    	} catch (Exception e) { e.printStackTrace(); } 
    }

    public void reportGaveDataUsagePermissionDimension(boolean gavePermission_)
    {
    	String yesno = "no";
    	if (gavePermission_) yesno = "yes";
    	// Sent on dimension 16.
    	reportCustomDimension("gave_data_usage_permission", 16, yesno);
    }
    
    public void reportReturnFromClickToGiveDataUsagePermission(boolean weHavePermission_)
    {
    	String yesno = "no";
    	if (weHavePermission_) yesno = "yes";
		// The action is just yes or no, for whether permission is held after returning.
		reportAnalytic("return_from_data_usage_permission", yesno);    	
    }
    
    public void reportClickToGiveDataUsagePermission()
    {
		reportAnalytic("clicks_to_give_data_usage_permission", "click");    	
    }
}
