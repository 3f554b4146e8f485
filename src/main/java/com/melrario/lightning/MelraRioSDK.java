/*
 * Runs device-to-device file transfers and "phone duplicate" sessions for a host app, and relays
 * what happens in them to a MelraRioSDKInterface callback. The constructor builds helper managers
 * that are given this object, so they can call back into it. init asks appDB for parameters, and
 * afterParameterGet, given the fetch result, marks the SDK logged in and fetches an FCM token.
 * gotDeviceToken turns that token into an SNS endpoint and then calls goOnline. Sends and accepted
 * receives use WebRTC on Wi-Fi and AWS uploads otherwise. While currentPairingBundle is set, later
 * bundles from the same sender are accepted automatically and each received file advances counters
 * stored back through appDB. Shared per-transfer fields are cleared by resetForNextTransfer, and
 * pairing fields by resetForNextPairingBundleTransfer.
 */
package com.melrario.lightning;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.EndpointDisabledException;
import com.amazonaws.services.sns.model.PublishResult;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds the state of at most one transfer and one pairing session at a time, so a new send or
 * receive resets the shared fields rather than keeping separate copies.
 */
public class MelraRioSDK {

    private static final String TAG = "MelraRioSDK";


    /**
     * onNewFileAvailable matches SMS_EXTENSION and CALL_LOG_FILE_EXTENSION against the lower-cased
     * path, while buildFilenamesFromPathList matches APK_EXTENSION against the path exactly as
     * given.
     */
    public static final String SMS_EXTENSION = ".sms";
    public static final String APK_EXTENSION = ".apk";
    /**
     * getAllReceivedDuringPhoneDuplicateApps collects files with this extension from the duplicate
     * temp folder.
     */
    public static final String APK_INFO_ONLY_EXTENSION = ".app";
    public static final String CALL_LOG_FILE_EXTENSION = ".cll";
    /**
     * getAllReceivedDuringPhoneDuplicateContacts collects files with this extension from the
     * duplicate temp folder, skipping the combined import file.
     */
    public static final String CONTACT_EXTENSION = ".vcf";
    public static final Uri CONTACT_RETRIEVE_URI = ContactsContract.Contacts.CONTENT_URI;
    /**
     * Paths that start with this prefix name a contact rather than a file, so
     * buildFilenamesFromPathList sends them to makeFilenameForContact instead of taking a name
     * from the path.
     */
    public static final String CONTACT_PATH_IDENTIFIER = "contact:";
    public static final String CONTACT_SORT_ORDER = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

    /**
     * The same two-character delimiter as FILENAME_DELIM, written with escaped question marks so
     * it can be used as a regular expression.
     */
    public static final String FILENAME_REG_EX_DELIM = "\\?\\?";
    public static final String FILENAME_DELIM = "??";

    public static final String MELRARIO_RECEIVE_DIRECTORY_NAME = "MelraRio";
    /**
     * getPathToExistingCombinedContactsFile appends this name to the receive directory, and the
     * temp-folder scan leaves out any path ending in it, so the merged file is never counted as a
     * received contact.
     */
    public static final String COMBINED_CONTACTS_FILE_FOR_IMPORT_NAME = "contacts_to_import.vcf";

    public static final String JSON_APK_APP_NAME = "appName";
    public static final String JSON_APK_PUBLISHER = "publisher";

    /**
     * onNewFileAvailable passes the literal 0, the same value, to onTransferProgressPaused while a
     * call log file is imported.
     */
    public static final int PAUSE_REASON_IMPORTING_CALL_LOGS = 0;
    public static final int PAUSE_REASON_IMPORTING_SMS = 1;

    /**
     * When true, sendRealTime and onBundleISentAcknowledged take their Wi-Fi branch even when
     * appUtils reports no Wi-Fi connection.
     */
    private static final boolean FORCE_AWS_FOR_TESTING = false;

    /**
     * Folder name directly under the external storage root, opened and created by
     * getPointerToTmpDupFolder.
     */
    public static final String MELRARIO_TMP_PHONE_DUP_DIR = "TMMDUP";

    /**
     * sendPushToEndpointSayingNewFiles replaces this text in the localized message with this
     * device's display name, and replaces PLACEHOLDER_NUM with the number of files.
     */
    public static final String PLACEHOLDER_STRING = "XWYZ";
    public static final String PLACEHOLDER_NUM = "999";
    public static final String PLACEHOLDER_NUM2 = "998";



    public enum MEDIA_TYPE { CONTACTS, PHOTOS, VIDEOS, APPS, AUDIO, FILES, CALL_LOGS, SMS };

    private String licenseKey = null;
    private String appID = "";
    private String uniqueIDForThisInstallation = "";
    DeviceListListener deviceListListener = null;
    /**
     * Set to true only by afterParameterGet when the version check passes; onStart goes online
     * again only when both this and gotToken are true.
     */
    private boolean loggedIn = false;
    /**
     * Written under the object lock in gotDeviceToken, after the SNS endpoint attempt, even when
     * that attempt threw; checkForInviteAtNode reads it under the same lock.
     */
    private boolean gotToken = false;
    /** An invite asked for before the push token was there, looked up once it is. */
    private String inviteNodeIDOnceOnline = null;

    /**
     * The paths of the current send; while it holds any entries, getStillActiveSend is true.
     * clearPathsToSend empties it in place.
     */
    ArrayList<String> pathsOfFilesToSend = null;
    /**
     * Each of these holds the temporary file made for the file now being sent by
     * createIntermediateFileIfNeeded, until cleanIntermediateFiles deletes it and sets the field
     * back to null.
     */
    String tmpFileCurrentSendCompressedPath = null;
    String tmpFileCurrentSendContactVCFPath = null;
    String tmpFileCurrentSendAppInfoFile = null;
    String tmpFileCurrentSendCallLogPath = null;
    String tmpFileCurrentSendSMSPath = null;
    /**
     * When true, image files are re-encoded into a temporary file before sending; it is set from
     * compressIfPhoto_ at the start of each send.
     */
    boolean compressPhotos = false;
    /**
     * When true, APK paths are sent as a JSON description file, and their display names are built
     * with this flag; buildFilenamesFromPathList reads it, so it must be set before the filenames
     * are built.
     */
    private boolean sendAPKInfo = false;
    /**
     * Reported to the interface in onTransferComplete, so the UI can tell whether the transfer
     * began on the WebRTC path.
     */
    boolean xferStartedAsWebRTC = false;
    String otherDeviceNameCurrentTransfer = "";
    String otherDeviceTypeCurrentTransfer = "";


    boolean shuttingDown = false;

    /**
     * The pairing bundle of the running phone duplicate, or null; while it is set,
     * isThisBundlePartOfCurrentPhoneDuplicateTransfer auto-accepts later bundles from its sender.
     */
    BundleMetaData currentPairingBundle = null;
    String currentPairingBundleCode = null;
    /**
     * Starts at -1, which no real file index equals, so the first progress report of every
     * transfer always reaches the UI.
     */
    private int xferProgressNumTransferredSoFar = -1;
    private float xferProgressPercentLastUIUpdate = 0;

    /**
     * Path of the received SMS JSON file that waits for importPermissionRequestAnswered; the empty
     * string means none is waiting.
     */
    String pathToSMSJSONFileForImport = "";

    /**
     * Set true by every onDataConnection and by a matched acknowledgement, not only by pairing,
     * and cleared on completion or on a cancel that leaves no pairing bundle.
     */
    public boolean currentlyPaired = false;

    boolean skipVersionCheck = false;

    /**
     * The number of SMS entries counted in the waiting JSON file, used as the total in the import
     * progress callbacks.
     */
    int numSMSLogEntriesCurrentlyImporting = 0;

    /**
     * Replaced with a new wrapper on each token or push thread, so several background threads may
     * write it.
     */
    private AmazonSNSClientWrapper snsClientWrapper;

    Parameters parameters;
    AppDB appDB;
    AppRMS appRMS;
    AppUtils appUtils;
    FriendManager friendManager;
    AWSManager awsManager;
    RTCManager rtcManager;
    SMSLogManager smsLogManager;

    /**
     * Display names in the same order as pathsOfFilesToSend, rebuilt at the start of each send.
     */
    String[] filenamesOnlyToSend;
    private MelraRioSDKInterface melraRioSDKInterface;
    private Context context;


    public MelraRioSDK(
            Context context_,
            MelraRioSDKInterface melraRioSDKInterface_,
            boolean skipVersionCheck_) throws IOException {

        context = context_;

        parameters = new Parameters();

        melraRioSDKInterface = melraRioSDKInterface_;

        skipVersionCheck = skipVersionCheck_;

        // initialize classes we use to access other functionality
        appRMS = new AppRMS(context);
        // AppDB, AppUtils, AWSManager, RTCManager and SMSLogManager receive this object so they
        // can call back into it; the Context-only helpers are built first.
        appDB = new AppDB(context, this);
        appUtils = new AppUtils(context, this);
        friendManager = new FriendManager(context, appDB);
        awsManager = new AWSManager(context, this);
        rtcManager = new RTCManager(context, this);
        // appUtils must exist before the folder check that follows, and tokenReceiver is a field
        // initializer, so it already exists when the constructor registers it for "tokenReceiver"
        // broadcasts.
        smsLogManager = new SMSLogManager(this);

        //create folder if needed
        appUtils.createMelraRioFolderIfNeeded();

        // Register a receiver for FCM tokens
        LocalBroadcastManager.getInstance(context).registerReceiver(
                tokenReceiver, new IntentFilter("tokenReceiver"));
    }




