package com.melrario.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.melrario.lightning.MelraRioSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import java.util.ArrayList;
import java.util.HashMap;

public class ScreenFilePicker {

    private MainActivity mainActivity;

    FileHelper fileHelper;

    private boolean loadingContacts = false;

    private Typeface tfReg;
    private boolean contactsTabUnlocked = false;
    RewardedVideoAd mRewardAd;
    private boolean showingRewardVideoFlag = false;

    private ArrayList<VideosListItem> videosListItems;
    private ArrayList<AppsListItem> appsListItems;

    private ArrayList<ContactListItem> contactListItems;

    Thumbnails thumbnails;

    public HashMap<String, String> phoneNumberToContactIDMap = new HashMap<>();

    public enum MODE{DUPLICATE, TRANSFER, USAGE, SEND_COMPUTER, DELETE}
    public MODE currentMode = MODE.TRANSFER;

    public enum TAB_TYPE{ALL, PHOTOS, VIDEOS, APPS, AUDIO, FILES, CONTACTS}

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
                        num += (contactListItems.size() * 4000);
                    }
                    break;
                case CALL_LOGS:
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

        FolderGroup allPhotosFG = thumbnails.getFolder(thumbnails.getAllPhotosFolderIdx());
        allPhotosFG.selectLastXDays(numDays_);

        mainActivity.viewManager.updateNumSelected();
    }

    public void selectLastXDaysVideos(int numDays_) {

        final long MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;
        long xDaysInMillis = numDays_ * MILLIS_IN_A_DAY;
        long timeNow = System.currentTimeMillis();

        for (int i = 0; i < videosListItems.size(); ++i) {
            VideosListItem item = videosListItems.get(i);
            if (item.date > timeNow - xDaysInMillis) {
                item.selected = true;
            } else {
                item.selected = false;
            }
        }
        mainActivity.viewManager.updateNumSelected();
    }

    private void showRewardVideo() {

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    if (mRewardAd != null && mRewardAd.isLoaded()) {

                        //Ignore a second tap while the video is already being shown
                        if (showingRewardVideoFlag) {
                            mainActivity.utils.showToastMessage(mainActivity.getFSString(R.string.STILL_CONNECTING));
                        } else {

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

    private void createRewardedVideoAd() {

        // Use an activity context to get the rewarded video instance.
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {

                mRewardAd = MobileAds.getRewardedVideoAdInstance(mainActivity);

                mRewardAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_REWARDEDVIDEO_CONTACTSTAB, AppTracker.AD_ACTION.LOAD_SUCCESS, 0, false);
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                    }

                    @Override
                    public void onRewardedVideoStarted() {
                        //This is the moment they actually start watching!  Report it as an impression
                        mainActivity.appTracker.reportAdvertisement(AppTracker.AD_TYPE.ADMOB_REWARDEDVIDEO_CONTACTSTAB, AppTracker.AD_ACTION.IMPRESSION, 0, false);

                        //stays locked until the reward arrives
                        contactsTabUnlocked = false;
                    }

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

    private boolean getIsContactTabLocked() {

        return false;
    }

    public void unlockContactsTab() {
        try {
            mainActivity.appRMS.setContactTabUnlockedTimestamp(System.currentTimeMillis());
            contactsTabUnlocked = true;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void unlockContactsTabForThisSession() {
        contactsTabUnlocked = true;
    }

    public void setMode(MODE mode_) {
        try {
            currentMode = mode_;
            updateUIBasedOnMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateUIBasedOnMode() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    HorizontalScrollView tabsHSV = (HorizontalScrollView) mainActivity.findViewById(R.id.top_tabs_scroll_view);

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

    private void askUserToConfirmPausedPhoneDuplicateCancel() {

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle(mainActivity.getFSString(R.string.STOP_THE_PHONE_DUPLICATE_TITLE));
        alert.setMessage(mainActivity.getFSString(R.string.ARE_YOU_SURE));

        alert.setPositiveButton(mainActivity.getFSString(R.string.STOP), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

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

    private void askUserIfResumePhoneDuplicateFileImport() {
        //Ask the user if they want to dive into importing files immediately.

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle(mainActivity.getFSString(R.string.RESUME_DUPLICATE_IMPORT));
        alert.setMessage(mainActivity.getFSString(R.string.YOU_HAVE_FILES_TO_IMPORT));

        alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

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

    private void askUserConfirmPhoneDupImportStop() {
        //Confirm that the user wants to stop importing the duplicate's files.

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle(mainActivity.getFSString(R.string.STOP_IMPORT_CONFIRMATION_TITLE));
        alert.setMessage(mainActivity.getFSString(R.string.STOP_IMPORT_CONFIRMATION_MSG));

        alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {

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

    private void createPhoneNumberToContactIDHashmap() {

        phoneNumberToContactIDMap = new HashMap<>();

        for (int i = 0; i < contactListItems.size(); ++i) {
            ContactListItem cli = contactListItems.get(i);
            String hasPhoneNumber = cli.hasPhoneNumber;
            String normalID = cli.id;
            String name = cli.name;
            if (hasPhoneNumber.equals( "1" ) ) {
                ArrayList<String> phoneNumbers = getPhoneNumbers(normalID, name);
                for (int j = 0; j < phoneNumbers.size(); ++j) {
                    String numberJustDigits = phoneNumbers.get(j).replaceAll("[^\\.0123456789]","");
                    String oldVal = phoneNumberToContactIDMap.put(numberJustDigits, normalID);
                }
            }
        }
    }

}
