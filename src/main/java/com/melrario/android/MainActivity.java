/*
 * Hosts the app's main screen and acts as the hub for file transfers. onCreate builds the helper
 * objects (storage, tracker, views, zoom), starts the transfer SDK on a background thread and sets
 * up in-app billing. The SDK then calls back through MelraRioSDKInterface, and those callbacks
 * drive the screens. An incoming bundle goes from the offer dialog to acceptBundle, then to the
 * progress screen, then to onTransferComplete, which reports analytics, picks the next screen and
 * calls resetForNextTransfer. SDK callbacks and posted UI runnables share fields such as
 * isPhoneReplicate, receiveStats and the duplicate byte counters. The activity also handles share
 * and invite intents in onStart and onNewIntent, and turns a horizontal swipe over the file picker
 * into a send.
 */
package com.melrario.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.melrario.android.util.IabBroadcastReceiver;
import com.melrario.android.util.IabHelper;
import com.melrario.android.util.IabResult;
import com.melrario.android.util.Inventory;
import com.melrario.android.util.Purchase;
import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.Device;
import com.melrario.lightning.FBInviteTable;
import com.melrario.lightning.MelraRioSDK;
import com.melrario.lightning.MelraRioSDKInterface;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the transfer SDK's callbacks (init, bundle offers, connections, progress, completion,
 * cancels, SMS import) through MelraRioSDKInterface. Receives purchase-update broadcasts through
 * IabBroadcastListener, whose receivedBroadcast re-queries the billing inventory.
 */
