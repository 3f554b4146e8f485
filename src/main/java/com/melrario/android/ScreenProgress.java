package com.melrario.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.MelraRioSDK;

public class ScreenProgress {
    private static final long BYTES_THRESHOLD_TO_SHOW_TIME_ESTIMATE = 30 * 1024 * 1024;
    private static final String TAG = "ScreenProgress";
    private MainActivity mainActivity;
    private boolean initiator = true;
    private String currentDownloadPath = null;
    BundleNumEachMediaType bundleNumEachMediaType = null;

    public MelraRioSDK.MEDIA_TYPE previousWizardMediaType = MelraRioSDK.MEDIA_TYPE.CONTACTS;

    RelativeLayout contactsRL = null;
    RelativeLayout photosRL = null;
    RelativeLayout videosRL = null;
    RelativeLayout appsRL = null;
    RelativeLayout audioRL = null;
    RelativeLayout filesRL = null;
    RelativeLayout callLogsRL = null;
    RelativeLayout smsLogsRL = null;

    private long totalBytesSending = 0;
    private long numBytesSentCurrentFile = 0;
    private long numTransferredSoFar = -1;

    // used to estimate how long the wizard send will take
    private long timeStartedSending = 0; // timestamp of when we started sending the media wizard file
    private boolean showingTimeEstimate = false;
    private long millisRemainingWizardSend = 0;
    private long millisUntilNextEstimatedTimeRecompute = 60 * 1000;
    private long millisIntervalToUpdateEstimateTime = 1000;
    private long timeLastEstimatedTimeRecompute = 0;
    private int sizePhotosCurrentSendIdx = 0;
    private boolean sendingToIPhone = false;
    private int numFilesThisTransfer = 0;
    public MelraRioSDK.MEDIA_TYPE mostRecentMediaTypeTransferred = MelraRioSDK.MEDIA_TYPE.PHOTOS;
    private long[] sizePhotosCurrentSend; // cache the file size for each of the photos being transferred this send
    private String currentFilePath = null;
    private String currentFileDisplayName = null;
    private Handler timeHandler;
    private Runnable timeRunnable;
    public boolean transferPaused = false;
    public String transferPauseReason = "";
    public MelraRioSDK.TRANSFER_TYPE transferType = MelraRioSDK.TRANSFER_TYPE.UNKNOWN;

    /**
     * enum for the icon images in the categories list on the progress screen for ongoing dups
     */
    private enum PROGRESS_STATE {
        NOT_STARTED, // no icon shown
        CURRENT, // shows progress wheel icon
        DONE // shows done icon
    }

    ScreenProgress(MainActivity mainActivity_) {
        mainActivity = mainActivity_;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    public void showScreen() {
        try {
            mainActivity.setContentView(R.layout.screen_progress_4);
            mainActivity.setIsPairedForPhoneReplicate(false);
            bundleNumEachMediaType = null;
            TextView cancelTV = (TextView) mainActivity.findViewById(R.id.banner_progress_cancel);
            if (cancelTV != null) {
                cancelTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        askUserToConfirmCancel();
                    }
                });
            }
            currentDownloadPath = null;

