/*
 * Drives the screen where the user picks photos, videos, apps, audio, files and contacts to send
 * or delete. The same layout also carries the paused phone-duplicate panel and the device-health
 * and data-usage panel. The constructor binds adapters to empty lists and starts a background
 * thread that fills apps, videos, files and audio, and contacts, in that order. Each refresh swaps
 * fresh adapters into its ListView on the UI thread. showScreen inflates the layout, applies the
 * current MODE, wires the tab strip and picks a tab; switchTabs then hides the old tab's views and
 * shows the new one. Selections live as flags on list items and in the thumbnails folders;
 * onNumSelectedChanged turns the count into banner text and buttons, and the getPaths methods hand
 * the chosen items to the device picker or to deleteSelectedFiles.
 */
package com.melrario.android;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ListIterator;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;
import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.MelraRioSDK;
import android.media.MediaPlayer;
import android.widget.AdapterView;
import android.widget.MediaController;
import android.widget.VideoView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import java.util.HashSet;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * Main screen for picking items to send
 */
public class ScreenFilePicker {

    /**
     * Host activity. View lookups, localized strings, stored preferences (appRMS), the SDK object
     * and analytics all go through it, so every view reference here belongs to whatever layout the
     * activity currently shows.
     */
    private MainActivity mainActivity;
    /**
     * Helper behind the health panel: free and total storage, battery level and charging state,
     * the usage-access permission check and the drawables chosen from those values.
     */
    private UtilsNoC utilsNoC;
    /**
     * Photo folders and the per-photo selection state. reloadThumbnails swaps in a new instance,
     * after which refreshFolderAdapter has to rebind the folder list to the new folderList.
     */
    Thumbnails thumbnails;
    /**
     * Adapter for the photo folder list shown at folder level; initAdapterViews and
     * refreshFolderAdapter replace it with one built over the current thumbnails.folderList.
     */
    FolderListAdapter folderListAdapter;
    /**
     * Adapter for the date-stacked view of one folder; goIntoFolder tells it which folder to show.
     */
    DateViewAdapter dateViewAdapter;
    /**
     * Backing list of the apps tab: pending APKs first, then installed non-system apps by name.
     * refreshAppsAdapter replaces the whole list, so flags set on the old items no longer count.
     */
    private ArrayList<AppsListItem> appsListItems = null;
    AppsListAdapter appsListAdapter;
    /**
     * Wrapper around appsListAdapter that also serves ads. appsListView is bound to this wrapper,
     * which is why both adapters are notified whenever app items change.
     */
    AppsListAdAdapter appsListAdAdapter;
    /**
     * Per-app data usage for the health panel. Entries from the daily and monthly, mobile and
     * Wi-Fi queries are merged into it by package name.
     */
    ArrayList<UsageAppInfo> usageAppInfoList;
    private UsageAppsListAdapter usageAppsListAdapter;
    /**
     * Videos tab items, newest first. refreshVideoAdapter replaces the list, so selection flags on
     * the old items are left behind.
     */
    private ArrayList<VideosListItem> videosListItems = null;
    VideosListAdapter videosListAdapter;
    VideosListAdAdapter videosListAdAdapter;
    /**
     * Holds filesListItems and audioListItems and classifies file names for deleteSelectedFiles.
     */
    FileHelper fileHelper;
    FilesListAdapter filesListAdapter;
    AudioListAdapter audioListAdapter;
    /**
     * Contacts tab items, one per lookup key, in display-name order; replaced on each
     * refreshContactsAdapter.
     */
    private ArrayList<ContactListItem> contactListItems = null;
    ContactsListAdapter contactsListAdapter;
    ContactsListAdAdapter contactsListAdAdapter;

    /**
     * Becomes true once the constructor's loader thread has returned from all four refreshes. The
     * phone-number map thread started by the contacts refresh may still be running at that point.
     */
    boolean backgroundAdaptersLoaded = false;
    /**
     * Full-screen player dialog from showUserVideo, kept so dismissUserVideo can close it when
     * playback ends.
     */
    private Dialog videoDialog;

    /**
     * Rewarded video ad for the contacts tab. It is null until createRewardedVideoAd runs;
     * showRewardVideo treats null the same as an ad that has not loaded.
     */
    RewardedVideoAd mRewardAd;
    /**
     * Overlay above the contacts list. initAdapterViews finds and hides it; switchTabs decides
     * whether it shows.
     */
    RelativeLayout contactsPayWall;

    /**
     * Panel shown for the ALL tab. Which layout it points at depends on mode and paused-duplicate
     * state; see initTabAllViewBasedOnDuplicateResumeState.
     */
    RelativeLayout tabAllView = null;
    private LinearLayout tabPhotoLL = null;

    private LinearLayout tabVideoLL = null;
    private LinearLayout tabAppsLL = null;
    private LinearLayout tabAudioLL = null;
    private LinearLayout tabFileLL = null;
    private LinearLayout tabContactsLL = null;
    ListView folderListView;
    ListView listView;
    ListView appsListView;
    ListView videosListView;
    ListView audioListView;
    ListView filesListView;
    ListView contactsListView;

    private Typeface tfReg;

    /**
     * Tab whose views are visible now. switchTabs reads it to know what to hide before overwriting
     * it with the new tab.
     */
    private TAB_TYPE currentTabType = TAB_TYPE.PHOTOS;

    /**
     * True while the photos tab shows the folder list, false while it shows one folder's date
     * view. Select-all, the header and delete all branch on it.
     */
    private boolean isAtFolderLevel = true;
    /**
     * Folder index used inside a folder by select-all, the header text and deleteSelectedFiles.
     * gotoTopLevelView leaves it at its last value.
     */
    private int iFolderIndex = 0;
    private int uiMediaState = 0;
    private int touchDownPosition = -1;
    private int touchDownFolder;
    /**
     * Folder last opened by goIntoFolder, or -1 before any. Opening the same folder again keeps
     * its scroll position; opening another jumps to the top.
     */
    private int mostRecentSubFolderWeWereIn = -1;
    private long timeBackPressed = 0L;

    //holds what tab we are currently in
    public enum TAB_TYPE {ALL, PHOTOS, VIDEOS, APPS, AUDIO, FILES, CONTACTS};

    ;

    /**
     * Created on the UI thread when the user confirms a delete, so the deleting worker can post
     * progress steps back to that thread.
     */
    private Handler updateDeleteProgressBarHandler;
    public int currentHelpPageIdx = 0;
    public boolean showingOnboarding = false;
    private boolean userClosedAd = false;
    private boolean startedAdLoading = false;
    private boolean impressionLogged = false;
    /**
     * Set by deleteSelectedFiles when every photo of the open folder was selected. The UI step
     * then returns to the folder list, because that folder is about to disappear.
     */
    private boolean gotoTopAfterDelete = false;
    /**
     * Progress dialog of the running delete. Its maximum is set to the number of paths, then reset
     * to the number of contacts for the second pass.
     */
    private ProgressDialog deleteProgressDialog = null;
    /**
     * Stored paths of received APKs that are not yet installed. Loaded from appRMS, edited here
     * and written back after each change.
     */
    private ArrayList<String> appsToInstallPathNameList = null;

    private static final String TAG = "ScreenFilePicker";
    private boolean[] tabSelectedState = new boolean[]{false, false, false, false, false, false,};

    /**
     * sort apps list items alphabetically
     */

    class SortAppsListItems implements Comparator {

        /**
         * Orders apps by appName ignoring case, so "camera", "Maps" and "notes" sort in that order
         * whatever their capitals.
         */
        public int compare(Object o1, Object o2) {

            AppsListItem dd1 = (AppsListItem) o1;
            AppsListItem dd2 = (AppsListItem) o2;

            return dd1.appName.compareToIgnoreCase(dd2.appName);
        }
    }

    /**
     * True from the start of refreshContactsAdapter until its UI step has bound the new adapter.
     * While it is set, switchTabs shows the spinner and the header shows loading text.
     */
    private boolean loadingContacts = false;
    public boolean userHidVideoTabAd = false;
    public boolean videoTabAdLoaded = false;

    public boolean userHidContactTabAd = false;
    public boolean contactTabAdLoaded = false;

    /**
     * Set when a reward arrives or when no ad is available, and cleared when a reward video
     * starts. onRewardedVideoAdClosed reads it to tell a finished video from one closed early.
     */
    private boolean contactsTabUnlocked = false;
    /**
     * Blocks a second reward video while one is open. Cleared when the ad closes or fails to load,
     * and when show throws.
     */
    private boolean showingRewardVideoFlag = false;

    /**
     * Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
     */
    private static final long CONTACT_LOCK_PERIOD_MILLIS = 14L //days
            * 24 // --> hours,
            * 60 // --> minutes,
            * 60 // --> seconds,
            * 1000; // --> milliseconds
    /**
     * Two minutes, 120,000 ms. showScreen opens the contacts tab if the user left the app to watch
     * a reward video less than this long ago.
     */
    private static final long PERIOD_TO_SHOW_CONTACT_TAB_AFTER_VIDEO = 2 * 60 * 1000L;

    // The screen starts in TRANSFER mode; the UI behaves differently per mode.
    public enum MODE {DUPLICATE, TRANSFER, USAGE, SEND_COMPUTER, DELETE}

    /**
     * Read by the banner, button, ALL-panel and tab-strip code. Change it through setMode so the
     * tab strip and starting tab follow.
     */
    public MODE currentMode = MODE.TRANSFER;

    /**
     * Maps a phone number, reduced to its digits and dots, to a contact id. Rebuilt in the
     * background after each contacts refresh, starting from a new empty map.
     */
    public HashMap<String, String> phoneNumberToContactIDMap = new HashMap<String, String>();

    /**
     * Written by getCountOfCallLogAndSMSEntries on a worker thread. getNumMedia reports 0 for call
     * logs and SMS until that thread has run.
     */
    private int numCallLogEntries = 0;
    private int numSMSEntries = 0;

    /**
     * Copied from the SDK on each showScreen. Decides whether the resume panel or the start page
     * fills the ALL tab, and which dialogs are offered.
     */
    private boolean isPhoneDuplicateTransferPaused = false;

    // Holds the current default usage time frame used in the Usage mode.
    public UsageAppInfo.TIME_FRAME usageTimeFrame = UsageAppInfo.TIME_FRAME.DAILY;

    /**
     * Byte totals written by getNetworkStatsSummary, one per network and time frame.
     * updateUIWithUsageBytesSummary shows the pair that matches usageTimeFrame.
     */
    private long dataUsageSummaryMonthMobileBytes = 0L;
    private long dataUsageSummaryMonthWifiBytes = 0L;
    private long dataUsageSummaryTodayMobileBytes = 0L;
    private long dataUsageSummaryTodayWifiBytes = 0L;

    /**
     * Set by reportDeviceHealthLaunchFromStartupPageWhenAvailable and cleared by the first monthly
     * mobile summary to finish, so each request sends one page-open report.
     */
    private boolean flagReportDeviceHealthLaunchFromStartupPage = false;

    /**
     * Set when the user taps the usage-permission warning and heads to the system settings.
     */
    public boolean flagUserClickedDataUsagePermissionButton = false;

    /**
     * Builds the picker before any layout exists. Thumbnails and every adapter start over empty
     * lists so the ListViews can be bound at once; the real data arrives from the threads started
     * below.
     */
    ScreenFilePicker(MainActivity mainActivity_) {
        super();
        mainActivity = mainActivity_;
        utilsNoC = new UtilsNoC();

        /**
         * Instantiate some screens
         */
        thumbnails = new Thumbnails(mainActivity, mainActivity, mainActivity.appG, uiMediaState, mainActivity.thumbWidthFolderLevel);

        /**
         * Body text font
         */
        tfReg = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);

        // Shares thumbnails.folderList rather than a copy, so it shows the folders the Thumbnails
        // constructor produced.
        folderListAdapter = new FolderListAdapter(mainActivity_, thumbnails.folderList);
        dateViewAdapter = new DateViewAdapter(mainActivity, mainActivity, mainActivity.appG, mainActivity.gridColumnsSublevel);

        appsListItems = new ArrayList<AppsListItem>();
        appsListAdapter = new AppsListAdapter(mainActivity, appsListItems);
        // The lists are bound to this wrapper, not to the inner adapter.
        appsListAdAdapter = new AppsListAdAdapter(mainActivity_, appsListAdapter);

        videosListItems = new ArrayList<VideosListItem>();
        videosListAdapter = new VideosListAdapter(mainActivity, videosListItems);
        videosListAdAdapter = new VideosListAdAdapter(mainActivity, videosListAdapter);

        fileHelper = new FileHelper(mainActivity);
        // These assignments give the file and audio adapters non-null lists until
        // refreshFileAndAudioAdapter replaces them.
        fileHelper.filesListItems = new ArrayList<>();
        filesListAdapter = new FilesListAdapter(mainActivity, fileHelper.filesListItems);


        fileHelper.audioListItems = new ArrayList<>();
        audioListAdapter = new AudioListAdapter(mainActivity, fileHelper.audioListItems);

        contactListItems = new ArrayList<ContactListItem>();
        contactsListAdapter = new ContactsListAdapter(mainActivity, contactListItems);
        contactsListAdAdapter = new ContactsListAdAdapter(mainActivity_, contactsListAdapter);