public class MainActivity extends AppCompatActivity implements MelraRioSDKInterface, IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Request code for the package-installer activity started in installAPKFromFile;
     * onActivityResult matches it and only logs a RESULT_OK.
     */
    final private static int CODE_INSTALL_APK=4123;
    /**
     * Request code passed to mHelper.launchPurchaseFlow; onActivityResult hands results with this
     * code to mHelper.handleActivityResult so the purchase listener can fire.
     */
    final static int CODE_RC_REQUEST = 10001;

    /**
     * Tokens that resource strings carry in place of runtime values: PLACEHOLDER_NUM is swapped
     * for a file count, and PLACEHOLDER_STRING for a device name, app name, code or list of names.
     * The swap is a String.replace on the text returned by getFSString.
     */
    public final static  String PLACEHOLDER_NUM ="999";
    public final static  String PLACEHOLDER_NUM2 ="998";
    public final static  String PLACEHOLDER_STRING ="XWYZ";

    private final static String TAG = "MainActivity";

    public final static  String TEST_DEVICE_S4 ="YOUR_TEST_DEVICE_ID_S4";
    public final static  String TEST_DEVICE_S7 ="YOUR_TEST_DEVICE_ID_S7";

    public final static boolean TEST_SKIP_VERSION_CHECK =false; //TEST ONLY! Should be false!

    public final static boolean SHOW_INTERSTITIALS_BECAUSE_COMMERCIAL_VERSION=true;

    /**
     * 20000 ms, that is 20 seconds.
     */
    public final static long HEALTH_NOTIFICATION_REPEAT_MILLIS= 20000L;

    /**
     * Product id looked up in the inventory to set mIsPremium, asked for in the price-details
     * query, bought in onUpgradeAppButtonClicked and compared against the SKU that the purchase
     * listener receives.
     */
    static final String SKU_PREMIUM = "premium_1";


    public static final boolean DUPLICATE_ONLY_VERSION=false;

    public static final boolean DUPLICATE_PAYWALL_ACTIVE=true;

    public static final boolean HIDE_MENU=false;

    public static final boolean SMS_DUPLICATE_ENABLED=true;

    /**
     * Request code that onActivityResult routes to screenImportSMS.onDefaultSMSProviderSwitch,
     * only when the result is RESULT_OK.
     */
    public static final int SMS_PROVIDER_INTENT_SWITCH=4444;

    /**
     * Request code whose result, whatever the result code, finishes the contacts import screen or,
     * if that screen does not exist, refreshes the contacts adapter.
     */
    public static final int CONTACTS_INSTALL_INTENT=9879;

    /**
     * Request code whose result makes onActivityResult tell the SDK whether this app is now the
     * default SMS provider.
     */
    public final static int DEFAULT_SMS_SWITCH_CODE=1892;

    /**
     * Returned by getUIMediaState; nothing in this class changes it from 0.
     */
    private int uiMediaState =0;

    public long timeLastPhotoSelected =0;

    /**
     * Thumbnail sizes in pixels for the folder grid and the sub-level grid, filled once by
     * determineThumbSizes in onCreate; createGenericPhoto sizes the dragged frame from
     * thumbWidthSubLevel.
     */
    public int thumbWidthFolderLevel=0;
    public int thumbHeightFolderLevel=0;
    public int thumbWidthSubLevel=0;
    public int thumbHeightSubLevel=0;
    public int gridColumnsTopLevel=0;
    public int gridColumnsSublevel=0;
    int leftRightGridViewPadFolderLevel;

    private long timeBackPressed=0;
    /**
     * Set on each ACTION_DOWN in dispatchTouchEvent.
     */
    private long timeTouchDown=0;

    /**
     * Counters for duplicate-send speed. onTransferSendFileStarted turns counting on at the first
     * non-contact file, and onTransferProgress adds the bytes. onTransferComplete reports the
     * total against the elapsed time, and resetForNextTransfer zeroes all three.
     */
    long bytesSentSoFarPhoneDuplicate=0;
    boolean countingBytesForPhoneDuplicateSend=false;
    long timeStartedCountingBytesPhoneDuplicate=0;

    /**
     * Paths handed to the device picker when the app is opened to share files; each share launch
     * path builds a new list.
     */
    private ArrayList<String> launchFromOtherAppFileSet;

    /**
     * Swipe state for dispatchTouchEvent. The direction is decided once per gesture, and the two
     * points hold the down and up coordinates, with y already shifted by the status bar height.
     * genericPhoto is the frame dragged during a horizontal swipe.
     */
    private SWIPE_DIR swipeDir=SWIPE_DIR.UNKNOWN;
    Point touchDownPoint;
    Point touchUpPoint;
    private MovingPhotoFrameView genericPhoto=null;

    AppG appG;
    AppTracker appTracker;
    public AppRMS appRMS;
    /**
     * Assigned on the background thread started in onCreate, so it is null until the SDK
     * constructor returns, and stays null if that constructor throws.
     */
    MelraRioSDK melraRioSDK;
    Utils utils;
    ViewManager viewManager;
    public ZoomManager zoomManager;
    AppStatusReceiver appStatusReceiver;
    /**
     * Set by rememberSendType before a send; onTransferComplete reports it together with
     * currentNumDevices when this device is the sender.
     */
    AppTracker.TRANSFER_TYPE currentTransferType;

    public GoogleManager googleManager;


    public boolean connected=false; //this gets set to true in onInit callback


    public boolean onBoarding=false;

    int currentNumDevices=0;

    /**
     * Set by onTransferComplete to whether this device, as sender, delivered every file it was
     * supposed to; it is cleared to false at the start of each completion.
     */
    public boolean sendWasSuccessful=false;

    /**
     * Invite node id that arrived before the SDK reported a successful onInit; onInit checks it
     * once connected is true.
     */
    private String inviteNodeIDToCheckOnceInitialized=null;
    /**
     * True while a send started through createInvite is running. onTransferComplete reads it for
     * the add-friend report, and the result-screen runnable clears it.
     */
    private boolean sharingFilesWithInvite=false;
    /**
     * Node id of the last invite created successfully; createInvite clears it before asking the
     * SDK for a new one.
     */
    private String inviteNodeIDForAddingBundle=null;


    /**
     * Tutorial state read by getIsShowingTutorials. Once the choice is made permanent,
     * showingTutorials is returned as it stands, and onTransferComplete clears it after any file
     * has moved.
     */
    private boolean alreadyMadeTutorialChoicePermanent=false;
    private boolean showingTutorials=false;

    /**
     * False on the first launch and true on later ones (set in onCreate). While it is false, the
     * tutorial decision is recomputed on every call instead of being fixed.
     */
    public boolean okToMakeTutorialStatePermanent=false;

    /**
     * Result of launchFromShare on the latest onStart.
     */
    public boolean launchedFromSystemShare=false;

    // Does the user have the premium upgrade?
    private boolean mIsPremium=false;

    // The helper object
    IabHelper mHelper;

    // Provides purchase notification while this app is running
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Dialog shown by setWaitScreen(true) and dismissed by setWaitScreen(false).
     */
    ProgressDialog progressWaitForPurchaseDialog;

    /**
     * Set only after billing setup succeeds; until then onUpgradeAppButtonClicked only shows a
     * still-connecting toast.
     */
    boolean IABSetupSuccessful=false;

    long timeLastTap =0;
    int positionLastTap=-1;


    /**
     * Start time of the current receive, set when a bundle is accepted and on a non-initiator data
     * connection. onTransferComplete reports the time elapsed since then for a completed duplicate
     * receive.
     */
    long timeStartedReceiving=0;


    /**
     * isPhoneReplicate marks this device as paired for a phone duplicate; isPhoneReplicateResumed
     * is the resume-mode flag that resetForNextTransfer clears.
     */
    private boolean isPhoneReplicate=false;
    private boolean isPhoneReplicateResumed=false;

    /**
     * Cleared by resetForNextTransfer.
     */
    private boolean sendingWithCode=false;

    /**
     * Per-receive counters. resetStatsForReceivingAnalytics replaces them with a fresh object each
     * time a bundle is accepted. They are null until that first happens, which onTransferProgress
     * checks for.
     */
    ReceiveStats receiveStats;

    public long bytesTotalSentSoFar=0;

    public long bytesSentAtStartOfResume=0;

    public long bytesTotalSentPlusCurrent=0;


    /**
     * receiveBundle is the last bundle accepted. currentReceivePairingBundle is the pairing bundle
     * of an ongoing duplicate receive: it is used to show the receive screen again after a cancel
     * and to read the bytes received before a pause.
     */
    private BundleMetaData receiveBundle;
    private BundleMetaData currentReceivePairingBundle=null;

    /**
     * Per-type counts from the last content bundle accepted; onTransferComplete uses them for the
     * receive counts of a completed duplicate.
     */
    private BundleNumEachMediaType receiveBundleNumEachMediaType;

    /**
     * Price text, currency code and price in micros of the premium SKU, filled by the SKU details
     * query. Micros are millionths of the currency unit, so 1,990,000 means 1.99.
     */
    public  String upgradePriceStr=null;
    public String upgradeCurrencyCode =null;
    public long upgradePriceMicros=0L;

    /**
     * Position in the apps import list of the last install. If the Play Store check finds the app
     * unavailable, it marks this entry and advances past it.
     */
    public int apkListIndexOfLastInstall=0;


    /**
     * Lets onOtherDeviceCanceled show its alert only once per transfer; cleared when a bundle is
     * accepted and in resetForNextTransfer.
     */
    private boolean warnedUserOnOtherDeviceStatusChangeAlready=false;

    public BundleMetaData pairingBundleForOngoingDup=null;

    /**
     * File index a duplicate resumes from, parsed from the pairing bundle's startingAtFileNum. It
     * is 0 for a fresh duplicate and after resetForNextTransfer.
     */
    public int startIdxForDuplicate=0;

    public String pathToCombinedContactsFile="";



    /**
     * The order of steps matters. appRMS and utils come first because determineThumbSizes and the
     * first-launch checks read them. viewManager must exist before the SDK thread starts, since
     * that thread registers the device listener on viewManager.screenDevicePicker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "************** onCreate ****************");
        appRMS = new AppRMS(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        utils = new Utils(this);
        utils.clearTMMFolder();
        determineThumbSizes();
        appG=new AppG(this);
        appTracker=new AppTracker(this);


        viewManager = new ViewManager(this);

        (new Thread(new Runnable() {
            @Override
            public void run() {

                // The SDK is built and initialised off the UI thread. If its constructor throws
                // IOException, the thread returns and leaves both melraRioSDK and googleManager
                // null, which is why onStart checks both for null.
                try {
                    melraRioSDK = new MelraRioSDK(MainActivity.this.getApplicationContext(), MainActivity.this, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // The outcome arrives later through onInit; connected becomes true only there, and
                // queued invite checks wait for it.
                melraRioSDK.init("appID", -1.0, -1.0, "", appRMS.getPrefDiscoverable());
                melraRioSDK.setDisplayName(appRMS.getDisplayName());
                Log.d(TAG, "**************************************");
                viewManager.screenDevicePicker.registerDeviceListener();

                // Created only after the SDK is ready, so googleManager can still be null when
                // onStart first runs.
                googleManager = new GoogleManager(MainActivity.this.getApplicationContext(), MainActivity.this);

            }
        })).start();

        changeStatusColor(this);

        touchDownPoint = new Point(0, 0);
        touchUpPoint = new Point(0, 0);

        zoomManager=new ZoomManager(this);


        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On the first launch the tutorial decision stays provisional (see getIsShowingTutorials);
        // on later launches the first call fixes it.
        if(appRMS.getIsFirstTimeLaunched()==true){
            okToMakeTutorialStatePermanent=false;
        }
        else {
            okToMakeTutorialStatePermanent=true;
        }
        // The startup choice screen comes first on every launch; the display-name prompt is added
        // over it only on the first launch.
        viewManager.setScreen(ViewManager.SCREEN.STARTUP_CHOICE);

        if(appRMS.getIsFirstTimeLaunched()==true){
            viewManager.screenStartupChoice.askUserForDisplayName();
        }

        appRMS.incrNumLaunches();

        appTracker.reportAppOpen();


        // Attribution conversion data arrives in the listener below. A key "i" in that data,
        // matched ignoring case, carries an invite node id.
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY"); // dev key from the AppsFlyer dashboard
        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener()     {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                appTracker.reportAppsFlyerAttribution(conversionData);
                for (String attrName : conversionData.keySet()) {
                    if ( attrName.equalsIgnoreCase("i")){
                        String data = conversionData.get(attrName);
                        Log.d(TAG, "Found an invite link! " + data);
                        // An invite id is checked only if appRMS has not recorded it as used.
                        // getInviteOnceInitialized queues it when the SDK is not connected yet.
                        if(appRMS.getHasAppsFlyerInviteIDBeenUsed(data)==false) {
                            getInviteOnceInitialized(data);
                        }
                    }
                }

            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d("AppsFlyer_4.8.7",  "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyer_4.8.7",  "error onAttributionFailure : " + errorMessage);
            }
        });

        // Ads are initialised before the interstitial manager is created.
        MobileAds.initialize(this.getApplicationContext(),"YOUR_ADMOB_APP_ID");
        appInterstitialManager = new AppInterstitialManager(this);


        // The first-transfer dimension stays true until appRMS has recorded at least one
        // successful transfer.
        boolean isFirstTransferFlag=true;
        if(appRMS.getNumSuccessfulTransfers()>0){
            isFirstTransferFlag=false;
        }
        appTracker.reportIsFirstTransferDimension(isFirstTransferFlag);

        doInAppPurchaseRegistration();


        // Starts DataHealthService each time the activity is created.
        Intent i= new Intent(this, DataHealthService.class);
        startService(i);



    }

    /**
     * Package-added broadcasts carry a package: data URI, so the filter needs the "package" scheme
     * or it would match nothing. Any failure is printed, and the receiver may then stay
     * unregistered.
     */
    public void registerAsAppInstallBroadcastReceiver(){
        try {
            Log.e(TAG, "registering appStatusReceiver...");
            appStatusReceiver=new AppStatusReceiver(this);
            IntentFilter broadcastFilter = new IntentFilter();
            broadcastFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            broadcastFilter.addDataScheme("package");

            registerReceiver(appStatusReceiver, broadcastFilter);
            Log.e(TAG, "done registering appStatusReceiver!");
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Does nothing if registerAsAppInstallBroadcastReceiver has never created a receiver.
     */
    public void unregisterAppInstallBroadcastReceiver(){
        if(appStatusReceiver!=null) {
            unregisterReceiver(appStatusReceiver);
        }
    }

    /**
     * Billing setup runs as a chain of callbacks. startSetup comes first; on success the
     * PURCHASES_UPDATED receiver is registered and the inventory is queried. The inventory
     * listener then sets the premium flag and asks for the SKU's price details.
     */
    private void doInAppPurchaseRegistration() {
        try {
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

            Log.d(TAG, "Creating IAB helper.");
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            mHelper.enableDebugLogging(true);

            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                public void onIabSetupFinished(IabResult result) {
                    try {
                        Log.d(TAG, "Setup finished.");
                        if (!result.isSuccess()) {
                            Log.d(TAG, "Problem setting up in-app billing: " + result);
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) return;

                        // Set before the receiver and the query, so the upgrade button works even
                        // if a later step throws.
                        IABSetupSuccessful = true;

                        // Dynamically register for broadcast messages about updated purchases.
                        mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                        // Through this receiver, purchase updates broadcast by the Play Store
                        // while the app runs reach receivedBroadcast.
                        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

                        registerReceiver(mBroadcastReceiver, broadcastFilter);

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d(TAG, "Setup successful. Querying inventory.");
                        try {
                            // IabHelper runs one async operation at a time; if another is in
                            // progress, the query is skipped and only logged.
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.d(TAG, "Error querying inventory. Another async operation in progress.");
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Fixes the grid columns from the screen type (3 and 5 on tablets, 2 and 4 otherwise) and then
     * derives both thumbnail sizes from the screen width.
     */
    private void determineThumbSizes() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (utils.isTablet(dm)) {
            gridColumnsTopLevel =3;
            gridColumnsSublevel=5;
        } else {
            gridColumnsTopLevel=2;
            gridColumnsSublevel=4;
        }

        int smallest = (int) ((float)(utils.getScreenWidth() >> 1) * 0.85f);

        leftRightGridViewPadFolderLevel = 1;

        // 1 dp converted to pixels, for example 3.0 at a density of 3. It serves as the sub-level
        // side padding and as the gap between columns.
        float leftRightGridViewPadSubLevel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        Resources r = getResources();
        float paddingInGridView = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());


        int paddingFolderLevel = leftRightGridViewPadFolderLevel;
        // Folder-level width = (screen width − 2 × the 1 px side padding − a 1 px gap between
        // columns) / columns, using integer division. A 1080 px phone gives (1080 − 2 − 1) / 2 =
        // 538, and the height below becomes 0.9 × 538 = 484.
        int imgWidthFolderLevel = (utils.getScreenWidth() - 2 * leftRightGridViewPadFolderLevel - (gridColumnsTopLevel - 1) * paddingFolderLevel) / gridColumnsTopLevel;

        // Same formula with dp converted to pixels. A 1080 px phone at density 3 gives (1080 − 6 −
        // 3 × 3) / 4 = 266.25, cut to 266, with a height of 0.9 × 266 = 239.
        int imgWidthSubLevel = (int) (((float) (utils.getScreenWidth() - 2 * leftRightGridViewPadSubLevel - (gridColumnsSublevel - 1) * paddingInGridView)) / gridColumnsSublevel);
        thumbWidthFolderLevel = imgWidthFolderLevel;
        thumbHeightFolderLevel = (int) (0.9f * thumbWidthFolderLevel);

        thumbWidthSubLevel = imgWidthSubLevel;
        thumbHeightSubLevel = (int) (0.9f * imgWidthSubLevel);

    }


    /**
     * Reads the name, icon and package from the file at path_ and asks whether to install it. Yes
     * calls installAPKFromFile with list position 0, reporting the install only when
     * cameFromButtonClickOnList_ is true; No just closes the dialog.
     */
    public void askUserToInstallAPK(final String path_, final boolean cameFromButtonClickOnList_){

        Log.d(TAG, "askUserToINstallAPK: " + path_);


        AppsListItem item = utils.makeAppsListItemFromPath(path_, true);
        final Drawable appIcon=item.icon;
        final String appName = item.appName;
        final String packageName = item.packageName;

        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);


            // Without an app name the dialog has no title; without an icon it has no icon.
            if (appName != null) {
                String titleStr = getFSString(R.string.INSTALL_APP_NAME).replace(PLACEHOLDER_STRING, appName);
                alert.setTitle(titleStr);
            }
            alert.setMessage(getFSString(R.string.YOU_HAVE_RECEIVED_AN_APP));
            if (appIcon != null) {
                alert.setIcon(appIcon);
            }
            alert.setPositiveButton(getFSString(R.string.YES), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    installAPKFromFile(cameFromButtonClickOnList_, path_, 0, packageName);
                }
            });

            alert.setNegativeButton(getFSString(R.string.NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chooses by extension, compared on the trimmed, lower-cased path so "App.APK" also matches.
     * An .apk file opens the system package installer, an .app file checks the Play Store for
     * packageName_, and any other extension does nothing.
     */
    public void installAPKFromFile(boolean reportAppInstall_, String path_, int positionInList_, String packageName_){

        try {
            if(reportAppInstall_){
                appTracker.reportAppInstall();
            }
            // Kept for the Play Store check, which marks and skips this list entry if the app
            // turns out to be unavailable.
            apkListIndexOfLastInstall=positionInList_;
            String path = path_.trim().toLowerCase();

            if(path.endsWith(".apk")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The untrimmed, original-case path is used for the file itself; only the
                // extension test needs the lower-cased copy.
                intent.setDataAndType(Uri.fromFile(new File(path_)),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, CODE_INSTALL_APK);
            }
            else if (path.endsWith(".app")){
                checkIfAppInPlayStoreAndLaunch(packageName_);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread because it makes an HTTP request; a null package name does nothing.
     */
    private void checkIfAppInPlayStoreAndLaunch(final String packageName_) {

        if(packageName_!=null) {

            Thread thread = new Thread() {
                @Override
                public void run() {

                    try {
                        // The page URL is the system property "melrario.play.url" when it is set,
                        // otherwise the Play Store details URL, with the package name appended.
                        String urlStr = System.getProperty("melrario.play.url", "https://play.google.com/store/apps/details?id=") + packageName_;

                        if (urlStr != null && urlStr.trim().length() != 0) {
                            urlStr=urlStr.trim();
                            Log.e(TAG, "checking: " + packageName_);
                            URL url = new URL(urlStr.trim());
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            // A 200 status means the store page exists: auto-advance on return is
                            // switched off and the store opens. Any other status marks the list
                            // entry unavailable and moves on to the next install, or shows an
                            // unavailable toast if there is no import-apps screen.
                            if (conn.getResponseCode() == 200) {
                                Log.e(TAG, "GOT OK RESPONSE CODE: " + conn.getResponseCode());
                                if(viewManager != null && viewManager.screenImportApps != null) {
                                    viewManager.screenImportApps.setDoAutoAdvanceInOnStart(false);
                                }
                                utils.launchPlayStore(MainActivity.this, packageName_);
                            } else {
                                Log.e(TAG, "GOT FAIL RESPONSE CODE: " + conn.getResponseCode());
                                if(viewManager != null && viewManager.screenImportApps != null) {
                                    viewManager.screenImportApps.markAppAsUnavailable(apkListIndexOfLastInstall);
                                    viewManager.screenImportApps.autoAdvanceToNextAPKInstall(apkListIndexOfLastInstall);
                                }
                                else {
                                    utils.showToastMessage(getFSString(R.string.UNAVAILABLE));
                                }

                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            };
            thread.start();
        }

    }

    /**
     * Joins all lines of the response body with the line breaks dropped, so "a\nb" becomes "ab".
     * Any read error gives null, and the stream is closed whether or not reading succeeded.
     */
    private String readInputStreamToString(HttpURLConnection connection) {
        String result = null;
        StringBuffer sb = new StringBuffer();
        InputStream is = null;

        try {
            is = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            result = sb.toString();
        }
        catch (Exception e) {
            Log.i(TAG, "Error reading InputStream");
            result = null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    Log.i(TAG, "Error closing InputStream");
                }
            }
        }

        return result;
    }

    /**
     * OK accepts the bundle through acceptBundle, and No declines it in the SDK and reports NO.
     * Later is offered only for non-realtime bundles (isRealTime 0); it only reports LATER and
     * gives the SDK no answer.
     */
    public void askIfAcceptBundle(String msg_, final BundleMetaData bundle_, final FBInviteTable inviteTable_) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(msg_);

            alert.setPositiveButton(getFSString(R.string.OK), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                    acceptBundle(bundle_, inviteTable_);
                }
            });

            alert.setNegativeButton(getFSString(R.string.NO), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int whichButton) {
                    melraRioSDK.acceptBundle(bundle_, false, inviteTable_);
                    appTracker.reportReceiveBundleResponse(AppTracker.RECEIVE_BUNDLE_RESPONSE.NO, 1 == bundle_.isRealTime, bundle_.numFiles);

                }
            });


            if(bundle_.isRealTime==0){
                alert.setNeutralButton(getFSString(R.string.LATER), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton) {
                        appTracker.reportReceiveBundleResponse(AppTracker.RECEIVE_BUNDLE_RESPONSE.LATER, 1 == bundle_.isRealTime, bundle_.numFiles);
                    }
                });
            }

            alert.show();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * If the data-on-Wi-Fi-only preference is set and there is no Wi-Fi, the bundle is declined in
     * the SDK and the user is told why. Otherwise a non-null bundle is accepted, and the receive
     * state, screens and analytics are set up for it.
     */
    private void acceptBundle(BundleMetaData bundle_, FBInviteTable inviteTable_){
        try {
            if (appRMS.getPrefRestrictData() && !utils.isConnectedWifi()) {
                // data is restricted to wifi and we are not on wifi: decline
                utils.showAlertMessage(getFSString(R.string.DISABLE_RESTRICT_DATA));
                melraRioSDK.acceptBundle(bundle_, false, inviteTable_);
            } else {
                if (bundle_ != null) {

                    // Receive counters start fresh for every accepted bundle, with the
                    // receiving-with-code flag off.
                    resetStatsForReceivingAnalytics(false);
                    receiveBundle = bundle_;

                    // only reset the import check when this is not a resumed transfer
                    if(utils.parseIntFromString(bundle_.startingAtFileNum)==0) {
                        appRMS.setPhoneDupCheckForImports(false);
                    }


                    viewManager.screenTransferComplete.resetForNewTransfer();
                    viewManager.screenTransferComplete.resetScanFileCount();

                    // Starts the clock used to report the duplicate receive time.
                    timeStartedReceiving = System.currentTimeMillis();

                    // Lets onOtherDeviceCanceled warn once during this transfer.
                    warnedUserOnOtherDeviceStatusChangeAlready = false;

                    // The SDK is told to accept before any screen changes.
                    melraRioSDK.acceptBundle(bundle_, true, inviteTable_);
                    // A pairing-only bundle starts a duplicate: the device is marked paired, the
                    // bundle and its start index are kept, and the receive screen is shown instead
                    // of progress. A start index that fails to parse is only printed and leaves
                    // startIdxForDuplicate as it was.
                    if (1 == bundle_.isJustPairing) {
                        setIsPairedForPhoneReplicate(true);
                        currentReceivePairingBundle = bundle_;
                        try {
                            startIdxForDuplicate = utils.parseIntFromString(currentReceivePairingBundle.startingAtFileNum);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        viewManager.screenFilePicker.showReceiveScreen(true, bundle_);
                    } else {
                        // Both branches open the progress screen; an unpaired receive also drops
                        // any old pairing bundle, so duplicate size reporting cannot pick it up.
                        if(getIsPairedForPhoneReplicate()==true){
                            viewManager.setScreen(ViewManager.SCREEN.PROGRESS);
                        }
                        else {
                            viewManager.setScreen(ViewManager.SCREEN.PROGRESS);
                            currentReceivePairingBundle=null;
                        }
                    }

                    // Only content bundles store their per-type breakdown; a pairing bundle leaves
                    // the previous one in place.
                    if (1 != bundle_.isJustPairing) {
                        storeBreakdownForReceiveStatsCounting(bundle_);
                    }

                    // Sets the progress mode: a duplicate bundle brings its per-type counts, a
                    // plain bundle brings none, and a pairing-only bundle leaves the mode as it
                    // was.
                    if (1 == receiveBundle.isPhoneReplicate) {
                        viewManager.screenProgress.setProgressMode(false, true, bundle_.getNumEachMediaType());
                        appTracker.reportPhoneDuplicateDimension(true);
                    } else if(1 != receiveBundle.isJustPairing) {
                        viewManager.screenProgress.setProgressMode(false, false, null);
                        appTracker.reportPhoneDuplicateDimension(false);
                    }

                    viewManager.screenProgress.setOtherDeviceName(false, bundle_.senderDeviceName, false, false);
                    appTracker.reportReceivedDimension();
                    // Runs the new-phone check against this device's own photo library.
                    evaluateIfReceiverIsNewPhone();

                    viewManager.screenProgress.setNumFilesThisTransfer(bundle_.numFiles);
                    viewManager.screenProgress.setBannerTitle();

                    appTracker.reportReceiveBundleResponse(AppTracker.RECEIVE_BUNDLE_RESPONSE.YES, 1 == bundle_.isRealTime, bundle_.numFiles);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null bundle clears the breakdown, so a later duplicate report finds none.
     */
    private void storeBreakdownForReceiveStatsCounting(BundleMetaData receiveBundle_){
        if(receiveBundle_==null){
            receiveBundleNumEachMediaType=null;
        }
        else {
            receiveBundleNumEachMediaType=receiveBundle_.getNumEachMediaType();
        }
    }


    @Override
    public void onInit(com.melrario.lightning.Error error_) {
        // A null error argument is only logged and leaves connected false.
        if(error_==null){
            Log.d(TAG, "onInit: NULL ERROR ARGUMENT");
        }
        else {
            String msg = error_.getDescription();
            Log.d(TAG, "onInit: callback returned: " + msg);
            if (com.melrario.lightning.Error.ErrorCode.NONE == error_.getErrorCode()) {
                connected=true;
                removeConnectingMessage();
                // A queued invite id is checked as soon as the SDK is up.
                if(inviteNodeIDToCheckOnceInitialized!=null){
                    melraRioSDK.checkForInviteAtNode(inviteNodeIDToCheckOnceInitialized);
                }
            } else if (com.melrario.lightning.Error.ErrorCode.INVALID_VERSION == error_.getErrorCode()) {
                // INVALID_VERSION blocks further use through a non-cancelable upgrade dialog.
                tellUserToGoUpgrade();
            } else {
                utils.showAlertMessage("Error: " + error_.getDescription());
            }
        }
    }

    /**
     * Posted to the UI thread so the view change works whichever thread delivers onInit.
     */
    private void removeConnectingMessage(){
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    RelativeLayout connectingLayout = (RelativeLayout) findViewById(R.id.connecting_layout);
                    if (connectingLayout != null) {
                        connectingLayout.setVisibility(View.GONE);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }});

    }

    private void tellUserToGoUpgrade(){
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView connectingText = (TextView) findViewById(R.id.connecting_text);
                    if (connectingText != null) {
                        connectingText.setText("Upgrade Required");
                    }
                    showUserUpgradeRequired();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }});

    }

    /**
     * The market: URI opens the store app; if no activity handles it, the
     * ActivityNotFoundException falls back to the web store page. Either way the activity then
     * finishes.
     */
    private void showUserUpgradeRequired(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle(getFSString(R.string.MELRARIO_UPDATE));
        alert.setMessage(getFSString(R.string.UPDATE_REQUIRED));

        alert.setPositiveButton(getFSString(R.string.OK), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }catch(ActivityNotFoundException e){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                finish();
            }
        });
        alert.show();

    }



    @Override
    public void onBundleAvailable(BundleMetaData bundle_, FBInviteTable inviteTable_) {
        // A null bundle is ignored. While this device is paired for a duplicate, every bundle is
        // accepted without asking.
        if(bundle_ != null) {

            try {
                if (getIsPairedForPhoneReplicate() == true) {

                    acceptBundle(bundle_, inviteTable_);

                } else {

                    // While the progress screen is showing, new offers are dropped without any
                    // reply.
                    if (false == isCurrentlyTransferring()) {

                        // Text choice: the many-files text by default, the one-file text when
                        // numFiles is 1, and the pairing text over both for a pairing bundle. For
                        // example, a 3-file bundle from "Tab" gives the many-files text with
                        // PLACEHOLDER_NUM → "3" and PLACEHOLDER_STRING → "Tab".
                        String str = getFSString(R.string.RECEIVE_MANY_FILES);
                        if (1 == bundle_.numFiles) {
                            str = getFSString(R.string.RECEIVE_ONE_FILE);
                        }

                        if (1 == bundle_.isJustPairing) {
                            str = getFSString(R.string.RECEIVE_PAIRING_BUNDLE);
                        }


                        str = str.replace(PLACEHOLDER_NUM, "" + bundle_.numFiles);
                        String senderName = bundle_.senderDeviceName;
                        // A null or blank sender name becomes empty text in the message.
                        if (senderName == null || senderName.trim().length() == 0) {
                            senderName = "";
                        }
                        str = str.replace(PLACEHOLDER_STRING, senderName);

                        askIfAcceptBundle(str, bundle_, inviteTable_);
                    }
                }
            }catch(Resources.NotFoundException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBundleISentAcknowledged(boolean accepted_, BundleMetaData bundle_, boolean codeSend_) {
        // On a refusal, a canceled alert appears unless the send used a code. The transfer is then
        // cancelled as sender, passing whether it was a pairing bundle so pairing state is cleared
        // too. An accepted pairing bundle moves the category wizard on.
        try {
            boolean wasPairingBundle = false;
            if (bundle_ != null && 1 == bundle_.isJustPairing) {
                wasPairingBundle = true;
            }
            if (false == accepted_) {
                Log.d(TAG, "onBundleISentAcknowledged: bundle canceled");
                if(codeSend_==false) {
                    utils.showAlertMessage(null, getFSString(R.string.TRANSFER_CANCELED));
                }
                cancelTransfer(true, wasPairingBundle, false);
            } else {

                if (wasPairingBundle == true) {
                    viewManager.screenWizardCat.onPairingBundleAccepted(bundle_);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private boolean isCurrentlyTransferring(){

        // A transfer counts as running exactly when the progress screen is the current one.
        if(ViewManager.SCREEN.PROGRESS == viewManager.getCurrentScreen()){
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onDataConnection(final boolean initiator_, final String otherDeviceName_, final String otherDeviceType_, final BundleMetaData bundle_) {


        // Shared state is set on the calling thread before the UI work is posted, so the next
        // callbacks already see the paired flag and the pairing bundle.
        Log.d(TAG, "Data connection established...");

        if(initiator_==false) {
            timeStartedReceiving=System.currentTimeMillis();
        }

        if (bundle_ != null && 1 == bundle_.isJustPairing) {
            setIsPairedForPhoneReplicate(true);
            currentReceivePairingBundle = bundle_;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                // For a pairing bundle only the receiver reacts. It shows the receive screen and
                // reports the pairing method (CODE when the bundle carries a code, else DEVICE)
                // and the peer's OS.
                if (bundle_ != null && 1 == bundle_.isJustPairing) {
                    if(false == initiator_) {
                        viewManager.screenFilePicker.showReceiveScreen(true, bundle_);
                        AppTracker.PAIRED_METHOD method = AppTracker.PAIRED_METHOD.DEVICE;
                        if (bundle_.code != null) {
                            method = AppTracker.PAIRED_METHOD.CODE;
                        }
                        AppTracker.PAIRED_OTHER_OS otheros = AppTracker.PAIRED_OTHER_OS.ANDROID;
                        if (bundle_.getIsSenderDeviceAnIphone()) {
                            otheros = AppTracker.PAIRED_OTHER_OS.iOS;
                        }
                        appTracker.reportPaired(AppTracker.PAIRED_ROLE.RECEIVER, method, otheros);
                    }
                } else {
                    // For a content transfer, the file count and role are set only when switching
                    // to the progress screen. A second connection during a transfer therefore
                    // keeps the current screen but still updates the mode and device name below.
                    if (viewManager.getCurrentScreen() != ViewManager.SCREEN.PROGRESS) {
                        if(bundle_ != null) {
                            viewManager.screenProgress.setNumFilesThisTransfer(bundle_.numFiles);
                        }

                        viewManager.screenProgress.setInitiator(initiator_);

                        viewManager.setScreen(ViewManager.SCREEN.PROGRESS);
                    }


                        if (bundle_ != null) {
                            if (1 == bundle_.isPhoneReplicate) {
                                // A duplicate sender also reports the wizard selection and
                                // prepares the progress screen for the receiving device's type.
                                viewManager.screenProgress.setProgressMode(initiator_, true, bundle_.getNumEachMediaType());
                                if (true == initiator_) {
                                    viewManager.screenWizardCat.reportSendAnalyticsForWizard();
                                    viewManager.screenProgress.initForNewPhoneReplicateSend(bundle_.getIsRecvDeviceAnIphone());
                                }

                            } else {
                                viewManager.screenProgress.setProgressMode(initiator_, false, null);
                            }
                        } else {
                            viewManager.screenProgress.setProgressMode(initiator_, false, null);
                        }

                        viewManager.screenProgress.setOtherDeviceName(initiator_, otherDeviceName_, false, true);

                        if (initiator_) {
                            appTracker.reportSentToDeviceDimension();
                        } else {
                            appTracker.reportReceivedDimension();
                            evaluateIfReceiverIsNewPhone();
                        }



                }
            }catch(Exception e){
                e.printStackTrace();
            }
            }});
        // Runs on the calling thread right after the UI work is posted, so it reads the picker's
        // selection as the send starts.
        if(initiator_) {
            reportSendAllContent();
        }
    }


    @Override
    public void onDataConnectionClosed() {
        Log.d(TAG, "onDataConnectionClosed: Data connection closed.");
    }

    @Override
    public void onNewFileAvailable(String name_) {
        // Records a single entry. Both overloads add the file to the receive stats and then tell
        // the result screen that it finished downloading.
        recordFileStatsForAnalytics(name_, 1);
        Log.d(TAG, "onNewFileAvailable: name is " + name_);
        viewManager.screenTransferComplete.downloadComplete(name_);
    }

    @Override
    public void onNewFileAvailable(String name_, int numEntriesInFile_) {
        // numEntriesInFile_ matters only for call-log and SMS files, whose entry counts it sets.
        recordFileStatsForAnalytics(name_, numEntriesInFile_);
        Log.d(TAG, "onNewFileAvailable: name is " + name_ + ", numEntries: " + numEntriesInFile_);
        viewManager.screenTransferComplete.downloadComplete(name_);


    }

    @Override
    public void onTransferSendFileStarted(final String path_, String msg, final long bytesSent, final long sizeBytesTotal) {
        try {
            // During a duplicate, byte counting starts at the first file that is not a contact,
            // and only when more than contacts is being sent. Once on, it stays on until
            // resetForNextTransfer.
            viewManager.screenProgress.onStartSendOfFile(path_, msg, bytesSent, sizeBytesTotal);
            Log.d(TAG, "onTransferSendFileStarted: " + path_);

            if( getIsPairedForPhoneReplicate() == true) {
                if (countingBytesForPhoneDuplicateSend == false && false == viewManager.screenWizardCat.getIsOnlyContactsSelected() && ScreenFilePicker.FILE_CAT.CONTACT != viewManager.screenFilePicker.fileHelper.getFileCategory(path_)) {//dont turn on counting for dummy contacts file
                    Log.d(TAG, "===== Start counting after contacts...");
                    bytesSentSoFarPhoneDuplicate = 0;
                    countingBytesForPhoneDuplicateSend = true;
                    timeStartedCountingBytesPhoneDuplicate = System.currentTimeMillis();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sums the file lengths in bytes (File.length gives 0 for a missing file) and converts to KB
     * once, truncating. For example, 1000 + 1500 + 2000 = 4500 bytes → 4.39 → 4 KB. An exception
     * leaves the result at 0.
     */
    private long calculateSizeOfFilesInKB(ArrayList<String> paths_){

        long numBytes=0;
        long numKB=0;


        try {
            File f;
            for(int i=0; i < paths_.size(); i++) {
                f = new File(paths_.get(i));
                numBytes += f.length();

            }
            numKB=(long)((float)numBytes/1024.0f);
        }catch(Exception e){
            e.printStackTrace();
        }

        return numKB;
    }

    /**
     * Each file's size is truncated to whole KB before it is added, so a 1500-byte file adds 1 and
     * a 500-byte file adds 0. The category comes from the lower-cased name. Call-log and SMS
     * counts are assigned rather than added, so the last such file sets them. A contact file also
     * unlocks the contacts tab for this session.
     */
    private void recordFileStatsForAnalytics(String path_, int numEntriesInFile_){
        try {
            File ff = new File(path_);

            long sizeBytes = ff.length();
            receiveStats.sizeKB = receiveStats.sizeKB + (long) ((float) sizeBytes / 1024.0f);

            Log.d(TAG, "recordFileStatsForAnalytics total, just added: " + receiveStats.sizeKB + ", " + (long) ((float) sizeBytes / 1024.0f));

            String fn = ff.getName().toLowerCase().trim();

            ScreenFilePicker.FILE_CAT cat = viewManager.screenFilePicker.fileHelper.getFileCategory(fn);

            if (ScreenFilePicker.FILE_CAT.RASTER == cat) {
                receiveStats.numPhoto++;
            } else if (ScreenFilePicker.FILE_CAT.VIDEO == cat) {
                receiveStats.numVideo++;
            } else if (ScreenFilePicker.FILE_CAT.EXE == cat) {
                receiveStats.numApp++;
            } else if (ScreenFilePicker.FILE_CAT.AUDIO == cat) {
                receiveStats.numAudio++;
            } else if (ScreenFilePicker.FILE_CAT.CONTACT == cat) {
                viewManager.screenFilePicker.unlockContactsTabForThisSession();
                receiveStats.numContact++;
            } else if (ScreenFilePicker.FILE_CAT.CALL_LOG == cat) {
                receiveStats.numCallLogEntries = numEntriesInFile_;
            } else if (ScreenFilePicker.FILE_CAT.SMS == cat) {
                receiveStats.numSMSEntries = numEntriesInFile_;
            } else {
                receiveStats.numFile++;
            }
        }catch(Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Starts from the counts stored for the current duplicate. Nonzero call-log and SMS counts are
     * replaced by the picker's current counts, and zero ones stay 0. Any exception returns null.
     */
    private BundleNumEachMediaType getNumEachMediaTypeForDuplicateFromRMS(){
        BundleNumEachMediaType rc=null;
        try {
            rc=appRMS.getNumFilesCurrentPhoneDuplicate();
            if(rc != null) {
                if (rc.numCallLogs > 0) {
                    rc.numCallLogs = viewManager.screenFilePicker.getNumMedia(MelraRioSDK.MEDIA_TYPE.CALL_LOGS);
                }
                if (rc.numSMSLogs > 0) {
                    rc.numSMSLogs = viewManager.screenFilePicker.getNumMedia(MelraRioSDK.MEDIA_TYPE.SMS);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            rc=null;
        }
        return rc;
    }

    /**
     * A duplicate sender reports the stored counts and the counted bytes divided by 1000, so
     * 5,000,000 bytes gives 5000. A normal sender reports the picker's selected items and their
     * total size in KB from calculateSizeOfFilesInKB.
     */
    private void reportSendFileCountsToAnalytics(){

        try {
            boolean isPhoneReplicate = getIsPairedForPhoneReplicate();
            if (isPhoneReplicate) {
                BundleNumEachMediaType numMediaBundle = getNumEachMediaTypeForDuplicateFromRMS();

                appTracker.reportSendFileCount((int) numMediaBundle.numPhotos, (int) numMediaBundle.numVideos, (int) numMediaBundle.numApps, (int) numMediaBundle.numAudio, (int) numMediaBundle.numFiles, (int) numMediaBundle.numContacts, (int) numMediaBundle.numCallLogs, (int) numMediaBundle.numSMSLogs);
                long sendSizeKB = (long) (bytesSentSoFarPhoneDuplicate / 1000.0f);
                appTracker.reportSendFilesize(sendSizeKB);
            } else {
                ArrayList<String> selectedPhotos = viewManager.screenFilePicker.getPathsOfPhotos(true);
                ArrayList<String> selectedVideos = viewManager.screenFilePicker.getPathsOfVideos(true);
                ArrayList<String> selectedApps = viewManager.screenFilePicker.getPathsOfApps(true);
                ArrayList<String> selectedAudio = viewManager.screenFilePicker.getPathsOfAudio(true);
                ArrayList<String> selectedFiles = viewManager.screenFilePicker.getPathsOfSelectedFiles(true);
                int numSelectedContacts = viewManager.screenFilePicker.getNumContactsSelected();

                appTracker.reportSendFileCount(selectedPhotos.size(), selectedVideos.size(), selectedApps.size(), selectedAudio.size(), selectedFiles.size(), numSelectedContacts, 0, 0); //duplicate tracked elsewhere

                long sizeKB = 0;
                sizeKB += calculateSizeOfFilesInKB(selectedPhotos);
                sizeKB += calculateSizeOfFilesInKB(selectedVideos);
                sizeKB += calculateSizeOfFilesInKB(selectedApps);
                sizeKB += calculateSizeOfFilesInKB(selectedAudio);
                sizeKB += calculateSizeOfFilesInKB(selectedFiles);


                appTracker.reportSendFilesize(sizeKB);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTransferDownloadFileStarted(String msg) {
        // The message is shown only if it is non-blank and the progress screen is current.
        try {
            if (msg != null && msg.trim().length() > 0) {
                if (viewManager.screenProgress != null) {
                    if (ViewManager.SCREEN.PROGRESS ==viewManager.getCurrentScreen()) {
                        viewManager.screenProgress.onStartDownloadFile(msg);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Reports the finished transfer from the sender's or the receiver's side and counts successes.
     * It may queue a review prompt or an install offer, refreshes the picker, picks the next
     * screen and resets per-transfer state.
     */
    @Override
    public void onTransferComplete(final boolean initiator_, final boolean isRealTime_, final int numTransferredThisSession_, final int numSupposedToTransfer_, final String otherDeviceName_, String otherDeviceType_, final ArrayList<Device> devicesAddedAsFriends_, final boolean xferStartedAsWebRTC_, final boolean xferFinishedAsWebRTC_, final boolean wasFromInvite_) {

        try {

            Log.d(TAG, "onTransferComplete: initiator: " + initiator_ + ", numTransferred: " + numTransferredThisSession_);

            // Cleared first, so a receive or an incomplete send leaves it false.
            sendWasSuccessful = false;


            AppTracker.DEVICE_TYPE otherType = appTracker.getDeviceTypeFromDeviceString(otherDeviceType_);
            AppTracker.TRANSFER_TECHNOLOGY xferTechnology = appTracker.getTransferTechnologyUsed(xferStartedAsWebRTC_, xferFinishedAsWebRTC_);

            boolean isPhoneReplicate = getIsPairedForPhoneReplicate();
            int numTransferred = numTransferredThisSession_;


            if (true == initiator_) {
                reportSendFileCountsToAnalytics();
                appTracker.reportSendTransferType(currentTransferType, currentNumDevices);

                // A duplicate send counts every stored item across categories instead of the
                // session count.
                if (true == isPhoneReplicate) {

                    BundleNumEachMediaType bundleNums = getNumEachMediaTypeForDuplicateFromRMS();
                    numTransferred = (int) bundleNums.getTotalMediaAllCategories();
                }

                if (true == isRealTime_) {
                    appTracker.reportRealtimeMethod(true, xferTechnology, otherType, numTransferred);
                }

                appTracker.reportTransfer(initiator_, currentTransferType, otherType, numTransferred);

                // Success needs every intended item sent and at least one: 10 of 10 counts, but 9
                // of 10 and 0 of 0 do not.
                if (numSupposedToTransfer_ == numTransferred && numSupposedToTransfer_ > 0) {
                    appRMS.incrNumSuccessfulSends();
                    sendWasSuccessful = true;
                }

                if (true == sharingFilesWithInvite) {
                    appTracker.reportAddFriend(numTransferred);
                }

                // Speed is reported only if counting started and some bytes were counted; the
                // elapsed time runs from the moment counting began.
                if (true == isPhoneReplicate && bytesSentSoFarPhoneDuplicate > 0 && countingBytesForPhoneDuplicateSend == true) {
                    appTracker.reportDuplicateTransferSpeed(bytesSentSoFarPhoneDuplicate, System.currentTimeMillis() - timeStartedCountingBytesPhoneDuplicate);
                }
            } else {

                // Transfer type is derived from whether this receive used a code and whether it
                // was realtime.
                AppTracker.TRANSFER_TYPE transferType = appTracker.getTransferType(receiveStats.receivingWithCode, isRealTime_);

                if (true == isRealTime_) {
                    appTracker.reportRealtimeMethod(initiator_, xferTechnology, otherType, numTransferred);
                }

                appTracker.reportTransfer(initiator_, transferType, otherType, numTransferred);

                if(true==wasFromInvite_){
                    appTracker.reportInviteReceive(numTransferred);
                }



                if (numSupposedToTransfer_ == numTransferred && numSupposedToTransfer_ > 0) {


                    // A duplicate receive reports its counts from the bundle breakdown, with
                    // call-log and SMS entry counts from the received files; otherwise every count
                    // comes from receiveStats.
                    if (true == isPhoneReplicate && receiveBundleNumEachMediaType != null) {
                        appTracker.reportReceiveFileCount((int) receiveBundleNumEachMediaType.numPhotos, (int) receiveBundleNumEachMediaType.numVideos, (int) receiveBundleNumEachMediaType.numApps, (int) receiveBundleNumEachMediaType.numAudio, (int) receiveBundleNumEachMediaType.numFiles
                                , (int) receiveBundleNumEachMediaType.numContacts, receiveStats.numCallLogEntries, receiveStats.numSMSEntries);

                    } else {
                        appTracker.reportReceiveFileCount(receiveStats.numPhoto, receiveStats.numVideo, receiveStats.numApp, receiveStats.numAudio, receiveStats.numFile
                                , receiveStats.numContact, receiveStats.numCallLogEntries, receiveStats.numSMSEntries);
                    }

                    // for a duplicate, report the total received across pauses
                    long kbReceived = receiveStats.sizeKB;
                    // Converts the stored byte total to KB, e.g. 2,097,152 bytes → 2048 KB,
                    // replacing the session total.
                    if (true == isPhoneReplicate && currentReceivePairingBundle != null) {
                        long bytesReceivedPriorToPause = utils.parseLongFromString(currentReceivePairingBundle.totalNumBytesReceivedThisDuplicate);
                        kbReceived = (long) ((float) bytesReceivedPriorToPause / 1024.0f);
                    }

                    appTracker.reportReceiveFilesizeKB(kbReceived);
                    appTracker.reportReceiveTransferType(transferType, numTransferred);


                    appRMS.incrNumSuccessfulReceives();
                    if (true == isPhoneReplicate) {
                        appTracker.reportDuplicateReceiveTransferTime(System.currentTimeMillis()-timeStartedReceiving);
                    }
                }
            }


            // Reported for every completion that reaches this point, including incomplete and
            // zero-file transfers.
            appTracker.reportAppsFlyerEvent(numTransferred);


            if (numTransferred > 0) {
                showingTutorials=false;
            }

            // The rating prompt is queued at most once: it needs no earlier prompt, at least 5
            // successful transfers and a complete transfer.
            if(appRMS.getNumTimsPromptedForReviewSoFar()<1&& appRMS.getNumSuccessfulTransfers()>=5 && numSupposedToTransfer_ == numTransferred && numSupposedToTransfer_ > 0){
                viewManager.screenTransferComplete.askUserForRatingWhenScreenIsDismissed();
                appRMS.incrNumReviewPrompts();
            }


            // a single received app: offer to install it shortly after the transfer
            if(initiator_ == false && viewManager.screenTransferComplete.justReceivedApps != null && isPhoneReplicate == false) {
                // Exactly one received app, outside a duplicate, gets an install offer 2000 ms
                // later. The Timer thread posts the dialog to the UI thread.
                if (1 == viewManager.screenTransferComplete.justReceivedApps.size()) {
                    final String finalPath = viewManager.screenTransferComplete.justReceivedApps.get(0);
                    Timer timer = new Timer();
                    TimerTask doAsynchronousTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        askUserToInstallAPK(finalPath, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    };
                    timer.schedule(doAsynchronousTask, 2000);
                }
            }


        }catch(Exception e){
            e.printStackTrace();
        }

        // Runs after the try block, so it is set even if the reporting above threw.
        viewManager.screenTransferComplete.transferCompleted=true;


        Log.d(TAG, "TransferComplete: scanFileCount: " + viewManager.screenTransferComplete.scanFileCount);

        // Outside the try block, isPhoneReplicate names the field itself. The thread and the
        // runnable below read that field when they run, not a value taken at the start.
        if(initiator_==false && isPhoneReplicate) {
            // A duplicate receiver loads the received contacts, apps and SMS flag into the result
            // screen, and records in appRMS that imports are pending if any are needed.
            loadFilesToImportIntoTransferCompleteScreen();

            if(viewManager.screenTransferComplete.getAreThereImportsNeeded()){
                appRMS.setPhoneDupCheckForImports(true);
            }

        }

        // The picker refresh runs on a new thread. Selections are cleared, and a receiver reloads
        // only the tabs whose receive counts are above 0; apps are not refreshed after a
        // duplicate.
        new Thread(new Runnable() {
            public void run() {
                try {
                    viewManager.screenFilePicker.unselectAll();
                    if (initiator_ == false) {
                        if (receiveStats.numPhoto > 0) {
                            viewManager.screenFilePicker.reloadThumbnails();
                        }

                        if (receiveStats.numVideo > 0) {
                            viewManager.screenFilePicker.refreshVideoAdapter();
                        }
                        if (receiveStats.numAudio > 0 || receiveStats.numFile>0) {
                            viewManager.screenFilePicker.refreshFileAndAudioAdapter();
                        }

                        if (receiveStats.numApp > 0 && isPhoneReplicate==false) {
                            viewManager.screenFilePicker.refreshAppsAdapter(true);
                        }
                        if (receiveStats.numContact > 0) {
                            viewManager.screenFilePicker.refreshContactsAdapter();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }}).start();


        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // A last progress call with 1000 of 1000 bytes fills the current-file bar
                    // before the screen changes.
                    long dummyBytes=1000;
                    if (ViewManager.SCREEN.PROGRESS ==viewManager.getCurrentScreen()) {
                        viewManager.screenProgress.onTransferProgress(initiator_, dummyBytes, dummyBytes, numTransferredThisSession_, numSupposedToTransfer_, "");
                    }



                    // Next screen: a duplicate sender marks its wizard category done, ends the
                    // paired send and shows a done dialog. Every other case shows the result
                    // screen with the session count.
                    if (isPhoneReplicate) {
                        if (initiator_) {
                            viewManager.screenWizardCat.checkCurrentCategoryAsDone();
                            viewManager.screenWizardCat.endPairedSend();
                            showUserPhoneDuplicateSendDoneMessage();
                        } else {
                            Log.e(TAG, "Setting to result screen...");
                            viewManager.setScreen(ViewManager.SCREEN.RESULT);
                            viewManager.screenTransferComplete.setResults(initiator_, numTransferredThisSession_, otherDeviceName_, sharingFilesWithInvite);
                        }
                    } else {
                        viewManager.setScreen(ViewManager.SCREEN.RESULT);
                        viewManager.screenTransferComplete.setResults(initiator_, numTransferredThisSession_, otherDeviceName_, sharingFilesWithInvite);
                    }

                    // Cleared only after setResults has read it.
                    sharingFilesWithInvite=false;

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });



        // Runs right away on the calling thread without waiting for the posted UI work. It does
        // not touch the paired flag or receiveStats, which that work still reads.
        resetForNextTransfer();
    }

    public void loadFilesToImportIntoTransferCompleteScreen() {
        // Fills the import lists with what the SDK collected during the duplicate; errors are
        // printed and leave the screen unchanged.
        try {
            viewManager.screenTransferComplete.setPathsToContacts(melraRioSDK.getAllReceivedDuringPhoneDuplicateContacts());
            viewManager.screenTransferComplete.setPathsToApps(melraRioSDK.getAllReceivedDuringPhoneDuplicateApps());
            viewManager.screenTransferComplete.setDidReceiveSMSLog(melraRioSDK.checkDidReceiveSMSLog());


        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void showUserPhoneDuplicateSendDoneMessage(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getFSString(R.string.SENDER_DUPLICATE_COMPLETE_TITLE));

        alert.setMessage(getFSString(R.string.SENDER_DUPLICATE_COMPLETE_MSG));


        // Not cancelable, so the sender must press OK to close it; the receiver's version below
        // can be dismissed.
        alert.setCancelable(false);

        alert.setPositiveButton(getFSString(R.string.OK), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    private void showUserPhoneDuplicateCompleteMessageForReceiver(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getFSString(R.string.RECEIVER_DUPLICATE_COMPLETE_TITLE));

        alert.setMessage(getFSString(R.string.RECEIVER_DUPLICATE_COMPLETE_MSG));


        alert.setPositiveButton(getFSString(R.string.OK), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    @Override
    public void onTransferProgress(final boolean initiator_, final String otherDeviceName_, final long numBytesSentCurrentFile, final long currentFileSizeBytes, final int numTransferredSoFar, final int totalNumFilesTransferring, final String currentFileName_) {

        try {
            // During a duplicate send with counting on, each callback's byte value is added to the
            // running total. A receiver's first progress callback stamps
            // receiveStats.timeStartedReceiving while it is still 0.
            if (initiator_ == true && getIsPairedForPhoneReplicate() == true) {
                if (countingBytesForPhoneDuplicateSend == true) {
                    bytesSentSoFarPhoneDuplicate += numBytesSentCurrentFile;
                }
            }

            if (initiator_ == false && receiveStats != null && 0 == receiveStats.timeStartedReceiving) {
                receiveStats.timeStartedReceiving = System.currentTimeMillis();
            }


        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Progress reaches the progress screen only if that screen is current, so
                    // callbacks that arrive after the result screen appears are dropped.
                    if (ViewManager.SCREEN.PROGRESS == viewManager.getCurrentScreen()) {
                        viewManager.screenProgress.onTransferProgress(initiator_, numBytesSentCurrentFile, currentFileSizeBytes, numTransferredSoFar, totalNumFilesTransferring, currentFileName_);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }});

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onTransferProgressPaused(final int reasonID_) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String reasonStr="";
                // Reason 0 means call-log import and 1 means SMS import; any other id pauses with
                // an empty reason.
                if(reasonID_==0){
                    reasonStr=getFSString(R.string.IMPORTING_CALL_LOGS);
                }
                else if(1==reasonID_){
                    reasonStr=getFSString(R.string.IMPORTING_SMS);
                }
                viewManager.screenProgress.setTransferProgressPaused(true, reasonStr);
            }
        });
    }

    @Override
    public void onTransferProgressResumed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                viewManager.screenProgress.setTransferProgressPaused(false, "");
                // Also clears the pause note on the result screen if it is showing.
                if (ViewManager.SCREEN.RESULT == viewManager.getCurrentScreen()) {
                    viewManager.screenTransferComplete.clearPauseMessage();
                }
            }
        });
    }

    public void onUserFinishedImportingFilesFromDuplicate(){
        try {
            // Ends the duplicate on the receiver. It clears per-transfer state and the paired
            // flag, resets the result screen and drops the pending-imports flag, then shows the
            // done dialog and restores the sleep timer.
            resetForNextTransfer();
            setIsPairedForPhoneReplicate(false);
            viewManager.screenTransferComplete.resetForNewTransfer();
            appRMS.setPhoneDupCheckForImports(false);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        showUserPhoneDuplicateCompleteMessageForReceiver();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }});
            utils.restoreUserSleepTimer();
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * No action is taken when a duplicate finishes.
     */
    @Override
    public void onDuplicateFinished(boolean IAmInitiator_){

    }

    @Override
    public void onOtherDeviceCanceled(final boolean IAmInitiator, final boolean cancelWasPairingBundleCancel_, final boolean senderPausedDuplicate_) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Which screen follows the peer stopping: an unpaired transfer that was not a
                    // pairing cancel returns to the picker. A pairing cancel unpairs, restarts
                    // duplicate mode and resets. Otherwise the sender returns to the category
                    // wizard and the receiver to its receive screen.
                    if (ViewManager.SCREEN.PROGRESS == viewManager.getCurrentScreen()) {
                        viewManager.screenProgress.reportPauseIfPhoneDuplicate();
                    }



                    if (false == getIsPairedForPhoneReplicate() && false == cancelWasPairingBundleCancel_) {
                        viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);

                    } else if (true == cancelWasPairingBundleCancel_) {
                        setIsPairedForPhoneReplicate(false);
                        viewManager.screenStartupChoice.startInMode(ScreenFilePicker.MODE.DUPLICATE);
                        resetForNextTransfer();
                    } else {
                        if (IAmInitiator) {
                            viewManager.setScreen(ViewManager.SCREEN.WIZARD_CAT);
                        } else {
                            viewManager.screenFilePicker.showReceiveScreen(true, currentReceivePairingBundle);
                        }
                    }

                    // The alert shows at most once per transfer, and a paused duplicate takes
                    // priority. The canceled message appears only while unpaired, which includes a
                    // pairing cancel that has just unpaired. A paired cancel without a pause shows
                    // nothing.
                    if (false == warnedUserOnOtherDeviceStatusChangeAlready) {
                        if (senderPausedDuplicate_ == true) {
                            String msg = getFSString(R.string.SENDER_PAUSED_DUPLICATE);
                            utils.showAlertMessage(msg);
                            warnedUserOnOtherDeviceStatusChangeAlready = true;
                        } else if (false == getIsPairedForPhoneReplicate()) {
                            String msg = getFSString(R.string.OTHER_DEVICE_CANCELED);
                            utils.showAlertMessage(msg);
                            warnedUserOnOtherDeviceStatusChangeAlready = true;
                        }
                    }

                }catch(Resources.NotFoundException e){
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onInvalidCode(String code_, boolean isRealTime_) {
        // Returns to the picker with an alert naming the code that had no files.
        viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
        String str = getFSString(R.string.NO_FILES_AT_CODE).replace(PLACEHOLDER_STRING, code_);
        utils.showAlertMessage(str);
    }

    @Override
    protected void onDestroy() {

        // Unregisters the billing receiver first. mHelper is set to null after dispose, so any
        // billing listener still pending returns early through its null check.
        try {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            if (mHelper != null) {
                mHelper.disposeWhenFinished();
                mHelper = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            // Picker cleanup and memory release come last, just before super.onDestroy.
            if (viewManager.screenFilePicker != null) {
                viewManager.screenFilePicker.onDestroy();
            }
            if (appG != null) {
                appG.freeMemory();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private void launchedToShareVideo(String pathToVideo_){

        // Selects the video in the picker, then switches to the videos tab on the UI thread; a
        // null path does nothing.
        if(pathToVideo_!=null){
            try {
                viewManager.screenFilePicker.selectVideoFromPath(pathToVideo_);

                runOnUiThread(new Runnable() {
                    public void run() {
                        viewManager.screenFilePicker.switchTabs(ScreenFilePicker.TAB_TYPE.VIDEOS);
                    }});

            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    private void launchedToShareAppOrFile(String pathToAPK_){
        // Sends a single file through the device picker; a null path does nothing.
        if(pathToAPK_!=null){
            try {
                launchFromOtherAppFileSet = new ArrayList<>();
                if (pathToAPK_ != null) {
                    launchFromOtherAppFileSet.add(pathToAPK_);
                }
                Log.d(TAG, "USER WANTS TO SHARE one APK");
                for (int i = 0; i < launchFromOtherAppFileSet.size(); i++) {
                    Log.d(TAG, i + " " + launchFromOtherAppFileSet.get(i));
                }
                viewManager.screenDevicePicker.setPathsOfFilesToSend(launchFromOtherAppFileSet);
                viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    private void launchFromUri(Uri uri_){


        // A null URI does nothing. A URI whose path cannot be resolved still opens the device
        // picker, with an empty list.
        if (uri_ != null) {
            launchFromOtherAppFileSet = new ArrayList<>();
            String path = utils.getPathFromUri(uri_);
            if (path != null) {
                launchFromOtherAppFileSet.add(path);
            }
            Log.d(TAG, "USER WANTS TO SHARE one");
            for (int i = 0; i < launchFromOtherAppFileSet.size(); i++) {
                Log.d(TAG, i + " " + launchFromOtherAppFileSet.get(i));
            }
            viewManager.screenDevicePicker.setPathsOfFilesToSend(launchFromOtherAppFileSet);
            viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
        }
    }

    /** A share from another app's share menu, one file or several; false for any other intent. */
    private boolean launchFromShare(Intent intent_) {
        // ACTION_SEND and ACTION_SEND_MULTIPLE return true even when the stream extra is missing,
        // so onStart skips its other launch checks. With several URIs, those that cannot be
        // resolved are skipped.
        if (Intent.ACTION_SEND.equals(intent_.getAction())) {
            Uri uri = (Uri) intent_.getParcelableExtra(Intent.EXTRA_STREAM);
            launchFromUri(uri);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent_.getAction())) {
            ArrayList<Uri> uris = intent_.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (uris != null) {
                launchFromOtherAppFileSet = new ArrayList<>();

                for (Uri uri : uris) {
                    String path = utils.getPathFromUri(uri);
                    if (path != null) {
                        launchFromOtherAppFileSet.add(path);
                    }
                }
                Log.d(TAG, "USER WANTS TO SHARE many");
                for (int i = 0; i < launchFromOtherAppFileSet.size(); i++) {
                    Log.d(TAG, i + " " + launchFromOtherAppFileSet.get(i));
                }
                viewManager.screenDevicePicker.setPathsOfFilesToSend(launchFromOtherAppFileSet);
                viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        // Both SDK-side objects may still be missing here, because onCreate builds them on a
        // background thread.
        super.onStart();
        try {
            // googleManager is created on a background thread and may not exist yet
            if (googleManager != null) {
                googleManager.onStart();
            }
            if (melraRioSDK != null) {
                melraRioSDK.onStart();
            }

            try {
                // Battery-change broadcasts are sticky, so the receiver gets the current state at
                // once. It is registered on every start and unregistered in onStop.
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                batteryReceiver = new DataHealthInAppReceiver(this);
                this.registerReceiver(batteryReceiver, filter);
            }catch(Exception e){
                e.printStackTrace();
            }

            Intent intent = getIntent();
            // the launch intent is handled once, not again at each start
            setIntent(new Intent(this, getClass()));
            // Only launches that are not shares go on to the video, data-usage and invite checks.
            launchedFromSystemShare = launchFromShare(intent);
            if (!launchedFromSystemShare) {

                Log.d(TAG, "Checking for URL launch");


                Bundle extras = intent.getExtras();
                String pathStr = null;
                if (extras != null) {


                    // A non-blank "doingVideoShareLaunch" extra selects the path found in "VIDEO".
                    // Otherwise a non-blank "DATA_USAGE_LAUNCH" opens the data-usage page and ends
                    // onStart.
                    String msg = extras.getString("doingVideoShareLaunch");
                    if (msg != null && msg.trim().length() > 0) {
                        Log.d(TAG, "onStart: for VIDEO!!!!!!!!!!!!!!!!!!!!!!");
                        pathStr = extras.getString("VIDEO");
                        appTracker.reportNotification("new_video", "open");
                    } else {
                        String msg1 = extras.getString("DATA_USAGE_LAUNCH");
                        if (msg1 != null && msg1.trim().length() > 0) {
                            doDataUsageLaunch(msg1);
                            return;
                        }


                    }

                }


                if(pathStr!=null) {
                    launchedToShareVideo(pathStr);
                }
                else {

                    Uri intentDataUri=intent.getData();
                    if(intentDataUri!=null) {
                        // Invite links carry pid=Ref and the invite node id in parameter i; a
                        // blank id is ignored.
                        if ("Ref".equals(intentDataUri.getQueryParameter("pid"))){
                            Log.d(TAG, "Found a Ref");
                            String inviteNodeID = intentDataUri.getQueryParameter("i");

                            if (inviteNodeID != null && inviteNodeID.trim().length() > 0) {
                                Log.d(TAG, "Found an inviteNodeID: " + inviteNodeID);
                                getInviteOnceInitialized(inviteNodeID);
                            }
                        }
                    }
                    else {
                        Log.d(TAG, "intentDataUri was null");
                    }

            }

            }
        }catch(Exception e){
            e.printStackTrace();
        }



    }

    private void doDataUsageLaunch(String msg_){
        // msg_ holds monthly mobile bytes. Negative values become 0, and the report uses whole MB,
        // e.g. 5,242,880 → 5. A non-numeric value is printed and nothing opens.
        try {
            Log.d(TAG, "onStart: DataUsage launch!!!!");
            long monthlyMobileBytes = Long.parseLong(msg_);
            if (monthlyMobileBytes < 0) {
                monthlyMobileBytes = 0;
            }
            final long monthlyMobileBytesFinal = monthlyMobileBytes;
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        viewManager.screenFilePicker.setMode(ScreenFilePicker.MODE.USAGE);
                        viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);

                        long mb = monthlyMobileBytesFinal / 1024 / 1024;

                        appTracker.reportOpenDataUsagePage(false, mb);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }});
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {

        // The SDK is closed before super.onStop. A missing googleManager throws into the catch
        // below without stopping the receiver cleanup.
        if(melraRioSDK!=null) {
            melraRioSDK.onClose();
        }
        super.onStop();
        try {
            googleManager.onStop();
        }catch(Exception e){
            e.printStackTrace();
        }

        try {
            if(batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        try {
            if (viewManager != null && viewManager.screenImportApps != null) {
                // Each pause sets the import-apps screen to auto-advance when it starts again.
                viewManager.screenImportApps.setDoAutoAdvanceInOnStart(true);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Ad adapters refresh on every resume. On the data-usage page, a return after the
        // permission button clears the click flag and reports whether usage-stats permission is
        // now granted; the page is redrawn either way.
        try {
            if (viewManager.screenFilePicker.appsListAdAdapter != null) {
                viewManager.screenFilePicker.appsListAdAdapter.refreshAd();
            }
            if (viewManager.screenFilePicker.videosListAdAdapter != null) {
                viewManager.screenFilePicker.videosListAdAdapter.refreshAd();
            }
            if (viewManager.screenFilePicker.contactsListAdAdapter != null) {
                viewManager.screenFilePicker.contactsListAdAdapter.refreshAd();
            }

            if (ViewManager.SCREEN.FILE_PICKER == viewManager.getCurrentScreen() && ScreenFilePicker.MODE.USAGE == viewManager.screenFilePicker.currentMode) {
                if (viewManager.screenFilePicker.flagUserClickedDataUsagePermissionButton == true) {
                    viewManager.screenFilePicker.flagUserClickedDataUsagePermissionButton = false;

                    UtilsNoC utilsNoC = new UtilsNoC();
                    boolean weHavePermission = utilsNoC.getDoWeHavePackageUsageStatsPermission(this);

                    appTracker.reportReturnFromClickToGiveDataUsagePermission(weHavePermission);

                }

                viewManager.screenFilePicker.setDataUsageScreen();


            }
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called here, so a later getIntent in onStart still returns the plain
        // intent stored there; this intent is handled only in this method.
        Log.d(TAG, "onNewIntent!!!!");


        Bundle extras = intent.getExtras();
        Uri myUri = null;
        String pathStr = null;


        boolean isAPKShare=false;
        if (extras != null) {
            // A notification launch (the "notis" extra) may carry a URI string to share. Without
            // it, a non-blank "DATA_USAGE_LAUNCH" opens the data-usage page and returns.
            String messageContent = extras.getString("notis");
            if (messageContent != null && messageContent.trim().length() > 0) {
                String uriStr = extras.getString("URI");
                if (uriStr != null) {
                    myUri = Uri.parse(uriStr);
                }
            }
            else {
                String msg = extras.getString("DATA_USAGE_LAUNCH");
                if(msg != null && msg.trim().length() > 0){
                    doDataUsageLaunch(msg);
                    return;
                }
            }
        }

        // Checks run in order: the notification URI, the APK flag, a share intent, then an invite
        // link.
        if(myUri!=null) {
            launchFromUri(myUri);
        }
        else if(isAPKShare){
            launchedToShareAppOrFile(pathStr);
        }
        // shared from another app's share menu while running, or else an invite link
        else if (!launchFromShare(intent)) {
            Uri intentDataUri=intent.getData();
            if(intentDataUri!=null) {
                // Same pid=Ref and i invite-link check as in onStart.
                if ("Ref".equals(intentDataUri.getQueryParameter("pid"))) {
                    Log.d(TAG, "Found a Ref");
                    String inviteNodeID = intentDataUri.getQueryParameter("i");

                    if (inviteNodeID != null && inviteNodeID.trim().length() > 0) {
                        Log.d(TAG, "Found an inviteNodeID: " + inviteNodeID);
                        getInviteOnceInitialized(inviteNodeID);
                    }
                }
            }
            else {
                Log.d(TAG, "intentDataUri was null");
            }
        }
        super.onNewIntent(intent);
    }

    public int getUIMediaState(){
        return uiMediaState;
    }


    @Override
    public void onBackPressed() {

        try {
          viewManager.onBackPressed();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @TargetApi(21)
    public void changeStatusColor(Activity activity) {
        try {
            // The status bar colour from R.color.background_status_bar applies on API 21 and
            // later; older versions keep the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(activity.getResources().getColor(R.color.background_status_bar));
            }
        }catch(Resources.NotFoundException e){
            e.printStackTrace();
        }
    }

    private void cleanProgressUIAfterCancelTransfer(boolean isPairedForPhoneReplicate_){

        try {
            // Acts only while the progress screen is current: it clears the thumbnail and file
            // name, and during a duplicate it also clears the picker selection.
            if (ViewManager.SCREEN.PROGRESS == viewManager.getCurrentScreen() && viewManager.screenProgress != null) {
                viewManager.screenProgress.setThumb(null);
                viewManager.screenProgress.setCurrentFileDisplayName("", "");
                if (true == isPairedForPhoneReplicate_) {
                    viewManager.screenFilePicker.unselectAll();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void decideScreenToShowAfterCancel(boolean isPairedForPhoneReplicate_, boolean cancelWasPairingBundleCancel_, boolean initiator_){

        try {
            // Unpaired → file picker. Paired with a pairing cancel → startup choice. Paired sender
            // → startup choice. Paired receiver → receive screen for the kept pairing bundle.
            if (false == isPairedForPhoneReplicate_) {
                viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
            } else {
                if (true == cancelWasPairingBundleCancel_) {
                    viewManager.setScreen(ViewManager.SCREEN.STARTUP_CHOICE);
                } else {
                    if (initiator_) {
                        viewManager.setScreen(ViewManager.SCREEN.STARTUP_CHOICE);
                    } else {
                        viewManager.screenFilePicker.showReceiveScreen(true, currentReceivePairingBundle);
                    }
               }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void tellSDKWeAreCanceling(boolean initiator_, boolean pausePhoneDuplicate_, final boolean cancelWasPairingBundleCancel_){

        try {
            // For the sender, pause is checked first, then pairing cancel, then a plain cancel;
            // pause and pairing cancel also unpair. The receiver calls cancelReceive with the
            // pairing flag and unpairs on a pairing cancel.
            if (true == initiator_) {
                if (pausePhoneDuplicate_) {
                    melraRioSDK.pausePhoneDuplicateTransfer();
                    setIsPairedForPhoneReplicate(false);
                } else if (cancelWasPairingBundleCancel_) {
                    melraRioSDK.cancelSend(true, false);
                    setIsPairedForPhoneReplicate(false);
                } else {
                    melraRioSDK.cancelSend(false, false);
                }
            } else {
                if (true == cancelWasPairingBundleCancel_) {
                    melraRioSDK.cancelReceive(true);
                    setIsPairedForPhoneReplicate(false);
                } else {
                    melraRioSDK.cancelReceive(false);

                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void pausePhoneDuplicate(){
        // With pause set, tellSDKWeAreCanceling takes its pause branch, since that flag is checked
        // before the pairing-cancel flag. The screen choice still sees a pairing cancel and goes
        // to the startup choice.
        cancelTransfer(true, true, true);
    }

    public void cancelTransfer(final boolean initiator_, final boolean cancelWasPairingBundleCancel_, final boolean pausePhoneDuplicate_){
        // The paired flag is read before the SDK call, which can clear it, so the screen choice
        // uses the state at the moment of the cancel. The progress UI is cleared on the UI thread
        // and the SDK call runs on a new thread. The screen change and resetForNextTransfer are
        // then posted back to the UI thread.
        final boolean isPairedForPhoneReplicate=getIsPairedForPhoneReplicate();

        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    cleanProgressUIAfterCancelTransfer(isPairedForPhoneReplicate);

                    (new Thread(new Runnable(){
                        public void run(){
                            tellSDKWeAreCanceling(initiator_, pausePhoneDuplicate_, cancelWasPairingBundleCancel_);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    decideScreenToShowAfterCancel(isPairedForPhoneReplicate, cancelWasPairingBundleCancel_, initiator_);

                                    resetForNextTransfer();
                                }
                            });

                        }})).start();

                }catch(Exception e){
                    e.printStackTrace();
                }
            }});

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Only the file picker, with the drawer closed, no onboarding and no zoom, gets swipe
            // handling; everywhere else events pass straight on.
            if(ViewManager.SCREEN.FILE_PICKER!=viewManager.getCurrentScreen()){
                return super.dispatchTouchEvent(event);
            }
            else if (viewManager.screenStartupChoice.drawerOpen==true){
                return super.dispatchTouchEvent(event);
            }
            else if(viewManager.screenFilePicker.showingOnboarding==true){
                return super.dispatchTouchEvent(event);
            }
            else if(zoomManager.zoomed==true){
                return super.dispatchTouchEvent(event);
            }
            else {

                int x = (int) event.getX();
                // y is shifted up by the status bar height so it compares with the layout's own
                // coordinates.
                int y = (int) event.getY() - utils.getStatusBarHeight();
                int action = event.getAction();

                RelativeLayout selectRL = (RelativeLayout) findViewById(R.id.select_area);

                // Above the bottom of the select area, touches pass through except for moves, and
                // releasing a horizontal swipe there starts the send. The animate call resets
                // swipeDir, so the ACTION_UP branch below does not start a second send.
                if (SWIPE_DIR.HORIZONTAL == swipeDir && y < selectRL.getBottom() && MotionEvent.ACTION_UP == action) {
                    animateGenericPhotoOffAndStartSend(genericPhoto, y);
                } else if (y < selectRL.getBottom() && MotionEvent.ACTION_MOVE != action) {
                    return super.dispatchTouchEvent(event);
                }

                if (action == MotionEvent.ACTION_DOWN) {
                    timeTouchDown = System.currentTimeMillis();
                    touchDownPoint.x = x;
                    touchDownPoint.y = y;
                    swipeDir = SWIPE_DIR.UNKNOWN;

                } else if (MotionEvent.ACTION_UP == action) {
                    touchUpPoint.x = x;
                    touchUpPoint.y = y;

                    // A horizontal release with nothing selected passes through; otherwise the
                    // send animation is started and the event is consumed.
                    if (SWIPE_DIR.HORIZONTAL == swipeDir) {
                        if(viewManager.screenFilePicker.getNumSelectedAllTabs()==0){
                            return super.dispatchTouchEvent(event);
                        }
                        else {
                            animateGenericPhotoOffAndStartSend(genericPhoto, y);
                            return true;
                        }
                    }
                } else if (MotionEvent.ACTION_MOVE == action) {

                    // The direction is set on the first move that crosses a threshold. On a 1080
                    // px screen, more than 216 px vertically makes it a scroll. More than 216 px
                    // horizontally with under 108 px vertically makes it a swipe, if something is
                    // selected. For example, dx 250 and dy 50 → HORIZONTAL.
                    if (SWIPE_DIR.UNKNOWN == swipeDir) {

                        int verticalDist = Math.abs(touchDownPoint.y - y);
                        int horizontalDist= Math.abs(touchDownPoint.x - x);
                        int scrollThreshold=(int)(0.2f*(float)utils.getScreenWidth());
                        int swipeThreshold=(int)(0.2f*(float)utils.getScreenWidth());
                        int swipeVerticalThreshold=(int)(0.1f*(float)utils.getScreenWidth());

                        if (verticalDist >scrollThreshold) {
                            swipeDir = SWIPE_DIR.VERTICAL;
                        }

                        else if(horizontalDist>swipeThreshold && verticalDist<swipeVerticalThreshold){
                            if(viewManager.screenFilePicker.getNumSelectedAllTabs()==0){
                                return super.dispatchTouchEvent(event);
                            }
                            else {
                                swipeDir = SWIPE_DIR.HORIZONTAL;
                                createGenericPhoto(x, y);
                            }
                        }

                    } else {
                        // After the direction is set, moves drag the frame and are consumed. A
                        // vertical scroll has no frame, so its events pass through.
                        if(genericPhoto!=null){
                            genericPhoto.moveTo(x, y);
                            return true;
                        }
                    }
                }

                return super.dispatchTouchEvent(event);

            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception reports the event as not handled.
            return false;
        }
    }

    public void createGenericPhoto(int x, int y){
        try {

            // The frame is square at 80% of the sub-level thumb width, e.g. 266 → 212 px, centred
            // on the touch. It shows a tiny thumbnail of the first selected photo when there is
            // one.
            int frameWMovingPic = (int) (0.8f * (float) thumbWidthSubLevel);
            int frameHMovingPic = frameWMovingPic;
            genericPhoto = new MovingPhotoFrameView(this, frameWMovingPic, frameHMovingPic, x, y);
            ViewGroup layout = (ViewGroup) findViewById(R.id.main_layout);

            String path = viewManager.screenFilePicker.thumbnails.getPathOfFirstSelectedPhoto();

            if (path != null) {
                genericPhoto.thumbnailForUpload = utils.createTinyThumb(path, MelraRioSDK.MEDIA_TYPE.PHOTOS, 1);
            }
            layout.addView(genericPhoto);
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    public void removeGenericFrame(){
        try {
            // Runs on the UI thread: removes and frees the frame if one exists, then clears the
            // reference either way.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ViewGroup layout = (ViewGroup) findViewById(R.id.main_layout);
                        if (genericPhoto != null) {
                            layout.removeView(genericPhoto);
                            genericPhoto.freeMemory();
                        }
                        genericPhoto = null;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }});
        }catch(Exception e){
            e.printStackTrace();
        }

    }
    private void animateGenericPhotoOffAndStartSend(MovingPhotoFrameView frame_, int destinationY_){

        try {
            swipeDir = SWIPE_DIR.UNKNOWN;

            if (frame_ != null) {
                // The frame flies half its width past the right edge, or past the left edge when
                // the recorded up point lies left of the down point. With a 1080 px screen and a
                // 200 px frame, the target x is 1180 or −100. The offsets are relative to the
                // frame's centre.
                Point pointDest = new Point(utils.getScreenWidth() + (frame_.ViewWidth >> 1), destinationY_);
                if (touchDownPoint.x > touchUpPoint.x) {
                    pointDest.x = 0 - (frame_.ViewWidth >> 1);
                }

                TranslateAnimation anim = new TranslateAnimation(0, (pointDest.x - frame_.pointCenter.x), 0, (pointDest.y - frame_.pointCenter.y));
                // After 500 ms the frame is removed and the picker's next button is pressed, which
                // carries on the send.
                anim.setDuration(500L);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        removeGenericFrame();
                        viewManager.screenFilePicker.onNextButtonClicked();
                    }
                });

                frame_.startAnimation(anim);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void rememberSendType(AppTracker.TRANSFER_TYPE transferType_, int numDevices_) {
        // Stored for the sender report in onTransferComplete.
        currentTransferType = transferType_;
        currentNumDevices = numDevices_;
    }

    void resetStatsForReceivingAnalytics(boolean receivingWithCode_){
        // A fresh object, so every count and sizeKB start at 0.
        receiveStats = new ReceiveStats();
        receiveStats.receivingWithCode=receivingWithCode_;
        receiveStats.timeStartedReceiving=0;
    }



    public void askIfWeAreWorthy(){
        try {
            // Not cancelable: Yes goes on to the review ask and No to the feedback ask, and each
            // answer is reported.
            runOnUiThread(new Runnable() {
                public void run() {

                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                    alert.setTitle(getFSString(R.string.WE_WANT_TO_KNOW));

                    alert.setMessage(getFSString(R.string.ARE_YOU_ENJOYING_IT));

                    alert.setCancelable(false);
                    alert.setPositiveButton(getFSString(R.string.YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            appTracker.reportPromptUseful(true);
                            askForReview();
                        }
                    });

                    alert.setNegativeButton(getFSString(R.string.NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            appTracker.reportPromptUseful(false);
                            askForFeedback();
                        }
                    });

                    alert.show();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private void askForReview(){
        try {
            runOnUiThread(new Runnable() {
                public void run() {

                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                    alert.setTitle(getFSString(R.string.GREAT));

                    alert.setMessage(getFSString(R.string.GLAD_YOU_FIND_IT_USEFUL));

                    alert.setCancelable(false);
                    alert.setPositiveButton(getFSString(R.string.SURE), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            appTracker.reportPromptRating(true);
                            // Opens this app's own store page.
                            utils.launchPlayStore(MainActivity.this, getPackageName());
                        }
                    });

                    alert.setNegativeButton(getFSString(R.string.NO_THANKS), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            appTracker.reportPromptRating(false);
                        }
                    });

                    alert.show();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    private void askForFeedback(){
        try {
            runOnUiThread(new Runnable() {
                public void run() {

                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                    alert.setTitle(getFSString(R.string.SORRY_TO_HEAR_THAT));

                    alert.setMessage(getFSString(R.string.PLEASE_LET_US_KNOW));

                    alert.setCancelable(false);
                    alert.setPositiveButton(getFSString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            appTracker.reportPromptFeedback(true);
                            // Opens an email through utils.
                            utils.launchEMAIL();
                        }
                    });

                    alert.setNegativeButton(getFSString(R.string.NO_THANKS), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            appTracker.reportPromptFeedback(false);
                        }
                    });

                    alert.show();
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void createInvite(boolean sharingFilesWithInvite_){

        // Clears the previous invite node; the SDK answers through onInviteCreated.
        sharingFilesWithInvite=sharingFilesWithInvite_;

        inviteNodeIDForAddingBundle=null;

        melraRioSDK.createInvite();
    }

    @Override
    public void onInviteCreated(String inviteNodeID_, boolean success_) {
        // On success the invite is shared with the number of files waiting to send, which is 0
        // unless this is a file-sharing invite. If there are files, the send is addressed to the
        // invite node. On failure an alert is shown.
        if(success_==true) {
            inviteNodeIDForAddingBundle=inviteNodeID_;
            int numFiles=0;

            if(sharingFilesWithInvite==true&&viewManager.screenDevicePicker.getPathsOfFilesToSend()!=null){
                numFiles=viewManager.screenDevicePicker.getPathsOfFilesToSend().size();
            }


            utils.shareInvite(inviteNodeID_, numFiles);
            if(numFiles>0) {
                viewManager.screenDevicePicker.sendToDevices(inviteNodeID_, null, null);
            }
        }
        else {
            utils.showAlertMessage("Unable to create invite at this time.");
        }
    }

    @Override
    public void onNewInviteFriendAdded(String deviceName_, String deviceType_) {
        try {


            // The new friend's device name goes into the title.
            String titleStr = getFSString(R.string.NEW_FRIEND_TITLE).replace(PLACEHOLDER_STRING, deviceName_);
            String msgStr = getFSString(R.string.NEW_FRIEND_MSG);
            utils.showAlertMessage(titleStr, msgStr);
            appTracker.reportAddFriendFromInvite();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void getInviteOnceInitialized(String inviteNodeID_){
        // When connected, checks at once and clears any queued id. Otherwise only the latest id is
        // kept for onInit, replacing any earlier queued one.
        if(connected==true){
            melraRioSDK.checkForInviteAtNode(inviteNodeID_);
            inviteNodeIDToCheckOnceInitialized=null;
        }
        else {
            inviteNodeIDToCheckOnceInitialized=inviteNodeID_;
        }
    }

    @Override
    protected void onActivityResult(int requestCode_, int resultCode_, Intent data_) {
        try {
            // Results are dispatched by request code; a code that matches none of the branches
            // does nothing.
            Log.d(TAG, "onActivityResult: requestCode, resultCode: " + requestCode_ + "," + resultCode_);
            if (requestCode_ == CODE_INSTALL_APK) {
                if (resultCode_ == RESULT_OK) {
                    Log.d(TAG, "onActivityResult: result is OK");
                }
            }
            else if(SMS_PROVIDER_INTENT_SWITCH==requestCode_){
                if(Activity.RESULT_OK==resultCode_) {
                    if(viewManager.screenImportSMS != null) {
                        viewManager.screenImportSMS.onDefaultSMSProviderSwitch();
                    }
                }
            }
            else if(CONTACTS_INSTALL_INTENT == requestCode_){
                Log.d(TAG, "onActivityResult: back from contacts intall. Result Code is : " + resultCode_);
                if(viewManager.screenImportContacts!=null) {
                    viewManager.screenImportContacts.onContactsImportComplete();
                }
                else {
                    viewManager.screenFilePicker.refreshContactsAdapter();
                }
            }
            else if(CODE_RC_REQUEST == requestCode_ ) {
                if (mHelper != null) {
                    // The helper calls mPurchaseFinishedListener when the result matches its
                    // purchase flow.
                    if (!mHelper.handleActivityResult(requestCode_, resultCode_, data_)) {
                        // not handled by the billing helper; nothing else to do
                    }
                }
            }
                else if(DEFAULT_SMS_SWITCH_CODE == requestCode_){

                        // Tells the SDK whether the import permission was granted by checking
                        // whether this app became the default SMS provider.
                        if(viewManager.screenImportSMS.getAreWeTheDefaultSMSProvider()==true){
                            melraRioSDK.importPermissionRequestAnswered(true);
                        }
                        else {
                            melraRioSDK.importPermissionRequestAnswered(false);
                        }

                }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean getIsShowingTutorials(){
        // Three states: once the choice is fixed, the stored value is returned. When fixing is
        // allowed, the value is computed once, stored and fixed. On a first launch it is computed
        // on each call without storing. Tutorials show only with no successful transfer and no
        // nearby or past devices: 0, 0, 0 → true, while a single past device → false.
        if(alreadyMadeTutorialChoicePermanent==true){
            return showingTutorials;
        }
        else if(okToMakeTutorialStatePermanent==true){
            showingTutorials=false;
            if(appRMS.getNumSuccessfulTransfers()<=0 && viewManager!=null&&viewManager.screenDevicePicker!=null&&viewManager.screenDevicePicker.getNumNearbyDevices()<=0&&viewManager.screenDevicePicker.getNumPastDevices()<=0){
                showingTutorials=true;
            }
            alreadyMadeTutorialChoicePermanent=true;
            return showingTutorials;
        }
        else {
            boolean rc = false;
            if (appRMS.getNumSuccessfulTransfers() <= 0 && viewManager != null && viewManager.screenDevicePicker != null && viewManager.screenDevicePicker.getNumNearbyDevices() <= 0 && viewManager.screenDevicePicker.getNumPastDevices() <= 0) {
                rc = true;
            }
            return rc;
        }
    }


    private void tellUserNewFriends(ArrayList<Device> devicesAddedAsFriends_){
        try {
            // Joins device names with commas and no spaces, e.g. "A" and "B" → "A,B".
            String msg = getFSString(R.string.NEW_FRIEND_MSG_2);

            String namesStr = "";
            int numDevices = devicesAddedAsFriends_.size();
            for(int i = 0; i< numDevices; i++){
                namesStr += devicesAddedAsFriends_.get(i).deviceName;
                if(i< numDevices -1){
                    namesStr += ",";
                }
            }
            msg = msg.replace(PLACEHOLDER_STRING, namesStr);
            utils.showAlertMessage(null, msg);
        }catch(Resources.NotFoundException e){
            e.printStackTrace();
        }
    }

    public void reportSendAllContent() {


        boolean sentAllOfSomething = false;
        try{



            // Each tab that is fully selected adds its own report with a count, and photos use the
            // total photo count. If any tab was fully selected, the sending-all dimension is
            // reported once.
            if(viewManager.screenFilePicker.getAreAllSelected(ScreenFilePicker.TAB_TYPE.PHOTOS, true)){
                sentAllOfSomething=true;
                appTracker.reportSendAllContent(MelraRioSDK.MEDIA_TYPE.PHOTOS, viewManager.screenFilePicker.thumbnails.getNumPhotosInAllPhotos());
            }
            if(viewManager.screenFilePicker.getAreAllSelected(ScreenFilePicker.TAB_TYPE.VIDEOS, true)){
                sentAllOfSomething=true;
                appTracker.reportSendAllContent(MelraRioSDK.MEDIA_TYPE.VIDEOS, viewManager.screenFilePicker.getNumVideosSelected());
            }
            if(viewManager.screenFilePicker.getAreAllSelected(ScreenFilePicker.TAB_TYPE.APPS, true)){
                sentAllOfSomething=true;
                appTracker.reportSendAllContent(MelraRioSDK.MEDIA_TYPE.APPS, viewManager.screenFilePicker.getNumAppsSelected());
            }
            if(viewManager.screenFilePicker.getAreAllSelected(ScreenFilePicker.TAB_TYPE.AUDIO, true)){
                sentAllOfSomething=true;
                appTracker.reportSendAllContent(MelraRioSDK.MEDIA_TYPE.AUDIO, viewManager.screenFilePicker.getNumAudioFilesSelected());
            }
            if(viewManager.screenFilePicker.getAreAllSelected(ScreenFilePicker.TAB_TYPE.FILES, true)){
                sentAllOfSomething=true;
                appTracker.reportSendAllContent(MelraRioSDK.MEDIA_TYPE.FILES, viewManager.screenFilePicker.getNumFilesSelected());
            }
            if(viewManager.screenFilePicker.getAreAllSelected(ScreenFilePicker.TAB_TYPE.CONTACTS, true)){
                sentAllOfSomething=true;
                appTracker.reportSendAllContent(MelraRioSDK.MEDIA_TYPE.CONTACTS, viewManager.screenFilePicker.getNumContactsSelected());
            }
            if(sentAllOfSomething==true){
                appTracker.reportDimensionSendingAllContent();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void evaluateIfReceiverIsNewPhone() {
        // a phone is "new" if it has few photos or its photos span less than 30 days
        try {
            // Fewer than 10 photos, or fewer than 2 date groups, count as a new phone. Otherwise
            // the span from group 0 to the last group is measured in days: 1,728,000,000 ms /
            // 86,400,000 = 20 days, under 30, so new. A negative span does not count.
            if (viewManager.screenFilePicker.thumbnails.getNumPhotosInAllPhotos() < 10) {
                appTracker.reportDimensionNewPhone();
            } else {

                FolderGroup fg = viewManager.screenFilePicker.thumbnails.getFolder(viewManager.screenFilePicker.thumbnails.getAllPhotosFolderIdx());

                int count = fg.getCountDateGroups();
                if(count < 2){
                    appTracker.reportDimensionNewPhone();
                }
                else {


                    DateGroup newestDG = fg.getDateGroup(0);
                    DateGroup oldestDG = fg.getDateGroup(count - 1);

                    long diff = newestDG.getDateThisGroup().getTime() - oldestDG.getDateThisGroup().getTime();
                    float dayCount = (float) diff / (1000.0f * 3600.0f * 24.0f);

                    if (dayCount < 30.0f && dayCount >= 0) {
                        appTracker.reportDimensionNewPhone();
                    }
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        // If another async operation is still running, the re-query is skipped and only logged.
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // After disposal or a failure, nothing changes. Otherwise it sets the premium flag, stores
        // it in appRMS, dismisses the wait screen and starts the price query for the premium SKU.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

            appRMS.setIsPaidVersion(mIsPremium);
            setWaitScreen(false);

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");

            try {
                String [] moreSkus={SKU_PREMIUM};
                mHelper.queryInventoryAsync(true, Arrays.asList(moreSkus), null, mGotInventoryDetailsListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Log.d(TAG, "Error querying inventory. Another async operation in progress.");
            }
        }
    };

    public void onUpgradeAppButtonClicked() {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

        // Before setup succeeds, only a toast is shown. Otherwise the wait screen appears and the
        // purchase flow starts with an empty payload; the result arrives through onActivityResult
        // and mPurchaseFinishedListener. A busy helper hides the wait screen again.
        if(false==IABSetupSuccessful){
            utils.showToastMessage(getFSString(R.string.STILL_CONNECTING));
        }
        else {
            setWaitScreen(true);

            String payload = "";
            try {
                mHelper.launchPurchaseFlow(this, SKU_PREMIUM, CODE_RC_REQUEST,
                        mPurchaseFinishedListener, payload);
            } catch (IabHelper.IabAsyncInProgressException e) {
                complain("Error launching purchase flow. Another async operation in progress.");
                setWaitScreen(false);
            } catch (Exception e) {
                utils.showToastMessage(getFSString(R.string.PLEASE_OPEN_AGAIN));
            }
        }
    }

    /** Verifies the developer payload of a purchase. The payload is not checked; every purchase is accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }
    // Called when the SKU details query finishes
    IabHelper.QueryInventoryFinishedListener mGotInventoryDetailsListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            try {
                // Fills the three price fields from the SKU details; missing details throw into
                // the catch and leave the fields as they were.
                if (mHelper == null) return;

                // Is it a failure?
                if (result.isFailure()) {
                    return;
                } else {

                    upgradePriceStr = inventory.getSkuDetails(SKU_PREMIUM).getPrice();
                    upgradeCurrencyCode = inventory.getSkuDetails(SKU_PREMIUM).getPriceCurrencyCode();
                    upgradePriceMicros= inventory.getSkuDetails(SKU_PREMIUM).getPriceAmountMicros();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // A failure or a failed payload check hides the wait screen; a completed purchase of
            // the premium SKU hides it and switches the app to premium.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            } else if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                return;
            }
            else {

                Log.d(TAG, "Purchase successful.");

                if (purchase.getSku().equals(SKU_PREMIUM)) {
                    // bought the premium upgrade!
                    Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                    setWaitScreen(false);
                    setAppToPremiumJustAfterUserBuysApp(false);
                }
            }

        }
    };


    public void complain(String msg_) {
        // Only logs; nothing is shown to the user.
        Log.d(TAG, "complain: " + msg_);
    }

    private void setWaitScreen(boolean flag_) {
        // Both paths are posted to the UI thread; dismissing is skipped if the dialog was never
        // shown.
        if(flag_==true) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progressWaitForPurchaseDialog = ProgressDialog.show(MainActivity.this, "Please Wait", "Communicating with servers...", true);
                }
            });
        }
        else {
            runOnUiThread(new Runnable() {
                public void run() {
                    if(progressWaitForPurchaseDialog!=null) {
                        progressWaitForPurchaseDialog.dismiss();
                    }
                }
            });
        }
    }

    public void setAppToPremiumJustAfterUserBuysApp(boolean cameFromUnlockCode_){
        try {
            // An unlock code records that fact and reports USD with 0 micros as the purchase; a
            // store purchase marks the app as the paid version. Both paths then refresh the
            // ad-bearing adapters, report the purchase and update the buy screen.
            mIsPremium = true;
            if (cameFromUnlockCode_ == true) {
                appRMS.setPrefUserUnlockedWithCode(true);
                upgradeCurrencyCode = "USD";
                upgradePriceMicros = 0;
            } else {
                appRMS.setIsPaidVersion(true);
            }


            // refresh adapters so that ads are removed
            viewManager.screenFilePicker.refreshVideoAdapter();
            viewManager.screenFilePicker.refreshAppsAdapter(true);



            appTracker.reportRemoveAdsCompletedDimension();
            appTracker.reportSuperPropertyBought();
            appTracker.reportUserPurchased(viewManager.screenBuyNow.getScreenTypeForAppTracker(), upgradeCurrencyCode, upgradePriceMicros);
            appTracker.reportUserPurchasedGA(viewManager.screenBuyNow.getScreenTypeForAppTracker());

            viewManager.screenBuyNow.setScreenJustAfterPurchase();

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private class ReceiveStats{

        /**
         * Counters for one receive, filled by recordFileStatsForAnalytics and read by
         * onTransferComplete and its refresh thread.
         */
        int numPhoto=0;
        int numVideo=0;
        int numApp=0;
        int numAudio=0;
        int numFile=0;
        int numContact=0;
        int numCallLogEntries=0;
        int numSMSEntries=0;

        /**
         * Sum of each file's size truncated to whole KB.
         */
        long sizeKB;
        boolean receivingWithCode=false;

        /**
         * Stays 0 until the first receiver progress callback.
         */
        long timeStartedReceiving=0;



    }

    private enum  SWIPE_DIR{
        /**
         * UNKNOWN until a move crosses a threshold; reset on ACTION_DOWN and when the send
         * animation starts.
         */
        HORIZONTAL, VERTICAL, UNKNOWN
    }

    /**
     * Registered in onStart and unregistered in onStop.
     */
    private DataHealthInAppReceiver batteryReceiver;

    public AppInterstitialManager appInterstitialManager;



    //============
    // PHONE DUPLICATE
    //=============


    public void resetForNextTransfer(){

        // Clears the byte counters, code flag, warning flag, start index and resume mode, and
        // re-enables the send-all report. The paired flag, pairing bundle and receiveStats are
        // left untouched, so callers that end a duplicate clear pairing separately.
        appTracker.setOKToReportSendAllFilesFlag(true);
        bytesSentSoFarPhoneDuplicate=0;
        countingBytesForPhoneDuplicateSend=false;
        timeStartedCountingBytesPhoneDuplicate=0;
        sendingWithCode = false;

        warnedUserOnOtherDeviceStatusChangeAlready=false;

        startIdxForDuplicate=0;

        setPhoneDuplicateResumeMode(false);

    }


    public boolean getIsPairedForPhoneReplicate(){
        return isPhoneReplicate;
    }

    public void setIsPairedForPhoneReplicate(boolean flag_){
        // Set by pairing bundles; cleared by cancels, by a pause and when imports finish.
        isPhoneReplicate=flag_;
    }

    public void setPhoneDuplicateResumeMode(boolean flag_){
        isPhoneReplicateResumed=flag_;
    }

    public boolean getPhoneDuplicateResumeMode(){
        return isPhoneReplicateResumed;
    }


    @Override
    public void onSMSImportStart(int numImporting_, final int initialProgressValue_) {
        try {
            // SMS import events reach the import screen only when it exists.
            if (viewManager.screenImportSMS != null) {
                viewManager.screenImportSMS.showSMSImportProgressDialog(numImporting_, initialProgressValue_);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onSMSImportProgress(int currentIdx_, int totalImporting_, boolean isInitializingState_) {
        try{
            if(viewManager.screenImportSMS != null) {
                viewManager.screenImportSMS.updateSMSImportProgress(currentIdx_, isInitializingState_);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSMSImportComplete(int currentIdx_, int totalImporting_, boolean showDoneMessage_) {
        try{
            if(viewManager.screenImportSMS != null) {
                // The progress dialog is removed before the user is switched back to the previous
                // SMS provider.
                viewManager.screenImportSMS.removeSMSImportProgressDialog();
                viewManager.screenImportSMS.switchUserBackToPreviousSMSProvider(showDoneMessage_, false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public String getFSString(int resId_){
        // Replaces every "MelraRio" in the resource text with the app_name string.
        String str=getString(resId_);

        // substitute the configured app name for the brand name in resource strings
        return str.replace("MelraRio", getResources().getString(R.string.app_name));
    }

    @Override
    public void onTransferTypeDecided(MelraRioSDK.TRANSFER_TYPE transferType_) {
        try {

            // A null transfer type throws on toString and is caught, leaving the progress screen
            // unchanged.
            Log.d(TAG, "onTransferTypeDecided: " + transferType_.toString());
            viewManager.screenProgress.setTransferType(transferType_);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onPairingBundleForOngoingDupSendQueryResult(BundleMetaData bundleMetaData_) {

        // Hands the SDK's query result straight to the picker.
        viewManager.screenFilePicker.onPairingBundleForOngoingDupSendQueryResult(bundleMetaData_);
    }

    @Override
    public String getContactIDForPhoneNumber(String phoneNumber_) {
        String rc=null;

        // A null number returns null. Otherwise the map lookup runs on the cleaned number, e.g.
        // "+1 (555) 010-0199" → "15550100199"; a number not in the map gives null.
        if(phoneNumber_==null){
            rc=null;
        }


        else {


            // keep only digits and dots before looking up the number
            String numberJustDigits = phoneNumber_.replaceAll("[^\\.0123456789]","");
            rc=viewManager.screenFilePicker.phoneNumberToContactIDMap.get(numberJustDigits);
        }

        return rc;
    }



    public void tellUserWeAreKillingAppAfterSMSPause() {

        // Built on the UI thread; OK finishes the activity.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

                alert.setTitle(getFSString(R.string.TELL_USER_WE_ARE_KILLING_APP_TITLE));

                alert.setMessage(getFSString(R.string.TELL_USER_WE_ARE_KILLING_APP_MSG));

                alert.setPositiveButton(getFSString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try{
                            finish();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                alert.show();
            }});


    }
}
