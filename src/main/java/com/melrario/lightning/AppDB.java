/*
 * Connects the SDK to its Firebase transport in both directions. Outgoing requests (presence,
 * location, inbox listening, bundle delivery, invites, pairing) go straight to the
 * TransportFirebase built in the constructor. That transport is handed this object and calls back
 * through TransportFirebaseInterface; those callbacks update the friend manager, the RTC and AWS
 * managers or the SDK, then push the re-sorted device list to deviceListListener when one is set.
 * The class also builds BundleMetaData records, including pairing bundles, and stores the current
 * pairing bundle and code on the SDK. A main-looper Handler drives an online ping that keeps
 * rescheduling itself until the SDK's shuttingDown flag is set or stopOnlinePing is called.
 */
package com.melrario.lightning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

/**
 * Facade over TransportFirebase: outgoing calls are forwarded to it, and its callbacks come back
 * here to update MelraRioSDK and its managers.
 */
class AppDB implements TransportFirebaseInterface {

    private static final String TAG = "AppDB";

    /**
     * Nothing in this class assigns it; setIPAddressOnline publishes it only when it is non-null
     * and not blank.
     */
    public String myIPAddress = null;

    final static int NUM_CHARS_FOR_NON_REAL_TIME_CODE = 7;
    /**
     * Length of the random alphabetic ID that both pairing-bundle builders below generate for each
     * new bundle.
     */
    final static int NUM_CHARS_FOR_BUNDLE_INDEX = 8;
    final static int NUM_DIGITS_FOR_REAL_TIME_CODE = 6;
    final static int NUM_CHARS_INVITE_NODE_ID = 8;
    /**
     * Sentinel held by the two cached coordinates until the first setLocation call replaces them.
     */
    public static final double UNKNOWN_LOCATION = -1d;
    double longitudeCacheCopy = UNKNOWN_LOCATION;
    double latitudeCacheCopy = UNKNOWN_LOCATION;

    private MelraRioSDK melraRioSDK;
    private Context context;

    private TransportFirebase transportFirebase;    //calls firebase stuff for us

    public enum NEARBY_QUERY_TYPE {LOCATION, IP} ;

    /**
     * The transport is given this object as its callback target, so callbacks can arrive once it
     * exists. mHandler is bound to the main looper, so every delayed online ping runs on the main
     * thread whichever thread started it.
     */
    public AppDB(Context context_, MelraRioSDK magic_) {
        context = context_;
        melraRioSDK = magic_;
        transportFirebase = new TransportFirebase(this, melraRioSDK);
        mHandler = new Handler(Looper.getMainLooper());
    }


    // forward these method calls to TransportFirebase class
    // -------------------------

    public void addClientToOnlineTable(String uniqueUserID_, String ssid_, String deviceName_, String senderPushEndpoint_) {
        transportFirebase.addClientToOnlineTable(uniqueUserID_, ssid_, deviceName_, senderPushEndpoint_);
    }

    public void removeClientFromOnlineTable(String uniqueUserID_) {
        transportFirebase.removeClientFromOnlineTable(uniqueUserID_);
    }

    public void addListenerForFriendDevice(Device friendDevice_) {

        transportFirebase.addListenerForFriendDevice(friendDevice_);
    }

    public void removeListenerForFriendDevice(Device friendDevice_) {

        transportFirebase.removeListenerForFriendDevice(friendDevice_);
    }

    public void setDisplayName(String displayName_) {
        transportFirebase.setDisplayName(displayName_);
    }

    public void setLocation(double longitude_, double latitude_) {
        //save off a copy here
        longitudeCacheCopy = longitude_;
        // Both cached values are written before the transport call, so they hold the latest
        // requested position even if that call throws.
        latitudeCacheCopy = latitude_;
        transportFirebase.setLocation(longitude_, latitude_);
    }

    public void startListeningToMyInboxForBundles() {
        transportFirebase.startListeningToMyInboxForBundles();
    }

    public void removeInboxListener() {
        transportFirebase.removeInboxListener();
    }


    /**
     * A true result means only that startSendWithDevices returned without throwing. Any exception
     * it throws is printed and swallowed and turns the result to false.
     */
    public boolean deliverBundlesToInboxes(String[] namesOfFilesToSend_, ArrayList<Device> devices_, boolean isRealTime_, String bundleID_, boolean isUsingCloud_, BundleNumEachMediaType bundleNumMediaEachType_) {
        boolean filesSaved = true;

        //returns whether this went well
        try {
            transportFirebase.startSendWithDevices(namesOfFilesToSend_, devices_, isRealTime_, bundleID_, isUsingCloud_, bundleNumMediaEachType_);
        } catch (Exception e) {
            e.printStackTrace();
            filesSaved = false;
        }
        return filesSaved;
    }