    /**
     * Copies discoverability and the starting location into appDB's cached fields, loads or makes
     * the installation ID, and only then asks appDB to fill parameters. goOnline and onClose both
     * use the installation ID, so it must be set before the parameter result can lead to going
     * online.
     */
    public void init(
            String appID_,
            double longitude_,
            double latitude_,
            String licenseKey_,
            boolean discoverable_) {



        Log.d(TAG, "init just called: discoverable is " + discoverable_ );

        validateAppIDAndLicenseKey(appID_, licenseKey_);

        appDB.discoverable = discoverable_;
        appDB.longitudeCacheCopy = longitude_;
        appDB.latitudeCacheCopy = latitude_;

        // Returns the stored ID, or makes and stores a new one on first run, so the same
        // installation keeps one ID across restarts.
        uniqueIDForThisInstallation = getUniqueIDForThisInstallation();

        appDB.getParameters(parameters);
    }

    /**
     * Sets shuttingDown first so other code can tell this is a deliberate close. It then leaves
     * the online table, saves friends, drops the inbox listener and stops listening for push
     * tokens until onStart.
     */
    public void onClose() {

        shuttingDown = true;

        appDB.stopOnlinePing();
        // uniqueIDForThisInstallation is still the empty string if onClose runs before init.
        appDB.removeClientFromOnlineTable(uniqueIDForThisInstallation);
        friendManager.removeListenersForFriendDevices();
        friendManager.saveDeviceList();
        appDB.removeInboxListener();
        // Stops token broadcasts from reaching this object; onStart registers the receiver again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenReceiver);
    }

    public void onStart() {

        // A start after onClose is no longer a shutdown: the online ping reschedules again.
        shuttingDown = false;

        // Listen for FCM tokens again after onClose, without registering the receiver twice.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(
                tokenReceiver, new IntentFilter("tokenReceiver"));

        // Without a login or a token there is nothing to publish yet; gotDeviceToken goes online
        // by itself once a token arrives.
        if (loggedIn == false || gotToken == false) {
            return;
        }

        // Go online - first need to init write those in DB, then determine friends changes

