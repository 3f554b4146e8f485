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

/**
 * Main screen for picking items to send
 */
public class ScreenFilePicker {

    private MainActivity mainActivity;
    private UtilsNoC utilsNoC;
    Thumbnails thumbnails;
    FolderListAdapter folderListAdapter;
    DateViewAdapter dateViewAdapter;
    private ArrayList<AppsListItem> appsListItems = null;
    AppsListAdapter appsListAdapter;
    AppsListAdAdapter appsListAdAdapter;
    ArrayList<UsageAppInfo> usageAppInfoList;
    private UsageAppsListAdapter usageAppsListAdapter;
    private ArrayList<VideosListItem> videosListItems = null;
    VideosListAdapter videosListAdapter;
    VideosListAdAdapter videosListAdAdapter;
    FileHelper fileHelper;
    FilesListAdapter filesListAdapter;
    AudioListAdapter audioListAdapter;
    private ArrayList<ContactListItem> contactListItems = null;
    ContactsListAdapter contactsListAdapter;
    ContactsListAdAdapter contactsListAdAdapter;

    boolean backgroundAdaptersLoaded = false;
    private Dialog videoDialog;

    RewardedVideoAd mRewardAd;
    RelativeLayout contactsPayWall;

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

    private TAB_TYPE currentTabType = TAB_TYPE.PHOTOS;

    private boolean isAtFolderLevel = true;
    private int iFolderIndex = 0;
    private int uiMediaState = 0;
    private int touchDownPosition = -1;
    private int touchDownFolder;
    private int mostRecentSubFolderWeWereIn = -1;
    private long timeBackPressed = 0L;

    public enum TAB_TYPE {ALL, PHOTOS, VIDEOS, APPS, AUDIO, FILES, CONTACTS}

    ;

    private Handler updateDeleteProgressBarHandler;
    public int currentHelpPageIdx = 0;
    public boolean showingOnboarding = false;
    private boolean userClosedAd = false;
    private boolean startedAdLoading = false;
    private boolean impressionLogged = false;
    private boolean gotoTopAfterDelete = false;
    private ProgressDialog deleteProgressDialog = null;
    private ArrayList<String> appsToInstallPathNameList = null;

    private static final String TAG = "ScreenFilePicker";
    private boolean[] tabSelectedState = new boolean[]{false, false, false, false, false, false,};

    class SortAppsListItems implements Comparator {
        public int compare(Object o1, Object o2) {
            AppsListItem dd1 = (AppsListItem) o1;
            AppsListItem dd2 = (AppsListItem) o2;
            // Names are compared case-insensitively in ascending order. Mixed-case names that
            // compare equal keep no defined order relative to each other.
            return dd1.appName.compareToIgnoreCase(dd2.appName);   //low to high
        }
    }

    private boolean loadingContacts = false;
    public boolean userHidVideoTabAd = false;
    public boolean videoTabAdLoaded = false;

    public boolean userHidContactTabAd = false;
    public boolean contactTabAdLoaded = false;

    private boolean contactsTabUnlocked = false;
    private boolean showingRewardVideoFlag = false;

    /**
     * 14 * 24 * 60 * 60 * 1000 = 1209600000 ms.
     */
    private static final long CONTACT_LOCK_PERIOD_MILLIS = 14L //days
            * 24 // --> hours,
            * 60 // --> minutes,
            * 60 // --> seconds,
            * 1000; // --> milliseconds
    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes.
     */
    private static final long PERIOD_TO_SHOW_CONTACT_TAB_AFTER_VIDEO = 2 * 60 * 1000L;

    // The screen starts in TRANSFER mode; the UI behaves differently per mode.
    public enum MODE {DUPLICATE, TRANSFER, USAGE, SEND_COMPUTER, DELETE}

    public MODE currentMode = MODE.TRANSFER;

    public HashMap<String, String> phoneNumberToContactIDMap = new HashMap<String, String>();

    private int numCallLogEntries = 0;
    private int numSMSEntries = 0;

    private boolean isPhoneDuplicateTransferPaused = false;

    // Holds the current default usage time frame used in the Usage mode.
    public UsageAppInfo.TIME_FRAME usageTimeFrame = UsageAppInfo.TIME_FRAME.DAILY;