        // Loads the slow sources off the UI thread in a fixed order, so tabs fill one after
        // another. Each refresh builds new adapters and rebinds them on the UI thread. The true
        // argument makes refreshAppsAdapter delete stored APKs whose package is already installed.
        final Thread loadIt = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "======== Loading rest of adapters ================");
                long timeStart = System.currentTimeMillis();
                refreshAppsAdapter(true);   // delete apps from phone that are already installed
                long since_start = System.currentTimeMillis();
                refreshVideoAdapter();
                since_start = System.currentTimeMillis();
                refreshFileAndAudioAdapter();
                since_start = System.currentTimeMillis();
                refreshContactsAdapter();

                // Set after the contacts refresh returns. Elapsed time is only logged.
                backgroundAdaptersLoaded = true;
                long time_done = System.currentTimeMillis() - timeStart;
                Log.d(TAG, "========== DONE LOADING...took " + time_done);

            } // run
        }); // runnable

        loadIt.start();  // load rest of adapters in a separate thread

        // Reward-ad setup runs on AsyncTask's executor. Both helpers post their work to the UI
        // thread, in call order, so the ad object exists before it loads. Exceptions are only
        // printed.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    if (getIsContactTabLocked()) {
                        createRewardedVideoAd();
                        loadRewardedVideoAd();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }); // runnable


        // Loads the stored APK paths for addAppToInstall and removeAppToInstall.
        // getAppsListToBeInstalled, run by the loader thread, reloads this same field from appRMS.
        appsToInstallPathNameList = mainActivity_.appRMS.getAppsToInstall();


    } // ScreenFilePicker

    /**
     * Counts call-log entries and SMS messages on a new thread so the caller returns at once.
     * getNumMedia picks up the results. If a count throws, any field not yet assigned keeps its
     * previous value.
     */
    public void getCountOfCallLogAndSMSEntries() {
        Thread numberProcessThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long start = System.currentTimeMillis();
                    numCallLogEntries = mainActivity.utils.getCountOfCallLogEntriesFromDevice();
                    numSMSEntries = mainActivity.melraRioSDK.getCountNumSMSMessagesOnDevice();
                    long diff = (System.currentTimeMillis() - start);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } // run
        });  // runnable

        numberProcessThread.start();  // count in a separate thread
    } // getCountOfCallLogAndSMSEntries

    /**
     * Returns an empty folder list.
     */
    private ArrayList<FolderGroup> getFolderList() {
        ArrayList<FolderGroup> items = new ArrayList<FolderGroup>();
        return items;
    } // getFolderList

    /**
     * Reads every video row from the MediaStore in ascending DATE_ADDED order. Each row becomes a
     * VideosListItem with path, date in milliseconds and file size, and the result is reversed so
     * the newest comes first. A null cursor gives an empty list.
     */
    private ArrayList<VideosListItem> getVideosOnDevice() {

        ArrayList<VideosListItem> videoItems = new ArrayList<VideosListItem>();
        final String orderByForVideos = MediaStore.Video.Media.DATE_ADDED;

        final String[] columns = new String[]{MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns._ID, orderByForVideos,
        };
        final Cursor actualimagecursor = mainActivity.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                orderByForVideos);

        if (actualimagecursor != null) {
            final int numVideosInGallery = actualimagecursor.getCount();
            final int dataColumnIndex = actualimagecursor
                    .getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            final int dateColumnIndex2 = actualimagecursor
                    .getColumnIndex(orderByForVideos);

            for (int i = 0; i < numVideosInGallery; i++) {
                actualimagecursor.moveToPosition(i);
                final VideosListItem item = new VideosListItem();
                item.path = actualimagecursor.getString(dataColumnIndex);
                // DATE_ADDED is stored in seconds, so 1,600,000,000 becomes 1,600,000,000,000 ms,
                // the unit selectLastXDaysVideos compares against.
                item.date = actualimagecursor.getLong(dateColumnIndex2) * 1000L;

                // Index in ascending cursor order, taken before the reversal below. After the
                // reversal the first item carries the highest index.
                item.media_store_position = i;

                // If the media store has no date, use the file system modified date.
                if (item.date <= 0L) {
                    // A zero or missing media-store date falls back to the file's modified time
                    // from the utilities.
                    item.date = mainActivity.utils.getDateModifiedFromFile(item.path);
                }

                // File.length() returns 0 for a path that no longer exists, so a stale row gets
                // size 0 instead of failing.
                if (item.path != null && item.path.length() > 0) {
                    File ff = new File(item.path);
                    if (ff != null) {
                        item.sizeBytes = ff.length();
                    } // if
                } // if
                videoItems.add(item);

            } // for

            // Closed only inside the null check, since only a real cursor holds resources.
            actualimagecursor.close();


        } // actualImageCursor !=null

        // Reverse so the newest videos come first
        ArrayList<VideosListItem> newestFirstVideoItems = new ArrayList<VideosListItem>(videoItems);
        Collections.reverse(newestFirstVideoItems);

        return newestFirstVideoItems;
    } // getVideosOnDevice

    /**
     * Gets apps to be installed from the stored path list, creating a list item for each path.
     *
     * @param includeAPPFiles_ - include every stored path, not only "*.apk" paths
     */
    private ArrayList<AppsListItem> getAppsListToBeInstalled(boolean includeAPPFiles_) {
        // Also reloads the field appsToInstallPathNameList from appRMS. getInstalledApps2 edits
        // that same list and later saves it.
        ArrayList<AppsListItem> appsListToBeInstalled = new ArrayList<AppsListItem>();

        appsToInstallPathNameList = mainActivity.appRMS.getAppsToInstall();
        if (appsToInstallPathNameList != null) {
            for (int i = 0; i < appsToInstallPathNameList.size(); i++) {
                AppsListItem item = null;
                String pathName = appsToInstallPathNameList.get(i);

                if (includeAPPFiles_) {
                    item = mainActivity.utils.makeAppsListItemFromPath(pathName, true);
                } else if (pathName != null && pathName.trim().endsWith(".apk")) {
                    item = mainActivity.utils.makeAppsListItemFromPath(pathName, true);
                }
                // makeAppsListItemFromPath can return null; such paths get no row.
                if (item != null) {
                    appsListToBeInstalled.add(item);
                }
            } // for
        }  // apps to install paths != null

        return appsListToBeInstalled;
    } // getAppsListToBeInstalled

    /**
     * Builds the apps tab list: pending APKs, minus those whose package is already installed,
     * followed by installed non-system apps sorted by name. The installed check uses the list that
     * includes system apps, so an APK for a preinstalled package is dropped too.
     */
    private ArrayList<AppsListItem> getInstalledApps2(boolean deleteAlreadyInstalledAPKS_, boolean includeAPPFiles_) {

        ArrayList<AppsListItem> appsListToBeInstalled = new ArrayList<AppsListItem>();
        ArrayList<AppsListItem> appsListAlreadyInstalledIncludingSystemApps = new ArrayList<AppsListItem>();
        ArrayList<AppsListItem> appsListAlreadyInstalledNOTIncludingSystemApps = new ArrayList<AppsListItem>();

        appsListToBeInstalled = getAppsListToBeInstalled(includeAPPFiles_);

        appsListAlreadyInstalledIncludingSystemApps = mainActivity.utils.getAllInstalledAppsOnDevice(true);
        appsListAlreadyInstalledNOTIncludingSystemApps = mainActivity.utils.getAllInstalledAppsOnDevice(false);

        // Only the installed part is sorted; pending APKs keep their stored order at the top.
        Collections.sort(appsListAlreadyInstalledNOTIncludingSystemApps, new SortAppsListItems());

        ArrayList<String> pathsToDelete = new ArrayList<String>();

        // Drop APKs whose package is already installed and remember their paths.
        int ii = 0;
        // ListIterator.remove drops matches during the walk without skipping the next item or
        // raising ConcurrentModificationException.
        ListIterator<AppsListItem> iter = appsListToBeInstalled.listIterator();
        while (iter.hasNext()) {
            final AppsListItem appItem = iter.next();
            if (mainActivity.utils.isAlreadyInstalled(appItem.packageName, appsListAlreadyInstalledIncludingSystemApps)) {
                pathsToDelete.add(appItem.appPath);
                iter.remove();
            }  // if
            ii++;
        } // while


        // With the flag set, each matched APK file is deleted and the first stored entry equal to
        // it after trimming is removed; the list is saved once at the end. Example: stored ["
        // a.apk", "b.apk"] with a.apk's package installed saves ["b.apk"].
        if (deleteAlreadyInstalledAPKS_) {
            // delete paths
            for (int i = 0; i < pathsToDelete.size(); i++) {
                final String path = pathsToDelete.get(i);
                mainActivity.utils.deleteFile(new File(path));

                // remove from appsToInstallPathNameList
                for (int j = 0; j < appsToInstallPathNameList.size(); j++) {
                    if (appsToInstallPathNameList.get(j).trim().equals(path.trim())) {
                        appsToInstallPathNameList.remove(j);  // remove from list
                        break;
                    } // if contains
                }  // for

            }  // for
            mainActivity.appRMS.setAppsToInstall(appsToInstallPathNameList);
        } // if delete apk counterpart of installed apps.

        // Pending APKs come first so they sit at the top of the apps tab.
        ArrayList<AppsListItem> appsList = new ArrayList<AppsListItem>();
        appsList.addAll(appsListToBeInstalled);
        appsList.addAll(appsListAlreadyInstalledNOTIncludingSystemApps);

        return appsList;
    } // getInstalledApps2

    /*
           Center the tabs on as a user brings up the tabs
    */
    private void centerTabs(LinearLayout tabLayout_) {
        // Scrolls the strip so the tab's centre meets the screen's centre: scrollX = left −
        // screenWidth/2 + width/2. With left 600, screen 1080 and width 200, that is 600 − 540 +
        // 100 = 160. A missing scroll view is printed and ignored.
        try {
            final int scrollX = tabLayout_.getLeft() - mainActivity.utils.getScreenWidth() / 2 + (tabLayout_.getWidth() / 2);
            final HorizontalScrollView hs = ((HorizontalScrollView) mainActivity.findViewById(R.id.top_tabs_scroll_view));
            hs.smoothScrollTo(scrollX, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } // try
    } // centerTabs

    /**
     * Scroll the tab strip to 95% of the video tab's width.
     */
    private void centerVideoTab(LinearLayout tabLayout_) {
        try {
            // The offset comes from the tab's width alone, not its position: width 200 gives 190
            // px from the strip's start.
            final int scrollX = (int) (tabLayout_.getWidth() * 0.95f);
            final HorizontalScrollView hs = ((HorizontalScrollView) mainActivity.findViewById(R.id.top_tabs_scroll_view));
            hs.smoothScrollTo(scrollX, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } // try
    } // centerVideoTab

    /**
     * Re-inflates the picker layout, which makes every earlier view reference stale; the steps
     * below find and wire them again. The order is mode, then list binding, then tab listeners,
     * then the starting tab, then the duplicate panels and ad refresh.
     */
    public void showScreen() {
        Log.d(TAG, "@@@@@@@@@@@ showScreen: file picker");

        mainActivity.setContentView(R.layout.screen_grid_views);

        // Shows or hides the tab strip and selects ALL or PHOTOS for the mode. The tab chosen
        // further down may replace that choice.
        setMode(currentMode);

        // Cleared so the resume button shows the unavailable toast until
        // onPairingBundleForOngoingDupSendQueryResult stores a fresh bundle.
        mainActivity.pairingBundleForOngoingDup = null;

        isPhoneDuplicateTransferPaused = mainActivity.melraRioSDK.getIsThereAPausedPhoneDuplicateToResume();

        /***
         *  Show banner on main activities
         */
        Toolbar myToolbar = (Toolbar) mainActivity.findViewById(R.id.my_toolbar);
        mainActivity.setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = mainActivity.getSupportActionBar();
        // The title is hidden because setBannerTitleText writes the screen's title into
        // banner_main_text instead.
        ab.setDisplayShowTitleEnabled(false);
        myToolbar.setContentInsetsAbsolute(0, 0);

        // Both helpers go through runOnUiThread. When showScreen runs on the UI thread they run at
        // once, so the list views exist before the listeners below.
        initGridViews();

        initAdapterViews();

        final ImageView backIV = (ImageView) mainActivity.findViewById(R.id.banner_main_back);
        if (backIV != null) {
            backIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        final ImageView unselectIV = (ImageView) mainActivity.findViewById(R.id.banner_unselect);
        if (unselectIV != null) {
            unselectIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unselectAll();
                }
            });
        }

        final ImageView deleteIV = (ImageView) mainActivity.findViewById(R.id.banner_trash);
        if (deleteIV != null) {
            deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askUserToConfirmDelete();
                }
            });
        }

        // Each tab click switches tabs and then scrolls the strip. The video tab uses
        // centerVideoTab; the others use centerTabs.
        tabPhotoLL = (LinearLayout) mainActivity.findViewById(R.id.pick_tab_photo);
        final TextView photoTV = (TextView) mainActivity.findViewById(R.id.pick_tab_photo_text);
        photoTV.setTypeface(tfReg);
        tabPhotoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTabs(TAB_TYPE.PHOTOS);
                centerTabs(tabPhotoLL);
            }
        });

        tabVideoLL = (LinearLayout) mainActivity.findViewById(R.id.pick_tab_video);
        final TextView videoTV = (TextView) mainActivity.findViewById(R.id.pick_tab_video_text);
        videoTV.setTypeface(tfReg);
        tabVideoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTabs(TAB_TYPE.VIDEOS);
                centerVideoTab(tabVideoLL);
            }
        });

        tabAppsLL = (LinearLayout) mainActivity.findViewById(R.id.pick_tab_apps);
        final TextView appsTV = (TextView) mainActivity.findViewById(R.id.pick_tab_apps_text);
        appsTV.setTypeface(tfReg);
        tabAppsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTabs(TAB_TYPE.APPS);
                centerTabs(tabAppsLL);
            }
        });

        tabAudioLL = (LinearLayout) mainActivity.findViewById(R.id.pick_tab_audio);
        final TextView audioTV = (TextView) mainActivity.findViewById(R.id.pick_tab_audio_text);
        audioTV.setTypeface(tfReg);
        tabAudioLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTabs(TAB_TYPE.AUDIO);
                centerTabs(tabAudioLL);
            }
        });

        tabFileLL = (LinearLayout) mainActivity.findViewById(R.id.pick_tab_file);
        final TextView fileTV = (TextView) mainActivity.findViewById(R.id.pick_tab_file_text);
        fileTV.setTypeface(tfReg);
        tabFileLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTabs(TAB_TYPE.FILES);
                centerTabs(tabFileLL);
            }
        });

        tabContactsLL = (LinearLayout) mainActivity.findViewById(R.id.pick_tab_contacts);
        final TextView contactsTV = (TextView) mainActivity.findViewById(R.id.pick_tab_contacts_text);
        contactsTV.setTypeface(tfReg);
        tabContactsLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTabs(TAB_TYPE.CONTACTS);
                centerTabs(tabContactsLL);
            }
        });

        // Selections survive re-inflation, so the title and buttons are set from the current count
        // before a tab is drawn.
        onNumSelectedChanged(getNumSelectedAllTabs());

        // Switch to the contacts tab if the user recently left the app to watch a reward video

        if (mainActivity.appRMS.getLeftAppToWatchRewardVideoTimestamp() + PERIOD_TO_SHOW_CONTACT_TAB_AFTER_VIDEO > System.currentTimeMillis()) {
            // Example: the user left at time T. At T + 90 s the window T + 120 s is still ahead,
            // so the contacts tab opens; at T + 130 s the current tab is kept. The switch goes
            // through the view manager's picker.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainActivity.viewManager.screenFilePicker.switchTabs(TAB_TYPE.CONTACTS);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } // try
                }
            });
        } else {
            // Redraws the tab in currentTabType, which setMode above may already have set to ALL
            // or PHOTOS.
            switchTabs(getTabType());
        }


        // The connecting overlay is hidden once connected; otherwise it is raised above the rest
        // of the layout.
        RelativeLayout connectingLayout = (RelativeLayout) mainActivity.findViewById(R.id.connecting_layout);
        if (mainActivity.connected) {
            connectingLayout.setVisibility(View.GONE);
        } else {
            connectingLayout.bringToFront();
        }

        // Setup select all button
        RelativeLayout selectAllRL = (RelativeLayout) mainActivity.findViewById(R.id.select_area);
        // Select-all toggles: if every item of the current tab is selected, it clears them;
        // otherwise it selects them all. At photo folder level getAreAllSelected returns false, so
        // a tap would select All Photos, but setMediaSelectHeaderArea hides this area at that
        // level.
        selectAllRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (getAreAllSelected(getTabType(), false)) {
                        setSelectStateOfMediaType(getMediaTypeForTab(getTabType()), false);
                    } else {
                        setSelectStateOfMediaType(getMediaTypeForTab(getTabType()), true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Three cases. A paused duplicate gets the resume panel, and the SDK is asked off the UI
        // thread for the ongoing pairing bundle. Otherwise the start page is laid out; if the
        // import-check preference is set and the SDK reports files left from a paused duplicate,
        // the user is asked whether to import them.
        if (isPhoneDuplicateTransferPaused) {
            layoutPhoneDuplicateResumePage();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mainActivity.melraRioSDK.queryForOngoingPairingBundle();
                }
            });
        } else if (mainActivity.appRMS.getPhoneDupCheckForImports()) {
            // See if there is any imports to do.........

            layoutPhoneDuplicateStartPage();

            if (mainActivity.melraRioSDK.getAreThereFilesToImportFromAPausedDuplicate()) {
                askUserIfResumePhoneDuplicateFileImport();
            }
        } else {
            layoutPhoneDuplicateStartPage();
        }

        // Refresh the ads in the list adapters
        if (appsListAdAdapter != null)
            appsListAdAdapter.refreshAd();

        // Each list that carries ads asks its wrapper for a fresh ad on every showing of the
        // screen.
        if (videosListAdAdapter != null)
            videosListAdAdapter.refreshAd();

        if (contactsListAdAdapter != null)
            contactsListAdAdapter.refreshAd();


    }



    //=======================================================enums===========================================================