    public void deliverBundleToDevice(BundleMetaData bundle_) {

        transportFirebase.deliverBundleToDevice(bundle_);
    }


    public void updateBundleFilenames(DatabaseReference head_, String filenamesStr_) {
        transportFirebase.updateBundleFilenames(head_, filenamesStr_);
    }



    public void switchSendBundleToAWSRealtime(DatabaseReference head_) {
        transportFirebase.switchSendBundleToAWSRealtime(head_);
    }

    public void acceptInboxBundle(BundleMetaData bundleMetaData_) {
        transportFirebase.acceptInboxBundle(bundleMetaData_);
    }

    public void rejectInboxBundle(BundleMetaData bundleMetaData_) {
        transportFirebase.rejectInboxBundle(bundleMetaData_);
    }

    public void deleteBundle(DatabaseReference bundleReference_) {
        transportFirebase.deleteBundle(bundleReference_);
    }



    public void deleteBundleFromInbox(String senderID_, String bundleID_) {
        transportFirebase.deleteBundleFromInbox(senderID_, bundleID_);
    }

    public void removeBundleListener(DatabaseReference bundleHead_) {
        transportFirebase.removeBundleListener(bundleHead_);
    }



    public void cancelTransfer(DatabaseReference bundleReference_, boolean alsoSetMatchStatus_) {
        transportFirebase.cancelTransfer(bundleReference_, alsoSetMatchStatus_);
    }

    public void pausePhoneDuplicateTransfer(DatabaseReference bundleReference_) {
        transportFirebase.pausePhoneDuplicateTransfer(bundleReference_);
    }

    public void markPairingBundleDuplicateFinished(DatabaseReference bundleReference_) {
        transportFirebase.markPairingBundleDuplicateFinished(bundleReference_);
    }


    public void addBundleAtCode(BundleMetaData bundle_, String code_, boolean isRealTime_) {
        // Publishing under a code passes no invite node. addBundleToInvite below does the reverse:
        // it passes a null code, forces non-real-time and names the invite node.
        transportFirebase.addBundleToFirebase(bundle_, code_, isRealTime_, null);
    }

    public void addBundleToInvite(BundleMetaData bundle_, String inviteNodeID_) {
        transportFirebase.addBundleToFirebase(bundle_, null, false, inviteNodeID_);
    }

    public void queryForNearbyDevices() {
        transportFirebase.queryForNearbyDevices();
    }


    public void getParameters(Parameters params_) {
        // The outcome of a parameter check is relayed to the SDK by onParameterCheck, which hands
        // its success flag to afterParameterGet.
        transportFirebase.checkParametersFromFirebase(params_);
    }

    // called from TransportFirebase class
    // -----------------------------------

    //a friend has gone offline
    @Override
    public void onFriendDeviceOffline(String deviceID_) {
        // Offline updates pass null for name and token and false for the status; only the device
        // ID identifies the friend.
        melraRioSDK.friendManager.setDeviceOnlineStatus(deviceID_, null, null, false);
        if (melraRioSDK.deviceListListener!=null) {
            melraRioSDK.deviceListListener.onDeviceListChanged(melraRioSDK.friendManager.getSortedDevices());
        } else {
            Log.d(TAG, "onFriendDeviceOffline: deviceListListener == null");
        }
    }

    // a friend is now online
    @Override
    public void onFriendDeviceOnline(final Device device_) {
        // Unlike the offline path, the device's current name and token are stored along with the
        // online status.
        melraRioSDK.friendManager.setDeviceOnlineStatus(device_.deviceID, device_.deviceName, device_.deviceToken, true);
        if (melraRioSDK.deviceListListener!=null) {
            melraRioSDK.deviceListListener.onDeviceListChanged(melraRioSDK.friendManager.getSortedDevices());
        } else {
            Log.d(TAG, "onFriendDeviceOnline: deviceListListener == null");
        }
    }