    private long dataUsageSummaryMonthMobileBytes = 0L;
    private long dataUsageSummaryMonthWifiBytes = 0L;
    private long dataUsageSummaryTodayMobileBytes = 0L;
    private long dataUsageSummaryTodayWifiBytes = 0L;

    private boolean flagReportDeviceHealthLaunchFromStartupPage = false;

    public boolean flagUserClickedDataUsagePermissionButton = false;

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

        folderListAdapter = new FolderListAdapter(mainActivity_, thumbnails.folderList);
        dateViewAdapter = new DateViewAdapter(mainActivity, mainActivity, mainActivity.appG, mainActivity.gridColumnsSublevel);

        appsListItems = new ArrayList<AppsListItem>();
        appsListAdapter = new AppsListAdapter(mainActivity, appsListItems);
        appsListAdAdapter = new AppsListAdAdapter(mainActivity_, appsListAdapter);

        videosListItems = new ArrayList<VideosListItem>();
        videosListAdapter = new VideosListAdapter(mainActivity, videosListItems);
        videosListAdAdapter = new VideosListAdAdapter(mainActivity, videosListAdapter);

        fileHelper = new FileHelper(mainActivity);
        fileHelper.filesListItems = new ArrayList<>();
        filesListAdapter = new FilesListAdapter(mainActivity, fileHelper.filesListItems);


        fileHelper.audioListItems = new ArrayList<>();
        audioListAdapter = new AudioListAdapter(mainActivity, fileHelper.audioListItems);

        contactListItems = new ArrayList<ContactListItem>();
        contactsListAdapter = new ContactsListAdapter(mainActivity, contactListItems);
        contactsListAdAdapter = new ContactsListAdAdapter(mainActivity_, contactsListAdapter);