            // force the title background to white
            TextView progressTitleTV = (TextView) mainActivity.findViewById(R.id.progress_title);
            if (progressTitleTV != null) {
                progressTitleTV.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.white));
            }

            setBannerTitle();

            // refresh values from what we had on the previous screen
            if (currentFileDisplayName != null) { // refresh from the last file
                setCurrentFileDisplayName(currentFilePath, currentFileDisplayName);
                currentFileDisplayName = null;
            }
            if (currentFilePath != null) {
                setThumb(currentFilePath);
                currentFilePath = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    void onTransferProgress(boolean initiator_, long numBytesSentCurrentFile_, long currentFileSizeBytes_,
                            int numTransferredSoFar_, int totalNumFilesTransferring_, String currentFileName_) {

        try {
            initiator = initiator_;
            // The per-file counter only grows. A late or reordered callback with fewer bytes is
            // ignored, so the bars and totals never move backwards within a file.
            if (numBytesSentCurrentFile_ > numBytesSentCurrentFile) { // ignore progress updates that would move us backwards
                numBytesSentCurrentFile = numBytesSentCurrentFile_;
            }
            // Always the completed-files total plus the high-water mark of the current file. It is
            // recomputed before the screen check, so it stays current even when the progress
            // screen is not shown.
            mainActivity.bytesTotalSentPlusCurrent = mainActivity.bytesTotalSentSoFar + numBytesSentCurrentFile;
            if (ViewManager.SCREEN.PROGRESS == this.mainActivity.viewManager.getCurrentScreen()) {
                try {
                    if (initiator && currentFileName_ != null) {
                        TextView fnTV = (TextView) mainActivity.findViewById(R.id.current_file_name);
                        if (fnTV != null) {
                            fnTV.setVisibility(View.VISIBLE);
                            String name = currentFileName_;
                            name += " " + this.mainActivity.utils.convertBytesToReadableString(currentFileSizeBytes_);
                            fnTV.setText(name);
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                // The initial thumb for a download is shown only on the first progress callback
                // (index 0). The stored path is then cleared, so it is applied once.
                if (0 == numTransferredSoFar_ && currentDownloadPath != null) { // have path but no initial thumb yet
                    this.setInitialThumb(currentDownloadPath);
                    currentDownloadPath = null;
                }

                // update the progress bar
                if (this.mainActivity.getIsPairedForPhoneReplicate()) {
                    updateProgressBarPhoneDuplicate(this.mainActivity.bytesTotalSentPlusCurrent, totalBytesSending);
                } else {
                    updateProgressBarRegularTransfer(numBytesSentCurrentFile_, currentFileSizeBytes_);
                }

                // update the file size
                if (!this.mainActivity.getIsPairedForPhoneReplicate()) { // only when not in phone duplicate mode
                    if (currentFileSizeBytes_ >= (1024 * 1024)) { // if file is big enough, show the size
                        String size1 = this.mainActivity.utils.convertBytesToReadableString(numBytesSentCurrentFile_);
                        String size2 = this.mainActivity.utils.convertBytesToReadableString(currentFileSizeBytes_);
                        this.setCurrentFileSizeProgressLabel(size1 + " / " + size2);
                    }
                }

                // update the number sent so far if it changed
                if (numTransferredSoFar_ != numTransferredSoFar) {
                    numTransferredSoFar = numTransferredSoFar_;

                    if (this.mainActivity.getIsPairedForPhoneReplicate()) {
                        updateNumTransferredSoFarPhoneDuplicateMode(numTransferredSoFar_, totalNumFilesTransferring_);
                    } else {
                        updateNumTransferredSoFarNormalMode(totalNumFilesTransferring_ - numTransferredSoFar_);
                    }
                }

                // update the "X / Y" bytes sent so far of the total
                if (this.mainActivity.getIsPairedForPhoneReplicate() && initiator_) {
                    // Takes the larger of the planned total and the bytes actually sent. This
                    // keeps the "X / Y" label from showing X greater than Y when the estimate was
                    // too low.
                    long totalBytesForDisplay = totalBytesSending; // never show a total smaller than what was actually sent
                    if (mainActivity.bytesTotalSentPlusCurrent > totalBytesForDisplay) {
                        totalBytesForDisplay = mainActivity.bytesTotalSentPlusCurrent;
                    }
                    this.setPhoneReplicateSendBytesUIString(mainActivity.bytesTotalSentPlusCurrent, totalBytesForDisplay); // will only have an effect if the progress screen is showing
                }

                if (this.mainActivity.getIsPairedForPhoneReplicate()) {
                    // The absolute index is the resume start offset plus the count in this
                    // session. This is what getCurrentWizardTransferMediaType expects.
                    this.setCurrentlySendingWizardCategory(mainActivity.startIdxForDuplicate + numTransferredSoFar_);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update the UI when we are transferring "X files left" (for non phone-duplicate mode)
     * @param numLeft_
     */
    private void updateNumTransferredSoFarNormalMode(long numLeft_) {
        try {
            TextView tv = (TextView) mainActivity.findViewById(R.id.progress_message);
            String text = mainActivity.getFSString(R.string.MANY_FILES_LEFT);
            if (transferPaused) {
                text = transferPauseReason; // ex: "pause while recording video"
            } else {
                if (1L == numLeft_) {
                    text = mainActivity.getFSString(R.string.ONE_FILE_LEFT);
                } else if (0L == numLeft_) {
                    text = "";
                }
                // Localized strings carry "999" as the count placeholder. With zero files left,
                // the text is emptied, so nothing is shown.
                text = text.replace("999", "" + numLeft_);
            }

            if (tv != null) {
                tv.setTypeface(mainActivity.appG.tfReg);
                tv.setText(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCatTitleAndNumSentXOfY(MelraRioSDK.MEDIA_TYPE mediaType_, long numSoFarWithinCategory_, long totalSendingThisFileType_) {
        try {
            // Shows 1 instead of 0 so the current category reads "1/N" while its first item is in
            // flight. Example: 0 of 12 photos gives "1/12".
            String xOfYStr = (0 == numSoFarWithinCategory_ ? 1 : numSoFarWithinCategory_) + "/" + totalSendingThisFileType_;
            String nameStr = this.getCategoryNameForMediaType(mediaType_).replace("999", xOfYStr);
            setCategoryNameOnUI(nameStr, mediaType_, R.color.gray12);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * for all of the categories that are done, show the count as "X/X", and for the current one "N/X"
     */
    private void setAllCatTitlesNumSentUpToCurrent(long numSentSoFar_) {
        try {
            long num = 0;
            // Assumes the enum order of MEDIA_TYPE matches the order categories are sent in. Full
            // categories get "N/N", and the first category whose running total exceeds
            // numSentSoFar_ gets its partial count.
            for (MelraRioSDK.MEDIA_TYPE cat : MelraRioSDK.MEDIA_TYPE.values()) {
                long numMediaThisType = bundleNumEachMediaType.getNumMedia(cat);
                num += numMediaThisType;
                if (num > numSentSoFar_) {
                    // Example: contacts 5 and photos 20 with 12 sent gives contacts "5/5", then
                    // photos 12 - (25 - 20) = 7, shown as "7/20".
                    setCatTitleAndNumSentXOfY(cat, numSentSoFar_ - (num - numMediaThisType), numMediaThisType);
                    break;
                } else {
                    setCatTitleAndNumSentXOfY(cat, numMediaThisType, numMediaThisType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update the progress message text view when we are transferring "X/Y" (for phone-duplicate mode)
     * @param numTransferredSoFarThisSession_
     * @param totalNumFilesTransferring_
     */
    private void updateNumTransferredSoFarPhoneDuplicateMode(long numTransferredSoFarThisSession_, long totalNumFilesTransferring_) {
        try {
            if (initiator) {
                setAllCatTitlesNumSentUpToCurrent(mainActivity.startIdxForDuplicate + numTransferredSoFarThisSession_);
            } else {
                // The receiver shows a single overall "X/Y" instead of per-category rows. Both X
                // and Y include the resume start offset, and X is raised to 1 at the start.
                long numSoFar = numTransferredSoFarThisSession_ + mainActivity.startIdxForDuplicate;
                if (0 == numSoFar) {
                    numSoFar = 1;
                }
                String text = numSoFar + "/" + (mainActivity.startIdxForDuplicate + totalNumFilesTransferring_);
                if (transferPaused) {
                    text = transferPauseReason; // ex: "pause while recording video"
                }

                // set the UI field
                TextView tv = (TextView) mainActivity.findViewById(R.id.duplicate_progress_message);
                if (tv != null) {
                    tv.setTypeface(mainActivity.appG.tfReg);
                    tv.setText(text);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * called when the transfer is paused or resumed
     * @param flag_
     * @param reasonStr_
     */
    public void setTransferProgressPaused(boolean flag_, String reasonStr_) {
        try {
            transferPaused = flag_;
            transferPauseReason = reasonStr_;
            // The reason text is pushed to the view only while the PROGRESS screen is showing.
            // The result screen reads the stored flag and reason when it is shown.
            if (ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()) {
                TextView tv = (TextView) mainActivity.findViewById(R.id.progress_message);
                if (tv != null) {
                    tv.setTypeface(mainActivity.appG.tfReg);
                    tv.setText(reasonStr_);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update the progress bar for duplicating one file to another device (when NOT part of a wizard transfer), essentially when the
     * user is selecting individual files to transfer
     * @param numBytesSentCurrentFile_
     * @param currentFileSizeBytes_
     */
    private void updateProgressBarRegularTransfer(long numBytesSentCurrentFile_, long currentFileSizeBytes_) {
        try {
            if (!this.mainActivity.getIsPairedForPhoneReplicate()) {
                ProgressBar progressBar = (ProgressBar) mainActivity.findViewById(R.id.progress_bar);
                if (progressBar != null) {
                    int percentDone = 0;
                    if (currentFileSizeBytes_ > 0) {
                        // Example: 512 KB of 2 MB gives 25. A zero or unknown size leaves the bar
                        // at 0 rather than dividing by zero.
                        percentDone = (int) (((float) numBytesSentCurrentFile_) / (float) currentFileSizeBytes_ * 100f);
                    }
                    progressBar.setMax(101); // always 101 (one more than the max percent) for every file, even small ones that will quickly go from 0 to 101
                    progressBar.setProgress(percentDone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update the progress bar for duplicates WHILE a device is transferring a bunch of files to another device
     * @param bytesSentSoFar_ bytes sent so far during the sending
     * @param totalBytesSending_ total number of bytes being sent
     */
    private void updateProgressBarPhoneDuplicate(long bytesSentSoFar_, long totalBytesSending_) {
        try {
            // In duplicate mode only the sender updates this bar. The receiver's bar layout is
            // hidden in setPhoneReplicateMode.
            if (!this.mainActivity.getIsPairedForPhoneReplicate() || initiator) {
                ProgressBar progressBar = (ProgressBar) mainActivity.findViewById(R.id.progress_bar_duplicate);
                if (progressBar != null) {
                    int percentDone = 0;
                    if (totalBytesSending_ > 0) {
                        // Example: 150 MB of 600 MB gives 25. The result can pass 100 when the
                        // sent bytes exceed the estimated total.
                        percentDone = (int) (((float) bytesSentSoFar_) / (float) totalBytesSending_ * 100f);
                    }
                    progressBar.setMax(101); // always 101 (one more than the max percent) for every file, even small ones that will quickly go from 0 to 101
                    progressBar.setProgress(percentDone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * if we're in phone replicate mode, update the "X / Y" bytes that have been transferred
     * @param bytesSoFar_
     * @param totalBytesSending_
     */
    public void setPhoneReplicateSendBytesUIString(long bytesSoFar_, long totalBytesSending_) {
        // text view for showing "X / Y" bytes
        if (totalBytesSending_ > (1024 * 1024)) { // only if we've got more than a MB of data to send
            String sizeSoFarStr = mainActivity.utils.convertBytesToReadableString(bytesSoFar_);
            String sizeTotal = mainActivity.utils.convertBytesToReadableString(totalBytesSending_);
            final String wizardSizeStr = sizeSoFarStr + " / " + sizeTotal;

            // show on UI thread
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        TextView wizardProgressDataTV = (TextView) mainActivity.findViewById(R.id.wizardSendRemainingData);
                        if (wizardProgressDataTV != null) { // it'll be null if we're not in this mode
                            wizardProgressDataTV.setText(wizardSizeStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * call before sending one of the categories in a device duplicate
     * @param isSendingToAnIPhone_ true if we're sending to an iPhone
     */
    public void initForNewPhoneReplicateSend(boolean isSendingToAnIPhone_) {
        // Resets the per-send counters before the totals are recomputed. The category state is
        // then rebuilt from the resume start index.
        totalBytesSending = 0;
        numBytesSentCurrentFile = 0;
        showingTimeEstimate = false;
        numBytesSentCurrentFile = 0;
        timeLastEstimatedTimeRecompute = 0;
        setInitialTotalBytesSendingForWizard(isSendingToAnIPhone_);
        initializeCategoriesProgressState(mainActivity.startIdxForDuplicate); // mark the ones we have done already
    }

    /**
     * called when we start a new PhoneDuplicate send to set the total bytes for our text view that shows "X / Y"
     * @param sendingToIPhone_ true if we're sending this set of wizard files to an iphone so we get the estimate correct
     */
    public void setInitialTotalBytesSendingForWizard(boolean sendingToIPhone_) {
        try {
            this.sendingToIPhone = sendingToIPhone_;
            this.totalBytesSending = mainActivity.viewManager.screenWizardCat.getTotalBytesSelectedTypes(sendingToIPhone_, true, true); // include contacts and photos
            int numPhotos = mainActivity.viewManager.screenWizardCat.getNumPhotosInThisSend();
            // Holds one slot per photo in this send. Slots are filled in send order by
            // onStartSendOfFile and summed by recomputeTotalBytesSending.
            sizePhotosCurrentSend = new long[numPhotos]; // holds the size of each photo we actually send, so we can estimate time remaining
            for (int i = 0; i < sizePhotosCurrentSend.length; i++) {
                sizePhotosCurrentSend[i] = 0;
            }
            sizePhotosCurrentSendIdx = 0;
            if (totalBytesSending < 0) {
                totalBytesSending = 0;
            }

            // global progress bar for duplicate (if we're sending)
            Log.d(TAG, "=============================");
            // On a resume, keeps the bytes already sent and remembers that value. Rate and
            // threshold calculations can then count only what this session sends.
            if (mainActivity.getPhoneDuplicateResumeMode()) {
                Log.d(TAG, "setting bytesTotalSentSoFar to whatever we have saved... ");
                mainActivity.bytesSentAtStartOfResume = mainActivity.bytesTotalSentSoFar;
            } else {
                Log.d(TAG, "setting bytesTotalSentSoFar to 0... ");
                mainActivity.bytesTotalSentSoFar = 0;
                mainActivity.bytesSentAtStartOfResume = 0;
            }

            numBytesSentCurrentFile = 0;
            Log.d(TAG, "bytesTotalSentSoFar: " + mainActivity.bytesTotalSentSoFar);
            if (mainActivity.getPhoneDuplicateResumeMode()) {
                initDuplicateResumeUI();
            } else {
                this.setPhoneReplicateSendBytesUIString(0, totalBytesSending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * at the start of an ongoing dup, get the totals from BundleNumEachMediaType and show the number of files in each category
     * on the left side of the progress screen
     * @param bundleNums_
     */
    private void initWizardProgressCatVisibility(BundleNumEachMediaType bundleNums_) {
        try {
            // cache the views
            contactsRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardItemContacts);
            photosRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardItemPhotos);
            videosRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardItemVideos);
            appsRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardItemApps);
            audioRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardItemAudio);
            filesRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardItemFiles);
            callLogsRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardItemCallLogs);
            smsLogsRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardItemSMS);

            // contacts is always set to "current" for the first part of the transfer
            initWizardCategory(contactsRL, bundleNums_, MelraRioSDK.MEDIA_TYPE.CONTACTS);
            // Contacts is marked current from the start. previousWizardMediaType also begins at
            // CONTACTS, so the first category change marks contacts done.
            this.setWizardProgressIcon(contactsRL, PROGRESS_STATE.CURRENT);

            initWizardCategory(photosRL, bundleNums_, MelraRioSDK.MEDIA_TYPE.PHOTOS);
            initWizardCategory(videosRL, bundleNums_, MelraRioSDK.MEDIA_TYPE.VIDEOS);
            initWizardCategory(appsRL, bundleNums_, MelraRioSDK.MEDIA_TYPE.APPS);
            initWizardCategory(audioRL, bundleNums_, MelraRioSDK.MEDIA_TYPE.AUDIO);
            initWizardCategory(filesRL, bundleNums_, MelraRioSDK.MEDIA_TYPE.FILES);
            initWizardCategory(callLogsRL, bundleNums_, MelraRioSDK.MEDIA_TYPE.CALL_LOGS);
            initWizardCategory(smsLogsRL, bundleNums_, MelraRioSDK.MEDIA_TYPE.SMS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWizardCategory(RelativeLayout rl_, BundleNumEachMediaType bundleNums_, MelraRioSDK.MEDIA_TYPE mediaCat_) {
        try {
            long numMedia = bundleNums_.getNumMedia(mediaCat_);
            if (MelraRioSDK.MEDIA_TYPE.CALL_LOGS == mediaCat_) {
                // For call logs and SMS, the row shows the count chosen for this send, not the
                // count in the bundle.
                numMedia = this.mainActivity.viewManager.screenWizardCat.getNumCallLogEntriesThisSend(); // use actual # selected instead of total on phone
            } else if (MelraRioSDK.MEDIA_TYPE.SMS == mediaCat_) {
                numMedia = this.mainActivity.viewManager.screenWizardCat.getNumTextMessageEntriesThisSend(); // use actual # selected instead of total on phone
            }
            // A category with zero items is hidden, not shown as "0".
            if (0 == numMedia) { // user is not copying that file type, so hide it from the list
                rl_.setVisibility(View.GONE);
            } else { // set visible, set the number for this category
                rl_.setVisibility(View.VISIBLE);
                String text = mainActivity.utils.createCategoryNameForUI(mediaCat_, numMedia);
                setCategoryNameOnUI(text, mediaCat_, R.color.gray12);
                setWizardProgressIcon(rl_, PROGRESS_STATE.NOT_STARTED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * called when the dup wizard send moves from one category to the next -- will change the icon in the side-scroll bar to
     * the "done" icon for the category we just left, and the "spinner circle" to the next category
     * @param rl_ the relative layout holding the category items (EG: photoRL)
     * @param state_
     */
    public void setWizardProgressIcon(RelativeLayout rl_, PROGRESS_STATE state_) {
        // Rows may be null, either before initWizardProgressCatVisibility runs or when the layout
        // lacks them.
        if (null == rl_) {
            return;
        }
        try {
            ProgressBar currentCatPB = (ProgressBar) rl_.findViewById(R.id.progress_wizard_list_current);
            ImageView doneCatIV = (ImageView) rl_.findViewById(R.id.wizard_list_done);
            TextView nameTV = (TextView) rl_.findViewById(R.id.wizard_cat_name);

            switch (state_) {
                case NOT_STARTED:
                    currentCatPB.setVisibility(View.GONE);
                    doneCatIV.setVisibility(View.GONE);
                    rl_.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.background_wizard_progress_inactive));
                    nameTV.setTextColor(ContextCompat.getColor(mainActivity, R.color.gray12));
                    break;
                case CURRENT:
                    currentCatPB.setVisibility(View.VISIBLE);
                    doneCatIV.setVisibility(View.GONE);
                    rl_.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.background_wizard_progress_active));
                    nameTV.setTextColor(ContextCompat.getColor(mainActivity, R.color.black));
                    break;
                case DONE:
                    currentCatPB.setVisibility(View.GONE);
                    doneCatIV.setVisibility(View.VISIBLE);
                    rl_.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.background_wizard_progress_inactive));
                    nameTV.setTextColor(ContextCompat.getColor(mainActivity, R.color.gray12));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * called when the user presses CANCEL during a transfer -- will prompt them, and if they say YES, will cancel the transfer
     */
    private void askUserToConfirmCancel() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
        alert.setMessage(mainActivity.getFSString(R.string.CANCEL_TRANSFER));
        alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // The duplicate transfer is reset before the general cancel. The pause or
                    // cancel is then reported using the values still held.
                    mainActivity.viewManager.screenFilePicker.killAPhoneDuplicateTransferAndReset();
                    mainActivity.cancelTransfer(initiator, true, false);
                    reportPauseIfPhoneDuplicate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ignore
            }
        });

        alert.show();
    }

    /**
     * called when the user presses PAUSE during an ongoing dup
     */
    private void askUserToConfirmPause() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
        alert.setMessage(mainActivity.getFSString(R.string.PAUSE_TRANSFER));
        alert.setPositiveButton(mainActivity.getFSString(R.string.PAUSE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // Reports the pause before pausePhoneDuplicate, while the byte counts still
                    // reflect this session.
                    Log.e(TAG, "Pause transfer...bytes sent so far: " + mainActivity.bytesTotalSentSoFar);
                    reportPauseIfPhoneDuplicate();
                    mainActivity.pausePhoneDuplicate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // ignore
            }
        });

        alert.show();
    }

    /**
     * set the title text on the progress screen and make the "press OK" circle visible or gone
     * @param titleStr_ the main title to show at the top of the screen, ex: "Press OK on Other Device" or "Press OK on XWYZ"
     * @param showSpinWheel_ true to show the spin wheel, false to hide it
     */
    void setTitle(final String titleStr_, final boolean showSpinWheel_) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView progressTitleTV = (TextView) mainActivity.findViewById(R.id.progress_title);
                    if (progressTitleTV != null) {
                        progressTitleTV.setTypeface(mainActivity.appG.tfBold);
                        progressTitleTV.setText(titleStr_); // "Press OK on XWYZ", or "Press OK on Other Device..."
                        ProgressBar pressOKCircle = (ProgressBar) mainActivity.findViewById(R.id.progress_press_OK_spinner);

                        if (showSpinWheel_) { // show the title in a colored bar, and show the pressOKCircle
                            progressTitleTV.setGravity(Gravity.CENTER_HORIZONTAL);
                            progressTitleTV.setBackgroundColor(mainActivity.getResources().getColor(R.color.colorPrimary));
                            progressTitleTV.setTextColor(mainActivity.getResources().getColor(R.color.white));
                            if (pressOKCircle != null) {
                                pressOKCircle.setVisibility(View.VISIBLE);
                            }
                        } else { // black on white and hide the pressOK symbol
                            progressTitleTV.setGravity(Gravity.START);
                            progressTitleTV.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.white));
                            progressTitleTV.setTextColor(ContextCompat.getColor(mainActivity, R.color.black));
                            if (pressOKCircle != null) {
                                pressOKCircle.setVisibility(View.GONE);
                            }
                        }

                        // In duplicate mode the title is hidden entirely; the colors set above
                        // still apply for when it is shown again.
                        if (mainActivity.getIsPairedForPhoneReplicate()) {
                            progressTitleTV.setVisibility(View.GONE); // the "other device" name is already shown in the category list box, so no need for the actual name up here
                        } else {
                            progressTitleTV.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // set the number of files shown in the banner title
    public void setNumFilesThisTransfer(int numFiles_) {
        numFilesThisTransfer = numFiles_;
    }

    // set the banner text from the internal variables
    void setBannerTitle() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()) {
                        String bannerStr;
                        if (initiator) {
                            if (mainActivity.getIsPairedForPhoneReplicate()) {
                                bannerStr = mainActivity.getFSString(R.string.SENDING_LC) + "...";
                            } else {
                                bannerStr = mainActivity.getFSString(R.string.SENDING_ONE_FILE);
                                // Uses the plural string for more than one file. The "999" in it
                                // is replaced with numFilesThisTransfer below.
                                if (numFilesThisTransfer > 1) {
                                    bannerStr = mainActivity.getFSString(R.string.SENDING_MANY_FILES);
                                }
                            }
                        } else { // RECEIVER
                            if (mainActivity.getIsPairedForPhoneReplicate()) {
                                bannerStr = mainActivity.getFSString(R.string.RECEIVING_LC) + "...";
                            } else {
                                bannerStr = mainActivity.getFSString(R.string.RECEIVING_ONE_FILE);
                                if (numFilesThisTransfer > 1) {
                                    bannerStr = mainActivity.getFSString(R.string.RECEIVING_MANY_FILES);
                                }
                            }
                        }
                        bannerStr = bannerStr.replace("999", "" + numFilesThisTransfer);
                        TextView bannerTitleTV = (TextView) mainActivity.findViewById(R.id.banner_progress_title);
                        if (bannerTitleTV != null) {
                            bannerTitleTV.setText(bannerStr);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void setOtherDeviceName(final boolean initiator_, final String otherName_, final boolean sendingToMultipleDevices_,
                            final boolean connected_) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String name = "";
                    if (otherName_ != null && otherName_.trim().length() > 0) {
                        name = otherName_.trim();
                    }
                    boolean showSmallSpinWheelProgress = true;

                    String subTitleStr = mainActivity.getFSString(R.string.PRESS_OK_ON_THEM); // "Press OK on Other Phone..."
                    // Once connected, sending to several devices, or on a non-realtime transfer,
                    // there is no "press OK" wait, so the send text is shown without the spinner.
                    if (sendingToMultipleDevices_
                            || connected_
                            || (AppTracker.TRANSFER_TYPE.DEVICE_NON_REALTIME == mainActivity.currentTransferType)) { // if we have connected

                        subTitleStr = mainActivity.getFSString(R.string.SENDING_TO_THEM);
                        showSmallSpinWheelProgress = false; // don't show press-ok spin wheel after we've connected
                    }

                    if (name.length() == 0) { // if we don't know the name, just show "SENDING ..."
                        subTitleStr = mainActivity.getFSString(R.string.SENDING);
                        showSmallSpinWheelProgress = false;
                    }

                    // For the receiver this overrides the sender text chosen above and always
                    // turns the spinner on, unless duplicate mode turns it off below.
                    if (!initiator_) { // set receiving status if NOT initiator
                        showSmallSpinWheelProgress = true;

                        subTitleStr = mainActivity.getFSString(R.string.RECEIVING_FROM_THEM); // "Receiving from Other Phone..."
                        if (name.length() == 0) { // if we don't know who we're waiting for, just say "Receiving..."
                            subTitleStr = mainActivity.getFSString(R.string.RECEIVING_LC);
                        }
                    }

                    // if PhonebaseDuplicate mode, fix the name we show to be old phone/new phone
                    if (mainActivity.getIsPairedForPhoneReplicate()) {
                        showSmallSpinWheelProgress = false; // never show the progress wheel in Device Duplicate mode

                        // show NEW/OLD phone status
                        if (initiator_) {
                            // "XWYZ" is the placeholder in these strings. In duplicate mode it
                            // becomes the new-phone or old-phone label instead of the device name.
                            subTitleStr = subTitleStr.replace("XWYZ", mainActivity.getFSString(R.string.NEW_PHONE));
                        } else {
                            subTitleStr = subTitleStr.replace("XWYZ", mainActivity.getFSString(R.string.OLD_PHONE));
                        }
                    } else { // replace the XWYZ with the real name
                        subTitleStr = subTitleStr.replace("XWYZ", name);
                    }

                    setTitle(subTitleStr, showSmallSpinWheelProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * prepare the progress screen for an imminent wizard send
     * @param initiator_ true if we're the sender
     * @param isPhoneReplicate_ true if this is a send for a phone duplicate
     * @param bundleNumEachMediaType_ the total number of each media type that will be sent
     */
    void setProgressMode(boolean initiator_, boolean isPhoneReplicate_, BundleNumEachMediaType bundleNumEachMediaType_) {
        initiator = initiator_;
        this.mainActivity.setIsPairedForPhoneReplicate(isPhoneReplicate_);
        // Keeps its own copy of the counts so later category calculations use a snapshot taken at
        // the start of the send.
        this.bundleNumEachMediaType = new BundleNumEachMediaType(bundleNumEachMediaType_); // cache so we can modify UI for categories as each category is finished

        if (isPhoneReplicate_) { // going to be showing a bunch of text fields specially for phone duplicate mode
            this.setPhoneReplicateMode(true, initiator_, bundleNumEachMediaType_);
        } else {
            this.setPhoneReplicateMode(false, initiator_, bundleNumEachMediaType_);
        }

        if (initiator_ && isPhoneReplicate_) {
            mainActivity.appTracker.reportPhoneDuplicate(AppTracker.PHONE_DUPLICATE_ACTION.REPLICATING_AS_SENDER);
        }
    }

    /**
     * find the layout for the category and set its progress icon based on progressState_
     * @param mediaType_
     * @param progressState_
     */
    private void setProgressStateAndCategoryIcon(MelraRioSDK.MEDIA_TYPE mediaType_, PROGRESS_STATE progressState_) {
        RelativeLayout rl = this.getLayoutForMediaType(mediaType_);
        if (rl != null) {
            this.setWizardProgressIcon(rl, progressState_);
        }
    }

    /**
     * use the value of BundleNumEachMediaType and the given transferIdx_ to determine which category we are in the middle of transferring
     * @param transferIdx_ the "next" transfer IDX we are about to send, which is "one past" the file just sent
     * @return the MEDIA_TYPE the current file falls into
     */
    public MelraRioSDK.MEDIA_TYPE getCurrentWizardTransferMediaType(long transferIdx_) {
        MelraRioSDK.MEDIA_TYPE ret;
        if (null == bundleNumEachMediaType) {
            ret = MelraRioSDK.MEDIA_TYPE.CONTACTS;
        } else {
            long num = transferIdx_;

            num -= bundleNumEachMediaType.getNumMedia(MelraRioSDK.MEDIA_TYPE.CONTACTS);
            if (num < 0) {
                ret = MelraRioSDK.MEDIA_TYPE.CONTACTS;
            } else {
                num -= bundleNumEachMediaType.getNumMedia(MelraRioSDK.MEDIA_TYPE.PHOTOS);
                if (num < 0) {
                    ret = MelraRioSDK.MEDIA_TYPE.PHOTOS;
                } else {
                    num -= bundleNumEachMediaType.getNumMedia(MelraRioSDK.MEDIA_TYPE.VIDEOS);
                    if (num < 0) {
                        ret = MelraRioSDK.MEDIA_TYPE.VIDEOS;
                    } else {
                        num -= bundleNumEachMediaType.getNumMedia(MelraRioSDK.MEDIA_TYPE.APPS);
                        if (num < 0) {
                            ret = MelraRioSDK.MEDIA_TYPE.APPS;
                        } else {
                            num -= bundleNumEachMediaType.getNumMedia(MelraRioSDK.MEDIA_TYPE.AUDIO);
                            if (num < 0) {
                                ret = MelraRioSDK.MEDIA_TYPE.AUDIO;
                            } else {
                                num -= bundleNumEachMediaType.getNumMedia(MelraRioSDK.MEDIA_TYPE.FILES);
                                if (num < 0) {
                                    ret = MelraRioSDK.MEDIA_TYPE.FILES;
                                } else {
                                    num -= bundleNumEachMediaType.getNumMedia(MelraRioSDK.MEDIA_TYPE.CALL_LOGS);
                                    if (num < 0) {
                                        ret = MelraRioSDK.MEDIA_TYPE.CALL_LOGS;
                                    } else {
                                        num -= bundleNumEachMediaType.getNumMedia(MelraRioSDK.MEDIA_TYPE.SMS);
                                        if (num < 0) {
                                            ret = MelraRioSDK.MEDIA_TYPE.SMS;
                                        } else {
                                            ret = MelraRioSDK.MEDIA_TYPE.CONTACTS; // just do this for safety...so we don't make an assumption
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    private void setEmptyThumb() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()) {
                        if (!mainActivity.getIsPairedForPhoneReplicate()) { // only clear the thumb if NOT doing phone duplicate
                            ImageView thumbIV = (ImageView) mainActivity.findViewById(R.id.transfer_thumb);
                            if (thumbIV != null) {
                                thumbIV.setImageDrawable(null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setInitialThumb(String path_) {
        try {
            // Ignores blank paths and screens other than PROGRESS. Only the FILES type shows a
            // filename here.
            if (path_ != null && path_.trim().length() > 0 && ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()) {
                MelraRioSDK.MEDIA_TYPE mediaType = mainActivity.viewManager.getMediaTypeFromFileExtension(path_);
                setThumbIconBasedOnType(mediaType); // set the initial value so the UI flows better
                if (MelraRioSDK.MEDIA_TYPE.FILES == mediaType) {
                    setFilename(mainActivity.utils.getNameFromPath(path_));
                } else {
                    setFilename("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update the icon that is shown in the upper left above the current download/send file
     * @param mediaType_ the media type of the current file
     */
    private void setThumbIconBasedOnType(MelraRioSDK.MEDIA_TYPE mediaType_) {
        try {
            if (!mainActivity.getIsPairedForPhoneReplicate()) { // only set the thumb and filename if NOT doing phone duplicate
                ImageView thumbIV = (ImageView) mainActivity.findViewById(R.id.transfer_thumb);
                if (thumbIV != null) {
                    if (MelraRioSDK.MEDIA_TYPE.AUDIO == mediaType_) {
                        thumbIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_audio));
                    } else if (MelraRioSDK.MEDIA_TYPE.CONTACTS == mediaType_) {
                        thumbIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_misc));
                    } else if (MelraRioSDK.MEDIA_TYPE.FILES == mediaType_) {
                        thumbIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_text));
                    } else if (MelraRioSDK.MEDIA_TYPE.CALL_LOGS == mediaType_) {
                        thumbIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_text));
                    } else if (MelraRioSDK.MEDIA_TYPE.SMS == mediaType_) {
                        thumbIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_text));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set the small text at the very top, which says the filename that is being downloaded, or, any other relevant text we might want to show there
     * @param name_
     */
    private void setFilename(final String name_) {
        try {
            TextView nameTV = (TextView) mainActivity.findViewById(R.id.transfer_name);
            if (nameTV != null) {
                nameTV.setTypeface(mainActivity.appG.tfReg);
                nameTV.setText(name_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param path_ the path to create the thumb from
     */
    public void setThumb(final String path_) {
        try {
            if (!mainActivity.getIsPairedForPhoneReplicate()) { // only set the thumb and filename if NOT doing phone duplicate
                // A null path clears both the thumb and the filename label.
                if (null == path_) { // there might be a null path here
                    setEmptyThumb();
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()) {
                                setFilename("");
                            }
                        }
                    });
                } else {
                    final MelraRioSDK.MEDIA_TYPE downloadMediaType = mainActivity.viewManager.getMediaTypeFromFileExtension(path_);
                    // The thumbnail is built on the calling thread and only the view update is
                    // posted. A recycled bitmap is skipped when it arrives.
                    final Bitmap bm = mainActivity.utils.createTinyThumb(path_, downloadMediaType, 1);
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()) {
                                    if (bm != null) {
                                        ImageView thumbIV = (ImageView) mainActivity.findViewById(R.id.transfer_thumb);
                                        if (thumbIV != null && !bm.isRecycled()) {
                                            thumbIV.setImageBitmap(bm);
                                        }
                                    } else { // unable to load thumb -- set an icon appropriate for this file type (if there is one)
                                        setThumbIconBasedOnType(downloadMediaType);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // reset variables, call this when we leave this screen in any way
    public void onScreenExit() {
        stopEstimatedTimeUpdates();
        // Clears the remembered file so the next showScreen does not restore a thumb or name from
        // a previous transfer.
        numTransferredSoFar = -1; // set this negative so that we will always "refresh" when onTransferProgress() is first called
        currentFilePath = null;
        currentFileDisplayName = null;
    }

    /**
     * show the filename for the current file, chosen based on the file type inferred from path_
     */
    public void setCurrentFileDisplayName(final String path_, final String name_) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()) {
                        final MelraRioSDK.MEDIA_TYPE downloadMediaType = mainActivity.viewManager.getMediaTypeFromFileExtension(path_);
                        // Only generic files show their path name, and only contacts show the
                        // given display name. Other types show no name.
                        if (MelraRioSDK.MEDIA_TYPE.FILES == downloadMediaType) {
                            setFilename(mainActivity.utils.getNameFromPath(path_));
                        } else if (MelraRioSDK.MEDIA_TYPE.CONTACTS == downloadMediaType) {
                            setFilename(name_);
                        } else {
                            setFilename("");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * this is the "X MB / Y MB" that shows up below the progress bar
     * @param sizeStr_
     */
    private void setCurrentFileSizeProgressLabel(final String sizeStr_) {
        try {
            TextView sizeTV = (TextView) mainActivity.findViewById(R.id.progress_size);
            if (sizeTV != null) {
                sizeTV.setTypeface(mainActivity.appG.tfReg);
                sizeTV.setText(sizeStr_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set the icon for the category -> current icon in the wizard progress category that matches the file the user is currently copying right now
     */
    private void setCurrentlySendingWizardCategory(long numTransferredSoFar_) {
        try {
            if (bundleNumEachMediaType != null) {
                MelraRioSDK.MEDIA_TYPE newWizardMediaType = getCurrentWizardTransferMediaType(numTransferredSoFar_);
                mostRecentMediaTypeTransferred = newWizardMediaType;

                // Only on a change of category: the old row is marked done and the new one
                // current, so repeated updates within a category do no UI work.
                if (newWizardMediaType != previousWizardMediaType) { // just finished previous category -> set it to the "done" icon
                    setProgressStateAndCategoryIcon(previousWizardMediaType, PROGRESS_STATE.DONE);

                    // set this new item's icon to spin wheel
                    setProgressStateAndCategoryIcon(newWizardMediaType, PROGRESS_STATE.CURRENT);
                    previousWizardMediaType = newWizardMediaType;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * use the existing categories/#_files for each category and the start index of an ongoing dup
     * to show "X/Y" for each category
     * @param startIdxForDuplicate_
     */
    private void initializeCategoriesProgressState(int startIdxForDuplicate_) {
        if (null == bundleNumEachMediaType) {
            // do nothing, this is not a duplicate
            return;
        }
        long num = 0;
        boolean foundCurrent = false;

        for (MelraRioSDK.MEDIA_TYPE cat : MelraRioSDK.MEDIA_TYPE.values()) {
            long numMediaThisType = bundleNumEachMediaType.getNumMedia(cat);
            num += numMediaThisType;

            // A category counts as done when the cumulative total through it is at or below the
            // start index. Categories after the current one get their plain "name (count)" title.
            if (num <= startIdxForDuplicate_) { // we have dup'd this entire category already
                Log.e(TAG, "setting media " + cat.name() + " to DONE, num == " + num + ", startIdxForDuplicate == " + startIdxForDuplicate_);
                setProgressStateAndCategoryIcon(cat, PROGRESS_STATE.DONE);
                setCatTitleAndNumSentXOfY(cat, numMediaThisType, numMediaThisType);
            } else { // either set this one to current (spin wheel icon) or we have already found the current one
                Log.e(TAG, "media " + cat.name() + " should be current, num == " + num + ", startIdxForDuplicate == " + startIdxForDuplicate_);
                if (!foundCurrent) {
                    foundCurrent = true;
                    setCurrentlySendingWizardCategory(startIdxForDuplicate_);
                    // Example: contacts 5 and photos 20 with a start index of 12 makes photos
                    // current at 12 - 5 = 7, shown as "7/20".
                    setCatTitleAndNumSentXOfY(cat, startIdxForDuplicate_ - (num - numMediaThisType), numMediaThisType);
                } else {
                    String text = mainActivity.utils.createCategoryNameForUI(cat, numMediaThisType);
                    setCategoryNameOnUI(text, cat, R.color.gray12);
                }
            }
        }
    }

    private void setCategoryNameOnUI(String catNameStr_, MelraRioSDK.MEDIA_TYPE mediaType_, int colorID_) {
        try {
            RelativeLayout catRL = this.getLayoutForMediaType(mediaType_);
            if (null != catRL) {
                TextView nameTV = (TextView) catRL.findViewById(R.id.wizard_cat_name); // update the text on the TextView to "Contacts (1)", etc.
                if (null != nameTV) {
                    nameTV.setText(catNameStr_);
                    nameTV.setTextColor(ContextCompat.getColor(mainActivity, colorID_));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////
    public void onStartDownloadFile(String path_) {
        currentDownloadPath = path_;
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                setCurrentFileSizeProgressLabel(""); // clear out the size label at the start of every file
            }
        });
    }

    /**
     * as we get ready to send an item, clear the previous file's size label in preparation for showing the progress on the next file
     * also, perform estimated time remaining operations: start the timer once more than 30MB have gone over
     */
    public void onStartSendOfFile(String path_, String name_, long sizeBytesActualFileSending_, long sizeBytesOrigFile_) {
        try {
            // The start time is reset only at the very first file of a send, or the first file
            // after a resume. On a resume that is when bytesTotalSentSoFar still equals the value
            // saved in bytesSentAtStartOfResume. numBytesSentCurrentFile must be 0, meaning
            // nothing of a previous file is waiting to be added to the total.
            if ((0 == numBytesSentCurrentFile) &&
                    ((0 == mainActivity.bytesTotalSentSoFar) || (mainActivity.bytesTotalSentSoFar == mainActivity.bytesSentAtStartOfResume))) { // either first file or first file on a resume to send
                timeStartedSending = System.currentTimeMillis();
            }

            setThumb(path_);
            setCurrentFileDisplayName(path_, name_);
            currentFilePath = path_; // in case we need to refresh this
            this.currentFileDisplayName = name_;
            // Adds the finished previous file's bytes to the running total before the per-file
            // counter is reset. This order matters: reversing these two lines would lose every
            // file's bytes.
            mainActivity.bytesTotalSentSoFar += numBytesSentCurrentFile;
            numBytesSentCurrentFile = 0;

            // if this is a photo, save the size so that we can get a better estimate later
            if (mainActivity.getIsPairedForPhoneReplicate()
                    && (MelraRioSDK.MEDIA_TYPE.PHOTOS == mainActivity.viewManager.getMediaTypeFromFileExtension(path_))) {
                try {
                    Log.d(TAG, "onTransferSendFileStarted: setting idx " + sizePhotosCurrentSendIdx + " to " + sizeBytesActualFileSending_);
                    // Records the photo's size as actually sent, which may be compressed, not the
                    // original size. The array was sized in setInitialTotalBytesSendingForWizard,
                    // so an index past its end throws and is swallowed here.
                    sizePhotosCurrentSend[sizePhotosCurrentSendIdx] = sizeBytesActualFileSending_;
                    sizePhotosCurrentSendIdx++;
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }

            // The estimate starts only once more than BYTES_THRESHOLD_TO_SHOW_TIME_ESTIMATE (30
            // MB) has gone out in this session. It starts at most once per send, because
            // showingTimeEstimate is reset only in initForNewPhoneReplicateSend.
            if (mainActivity.getIsPairedForPhoneReplicate()
                    && !showingTimeEstimate
                    && ((mainActivity.bytesTotalSentSoFar - mainActivity.bytesSentAtStartOfResume) > BYTES_THRESHOLD_TO_SHOW_TIME_ESTIMATE)) {
                this.startShowingEstimatedTimeRemaining();
            }

            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    setCurrentFileSizeProgressLabel(""); // clear out the size label at the start of every file
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update the time estimate shown on the progress screen
     * @param timeStr_ ex: "3 minutes 20 seconds"
     */
    private void updateEstimatedTimeRemainingUI(final String timeStr_) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()) {
                        TextView tv = (TextView) mainActivity.findViewById(R.id.wizardSendRemainingTime);
                        tv.setVisibility(View.VISIBLE);
                        String text = mainActivity.getFSString(R.string.ESTIMATED_TIME_REMAINING);
                        text = text.replace("XWYZ", timeStr_);
                        tv.setText(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * calculates the estimated time remaining for the wizard file send, based on time elapsed so far and # bytes send, total #
     * bytes to be sent
     */
    private void computeMillisRemainingWizardSend() {
        try {
            long timeSinceSendStartMillis = System.currentTimeMillis() - timeStartedSending;
            float timeSinceSendStartSeconds = (float) timeSinceSendStartMillis / 1000f;
            long bytesSoFarInThisSession = mainActivity.bytesTotalSentSoFar + numBytesSentCurrentFile - mainActivity.bytesSentAtStartOfResume;
            // The rate covers only this session: bytes already sent before a resume are
            // subtracted, so a resumed send is not credited with earlier throughput. If
            // timeStartedSending equals now, this divides by zero and the float becomes Infinity
            // or NaN, not an exception.
            float bytesPerSecond = (float) bytesSoFarInThisSession / timeSinceSendStartSeconds;
            if (bytesPerSecond < 0) {
                bytesPerSecond = 0;
            }

            // Must run before bytesRemaining is computed, because it replaces totalBytesSending
            // with the compressed-photo estimate when compression is on.
            recomputeTotalBytesSending(); // if we have photo sizes, then the estimate is based on if the photos will be compressed

            long bytesRemaining = totalBytesSending - bytesSoFarInThisSession;
            if (bytesRemaining < 0) {
                bytesRemaining = 0;
            }
            // Example: 90,000,000 bytes remaining at 1,500,000 bytes/s gives 60 seconds, which is
            // 60,000 ms. When bytesPerSecond is 0, the float division gives Infinity, or NaN if
            // bytesRemaining is also 0.
            float secondsRemaining = bytesRemaining / bytesPerSecond;
            millisRemainingWizardSend = (long) (secondsRemaining * 1000f);

            Log.d(TAG, "-------------");
            Log.d(TAG, "bps: " + bytesPerSecond + ", total: " + totalBytesSending + "m soFar: " + bytesSoFarInThisSession + ", remain: " + bytesRemaining
                    + " sec: " + secondsRemaining);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * recompute the total bytes being sent for the estimated time remaining, taking into account photos being resized
     */
    private void recomputeTotalBytesSending() {
        if (false == mainActivity.viewManager.screenWizardCat.getPrefSendCompressed()) {
            totalBytesSending = mainActivity.viewManager.screenWizardCat.getTotalBytesSelectedTypes(sendingToIPhone, true, true); // include photos (even though they're uncompressed)
        } else { // they're sending compressed, so use the actual sizes of the photos sent so far and a guess for the rest
            long totalBytesSendingNoPhotos = mainActivity.viewManager.screenWizardCat.getTotalBytesSelectedTypes(sendingToIPhone, true, false); // skip photos so that we can estimate the photo transfer sizes based on actuals sent so far, and fill in guess for rest
            int numPhotos = mainActivity.viewManager.screenWizardCat.getNumPhotosInThisSend();
            long sizePhotos = 0;
            if (numPhotos > 0) {
                // Counts only the photo sizes recorded so far by onStartSendOfFile. If more photos
                // are sent than getNumPhotosInThisSend() reported, the array write there throws
                // and is swallowed, so the index stops at the array length.
                int numSent = sizePhotosCurrentSendIdx;
                for (int i = 0; i < numSent; i++) {
                    sizePhotos += sizePhotosCurrentSend[i];
                }
                Log.d(TAG, "numSent: " + numSent + ", sizePhotos: :" + sizePhotos);

                int numPhotosNotSentYet = numPhotos - numSent;
                // guess that each compressed photo is ~300KB
                long guessPerPhoto = 300 * 1000;
                sizePhotos += (numPhotosNotSentYet * guessPerPhoto);
                Log.d(TAG, "numPhotosNotSentYet: " + numPhotosNotSentYet + ", guess: " + guessPerPhoto + ", sizeNotSentGuess:" + (numPhotosNotSentYet * guessPerPhoto));
            }
            totalBytesSending = totalBytesSendingNoPhotos + sizePhotos;
            Log.d(TAG, "totalBytesSending: " + totalBytesSending + ", which is " + ((float) totalBytesSending / 1024f) + "KB");
        }
    }

    /**
     * this runnable is fired every second for the estimated time remaining, and it decides if we need to recompute the duration or not
     */
    private void startShowingEstimatedTimeRemaining() {
        Log.d(TAG, "START SHOWING TIME ESTIMATE");
        if (false == showingTimeEstimate) {
            showingTimeEstimate = true;
            // Sets the first recompute gap to 30 seconds. Because timeLastEstimatedTimeRecompute
            // starts at 0, the first tick always recomputes immediately; later recomputes wait
            // this long.
            millisUntilNextEstimatedTimeRecompute = 30 * 1000;
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Created inside runOnUiThread so the Handler binds to the main looper, and
                    // every tick runs on the UI thread.
                    timeHandler = new Handler();
                    timeRunnable = new Runnable() {
                        public void run() {
                            try {
                                long timeNow = System.currentTimeMillis();
                                // Recomputes the estimate only when the current interval has
                                // elapsed, 30 seconds at first and 10 seconds once under a minute
                                // remains. Between recomputes the value just counts down by one
                                // tick per second, so the display moves smoothly instead of
                                // jumping on every byte-rate change.
                                if ((timeNow - timeLastEstimatedTimeRecompute) > millisUntilNextEstimatedTimeRecompute) { // it's been long enough to recompute
                                    computeMillisRemainingWizardSend();
                                    timeLastEstimatedTimeRecompute = timeNow;
                                    if (millisRemainingWizardSend < 60 * 1000) { // if there's less than a minute, then recompute every 10 seconds
                                        millisUntilNextEstimatedTimeRecompute = 10 * 1000;
                                    }
                                } else { // doing smooth change
                                    millisRemainingWizardSend -= millisIntervalToUpdateEstimateTime;
                                }
                                if (millisRemainingWizardSend < 0) {
                                    millisRemainingWizardSend = 0;
                                    stopEstimatedTimeUpdates();
                                }
                                updateEstimatedTimeRemainingUI(mainActivity.utils.makeTimeStringForMillis(millisRemainingWizardSend));
                            } finally {
                                // Runs in a finally block so the next one-second tick is always
                                // posted, even if computing or formatting throws. The same applies
                                // after stopEstimatedTimeUpdates() inside this run: the repost
                                // happens after removeCallbacks, so ticks continue at zero until
                                // onScreenExit stops them again.
                                timeHandler.postDelayed(timeRunnable, millisIntervalToUpdateEstimateTime);
                            }
                        }
                    };
                    // timeRunnable was just assigned, so this runs the first tick immediately, and
                    // each tick after that reposts itself.
                    if (timeRunnable != null) {
                        timeRunnable.run();
                    }
                }
            });
        }
    }

    private void stopEstimatedTimeUpdates() {
        Log.d(TAG, "STOP ESTIMATED TIME UPDATES");
        // removeCallbacks cancels only ticks that are queued. The Handler is null until the
        // estimate has been started once.
        if (timeHandler != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }

    public void reportPauseIfPhoneDuplicate() {
        try {
            if (mainActivity.getIsPairedForPhoneReplicate()) {
                if (initiator) {
                    mainActivity.appTracker.reportDuplicatePaused(mainActivity.bytesTotalSentSoFar, totalBytesSending);
                } else { // RECEIVER
                    mainActivity.appTracker.reportDuplicatePausedReceiveTime(System.currentTimeMillis() - mainActivity.timeStartedReceiving);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * manage the BACK button on the progress screen -- need to ask the user if they want to cancel the transfer
     */
    public void onBackPressed() {
        try {
            this.askUserToConfirmCancel(); // treat back on the progress screen as a request to cancel
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * manage the UI for phone duplicate: show list of wizard categories to the left, show "X/Y" file transfers,
     * show "X MB / Y MB" under the progress bar, and show a "stop" button below the main body
     * @param isPhoneDuplicateFlag_ true to enable, false to disable
     * @param initiator_ true if this is the initiator of the transfer (sending side)
     */
    public void setPhoneReplicateMode(final boolean isPhoneDuplicateFlag_, final boolean initiator_, final BundleNumEachMediaType bundleNumEachMediaType_) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // get handles to all the views we might want to show/hide
                    ScrollView progressSV = (ScrollView) mainActivity.findViewById(R.id.wizardProgressScrollView);
                    RelativeLayout receiveRL = (RelativeLayout) mainActivity.findViewById(R.id.duplicate_receive_body);
                    RelativeLayout buttonStopRL = (RelativeLayout) mainActivity.findViewById(R.id.duplicateStopButton);
                    LinearLayout progressBarDuplicateLL = (LinearLayout) mainActivity.findViewById(R.id.progress_bar_duplicate_layout);

                    if (isPhoneDuplicateFlag_) {
                        if (initiator_) { // show view when SENDER
                            if (progressSV != null) {
                                progressSV.setVisibility(View.VISIBLE); // show the category icon view for each of the wizard categories
                            }
                            if (receiveRL != null) {
                                receiveRL.setVisibility(View.GONE); // don't show receive body when sending
                            }
                            if (progressBarDuplicateLL!= null) {
                                progressBarDuplicateLL.setVisibility(View.VISIBLE); // visible when sending
                            }
                        } else { // receiver
                            if (progressSV != null) {
                                progressSV.setVisibility(View.GONE); // hide the category icon view for each of the wizard categories
                            }
                            if (receiveRL != null) {
                                receiveRL.setVisibility(View.VISIBLE); // show everything for receive stuff
                            }
                            if (progressBarDuplicateLL!= null) {
                                progressBarDuplicateLL.setVisibility(View.GONE); // gone when receiving
                            }
                        }
                        LinearLayout progressBarLL = (LinearLayout) mainActivity.findViewById(R.id.progress_bar_layout);
                        if (progressBarLL != null) {
                            progressBarLL.setVisibility(View.GONE); // always hide the per-file progress bar in phone duplicate mode
                        }
                        TextView cancelTV = (TextView) mainActivity.findViewById(R.id.banner_progress_cancel);
                        if (cancelTV != null) {
                            cancelTV.setVisibility(View.GONE); // we only have the button at the bottom, so get rid of the top cancel
                        }
                        if (buttonStopRL != null) {
                            buttonStopRL.setVisibility(View.VISIBLE); // in phone copy mode, they need the stop button on the bottom
                            TextView tv = (TextView) buttonStopRL.findViewById(R.id.duplicateStopButtonText);
                            // Shows Pause only when the sender knows the receiver supports pausing
                            // a duplicate. Otherwise the sender gets Cancel, and the receiver gets
                            // no button.
                            if (initiator_ && mainActivity.viewManager.screenWizardCat.getDoesRecvSupportDupPause()) {
                                tv.setText(mainActivity.getFSString(R.string.PAUSE));
                                buttonStopRL.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        askUserToConfirmPause();
                                    }

                                });
                            } else if (!initiator_) { // we're the receiver, hide the stop button...they'll have to STOP from the sender's side
                                buttonStopRL.setVisibility(View.GONE);
                            } else { // show the CANCEL in the button
                                tv.setText(mainActivity.getFSString(R.string.CANCEL));
                                buttonStopRL.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View view) {
                                        askUserToConfirmCancel();
                                    }

                                });
                            }
                        }
                        initWizardProgressCatVisibility(bundleNumEachMediaType_); // remove categories that don't have any files

                        // mark the categories up to the start idx as done
                        if (mainActivity.getPhoneDuplicateResumeMode()) {
                            initializeCategoriesProgressState(mainActivity.startIdxForDuplicate);
                        }

                        // Resets the tracked category so the next category change starts from
                        // contacts. Rows already marked for a resume keep their state.
                        previousWizardMediaType = MelraRioSDK.MEDIA_TYPE.CONTACTS;

                        hideThumbnailAndThumbText();
                    } else { // not phone duplicate mode
                        if (buttonStopRL != null) {
                            buttonStopRL.setVisibility(View.GONE); // hide the Stop button
                        }
                        if (progressSV != null) {
                            progressSV.setVisibility(View.GONE); // hide the category list
                        }
                        if (receiveRL != null) {
                            receiveRL.setVisibility(View.GONE); // hide the duplicate receive body
                        }
                        if (progressBarDuplicateLL != null) {
                            progressBarDuplicateLL.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * hide the thumbnail and the thumb text that shows a small version of the current file being sent in the upper left of the progress screen, and the
     * small text at the top which shows the filename
     */
    private void hideThumbnailAndThumbText() {
        try {
            ImageView thumbIV = (ImageView) mainActivity.findViewById(R.id.transfer_thumb);
            if (thumbIV != null) {
                thumbIV.setVisibility(View.GONE);
            }
            TextView thumbTV = (TextView) mainActivity.findViewById(R.id.transfer_name);
            if (thumbTV != null) {
                thumbTV.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RelativeLayout getLayoutForMediaType(MelraRioSDK.MEDIA_TYPE mediaType_) {
        RelativeLayout layoutRL;
        switch (mediaType_) {
            case CONTACTS:
                layoutRL = contactsRL;
                break;
            case PHOTOS:
                layoutRL = photosRL;
                break;
            case VIDEOS:
                layoutRL = videosRL;
                break;
            case APPS:
                layoutRL = appsRL;
                break;
            case AUDIO:
                layoutRL = audioRL;
                break;
            case FILES:
                layoutRL = filesRL;
                break;
            case CALL_LOGS:
                layoutRL = callLogsRL;
                break;
            case SMS:
                layoutRL = smsLogsRL;
                break;
            default:
                layoutRL = null;
                break;
        }
        return layoutRL;
    }

    private String getCategoryNameForMediaType(MelraRioSDK.MEDIA_TYPE mediaType_) {
        String fsString;
        switch (mediaType_) {
            case CONTACTS:
                fsString = mainActivity.getFSString(R.string.CONTACTS_NUM);
                break;
            case PHOTOS:
                fsString = mainActivity.getFSString(R.string.PHOTOS_NUM);
                break;
            case VIDEOS:
                fsString = mainActivity.getFSString(R.string.VIDEOS_NUM);
                break;
            case APPS:
                fsString = mainActivity.getFSString(R.string.APPS_NUM);
                break;
            case AUDIO:
                fsString = mainActivity.getFSString(R.string.AUDIO_NUM);
                break;
            case FILES:
                fsString = mainActivity.getFSString(R.string.FILES_NUM);
                break;
            case CALL_LOGS:
                fsString = mainActivity.getFSString(R.string.CALL_LOGS_NUM);
                break;
            case SMS:
                fsString = mainActivity.getFSString(R.string.SMS_NUM);
                break;
            default:
                fsString = "";
                break;
        }
        return fsString;
    }

    /**
     * set whether this device is the SENDER or the RECEIVER
     * @param initiator_ true if this device is the SENDER
     */
    public void setInitiator(boolean initiator_) {
        this.initiator = initiator_;
    }

    /**
     * set the UI on the progress screen, so they can tell whether we are transferring by AWS or RTC
     * @param transferType_
     */
    public void setTransferType(final MelraRioSDK.TRANSFER_TYPE transferType_) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView tv = (TextView) mainActivity.findViewById(R.id.banner_transfer_type);
                    if (tv != null) {
                        if (MelraRioSDK.TRANSFER_TYPE.UNKNOWN == transferType_) {
                            // The banner shows "." for an unknown transfer type, "A" for AWS and
                            // "R" for RTC. Other values leave the text unchanged.
                            tv.setText(".");
                        } else if (MelraRioSDK.TRANSFER_TYPE.AWS == transferType_) {
                            tv.setText("A");
                        } else if (MelraRioSDK.TRANSFER_TYPE.RTC == transferType_) {
                            tv.setText("R");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initDuplicateResumeUI() {
        try {
            if ((mainActivity.getPhoneDuplicateResumeMode()) && (null != mainActivity.pairingBundleForOngoingDup)) {
                int startNum = this.mainActivity.utils.parseIntFromString(mainActivity.pairingBundleForOngoingDup.startingAtFileNum);
                long totalNumFilesTransferring;
                if (initiator) { // on sending side, get the total from the categories of the current phone duplicate
                    BundleNumEachMediaType bundleNumEachMediaType = mainActivity.appRMS.getNumFilesCurrentPhoneDuplicate();
                    totalNumFilesTransferring = bundleNumEachMediaType.getTotalMediaAllCategories();
                } else { // receiving side, get total from the pairing bundle
                    totalNumFilesTransferring = mainActivity.pairingBundleForOngoingDup.numFiles;
                }
                // On resume, the counts shown start from the saved starting file number, before
                // any new progress callback arrives.
                updateNumTransferredSoFarPhoneDuplicateMode(startNum - mainActivity.startIdxForDuplicate, totalNumFilesTransferring - mainActivity.startIdxForDuplicate);

                if (initiator) {
                    // On resume, the sender's bar, byte label and category rows are refreshed
                    // right away from the saved byte total and start index.
                    updateProgressBarPhoneDuplicate(mainActivity.bytesTotalSentSoFar, totalBytesSending);
                    setPhoneReplicateSendBytesUIString(mainActivity.bytesTotalSentSoFar, totalBytesSending);
                    setCurrentlySendingWizardCategory(startNum);
                    setAllCatTitlesNumSentUpToCurrent(startNum);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