    @Override
    public void onNearbyDevicesQueryReturned(NEARBY_QUERY_TYPE queryType_, ArrayList<Device> nearbyDevices_) {

        // Comparing constant first with == also copes with a null query type: neither branch runs,
        // but the listener is still notified with the unchanged list.
        if (NEARBY_QUERY_TYPE.LOCATION == queryType_) {
            melraRioSDK.friendManager.addNotFriendsNearbyByLocation(nearbyDevices_);
        } else if (NEARBY_QUERY_TYPE.IP == queryType_) {
            // Devices found by IP are recorded twice, as sharing this WiFi and as nearby
            // non-friends; location results are recorded only as nearby non-friends.
            melraRioSDK.friendManager.addDevicesSameWiFi(nearbyDevices_);
            melraRioSDK.friendManager.addNotFriendsNearbyByIP(nearbyDevices_);
        }

        if (melraRioSDK.deviceListListener!=null) {
            melraRioSDK.deviceListListener.onDeviceListChanged(melraRioSDK.friendManager.getSortedDevices());
        } else {
            Log.d(TAG, "onNearbyDevicesQueryReturned: deviceListListener == null");
        }
    }



    @Override
    public void onBundleAvailableInbox(final BundleMetaData bundle_) {
        // Inbox bundles are reported with no invite; onInviteNodeFound passes its invite record in
        // this second slot instead.
        melraRioSDK.onBundleAvailable(bundle_, null);
    }


    // received message saying our bundle ref arrived on other side
    @Override
    public void onSendBundleAcknowledged(DatabaseReference head_, BundleMetaData bundle_, String code_) {
        melraRioSDK.onBundleISentAcknowledged(head_, bundle_, code_);
    }

    //Got parameters back from RT DB
    @Override
    public void onParameterCheck(boolean success) {
        melraRioSDK.afterParameterGet(success);
    }


    void getBundleAtCodeAndRegisterBundleListener(String code_, boolean isRealTime_) {
        transportFirebase.getBundleAtCodeAndRegisterBundleListener(code_, isRealTime_);
    }

    @Override
    public void onBundleAvailableForCode(BundleMetaData bundle, String code, boolean isRealTime) {
        // Real-time bundles are checked as pairing first, then as cloud, so a bundle with both
        // flags set takes the pairing path. For example, isJustPairing 0 and isUsingCloud 1 goes
        // to the AWS real-time receive. Flags 0 and 0 goes to WebRTC. A non-real-time bundle
        // always goes to the AWS download, even when it is null.
        if (isRealTime == true)
        {
            if (bundle != null && 1 == bundle.isJustPairing)
            {
                // The incoming bundle replaces the SDK's current pairing bundle, and this branch
                // leaves xferStartedAsWebRTC as it was. The code is stamped onto the bundle before
                // onDataConnection so the SDK sees it there.
                melraRioSDK.currentPairingBundle = bundle;
                melraRioSDK.rtcManager.acceptingPairingBundle();
                bundle.code = code;
                melraRioSDK.onDataConnection(false, bundle.senderDeviceName, bundle.senderDeviceType, bundle);
            } else if (bundle != null && 1 == bundle.isUsingCloud) {
                melraRioSDK.xferStartedAsWebRTC = false;
                melraRioSDK.awsManager.onBundleAvailableAWSRealtimeCloudReceiveWithCode(bundle, code);
            } else {
                //let rtc manager know it needs to connect with device
                melraRioSDK.xferStartedAsWebRTC = true;
                // rtcManager is called even when the bundle is null. Only the following
                // data-connection report is guarded, and it stamps the code first.
                melraRioSDK.rtcManager.onBundleAvailableRealtime(bundle, code);

                //report the data connection, but only if there is a bundle
                if (bundle != null) {
                    bundle.code = code;
                    melraRioSDK.onDataConnection(false, bundle.senderDeviceName, bundle.senderDeviceType, bundle);
                }
            }

        } else {
            //let AWS manager know it should start a download
            melraRioSDK.xferStartedAsWebRTC = false;
            melraRioSDK.awsManager.onBundleAvailableNonRealtime(bundle, code);
        }
    }


    //
    // other stuff
    //


    void startOnlinePing() {
        // The first ping runs synchronously on the calling thread. Later pings are posted to the
        // main thread.
        onlinePingTask.run();   //pings now, then reschedules itself
    }

    void stopOnlinePing() {
        // Only pings still waiting in the handler's queue are removed.
        mHandler.removeCallbacks(onlinePingTask);
    }

    private Handler mHandler;   //posts on the main thread