        // The four refreshes run one after another on this thread, in the order apps, videos,
        // files and audio, then contacts.
        final Thread loadIt = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "======== Loading rest of adapters ================");
                long timeStart = System.currentTimeMillis();
                // true makes the apps refresh delete stored APK files whose package is already
                // installed.
                refreshAppsAdapter(true);   // delete apps from phone that are already installed
                long since_start = System.currentTimeMillis();
                refreshVideoAdapter();
                since_start = System.currentTimeMillis();
                refreshFileAndAudioAdapter();
                since_start = System.currentTimeMillis();
                refreshContactsAdapter();

                // This flag is set only after all four refreshes have returned. A refresh that
                // throws ends the thread before the flag is set.
                backgroundAdaptersLoaded = true;
                long time_done = System.currentTimeMillis() - timeStart;
                Log.d(TAG, "========== DONE LOADING...took " + time_done);

            } // run
        }); // runnable

        loadIt.start();  // load rest of adapters in a separate thread

        // The reward ad is created and loaded only while the contacts tab is locked. Any exception
        // is printed and otherwise ignored.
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


        // This takes the stored path list once at construction. getAppsListToBeInstalled reloads
        // it on every call.
        appsToInstallPathNameList = mainActivity_.appRMS.getAppsToInstall();


    } // ScreenFilePicker

    public void getCountOfCallLogAndSMSEntries() {
        // The counts are written from a separate thread, so readers may see the old values (0 at
        // first) until it finishes. A failure leaves the previous counts in place.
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
                // MediaStore DATE_ADDED is in seconds, so it is scaled to milliseconds. For
                // example, 1500000000 becomes 1500000000000.
                item.date = actualimagecursor.getLong(dateColumnIndex2) * 1000L;

                item.media_store_position = i;

                // If the media store has no date, use the file system modified date.
                if (item.date <= 0L) {
                    item.date = mainActivity.utils.getDateModifiedFromFile(item.path);
                }

                // sizeBytes is set only for a non-null, non-empty path. Otherwise it keeps its
                // default value.
                if (item.path != null && item.path.length() > 0) {
                    File ff = new File(item.path);
                    if (ff != null) {
                        item.sizeBytes = ff.length();
                    } // if
                } // if
                videoItems.add(item);

            } // for

            actualimagecursor.close();


        } // actualImageCursor !=null

        // Reverse so the newest videos come first
        ArrayList<VideosListItem> newestFirstVideoItems = new ArrayList<VideosListItem>(videoItems);
        // The query sorts ascending by DATE_ADDED, so reversing puts the newest video first.
        // media_store_position still holds each item's index in the original ascending cursor
        // order.
        Collections.reverse(newestFirstVideoItems);

        return newestFirstVideoItems;
    } // getVideosOnDevice

    /**
     * Gets apps to be installed from the stored path list, creating a list item for each path.
     *
     * @param includeAPPFiles_ - include every stored path, not only "*.apk" paths
     */
    private ArrayList<AppsListItem> getAppsListToBeInstalled(boolean includeAPPFiles_) {
        ArrayList<AppsListItem> appsListToBeInstalled = new ArrayList<AppsListItem>();

        // This overwrites the field with a fresh copy, so the later removal in getInstalledApps2
        // works on the same list that is then saved.
        appsToInstallPathNameList = mainActivity.appRMS.getAppsToInstall();
        if (appsToInstallPathNameList != null) {
            for (int i = 0; i < appsToInstallPathNameList.size(); i++) {
                AppsListItem item = null;
                String pathName = appsToInstallPathNameList.get(i);

                // With the flag set, every stored path, including null, is handed to
                // makeAppsListItemFromPath. Otherwise only paths ending in ".apk" after trimming
                // are used, and that match is case-sensitive.
                if (includeAPPFiles_) {
                    item = mainActivity.utils.makeAppsListItemFromPath(pathName, true);
                } else if (pathName != null && pathName.trim().endsWith(".apk")) {
                    item = mainActivity.utils.makeAppsListItemFromPath(pathName, true);
                }
                // A path for which no item can be made is skipped.
                if (item != null) {
                    appsListToBeInstalled.add(item);
                }
            } // for
        }  // apps to install paths != null

        return appsListToBeInstalled;
    } // getAppsListToBeInstalled

    /**
     * This returns the not-yet-installed items first, in stored order, then the installed
     * non-system apps sorted by name.
     */
    private ArrayList<AppsListItem> getInstalledApps2(boolean deleteAlreadyInstalledAPKS_, boolean includeAPPFiles_) {

        ArrayList<AppsListItem> appsListToBeInstalled = new ArrayList<AppsListItem>();
        ArrayList<AppsListItem> appsListAlreadyInstalledIncludingSystemApps = new ArrayList<AppsListItem>();
        ArrayList<AppsListItem> appsListAlreadyInstalledNOTIncludingSystemApps = new ArrayList<AppsListItem>();

        appsListToBeInstalled = getAppsListToBeInstalled(includeAPPFiles_);

        // The installed check uses the list that includes system apps. The returned list shows
        // only non-system apps.
        appsListAlreadyInstalledIncludingSystemApps = mainActivity.utils.getAllInstalledAppsOnDevice(true);
        appsListAlreadyInstalledNOTIncludingSystemApps = mainActivity.utils.getAllInstalledAppsOnDevice(false);

        // Sorting happens before concatenation, so only the installed part is alphabetical.
        Collections.sort(appsListAlreadyInstalledNOTIncludingSystemApps, new SortAppsListItems());

        ArrayList<String> pathsToDelete = new ArrayList<String>();

        // Drop APKs whose package is already installed and remember their paths.
        int ii = 0;
        // Removal goes through the iterator so that the list can shrink while it is being walked.
        ListIterator<AppsListItem> iter = appsListToBeInstalled.listIterator();
        while (iter.hasNext()) {
            final AppsListItem appItem = iter.next();
            if (mainActivity.utils.isAlreadyInstalled(appItem.packageName, appsListAlreadyInstalledIncludingSystemApps)) {
                pathsToDelete.add(appItem.appPath);
                iter.remove();
            }  // if
            ii++;
        } // while


        // Without the delete flag, installed packages are still dropped from the result, but their
        // files and the stored list stay untouched.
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
            // The shortened list is saved only when deletion was requested.
            mainActivity.appRMS.setAppsToInstall(appsToInstallPathNameList);
        } // if delete apk counterpart of installed apps.

        ArrayList<AppsListItem> appsList = new ArrayList<AppsListItem>();
        appsList.addAll(appsListToBeInstalled);
        appsList.addAll(appsListAlreadyInstalledNOTIncludingSystemApps);

        return appsList;
    } // getInstalledApps2

    /*
           Center the tabs on as a user brings up the tabs
    */
    private void centerTabs(LinearLayout tabLayout_) {
        try {
            // This puts the tab's centre at the screen's centre. For example, with left 600,
            // screen width 1080 and tab width 200, the scroll position is 600 - 540 + 100 = 160.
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
            // For example, a tab width of 200 gives a scroll position of 190. The tab's own left
            // position is not used.
            final int scrollX = (int) (tabLayout_.getWidth() * 0.95f);
            final HorizontalScrollView hs = ((HorizontalScrollView) mainActivity.findViewById(R.id.top_tabs_scroll_view));
            hs.smoothScrollTo(scrollX, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } // try
    } // centerVideoTab

    public void showScreen() {
        Log.d(TAG, "@@@@@@@@@@@ showScreen: file picker");

        // The layout must be set before any findViewById below, or the lookups find nothing.
        mainActivity.setContentView(R.layout.screen_grid_views);

        // setMode runs after the new layout is in place, so mode-dependent views exist.
        setMode(currentMode);

        mainActivity.pairingBundleForOngoingDup = null;

        // A paused phone duplicate chooses the resume page further down.
        isPhoneDuplicateTransferPaused = mainActivity.melraRioSDK.getIsThereAPausedPhoneDuplicateToResume();

        /***
         *  Show banner on main activities
         */
        Toolbar myToolbar = (Toolbar) mainActivity.findViewById(R.id.my_toolbar);
        mainActivity.setSupportActionBar(myToolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = mainActivity.getSupportActionBar();
        // The toolbar must be set as the support action bar first, or getSupportActionBar has
        // nothing to return.
        ab.setDisplayShowTitleEnabled(false);
        myToolbar.setContentInsetsAbsolute(0, 0);

        // Grid views and adapter views are set up before the tab listeners and tab switch that use
        // them.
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

        // This refreshes the selection count shown for all tabs before a tab is chosen.
        onNumSelectedChanged(getNumSelectedAllTabs());

        // Switch to the contacts tab if the user recently left the app to watch a reward video

        if (mainActivity.appRMS.getLeftAppToWatchRewardVideoTimestamp() + PERIOD_TO_SHOW_CONTACT_TAB_AFTER_VIDEO > System.currentTimeMillis()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The switch goes through the screenFilePicker instance held by
                        // viewManager, not necessarily this one.
                        mainActivity.viewManager.screenFilePicker.switchTabs(TAB_TYPE.CONTACTS);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } // try
                }
            });
        } else {
            // Without a recent reward video, the screen reopens on whatever tab getTabType()
            // reports.
            switchTabs(getTabType());
        }


        // When connected, the connecting overlay is hidden. Otherwise it is raised above the other
        // views.
        RelativeLayout connectingLayout = (RelativeLayout) mainActivity.findViewById(R.id.connecting_layout);
        if (mainActivity.connected) {
            connectingLayout.setVisibility(View.GONE);
        } else {
            connectingLayout.bringToFront();
        }

        // Setup select all button
        RelativeLayout selectAllRL = (RelativeLayout) mainActivity.findViewById(R.id.select_area);
        selectAllRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // This acts as a toggle: if everything in the current tab is selected, all are
                    // cleared; otherwise all are selected.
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

        // A paused duplicate takes priority over the import check. Both other branches show the
        // start page.
        if (isPhoneDuplicateTransferPaused) {
            layoutPhoneDuplicateResumePage();
            // The pairing bundle query runs off the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mainActivity.melraRioSDK.queryForOngoingPairingBundle();
                }
            });
        } else if (mainActivity.appRMS.getPhoneDupCheckForImports()) {
            // See if there is any imports to do.........

            layoutPhoneDuplicateStartPage();

            // The resume prompt is offered only when the import check is enabled and a paused
            // duplicate left files to import.
            if (mainActivity.melraRioSDK.getAreThereFilesToImportFromAPausedDuplicate()) {
                askUserIfResumePhoneDuplicateFileImport();
            }
        } else {
            layoutPhoneDuplicateStartPage();
        }

        // Refresh the ads in the list adapters
        if (appsListAdAdapter != null)
            appsListAdAdapter.refreshAd();

        if (videosListAdAdapter != null)
            videosListAdAdapter.refreshAd();

        if (contactsListAdAdapter != null)
            contactsListAdAdapter.refreshAd();


    } // showScreen

} // ScreenFilePicker