//=======================================================enums===========================================================
public enum FILE_CAT {TEXT, DATA, AUDIO, VIDEO, IMAGE3D, RASTER, VECTOR, PAGE, SHEET, DB, EXE, GAME, CAD, GIS, WEB,
    PLUGIN, FONT, SYSTEM, SETTINGS, ENCODED, COMPRESSED, DISK, DEV, BAK, MSC, CONTACT, CALL_LOG, SMS, NONE}
    /**
     * Wires the paused-duplicate panel. The panel swallows taps, the close icon asks to cancel the
     * duplicate, and the resume button starts hidden with a "checking status" line until a pairing
     * bundle arrives. An exception is printed, and any views not yet wired stay unwired.
     */
    private void layoutPhoneDuplicateResumePage() {
        try {
            RelativeLayout dupRL = (RelativeLayout) mainActivity.findViewById(R.id.duplicateResumeRL);
            if (dupRL != null) {
                // A clickable view consumes touches, so this empty listener keeps taps from
                // reaching the picker beneath the panel.
                dupRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //do nothing
                    }
                });
            }
            ImageView closeIV = (ImageView) mainActivity.findViewById(R.id.duplicateResumeClose);
            if (closeIV != null) {
                closeIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e ("ScreenFilePicker", "Close clicked...");
                        askUserToConfirmPausedPhoneDuplicateCancel();
                    }
                });
            }
            RelativeLayout resumeRL = (RelativeLayout) mainActivity.findViewById(R.id.duplicateResume);
            if (resumeRL != null) {
                resumeRL.setVisibility(View.GONE);
                TextView resumeTV = (TextView) mainActivity.findViewById(R.id.duplicateResumeText);
                resumeTV.setTypeface(mainActivity.appG.tfReg);
                resumeRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no bundle, a toast says resume is unavailable. Otherwise it starts
                        // the background counts, resets the progress transfer type, sets the
                        // pairing and resume flags, shows the tap-OK wizard with the other
                        // device's name, then asks the SDK to resume and reports it. Any exception
                        // returns to the picker screen.
                        try {
                            Log.e ("ScreenFilePicker", "Resume clicked");
                            if (mainActivity.pairingBundleForOngoingDup == null) {
                                mainActivity.utils.showToastMessage(mainActivity.getFSString(R.string.UNAVAILABLE));
                            }
                            else {
                                //populate the call log and SMS counts before resuming
                                mainActivity.viewManager.screenFilePicker.getCountOfCallLogAndSMSEntries();

                                mainActivity.viewManager.screenProgress.setTransferType(MelraRioSDK.TRANSFER_TYPE.UNKNOWN);

                                mainActivity.setIsPairedForPhoneReplicate(true);
                                mainActivity.setPhoneDuplicateResumeMode(true);
                                mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_TAP_OK);
                                mainActivity.viewManager.screenWizardTapOK.setOtherDeviceName(mainActivity.pairingBundleForOngoingDup.recvDeviceName);

                                mainActivity.melraRioSDK.resumeAPausedPhoneDuplicate(mainActivity.pairingBundleForOngoingDup);
                                mainActivity.appTracker.reportResumePhoneDuplicate();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
                        }
                    }
                });
            }
            TextView titleTV = (TextView) mainActivity.findViewById(R.id.duplicateResumeTitle);
            if (titleTV != null) {
                titleTV.setText(mainActivity.getFSString(R.string.PHONE_DUPLICATE_PAUSED));
                titleTV.setTypeface(mainActivity.appG.tfReg);
            }
            TextView statusTV = (TextView) mainActivity.findViewById(R.id.duplicateResumeStatus);
            if (statusTV != null) {
                statusTV.setText(mainActivity.getFSString(R.string.CHECKING_STATUS));
                statusTV.setTypeface(mainActivity.appG.tfItalic);
            }

            // The enter-code button stays hidden while a paused duplicate is on screen.
            hideEnterCodeButton();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the SDK's answer to the pairing-bundle query and stores it, even when it is null. A
     * non-null bundle seeds the resume counters; the panel is then updated on the UI thread, where
     * a null bundle only shows a toast.
     */
    public void onPairingBundleForOngoingDupSendQueryResult (final BundleMetaData bundleMetaData_) {

        mainActivity.pairingBundleForOngoingDup = bundleMetaData_;
        if (bundleMetaData_ != null) {
            // The same start index is shown below as the number of files already completed.
            mainActivity.startIdxForDuplicate = mainActivity.utils.parseIntFromString(bundleMetaData_.startingAtFileNum);
            long totalBytes = 0;
            if (bundleMetaData_.totalNumBytesReceivedThisDuplicate != null) {
                // Both byte counters start from the bytes already received, so progress resumes
                // from, say, 50,000,000 rather than 0. A value Long.parseLong cannot read throws
                // out of this method before the UI update is posted.
                totalBytes = Long.parseLong(bundleMetaData_.totalNumBytesReceivedThisDuplicate);
            }
            mainActivity.bytesSentAtStartOfResume = totalBytes;
            mainActivity.bytesTotalSentSoFar = totalBytes;
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bundleMetaData_ == null) {
                    mainActivity.utils.showToastMessage("No bundle found");
                }
                else { //unhide the UI
                    RelativeLayout resumeRL = (RelativeLayout) mainActivity.findViewById(R.id.duplicateResume);
                    if (resumeRL != null) {
                        resumeRL.setVisibility(View.VISIBLE);
                    }
                    try {
                        TextView titleTV = (TextView) mainActivity.findViewById(R.id.duplicateResumeTitle);
                        if (titleTV != null) {
                            String titleText = mainActivity.getFSString(R.string.TRANSFERRING_WITH_THEM);
                            // The token XWYZ in the localized string is swapped for the receiving
                            // device's name.
                            titleText = titleText.replace("XWYZ", bundleMetaData_.recvDeviceName);
                            titleTV.setText(titleText);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        TextView statusTV = (TextView) mainActivity.findViewById(R.id.duplicateResumeStatus);
                        if (statusTV != null) {
                            String statusText = mainActivity.getFSString(R.string.X_OF_Y_COMPLETE);
                            BundleNumEachMediaType bundleNumEachMediaType = mainActivity.appRMS.getNumFilesCurrentPhoneDuplicate();
                            int numComplete = mainActivity.utils.parseIntFromString(bundleMetaData_.startingAtFileNum);
                            // The token 998 becomes the completed count and 999 the total across
                            // all categories, for example 120 and 500 when resuming at file 120 of
                            // 500.
                            statusText = statusText.replace("998", ""+numComplete);
                            statusText = statusText.replace("999", ""+bundleNumEachMediaType.getTotalMediaAllCategories());
                            statusTV.setText(statusText);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sets fonts and makes both the start button and the centre icon call startWizard. A missing
     * view throws, is printed, and leaves the views after it unwired.
     */
    private void layoutPhoneDuplicateStartPage() {
        try {
            TextView wizard1TitleTV = (TextView) mainActivity.findViewById(R.id.wizard1Title);
            wizard1TitleTV.setTypeface(mainActivity.appG.tfBold);
            TextView wizard1SubTitleTV = (TextView) mainActivity.findViewById(R.id.wizard1SubTitle);
            wizard1SubTitleTV.setTypeface(mainActivity.appG.tfBold);
            TextView wizard1StartButtonTV = (TextView) mainActivity.findViewById(R.id.wizardButtonStartText);
            wizard1StartButtonTV.setTypeface(mainActivity.appG.tfReg);
            RelativeLayout startWizardRL = (RelativeLayout)mainActivity.findViewById(R.id.wizardButtonStart);
            startWizardRL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startWizard();
                }
            });
            ImageView startWizardCircleIV = (ImageView)mainActivity.findViewById(R.id.wizardCenterIcon);
            startWizardCircleIV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startWizard();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Off Wi-Fi the user must confirm in a dialog first. On Wi-Fi it opens the old/new device
     * wizard and reports the start.
     */
    private void startWizard() {
        try {
            if (!mainActivity.utils.isConnectedWifi()) {
                askUserIfContinueWithoutWifi();
            } else {
                mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_OLD_NEW);
                //track usage of phone duplicate
                mainActivity.appTracker.reportPhoneDuplicate(AppTracker.PHONE_DUPLICATE_ACTION.GET_STARTED);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the views of the tab in currentTabType and resets its label colours, records newTab_,
     * then shows the new tab's views and highlights its label. Photos show either the folder list
     * or the date view, depending on isAtFolderLevel; contacts also decide the paywall and
     * spinner. Each branch refreshes title and buttons, and the method ends by updating the
     * header, nav icons and tutorial overlay. Called with the current tab, it simply redraws it.
     */
    public void switchTabs (ScreenFilePicker.TAB_TYPE newTab_) {
        //erase the old
        switch (getTabType()) {
            case ALL:
                if (tabAllView != null) {
                    tabAllView.setVisibility(View.GONE);
                }
                break;
            case PHOTOS:
                setTabColors(R.id.pick_tab_photo_text, R.id.pick_tab_photo, false);
                if (folderListView != null) {
                    folderListView.setVisibility(View.GONE);
                }
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
                break;
            case VIDEOS:
                setTabColors(R.id.pick_tab_video_text, R.id.pick_tab_video, false);
                if (videosListView != null) {
                    videosListView.setVisibility(View.GONE);
                }
                break;
            case APPS:
                setTabColors(R.id.pick_tab_apps_text, R.id.pick_tab_apps, false);
                if (appsListView != null) {
                    appsListView.setVisibility(View.GONE);
                }
                break;
            case AUDIO:
                setTabColors(R.id.pick_tab_audio_text, R.id.pick_tab_audio, false);
                if (audioListView != null) {
                    audioListView.setVisibility(View.GONE);
                }
                break;
            case FILES:
                setTabColors(R.id.pick_tab_file_text, R.id.pick_tab_file, false);
                if (filesListView != null) {
                    filesListView.setVisibility(View.GONE);
                }
                break;
            case CONTACTS:
                setTabColors(R.id.pick_tab_contacts_text, R.id.pick_tab_contacts, false);
                if (contactsListView != null) {
                    contactsListView.setVisibility(View.GONE);
                }
                if (contactsPayWall != null) {
                    contactsPayWall.setVisibility(View.GONE);
                }
                ProgressBar pb = (ProgressBar)mainActivity.findViewById(R.id.contacts_progress);
                if (pb != null) {
                    pb.setVisibility(View.GONE);
                }
                break;
        }

        currentTabType = newTab_;

        //draw the new
        switch (newTab_) {
            case ALL:
                if (tabAllView != null) {
                    tabAllView.setVisibility(View.VISIBLE);
                }

                // The ALL panel has no send button: the enter-code button is offered here, and
                // showButtonsBasedOnNumSelected never adds the send button on ALL.
                showEnterCodeButtonAndHideSendFilesButton();
                showButtonsBasedOnNumSelected(getNumSelectedAllTabs());

                break;
            case PHOTOS:
                setTabColors(R.id.pick_tab_photo_text, R.id.pick_tab_photo, true);
                if (getIsAtFolderLevel()) {
                    if (folderListView != null) {
                        folderListView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (listView != null) {
                        listView.setVisibility(View.VISIBLE);
                    }
                }

                showButtonsBasedOnNumSelected(getNumSelectedAllTabs());
                break;
            case VIDEOS:
                setTabColors(R.id.pick_tab_video_text, R.id.pick_tab_video, true);
                if (videosListView != null) {
                    videosListView.setVisibility(View.VISIBLE);
                }

                showButtonsBasedOnNumSelected(getNumSelectedAllTabs());
                break;
            case APPS:
                setTabColors(R.id.pick_tab_apps_text, R.id.pick_tab_apps, true);
                if (appsListView != null) {
                    appsListView.setVisibility(View.VISIBLE);
                }

                showButtonsBasedOnNumSelected(getNumSelectedAllTabs());

                break;
            case AUDIO:
                setTabColors(R.id.pick_tab_audio_text, R.id.pick_tab_audio, true);
                if (audioListView != null) {
                    audioListView.setVisibility(View.VISIBLE);
                }

                showButtonsBasedOnNumSelected(getNumSelectedAllTabs());

                break;
            case FILES:
                setTabColors(R.id.pick_tab_file_text, R.id.pick_tab_file, true);
                if (filesListView != null) {
                    filesListView.setVisibility(View.VISIBLE);
                }

                showButtonsBasedOnNumSelected(getNumSelectedAllTabs());

                break;
            case CONTACTS:
                setTabColors(R.id.pick_tab_contacts_text, R.id.pick_tab_contacts, true);
                if (contactsListView != null) {
                    contactsListView.setVisibility(View.VISIBLE);
                }

                // Paid users get the paywall hidden here. For others it follows
                // getIsContactTabLocked.
                if (mainActivity.appRMS.getIsPaidVersion()) {
                    if (contactsPayWall != null) {
                        contactsPayWall.setVisibility(View.GONE);
                    }
                }
                else {
                    if (contactsPayWall != null) {
                        if (getIsContactTabLocked()) {
                            contactsPayWall.setVisibility(View.VISIBLE);
                        }
                        else {
                            contactsPayWall.setVisibility(View.GONE);
                        }
                    }
                }

                // The spinner shows only while refreshContactsAdapter is between its start and its
                // UI step.
                if (loadingContacts) {
                    ProgressBar pb = (ProgressBar)mainActivity.findViewById(R.id.contacts_progress);
                    if (pb != null) {
                        pb.setVisibility(View.VISIBLE);
                    }
                }

                showButtonsBasedOnNumSelected(getNumSelectedAllTabs());

                break;
        }

        setMediaSelectHeaderArea();
        updateNavBarIconVisibility();

        RelativeLayout tutorialLayout = (RelativeLayout)mainActivity.findViewById(R.id.tutorial_layout);
        // The tutorial overlay appears only on the photos tab while tutorials are enabled; every
        // other tab hides it.
        if (mainActivity.getIsShowingTutorials() && TAB_TYPE.PHOTOS == getTabType()) {
            if (tutorialLayout != null) {
                tutorialLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tutorialLayout != null) {
                tutorialLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A selected tab gets the primary text colour and the selected background; others get the
     * unselected pair. Nothing changes if either view is missing, and only
     * Resources.NotFoundException is caught.
     */
    private void setTabColors(int tabTextID_, int tabLayoutID_, boolean selectedFlag_) {
        try {
            int colorText;
            TextView tabText = (TextView)mainActivity.findViewById(tabTextID_);
            LinearLayout tabLay = (LinearLayout)mainActivity.findViewById(tabLayoutID_);
            if (tabText != null && tabLay != null) {
                colorText = ContextCompat.getColor(mainActivity, R.color.tab_text_unselected);
                if (selectedFlag_)
                    colorText = ContextCompat.getColor(mainActivity, R.color.colorPrimary);

                tabText.setTextColor(colorText);
                if (selectedFlag_)
                    tabLay.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_tab_selected));
                else
                    tabLay.setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.background_tab_unselected));
            }
        }
        catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the tutorial overlay's step text; does nothing when that view is absent.
     */
    private void setTutorialMessage (String msg_) {
        try {
            TextView tv = (TextView) mainActivity.findViewById(R.id.tutorial_text);
            if (tv != null) {
                tv.setTypeface(tfReg);
                tv.setText(msg_);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the UI thread, so workers may call it. The back icon is always shown. The unselect icon
     * is hidden in usage mode and otherwise appears only while something is selected in any tab.
     */
    private void updateNavBarIconVisibility() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    //show main back
                    ImageView backIV = (ImageView)mainActivity.findViewById(R.id.banner_main_back);
                    if (backIV != null) {
                        backIV.setVisibility(View.VISIBLE);
                    }
                    ImageView unselectIV = (ImageView)mainActivity.findViewById(R.id.banner_unselect);
                    if (MODE.USAGE == currentMode) {
                        if (unselectIV != null) {
                            unselectIV.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (unselectIV != null) {
                            if (getNumSelectedAllTabs() > 0) {
                                unselectIV.setVisibility(View.VISIBLE);
                            }
                            else {
                                unselectIV.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Does nothing unless the picker is the current screen, so no picker text or icons are written
     * into another screen's layout. Otherwise, on the UI thread, it updates the title and buttons
     * for the count, shows the trash icon only when something is selected, and refreshes header
     * and nav icons.
     */
    void onNumSelectedChanged (final int numSelected_) {
        if (ViewManager.SCREEN.FILE_PICKER == mainActivity.viewManager.getCurrentScreen()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showButtonsBasedOnNumSelected(numSelected_);

                        ImageView trashIV = (ImageView)mainActivity.findViewById(R.id.banner_trash);
                        if (trashIV != null) {
                            if (numSelected_ > 0) {
                                trashIV.setVisibility(View.VISIBLE);
                            }
                            else {
                                trashIV.setVisibility(View.GONE);
                            }
                        }
                        setMediaSelectHeaderArea();
                        updateNavBarIconVisibility();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The title turns red in DELETE mode and black in every other mode.
     */
    private void setBannerTitleText (String str_) {
        try {
            TextView tv = (TextView)mainActivity.findViewById(R.id.banner_main_text);
            if (tv != null) {
                tv.setTypeface(tfReg);
                tv.setText(str_);
                if (MODE.DELETE == currentMode) {
                    tv.setTextColor(mainActivity.getResources().getColor(R.color.melrario_red));
                }
                else {
                    tv.setTextColor(mainActivity.getResources().getColor(R.color.black));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Usage mode keeps its health title whatever the count. With nothing selected, the title names
     * the mode and the enter-code button returns. With a selection, the title carries the count (3
     * replaces the token 999 with 3) and the send button appears on every tab except ALL; the
     * tutorial moves to step two.
     */
    private void showButtonsBasedOnNumSelected (int numSelected_) {
        try {
            if (MODE.USAGE == currentMode) {
                setBannerTitleText(mainActivity.getFSString(R.string.DEVICE_HEALTH_BETA));
            }
            else if (numSelected_ == 0) {
                //no selection
                switch (currentMode){
                    case DUPLICATE:
                        setBannerTitleText(mainActivity.getFSString(R.string.PHONE_DUPLICATE));
                        break;
                    case TRANSFER:
                        setBannerTitleText(mainActivity.getFSString(R.string.FILE_TRANSFER));
                        break;
                    case USAGE:
                        setBannerTitleText(mainActivity.getFSString(R.string.DEVICE_HEALTH_BETA));
                        break;
                    case SEND_COMPUTER:
                        setBannerTitleText(mainActivity.getFSString(R.string.SEND_TO_COMPUTER));
                        break;
                    case DELETE:
                        setBannerTitleText(mainActivity.getFSString(R.string.DELETE_FILES_C));
                        break;
                }
                showEnterCodeButtonAndHideSendFilesButton();
                setTutorialMessage(mainActivity.getFSString(R.string.TUTORIAL_STEP_1));
            }
            else {
                //selection exists
                String manySelectedText = mainActivity.getFSString(R.string.MANY_SELECTED);
                // The count shown is the one passed in, which callers take from
                // getNumSelectedAllTabs.
                manySelectedText = manySelectedText.replace("999", ""+numSelected_);
                setBannerTitleText(manySelectedText);

                if (TAB_TYPE.ALL != getTabType()) {
                    showSendFilesButton();
                }
                setTutorialMessage(mainActivity.getFSString(R.string.TUTORIAL_STEP_2));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The enter-code button appears only in TRANSFER or DUPLICATE mode when no paused duplicate
     * exists; the send button is hidden in every case. Tapping enter-code opens the receive
     * screen, subject to the connectivity check.
     */
    private void showEnterCodeButtonAndHideSendFilesButton() {
        try {
            //show receive button
            LinearLayout enterCodeButton;
            if (!mainActivity.melraRioSDK.getIsThereAPausedPhoneDuplicateToResume() &&
                    MODE.USAGE != currentMode && MODE.SEND_COMPUTER != currentMode && MODE.DELETE != currentMode) {
                //if phone duplicate already paused, don't show this
                enterCodeButton = (LinearLayout) mainActivity.findViewById(R.id.buttonEnterCode);
                if (enterCodeButton != null) {
                    enterCodeButton.setVisibility(View.VISIBLE);
                    enterCodeButton.bringToFront();
                    enterCodeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showReceiveScreen(false, null);
                        }
                    });
                }
            }
            //hide send button
            RelativeLayout sendFilesButton = (RelativeLayout)mainActivity.findViewById(R.id.buttonSendFiles);
            if (sendFilesButton != null) {
                sendFilesButton.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the connectivity check fails; that check shows its own message. From the
     * wizard, the pairing bundle is handed to the receive screen after switching to it.
     */
    public void showReceiveScreen(boolean isFromWizard_, BundleMetaData pairingBundle_) {
        try {
            if (getOKToTransferBasedOnConnectivity()) {
                mainActivity.viewManager.setScreen(ViewManager.SCREEN.RECEIVE);

                if (isFromWizard_) { //came in from the wizard
                    mainActivity.viewManager.screenReceive.setWizardReceive(pairingBundle_);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The label uses the view manager's count: one item takes the singular string, more takes the
     * plural with 999 replaced, e.g. "4". DELETE mode uses delete wording and the trash icon. The
     * button is raised, bound to onNextButtonClicked, and the enter-code button hidden. If the
     * button view is missing, the exception is printed and nothing shows.
     */
    private void showSendFilesButton() {
        try {
            RelativeLayout sendFilesButton =
                    (RelativeLayout) mainActivity.findViewById(R.id.buttonSendFiles);

            TextView sendTV = (TextView) sendFilesButton.findViewById(R.id.buttonSendFilesText);

            ImageView buttonIconIV =
                    (ImageView) sendFilesButton.findViewById(R.id.sendFilesIconIV);

            String str;

            if ( MODE.DELETE == currentMode ) {

                str = mainActivity.getFSString(R.string.DELETE_ONE_FILE_STATEMENT);
                // Only a count above one switches to the plural string.
                if (mainActivity.viewManager.getNumSelected() > 1) {
                    str = mainActivity.getFSString(R.string.DELETE_MANY_FILES_STATEMENT);
                    str = str.replace("999", "" + mainActivity.viewManager.getNumSelected());
                }

                if (buttonIconIV != null) {

                    buttonIconIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.trash_circle));
                }
            }
            else{

                //By default, show "Send 1 file"
                // or  "Send X files"
                str = mainActivity.getFSString(R.string.SEND_ONE_FILE);
                if (mainActivity.viewManager.getNumSelected() > 1) {
                    str = mainActivity.getFSString(R.string.SEND_MANY_FILES);
                    str = str.replace("999", "" + mainActivity.viewManager.getNumSelected());
                }
            }

            if (sendTV != null) {
                sendTV.setTypeface(tfReg);
                sendTV.setText(str);

            }


            // bringToFront keeps the button above the list it floats over.
            sendFilesButton.setVisibility(View.VISIBLE);
            sendFilesButton.bringToFront();

            sendFilesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextButtonClicked();
                }
            });

            //this button disappears when the Send button appears
            hideEnterCodeButton();
        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    private void hideEnterCodeButton() {

        try {

            LinearLayout buttonEnterCodeLL = (LinearLayout) mainActivity.findViewById(R.id.buttonEnterCode);

            if (buttonEnterCodeLL != null) {
                buttonEnterCodeLL.setVisibility(View.GONE);
            }

        } catch (Exception e) {

             e.printStackTrace();
         }
    }


    /**
     * Checks in order. With mobile data restricted and no Wi-Fi, it shows an alert; when not
     * connected, it shows a toast. The first failing check decides the message and returns false;
     * restricted data on mobile gives the alert even while connected.
     */
    private boolean getOKToTransferBasedOnConnectivity(){

        boolean OKToProceed;

        //check if user is restricting mobile data transfers
        if ( mainActivity.appRMS.getPrefRestrictData()
                && !mainActivity.utils.isConnectedWifi() ){

            mainActivity.utils.showAlertMessage(
                    mainActivity.getFSString(R.string.DISABLE_RESTRICT_DATA) );
            OKToProceed = false;
        }

        else if (!mainActivity.connected) {

            mainActivity.utils.showToastMessage(
                    mainActivity.getFSString(R.string.STILL_CONNECTING), false);
            OKToProceed = false;
        }

        else {

            OKToProceed = true;

        }

        return OKToProceed;
    }


    /**
     * Nothing is handed to the device picker unless the connectivity checks pass; deleting needs
     * no connection. The selected paths are stored before branching, so every mode sees the same
     * list.
     */
    public void onNextButtonClicked(){

        if ( MODE.DELETE != currentMode && ! getOKToTransferBasedOnConnectivity() ){

            return;
        }


        mainActivity.viewManager.screenDevicePicker.setPathsOfFilesToSend( mainActivity.viewManager.getPathsOfSelectedFiles() );


        mainActivity.appTracker.reportUserClickedNextDimension();

        // Send-to-computer skips the device picker and opens code entry with no device bundle.
        if ( MODE.SEND_COMPUTER == currentMode ){

            //go directly to the code-entry screen
            mainActivity.viewManager.screenDevicePicker.startSendWithCode( ScreenSendWithCode.MODE.SEND_TO_COMPUTER, null );

        }

        else if ( MODE.DELETE == currentMode ){

            // DELETE mode runs the same confirmation as the trash icon, which rereads the
            // selection itself.
            askUserToConfirmDelete();


        }

            else {

                mainActivity.viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
            }

    }


    /**
     * The paused-duplicate state takes precedence over the current mode, except in usage mode,
     * which always gets the data-usage tab.
     */
    private void initTabAllViewBasedOnDuplicateResumeState(){

        if ( isPhoneDuplicateTransferPaused && MODE.USAGE != currentMode ){

            tabAllView = (RelativeLayout) mainActivity.findViewById(R.id.tabAllContentDuplicateResume);
        }

        else if ( MODE.USAGE == currentMode ){

            // In usage mode the ALL tab shows the data-usage panel.
            tabAllView = (RelativeLayout) mainActivity.findViewById(R.id.tabDataUsage);

            // Filled afresh each time the panel is chosen, so each showScreen in usage mode
            // queries the stats again.
            setDataUsageScreen();

        }
        else {

            tabAllView = (RelativeLayout) mainActivity.findViewById(R.id.tabAllContent);

        }

        //scenario of going straight to Enter Code.
        if ( MODE.SEND_COMPUTER == currentMode
                || MODE.DELETE == currentMode) {

            // Both modes keep the enter-code button hidden so only the send action is offered.
            hideEnterCodeButton();
        }
    }


    //attach the list items to  LISTS

    public void initAdapterViews() {

        // On the UI thread, binds each tab's ListView to its adapter (the ad wrappers for apps,
        // videos and contacts) and hides them all so switchTabs can show one. It also wires file
        // taps, long-press open, and the contacts paywall and its buttons. The views come from
        // findViewById, so this must follow setContentView.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                initTabAllViewBasedOnDuplicateResumeState();

            // Hidden until switchTabs shows the ALL tab.
            tabAllView.setVisibility( View.GONE );

            appsListView = (ListView) mainActivity.findViewById(R.id.appsListView);
            appsListView.setAdapter(appsListAdAdapter);
            appsListView.setVisibility(View.GONE);

            videosListView = (ListView) mainActivity.findViewById(R.id.videosListView);
            videosListView.setAdapter(videosListAdAdapter);
            videosListView.setVisibility(View.GONE);

            filesListView = (ListView) mainActivity.findViewById(R.id.filesListView);
            filesListView.setAdapter(filesListAdapter);
            filesListView.setVisibility(View.GONE);

            // A tap flips the item's selected flag, redraws the visible rows, and asks the view
            // manager to recount, which updates the title and buttons.
            filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    FilesListItem itemValue = (FilesListItem) filesListView.getItemAtPosition(position);
                    itemValue.selected = !itemValue.selected;

                    filesListView.invalidateViews();

                    Log.d("ScreenFilePicker", "Files list item " + position + " pushed. visibility is " + filesListView.getVisibility());

                    mainActivity.viewManager.updateNumSelected();

                }
            });

            //long press opens the file
            filesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {

                    FilesListItem itemValue = (FilesListItem) filesListView.getItemAtPosition(position);
                    // A long press opens the file instead of toggling it. Returning true consumes
                    // the event, so it is not also handled as a tap.
                    mainActivity.utils.launchIntentForFile(itemValue.path);

                    return true;
                }
            });

            audioListView = (ListView) mainActivity.findViewById(R.id.audioListView);
            audioListView.setAdapter(audioListAdapter);
            audioListView.setVisibility(View.GONE);


            folderListView = (ListView) mainActivity.findViewById(R.id.folderlistView);

            // Built over the current thumbnails.folderList, so a Thumbnails replaced since
            // construction is reflected.
            folderListAdapter = new FolderListAdapter(mainActivity, thumbnails.folderList);
            folderListView.setAdapter(folderListAdapter);

            // Assign Event listener
            folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                }
            });

            contactsListView = (ListView) mainActivity.findViewById(R.id.contactsListView);
            contactsListView.setAdapter(contactsListAdAdapter);
            contactsListView.setVisibility(View.GONE);

            contactsPayWall = (RelativeLayout) mainActivity.findViewById(R.id.contactsOverlay);
            contactsPayWall.setVisibility(View.GONE);

            // A clickable overlay consumes touches, so the contacts list underneath cannot be used
            // while the paywall shows.
            contactsPayWall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //do nothing; swallows taps on the overlay
                }
            });

            //the text view and initiator button for the Paywall overlay
            TextView purchaseTV = (TextView) mainActivity.findViewById(R.id.contactsPurchaseUpgradeTV);

            purchaseTV.setTypeface(mainActivity.appG.tfReg);

            RelativeLayout purchaseButton =
                    (RelativeLayout) mainActivity.findViewById(R.id.contactsPurchaseUpgradeRL);

            //show user a paywall screen for his upgrade options
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The purchase button opens the buy screen for the contacts offer.
                    mainActivity.viewManager.showBuyNowScreen( ScreenBuyNow.SCREEN_TYPE.CONTACTS );
                }
            });


            TextView notNowTV = (TextView) mainActivity.findViewById(R.id.contactsPayWallWatchTV);
            notNowTV.setTypeface(mainActivity.appG.tfReg);

            purchaseTV.setTypeface(mainActivity.appG.tfReg);

            RelativeLayout unlockTab =
                    (RelativeLayout) mainActivity.findViewById(R.id.contactsPayWallWatchRL);

            //watching a reward video unlocks the contacts tab
           unlockTab.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {

                   // Watching a video unlocks the tab; if no ad has loaded, showRewardVideo
                   // unlocks it for this session straight away.
                   showRewardVideo();
           }});

        }
        });

    }



    //attach the folder views and adapter
    public void initGridViews() {

        // On the UI thread, binds the date-view adapter to listView, hides it, and returns to
        // folder level, which shows the folder list. reshapeGridView(true) posts work that changes
        // no padding.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                reshapeGridView(true);

                listView = (ListView) mainActivity.findViewById(R.id.listView);

                //date stacked view
                listView.setAdapter(dateViewAdapter);
                listView.setVisibility(View.GONE);
                gotoTopLevelView();
            }
        });

    }


    public void userTappedSelectFolder(int position_) {


        // Stores touch position 0 and the tapped folder before any check, so the index is recorded
        // even when the tap is rejected below.
        setPositionFolder(0, position_);

        setCurrentFolderIndex(position_);

        // Folders with no photos cannot be selected.
        if ( thumbnails.getNumPhotosInFolder(position_) <=  0 ) return;

        int allPhotosIdx = thumbnails.getAllPhotosFolderIdx();

        //selecting a single folder makes no sense while All Photos is already selected
        if ( position_ != allPhotosIdx && ( ! thumbnails.getFolderSelectedState( position_ ) ) && true == thumbnails.getAllPhotosFolderSelectedState() ) {

            mainActivity.utils.showToastMessage( mainActivity.getFSString( R.string.ALL_PHOTOS_ALREADY_SELECTED ) );

            return;
        }

        mainActivity.viewManager.screenFilePicker.setCurrentFolderIndex(position_);


        //selecting All Photos clears the selection of every other folder first
        if (position_ == allPhotosIdx && true == thumbnails.isAnyFolderSelectedExceptGiven( allPhotosIdx ) ) {
            // Selecting All Photos while other folders are selected clears them first, then
            // selects All Photos and recounts. Example: folders 2 and 5 selected, All Photos
            // tapped, and only All Photos remains.
            thumbnails.unsetEachFolder();
            selectWholeFolder ( position_ );
            mainActivity.viewManager.updateNumSelected();

        }
        else {

            selectWholeFolder(position_);
        }
    }


    private void selectWholeFolder(int position_) {

        try {
            // toggle selected/unselected for folder
            boolean folderSelected = thumbnails.getFolderSelectedState(position_);

            // The selection is toggled: the folder flag is cleared with
            // setFolderSelectedStateOnly, then setFolderSelectedState applies the new state. The
            // folder list redraws on the UI thread.
            if (folderSelected) {

                thumbnails.setFolderSelectedStateOnly(position_, false);

                thumbnails.setFolderSelectedState(position_, false, true);

            } else {

                thumbnails.setFolderSelectedStateOnly(position_, false);

                thumbnails.setFolderSelectedState(position_, true, true);

            }

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    folderListAdapter.notifyDataSetChanged();
                }
            });

        } catch ( Exception e ) {

            e.printStackTrace();
        }
    }

    public void showUserVideo(String path_) {


        // Each call makes a new full-screen dialog and overwrites videoDialog. Playback starts at
        // once with standard media controls.
        videoDialog = new Dialog(mainActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        videoDialog.setContentView(R.layout.screen_video_player);

        videoDialog.show();

        //simple video player
        //setup media controller
        MediaController mc = new MediaController(mainActivity);

        VideoView videoViewUser = (VideoView) videoDialog.findViewById(R.id.videoView);

        videoViewUser.setVideoPath(path_);
        videoViewUser.setMediaController(mc);
        videoViewUser.requestFocus();

        videoViewUser.setPadding(0, 0, 0, 0);

        videoViewUser.start();

        // The player closes itself when the video ends.
        videoViewUser.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //close the player when playback ends
                dismissUserVideo();

            }
        });
    }

    private void dismissUserVideo(){

        // Does nothing when no player was ever opened.
        if ( videoDialog != null ){

            videoDialog.dismiss();
        }
    }

    private void notifyAllAdaptersAndUpdateNumSelected(){

        // On the UI thread, notifies every adapter, both inner and ad wrapper, because the lists
        // show the wrappers; then recounts.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                folderListAdapter.notifyDataSetChanged();
                dateViewAdapter.notifyDataSetChanged();

                videosListAdapter.notifyDataSetChanged();
                videosListAdAdapter.notifyDataSetChanged();

                appsListAdapter.notifyDataSetChanged();
                appsListAdAdapter.notifyDataSetChanged();

                audioListAdapter.notifyDataSetChanged();

                filesListAdapter.notifyDataSetChanged();

                contactsListAdapter.notifyDataSetChanged();
                contactsListAdAdapter.notifyDataSetChanged();
                onNumSelectedChanged( getNumSelectedAllTabs() );
            }
        });

    }

    public int getNumSelectedAllTabs(){

        // Sums the selections of photos, videos, apps, audio, files and contacts; call logs and
        // SMS are not part of this count. An exception stops the sum early and returns what was
        // counted, e.g. 5 if photos gave 5 and the next count threw.
        int numSelected = 0;

        try{


            numSelected += thumbnails.getCountOfNumPhotosSelected();
            numSelected += getNumVideosSelected();
            numSelected += getNumAppsSelected();
            numSelected += getNumAudioFilesSelected();
            numSelected += getNumFilesSelected();
            numSelected += getNumContactsSelected();

        }catch (Exception e){

            e.printStackTrace();
        }

        return numSelected;
    }


    public void setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE mediaType_ , boolean flag_ ){

        // Sets every item of one type to flag_, then notifies that type's adapters. Photos depend
        // on level: at folder level the All Photos folder is set, inside a folder only that
        // folder. CALL_LOGS and SMS change nothing here but still reach the notify step.
        switch (mediaType_){

            case PHOTOS:

                if ( getIsAtFolderLevel() ) {
                    //at folder view level the All Photos folder is used
                    thumbnails.setFolderSelectedState(
                            thumbnails.getAllPhotosFolderIdx(), flag_, true );
                }
                else {

                    //else we want to select/unselect the current folder
                    thumbnails.setFolderSelectedState(
                            iFolderIndex, flag_, true );
                }


            // Clearing at folder level resets every photo selection; inside a folder it clears
            // that folder only.
            if ( ! flag_ && getIsAtFolderLevel() ){

                thumbnails.resetAllSelected();

            }
                break;

            case VIDEOS:

                //set the selection state of all videos
                for(int i = 0; i < videosListItems.size(); i++){
                    // Video, app, audio, file and contact selections are plain flags on the list
                    // items; the counters read them back.
                    videosListItems.get(i).selected = flag_;

                }

                break;

            case APPS:

                for(int i = 0; i < appsListItems.size(); i++){

                    appsListItems.get(i).selected = flag_;
                }

                break;


            case AUDIO:

                for(int i = 0; i < fileHelper.audioListItems.size(); i++){
                    fileHelper.audioListItems.get(i).selected = flag_;
                }

                break;


            case FILES:

                for(int i = 0; i < fileHelper.filesListItems.size(); i++) {

                    fileHelper.filesListItems.get(i).selected = flag_;
                }

                break;

            case CONTACTS:

                for(int i = 0;i < contactListItems.size(); i++){
                    contactListItems.get(i).selected = flag_;
                }

                break;

            default:

                break;

        }

         // Notification is posted to the UI thread, so this method may be called from a worker.
         notifyAdapterForMediaType( mediaType_ );

    }


    public void notifyAdapterForMediaType( MelraRioSDK.MEDIA_TYPE mediaType_ ){

        // On the UI thread, notifies the adapters for that one type and recounts. Types without a
        // case do nothing.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (mediaType_) {

                    case PHOTOS:

                        folderListAdapter.notifyDataSetChanged();
                        dateViewAdapter.notifyDataSetChanged();

                        onNumSelectedChanged( getNumSelectedAllTabs() );

                        break;

                    case VIDEOS:

                        videosListAdapter.notifyDataSetChanged();
                        videosListAdAdapter.notifyDataSetChanged();
                        onNumSelectedChanged( getNumSelectedAllTabs() );

                        break;

                    case APPS:

                        appsListAdapter.notifyDataSetChanged();
                        appsListAdAdapter.notifyDataSetChanged();
                        onNumSelectedChanged( getNumSelectedAllTabs() );

                        break;

                    case AUDIO:

                        audioListAdapter.notifyDataSetChanged();
                        onNumSelectedChanged( getNumSelectedAllTabs() );

                        break;

                    case FILES:

                        filesListAdapter.notifyDataSetChanged();
                        onNumSelectedChanged( getNumSelectedAllTabs() );

                        break;

                    case CONTACTS:

                                contactsListAdapter.notifyDataSetChanged();
                                contactsListAdAdapter.notifyDataSetChanged();
                                onNumSelectedChanged( getNumSelectedAllTabs() );

                        break;

                    default:

                        break;
                }

            }});


    }


    public void unselectAll(){

        try {
            // resetAllSelected clears every photo first, because PHOTOS alone only clears the open
            // folder when inside one. Each type then notifies its own adapters, and a final pass
            // notifies all of them and recounts.
            thumbnails.resetAllSelected();
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.PHOTOS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.VIDEOS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.APPS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.AUDIO, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.FILES, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.CONTACTS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.CALL_LOGS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.SMS, false);

            notifyAllAdaptersAndUpdateNumSelected();


        }catch (Exception e){

            e.printStackTrace();
        }
    }

    public boolean getAreAllSelected( TAB_TYPE tab_, boolean onlyAllPhotos_) {
        // List tabs count as all selected only when they are non-empty and every item is selected:
        // 3 of 3 videos gives true, 0 of 0 gives false. Photos compare a folder's selected count
        // to its size, either the All Photos folder (onlyAllPhotos_) or the open folder; at folder
        // level without the flag the answer is false. ALL gives false.
        boolean allSelected = false;
        MelraRioSDK.MEDIA_TYPE mediaType = getMediaTypeForTab(tab_);
        int numFilesInTab =  getNumMedia(mediaType);
        switch (tab_) {
            case VIDEOS:
                allSelected = (numFilesInTab > 0 && getNumVideosSelected() == numFilesInTab) ? true : false;
                break;
            case APPS:
                allSelected = (numFilesInTab > 0 && getNumAppsSelected() == numFilesInTab) ? true : false;
                break;
            case PHOTOS:
                if (onlyAllPhotos_) {
                    FolderGroup fGroup = mainActivity.viewManager.screenFilePicker.thumbnails.getFolder(thumbnails.getAllPhotosFolderIdx());
                    // The photo check has no non-empty test, so a folder with 0 photos and 0
                    // selected counts as all selected.
                    if (fGroup != null && fGroup.getCountNumSelected() == fGroup.getNumPhotosInFolder()) {
                        allSelected = true;
                    }
                } else if(!getIsAtFolderLevel()) {
                    FolderGroup fGroup = mainActivity.viewManager.screenFilePicker.thumbnails.getFolder(iFolderIndex);
                    if (fGroup != null && fGroup.getCountNumSelected() == fGroup.getNumPhotosInFolder()) {
                        allSelected = true;
                    }
                }
                break;
            case AUDIO:
                allSelected = (numFilesInTab > 0 && getNumAudioFilesSelected() == numFilesInTab) ? true : false;
                break;
            case FILES:
                allSelected = (numFilesInTab > 0 && getNumFilesSelected() == numFilesInTab) ? true : false;
                break;
            case CONTACTS:
                allSelected = (numFilesInTab > 0 && getNumContactsSelected() == numFilesInTab) ? true : false;
                break;
            default:
                break;
        }
        return allSelected;
    }

    //number of items available for the given media type
    public int getNumMedia(MelraRioSDK.MEDIA_TYPE mediaType_) {
        // Item count per type; a null list gives 0. Photos are counted through the All Photos
        // folder.
        int numFilesInTab = 0;
        switch (mediaType_) {
            case VIDEOS:
                if (videosListItems != null) {
                    numFilesInTab = videosListItems.size();
                }
                break;
            case APPS:
                if (appsListItems != null) {
                    numFilesInTab = appsListItems.size();
                }
                break;
            case PHOTOS:
                //return the total number of photos, taken from the all-photos folder
                FolderGroup fGroup = thumbnails.getFolder(thumbnails.getAllPhotosFolderIdx());
                if (fGroup != null) {
                    numFilesInTab = fGroup.getNumPhotosInFolder();
                }
                break;
            case AUDIO:
                if (fileHelper.audioListItems != null) {
                    numFilesInTab = fileHelper.audioListItems.size();
                }
                break;
            case FILES:
                if (fileHelper.filesListItems != null) {
                    numFilesInTab = fileHelper.filesListItems.size();
                }
                break;
            case CONTACTS:
                if (contactListItems != null) {
                    numFilesInTab = contactListItems.size();
                }
                break;
            case CALL_LOGS:
                // Call logs and SMS return the counts from getCountOfCallLogAndSMSEntries, 0 until
                // it has run.
                numFilesInTab = numCallLogEntries;
                break;
            case SMS:
                numFilesInTab = numSMSEntries;
                break;
            default:
                break;
        }
        return numFilesInTab;
    }
    /**
     * The selection counters walk the live list on each call; a null list gives 0.
     */
    public int getNumVideosSelected() {
        int numSelected = 0;
        if (videosListItems == null) {
            return 0;
        }
        for (int i = 0; i < videosListItems.size(); i++) {
            if (videosListItems.get(i).selected) {
                numSelected++;
            }
        }
        return numSelected;
    }
    public int getNumAppsSelected() {
        int numSelected = 0;
        if (appsListItems == null) {
            return 0;
        }
        for (int i = 0; i < appsListItems.size(); i++) {
            AppsListItem currentLItem = appsListItems.get(i);
            // Null app items are skipped rather than counted.
            if (currentLItem != null) {
                if (currentLItem.selected ) {
                    numSelected++;
                }
            }
        }
        return numSelected;
    }
    public int getNumFilesSelected() {
        int numSelected = 0;
        if (fileHelper.filesListItems == null) {
            return 0;
        }
        for (int i = 0; i < fileHelper.filesListItems.size(); i++) {
            if (fileHelper.filesListItems.get(i).selected) {
                numSelected++;
            }
        }
        return numSelected;
    }
    public int getNumPhotosSelected() {
        int numSelected = 0;
        // Gives 0 while thumbnails is null.
        if (thumbnails != null) {
            numSelected = thumbnails.getCountOfNumPhotosSelected();
        }
        return numSelected;
    }
    public int getNumContactsSelected() {
        int numSelected = 0;
        if (contactListItems == null) {
            return 0;
        }
        for (int i = 0; i < contactListItems.size(); i++) {
            if (contactListItems.get(i).selected) {
                numSelected++;
            }
        }
        return numSelected;
    }
    public int getNumAudioFilesSelected() {
        int numSelected = 0;
        if (fileHelper.audioListItems == null) {
            return 0;
        }
        for (int i = 0; i < fileHelper.audioListItems.size(); i++) {
            if (fileHelper.audioListItems.get(i).selected) {
                numSelected++;
            }
        }
        return numSelected;
    }
    /*
    * Sets the padding of the thumbnails list view once the main layout has been laid out.
    * Nothing is changed at folder level.
    * */
    public void reshapeGridView(boolean showFolderLevel_) {
        ViewGroup mainLayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
        if (mainLayout == null) {
            return;
        }
        // Posting to the main layout defers the work until after it has been laid out. Inside a
        // folder the date list gets top padding 0 and bottom padding equal to the
        // send_button_height dimension; at folder level nothing changes.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                int topPad = 0;
                int bottomPad = (int) mainActivity.getResources().getDimension(R.dimen.send_button_height);
                if (!showFolderLevel_) {
                    //set right height of list view
                    setListViewLayout(topPad, bottomPad);
                }
            }
        });
    }
    /*
    * topPad_ value to set at top of listview
    * bottomPad_ value to set at bottom of listview
    * */
    public void setListViewLayout(int topPad_, int bottomPad_) {
        // The left padding is 1 dp in pixels, 3 px at density 3. setClipToPadding(false) lets rows
        // scroll through the padding instead of being clipped at its edge.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mainActivity.getResources().getDisplayMetrics());
        int listViewPadding = padding;
        listView.setClipToPadding(false);
        listView.setPadding(listViewPadding, topPad_ * 1, 0, bottomPad_);
    }

    /*
    * This function is called when coming back from a thumbnail to folder view.
    * Positions are reset to -1.
    * */
    public void gotoTopLevelView() {
        try {
            // Marks folder level and clears the touch position and folder to -1. It shows the
            // folder list, recounts, then refreshes the header, which hides the select area at
            // this level. iFolderIndex keeps its last value.
            setIsAtFolderLevel(true);
            setPositionFolder(-1, -1);
            showThumbnails(true);
            onNumSelectedChanged(getNumSelectedAllTabs());
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMediaSelectHeaderArea();
                }
            });
        } catch (Exception letItFail) {
            letItFail.printStackTrace();
        }
    }

    /**
     * Switches the photos tab to the date view of one folder. It sets view visibility directly, so
     * it must run on the UI thread after the list views have been found.
     */
    public void goIntoFolder(int folderPosition_) {
        folderListView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        setIsAtFolderLevel(false);
        iFolderIndex = folderPosition_;
        setPositionFolder(-1, -1);
        dateViewAdapter.setFolder(folderPosition_);
        showThumbnails(false);
        // Example: open folder 2, go back, open folder 2 again, and the scroll position is kept;
        // open folder 3 and the list jumps to its top.
        if (mostRecentSubFolderWeWereIn < 0 || mostRecentSubFolderWeWereIn != iFolderIndex) {
            scrollToTopOfDateViewFolder();
        }
        mostRecentSubFolderWeWereIn = iFolderIndex;
        onNumSelectedChanged(getNumSelectedAllTabs());
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMediaSelectHeaderArea();
            }
        });

    }

    /**
     * On the UI thread, resets thumbnail icons, notifies the adapter for the chosen level, and
     * swaps which of the two photo lists is visible.
     */
    private void showThumbnails(final boolean showFolderLevel_) {
        if (showFolderLevel_) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thumbnails.resetIcons();
                    folderListAdapter.notifyDataSetChanged();
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                    if (folderListView != null) {
                        folderListView.setVisibility(View.VISIBLE);
                    }
                }
            });

        } else {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thumbnails.resetIcons();
                    dateViewAdapter.notifyDataSetChanged();

                    listView.setVisibility(View.VISIBLE);
                    folderListView.setVisibility(View.GONE);
                }
            });

        }
    }

    /**
     * Notifies and redraws only the photo view for the current level. It runs inline, so callers
     * must already be on the UI thread.
     */
    public void notifyDataSetChangedGridViews() {
        if (getIsAtFolderLevel()) {
            folderListAdapter.notifyDataSetChanged();
            if (folderListView != null) {
                folderListView.invalidate();
                folderListView.invalidateViews();
            }
        } else {
            dateViewAdapter.notifyDataSetChanged();
            if (listView != null) {
                listView.invalidate();
                listView.invalidateViews();
            }
        }
    }

    public void refreshThumbnailsAndNotifyAdapters() {
        try {
            // Resets icons and notifies both photo adapters whatever the level; runs inline.
            thumbnails.resetIcons();
            folderListAdapter.notifyDataSetChanged();
            dateViewAdapter.notifyDataSetChanged();
        } catch (Exception letItFail) {

        }
    }

    private void scrollToTopOfDateViewFolder() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posting setSelection lets the list finish handling the adapter change before
                    // it jumps to row 0.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(0);
                        }
                    });
                    listView.invalidate();
                } catch (Exception letItFail) {
                    letItFail.printStackTrace();
                }
            }
        });
    }

    public void reloadThumbnails() {
        // Replaces the photo model with a newly built one for the activity's current media state,
        // then rebinds the folder list to it.
        thumbnails = new Thumbnails(mainActivity, mainActivity,
                                    mainActivity.appG, mainActivity.getUIMediaState(),
                                    mainActivity.thumbWidthFolderLevel);
        refreshFolderAdapter();
    }

    public TAB_TYPE getTabType() {
        return currentTabType;
    }

    private MelraRioSDK.MEDIA_TYPE getMediaTypeForTab(TAB_TYPE tabType_) {
        // ALL, and any tab without a case, falls back to PHOTOS.
        MelraRioSDK.MEDIA_TYPE mediaTypeToReturn = MelraRioSDK.MEDIA_TYPE.PHOTOS;
        switch (tabType_) {
            case VIDEOS:
                mediaTypeToReturn = MelraRioSDK.MEDIA_TYPE.VIDEOS;
                break;
            case APPS:
                mediaTypeToReturn = MelraRioSDK.MEDIA_TYPE.APPS;
                break;
            case PHOTOS:
                mediaTypeToReturn = MelraRioSDK.MEDIA_TYPE.PHOTOS;
                break;
            case AUDIO:
                mediaTypeToReturn = MelraRioSDK.MEDIA_TYPE.AUDIO;
                break;
            case FILES:
                mediaTypeToReturn = MelraRioSDK.MEDIA_TYPE.FILES;
                break;
            case CONTACTS:
                mediaTypeToReturn = MelraRioSDK.MEDIA_TYPE.CONTACTS;
                break;
            default:
                break;
        }
        return mediaTypeToReturn;
    }

    public boolean getIsAtFolderLevel() {
        return isAtFolderLevel;
    }

    public void setIsAtFolderLevel(boolean isAtFolderLevel_) {
        this.isAtFolderLevel = isAtFolderLevel_;
    }

    /**
     * Stores the touched row and folder; -1, -1 means none.
     */
    public void setPositionFolder(int touchDownPosition_, int index_) {
        touchDownPosition = touchDownPosition_;
        touchDownFolder = index_;
    }

    public void setCurrentFolderIndex(int index_) {
        iFolderIndex = index_;
    }

    public int getCurrentFolderIndex() {
        return iFolderIndex;
    }

    /*Called when back button is pressed*/
    public void onBackPressed() {
        // if fullscreen: go back to not full screen
        if (mainActivity.zoomManager.zoomed) {
            mainActivity.zoomManager.dismissZoomView();
            // if at thumbnail level: go to folder level
        } else if (!getIsAtFolderLevel()) {
            gotoTopLevelView();
            // if at folder level: go back to CHOICE screen
        } else {
            mainActivity.viewManager.setScreen(ViewManager.SCREEN.STARTUP_CHOICE);
        }
    }


    public ArrayList<String> getPathsOfPhotos(boolean onlyGetSelected_) {
        // Photo paths come from the folders; true limits them to selected photos.
        return thumbnails.getPathsOfFiles(onlyGetSelected_);
    }

    public ArrayList<String> getPathsOfVideos(boolean onlyGetSelected_) {
        // Collects every non-null video's path, or only selected ones when onlyGetSelected_ is
        // set, in tab order (newest first).
        ArrayList<String> pathsList = new ArrayList<String>();
        for (int i = 0; i < videosListItems.size(); i++) {
            VideosListItem currentLItem = videosListItems.get(i);
            if (currentLItem != null) {
                if (onlyGetSelected_) {
                    if (currentLItem.selected) {
                        pathsList.add(currentLItem.path);
                    }
                } else {
                    pathsList.add(currentLItem.path);
                }
            }
        }
        return pathsList;
    }

    public ArrayList<String> getPathsOfApps(boolean onlyGetSelected_) {
        // Apps whose appPath is null or blank are left out even when selected.
        ArrayList<String> pathsList = new ArrayList<String>();
        for (int i = 0; i < appsListItems.size(); i++) {
            AppsListItem currentLItem = appsListItems.get(i);
            if (currentLItem != null) {
                if (onlyGetSelected_) {
                    if (currentLItem.selected) {
                        if (currentLItem.appPath != null && currentLItem.appPath.trim().length() > 0) {
                            pathsList.add(currentLItem.appPath);
                        }
                    }
                } else {
                    if (currentLItem.appPath != null && currentLItem.appPath.trim().length() > 0) {
                        pathsList.add(currentLItem.appPath);
                    }
                }
            }
        }
        return pathsList;
    }
    /*get audio files*/
    public ArrayList<String> getPathsOfAudio(boolean onlyGetSelected_) {
        ArrayList<String> pathsList = new ArrayList<String>();
        if (fileHelper.audioListItems != null) {
            for (int i = 0; i < fileHelper.audioListItems.size(); i++) {
                FilesListItem currentLItem = fileHelper.audioListItems.get(i);
                if (currentLItem != null) {
                    if (onlyGetSelected_) {
                        if (currentLItem.selected) {
                            pathsList.add(currentLItem.path);
                        }
                    } else {
                        pathsList.add(currentLItem.path);
                    }
                }
            }
        }
        return pathsList;
    }
    /*get files from the file list*/
    public ArrayList<String> getPathsOfSelectedFiles(boolean onlyGetSelected_) {
        // With onlyGetSelected_ false, every non-null file item's path is returned.
        ArrayList<String> pathsList = new ArrayList<String>();
        if (fileHelper.filesListItems != null) {
            for (int i = 0; i < fileHelper.filesListItems.size(); i++) {
                FilesListItem currentLItem = fileHelper.filesListItems.get(i);
                if (currentLItem != null) {
                    if (onlyGetSelected_) {
                        if (currentLItem.selected) {
                            pathsList.add(currentLItem.path);
                        }
                    } else {
                        pathsList.add(currentLItem.path);
                    }
                }
            }
        }
        return pathsList;
    }

    //Replace the lookup keys of the contacts with media identifiers
    public ArrayList<String> getContactIdentifiers(boolean onlyGetSelected_) {
        // Turns each contact's lookup key into an identifier string through the SDK; null results
        // are dropped. An exception returns the identifiers gathered so far.
        ArrayList<String> pathsList = new ArrayList<String>();
        try {

            ArrayList<ContactListItem> contactListItemsLocal = getContactListItems(onlyGetSelected_);
            if (contactListItemsLocal != null) {
                for (int i = 0; i < contactListItemsLocal.size(); i++) {
                    String identifierPath = mainActivity.melraRioSDK.markStringAsContact(contactListItemsLocal.get(i).lookupKey);
                    if (identifierPath != null) {
                        pathsList.add(identifierPath);
                    }
                }
            }
        } catch (Exception letItFail) {
            letItFail.printStackTrace();
        }
        return pathsList;
    }

    public ArrayList<String> getCallLogIdentifierPath() {
        // Returns one fixed file name when the wizard has call logs selected, otherwise an empty
        // list.
        ArrayList<String> pathsList = new ArrayList<String>();
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.CALL_LOGS)) {
            pathsList.add("callLog.cll");
        }
        return pathsList;
    }

    public ArrayList<String> getPathOfSelectedSMSLog() {
        ArrayList<String> pathsList = new ArrayList<String>();
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.SMS)) {
            pathsList.add("smsMessages.sms");
        }
        return pathsList;
    }

    public void refreshAppsAdapter(boolean deleteAlreadyInstalledAPKS_) {
        try {
            // Builds the list on the calling thread, a worker when called from the constructor,
            // including the package queries and any APK deletions. Only the binding goes to the UI
            // thread. The new list replaces appsListItems, so flags on the old items stop
            // counting.
            appsListItems = getInstalledApps2(deleteAlreadyInstalledAPKS_, true);

            final ArrayList<AppsListItem> appsListItemsLocal = appsListItems;

            appsListAdapter = new AppsListAdapter(mainActivity, appsListItemsLocal);
            //AppsListAdAdapter wraps the list adapter
            appsListAdAdapter = new AppsListAdAdapter(mainActivity, appsListAdapter);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        appsListView = (ListView) mainActivity.findViewById(R.id.appsListView);
                        if (appsListView != null) {
                            appsListView.setAdapter(appsListAdAdapter);
                        }
                        appsListAdAdapter.notifyDataSetChanged();
                    } catch (Exception recoverGracefully) {
                        recoverGracefully.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads contacts on the calling thread, binds new adapters on the UI thread, and then starts a
     * thread that builds the phone-number map. loadingContacts brackets the load so the header
     * shows loading text; the spinner is raised only if the contacts tab is current.
     */
    public void refreshContactsAdapter() {
        Log.d("ScreenFilePicker", "Refreshing Contacts Adapter");
        loadingContacts = true;

        if (TAB_TYPE.CONTACTS == getTabType()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //SHOW PROGRESS WHILE CONTACTS LOAD
                        ProgressBar pb = (ProgressBar) mainActivity.findViewById(R.id.contacts_progress);
                        if (pb != null) {
                            pb.setVisibility(View.VISIBLE);
                        }
                        //also show loading text
                        TextView selectText = (TextView) mainActivity.findViewById(R.id.select_text);
                        if (selectText != null) {
                            selectText.setText(mainActivity.getFSString(R.string.LOADING));
                        }
                    } catch (Exception gracefullyFail) {
                        gracefullyFail.printStackTrace();
                    }
                }
            });
        }

        // Replaces contactListItems, so flags on the previous items no longer count.
        contactListItems = getContactListItemsAll();

        contactsListAdapter = new ContactsListAdapter(mainActivity, contactListItems);

        //ContactsListAdAdapter wraps the list adapter
        contactsListAdAdapter = new ContactsListAdAdapter(mainActivity, contactsListAdapter);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {


                    contactsListAdapter.notifyDataSetChanged();

                    contactsListAdAdapter.notifyDataSetChanged();

                    contactsListView = (ListView) mainActivity.findViewById(R.id.contactsListView);
                    if (contactsListView != null) {
                        contactsListView.setAdapter(contactsListAdAdapter);
                    }

                    // Cleared only after the new adapter is bound, so the header that follows
                    // shows the new count instead of the loading text.
                    loadingContacts = false;
                    //CLOSE DOWN PROGRESS BAR
                    ProgressBar pb = (ProgressBar) mainActivity.findViewById(R.id.contacts_progress);
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                    }
                    setMediaSelectHeaderArea();


                } catch (Exception fail) {
                    fail.printStackTrace();
                }
            }
        });

        // The map thread reads contactListItems as it stands when it runs, which is the list
        // loaded above unless another refresh has replaced it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                //build the phone number to contact id lookup in the background
                createPhoneNumberToContactIDHashmap();
            }
        });
        t.start();
    }

    public void refreshFileAndAudioAdapter() {
        Log.d("ScreenFilePicker", "Refreshing File Adapter");
        // The file scan runs on the calling thread.
        fileHelper.filesListItems = fileHelper.getFilesList();
        Log.d("Taylor", "getFilesList");

        filesListAdapter = new FilesListAdapter(mainActivity, fileHelper.filesListItems);

        // Built after getFilesList has run, over whatever list fileHelper.audioListItems holds at
        // that moment.
        audioListAdapter = new AudioListAdapter(mainActivity, fileHelper.audioListItems);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    filesListAdapter.notifyDataSetChanged();
                    audioListAdapter.notifyDataSetChanged();

                    filesListView = (ListView) mainActivity.findViewById(R.id.filesListView);
                    if (filesListView != null) {
                        filesListView.setAdapter(filesListAdapter);
                    }

                    audioListView = (ListView) mainActivity.findViewById(R.id.audioListView);
                    if (audioListView != null) {
                        audioListView.setAdapter(audioListAdapter);
                    }
                } catch (Exception fail) {
                    fail.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows the on or off select-all icon to match the flag.
     */
    private void setMediaSelectIcon(boolean selectedFlag_) {
        try {
            ImageView selectIV = (ImageView) (mainActivity.findViewById(R.id.select_icon));
            if (selectIV != null) {
                if (selectedFlag_) {
                    selectIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.select_on_2d));
                } else {
                    selectIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.select_off));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshVideoAdapter() {
        Log.d("ScreenFilePicker", "Refreshing Video Adapter");
        // Requeries the MediaStore on the calling thread, replaces the list and both adapters, and
        // binds them on the UI thread.
        videosListItems = getVideosOnDevice();
        videosListAdapter = new VideosListAdapter(mainActivity, videosListItems);
        videosListAdAdapter = new VideosListAdAdapter(mainActivity, videosListAdapter);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update ui from here
                videosListView = (ListView) mainActivity.findViewById(R.id.videosListView);
                if (videosListView != null) {
                    videosListView.setAdapter(videosListAdAdapter);
                }
                videosListAdapter.notifyDataSetChanged();
                videosListAdAdapter.notifyDataSetChanged();
            }
        });


    }


    public void selectVideoFromPath(String path_) {
        // Marks the first video whose path equals path_ and refreshes the videos tab; no match
        // changes nothing.
        if( videosListItems != null) {
            for( int i=0;i< videosListItems.size(); i++) {
                VideosListItem item = videosListItems.get(i);
                if( item.path != null && item.path.equals( path_)) {
                    item.selected = true;
                    mainActivity.viewManager.screenFilePicker.updateVideosAfterSelection();
                    break;
                }
            }
        }
    }

    public void updateAudioAfterSelection() {
        // On the UI thread, redraws the audio rows and recounts; audioListView must already have
        // been found.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioListView.invalidateViews();
                mainActivity.viewManager.updateNumSelected();
            }
        });


    }


    public void updateVideosAfterSelection() {
        // On the UI thread, notifies the video adapter, redraws the rows and recounts.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videosListAdapter.notifyDataSetChanged();
                videosListView.invalidateViews();
                mainActivity.viewManager.updateNumSelected();
            }
        });


    }

    /**
     * Builds a new folder adapter over the current thumbnails.folderList and binds it on the UI
     * thread; used after thumbnails has been replaced.
     */
    public void refreshFolderAdapter() {
        //CREATE ADAPTER and connect it to the photo folder list (if any)
        folderListAdapter = new FolderListAdapter(mainActivity, thumbnails.folderList);

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                folderListView = (ListView) mainActivity.findViewById(R.id.folderlistView);
                if (folderListView != null) {
                    folderListView.setAdapter(folderListAdapter);
                }
                folderListAdapter.notifyDataSetChanged();
            }
        });

    }


    public void askUserToConfirmDelete() {
        // With nothing selected no dialog appears. One item takes the singular message; more take
        // the plural with 999 replaced by the count.
        int numSelected = mainActivity.viewManager.getNumSelected();
        if (numSelected > 0) {
            //LET'S CONFIRM DELETION WITH THE USER
            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
            String str = mainActivity.getFSString(R.string.DELETE_ONE_FILE);
            if (numSelected > 1) {
                str = mainActivity.getFSString(R.string.DELETE_MANY_FILES);
                str = str.replace("999", "" + numSelected);
            }
            alert.setMessage(str);

            alert.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //SHOW PROGRESS BAR IN THIS THREAD AND CALL ASYNC/THREAD THAT UPDATES IT THRU HANDLER
                    deleteProgressDialog = new ProgressDialog(mainActivity);
                    deleteProgressDialog.setMessage(mainActivity.getFSString(R.string.DELETING_FILES));
                    deleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    deleteProgressDialog.setIndeterminate(false);
                    deleteProgressDialog.setCancelable(false);
                    deleteProgressDialog.setProgress(0);

                    deleteProgressDialog.show();

                    // A Handler made with no arguments binds to the creating thread's looper.
                    // Dialog clicks run on the UI thread, so progress steps posted from the delete
                    // thread arrive there.
                    updateDeleteProgressBarHandler = new Handler();
                    //CREATE A NEW THREAD TO DO THIS WORK
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            deleteSelectedFiles();
                        }
                    });
                    t.start();


                }
            });
            alert.setNegativeButton(mainActivity.getFSString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }

    }


    /**
     * Runs on the worker started by the delete confirmation. It deletes each selected path by
     * category, then each selected contact, stepping the progress bar each time. On the UI thread
     * it closes the dialog, rebuilds photos and every tab's list, and recounts; per-type counts
     * are reported last.
     */
    public void deleteSelectedFiles() {
        try {
            ArrayList<String> selectedFiles = mainActivity.viewManager.getPathsOfSelectedFiles();
            Log.d("ScreenFilePicker", "deleteSelectedFiles: " + selectedFiles.size());
            gotoTopAfterDelete = false;

            //FIND IF WE'LL NEED TO GO TO TOP AFTER DELETED (IF ALL FILES IN FOLDER SELECTED)

            if (getIsAtFolderLevel() == false) {
                // Example: the open folder has 12 photos. With all 12 selected the view returns to
                // the folder list afterwards; with 11 it stays in the folder.
                FolderGroup fg = mainActivity.viewManager.screenFilePicker.thumbnails.getFolder(iFolderIndex);
                if (fg != null) {
                    if (fg.getCountNumSelected() == fg.getNumPhotosInFolder()) {
                        //return to top level (main folder level) - they just deleted this folder
                        gotoTopAfterDelete = true;
                    }
                }
            }
            int numDeletedPhotos = 0;
            int numDeletedVideos = 0;
            int numDeletedApps = 0;
            int numDeletedAudio = 0;
            int numDeletedFiles = 0;
            int numDeletedContacts = 0;

            if (deleteProgressDialog != null) {
                // The maximum equals the number of paths; the contacts pass below resets both
                // maximum and progress.
                deleteProgressDialog.setMax(selectedFiles.size());
            }
            for (int i = 0; i < selectedFiles.size(); i++) {
                final String path = selectedFiles.get(i);
                Log.d("ScreenFilePicker", "delete: " + path);

                File ff = new File(path);
                String fn = ff.getName().toLowerCase().trim();


                // The category comes from the lowercased, trimmed file name. Raster images and
                // videos are deleted through their MediaStore rows; vcards and other files
                // directly; APKs are also removed from the stored install list. Names starting
                // with "contact:" are left for the contacts pass.
                FILE_CAT cat = fileHelper.getFileCategory(fn);
                if (FILE_CAT.RASTER == cat) {
                    Log.d("ScreenFilePicker", "deleting photo");
                    deletePhoto(ff);
                    numDeletedPhotos++;
                } else if (FILE_CAT.VIDEO == cat) {
                    Log.d("ScreenFilePicker", "deleting video");
                    deleteVideo(path);
                    numDeletedVideos++;
                } else if (fn.startsWith("contact:")) {
                    //This is a contact, contacts are deleted separately below
                } else if (FILE_CAT.CONTACT == cat) {
                    Log.d("ScreenFilePicker", "deleting vcf file");
                    mainActivity.utils.deleteFile(ff);
                    numDeletedFiles++;
                } else if (FILE_CAT.EXE == cat) {
                    Log.d("ScreenFilePicker", "deleting apk");

                    String pathStr = ff.getPath();
                    removeAppToInstall(pathStr);
                    mainActivity.utils.deleteFile(ff);
                    numDeletedApps++;
                } else {
                    Log.d("ScreenFilePicker", "deleting file");

                    mainActivity.utils.deleteFile(ff);
                    numDeletedFiles++;
                }


                // One progress step per path whatever the branch, posted to the UI thread.
                updateDeleteProgressBarHandler.post(new Runnable() {
                    public void run() {
                        if (deleteProgressDialog != null) {
                            deleteProgressDialog.incrementProgressBy(1);
                        }
                    }
                });

            }
            //DELETE SELECTED CONTACTS numDeletedContacts
            ArrayList<ContactListItem> selectedContacts = getContactListItems(true);//ONLY GET SELECTED ONES
            // Contacts come from the contacts list's own selection, not from selectedFiles.
            if (selectedContacts != null && selectedContacts.size() > 0) {
                if (deleteProgressDialog != null) {
                    deleteProgressDialog.setMax(selectedContacts.size());
                    deleteProgressDialog.setProgress(0);

                }
                for (int i = 0; i < selectedContacts.size(); i++) {
                    ContactListItem cli = selectedContacts.get(i);
                    deleteContactAtLookupKey(cli.lookupKey);
                    numDeletedContacts++;
                    updateDeleteProgressBarHandler.post(new Runnable() {
                        public void run() {
                            if (deleteProgressDialog != null) {
                                deleteProgressDialog.incrementProgressBy(1);
                            }
                        }
                    });

                }
            }


            //DISMISS PROGRESS DIALOG AND REFRESH EVERYTHING AFTER DELETION - IN UI THREAD
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (deleteProgressDialog != null) {
                            deleteProgressDialog.dismiss();
                        }


                        // After a whole-folder delete the view is at folder level, so
                        // openFolderName below is null and no folder is reopened.
                        if (gotoTopAfterDelete) {
                            gotoTopLevelView();
                        }
                        // The reload sorts the folders by size again, so the open folder is found
                        // again by its name; one the delete emptied is gone.
                        String openFolderName = getIsAtFolderLevel() ? null : thumbnails.getFolder(iFolderIndex).name;
                        mainActivity.viewManager.screenFilePicker.reloadThumbnails();
                        if (openFolderName != null) {
                            int openFolderIdx = thumbnails.getFolderIndex(openFolderName);
                            if (openFolderIdx >= 0) {
                                goIntoFolder(openFolderIdx);
                            } else {
                                gotoTopLevelView();
                            }
                        }
                        // Every tab's source is reloaded here on the UI thread, including the
                        // MediaStore, package and contacts queries.
                        refreshThumbnailsAndNotifyAdapters();
                        refreshFolderAdapter();
                        refreshVideoAdapter();
                        refreshAppsAdapter(false);
                        refreshFileAndAudioAdapter();
                        //CONTACTS STORED SEPARATELY
                        refreshContactsAdapter();
                        onNumSelectedChanged(getNumSelectedAllTabs());


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            //LOG FOR TRACKING
            if (numDeletedPhotos > 0) {
                mainActivity.appTracker.reportDeleted(MelraRioSDK.MEDIA_TYPE.PHOTOS, numDeletedPhotos);
            }
            if (numDeletedVideos > 0) {
                mainActivity.appTracker.reportDeleted(MelraRioSDK.MEDIA_TYPE.VIDEOS, numDeletedVideos);
            }
            if (numDeletedApps > 0) {
                mainActivity.appTracker.reportDeleted(MelraRioSDK.MEDIA_TYPE.APPS, numDeletedApps);
            }
            if (numDeletedAudio > 0) {
                mainActivity.appTracker.reportDeleted(MelraRioSDK.MEDIA_TYPE.AUDIO, numDeletedAudio);
            }
            if (numDeletedFiles > 0) {
                mainActivity.appTracker.reportDeleted(MelraRioSDK.MEDIA_TYPE.FILES, numDeletedFiles);
            }
            if (numDeletedContacts > 0) {
                mainActivity.appTracker.reportDeleted(MelraRioSDK.MEDIA_TYPE.CONTACTS, numDeletedContacts);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deletePhoto(File ff_) {
        try {
            // Resolves the image's MediaStore row and deletes it. If the file exists but has no
            // row, getImageContentUri first inserts one. Errors are printed.
            Uri rootUri = ScreenFilePicker.getImageContentUri(mainActivity, ff_);
            mainActivity.getContentResolver().delete(rootUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteVideo(String path_) {
        try {
            String[] retCol = {MediaStore.Video.Media._ID};
            // Finds the video's MediaStore id by its DATA path and deletes through the content
            // URI. With no matching row it logs and returns.
            Cursor cur = mainActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, retCol, MediaStore.Video.Media.DATA + "=?", new String[]{path_}, null);
            if (cur.getCount() == 0) {
                Log.d("ScreenFilePicker", "CANT FIND FILE");
                return;
            } else {
                cur.moveToFirst();
                int id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                cur.close();
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                mainActivity.getContentResolver().delete(uri, null, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        // Looks up the image row whose DATA equals the absolute path and builds its URI; id 42
        // gives EXTERNAL_CONTENT_URI/42. A file with no row that exists on disk is inserted to get
        // a URI. Otherwise the result is null.
        Uri uri = null;
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uri;
    }


    void onDestroy() {


    }

    /**
     * Appends the trimmed path and saves the list; null or blank input is ignored. A path already
     * stored is appended again.
     */
    public void addAppToInstall(String path_) {
        try {
            if (path_ != null && path_.trim().length() != 0) {
                if (appsToInstallPathNameList == null) {
                    appsToInstallPathNameList = new ArrayList<String>();

                }
                appsToInstallPathNameList.add(path_.trim());
                mainActivity.appRMS.setAppsToInstall(appsToInstallPathNameList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes stored entries equal to the trimmed path and saves the list. Stored entries are
     * compared as stored, untrimmed; nothing is saved when the list is null or empty.
     */
    public void removeAppToInstall(String path_) {

        if (path_ != null && path_.trim().length() != 0 && appsToInstallPathNameList != null && appsToInstallPathNameList.size() != 0) {
            for (int i = 0; i < appsToInstallPathNameList.size(); i++) {
                String s = appsToInstallPathNameList.get(i);
                if (s.equals(path_.trim())) {
                    appsToInstallPathNameList.remove(i);
                }

            }
            mainActivity.appRMS.setAppsToInstall(appsToInstallPathNameList);

        }


    }


    /**
     * GET THUMBNAIL for contact after we find the cursor at the right position, set the icon inside the object
     *
     * @param cr  content resolver
     * @param cur cursor that is pointing at the contact
     * @param con the actual object where we set the icon
     */
    public void fillOutIconForContact(ContentResolver cr, Cursor cur, ContactListItem con) {
        // PHOTO_ID names the Data row that holds the contact's photo blob. The blob is decoded,
        // cut into a circle and set as con.icon. With no row, no blob or undecodable bytes, the
        // icon is left as it was.
        try {
            // GET BITMAP RELATED TO CONTACT
            int thumbnailId = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, thumbnailId);

            // this is the column that represents the thumbnail image
            final String[] PHOTO_BITMAP_PROJECTION =
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};

            Log.d("Orin", "Contact bitmap query for " + con.name);
            Cursor cursor = cr.query(
                    uri,                        // thumbnail URI
                    PHOTO_BITMAP_PROJECTION,    // projection columns
                    null,                    // selection criteria (none)
                    null,                      // selection args (none)
                    null);                    // sort order (none)
            if (cursor.moveToFirst()) {
                Log.d("Orin", "MoveToFirst: " + con.name);
                byte[] thumbnailBytes = cursor.getBlob(0);
                Log.d("Orin", "GotBlobFor " + con.name);
                if (thumbnailBytes != null) {
                    // contact has a thumbnail image
                    Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                    if (thumbnail != null) {
                        Bitmap circleThumbBM = getCroppedBitmap(thumbnail);
                        con.icon = new BitmapDrawable(mainActivity.getResources(), circleThumbBM);
                        Log.d("Orin", "Finished getting icon for " + con.name);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET ALL CONTACTS BUT DONT GET PHONE NUMBERS OR ICONS - JUST GET DISPLAY NAME, KEY
     */
    public ArrayList<ContactListItem> getContactListItemsAll() {
        ArrayList<ContactListItem> items = new ArrayList<ContactListItem>();
        try {

            ContentResolver cr = mainActivity.getContentResolver();
            Cursor cur = cr.query(MelraRioSDK.CONTACT_RETRIEVE_URI, null, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC");

            // Several contact rows can share a lookup key. HashSet.add returns false for a key
            // already seen, so only the first row per key, in display-name order, becomes an item.
            HashSet<String> lookupKeys = new HashSet<>();

            Log.d("Orin", "Got cursor, about to iterate for contacts");
            // A null or empty cursor leaves the list empty.
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    String androidLookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                    if (lookupKeys.add(androidLookupKey)) {

                        ContactListItem con = new ContactListItem();
                        con.lookupKey = androidLookupKey;
                        con.name = name;
                        String hasPhone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        con.hasPhoneNumber = hasPhone;
                        con.id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

                        items.add(con);

                    }

                }
                cur.close();
                Log.d("Orin", "Closed cursor");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Makes a round avatar. The photo is masked to a circle of 95% of half the width, then drawn
     * over a white circle of full half-width, leaving a thin white ring. Example: 96 × 96 gives
     * centre (48, 48), white radius 48 and photo radius 45.6. Any exception returns null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = null, scaledBitmap = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);
            final Canvas tempCanvas = new Canvas(temp);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xff424242);

            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            float r = 0;

            // The radius comes from the width only; a tall image keeps the same radius, centred on
            // half its height.
            r = bitmap.getWidth() >> 1;
            // the photo circle is slightly smaller than the white border circle
            float innerRadius = r * 0.95F;

            float cx = bitmap.getWidth() >> 1;
            float cy = bitmap.getHeight() >> 1;

            //////////////////////// 1
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(cx, cy, innerRadius, paint);
            // SRC_IN keeps the photo's pixels only where the circle was painted.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            //////////////////////// 2
            final Paint paint_2 = new Paint();
            paint_2.setAntiAlias(true);
            paint_2.setColor(0xffffffff); // any color (opaque)

            // clean the canvas
            tempCanvas.drawARGB(0, 0, 0, 0);
            // draw the white circle in the center
            tempCanvas.drawCircle(cx, cy, r, paint_2); // 2.1
            // draw the colored bitmap on the white circle
            tempCanvas.drawBitmap(output, 0, 0, null); // 2.2

            // output has already been drawn into temp, so it can be recycled; temp is the one
            // returned.
            Utils.recycleBitmapStatic(output);
            scaledBitmap = temp;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return scaledBitmap;
    }

    /**
     * GET SELECTED CONTACTS usually, but can get all
     */
    private ArrayList<ContactListItem> getContactListItems(boolean onlyGetSelected_) {
        ArrayList<ContactListItem> items = new ArrayList<ContactListItem>();
        for (int i = 0; i < contactListItems.size(); i++) {
            ContactListItem item = contactListItems.get(i);
            if (item != null) {
                if (onlyGetSelected_) {
                    if (item.selected) {
                        items.add(item);
                    }
                } else {
                    items.add(item);

                }
            }
        }
        return items;
    }

    public void deleteContactAtLookupKey(String lookupKey_) {
        try {

            ContentResolver cr = mainActivity.getContentResolver();
            // The query confirms the lookup key still exists before the delete through the lookup
            // URI; an unknown key changes nothing.
            Cursor cursor = cr.query(MelraRioSDK.CONTACT_RETRIEVE_URI, null, "lookup = ?", new String[]{lookupKey_}, null);
            boolean exists = cursor.moveToNext();
            if (exists) {
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey_);
                cr.delete(lookupUri, null, null);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the select area except on photos at folder level, and writes the header. Each list tab
     * shows its count with a singular or plural string (7 videos replaces 999 with 7) and a
     * select-all icon from getAreAllSelected. Inside a folder, photos show the folder name and its
     * count; contacts show loading text while loading. ALL leaves the text as it was.
     */
    private void setMediaSelectHeaderArea() {
        try{
            int vis = View.VISIBLE;
            if (ScreenFilePicker.TAB_TYPE.PHOTOS == getTabType()) {
                if (getIsAtFolderLevel()) {
                    vis = View.GONE;
                }
            }
            RelativeLayout selectRL = (RelativeLayout) mainActivity.findViewById(R.id.select_area);
            if (null != selectRL) {
                selectRL.setVisibility(vis);
            }
            final TextView selectText = (TextView) mainActivity.findViewById(R.id.select_text);
            if (selectText != null) {
                selectText.setTypeface(tfReg);

                int num;
                String msg;
                switch(getTabType()) {
                    case ALL:
                        break;
                    case PHOTOS:
                        if (!getIsAtFolderLevel()) {
                            num = thumbnails.getCountOfPicsInThisFolder(getCurrentFolderIndex());
                            if (1 == num) {
                                msg = thumbnails.getFolderName(getCurrentFolderIndex()) + " - ";
                                msg += mainActivity.getFSString(R.string.HEADER_PHOTOS_ONE);
                            } else {
                                msg = thumbnails.getFolderName(getCurrentFolderIndex()) + " - ";
                                msg += mainActivity.getFSString(R.string.HEADER_PHOTOS_MANY);
                                msg = msg.replace("999", "" + num);
                            }
                            selectText.setText(msg);

                            setMediaSelectIcon(getAreAllSelected(getTabType(), false));
                        }
                        break;
                    case VIDEOS:
                        num = getNumMedia(MelraRioSDK.MEDIA_TYPE.VIDEOS);
                        if (1 == num) {
                            msg = mainActivity.getFSString(R.string.HEADER_VIDEOS_ONE);
                        } else {
                            msg = mainActivity.getFSString(R.string.HEADER_VIDEOS_MANY);
                            msg = msg.replace("999", "" + num);
                        }
                        selectText.setText(msg);

                        setMediaSelectIcon(getAreAllSelected(getTabType(), false));
                        break;
                    case APPS:
                        num = getNumMedia(MelraRioSDK.MEDIA_TYPE.APPS);
                        if (1 == num) {
                            msg = mainActivity.getFSString(R.string.HEADER_APPS_ONE);
                        } else {
                            msg = mainActivity.getFSString(R.string.HEADER_APPS_MANY);
                            msg = msg.replace("999", "" + num);
                        }
                        selectText.setText(msg);

                        setMediaSelectIcon(getAreAllSelected(getTabType(), false));
                        break;
                    case AUDIO:
                        num = getNumMedia(MelraRioSDK.MEDIA_TYPE.AUDIO);
                        if (1 == num) {
                            msg = mainActivity.getFSString(R.string.HEADER_AUDIO_ONE);
                        } else {
                            msg = mainActivity.getFSString(R.string.HEADER_AUDIO_MANY);
                            msg = msg.replace("999", "" + num);
                        }
                        selectText.setText(msg);

                        setMediaSelectIcon(getAreAllSelected(getTabType(), false));
                        break;
                    case FILES:
                        num = getNumMedia(MelraRioSDK.MEDIA_TYPE.FILES);
                        if (1 == num) {
                            msg = mainActivity.getFSString(R.string.HEADER_FILES_ONE);
                        } else {
                            msg = mainActivity.getFSString(R.string.HEADER_FILES_MANY);
                            msg = msg.replace("999", "" + num);
                        }
                        selectText.setText(msg);

                        setMediaSelectIcon(getAreAllSelected(getTabType(), false));
                        break;
                    case CONTACTS:
                        if (loadingContacts) {
                            selectText.setText(mainActivity.getFSString(R.string.LOADING));
                        } else {
                            num = getNumMedia(MelraRioSDK.MEDIA_TYPE.CONTACTS);
                            if (1 == num) {
                                msg = mainActivity.getFSString(R.string.HEADER_CONTACTS_ONE);
                            } else {
                                msg = mainActivity.getFSString(R.string.HEADER_CONTACTS_MANY);
                                msg = msg.replace("999", "" + num);
                            }
                            selectText.setText(msg);
                        }

                        setMediaSelectIcon(getAreAllSelected(getTabType(), false));
                        break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Total bytes per type, or selected bytes where the flag is consulted. Photos come from the
     * All Photos folder and videos sum sizeBytes. Apps sum sizeBytes, or 100 bytes each when
     * paired for phone replicate (30 apps give 3,000). Audio and files sum each item's sizeBytes.
     * An exception returns the partial sum.
     */
    public long getSizeBytesMediaType(MelraRioSDK.MEDIA_TYPE mediaType_, boolean onlyCountSelectedPhotos_) {
        long num = 0;

        try {
            switch (mediaType_) {
                case PHOTOS:
                    FolderGroup fg = thumbnails.getFolder(thumbnails.getAllPhotosFolderIdx());

                    //just size of selected pics if appropriate
                    num += fg.getSizeBytes(onlyCountSelectedPhotos_);

                    break;
                case VIDEOS:
                    if (null != videosListItems) {
                        for (int i = 0; i < videosListItems.size(); i++) {
                            if (onlyCountSelectedPhotos_) {
                                VideosListItem item = videosListItems.get(i);
                                if (item.selected) {
                                    num += item.sizeBytes;
                                }
                            } else {
                                num += videosListItems.get(i).sizeBytes;
                            }
                        }
                    }
                    break;
                case APPS:
                    if (null != appsListItems) {
                        boolean isPaired = mainActivity.getIsPairedForPhoneReplicate();
                        for (int i = 0; i < appsListItems.size(); i++) {
                            if (isPaired) {
                                // Each app counts as a flat 100 bytes while paired for phone
                                // replicate.
                                num += 100L;
                            } else {
                                num += appsListItems.get(i).sizeBytes;
                            }
                        }
                    }
                    break;
                case AUDIO:
                    if (null != fileHelper.audioListItems) {
                        for (int i = 0; i < fileHelper.audioListItems.size(); i++) {
                            num += fileHelper.audioListItems.get(i).sizeBytes;
                        }
                    }
                    break;
                case FILES:
                    if (null != fileHelper.filesListItems) {
                        for (int i = 0; i < fileHelper.filesListItems.size(); i++) {
                            num += fileHelper.filesListItems.get(i).sizeBytes;
                        }
                    }
                    break;
                case CONTACTS:
                    if (null != contactListItems) {
                        // Contacts are estimated at 4,000 bytes each: 250 contacts give 1,000,000.
                        num += (contactListItems.size() * 4000);
                    }
                    break;
                case CALL_LOGS:
                    // Call logs and SMS each add a flat 2,000 bytes.
                    num += 2000;
                    break;
                case SMS:
                    num += 2000;
                    break;
                default:
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return num;
    }

    /**
     * Continue opens the old/new device wizard; Not now closes the dialog.
     */
    private void askUserIfContinueWithoutWifi() {

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle(mainActivity.getFSString(R.string.CONTINUE_WITHOUT_WIFI_TITLE));
        alert.setMessage(mainActivity.getFSString(R.string.CONTINUE_WITHOUT_WIFI_MSG));

        alert.setPositiveButton(mainActivity.getFSString(R.string.CONTINUE), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                //next screen ...
                mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_OLD_NEW);
            }
        });

        alert.setNegativeButton(mainActivity.getFSString(R.string.NOT_NOW), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    public void selectLastXDaysPhotos(int numDays_) {

        // Delegates the date selection to the All Photos folder, then recounts.
        FolderGroup allPhotosFG = thumbnails.getFolder(thumbnails.getAllPhotosFolderIdx());
        allPhotosFG.selectLastXDays(numDays_);

        mainActivity.viewManager.updateNumSelected();
    }

    /**
     * Selects videos dated after now minus numDays_ days and clears the selection of the rest.
     */
    public void selectLastXDaysVideos(int numDays_) {

        final long MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;
        // An int times a long is a long, so large spans do not wrap: 30 days gives 2,592,000,000,
        // more than an int holds. 7 days gives 604,800,000.
        long xDaysInMillis = numDays_ * MILLIS_IN_A_DAY;
        long timeNow = System.currentTimeMillis();

        for (int i = 0; i < videosListItems.size(); ++i) {
            VideosListItem item = videosListItems.get(i);
            // Strictly newer than the cutoff; a video exactly at the cutoff stays unselected.
            if (item.date > timeNow - xDaysInMillis) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }
        mainActivity.viewManager.updateNumSelected();
    }

    /**
     * Runs on the UI thread. A loaded ad is shown unless one is already open. With no ad, the tab
     * is unlocked for this session, the contacts tab opens, and the failure is reported.
     */
    private void showRewardVideo() {

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // A null ad counts as not loaded and takes the unlock branch.
                    if (mRewardAd != null && mRewardAd.isLoaded()) {

                        //Ignore a second tap while the video is already being shown
                        if (showingRewardVideoFlag) {
                            mainActivity.utils.showToastMessage(mainActivity.getFSString(R.string.STILL_CONNECTING));
                        } else {

                            // The flag is set before show, and the leave time is saved, so
                            // showScreen can reopen the contacts tab within two minutes of the
                            // user returning.
                            showingRewardVideoFlag = true;
                            try {
                                //remember when we left the app to watch the video
                                mainActivity.appRMS.setLeftAppToWatchRewardVideoTimestamp(System.currentTimeMillis());

                                mRewardAd.show();
                            } catch (Exception e) {
                                showingRewardVideoFlag = false;
                                mainActivity.utils.showToastMessage("Problem showing ad");
                                loadRewardedVideoAd();
                            }
                        }
                    } else {
                        //Ad isn't loaded yet, so unlock the contacts tab for this session

                        unlockContactsTabForThisSession();
                        // The tab is shown straight away, since no video stands between the user
                        // and the contacts.
                        switchTabs(TAB_TYPE.CONTACTS);

                        //REPORT that no ad is available
                        mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_REWARDEDVIDEO_CONTACTSTAB, AppTracker.AD_ACTION.FAIL, 0, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showingRewardVideoFlag = false;
                }
            }
        });
    }

    /**
     * Requests an ad with the unit id from the string resources, on the UI thread. mRewardAd must
     * already exist; otherwise the exception is printed.
     */
    private void loadRewardedVideoAd() {

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mRewardAd.loadAd(mainActivity.getFSString(R.string.reward_video_ad), new AdRequest.Builder().build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On the UI thread, gets the Mobile Ads rewarded instance for the activity and registers the
     * listener. It is posted before loadRewardedVideoAd, so the instance exists when the load
     * runs.
     */
    private void createRewardedVideoAd() {

        // Use an activity context to get the rewarded video instance.
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {

                // The instance comes from the activity context.
                mRewardAd = MobileAds.getRewardedVideoAdInstance(mainActivity);

                mRewardAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_REWARDEDVIDEO_CONTACTSTAB, AppTracker.AD_ACTION.LOAD_SUCCESS, 0, false);
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                    }

                    // Starting the video counts as the impression and clears the unlock, so only a
                    // reward that follows re-opens the tab.
                    @Override
                    public void onRewardedVideoStarted() {
                        //This is the moment they actually start watching!  Report it as an impression
                        mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_REWARDEDVIDEO_CONTACTSTAB, AppTracker.AD_ACTION.IMPRESSION, 0, false);

                        //stays locked until the reward arrives
                        contactsTabUnlocked = false;
                    }

                    // Closing without a reward reports an early exit and loads the next ad at
                    // once.
                    @Override
                    public void onRewardedVideoAdClosed() {
                        showingRewardVideoFlag = false;

                        if (!contactsTabUnlocked) {
                            //Closed early without receiving the reward.
                            mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_REWARDEDVIDEO_CONTACTSTAB, AppTracker.AD_ACTION.KILLED_EARLY, 0, false);

                            //Immediately roll down a new ad so it is likely ready when the user gets back to the app
                            loadRewardedVideoAd();
                        }
                    }

                    // A reward unlocks and records the time, reports it, and switches to the
                    // contacts tab.
                    @Override
                    public void onRewarded(RewardItem rewardItem) {

                        //Unlock this tab NOW
                        unlockContactsTab();
                        mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_REWARDEDVIDEO_CONTACTSTAB, AppTracker.AD_ACTION.REWARDED, 0, false);
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                switchTabs(TAB_TYPE.CONTACTS);
                            }
                        });
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                    }

                    // A failed load reports the error code and clears the showing flag.
                    @Override
                    public void onRewardedVideoAdFailedToLoad(int i) {

                        //REPORT THAT THIS AD FAILED TO LOAD
                        mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_REWARDEDVIDEO_CONTACTSTAB, AppTracker.AD_ACTION.FAIL, i, false);

                        showingRewardVideoFlag = false;
                    }

                });
            }
        });
    }

    /**
     * Returns false, so callers treat the contacts tab as open: the constructor skips the ad setup
     * and switchTabs hides the paywall for unpaid users.
     */
    private boolean getIsContactTabLocked() {

        return false;
    }

    /**
     * Saves the unlock time in appRMS and sets the flag for this object.
     */
    public void unlockContactsTab() {
        try {
            mainActivity.appRMS.setContactTabUnlockedTimestamp(System.currentTimeMillis());
            contactsTabUnlocked = true;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the in-memory flag is set; nothing is saved.
     */
    public void unlockContactsTabForThisSession() {
        contactsTabUnlocked = true;
    }

    /**
     * Stores the mode and updates the UI; errors are printed.
     */
    public void setMode(MODE mode_) {
        try {
            currentMode = mode_;
            updateUIBasedOnMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the UI thread, sets the tab strip and starting tab from the mode.
     */
    private void updateUIBasedOnMode() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    HorizontalScrollView tabsHSV = (HorizontalScrollView) mainActivity.findViewById(R.id.top_tabs_scroll_view);

                    // DUPLICATE and USAGE hide the tab strip and show the ALL panel. TRANSFER,
                    // SEND_COMPUTER and DELETE show the strip and start on photos.
                    if (MODE.DUPLICATE == currentMode  || MODE.USAGE == currentMode) {
                        if (null != tabsHSV) {
                            tabsHSV.setVisibility(View.GONE);
                        }
                        switchTabs(TAB_TYPE.ALL);
                    } else if (MODE.TRANSFER == currentMode || MODE.SEND_COMPUTER == currentMode || MODE.DELETE == currentMode) {
                        if (null != tabsHSV) {
                            tabsHSV.setVisibility(View.VISIBLE);
                        }
                        switchTabs(TAB_TYPE.PHOTOS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Leaves resume mode, stops the SDK duplicate, forgets the pairing bundle and resets the start
     * index to 0.
     */
    public void killAPhoneDuplicateTransferAndReset() {
        try {
            mainActivity.setPhoneDuplicateResumeMode(false);
            //CANCEL ON SDK
            mainActivity.melraRioSDK.stopPhoneDuplicate();

            //FORGET
            mainActivity.pairingBundleForOngoingDup = null;
            mainActivity.startIdxForDuplicate = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop clears the wizard categories, kills the duplicate, and reruns showScreen so the start
     * page replaces the resume panel, then reports the cancel. Cancel leaves everything as it was.
     */
    private void askUserToConfirmPausedPhoneDuplicateCancel() {

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle(mainActivity.getFSString(R.string.STOP_THE_PHONE_DUPLICATE_TITLE));
        alert.setMessage(mainActivity.getFSString(R.string.ARE_YOU_SURE));

        alert.setPositiveButton(mainActivity.getFSString(R.string.STOP), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Categories are cleared before the kill, and showScreen runs after it, so the
                // redrawn screen no longer sees a paused duplicate.
                try {
                    //unselect all categories
                    mainActivity.viewManager.screenWizardCat.unselectAllCategories();

                    //Kill the transfer
                    killAPhoneDuplicateTransferAndReset();

                    //return to the top
                    showScreen();

                    //report the cancel
                    mainActivity.appTracker.reportDuplicateCanceledFromList();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(mainActivity.getFSString(R.string.CANCEL), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Yes marks pairing and resume mode, opens the result screen, loads the files to import, and
     * moves to the first import step, in that order. No asks the user to confirm stopping.
     */
    private void askUserIfResumePhoneDuplicateFileImport() {
        //Ask the user if they want to dive into importing files immediately.

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle(mainActivity.getFSString(R.string.RESUME_DUPLICATE_IMPORT));
        alert.setMessage(mainActivity.getFSString(R.string.YOU_HAVE_FILES_TO_IMPORT));

        alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Both flags are set before the screen change.
                try {
                    //Mark that this is for PHONE DUPLICATE
                    mainActivity.setIsPairedForPhoneReplicate(true);

                    //Set mode to phone duplicate (resuming old duplicate) mode
                    mainActivity.setPhoneDuplicateResumeMode(true);

                    //Go to the result screen, load the files to import, then move to the first import step
                    mainActivity.viewManager.setScreen(ViewManager.SCREEN.RESULT);
                    mainActivity.loadFilesToImportIntoTransferCompleteScreen();
                    mainActivity.viewManager.screenTransferComplete.goToFirstImportScreen();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                askUserConfirmPhoneDupImportStop();
            }
        });

        alert.show();
    }

    /**
     * Yes tells the SDK the import is finished. No returns to the resume question, so the two
     * dialogs alternate until the user answers Yes to one of them.
     */
    private void askUserConfirmPhoneDupImportStop() {
        //Confirm that the user wants to stop importing the duplicate's files.

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle(mainActivity.getFSString(R.string.STOP_IMPORT_CONFIRMATION_TITLE));
        alert.setMessage(mainActivity.getFSString(R.string.STOP_IMPORT_CONFIRMATION_MSG));

        alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {

            // Ends the import through the SDK; an exception is printed.
            public void onClick(DialogInterface dialog, int whichButton) {

                try {
                    mainActivity.melraRioSDK.onUserFinishedImportingFilesFromDuplicate();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                askUserIfResumePhoneDuplicateFileImport();
            }
        });

        alert.show();
    }

    /**
     * Starts from a new empty map, so readers see a partly filled map while this runs. For each
     * contact flagged with phone number "1", it queries the numbers and maps each one, reduced to
     * digits and dots, to the contact id.
     */
    private void createPhoneNumberToContactIDHashmap() {

        phoneNumberToContactIDMap = new HashMap<>();

        for (int i = 0; i < contactListItems.size(); ++i) {
            ContactListItem cli = contactListItems.get(i);
            String hasPhoneNumber = cli.hasPhoneNumber;
            String normalID = cli.id;
            String name = cli.name;
            // hasPhoneNumber is compared as the string "1"; contacts with any other value are
            // skipped.
            if (hasPhoneNumber.equals( "1" ) ) {
                ArrayList<String> phoneNumbers = getPhoneNumbers(normalID, name);
                for (int j = 0; j < phoneNumbers.size(); ++j) {
                    // "+1 (555) 010-2030" becomes "15550102030". When two contacts share a number,
                    // put keeps the one later in list order.
                    String numberJustDigits = phoneNumbers.get(j).replaceAll("[^\\.0123456789]","");
                    String oldVal = phoneNumberToContactIDMap.put(numberJustDigits, normalID);
                }
            }
        }
    }

    //helpers
    public ArrayList<String> getPhoneNumbers(String contactId, String name) {
        // Returns the raw number strings of one contact id, as stored.
        ArrayList<String> phoneNumbers = new ArrayList<>();
        ContentResolver cr = mainActivity.getContentResolver();
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);
        while (phones.moveToNext()) {
            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumbers.add(number);
        }
        phones.close();
        return phoneNumbers;
    }


    //_________ Data Usage Status Screen

    private void updateUIWithUsageBytesSummary() {
        // Shows the mobile and Wi-Fi totals for usageTimeFrame as readable strings; any other
        // frame shows 0 for both.
        try {

            long bytesMobile = 0L;
            long bytesWifi = 0L;
            if (UsageAppInfo.TIME_FRAME.DAILY == usageTimeFrame) {
                bytesMobile = dataUsageSummaryTodayMobileBytes;
                bytesWifi = dataUsageSummaryTodayWifiBytes;
            } else if (UsageAppInfo.TIME_FRAME.MONTHLY == usageTimeFrame) {
                bytesMobile = dataUsageSummaryMonthMobileBytes;
                bytesWifi = dataUsageSummaryMonthWifiBytes;
            }

            //mobile
            TextView usageSummaryMobileTV = (TextView) mainActivity.findViewById(R.id.usageMobileSummaryData);
            if (null != usageSummaryMobileTV) {
                usageSummaryMobileTV.setTypeface(mainActivity.appG.tfReg);
                String formattedByteString = mainActivity.utils.convertBytesToReadableString(bytesMobile);
                usageSummaryMobileTV.setText(formattedByteString);
            }

            //wifi
            TextView usageSummaryWifiTV = (TextView) mainActivity.findViewById(R.id.usageWifiSummaryData);
            if (null != usageSummaryWifiTV) {
                usageSummaryWifiTV.setTypeface(mainActivity.appG.tfReg);
                String formattedByteString = mainActivity.utils.convertBytesToReadableString(bytesWifi);
                usageSummaryWifiTV.setText(formattedByteString);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads battery level, charging state, storage and the last unplug record, then fills the
     * health panel. It shows hours and minutes until empty or full, a title carrying the battery
     * percent, drawables for battery and storage, and the storage percentage.
     */
    public void fillInDeviceHealthData() {

        try {

            //get stats data
            long storage = utilsNoC.getAvailableExternalMemorySize();
            long total = utilsNoC.getTotalExternalMemorySize();
            int batteryPercentNow = utilsNoC.getBatteryPercentageAsInt(mainActivity);

            //charging?
            boolean isCharging = utilsNoC.getIsCharging(mainActivity);

            //shared prefs
            String sharedPrefFile = "FS3RMS";
            // The last power-disconnect time and battery percent are read from this preferences
            // file, defaulting to 0 when absent.
            final SharedPreferences sharedPrefs = mainActivity.getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE);
            long timeLastDisconnect = sharedPrefs.getLong("TIME_LAST_POWER_DISCONNECT", 0L);
            int batteryPercentAtDisconnect = sharedPrefs.getInt("BATTERY_PERCENT_AT_DISCONNECT", 0);

            //battery empty time
            long millisTilBatteryEmptyOrFull = utilsNoC.computeMillisUntilEmpty(batteryPercentNow, timeLastDisconnect, batteryPercentAtDisconnect);
            // The same millisecond estimate is split into hours and minutes for the two labels.
            long hours = utilsNoC.getHoursFromMillis(millisTilBatteryEmptyOrFull);
            long minutes = utilsNoC.getMinutesFromMillis(millisTilBatteryEmptyOrFull);

            //hours of charge
            TextView batteryHealthHoursTV = (TextView)mainActivity.findViewById(R.id.batteryHealthHoursTV);
            if (null != batteryHealthHoursTV) {
                batteryHealthHoursTV.setText(hours + "");
            }

            //minutes of charge
            TextView batteryHealthMinutesTV = (TextView)mainActivity.findViewById(R.id.batteryHealthMinutesTV);
            if (null != batteryHealthMinutesTV) {
                batteryHealthMinutesTV.setText(minutes + "");
            }

            //main text
            TextView batteryHealthTitleTV = (TextView)mainActivity.findViewById(R.id.batteryHealthTitle);
            if (isCharging) {
                if (null != batteryHealthTitleTV) {
                    String str = mainActivity.getString(R.string.CHARGING);
                    str = str.replace("999", "" + batteryPercentNow);
                    batteryHealthTitleTV.setText(str);
                }
            } else {
                if (null != batteryHealthTitleTV) {
                    String str = mainActivity.getString(R.string.BATTERY);
                    str = str.replace("999", "" +batteryPercentNow);
                    batteryHealthTitleTV.setText(str);
                }
            }

            //battery
            int batteryBkgDrawable = utilsNoC.getNotifBatteryBackgroundDrawable(batteryPercentNow);
            RelativeLayout batteryBackgroundRL = (RelativeLayout)mainActivity.findViewById(R.id.batteryBkg);
            if (null != batteryBackgroundRL) {
                batteryBackgroundRL.setBackgroundResource(batteryBkgDrawable);
            }
            int batteryDrawable = utilsNoC.getNotifBatteryIcon(batteryPercentNow, isCharging);
            ImageView batteryIV = (ImageView)mainActivity.findViewById(R.id.batteryIcon );
            if (null != batteryIV ) {
                batteryIV.setBackgroundResource(batteryDrawable);
            }

            //storage
            float percent = 0f;
            // Storage shows the free share: 16 GB free of 64 GB gives 0.25, shown as "25". A total
            // of 0 shows 0.
            if (total > 0) {
                percent = (float)storage / (float)total;
            }

            int percentL = (int)(percent * 100f);
            TextView storageTV = (TextView)mainActivity.findViewById(R.id.dataStorageTV);
            if (null != storageTV) {
                storageTV.setText(percentL + "");
            }
            int storageBkgDrawable = utilsNoC.getNotifStorageIconDrawableBackground(storage);
            RelativeLayout storageBkgRL = (RelativeLayout)mainActivity.findViewById(R.id.dataStorageBkg);
            if (null != storageBkgRL) {
                storageBkgRL.setBackgroundResource(storageBkgDrawable);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Resets the frame to monthly, reports whether usage permission is granted, fills the health
     * data and wires the notification button. With permission, it shows the summary views and
     * starts four summary and four per-app queries (mobile and Wi-Fi, monthly and daily). Without
     * it, the usage views are hidden and a warning opens the usage-access settings.
     */
    public void setDataUsageScreen() {
        try {


            // Monthly matches the default button state set at the end.
            usageTimeFrame = UsageAppInfo.TIME_FRAME.MONTHLY;

            //btns
            final Button button_switchDailyUse = (Button) mainActivity.findViewById(R.id.data_usage_switch_today);
            final Button button_switchMonthlyUse = (Button) mainActivity.findViewById(R.id.data_usage_switch_monthly);

            //permission?
            boolean weHavePermission = utilsNoC.getDoWeHavePackageUsageStatsPermission(mainActivity);

            //analytics
            mainActivity.appTracker.reportGaveDataUsagePermissionDimension(weHavePermission);

            // Device Health

            fillInDeviceHealthData();

            //notif settings button
            RelativeLayout notif_button = (RelativeLayout) mainActivity.findViewById(R.id.healthSettingsButton);
            if (null != notif_button) {
                setNotifEnablerButtonBackground();
                notif_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchHealthSettingsDialog();
                    }
                });
            }

            // Data Usage

            RelativeLayout mobileSummaryRL = (RelativeLayout) mainActivity.findViewById(R.id.mobileSummaryRL);
            RelativeLayout wifiSummaryRL = (RelativeLayout) mainActivity.findViewById(R.id.wifiSummaryRL);



            TextView usageSummaryMobileLabelTV = (TextView) mainActivity.findViewById(R.id.usageMobileSummaryLabel);
            TextView usageSummaryMobileTV = (TextView) mainActivity.findViewById(R.id.usageMobileSummaryData);
            TextView usageSummaryWifiLabelTV = (TextView) mainActivity.findViewById(R.id.usageWifiSummaryLabel);
            TextView usageSummaryWifiTV = (TextView) mainActivity.findViewById(R.id.usageWifiSummaryData);

            //permission
            LinearLayout permissionLL = (LinearLayout)mainActivity.findViewById(R.id.usagePermissionWarningLL);

            //if permission, fill in
            if (weHavePermission) {

                //show fields
                if (null != mobileSummaryRL) {
                    mobileSummaryRL.setVisibility(View.VISIBLE);
                }
                if (null != wifiSummaryRL) {
                    wifiSummaryRL.setVisibility(View.VISIBLE);
                }
                if (null != button_switchDailyUse) {
                    button_switchDailyUse.setVisibility(View.VISIBLE);
                }
                if (null != button_switchMonthlyUse) {
                    button_switchMonthlyUse.setVisibility(View.VISIBLE);
                }
                if (null != usageSummaryMobileLabelTV) {
                    usageSummaryMobileLabelTV.setTypeface(mainActivity.appG.tfReg);
                }
                if (null != usageSummaryMobileTV) {
                    usageSummaryMobileTV.setTypeface(mainActivity.appG.tfReg);
                }
                if (null != usageSummaryWifiLabelTV) {
                    usageSummaryWifiLabelTV.setTypeface(mainActivity.appG.tfReg);
                }
                if (null != usageSummaryWifiTV) {
                    usageSummaryWifiTV.setTypeface(mainActivity.appG.tfReg);
                }


            } else {

                //hide
                if (null != mobileSummaryRL) {
                    mobileSummaryRL.setVisibility(View.GONE);
                }
                if (null != wifiSummaryRL) {
                    wifiSummaryRL.setVisibility(View.GONE);
                }
                if (null != button_switchDailyUse) {
                    button_switchDailyUse.setVisibility(View.INVISIBLE);
                }
                if (null != button_switchMonthlyUse) {
                    button_switchMonthlyUse.setVisibility(View.INVISIBLE);
                }
                TextView loadingTV =(TextView)mainActivity.findViewById(R.id.usageLoading);
                if (null != loadingTV) {
                    loadingTV.setVisibility(View.GONE);
                }

            }


            //lay out the screen
            if (weHavePermission) {


                //hide the permission warning
                if (null != permissionLL) {
                    // With permission the warning hides, and a fresh usageAppInfoList receives the
                    // per-app queries. Each query runs on its own worker and merges into the list
                    // instance that existed when it started.
                    permissionLL.setVisibility(View.GONE);
                }

                //create new app list
                usageAppInfoList = new ArrayList<UsageAppInfo>();

                //get summary data
                //MOBILE MONTHLY
                getNetworkStatsSummary(true, UsageAppInfo.TIME_FRAME.MONTHLY);
                //WIFI MONTHLY
                getNetworkStatsSummary(false, UsageAppInfo.TIME_FRAME.MONTHLY);
                //populate app data
                logAllDataStatsByUID(usageAppInfoList, false, UsageAppInfo.TIME_FRAME.MONTHLY);
                // Mobile and Wi-Fi entries for the same package merge into one row by package
                // name.
                logAllDataStatsByUID(usageAppInfoList, true, UsageAppInfo.TIME_FRAME.MONTHLY);


                //MOBILE DAILY
                getNetworkStatsSummary(true, UsageAppInfo.TIME_FRAME.DAILY);
                //WIFI DAILY
                getNetworkStatsSummary(false, UsageAppInfo.TIME_FRAME.DAILY);
                //populate app data
                logAllDataStatsByUID(usageAppInfoList, false, UsageAppInfo.TIME_FRAME.DAILY);
                logAllDataStatsByUID(usageAppInfoList, true, UsageAppInfo.TIME_FRAME.DAILY);



            } else {


                //show permission warning
                if (null != permissionLL) {

                    //make visible
                    permissionLL.setVisibility(View.VISIBLE);

                    //listen for clicks, launch intent to open permission
                    permissionLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                flagUserClickedDataUsagePermissionButton = true;
                                mainActivity.appTracker.reportClickToGiveDataUsagePermission();
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                mainActivity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }


            }


            //if permission, make the buttons work
            if (weHavePermission) {

                //---wire buttons
                if (null != button_switchDailyUse) {

                    button_switchDailyUse.setTypeface(mainActivity.appG.tfBold);
                    button_switchDailyUse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                //make sure the Settings hasn't revoked our permission while we were using it - should never happen but just in case
                                if ( utilsNoC.getDoWeHavePackageUsageStatsPermission(mainActivity)) {

                                    //set global flag
                                    usageTimeFrame = UsageAppInfo.TIME_FRAME.DAILY;
                                    //sort and set apps
                                    sortAppUsageList(usageAppInfoList, UsageAppInfo.TIME_FRAME.DAILY);
                                    // Switching sorts by that frame's mobile bytes, rebuilds the
                                    // app list, swaps the button styles and updates the summary.
                                    // It is skipped if permission has since been revoked.
                                    setUsageStatsPerApp(usageAppInfoList);
                                    setUsageButtonTextAndBackground(button_switchDailyUse, R.color.white, R.drawable.button_usage_daily_on);
                                    setUsageButtonTextAndBackground(button_switchMonthlyUse, R.color.gray5, R.drawable.button_usage_monthly_off);

                                    updateUIWithUsageBytesSummary();
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                if (null != button_switchMonthlyUse) {

                    button_switchMonthlyUse.setTypeface(mainActivity.appG.tfBold);
                    button_switchMonthlyUse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                //make sure the Settings hasn't revoked our permission while we were using it - should never happen but just in case
                                if ( utilsNoC.getDoWeHavePackageUsageStatsPermission(mainActivity)) {

                                    //set global flag
                                    usageTimeFrame = UsageAppInfo.TIME_FRAME.MONTHLY;
                                    //sort and set apps
                                    sortAppUsageList(usageAppInfoList, UsageAppInfo.TIME_FRAME.MONTHLY);
                                    setUsageStatsPerApp(usageAppInfoList);
                                    //set buttons
                                    setUsageButtonTextAndBackground(button_switchDailyUse, R.color.gray5, R.drawable.button_usage_daily_off);
                                    setUsageButtonTextAndBackground(button_switchMonthlyUse, R.color.white, R.drawable.button_usage_monthly_on);

                                    updateUIWithUsageBytesSummary();
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                //set default state
                setUsageButtonTextAndBackground(button_switchDailyUse, R.color.gray5, R.drawable.button_usage_daily_off);
                // Monthly starts highlighted, matching usageTimeFrame.
                setUsageButtonTextAndBackground(button_switchMonthlyUse, R.color.white, R.drawable.button_usage_monthly_on);


            }


            //hide enter button
            hideEnterCodeButton();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null button is ignored; a missing resource is printed.
     */
    private void setUsageButtonTextAndBackground(Button btn_, int textColorResourceID_, int backgroundResourceID_) {

        if (null != btn_) {
            try {
                btn_.setBackground(mainActivity.getResources().getDrawable(backgroundResourceID_));
                btn_.setTextColor(mainActivity.getResources().getColor(textColorResourceID_));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On the UI thread, notifies the usage adapter if one exists and redraws the list.
     */
    private void refreshDataUsageAppsListView() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    //adapter
                    if (null != usageAppsListAdapter) {
                        usageAppsListAdapter.notifyDataSetChanged();
                    }
                    ListView appsLV = (ListView) mainActivity.findViewById(R.id.usageAppsList);
                    if (null != appsLV) {
                        appsLV.invalidateViews();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * On the UI thread, hides the loading text, creates a new adapter over list_ and binds it. A
     * null list does nothing.
     */
    private void setUsageStatsPerApp(final ArrayList<UsageAppInfo> list_) {

        if (null != list_) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        //hide loading text
                        TextView loadingTV =(TextView)mainActivity.findViewById(R.id.usageLoading);
                        if (null != loadingTV) {
                            loadingTV.setVisibility(View.GONE);
                        }

                        //list, adapter
                        if (null != list_) {
                            ListView appsLV = (ListView) mainActivity.findViewById(R.id.usageAppsList);
                            usageAppsListAdapter = new UsageAppsListAdapter(mainActivity, list_);
                            if (null != appsLV) {
                                appsLV.setAdapter(usageAppsListAdapter);
                            }
                            usageAppsListAdapter.notifyDataSetChanged();
                            if (null != appsLV) {
                                appsLV.invalidateViews();
                                appsLV.invalidate();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * On an AsyncTask worker, asks NetworkStatsManager for one network's summary buckets from the
     * start of the frame until now; below API 23 nothing happens. It sums sent and received bytes
     * over all buckets, stores the sum in one of four fields, and updates the summary on the UI
     * thread. Example: buckets (tx 1 MB, rx 4 MB) and (tx 0, rx 2 MB) sum to 7 MB.
     */
    private void getNetworkStatsSummary(final boolean isMobile_, final UsageAppInfo.TIME_FRAME timeFrame_) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    //get subscriber ID
                    int connectivityType = ConnectivityManager.TYPE_WIFI;
                    if (isMobile_) {
                        connectivityType = ConnectivityManager.TYPE_MOBILE;
                    }
                    String subscriberID = getSubscriberId(mainActivity, connectivityType);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        long timeNow = System.currentTimeMillis();
                        NetworkStatsManager service = mainActivity.getSystemService(NetworkStatsManager.class);
                        // The start time comes from the utilities for the frame. Mobile queries
                        // pass the subscriber id from getSubscriberId.
                        NetworkStats stats = service.querySummary(connectivityType, subscriberID, mainActivity.utils.getStartOfDayTimeStampMillis(timeFrame_), timeNow);
                        NetworkStats.Bucket bucketOut = new NetworkStats.Bucket();
                        long bytesTransferred = 0L;
                        // Every bucket counts, sent plus received.
                        while (stats.hasNextBucket()) {
                            stats.getNextBucket(bucketOut);
                            if (null != bucketOut) {
                                bytesTransferred += bucketOut.getTxBytes();
                                bytesTransferred += bucketOut.getRxBytes();
                            }
                        }

                        if (isMobile_) {
                            if (UsageAppInfo.TIME_FRAME.DAILY == timeFrame_) {
                                dataUsageSummaryTodayMobileBytes = bytesTransferred;
                            } else if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
                                dataUsageSummaryMonthMobileBytes = bytesTransferred;

                                //report open app page
                                if (flagReportDeviceHealthLaunchFromStartupPage) {
                                    flagReportDeviceHealthLaunchFromStartupPage = false;
                                    // Megabytes by integer division: 5,242,880 bytes gives 5, and
                                    // 1,048,575 gives 0.
                                    mainActivity.appTracker.reportOpenDataUsagePage(true, (dataUsageSummaryMonthMobileBytes / 1024L / 1024L));
                                }

                            }

                        } else {
                            if (UsageAppInfo.TIME_FRAME.DAILY == timeFrame_) {
                                dataUsageSummaryTodayWifiBytes = bytesTransferred;
                            } else if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
                                dataUsageSummaryMonthWifiBytes = bytesTransferred;
                            }
                        }

                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateUIWithUsageBytesSummary();
                            }
                        });


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //-------------------------------------------------------------------------------------------------





    /**
     * Log all used downloaded/uploaded data statistics by UID
     */
    private void logAllDataStatsByUID(final ArrayList<UsageAppInfo> list_, final boolean isMobile_, final UsageAppInfo.TIME_FRAME timeFrame_) {
        // Reads the buckets off the main thread; list_, the list of the build that started it, is
        // filled and sorted on the UI thread, where its adapter reads it and the daily and monthly
        // buttons sort it. An exception is only printed, and nothing of this query is added.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // One worker per network and frame. Each bucket becomes its own UsageAppInfo,
                    // and buckets are merged by package only on the UI thread.
                    int networkType = isMobile_ ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
                    String subscriberId = getSubscriberId(mainActivity, networkType);

                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        //start of day/month
                        NetworkStatsManager networkStatsManager = mainActivity.getSystemService(NetworkStatsManager.class);
                        Log.d("ScreenFilePicker", "-------------");

                        final PackageManager pm = mainActivity.getPackageManager();
                        //get apps details for the time frame
                        long timeNow = System.currentTimeMillis();
                        // queryDetails returns per-UID buckets for the frame, unlike the single
                        // summary used by getNetworkStatsSummary.
                        NetworkStats networkStats = networkStatsManager.queryDetails(networkType, subscriberId, mainActivity.utils.getStartOfDayTimeStampMillis(timeFrame_), timeNow);
                        NetworkStats.Bucket bucketOut = new NetworkStats.Bucket();
                        final ArrayList<UsageAppInfo> bucketItems = new ArrayList<UsageAppInfo>();
                        // Only one of the four byte fields of each new entry is set, chosen by
                        // frame and network; the rest stay at their defaults.
                        while (networkStats.hasNextBucket()) {
                            UsageAppInfo usageAppInfo = new UsageAppInfo();
                            long rx = 0, tx = 0;
                            networkStats.getNextBucket(bucketOut);
                            if (bucketOut != null) {
                                tx += bucketOut.getTxBytes();
                                rx += bucketOut.getRxBytes();

                                //find app with package name of current UID
                                String packageName = pm.getNameForUid(bucketOut.getUid());
                                String appName = mainActivity.utils.getAppNameFromPackageName(packageName);
                                if(appName == null) {
                                    usageAppInfo.appName = "system";
                                }
                                else {
                                    usageAppInfo.appName = appName;
                                }

                                if (packageName == null) {
                                    usageAppInfo.packageName = "system";
                                } else {
                                    usageAppInfo.packageName = packageName;
                                }


                                // Example: a daily Wi-Fi bucket of tx 200 KB and rx 800 KB sets
                                // bytesWifiDay to 1,000 KB and leaves the other three fields
                                // alone.
                                if (UsageAppInfo.TIME_FRAME.DAILY == timeFrame_) {
                                    if (isMobile_)
                                        usageAppInfo.bytesMobileDay = tx + rx;
                                    else
                                        usageAppInfo.bytesWifiDay = tx + rx;
                                } else if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
                                    if (isMobile_)
                                        usageAppInfo.bytesMobileMonth = tx + rx;
                                    else
                                        usageAppInfo.bytesWifiMonth = tx + rx;
                                }

                                bucketItems.add(usageAppInfo);
                            }
                        }

                        // The stats object is closed before the merge is posted.
                        networkStats.close();

                        // The merge and sort run on the UI thread, where the adapter reads the
                        // list. The sort uses the frame the user is viewing now, not the frame of
                        // this query.
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                for (UsageAppInfo usageAppInfo : bucketItems) {
                                    updateAppUsageListWithNewItem(list_, usageAppInfo);
                                }

                                sortAppUsageList(list_, usageTimeFrame);

                                setUsageStatsPerApp(list_);
                            }
                        });


                        Log.d("ScreenFilePicker", "-------------");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * sort app data usage list
     */
    private void sortAppUsageList(ArrayList<UsageAppInfo> list_
            , final UsageAppInfo.TIME_FRAME timeFrame_) {

        // Sorts in place, descending by the frame's mobile bytes; Wi-Fi bytes do not affect the
        // order. Example: 3 MB, 10 MB and 0 become 10, 3, 0. Collections.sort is stable, so ties
        // keep their order.
        if (list_ != null) {
            try {
                //sort UsageAppInfo descending by mobile bytes
                Collections.sort(list_, new Comparator<UsageAppInfo>() {
                    public int compare(final UsageAppInfo object1, final UsageAppInfo object2) {
                        long long1 = 0, long2 = 0;
                        if (UsageAppInfo.TIME_FRAME.DAILY == timeFrame_) {
                            long1 = object1.bytesMobileDay;
                            long2 = object2.bytesMobileDay;
                        } else if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
                            long1 = object1.bytesMobileMonth;
                            long2 = object2.bytesMobileMonth;
                        }

                        // A reversed comparison, so larger values come first without subtraction
                        // that could overflow a long.
                        if (long2 > long1)
                            return 1;
                        else if (long2 < long1)
                            return -1;
                        else
                            return 0;

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * merge new item to the apps list
     * also sum up usage data stats
     */
    private void updateAppUsageListWithNewItem(ArrayList<UsageAppInfo> list_, UsageAppInfo newItem_) {
        // Adds newItem_ into the first entry with the same package name by summing all four byte
        // fields; otherwise it appends newItem_. Example: monthly mobile 10 MB, then daily mobile
        // 2 MB for one package, gives one entry with both fields set.
        try {
            boolean existsFlag = false;

            //find if exist new App in list
            for (UsageAppInfo usageAppInfo : list_) {
                // Entries are matched by package name alone; the app name is taken from whichever
                // entry arrived first.
                if (usageAppInfo.packageName.equals(newItem_.packageName)) {
                    existsFlag = true;

                    //exist - sum up
                    usageAppInfo.bytesWifiDay += newItem_.bytesWifiDay;
                    usageAppInfo.bytesWifiMonth += newItem_.bytesWifiMonth;
                    usageAppInfo.bytesMobileDay += newItem_.bytesMobileDay;
                    usageAppInfo.bytesMobileMonth += newItem_.bytesMobileMonth;
                    break;
                }
            }

            //not exist - add
            if (!existsFlag) {
                list_.add(newItem_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * get subscriber Id for network usage
     */
    private String getSubscriberId(Context context, int networkType) {
        // Mobile uses the TelephonyManager subscriber id. An exception is printed and falls
        // through to the fallback below.
        try {
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String subscriberId = tm.getSubscriberId();
                return subscriberId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Types other than mobile get this empty-string fallback.
        return "";
    }


    /**
     * The flag is consumed by the next monthly mobile summary to finish.
     */
    public void reportDeviceHealthLaunchFromStartupPageWhenAvailable(){
        flagReportDeviceHealthLaunchFromStartupPage = true;
    }


    /**
     * Title and question follow the stored flag. OK flips it: turning off cancels the usage
     * notification, turning on starts DataHealthService. It then restyles the button and reports
     * the choice; Cancel changes nothing.
     */
    private void launchHealthSettingsDialog(){
            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
            String titleStr = "";
            String msg = "";
            if(mainActivity.appRMS.getIsDeviceHealthNotificationEnabled()) {
                titleStr = mainActivity.getFSString(R.string.HEALTH_SETTINGS_TITLE_ON);
                msg = mainActivity.getFSString(R.string.HEALTH_SETTINGS_TURN_OFF_QUESTION);
            }
            else {
                titleStr = mainActivity.getFSString(R.string.HEALTH_SETTINGS_TITLE_OFF);
                msg = mainActivity.getFSString(R.string.HEALTH_SETTINGS_TURN_ON_QUESTION);
            }

            alert.setTitle(titleStr);
            alert.setMessage(msg);
            alert.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // The new value is the opposite of the one stored when OK is pressed.
                    boolean flag = !mainActivity.appRMS.getIsDeviceHealthNotificationEnabled();
                    mainActivity.appRMS.setDeviceHealthNotificationEnabledFlag(flag);
                    if(flag == false) {
                        NotificationManager mNotificationManager =
                                (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(DataUsageReceiver.DATA_USAGE_CODE);

                    }
                    else {
                        // schedules the reminder, which a start with the notification off did not
                        mainActivity.startService(new Intent(mainActivity, DataHealthService.class));
                    }


                    setNotifEnablerButtonBackground();
                    mainActivity.appTracker.reportNotifPermissionButton(flag);
                }
            });

            alert.setNegativeButton(mainActivity.getFSString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();

    }

    /**
     * Set notification toggle background
     */
    private void setNotifEnablerButtonBackground() {
        // The background and label follow the stored notification flag; nothing changes unless
        // both views exist.
        try {
            RelativeLayout notif_button = (RelativeLayout) mainActivity.findViewById(R.id.healthSettingsButton);
            TextView notifTV = (TextView) mainActivity.findViewById(R.id.healthSettingsButtonText);
            if (notif_button != null && notifTV != null) {
                if (mainActivity.appRMS.getIsDeviceHealthNotificationEnabled()) {
                    notif_button.setBackgroundResource(R.drawable.notif_round_bkg_on);
                    notifTV.setText(mainActivity.getFSString(R.string.HEALTH_SETTINGS_TITLE_ON));
                } else {
                    notif_button.setBackgroundResource(R.drawable.notif_round_bkg_red);
                    notifTV.setText(mainActivity.getFSString(R.string.HEALTH_SETTINGS_TITLE_OFF));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    } // showScreen

} // ScreenFilePicker