    // Define the code block to be executed
    Runnable onlinePingTask = new Runnable() {
        // The finally block reschedules even when updateTimeOnlineTable throws; the exception
        // still propagates afterwards. shuttingDown is read in both places, so a shutdown raised
        // during the update stops the chain. The period is multiplied by 1000L to get milliseconds
        // as a long: 60 seconds gives 60000.
        @Override
        public void run() {
            // Repeat this runnable every PARAMETER_ONLINE_UPDATE_PERIOD_SECONDS seconds
            try {
                Log.d(TAG, "Online Ping...");
                if (!melraRioSDK.shuttingDown) {
                    transportFirebase.updateTimeOnlineTable();
                }
            } finally {
                if (!melraRioSDK.shuttingDown)
                    mHandler.postDelayed(onlinePingTask, melraRioSDK.parameters.PARAMETER_ONLINE_UPDATE_PERIOD_SECONDS * 1000L);
            }
        }
    };

    void fetchMyIPAddress() {
        transportFirebase.fetchMyIPAddress();
    }

    void setIPAddressOnline() {
        // Trimming makes a whitespace-only address such as "  " count as absent, so nothing is
        // sent.
        if (myIPAddress != null && 0 < myIPAddress.trim().length()) {
            transportFirebase.setIPAddressOnline(myIPAddress);
        }
    }

    /**
     * Local record of the last value passed to setPublicDiscoverability; it starts as discoverable
     * before any call.
     */
    boolean discoverable = true;

    public void setPublicDiscoverability(boolean flag_) {
        discoverable = flag_;
        transportFirebase.setPublicDiscoverability(flag_);
    }


    void createInviteNode(String uniqueUserID_, String deviceName_, String senderPushEndpoint_) {
        transportFirebase.createInviteNode(uniqueUserID_, deviceName_, senderPushEndpoint_);
    }

    @Override
    public void onInviteNodeCreated(String inviteNodeID_, boolean success_) {
        melraRioSDK.onInviteNodeCreated(inviteNodeID_, success_);
    }

    void checkForNewFriends() {
        // The search is keyed on this install's unique ID from AppRMS.
        transportFirebase.checkForNewFriends(melraRioSDK.appRMS.getUniqueIdentifierForThisInstall());
    }