        Thread thread = new Thread() {
            @Override public void run() {
                goOnline();
            }
        };
        // goOnline makes several database calls, so it runs on a new thread and onStart returns at
        // once.
        thread.start();
    }


    /**
     * Stores the listener and starts a nearby-devices query at once, rather than waiting for the
     * next goOnline.
     */
    public void setDeviceListListener(DeviceListListener deviceListListener_) {

        deviceListListener = deviceListListener_;

        appDB.queryForNearbyDevices();
    }


    public void setPushToken(String newPushToken_) {

    }


    /**
     * Writes the name both to the database and to local storage; getDisplayName reads only the
     * local copy.
     */
    public void setDisplayName(String displayName_) {

        appDB.setDisplayName(displayName_);
        appRMS.setDisplayName(displayName_);
    }


    public String getDisplayName() {

        return appRMS.getDisplayName();
    }


    public void setLocation(double longitude_, double latitude_) {

        appDB.setLocation(longitude_, latitude_);
    }


    /**
     * Used by onBundleISentAcknowledged when a matched bundle must go through AWS without Wi-Fi.
     * It adds the receiver named in the bundle as a friend, uploads the bundle's files to AWS for
     * that one device unless the bundle is only a pairing bundle, and in both cases reports a data
     * connection with this side as initiator.
     */
    void doAWSRealtimeUploadForDevices(BundleMetaData bundle_) {

        Device recvDevice = friendManager.createDeviceAndAddAsFriend(
                bundle_.recvDeviceID,
                bundle_.recvDeviceName,
                bundle_.recvPushEndpoint,
                bundle_.recvDeviceType);

        ArrayList<Device> devices = new ArrayList<Device>();
        devices.add(recvDevice);

        if (bundle_.isJustPairing == 0) {
            awsManager.uploadFilesToAWS(
                    null,
                    devices,
                    bundle_.bundleID,
                    true,
                    bundle_,
                    null);
        }

        onDataConnection(
                true,
                recvDevice.deviceName,
                recvDevice.deviceType,
                bundle_);
    }



    /**
     * Returns one display name for each path, with the same length and order as the list. For the
     * list ["/a/x.apk", "contact:k1", "/b/c.jpg"], the first name comes from getFileNameForAPKPath
     * with the current sendAPKInfo, the second from makeFilenameForContact, and the third from
     * getNameFromPath. A null path goes to getNameFromPath. One set is shared across the whole
     * loop and passed to makeFilenameForContact for each contact.
     */
    private String[] buildFilenamesFromPathList(ArrayList<String> pathsOfFilesToSend_) {

        int numFiles = pathsOfFilesToSend_.size();
        String[] filenames = new String[numFiles];
        String path = null;
        HashSet<String> nameHash = new HashSet<String>();

        for (int i = 0; i < filenames.length; i++) {
            path = pathsOfFilesToSend_.get(i);

            if (path != null && path.endsWith(APK_EXTENSION)) {
                filenames[i] = appUtils.getFileNameForAPKPath(path, sendAPKInfo);
            }
            else if (path != null && path.startsWith(CONTACT_PATH_IDENTIFIER)) {
                filenames[i] = appUtils.makeFilenameForContact(path, nameHash);
            }
            else {
                filenames[i] = appUtils.getNameFromPath(path);
            }
        }

        return filenames;
    }



    /**
     * Switches the AWS side of the send before the database side, giving both the same bundle
     * head.
     */
    public void switchSendBundleToAWSRealtime(
            DatabaseReference head_,
            String code_,
            String bundleID_)  {

        awsManager.switchSendToAWSRealtimeSend(head_, code_, bundleID_);
        appDB.switchSendBundleToAWSRealtime(head_);
    }


    /**
     * With accept_ false, rejects the inbox bundle and ends any pairing it started. With accept_
     * true, reports the connection, resets per-transfer state, and then picks one of four paths:
     * pairing, WebRTC real-time, cloud real-time, or non-real-time download. A non-null
     * inviteTable_ means the bundle came from an invite rather than the inbox, so the inbox is not
     * updated and the sender is not added as a friend.
     */
    public void acceptBundle(BundleMetaData bundle_, boolean accept_, FBInviteTable inviteTable_) {

        if (accept_) {

            // mark the inbox bundle as accepted
            if (inviteTable_ == null) {
                // Only inbox bundles carry an inbox entry to mark as accepted.
                appDB.acceptInboxBundle(bundle_);
            }

            onDataConnection(
                    false, // IAmInitiator
                    bundle_.senderDeviceName,
                    bundle_.senderDeviceType,
                    bundle_);

            // clear/reset any previous cancel bools on the AWS classes
            awsManager.resetForReceive(false);
            // Runs after onDataConnection, so the friend list and progress counters of the last
            // transfer are cleared before any new file can arrive.
            resetForNextTransfer();

            if (1 == bundle_.isJustPairing) {
                // Remembering the pairing bundle lets onBundleAvailable accept the sender's later
                // file bundles without asking.
                currentPairingBundle = bundle_;

                rtcManager.acceptingPairingBundle();

                // if it is receiveing a new duplicate from the beginning, first: erase the tmp folder
                if (bundle_.startingAtFileNum != null) {

                    // startingAtFileNum is a decimal string; a value that is not a number throws
                    // NumberFormatException here.
                    int startIdx = Integer.parseInt(bundle_.startingAtFileNum);

                    // A start index of 0 means a new duplicate, so earlier temp files and SMS
                    // progress are dropped; a larger index means a resumed duplicate, and the
                    // files already received are kept.
                    if (startIdx == 0) {
                        Log.e(TAG, "=========================");
                        Log.e(TAG, "erasing TMPDUP files...");
                        eraseFolderUsedForPhoneDuplicateTempFiles();
                        Log.e(TAG, "=========================");
                        appRMS.setNumSMSImportedIdx(0); // reset SMS import progress for the new duplicate
                    }
                }
            }
            else if (1 == bundle_.isRealTime
                    && bundle_.isUsingCloud == 0) {
                // A real-time bundle that does not use the cloud is received over WebRTC, which
                // rtcManager takes over from here.
                xferStartedAsWebRTC = true;
                rtcManager.onReceiveBundleAccepted(bundle_);
            }
            else if (1 == bundle_.isRealTime
                    && 1 == bundle_.isUsingCloud) {

                // A real-time cloud bundle adds the sender as a friend and prepares AWS for a
                // real-time receive; the files then come through AWS.
                xferStartedAsWebRTC = false;

                friendManager.createDeviceAndAddAsFriend(
                        bundle_.senderDeviceID,
                        bundle_.senderDeviceName,
                        bundle_.senderPushEndpoint,
                        bundle_.senderDeviceType);

                awsManager.resetForReceive(true);
            }
            else {
                xferStartedAsWebRTC = false;

                // Only inbox bundles add the sender as a friend, and only then is true passed to
                // the download call.
                if (inviteTable_ == null) {
                    friendManager.createDeviceAndAddAsFriend(
                            bundle_.senderDeviceID,
                            bundle_.senderDeviceName,
                            bundle_.senderPushEndpoint,
                            bundle_.senderDeviceType);

                    awsManager.downloadFilesForNonRealtime(bundle_, true);
                }
                else {
                    awsManager.downloadFilesForNonRealtime(bundle_, false);
                }
            }
        }
        else {
            appDB.rejectInboxBundle(bundle_);
            // a declined pairing bundle ends the pairing
            if (1 == bundle_.isJustPairing) {
                currentPairingBundle = null;
                currentPairingBundleCode = null;
            }
        }

    }


    /**
     * True only when a pairing session is active, the new bundle comes from the same sender device
     * as the pairing bundle, and the new bundle is not itself a pairing bundle. A second pairing
     * bundle from the same phone therefore returns false and replaces the current one in
     * onBundleAvailable.
     */
    protected boolean isThisBundlePartOfCurrentPhoneDuplicateTransfer(BundleMetaData newBundleMetaData_) {

        boolean result = currentPairingBundle != null &&
                currentPairingBundle.senderDeviceID.equals(newBundleMetaData_.senderDeviceID) &&
                newBundleMetaData_.isJustPairing == 0;

        return result;
    }




    /**
     * A null bundle is ignored. The interface is told about the bundle in both cases; for a bundle
     * of the running duplicate, acceptBundle has already run by then. Any bundle that neither
     * belongs to the duplicate nor is a pairing bundle ends the pairing session.
     */
    protected void onBundleAvailable(BundleMetaData bundle_, FBInviteTable inviteTable_) {

        if (bundle_ != null) {

            // if this is a new bundle from current sender who has a pairing bundle, accept it automatically
            if (isThisBundlePartOfCurrentPhoneDuplicateTransfer(bundle_)) {
                acceptBundle(bundle_, true, null);
            }
            else {
                if (1 == bundle_.isJustPairing) {
                    currentPairingBundle = bundle_;
                }
                else {
                    currentPairingBundle = null;
                    currentPairingBundleCode = null;
                }
            }

            melraRioSDKInterface.onBundleAvailable(bundle_, inviteTable_);

            // Inbox file bundles also start RTC listening, so senders that do not use the invite
            // tables can push files directly; pairing bundles carry no files.
            if (inviteTable_ == null) {
                // make sure we are listening for RTC sends NOT just from invite DB. Used for web and other lib platforms to send
                if (bundle_.isJustPairing == 0) {
                    rtcManager.receiveFiles(bundle_);
                }
            }
        }
    }




    private void validateAppIDAndLicenseKey(String appID_, String licenseKey_) {
    }


    /**
     * A stored ID that is null, empty or only whitespace is replaced by a new 20-character random
     * string, which is saved so later runs reuse it.
     */
    private String getUniqueIDForThisInstallation() {

        String uniqueID = appRMS.getUniqueIdentifierForThisInstall();

        if (uniqueID == null ||
                uniqueID.trim().length() == 0 ||
                uniqueID.trim().equals("")) {

            uniqueID = appUtils.getRandomAlphaString(20);
            appRMS.setUniqueIdentifierForThisInstall(uniqueID);
        }

        return uniqueID;
    }


    /**
     * Turns the parameter fetch result into one of three errors: NETWORK_ERROR when the fetch
     * failed, INVALID_VERSION when the version check fails and skipVersionCheck is false, and NONE
     * otherwise. onInit is called in every case, before any login steps begin.
     */
    protected void afterParameterGet(boolean success_) {

        Error returnError;
        boolean OKToContinue = false;
        if (success_) {

            // The library version compared against the fetched parameters.
            String libraryAppVersion = "4.0.5";

            Log.d(TAG, "afterParameterGet: appVersion is " + libraryAppVersion);

            if (skipVersionCheck || parameters.isVersionOK(libraryAppVersion)) {
                OKToContinue = true;

                returnError = new Error(context, Error.ErrorCode.NONE);
            }
            else {
                // version not OK
                returnError = new Error(context, Error.ErrorCode.INVALID_VERSION);
            }
        }
        else {
            returnError = new Error(context, Error.ErrorCode.NETWORK_ERROR);
        }

        melraRioSDKInterface.onInit(returnError);

        if (OKToContinue) {

            // Set before the token thread starts, so an onStart after this point can go online
            // once a token is known.
            loggedIn = true;

            // Cognito credentials must exist before gotDeviceToken builds its SNS client from
            // awsManager.cognitoProvider.
            awsManager.createCognitoCredentials();

            Thread getTokenThread = new Thread() {
                @Override public void run() {

                    Log.d(TAG, "Calling getToken()...");
                    // A null or empty token is left alone here; tokenReceiver delivers the token
                    // when it arrives later.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    Log.d(TAG, "Called getToken()");

                    if (token != null && token.length() > 0) {
                        android.util.Log.d(TAG, "Already had device Token!!!!!!");
                        gotDeviceToken(token);
                    }
                }
            };
            getTokenThread.start();
        }
    }




    // Handler for FCM Token receiver
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with a "token" extra lead to going online; any other broadcast is
            // ignored.
            String token = intent.getStringExtra("token");
            if (token != null) {
                Log.d(TAG, "Got token");

                gotDeviceToken(token);
            }
        }
    };



    /**
     * Each call, whether from afterParameterGet or from tokenReceiver, starts its own thread,
     * which registers the FCM token as an SNS platform endpoint and saves the endpoint ARN as this
     * device's push token. A failure is printed and the thread goes on, so goOnline then publishes
     * whatever token appRMS already held. If both sources deliver a token, goOnline runs twice.
     */
    void gotDeviceToken(String fcmToken_) {

        android.util.Log.d(TAG, "GOT TOKEN!!!");

        Thread thread = new Thread() {
            @Override public void run() {

                android.util.Log.d(TAG, "gotDeviceToken: going online now");

                AmazonSNS snsClient = null;

                snsClient = new AmazonSNSClient(awsManager.cognitoProvider);
                snsClientWrapper = new AmazonSNSClientWrapper(snsClient);

                try {
                    String endpointARN = snsClientWrapper.createEndpointArnForPushStuff(
                            AmazonSNSClientWrapper.Platform.GCM,
                            fcmToken_);

                    appRMS.setDevicePushToken(endpointARN);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // checkForInviteAtNode uses the same lock, so an invite request either sees true
                // and runs at once, or has already stored its node ID before this write, where
                // goOnline below will find it.
                synchronized (MelraRioSDK.this) {
                    gotToken = true;
                }

                goOnline();
            }
        };
        thread.start();

    }



    /**
     * Publishes this installation in the online table with its Wi-Fi network name, display name
     * and push token, then starts friend monitoring, the nearby query, the inbox listener and the
     * online ping, and checks for new friends. A deferred invite is handled last and cleared, so
     * it runs at most once.
     */
    private void goOnline() {

        appDB.addClientToOnlineTable(
                uniqueIDForThisInstallation,
                appUtils.getWifiSSID(),
                appRMS.getDisplayName(),
                appRMS.getDevicePushToken());

        friendManager.monitorOnlineStatusOfFriends();

        appDB.queryForNearbyDevices();

        appDB.startListeningToMyInboxForBundles();

        appDB.startOnlinePing();

        appDB.checkForNewFriends();

        if (inviteNodeIDOnceOnline != null) {
            checkForInviteAtNode(inviteNodeIDOnceOnline);
            inviteNodeIDOnceOnline = null;
        }
    }



    protected void onNewFileAvailable(String path_) {

        try {
            // During a duplicate, every received file advances three counters kept as decimal
            // strings on the pairing bundle. For example, counts of "4" received, "10" as the
            // start index and "2048" bytes, with a 512-byte file, become "5", "11" and "2560". The
            // new values are then written to the database, so a resumed duplicate starts after
            // this file.
            if (currentlyPaired && currentPairingBundle != null) {

                int numReceived = 0;
                if (currentPairingBundle.numFilesReceived != null) {
                    numReceived = Integer.parseInt(currentPairingBundle.numFilesReceived);
                }
                numReceived++;
                currentPairingBundle.numFilesReceived = "" + numReceived;

                // increment the starting file index
                int startIdx = 0;
                if (currentPairingBundle.startingAtFileNum != null) {
                    startIdx = Integer.parseInt(currentPairingBundle.startingAtFileNum);
                }
                startIdx++;
                currentPairingBundle.startingAtFileNum = "" + startIdx;

                // increase the stored number of bytes
                long numBytes = 0;
                if (currentPairingBundle.totalNumBytesReceivedThisDuplicate != null) {
                    numBytes = Long.parseLong(currentPairingBundle.totalNumBytesReceivedThisDuplicate);
                }
                numBytes += appUtils.getFileSize(path_);
                currentPairingBundle.totalNumBytesReceivedThisDuplicate = "" + numBytes;

                BundleIDInfo bundleIDInfo = new BundleIDInfo(
                        currentPairingBundle.bundleID,
                        currentPairingBundle.code,
                        currentPairingBundle.recvDeviceID,
                        currentPairingBundle.senderDeviceID);

                appDB.setPhoneDuplicatePairingBundleNumReceived(
                        bundleIDInfo,
                        numReceived,
                        startIdx,
                        numBytes);
            }

            // see if this is a call log file - if so, write it to the call log
            if (path_.toLowerCase().endsWith(CALL_LOG_FILE_EXTENSION)) {

                melraRioSDKInterface.onTransferProgressPaused(0);

                int numCallLogEntriesInFile = appUtils.importCallLogFile(path_);

                melraRioSDKInterface.onNewFileAvailable(path_, numCallLogEntriesInFile);

                melraRioSDKInterface.onTransferProgressResumed();
            }
            else if (path_.toLowerCase().endsWith(SMS_EXTENSION)) {

                // An SMS file is only counted and remembered here; the import waits for
                // importPermissionRequestAnswered.
                numSMSLogEntriesCurrentlyImporting = smsLogManager.countSMSLogEntriesInJSONFile(path_);

                melraRioSDKInterface.onNewFileAvailable(path_, numSMSLogEntriesCurrentlyImporting);

                pathToSMSJSONFileForImport = path_;
            }
            else {
                melraRioSDKInterface.onNewFileAvailable(path_);
            }
        }
        catch (Exception e) {
            e.printStackTrace();

            // just in case
            melraRioSDKInterface.onTransferProgressResumed();
        }
    }


    protected void onTransferSendFileStarted(
            String pathToOriginalFile_,
            String name_,
            long sizeBytesActuallySentFile_,
            long sizeBytesOriginalFile_) {

        melraRioSDKInterface.onTransferSendFileStarted(
                pathToOriginalFile_,
                name_,
                sizeBytesActuallySentFile_,
                sizeBytesOriginalFile_);
    }




    /**
     * Returns a random numeric code of NUM_CHARS_TRANSFER_CODE_REALTIME digits, the length
     * receiveWithCode accepts.
     */
    public String getSendCode() {
        return appUtils.getRandomNumericString(NUM_CHARS_TRANSFER_CODE_REALTIME);
    }



    /**
     * Any non-null code resets the receive state, even one of the wrong length. Only a code whose
     * trimmed length is exactly six goes to rtcManager, and it is passed on as given, untrimmed; a
     * seven-character code returns false. Returns true only when the code was handed on.
     */
    public boolean receiveWithCode(String receiveCode_) {

        boolean sent = false;

        if (receiveCode_ != null) {

            int len = receiveCode_.trim().length();

            // clear/reset any previous cancel bools on the AWS classes
            awsManager.resetForReceive(false);
            resetForNextTransfer();

            if (len == MelraRioSDK.NUM_CHARS_TRANSFER_CODE_REALTIME) {
                rtcManager.receiveWithCode(receiveCode_);
                sent = true;
            }
        }

        return sent;
    }


    public void onInvalidCode(String code_, boolean isRealTime_) {
        melraRioSDKInterface.onInvalidCode(code_, isRealTime_);
    }


    /**
     * Records the other device for the current transfer before notifying the interface, and then
     * marks the SDK as paired for every kind of connection.
     */
    protected void onDataConnection(
            boolean initiator_,
            String otherDeviceName_,
            String otherDeviceType_,
            BundleMetaData bundle_) {

        otherDeviceNameCurrentTransfer = otherDeviceName_;
        otherDeviceTypeCurrentTransfer = otherDeviceType_;
        melraRioSDKInterface.onDataConnection(initiator_, otherDeviceName_, otherDeviceType_, bundle_);

        Log.d(TAG, "onDataConnection: connected");

        setCurrentlyPairedStatus(true);
    }


    protected void onDataConnectionClosed() {

        melraRioSDKInterface.onDataConnectionClosed();
    }




    /**
     * The sender empties its send list; after any send while paired, it also clears the stored
     * duplicate info, so getIsThereAPausedPhoneDuplicateToResume then returns false. The interface
     * also gets the devices added as friends during this transfer and the WebRTC start flag, and
     * the paired status is cleared last.
     */
    protected void onTransferComplete(
            boolean initiator_,
            boolean isRealTime_,
            int numTransferred_,
            int totalNumFilesTransferring_,
            String otherDeviceName_,
            String otherDeviceType_,
            boolean finishedAsRTCTransfer_,
            boolean wasFromInvite_) {

        if (initiator_) {
            clearPathsToSend();

            if (currentlyPaired) {
                appRMS.savePairingBundleInfoForOutstandingPhoneDupSend(null, null, null);
            }
        }

        melraRioSDKInterface.onTransferComplete(initiator_,
                isRealTime_,
                numTransferred_,
                totalNumFilesTransferring_,
                otherDeviceName_,
                otherDeviceType_,
                friendManager.getDevicesAddedThisTransfer(),
                xferStartedAsWebRTC,
                finishedAsRTCTransfer_,
                wasFromInvite_);

        setCurrentlyPairedStatus(false);
    }





    /**
     * Limits UI updates to one per new file or per rise of more than one percent. A change of file
     * index resets the baseline and always notifies. On the same file, a last value of 0.35 lets
     * 0.40 through, because 0.40 is above 0.36, but not 0.355. Reaching 1.0 always notifies. With
     * a file size of 0, float division gives NaN when no bytes were sent, which never notifies, or
     * Infinity, which does.
     */
    protected void onTransferProgress(
            boolean initiator_,
            String otherDeviceName_,
            long numBytesTransferredCurrentFile_,
            long currentFileSizeBytes_,
            int numTransferredSoFar_,
            int totalNumFilesTransferring_,
            String currentFileName_) {

        boolean notifyUI = false;
        if (xferProgressNumTransferredSoFar != numTransferredSoFar_) {
            xferProgressNumTransferredSoFar = numTransferredSoFar_;
            xferProgressPercentLastUIUpdate = 0;
            notifyUI = true;
        }
        else {
            // not a new file download - we have first message
            float percentProgress = (float)numBytesTransferredCurrentFile_ / (float)currentFileSizeBytes_;

            // only update if there is >%1 change
            if (percentProgress > (xferProgressPercentLastUIUpdate + 0.01) || percentProgress >= 1.0) {

                xferProgressPercentLastUIUpdate = percentProgress;
                notifyUI = true;
            }
        }


        if (!notifyUI) {
            Log.d(TAG, "NOT NOTIFYING UI: xferSoFar: " + xferProgressNumTransferredSoFar + ", numTransferredSoFar: " + numTransferredSoFar_);
        }

        if (notifyUI) {
            melraRioSDKInterface.onTransferProgress(
                    initiator_,
                    otherDeviceName_,
                    numBytesTransferredCurrentFile_,
                    currentFileSizeBytes_,
                    numTransferredSoFar_,
                    totalNumFilesTransferring_,
                    currentFileName_);
        }
    }



    public void sendPushMessage(final String endpointARN_, final String msg_) {

        // A null or blank endpoint is ignored without starting a thread.
        if (endpointARN_ == null || endpointARN_.trim().length() == 0) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    Log.d(TAG, "Sending push message (" + msg_ + ")to " + endpointARN_);

                    // Each push builds a new SNS client from the current Cognito credentials.
                    AmazonSNS snsClient = new AmazonSNSClient(awsManager.cognitoProvider);
                    snsClientWrapper = new AmazonSNSClientWrapper(snsClient);

                    PublishResult result = null;
                    try {
                        result = snsClientWrapper.myPublish(endpointARN_, msg_);
                    }
                    catch (EndpointDisabledException e) {

                        Log.d(TAG, "ENDPOINT DISABLED!!! Trying to enable it...");

                        SetEndpointAttributesRequest seaRequest = new SetEndpointAttributesRequest();
                        seaRequest.addAttributesEntry("Enabled", "true");
                        seaRequest.setEndpointArn(endpointARN_);
                        snsClient.setEndpointAttributes(seaRequest);

                        snsClientWrapper = new AmazonSNSClientWrapper(snsClient);

                        try {
                            Log.d(TAG, "Sleeping...");
                            Thread.sleep(5000);
                        }
                        catch (Exception sleepEx) {

                        }

                        Log.d(TAG, "trying to push again...");

                        try {
                            result = snsClientWrapper.myPublish(endpointARN_, msg_);
                        }
                        catch (Exception ee) {
                            android.util.Log.d(TAG, "Tried to enable endpoint and push again, but still failed!");
                            ee.printStackTrace();
                        }
                    }

                    Log.d(TAG, "just published...");

                    // A null result means neither publish attempt returned, and it is only logged;
                    // no failure reaches the caller.
                    if (result != null) {
                        Log.d(TAG, "publish result is " + result.toString());
                    }
                    else {
                        Log.d(TAG, "Publish error!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }

                }
                catch (Exception e) {

                    e.printStackTrace();

                }
            }
        };
        thread.start();

    }

    public void sendPushToEndpointSayingNewFiles(String endpointARN_, int numFiles_) {

        try {
            // The plural message is the default and the singular one is used only for exactly one
            // file; with numFiles_ of 3, PLACEHOLDER_NUM becomes "3".
            String msg = context.getString(R.string.MANY_FILES_FROM_THEM);
            if (numFiles_ == 1) {
                msg = context.getString(R.string.ONE_FILE_FROM_THEM);
            }
            msg = msg.replace(PLACEHOLDER_STRING, getDisplayName());
            msg = msg.replace(PLACEHOLDER_NUM, "" + numFiles_);

            sendPushMessage(endpointARN_, msg);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * True while the current send list holds at least one path.
     */
    public boolean getStillActiveSend() {
        boolean result = false;

        if (pathsOfFilesToSend != null && pathsOfFilesToSend.size() > 0) {
            result = true;
        }

        return result;
    }



    /**
     * The first pass cancels the pairing bundle with the duplicate-pause flag set, which also
     * clears currentPairingBundle. The second pass cancels as a plain send without that flag.
     */
    public void pausePhoneDuplicateTransfer() {
        cancelSend(true, true);
        cancelSend(false, false);
    }



    /**
     * Stops RTC and AWS sending, then clears the send list. A pairing cancel also clears the
     * pairing state and the paired flag. A plain cancel clears the paired flag only when no
     * pairing session remains, so cancelling one file bundle inside a duplicate keeps the SDK
     * paired. Any exception is printed and swallowed.
     */
    public void cancelSend(boolean cancelPairingBundle_, boolean isPhoneDuplicatePause_) {

        try {
            // we cancel everything that may be in progress of sending
            rtcManager.cancelSendReceive(false, true, cancelPairingBundle_, true, isPhoneDuplicatePause_);
            awsManager.cancelTransfer(true);

            clearPathsToSend();

            if (cancelPairingBundle_) {
                resetForNextPairingBundleTransfer(false);
            }

            if (cancelPairingBundle_) {
                setCurrentlyPairedStatus(false);
            }
            else {
                // depends on state of current pairing bundle
                if (currentPairingBundle == null) {
                    setCurrentlyPairedStatus(false);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Clears in place, so getStillActiveSend turns false while the list object stays.
     */
    void clearPathsToSend() {

        if (pathsOfFilesToSend != null) {
            pathsOfFilesToSend.clear();
        }
    }


    /**
     * Receive-side version of cancelSend with the same pairing rules; it leaves the send list
     * alone and does not catch exceptions.
     */
    public void cancelReceive(boolean cancelPairingBundle_) {

        rtcManager.cancelSendReceive(false, false, cancelPairingBundle_, true, false);
        awsManager.cancelTransfer(false);

        if (cancelPairingBundle_) {
            resetForNextPairingBundleTransfer(false);
        }

        if (cancelPairingBundle_) {
            setCurrentlyPairedStatus(false);
        }
        else {
            // depends on state of current pairing bundle
            if (currentPairingBundle == null) {
                setCurrentlyPairedStatus(false);
            }
        }
    }


    /**
     * A null bundle counts as a plain cancel. The interface hears of it only while
     * currentlyPaired, and before this method may clear that flag. The pairing and paired-state
     * rules are the same as in cancelSend.
     */
    void onOtherDeviceCanceled(boolean IAmInitiator_, BundleMetaData bundleCanceled_, boolean senderPausedDuplicate_) {

        Log.d(TAG, "@@@@@@@@@@@@@ Other device canceled...");

        boolean cancelWasPairingBundleCancel_ = false;
        if (bundleCanceled_ != null) {
            if (1 == bundleCanceled_.isJustPairing) {
                cancelWasPairingBundleCancel_ = true;
            }
        }

        rtcManager.cancelSendReceive(false, IAmInitiator_, cancelWasPairingBundleCancel_, false, false);

        if (IAmInitiator_) {
            clearPathsToSend();
        }

        awsManager.cancelTransfer(IAmInitiator_);


        if (cancelWasPairingBundleCancel_) {
            resetForNextPairingBundleTransfer(false);
        }

        if (currentlyPaired) {
            melraRioSDKInterface.onOtherDeviceCanceled(IAmInitiator_, cancelWasPairingBundleCancel_, senderPausedDuplicate_);
        }


        if (cancelWasPairingBundleCancel_) {
            setCurrentlyPairedStatus(false);
        }
        else {
            // depends on state of current pairing bundle
            if (currentPairingBundle == null) {
                setCurrentlyPairedStatus(false);
            }
        }

    }


    /**
     * The receiver is told through the pairing bundle's database head only when a pairing bundle
     * exists; the reset, with its done message, runs in both cases.
     */
    public void markPairingBundleDuplicateFinished() {

        // tells the receiver through the pairing bundle, then resets all
        if (currentPairingBundle != null) {
            appDB.markPairingBundleDuplicateFinished(RTCManager.getBundleHead(currentPairingBundle, currentPairingBundle.code));
        }
        resetForNextPairingBundleTransfer(true);
    }




    /**
     * Returns at once for an empty list, and does nothing unless there is an invite node or at
     * least one device. On a new thread it picks real time only when there is no invite, exactly
     * one device, and that device is online; two devices, for example, always go non-real-time.
     * Both the paths and the devices are copied first, so later changes by the caller cannot reach
     * the running send.
     */
    public void startSendWithDevices(
            final ArrayList<String> pathsOfFilesToSend_,
            final ArrayList<Device> devices_,
            final boolean compressIfPhoto_,
            final String inviteNodeID_,
            final BundleNumEachMediaType bundleNumEachMediaType_) {

        if (pathsOfFilesToSend_ == null || pathsOfFilesToSend_.size() == 0) {
            return;
        }

        if (inviteNodeID_ != null || (devices_ != null && devices_.size() != 0)) {

            // Starts with APK info off, so a non-real-time send to several devices or to an invite
            // never sends APK descriptions.
            setSendAPKInfo(false);

            new Thread(new Runnable() {
                public void run () {

                    boolean doRealTimeSend = true;
                    if (inviteNodeID_ != null) {
                        doRealTimeSend = false;
                    }
                    else if (devices_ != null && devices_.size() > 1) {
                        doRealTimeSend = false;
                    }
                    else if (devices_ != null && devices_.get(0).online == false) {
                        doRealTimeSend = false;
                    }

                    ArrayList<Device> devices = null;
                    if (inviteNodeID_ == null && devices_ != null) {
                        devices = cloneDeviceList(devices_);
                    }

                    if (doRealTimeSend) {
                        Device recvDevice = devices.get(0);

                        // APK descriptions go only to an iPhone receiver or during a paired
                        // session.
                        if (recvDevice.getIsDeviceAnIphone() || currentlyPaired) {
                            setSendAPKInfo(true);
                        }
                        else {
                            setSendAPKInfo(false);
                        }

                        sendRealTime(
                                cloneList(pathsOfFilesToSend_),
                                null,
                                compressIfPhoto_,
                                recvDevice,
                                bundleNumEachMediaType_);
                    }
                    else {

                        if (devices != null && 1 == devices.size()) {
                            // only if we have just 1 and we are paired scenario, do we send APK Data
                            if (devices.get(0).getIsDeviceAnIphone() || currentlyPaired) {
                                setSendAPKInfo(true);
                            }
                        }

                        sendNonRealTimeToDevices(
                                cloneList(pathsOfFilesToSend_),
                                devices,
                                compressIfPhoto_,
                                inviteNodeID_);
                    }
                }
            }).start();
        }
    }



    /**
     * Unlike startSendWithDevices, this runs on the calling thread and sends APK info only for a
     * phone duplicate.
     * Returns false for an empty list or a null code.
     */
    public boolean startSendWithRTCode(
            final ArrayList<String> pathsOfFilesToSend_,
            final String code_,
            final boolean compressIfPhoto_,
            final BundleNumEachMediaType bundleNumEachMediaType_) {

        boolean started = false;

        if (pathsOfFilesToSend_ == null || pathsOfFilesToSend_.size() == 0) {
            return started;
        }

        if (code_ != null) {

            // A non-null media-type breakdown marks a phone duplicate, and only that turns APK
            // info on.
            setSendAPKInfo(bundleNumEachMediaType_ != null);

            sendRealTime(
                    cloneList(pathsOfFilesToSend_),
                    code_,
                    compressIfPhoto_,
                    null,
                    bundleNumEachMediaType_);

            started = true;
        }

        return started;
    }


    /**
     * Builds a separate list with new String copies, so clearing pathsOfFilesToSend never empties
     * the caller's list; a null entry throws NullPointerException in the String constructor.
     */
    private ArrayList<String> cloneList(ArrayList<String> list_) {
        ArrayList<String> clone = new ArrayList<String>(list_.size());
        for (String item: list_) {
            String str = new String(item);
            clone.add(str);
        }

        return clone;
    }

    /**
     * Copies each device through Device's copy constructor.
     */
    private ArrayList<Device> cloneDeviceList(ArrayList<Device> list_) {
        ArrayList<Device> clone = new ArrayList<Device>(list_.size());
        for (Device item: list_) {
            clone.add(new Device(item));
        }

        return clone;
    }


    /**
     * Resets per-transfer state, stores the paths, builds the names after sendAPKInfo has been
     * set, and uploads under a new random bundle ID. It then reports a data connection using the
     * first device's name and type, or empty strings for an invite send with no devices.
     */
    private void sendNonRealTimeToDevices(
            ArrayList<String> pathsOfFilesToSend_,
            ArrayList<Device> devices_,
            boolean compressIfPhoto_,
            String inviteNodeID_) {

        xferStartedAsWebRTC = false;

        resetForNextTransfer();


        pathsOfFilesToSend = pathsOfFilesToSend_;

        compressPhotos = compressIfPhoto_;

        filenamesOnlyToSend = buildFilenamesFromPathList(pathsOfFilesToSend_);

        String bundleID = appUtils.getRandomAlphaString(AppDB.NUM_CHARS_FOR_BUNDLE_INDEX);

        awsManager.uploadFilesToAWS(
                null,
                devices_,
                bundleID,
                false,
                null,
                inviteNodeID_);

        String otherDeviceName = "";
        String otherDeviceType = "";
        if (devices_ != null && devices_.size() > 0) {
            Device d = devices_.get(0);
            if (d != null) {
                otherDeviceName = d.deviceName;
                otherDeviceType = d.deviceType;
            }
        }

        onDataConnection(true, otherDeviceName, otherDeviceType, null);
    }


    /**
     * On Wi-Fi, a device send creates a bundle for that device keyed by a random bundle ID,
     * delivers it to the device's inbox, and starts RTC without a code. A code send creates an
     * unaddressed bundle keyed by the code and starts RTC with it. Without Wi-Fi, a code send
     * writes the bundle at the code through AWS and waits for a match, and a device send delivers
     * bundles to the inboxes of the one-device list.
     */
    private void sendRealTime(
            ArrayList<String> pathsOfFilesToSend_,
            String code_,
            boolean compressIfPhoto_,
            Device device_,
            BundleNumEachMediaType bundleNumEachMediaType_) {

        resetForNextTransfer();

        pathsOfFilesToSend = pathsOfFilesToSend_;

        compressPhotos = compressIfPhoto_;

        filenamesOnlyToSend = buildFilenamesFromPathList(pathsOfFilesToSend_);

        String bundleID = appUtils.getRandomAlphaString(AppDB.NUM_CHARS_FOR_BUNDLE_INDEX);

        ArrayList<Device> devices = new ArrayList<Device>();
        devices.add(device_);

        if (appUtils.isConnectedWifi() || FORCE_AWS_FOR_TESTING) {

            xferStartedAsWebRTC = true;

            if (code_ == null) {
                BundleMetaData sendBundle = appDB.createBundle(
                        filenamesOnlyToSend,
                        device_, // send to this one specific device
                        true,        // is real time send
                        bundleID,           // this way WEB side can get deliveryBundleNodeID from this
                        false,
                        bundleNumEachMediaType_,
                        null);

                appDB.deliverBundleToDevice(sendBundle);

                rtcManager.send(null, sendBundle);
            }
            else {

                BundleMetaData sendBundle = appDB.createBundle(
                        filenamesOnlyToSend,
                        null,       // receiver of bundle will choose which device to accept from
                        true,      // is real time
                        code_,
                        false,
                        bundleNumEachMediaType_,
                        code_);

                rtcManager.send(code_, sendBundle);
            }
        }
        else {

            xferStartedAsWebRTC = false;

            // either a code send or direct rtc send

            // use AWS
            if (code_ != null) {
                awsManager.writeBundleAtCodeAndListenForMatch(code_, true, true);
            }
            else {

                // direct RTC send with out code...

                appDB.deliverBundlesToInboxes(
                        filenamesOnlyToSend,
                        devices,
                        true,    // send directly
                        bundleID,   // used so the web version can get and use the delivery bundle nodeID
                        true,  // it is RTC for iOS purposes
                        bundleNumEachMediaType_);
            }
        }
    }


    /**
     * Handles the receiver's answer to a bundle this device sent. Because && binds tighter than
     * ||, it goes on for a pairing bundle or whenever a send is still active, and otherwise
     * returns without calling the interface. A "matched" status starts the file flow, while any
     * other status reports acceptance as false.
     */
    protected void onBundleISentAcknowledged(DatabaseReference head_, BundleMetaData bundle_, String code_) {

        // the receiver has responded to this bundle

        boolean bundleWasAcceptedByReceiver = false;
        setSendAPKInfo(false);


        Log.d(TAG, "onBundleISentAcknowledged: RECEIVING DEVICE MEMORY: " + bundle_.recvAvailableBytesExternal);

        if (bundle_ != null && 1 == bundle_.isJustPairing ||
                getStillActiveSend()) {

            // APK info is turned on for an iPhone receiver, during a paired session, or for a
            // phone replica bundle.
            if (bundle_.getIsRecvDeviceAnIphone() || currentlyPaired || 1 == bundle_.isPhoneReplicate) {
                setSendAPKInfo(true);
            }

            if (bundle_.matchStatus.equals("matched")) {

                Log.d(TAG, "RECEIVING DEVICE MEMORY (matched): " + bundle_.recvAvailableBytesExternal);

                // The receiver's free space, pause support, code and device ID are copied into the
                // pairing bundle, and the IDs are stored so a paused duplicate can be found and
                // resumed later.
                if (bundle_ != null && 1 == bundle_.isJustPairing && currentPairingBundle != null) {
                    currentPairingBundle.recvAvailableBytesExternal = bundle_.recvAvailableBytesExternal;
                    currentPairingBundle.recvSupportsDupPause = bundle_.recvSupportsDupPause;
                    currentPairingBundle.code = code_;
                    currentPairingBundle.recvDeviceID = bundle_.recvDeviceID;

                    appRMS.savePairingBundleInfoForOutstandingPhoneDupSend(currentPairingBundle.bundleID, currentPairingBundle.code, currentPairingBundle.recvDeviceID);
                }


                // A receiver that must use the cloud gets an AWS upload addressed by the code, and
                // the connection is reported with "computer" as both name and type.
                if ("1".equals(bundle_.recvMustUseCloud)) {

                    awsManager.sendHead = head_;

                    awsManager.uploadFilesToAWS(
                            code_,
                            null,
                            bundle_.bundleID,
                            true,
                            bundle_,
                            null);

                    onDataConnection(true, "computer", "computer", bundle_);
                }
                else if (appUtils.isConnectedWifi() || FORCE_AWS_FOR_TESTING) {
                    // this starts the actual flow of files for a real-time send
                    if (code_ == null) {
                        rtcManager.onBundleAcceptedByReceiver(bundle_);
                    }
                    else {
                        rtcManager.realTimeCodeMatchedByReceiver(code_);
                    }
                }
                else {

                    awsManager.sendHead = head_;

                    // upload the files!!
                    doAWSRealtimeUploadForDevices(bundle_);
                }

                bundleWasAcceptedByReceiver = true;

                setCurrentlyPairedStatus(true);
            }

            // if the user cancels the transfer at a sending state
            // we get called back here because the database is removed
            // cancel 1 version or old will run and put us back in a weird state

            boolean codeSend = false;
            // A null or blank code counts as a direct device send, not a code send.
            if (code_ != null && code_.trim().length() > 0) {
                codeSend = true;
            }

            melraRioSDKInterface.onBundleISentAcknowledged(bundleWasAcceptedByReceiver, bundle_, codeSend);
        }
    }




    /**
     * Null or blank IDs are ignored; after a delete, any listener gets the new sorted device list.
     */
    public void deleteFriendDevice(String deviceID_) {

        if (deviceID_ != null && deviceID_.trim().length() > 0) {

            friendManager.deleteDeviceFromFriendsList(deviceID_);

            if (deviceListListener != null) {
                deviceListListener.onDeviceListChanged(friendManager.getSortedDevices());
            }
        }
    }



    public void setPublicDiscoverability(boolean flag_) {

        appDB.setPublicDiscoverability(flag_);
    }



    /**
     * True only when the parameter is exactly 1.
     */
    public boolean getAllowedToCloseAds() {
        if (1 == parameters.PARAMETER_ALLOW_AD_TO_BE_DISCARDED) {
            return true;
        }
        else {
            return false;
        }
    }




    /**
     * These ad getters all return true unless their parameter is exactly 1.
     */
    public boolean getShowAdOnVideoTab() {
        if (1 != parameters.PARAMETER_KILL_AD_VIDEO_TAB_BLOCK) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Reads the same video-tab parameter as getShowAdOnVideoTab, so the two always return the same
     * answer.
     */
    public boolean getShowAdOnContactTab() {
        if (1 != parameters.PARAMETER_KILL_AD_VIDEO_TAB_BLOCK) {
            return true;
        }
        else {
            return false;
        }
    }


    public boolean getShowInterstitialAfterSend() {
        if (1 != parameters.PARAMETER_KILL_AD_INTERSTITIAL_AFTER_SEND) {
            return true;
        }
        else {
            return false;
        }
    }


    public boolean getShowInterstitialAfterReceive() {
        if (1 != parameters.PARAMETER_KILL_AD_INTERSTITIAL_AFTER_RECEIVE) {
            return true;
        }
        else {
            return false;
        }
    }


    public boolean getShowAdOnAppsTab() {
        if (1 != parameters.PARAMETER_KILL_AD_APPS_TAB) {
            return true;
        }
        else {
            return false;
        }
    }



    /**
     * Builds the invite node from this installation's ID, display name and stored push token.
     */
    public void createInvite() {

        appDB.createInviteNode(
                uniqueIDForThisInstallation,
                appRMS.getDisplayName(),
                appRMS.getDevicePushToken());
    }


    void onInviteNodeCreated(String inviteNodeID_, boolean success_) {
        melraRioSDKInterface.onInviteCreated(inviteNodeID_, success_);
    }


    void onNewInviteFriendAdded(String deviceName_, String deviceType_) {
        melraRioSDKInterface.onNewInviteFriendAdded(deviceName_, deviceType_);
    }



    public synchronized void checkForInviteAtNode(final String inviteNodeID_) {

        // The new-friends record this leaves for the inviter carries our push token: wait for it.
        if (gotToken == false) {
            inviteNodeIDOnceOnline = inviteNodeID_;
            return;
        }
        // The database lookup runs on its own thread, so the lock is released as soon as the
        // thread starts.
        new Thread(new Runnable() {
            public void run() {
                appDB.checkForInviteAtNode(inviteNodeID_);
            }
        }).start();
    }


    Context getContext() {
        return context;
    }


    void onTransferDownloadFileStarted(String path_) {

        melraRioSDKInterface.onTransferDownloadFileStarted(path_);
    }



    public String markStringAsContact(String contactLookupKey_) {

        return appUtils.markStringAsContact(contactLookupKey_);
    }


    /**
     * Returns the path of a temporary file to send in place of path_, or null to send the
     * original. The checks run in order: contact, APK only when sendAPKInfo is set, call log, SMS
     * log, then image only when compressPhotos is set; the first match wins. For example, a
     * "contact:" path always becomes a VCF file, even when compression is on. On a file that needs
     * none, and on any exception, four of the temp fields are cleared, but the SMS one is not.
     */
    String createIntermediateFileIfNeeded(String path_) {

        String result = null;
        String pathToSend = null;

        try {
            // handle contacts
            if (appUtils.isPathAContact(path_)) {
                tmpFileCurrentSendContactVCFPath = appUtils.makeTempVCFFile(path_);
                pathToSend = tmpFileCurrentSendContactVCFPath;
            }
            // handle APKs if we want to send folder info
            else if (sendAPKInfo && appUtils.isPathAnAPK(path_)) {
                tmpFileCurrentSendAppInfoFile = appUtils.writeJSONFileForAPKDesc(path_);
                pathToSend = tmpFileCurrentSendAppInfoFile;
            }
            else if (appUtils.isPathCallLog(path_)) {
                tmpFileCurrentSendCallLogPath = appUtils.makeCallLogFile();
                pathToSend = tmpFileCurrentSendCallLogPath;
            }
            else if (appUtils.isPathSMSLog(path_)) {
                tmpFileCurrentSendSMSPath = appUtils.makeSMSFile();
                pathToSend = tmpFileCurrentSendSMSPath;
            }
            else if (compressPhotos && appUtils.isImageFile(path_)) {
                tmpFileCurrentSendCompressedPath = appUtils.decodeFile(path_, "");
                pathToSend = tmpFileCurrentSendCompressedPath;
            }
            else {
                // not a contact or a photo
                tmpFileCurrentSendCompressedPath = null;
                tmpFileCurrentSendContactVCFPath = null;
                tmpFileCurrentSendAppInfoFile = null;
                tmpFileCurrentSendCallLogPath = null;
            }

            result = pathToSend;
        }
        catch (Exception e) {
            e.printStackTrace();

            tmpFileCurrentSendCompressedPath = null;
            tmpFileCurrentSendContactVCFPath = null;
            tmpFileCurrentSendAppInfoFile = null;
            tmpFileCurrentSendCallLogPath = null;
        }

        return result;
    }


    /**
     * Falls back to the original path whenever no intermediate file was made, including after a
     * failure.
     */
    public String getPathToOriginalOrTemp(String path_) {

        String pathToSend = path_;

        // if is contact or is image and compress
        String tmpFileForSend = createIntermediateFileIfNeeded(path_);
        if (tmpFileForSend != null) {
            pathToSend = tmpFileForSend;
        }

        return pathToSend;
    }



    /**
     * Deletes at most one temporary file per call, the first one set in the order contact,
     * compressed image, APK info, call log, SMS; the APK and image files count only while their
     * send flags are still set.
     */
    void cleanIntermediateFiles() {

        if (tmpFileCurrentSendContactVCFPath != null) {
            appUtils.deleteFileInTMMFolder(tmpFileCurrentSendContactVCFPath);
            tmpFileCurrentSendContactVCFPath = null;
        }
        else if (compressPhotos && tmpFileCurrentSendCompressedPath != null) {
            appUtils.deleteFileInTMMFolder(tmpFileCurrentSendCompressedPath);
            tmpFileCurrentSendCompressedPath = null;
        }
        else if (sendAPKInfo && tmpFileCurrentSendAppInfoFile != null) {
            appUtils.deleteFileInTMMFolder(tmpFileCurrentSendAppInfoFile);
            tmpFileCurrentSendAppInfoFile = null;
        }
        else if (tmpFileCurrentSendCallLogPath != null) {
            appUtils.deleteFileInTMMFolder(tmpFileCurrentSendCallLogPath);
            tmpFileCurrentSendCallLogPath = null;
        }
        else if (tmpFileCurrentSendSMSPath != null) {
            appUtils.deleteFileInTMMFolder(tmpFileCurrentSendSMSPath);
            tmpFileCurrentSendSMSPath = null;
        }
    }



    public void sendPairingBundle(Device recvDevice_, String code_) {

        appDB.createAndSendPairingBundleToDevice(recvDevice_, code_);
    }


    /**
     * Clears the pairing session and the progress baseline, and forgets the waiting SMS file. The
     * interface then gets an SMS-import-complete call with 0 done out of the counted total, so any
     * import progress shown is closed.
     */
    void resetForNextPairingBundleTransfer(boolean showDoneMessage_) {

        currentPairingBundle = null;
        currentPairingBundleCode = null;
        xferProgressNumTransferredSoFar = -1;
        xferProgressPercentLastUIUpdate = 0;
        pathToSMSJSONFileForImport = "";


        // this resets the duplication task - things are saved in RMS
        // just make sure they have no sms import in progress....
        melraRioSDKInterface.onSMSImportComplete(0, numSMSLogEntriesCurrentlyImporting, showDoneMessage_);
    }

    /**
     * Per-transfer reset that leaves the pairing session in place.
     */
    void resetForNextTransfer() {
        friendManager.resetForTransfer();
        xferProgressNumTransferredSoFar = -1;
        xferProgressPercentLastUIUpdate = 0;
        numSMSLogEntriesCurrentlyImporting = 0;
    }



    void onSenderSaysDuplicateFinished(boolean IAmInitiator_) {
        // later bundles from that phone are offered again; a running import goes on
        currentPairingBundle = null;
        currentPairingBundleCode = null;
    }



    /**
     * When granted, runs the SMS import on a new thread, starting the progress at the stored
     * index, or at 1 when that index is 0. Only a completed import deletes the JSON file, resets
     * the stored index and reports completion, so an import that stops early can continue from the
     * stored index. When declined, the file is deleted and completion is reported with 0 imported.
     */
    public void importPermissionRequestAnswered(boolean granted_) {

        Log.d(TAG, "importPermissionRequestAnswered: " + granted_);

        if (granted_) {

            new Thread(new Runnable() {
                public void run() {

                    int initialValueForProgress = appRMS.getNumSMSImportedIdx();

                    // it was starting with a 0 idx when sent to the UI -
                    // to make UI look right, we set to 1
                    if (initialValueForProgress == 0) {
                        initialValueForProgress = 1;
                    }

                    melraRioSDKInterface.onSMSImportStart(numSMSLogEntriesCurrentlyImporting, initialValueForProgress);

                    boolean completed = smsLogManager.readJSONFromFileAndImport(pathToSMSJSONFileForImport);

                    if (completed) {
                        deleteSMSImportFileAndResetCount();
                        melraRioSDKInterface.onSMSImportComplete(smsLogManager.currentSMSImportIdx, numSMSLogEntriesCurrentlyImporting, true);
                    }
                }
            }).start();
        }
        else {

            Toast.makeText(getContext(), context.getString(R.string.IMPORT_SKIPPED), Toast.LENGTH_LONG).show();

            deleteSMSImportFileAndResetCount();

            // we set this to zero because user said they didn't care about import at all
            melraRioSDKInterface.onSMSImportComplete(0, numSMSLogEntriesCurrentlyImporting, true);
        }
    }

    /**
     * Resetting the stored index makes the next import start from the first message.
     */
    private void deleteSMSImportFileAndResetCount() {

        appUtils.deleteFileAtStringPath(pathToSMSJSONFileForImport);

        appRMS.setNumSMSImportedIdx(0);
    }


    public void updateUIWithSMSImportProgress(int currentIdx_, int totalImporting_, boolean isInitializingState_) {
        melraRioSDKInterface.onSMSImportProgress(currentIdx_, totalImporting_, isInitializingState_);
    }


    public int getCountNumSMSMessagesOnDevice() {

        int result = smsLogManager.getCountOfMessagesOnDevice();

        return result;
    }


    public void setCurrentlyPairedStatus(boolean flag_) {
        currentlyPaired = flag_;

        Log.d(TAG, "---->setCurrentPairedStatus: " + flag_);
    }


    void setTransferType(TRANSFER_TYPE transferType_) {
       melraRioSDKInterface.onTransferTypeDecided(transferType_);
    }


    void setSendAPKInfo(boolean flag_) {
        sendAPKInfo = flag_;
    }



    /**
     * True when stored duplicate info has a bundle ID; any exception while reading it gives false.
     */
    public boolean getIsThereAPausedPhoneDuplicateToResume() {

        boolean found = false;

        try {
            BundleIDInfo bundleIDInfo = appRMS.getPairingBundleInfoForOutstandingPhoneDupSend();
            if (bundleIDInfo.bundleID != null) {
                found = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return found;
    }



    /**
     * Clears the stored duplicate info, after which getIsThereAPausedPhoneDuplicateToResume
     * returns false.
     */
    public void stopPhoneDuplicate() {
        appRMS.savePairingBundleInfoForOutstandingPhoneDupSend(null, null, null);
    }




    /**
     * Uses the stored bundle ID, code and receiver ID to look up the paused pairing bundle in the
     * database.
     */
    public void queryForOngoingPairingBundle() {

        BundleIDInfo bundleIDInfo = appRMS.getPairingBundleInfoForOutstandingPhoneDupSend();

        appDB.queryForOngoingPairingBundleAtHead(bundleIDInfo);
    }


    void onPairingBundleForOngoingDupSendQueryResult(BundleMetaData bundle_) {
        Log.e(TAG, "onPairingBundleForOngoingDupSendQueryResult");

        melraRioSDKInterface.onPairingBundleForOngoingDupSendQueryResult(bundle_);
    }


    public void resumeAPausedPhoneDuplicate(BundleMetaData pausedPairingBundle_) {

        appDB.createAResumedPairingBundleAndSendToInbox(pausedPairingBundle_);
    }



    /**
     * Creates the folder when it is absent; the result of mkdir is not checked, so callers test
     * exists() on the returned folder.
     */
    private File getPointerToTmpDupFolder() {

        String extr = Environment.getExternalStorageDirectory().toString();
        File mFolder = new File(extr + File.separator + MELRARIO_TMP_PHONE_DUP_DIR);
        if (!mFolder.exists()) {
            mFolder.mkdir();
        }

        return mFolder;
    }



    public ArrayList<String> getAllReceivedDuringPhoneDuplicateContacts() {

        return getAllFilesFromPhoneDupTmpFolderWithGivenExtension(CONTACT_EXTENSION);
    }


    public ArrayList<String> getAllReceivedDuringPhoneDuplicateApps() {

        return getAllFilesFromPhoneDupTmpFolderWithGivenExtension(APK_INFO_ONLY_EXTENSION);
    }


    /**
     * Besides answering, this stores the count and path of the first SMS file found, which
     * importPermissionRequestAnswered then uses to continue the import.
     */
    public boolean checkDidReceiveSMSLog() {

        boolean result = false;

        // since we only send/receive ONE of these, we can just do it the "old" way here
        try {
            ArrayList<String> paths = getAllFilesFromPhoneDupTmpFolderWithGivenExtension(SMS_EXTENSION);
            if (paths != null && paths.size() != 0) {

                // we set this, so we can update total # of messages in progress bar for state
                numSMSLogEntriesCurrentlyImporting = smsLogManager.countSMSLogEntriesInJSONFile(paths.get(0));

                // We set this, so we can get it from UI and continue import
                pathToSMSJSONFileForImport = paths.get(0);

                result = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Returns null when the folder is missing or on any error, and an empty list when no file
     * matches. The extension is lower-cased and compared with the lower-cased path, so ".VCF" and
     * ".vcf" match the same files, and the combined contacts file is always left out.
     * File.listFiles returns null on an I/O error; the loop then throws and the catch also returns
     * null.
     */
    public ArrayList<String> getAllFilesFromPhoneDupTmpFolderWithGivenExtension(String extension_) {

        ArrayList<String> paths = new ArrayList<String>();

        try {
            File tmpFolder = getPointerToTmpDupFolder();

            String extension = extension_.toLowerCase();

            if (tmpFolder.exists()) {

                File[] files = tmpFolder.listFiles();

                for(File file : files) {

                    if(file.exists()) {

                        String path = file.getAbsolutePath();

                        if (path != null &&
                                !path.toLowerCase().endsWith(COMBINED_CONTACTS_FILE_FOR_IMPORT_NAME) &&
                                path.toLowerCase().endsWith(extension)) {
                            paths.add(path);
                        }
                    }
                }
            }
            else {
                paths = null; // no folder
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            paths = null;
        }

        return paths;
    }



    public void onUserFinishedImportingFilesFromDuplicate() {

        try {
            eraseFolderUsedForPhoneDuplicateTempFiles();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The count is of delete attempts, since the boolean from delete is not checked, and a
     * non-empty subfolder cannot be deleted this way. The stored SMS index is reset even when the
     * folder is absent.
     */
    public void eraseFolderUsedForPhoneDuplicateTempFiles() {

        try {
            int count = 0;

            File tmpFolder = getPointerToTmpDupFolder();
            if (tmpFolder.exists()) {

                File[] files = tmpFolder.listFiles();

                for(File file: files) {

                    try {
                        file.delete();
                        count ++;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.e(TAG, "deleted " + count + " files");
            }

            // if we have cleared the buffer, we need to reset num this counter
            appRMS.setNumSMSImportedIdx(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String combineReceivedContactsAndReturnPath(
            ArrayList<String> justReceivedContactsList_,
            boolean isForDuplicate_) {

        return appUtils.combineContactsFiles(justReceivedContactsList_, isForDuplicate_);
    }

    /**
     * The name is joined to the directory without adding a separator, so the directory string from
     * getReceiveDirectory needs a trailing separator for the path to point inside it.
     */
    public String getPathToExistingCombinedContactsFile(boolean isForDuplicate_) {
        return appUtils.getReceiveDirectory(isForDuplicate_) + COMBINED_CONTACTS_FILE_FOR_IMPORT_NAME;
    }

    public boolean getDoesCombineContactsFileForDuplicateImportExist() {

        File ff = new File(getPathToExistingCombinedContactsFile(true));
        return ff.exists();
    }


    /**
     * False only when there are no received contacts and no combined contacts file, no app files,
     * and no SMS log; other kinds of files are not looked at. checkDidReceiveSMSLog may also set
     * the waiting SMS path and count as a side effect.
     */
    public boolean getAreThereFilesToImportFromAPausedDuplicate() {

        boolean result  = true;

        // see if there are files to import....
        ArrayList<String> pathsContacts = getAllReceivedDuringPhoneDuplicateContacts();
        if ((pathsContacts == null || pathsContacts.size() <= 0) &&
                getDoesCombineContactsFileForDuplicateImportExist() == false) {

            ArrayList<String> pathsApps = getAllReceivedDuringPhoneDuplicateApps();
            if (pathsApps == null || pathsApps.size() <= 0) {

                if (checkDidReceiveSMSLog() == false) {
                    // all this to say we have NO files PLEASE don't test for PHOTOS or anything else
                    result = false;
                }
            }
        }

        return result;
    }



    public void pauseSMSImport() {
        try {
            if (smsLogManager != null) {
                smsLogManager.pauseSMSImport();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike pauseSMSImport, this also resets the stored index, so a later import starts over.
     */
    public void cancelSMSImportPermanently() {
        try {
            if (smsLogManager != null) {
                smsLogManager.cancelSMSImport();
            }

            appRMS.setNumSMSImportedIdx(0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String getContactIDForPhoneNumber(String phoneNumber_) {

        return melraRioSDKInterface.getContactIDForPhoneNumber(phoneNumber_);
    }


    public enum TRANSFER_TYPE {UNKNOWN, AWS, RTC};

    /**
     * receiveWithCode accepts only codes of the real-time length, and getSendCode generates codes
     * of that length.
     */
    static final int NUM_CHARS_TRANSFER_CODE_REALTIME = 6;
    static final int NUM_CHARS_TRANSFER_CODE_NON_REALTIME = 7;
}
