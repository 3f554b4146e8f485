package com.melrario.android;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.MelraRioSDK;

/**
 * Screen logic for the file picker: tab switching, banner and button state by mode and selection
 * count, and the paused phone-duplicate resume panel. Views are looked up through mainActivity on
 * each call, so a missing view is skipped and nothing fails.
 */
public class ScreenFilePicker {

    public enum MODE {DUPLICATE, TRANSFER, USAGE, SEND_COMPUTER, DELETE};

    public MODE currentMode = MODE.TRANSFER;

    public enum TAB_TYPE {ALL, PHOTOS, VIDEOS, APPS, AUDIO, FILES, CONTACTS};
    private TAB_TYPE currentTabType = TAB_TYPE.PHOTOS;

    private MainActivity mainActivity;

    ListView listView, folderListView, videosListView;
    ListView appsListView, audioListView, filesListView;
    RelativeLayout tabAllView;

    ListView contactsListView;
    RelativeLayout contactsPayWall;

    private boolean loadingContacts = false;

    private Typeface tfReg;
    /**
     * Sets up the paused-duplicate panel. The resume button starts hidden and is shown by
     * onPairingBundleForOngoingDupSendQueryResult.
     */
    private void layoutPhoneDuplicateResumePage() {
        try {
            RelativeLayout dupRL = (RelativeLayout) mainActivity.findViewById(R.id.duplicateResumeRL);
            if (dupRL != null) {
                // An empty click listener absorbs taps so they do not reach the views underneath
                // the panel.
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
                        try {
                            Log.e ("ScreenFilePicker", "Resume clicked");
                            // The bundle may not have arrived yet, or the query may have returned
                            // none.
                            if (mainActivity.pairingBundleForOngoingDup == null) {
                                mainActivity.utils.showToastMessage(mainActivity.getFSString(R.string.UNAVAILABLE));
                            }
                            else {
                                //populate the call log and SMS counts before resuming
                                mainActivity.viewManager.screenFilePicker.getCountOfCallLogAndSMSEntries();

                                mainActivity.viewManager.screenProgress.setTransferType(MelraRioSDK.TRANSFER_TYPE.UNKNOWN);

                                // These flags are set before the screen change and the SDK resume
                                // call, so the wizard screen and any SDK callbacks see resume
                                // mode.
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
                            // On any failure, go back to the picker so the wizard screen is not
                            // left half set up.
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

            // While a paused duplicate is shown, the enter-code button stays hidden.
            hideEnterCodeButton();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPairingBundleForOngoingDupSendQueryResult (final BundleMetaData bundleMetaData_) {

        // Stored before the null check, so a null result also clears any earlier bundle, and the
        // resume click handler will then show UNAVAILABLE.
        mainActivity.pairingBundleForOngoingDup = bundleMetaData_;
        if (bundleMetaData_ != null) {
            // The file index to resume from comes from the bundle's starting file number, the same
            // value the status line shows as the completed count.
            mainActivity.startIdxForDuplicate = mainActivity.utils.parseIntFromString(bundleMetaData_.startingAtFileNum);
            long totalBytes = 0;
            if (bundleMetaData_.totalNumBytesReceivedThisDuplicate != null) {
                // A null byte count leaves the total at 0. A non-numeric string throws
                // NumberFormatException here, before the UI runnable is posted.
                totalBytes = Long.parseLong(bundleMetaData_.totalNumBytesReceivedThisDuplicate);
            }
            // Both counters start at the bytes already received, so progress continues from that
            // point and does not restart at zero. For example, 5000000 received makes both fields
            // 5000000.
            mainActivity.bytesSentAtStartOfResume = totalBytes;
            mainActivity.bytesTotalSentSoFar = totalBytes;
        }

        // Field updates above run on the calling thread. View changes are posted to the UI thread
        // because this result can arrive from elsewhere.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bundleMetaData_ == null) {
                    mainActivity.utils.showToastMessage("No bundle found");
                }
                else { //unhide the UI
                    RelativeLayout resumeRL = (RelativeLayout) mainActivity.findViewById(R.id.duplicateResume);
                    if (resumeRL != null) {
                        // The resume panel is hidden in layoutPhoneDuplicateResumePage and shown
                        // only once a non-null bundle has arrived.
                        resumeRL.setVisibility(View.VISIBLE);
                    }
                    try {
                        TextView titleTV = (TextView) mainActivity.findViewById(R.id.duplicateResumeTitle);
                        if (titleTV != null) {
                            String titleText = mainActivity.getFSString(R.string.TRANSFERRING_WITH_THEM);
                            // "XWYZ" is the placeholder in the string resource that is replaced
                            // with the receiving device's name. A null recvDeviceName throws, and
                            // the try/catch keeps the old title.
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
                            // "998" and "999" are placeholders in X_OF_Y_COMPLETE. With
                            // startingAtFileNum "40" and 120 total media, the text shows 40 and
                            // 120. "998" is replaced first so that a number inserted for it cannot
                            // be matched by the "999" pass.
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
     * The views here are not null-checked. A missing view throws, the catch stops setup, and the
     * remaining listeners are never attached.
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
     * Without Wi-Fi, the user is asked before continuing. Usage is reported only when going
     * straight to the wizard.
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
     * Hides the old tab's views before currentTabType changes. The order matters because
     * getTabType() must still return the old tab during the first switch.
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
                // The contacts progress bar is looked up by id because there is no field for it.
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

                showEnterCodeButtonAndHideSendFilesButton();
                // The ALL tab never shows the send button, as showButtonsBasedOnNumSelected skips
                // it for ALL.
                showButtonsBasedOnNumSelected(getNumSelectedAllTabs());

                break;
            case PHOTOS:
                setTabColors(R.id.pick_tab_photo_text, R.id.pick_tab_photo, true);
                // The photos tab shows either the folder list or the item list, depending on
                // folder level.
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

                // The banner always uses the selection count across all tabs, not just the current
                // tab's.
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

                // Paid users never see the paywall. Unpaid users see it only while the contact tab
                // is locked.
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

                // The progress bar is shown again only while contacts are still loading.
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
        // The tutorial overlay is shown only on the photos tab while tutorials are on.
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
     * The selected tab uses the primary color and selected background. Others use the unselected
     * pair. If either view is missing, nothing changes.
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

    private void updateNavBarIconVisibility() {
        // Posted to the UI thread so it can be called from non-UI callers such as
        // onNumSelectedChanged.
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
                    // Usage mode never shows the unselect icon. Other modes show it only when
                    // something is selected.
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

    void onNumSelectedChanged (final int numSelected_) {
        // The count is ignored unless the picker is the current screen, so other screens' banners
        // are left alone.
        if (ViewManager.SCREEN.FILE_PICKER == mainActivity.viewManager.getCurrentScreen()) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showButtonsBasedOnNumSelected(numSelected_);

                        ImageView trashIV = (ImageView)mainActivity.findViewById(R.id.banner_trash);
                        if (trashIV != null) {
                            // The trash icon is shown only while at least one item is selected.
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

    private void setBannerTitleText (String str_) {
        try {
            TextView tv = (TextView)mainActivity.findViewById(R.id.banner_main_text);
            if (tv != null) {
                tv.setTypeface(tfReg);
                tv.setText(str_);
                // Delete mode shows the title in red. All other modes show it in black.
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

    private void showButtonsBasedOnNumSelected (int numSelected_) {
        try {
            // Usage mode always has the same title, whatever the selection.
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
                // "999" is the count placeholder in MANY_SELECTED. For example, 3 selected gives
                // that text with 3 in place of the placeholder.
                manySelectedText = manySelectedText.replace("999", ""+numSelected_);
                setBannerTitleText(manySelectedText);

                // The ALL tab never shows the send button.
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

    private void showEnterCodeButtonAndHideSendFilesButton() {
        try {
            //show receive button
            LinearLayout enterCodeButton;
            // The enter-code button is shown only when no paused duplicate is waiting and the mode
            // is TRANSFER or DUPLICATE. In other cases it is left as it was, not hidden.
            if (!mainActivity.melraRioSDK.getIsThereAPausedPhoneDuplicateToResume() &&
                    MODE.USAGE != currentMode && MODE.SEND_COMPUTER != currentMode && MODE.DELETE != currentMode) {
                //if phone duplicate already paused, don't show this
                enterCodeButton = (LinearLayout) mainActivity.findViewById(R.id.buttonEnterCode);
                if (enterCodeButton != null) {
                    enterCodeButton.setVisibility(View.VISIBLE);
                    // Brought to front so it sits above the list views that share its area.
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

    public void showReceiveScreen(boolean isFromWizard_, BundleMetaData pairingBundle_) {
        try {
            // If the connectivity check fails, nothing happens here and the screen stays as it is.
            if (getOKToTransferBasedOnConnectivity()) {
                mainActivity.viewManager.setScreen(ViewManager.SCREEN.RECEIVE);

                if (isFromWizard_) { //came in from the wizard
                    // The pairing bundle is passed on only for the wizard path. The enter-code
                    // button passes null with isFromWizard_ false.
                    mainActivity.viewManager.screenReceive.setWizardReceive(pairingBundle_);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