    @Override
    public void onNewInviteFriendFound(FBOnlineTable newFriend_) {
        // A null candidate is ignored. addInvitedFriendIfNew returns false for a friend already
        // known, so the SDK is told only about genuinely new friends. Any exception is printed and
        // swallowed.
        if (newFriend_ != null) {
            try {
                boolean friendAdded = melraRioSDK.friendManager.addInvitedFriendIfNew(newFriend_.uniqueUserID, newFriend_.deviceName, newFriend_.deviceToken, newFriend_.deviceType);
                if (friendAdded) {
                    melraRioSDK.onNewInviteFriendAdded(newFriend_.deviceName, newFriend_.deviceType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //we've been invited and have an inviteNodeID
    void checkForInviteAtNode(String inviteNodeID_) {
        try {
            // Only exceptions thrown synchronously are caught here; a lookup result is reported
            // through onInviteNodeFound.
            transportFirebase.checkForInviteAtNode(inviteNodeID_);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInviteNodeFound(String inviteNodeID_, FBInviteTable invite_, boolean success_) {
        // On success the friends node is created whether or not the inviter was new, and any
        // bundle is then reported along with the invite record. On failure only a log line is
        // written. Every exception, including one from a null invite, is printed and swallowed.
        try {
            if (success_) {
                Log.d(TAG, "onInviteNodeFound: Node found " + inviteNodeID_);

                //we got the invite, let's add the friend (if they are a new friend)
                boolean friendAdded = melraRioSDK.friendManager.addInvitedFriendIfNew(invite_.uniqueUserID, invite_.deviceName, invite_.deviceToken, invite_.deviceType);
                if (friendAdded) {
                    melraRioSDK.onNewInviteFriendAdded(invite_.deviceName, invite_.deviceType);
                } else {
                    Log.d(TAG, "onInviteNodeFound: friend not added. Already there");
                }

                //we need to create a FriendsListNode for the inviter and ourselves
                transportFirebase.createNewFriendsNode(invite_.uniqueUserID, invite_.deviceToken, melraRioSDK.appRMS.getUniqueIdentifierForThisInstall(),
                        melraRioSDK.getDisplayName(), melraRioSDK.appRMS.getDevicePushToken());

                //there is a bundle here, report it
                if (null != invite_.bundle) {

                    Log.d(TAG, "onInviteNodeFound: there is a bundle!");
                    melraRioSDK.onBundleAvailable(invite_.bundle, invite_);

                } else {
                    Log.d(TAG, "onInviteNodeFound: no bundle at invite!");
                }

            } else {
                Log.d(TAG, "onInviteNodeFound: failed to find node " + inviteNodeID_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onInviteResponseCreated(String otherDeviceID_, String otherDeviceToken_) {
        try {
            Log.d(TAG, "Invite response created");
            //notify the inviter by sending push to their token
            String msg = melraRioSDK.getContext().getString(R.string.INVITE_RESPONSE);
            // Every occurrence of the XWYZ placeholder in the INVITE_RESPONSE string resource is
            // replaced by this device's display name before the push is sent.
            msg = msg.replace("XWYZ", melraRioSDK.getDisplayName());
            melraRioSDK.sendPushMessage(otherDeviceToken_, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Booleans become 0/1 ints, and missing recipient or file data falls back to empty strings,
     * the "android" type and a file count of 0. For example, three filenames with real-time true
     * and cloud false give numFilesToSend 3, realTime 1 and usingCloud 0. The AWS bucket is chosen
     * by the real-time flag.
     */
    public BundleMetaData createBundle(String[] namesOfFilesToSend_, Device recipientDevice_, boolean realTimeTransfer_, String bundleID_, boolean isUsingCloud_, BundleNumEachMediaType bundleNumEachMediaType_, String code_) {
        String bucket = melraRioSDK.awsManager.getBucketName(realTimeTransfer_);
        String myDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();

        int realTime = 0;
        if (realTimeTransfer_ == true) {
            realTime = 1;
        }

        int usingCloud = 0;
        if (isUsingCloud_ == true) { usingCloud = 1; }

        //for pairing bundles, leaving recv null makes us a pairing bundle (plus isJustPairing = 1 below)
        String recipientDeviceNameStr = "";
        String recipientDeviceTokenStr = "";
        String recipientDeviceIDStr = "";
        String recipientDeviceType = "android";
        if (recipientDevice_ != null) {
            recipientDeviceNameStr = recipientDevice_.deviceName;
            recipientDeviceTokenStr = recipientDevice_.deviceToken;
            recipientDeviceIDStr = recipientDevice_.deviceID;
            recipientDeviceType = recipientDevice_.deviceType;
        }

        //for pairing bundles, numFilesToSend is 0 and filenames are null
        int numFilesToSend = 0;
        if (namesOfFilesToSend_ != null) {
            numFilesToSend = namesOfFilesToSend_.length;
        }

        // Sender fields come from AppRMS and this device, with the sender type fixed to "android"
        // and the sender native field left empty. The WiFi SSID is read at creation time.
        BundleMetaData bundle =  new BundleMetaData(bundleID_,
                numFilesToSend,
                namesOfFilesToSend_,
                bucket,
                melraRioSDK.appRMS.getDisplayName(),
                melraRioSDK.appRMS.getDevicePushToken(),
                myDeviceID,
                recipientDeviceNameStr,
                recipientDeviceTokenStr,
                recipientDeviceIDStr,
                "",  //senderNative
                realTime, //isRealTime
                melraRioSDK.appUtils.getWifiSSID(), //ssid of wifi
                "android",
                recipientDeviceType,
                usingCloud); //whether AWS cloud transfer (1) or not (0)

        // A non-null media breakdown marks the bundle as a phone replicate and fills in its
        // per-type breakdown; pairing builders pass null here.
        if (bundleNumEachMediaType_ != null) {
            bundle.isPhoneReplicate = 1;
            bundle.createBreakdownHash(bundleNumEachMediaType_);
        }

        return bundle;
    }

    //make a pairing bundle to be added to a devices inbox
    public void createAndSendPairingBundleToDevice(Device recvDevice_, String code_) {
        boolean isRealTime = true;                  //we need phone-to-phone
        boolean isUsingCloud = false;               //just for clarity
        String inviteNodID = null;                  //also for clarity, this is our own bundle
        BundleNumEachMediaType bundleNumEachMediaType = null;                  //also for clarity, this is our own bundle
        // Each call makes a fresh random bundle ID, so repeated calls publish separate records
        // rather than overwriting one.
        String bundleID = melraRioSDK.appUtils.getRandomAlphaString(AppDB.NUM_CHARS_FOR_BUNDLE_INDEX);

        BundleMetaData bundle = createBundle(null, recvDevice_, isRealTime, bundleID, isUsingCloud, bundleNumEachMediaType, code_);
        bundle.isJustPairing = 1;
        // Progress counters are strings, and a new pairing starts all three at "0".
        bundle.startingAtFileNum = "0";
        bundle.numFilesReceived = "0";
        bundle.totalNumBytesReceivedThisDuplicate = "0";

        // The bundle is published under the given code with no invite node. Only after that are it
        // and the code stored on the SDK, replacing any earlier pairing bundle.
        transportFirebase.addBundleToFirebase(bundle, code_, isRealTime, inviteNodID);

        // save this bundle and code to MelraRioSDK so that when the connection is made...
        // we can check if a potential incoming connection telling us metaData is actually
        // a connection intended for a pairing bundle that we made
        melraRioSDK.currentPairingBundle = bundle;
        melraRioSDK.currentPairingBundleCode = code_;
    }

    //this is just like above but retains startingAtFileNum and totalNumBytesReceivedThisDuplicate
    public void createAResumedPairingBundleAndSendToInbox(BundleMetaData pausedPairingBundle_) {
        boolean isRealTime = true;                  //we need phone-to-phone
        boolean isUsingCloud = false;               //just for clarity
        BundleNumEachMediaType bundleNumEachMediaType = null;                  //also for clarity, this is our own bundle
        String bundleID = melraRioSDK.appUtils.getRandomAlphaString(AppDB.NUM_CHARS_FOR_BUNDLE_INDEX);

        // The recipient is rebuilt from the paused bundle's recv fields. The bundle ID is new, so
        // a separate record is published rather than the paused one being updated.
        Device recvDevice = new Device(pausedPairingBundle_.recvDeviceID, pausedPairingBundle_.recvDeviceName, pausedPairingBundle_.recvPushEndpoint, pausedPairingBundle_.recvDeviceType);
        BundleMetaData bundle = createBundle(null, recvDevice, isRealTime, bundleID, isUsingCloud, bundleNumEachMediaType, null);
        bundle.isJustPairing = 1;
        // File position and byte total carry over from the paused bundle, but the received-file
        // count restarts at "0".
        bundle.startingAtFileNum = pausedPairingBundle_.startingAtFileNum;
        bundle.numFilesReceived = "0";
        bundle.totalNumBytesReceivedThisDuplicate = pausedPairingBundle_.totalNumBytesReceivedThisDuplicate;

        String inviteNodID = null;                  //also for clarity, this is our own bundle
        String code = null;                         //also for clarity, we have not connected yet
        transportFirebase.addBundleToFirebase(bundle, code, isRealTime, inviteNodID);

        // save this bundle and code to MelraRioSDK so that when the connection is made...
        // we can check if a potential incoming connection telling us metaData is actually
        // a connection intended for a pairing bundle that we made
        melraRioSDK.currentPairingBundle = bundle;
        // The code is null here, so after a resume the SDK's stored pairing code is cleared as
        // well.
        melraRioSDK.currentPairingBundleCode = code;
    }

    public void setMatchStatusAndIdentifyOurselvesAsReceiver(DatabaseReference bundleReference_) {
        transportFirebase.setMatchStatusAndIdentifyOurselvesAsReceiver(bundleReference_);
    }


    // we need a BundleIDInfo object that holds everything we need to construct a bundleRef
    public void queryForOngoingPairingBundleAtHead(BundleIDInfo pairingBundleInfo_) {
        // Resolving the head and starting the query share one try block, so a failure in either is
        // printed and the query is skipped.
        try {
            DatabaseReference ref = transportFirebase.getHeadFromBundleIDInfoForPhoneDuplicate(true, pairingBundleInfo_);
            transportFirebase.queryForOngoingPairingBundleAtHead(ref);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPhoneDuplicatePairingBundleNumReceived(BundleIDInfo pairingBundleInfo_, int numReceived_, int startIdx_, long totalNumBytesReceivedThisDuplicate_) {
        // A null info makes this a no-op. Otherwise the head is resolved with false as the first
        // argument, where the ongoing-bundle query above passes true.
        if (pairingBundleInfo_ != null) {
            try {

                DatabaseReference ref = transportFirebase.getHeadFromBundleIDInfoForPhoneDuplicate(false, pairingBundleInfo_);
                transportFirebase.setPhoneDuplicatePairingBundleNumReceived(ref, numReceived_, startIdx_, totalNumBytesReceivedThisDuplicate_);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
