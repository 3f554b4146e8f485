/*
 * Builds and drives the screen shown once a transfer ends, for both ordinary send/receive and
 * phone duplication. While files arrive, downloadComplete sorts each path into a per-type list or
 * flag, and scanFile passes photos and videos to the media scanner, counting the scans still
 * pending. showScreen then picks the duplicate or regular layout, and setResults fills in the
 * title texts. In regular mode the done button resets the lists, returns to the file picker and
 * shows an interstitial. In duplicate mode the done button runs a fixed import sequence:
 * goToFirstImportScreen and then repeated doNextImportScreen calls, driven by the importFlag
 * fields.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.MelraRioSDK;
import com.melrario.lightning.MelraRioSDK.MEDIA_TYPE;

import java.util.ArrayList;

// Screen shown after a transfer finishes, listing what was sent or received.

public class ScreenTransferComplete {

    /**
     * Log tag used by the Log.d calls in downloadComplete and scanFile.
     */
    private final static String TAG = "ScreenTransferComplete";

    /**
     * 6 * 1000 = 6000 ms between setResults on the sending side and the automatic interstitial;
     * leaving the screen sooner shows it earlier and cancels the pending callback.
     */
    private static final long DELAY_BEFORE_SHOWING_INTERSTITIAL_MILLIS = 6 * 1000;

    /**
     * Each per-type list stays null until addPathToArrayList creates it for the first path of that
     * type. showScreenRegularTransfer hides a section only when its list is null, so a non-null
     * list shows its section even when it is empty.
     */
    private ArrayList<String> justReceivedPathsPhotos = null;
    private ArrayList<String> justReceivedPathsVideos = null;
    private ArrayList<String> justReceivedFiles = null;
    /**
     * Unlike the other lists, these two can also be replaced wholesale through setPathsToApps and
     * setPathsToContacts, and both are handed to the import screens.
     */
    public ArrayList<String> justReceivedApps = null;
    public ArrayList<String> justReceivedContactsList = null;
    /**
     * Set by askUserForRatingWhenScreenIsDismissed and read only by the regular screen's done
     * button; resetForNewTransfer clears it.
     */
    private boolean askUserForRating = false;

    private boolean tipAnimationFlag = true;
    /**
     * True when this device was the sender; setResults sets it, and showInterstitialAd uses it to
     * choose AFTER_SEND or AFTER_RECEIVE. It stays true until setResults is first called.
     */
    private boolean initiator = true;
    /**
     * Media scans started but not yet completed. The scan callback reloads thumbnails only once
     * this count is at or below zero and transferCompleted is true; within this class,
     * transferCompleted is only cleared, in resetScanFileCount.
     */
    public int scanFileCount = 0;
    public boolean transferCompleted = false;
    private LinearLayoutManager layoutManagerPhotosStrip;
    private LinearLayoutManager layoutManagerVideosStrip;

    private Handler tipHandler;
    private Runnable tipRunnable;

    /**
     * Set by downloadComplete when an SMS or call log file arrives, or set directly through
     * setDidReceiveSMSLog. The SMS flag schedules the SMS import screen. Both flags are cleared by
     * resetForNewTransfer.
     */
    private boolean receivedSMSFileDuringDuplicate = false;
    private boolean receivedCallLogDuringDuplicate = false;

    /**
     * Counted in downloadComplete's fallback branch, where audio and every other unclassified file
     * land; zeroed in resetForNewTransfer.
     */
    private int numAudioReceived = 0;
    private int numFilesReceived = 0;

    /**
     * The ShouldBeDone flags say which import screens apply, and the IsDone flags record which
     * ones have already been launched. Together they let doNextImportScreen move forward one step
     * per call.
     */
    boolean importFlagSMSShouldBeDone = false;
    boolean importFlagContactsShouldBeDone = false;
    boolean importFlagAppsShouldBeDone = false;

    boolean importFlagSMSIsDone = false;
    boolean importFlagContactsIsDone = false;
    boolean importFlagAppsIsDone = false;
    /**
     * Guards the finishing calls at the end of the import sequence, so they run once per sequence.
     */
    boolean importFlagAllDone = false;

    private MainActivity mainActivity;
    private Typeface tfBold;
    private Typeface tfReg;

    /**
     * Both typefaces come from FontCache and are applied to button and subtitle texts. The
     * duplicate title uses the activity's own tfReg instead.
     */
    ScreenTransferComplete(MainActivity mainActivity_) {
        mainActivity = mainActivity_;
        tfBold = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
        tfReg = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);
    }

    /**
     * Clearing each list before nulling it also empties that list object wherever else it is
     * referenced, such as a list passed in through setPathsToApps. Import flags, initiator,
     * scanFileCount and transferCompleted are not touched here.
     */
    public void resetForNewTransfer(){
        try{
            if (justReceivedPathsPhotos!=null){ justReceivedPathsPhotos.clear(); }
            justReceivedPathsPhotos = null;
            if (justReceivedPathsVideos!=null){ justReceivedPathsVideos.clear(); }
            justReceivedPathsVideos=null;
            if (justReceivedApps!=null){ justReceivedApps.clear(); }
            justReceivedApps = null;
            if (justReceivedFiles!=null){ justReceivedFiles.clear(); }
            justReceivedFiles = null;
            if (justReceivedContactsList!=null){ justReceivedContactsList.clear(); }
            justReceivedContactsList = null;

            askUserForRating = false;
            receivedSMSFileDuringDuplicate = false;
            receivedCallLogDuringDuplicate = false;
            numAudioReceived = 0;
            numFilesReceived = 0;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Only the regular screen's done button reads this; leaving by back or leaving the duplicate
     * screen does not prompt.
     */
    public void askUserForRatingWhenScreenIsDismissed(){
        askUserForRating = true;
    }
    
    /**
     * interstitialAdShown is cleared first so that the sender's ad can be shown once for this
     * screen. The mode is chosen from whether the activity is paired for phone replication.
     */
    public void showScreen(){
        interstitialAdShown = false;
        if (mainActivity.getIsPairedForPhoneReplicate()){
            screenMode = SCREEN_MODE.DUPLICATE;
            showScreenDuplicate();
        }
        else{
            screenMode = SCREEN_MODE.REGULAR;
            showScreenRegularTransfer();
        }

    }
    enum SCREEN_MODE{
        DUPLICATE,
        REGULAR
    };
    private SCREEN_MODE screenMode;

   /**
    * Title and button text depend on getAreThereImportsNeeded. The done button always calls
    * goToFirstImportScreen; when no import applies, that call goes straight to the finishing step
    * of doNextImportScreen.
    */
   public void showScreenDuplicate(){
       try{
           mainActivity.setContentView(R.layout.screen_transfer_complete_duplicate);

           // if there are import screens to do after this one
           boolean importsNeedToBeDoneAfterThisScreen = getAreThereImportsNeeded();

           TextView titleTV = (TextView) mainActivity.findViewById(R.id.banner_progress_title);
           if (titleTV!=null){
               if (importsNeedToBeDoneAfterThisScreen){
                   titleTV.setText(mainActivity.getFSString(R.string.READY_TO_IMPORT));
               }
               else {
                   titleTV.setText(mainActivity.getFSString(R.string.DUPLICATE_FINISHED));
               }
               titleTV.setTypeface(mainActivity.appG.tfReg);
           }

           TextView doneButtonText = (TextView) mainActivity.findViewById(R.id.successButtonDoneText);
           // while I'm here might as well do this
           if (doneButtonText != null){
               doneButtonText.setTypeface(tfReg);
               if (importsNeedToBeDoneAfterThisScreen){
                   doneButtonText.setText(mainActivity.getFSString(R.string.NEXT));
               }
               else {
                   doneButtonText.setText(mainActivity.getFSString(R.string.DONE));
               }
           }

           RelativeLayout doneRL = (RelativeLayout) mainActivity.findViewById(R.id.successButtonDone);
           if (doneRL != null){
               doneRL.setVisibility(View.VISIBLE);
               doneRL.setOnClickListener(
                       new View.OnClickListener() {
                           @Override
                           public void onClick(View v){
                               goToFirstImportScreen();
                           }
                       });
           }
           try{
               // show the transferred categories with their counts, hide the others
               BundleNumEachMediaType numReceivingMeta = mainActivity.viewManager.screenProgress.bundleNumEachMediaType;
               if (numReceivingMeta != null){
                   for (MEDIA_TYPE mediaType : MelraRioSDK.MEDIA_TYPE.values()) {
                       RelativeLayout rl = getRelativeLayoutForMediaType(mediaType);

                       if (rl != null){
                           // For example, 3 contacts and 0 videos: the contacts row gets its "..."
                           // icon and a name built from 3, and the videos row is set to GONE.
                           if (numReceivingMeta.getNumMedia(mediaType) > 0) {
                               setCategoryDupVisible(rl, mediaType, (int) numReceivingMeta.getNumMedia(mediaType));
                           }
                           else{
                               // hide the ones not done
                               rl.setVisibility(View.GONE);
                           }
                       }
                   }
               }
           }
           catch (Exception ex){
               ex.printStackTrace();
           }

       }
       catch (Exception ex){
           ex.printStackTrace();
       }


   }
    /**
     * Maps each media type to its row in the duplicate layout. Any type not listed returns null,
     * and the caller skips null rows.
     */
    private RelativeLayout getRelativeLayoutForMediaType(MEDIA_TYPE mediaType_){
        RelativeLayout layout = null;
        switch (mediaType_){
            case CONTACTS : layout = (RelativeLayout) mainActivity.findViewById(R.id.dupItemContacts);
                break;
            case PHOTOS : layout = (RelativeLayout) mainActivity.findViewById(R.id.dupItemPhotos);
                break;
            case VIDEOS : layout = (RelativeLayout) mainActivity.findViewById(R.id.dupItemVideos);
                break;
            case APPS : layout = (RelativeLayout) mainActivity.findViewById(R.id.dupItemApps);
                break;
            case AUDIO: layout = (RelativeLayout) mainActivity.findViewById(R.id.dupItemAudio);
                break;
            case FILES: layout = (RelativeLayout) mainActivity.findViewById(R.id.dupItemFiles);
                break;
            case CALL_LOGS: layout = (RelativeLayout) mainActivity.findViewById(R.id.dupItemCallLogs);
                break;
            case SMS: layout = (RelativeLayout) mainActivity.findViewById(R.id.dupItemSMS);
                break;
            default:
                break;
        }

        return layout;
    }

    /**
     * Rebuilds the plan from the current state and clears every IsDone flag, so each call restarts
     * the sequence from the beginning. Contacts import also applies when the SDK reports that the
     * combined contacts file exists, even if no contact paths were received.
     */
    private void determineWhichImportScreensShouldBeDone(){
        try{
            importFlagSMSShouldBeDone = false;
            importFlagContactsShouldBeDone = false;
            importFlagAppsShouldBeDone = false;

            importFlagSMSIsDone = false;
            importFlagContactsIsDone = false;
            importFlagAppsIsDone = false;
            importFlagAllDone = false;

            if (receivedSMSFileDuringDuplicate) {
                importFlagSMSShouldBeDone = true;
            }

            if (justReceivedContactsList != null && justReceivedContactsList.size() > 0  ||
                    mainActivity.melraRioSDK.getDoesCombineContactsFileForDuplicateImportExist()) {
                importFlagContactsShouldBeDone = true;
            }

            if (justReceivedApps != null && justReceivedApps.size() > 0) {
                importFlagAppsShouldBeDone = true;
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * The order is fixed: SMS, then contacts, then apps. Each call launches the first pending
     * screen, marks it done before launching, and returns. For example, with contacts and apps but
     * no SMS: the first call shows contacts, the second shows apps, the third runs the finishing
     * step, and later calls do nothing.
     */
    public void doNextImportScreen(boolean showDoneMessage_){
        try{
            if (importFlagSMSShouldBeDone && !importFlagSMSIsDone){
                importFlagSMSIsDone = true;
                // The SMS screen also receives the app and contact lists.
                mainActivity.viewManager.createAndShowImportSMSScreen(justReceivedApps, justReceivedContactsList);
                return;
            }
            else if (importFlagContactsShouldBeDone && !importFlagContactsIsDone){
                importFlagContactsIsDone = true;
                // On the free version, the contacts tab is unlocked for this session before the
                // contacts import screen is shown.
                if (!mainActivity.appRMS.getIsPaidVersion()){
                    // unlocked only for this session
                    mainActivity.viewManager.screenFilePicker.unlockContactsTabForThisSession();
                }
                mainActivity.viewManager.createAndShowImportContactsScreen(justReceivedContactsList, justReceivedApps);
                return;
            }
            else if (importFlagAppsShouldBeDone && !importFlagAppsIsDone){
                importFlagAppsIsDone = true;
                mainActivity.viewManager.createAndShowImportAppsScreen(justReceivedApps);
                return;
            }
            else if (!importFlagAllDone){
                // Once every applicable screen has been launched, this step tells the activity,
                // the view manager and the SDK that the duplicate import is over.
                importFlagAllDone = true;
                // it is possible that previously no apps or contacts were received, so just call this anyway
                mainActivity.onUserFinishedImportingFilesFromDuplicate();
                mainActivity.viewManager.restoreUIAfterPhoneDuplicateFinished();

                mainActivity.melraRioSDK.onUserFinishedImportingFilesFromDuplicate();

                return;
            }


        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * The flags must be computed before the first step. Calling doNextImportScreen alone would
     * reuse the flags and done-markers left by an earlier sequence.
     */
    public void goToFirstImportScreen(){
        determineWhichImportScreensShouldBeDone();
        doNextImportScreen(false);
    }
    /**
     * Like determineWhichImportScreensShouldBeDone, this also checks the SDK's combined contacts
     * file, so the title and button match the import sequence that the done button runs.
     */
    public boolean getAreThereImportsNeeded(){
        // For example, with only the SMS flag set and both lists null, this returns true, so the
        // title reads READY_TO_IMPORT and the button NEXT. With nothing received and no combined
        // contacts file, it returns false, giving DUPLICATE_FINISHED and DONE.
        boolean areThereImports =
                (justReceivedContactsList != null && justReceivedContactsList.size() > 0  ||
                mainActivity.melraRioSDK.getDoesCombineContactsFileForDuplicateImportExist() ||
                justReceivedApps != null && justReceivedApps.size() > 0 ||
                receivedSMSFileDuringDuplicate);
        return areThereImports;
    }

    /**
     * Contacts, apps and SMS still go through an import screen after this one, so they get the
     * "..." icon; every other type gets the checkmark. The count arrives as an int cast from the
     * bundle's value.
     */
    private void setCategoryDupVisible(RelativeLayout rl_, MEDIA_TYPE mediaCat_, int numMedia_){
        try{
            if (MEDIA_TYPE.CONTACTS == mediaCat_ || MEDIA_TYPE.APPS == mediaCat_ || MEDIA_TYPE.SMS == mediaCat_){
                // still to be imported: show the "..."
                ImageView ivDotDotDot = (ImageView) rl_.findViewById(R.id.dotdotdot);
                ivDotDotDot.setVisibility(View.VISIBLE);
            }
            else{
                // show the green checkmark
                ImageView ivCheckmark = (ImageView) rl_.findViewById(R.id.wizard_list_done);
                ivCheckmark.setVisibility(View.VISIBLE);
            }

            // set the category name: "3 Contacts"
            String str = mainActivity.utils.createCategoryNameForUI(mediaCat_, numMedia_);

            TextView nameTV = (TextView) rl_.findViewById(R.id.wizard_cat_name);
            if (nameTV != null){
                nameTV.setText(str);
                // the file wizard category color
                nameTV.setTextColor(ContextCompat.getColor(mainActivity, R.color.gray12));
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }



    // show a view which displays all received files.
    // display a "done" button that dismisses this screen and shows the thumbnails
    public void showScreenRegularTransfer() {
        // setContentView replaces the whole view tree, so every findViewById below must come after
        // it.
        mainActivity.setContentView(R.layout.screen_transfer_complete);

        ImageView backIV = (ImageView) mainActivity.findViewById(R.id.banner_xfer_complete_back);
        TextView cancelTV = (TextView) mainActivity.findViewById(R.id.banner_wizard_cancel);

        // When paired for replication, both the back arrow and the cancel text are hidden.
        // Otherwise the back arrow routes to onBackPressed. The cancel text is hidden in both
        // cases.
        if (mainActivity.getIsPairedForPhoneReplicate()){
            backIV.setVisibility(View.GONE);
            cancelTV.setVisibility(View.GONE);
        }
        else{
            backIV.setVisibility(View.VISIBLE);
            cancelTV.setVisibility(View.GONE);
            backIV.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    }
            );
        }

        RelativeLayout doneRL = (RelativeLayout) mainActivity.findViewById(R.id.successButtonDone);
        ScrollView resultsSV = (ScrollView) mainActivity.findViewById(R.id.resultScrollList);

        doneRL.setVisibility(View.VISIBLE);
        resultsSV.setVisibility(View.VISIBLE);

        TextView doneButtonText = (TextView) mainActivity.findViewById(R.id.successButtonDoneText);
        // while I'm here might as well do this
        if (doneButtonText != null){
            doneButtonText.setTypeface(tfReg);
        }

        // The rating prompt is started before the dismissal, and the dismissal then resets every
        // received list.
        doneRL.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    if (askUserForRating){
                        // ask after they know everything went ok & they leave the screen
                        mainActivity.askIfWeAreWorthy();
                    }

                    dismissScreenAndShowThumbnails();
                }
        });

        // 1. Photos
        TextView photosStripTitle = (TextView) mainActivity.findViewById(R.id.result_photos_received_title);
        RecyclerView recyclerViewPhotos = (RecyclerView) mainActivity.findViewById(R.id.result_recycler_view_photos);

        // A null list hides both the title and the strip; a non-null list shows them even with
        // zero paths.
        if (justReceivedPathsPhotos != null){

            photosStripTitle.setVisibility(View.VISIBLE);

            String str = mainActivity.getFSString(R.string.PHOTOS_SAVED_TO);
            // The "999" placeholder in the string resource is replaced by the count; for 4 photos,
            // "999" becomes "4".
            str = str.replace("999", ""+justReceivedPathsPhotos.size());
            photosStripTitle.setTypeface(tfReg);
            photosStripTitle.setText(str);

            recyclerViewPhotos.setVisibility(View.VISIBLE);

            layoutManagerPhotosStrip = new LinearLayoutManager(mainActivity);
            layoutManagerPhotosStrip.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerViewPhotos.setLayoutManager(layoutManagerPhotosStrip);
            // The adapter gets an array copy of the paths, so the strip keeps showing them after
            // resetForNewTransfer clears the list.
            String[] pathsPhotos = justReceivedPathsPhotos.toArray(new String[justReceivedPathsPhotos.size()]);

            FilmStripAdapter adapter = new FilmStripAdapter(mainActivity, MelraRioSDK.MEDIA_TYPE.PHOTOS);
            adapter.setPaths(pathsPhotos);

            recyclerViewPhotos.setAdapter(adapter);
            recyclerViewPhotos.setItemAnimator(new DefaultItemAnimator());

        }
        else{
            photosStripTitle.setVisibility(View.GONE);
            recyclerViewPhotos.setVisibility(View.GONE);
        }



        // 2. Videos
        TextView videosStripTitle = (TextView) mainActivity.findViewById(R.id.result_videos_received_title);
        RecyclerView recyclerViewVideos = (RecyclerView) mainActivity.findViewById(R.id.result_recycler_view_videos);
        // Same steps as the photo strip, using the video list, string and media type.
        if (justReceivedPathsVideos != null){

            videosStripTitle.setVisibility(View.VISIBLE);
            String str = mainActivity.getFSString(R.string.VIDEOS_SAVED_TO);
            str = str.replace("999", ""+justReceivedPathsVideos.size());
            videosStripTitle.setTypeface(tfReg);
            videosStripTitle.setText(str);

            recyclerViewVideos.setVisibility(View.VISIBLE);

            layoutManagerVideosStrip = new LinearLayoutManager(mainActivity);
            layoutManagerVideosStrip.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerViewVideos.setLayoutManager(layoutManagerVideosStrip);
            String[] pathsVideos = justReceivedPathsVideos.toArray(new String[justReceivedPathsVideos.size()]);

            FilmStripAdapter adapter = new FilmStripAdapter(mainActivity, MelraRioSDK.MEDIA_TYPE.VIDEOS);
            adapter.setPaths(pathsVideos);

            recyclerViewVideos.setAdapter(adapter);
            recyclerViewVideos.setItemAnimator(new DefaultItemAnimator());

        }
        else{
            videosStripTitle.setVisibility(View.GONE);
            recyclerViewVideos.setVisibility(View.GONE);
        }

        // 3. Apps
        TextView appsSectionTitle = (TextView) mainActivity.findViewById(R.id.result_apps_received_title);
        ListView appsList = (ListView) mainActivity.findViewById(R.id.result_apps_received_list);
        // setAPKList builds the app rows and makes the list visible; this branch only sets the
        // title.
        if (justReceivedApps != null){
            appsSectionTitle.setVisibility(View.VISIBLE);

            String str = mainActivity.getFSString(R.string.APPS_SAVED_TO);
            str = str.replace("999", ""+justReceivedApps.size());
            appsSectionTitle.setTypeface(tfReg);
            appsSectionTitle.setText(str);

            setAPKList();
        }
        else{
            appsSectionTitle.setVisibility(View.GONE);
            appsList.setVisibility(View.GONE);
        }

        // 4. Files
        TextView filesSectionTitle = (TextView) mainActivity.findViewById(R.id.result_files_received_title);
        ListView filesList = (ListView) mainActivity.findViewById(R.id.result_files_received_list);
        // This list holds audio as well as every other unclassified file from downloadComplete's
        // fallback branch, with one ResultsFileListItem per path.
        if (justReceivedFiles != null){

            filesSectionTitle.setVisibility(View.VISIBLE);
            String str = mainActivity.getFSString(R.string.FILES_SAVED_TO);
            str = str.replace("999", ""+justReceivedFiles.size());
            filesSectionTitle.setTypeface(tfReg);
            filesSectionTitle.setText(str);

            filesList.setVisibility(View.VISIBLE);

            ArrayList<ResultsFileListItem> resultsFileListItems = new ArrayList<ResultsFileListItem>();
            for (int i = 0; i< justReceivedFiles.size(); i++){
                resultsFileListItems.add(new ResultsFileListItem(mainActivity, justReceivedFiles.get(i)));
            }

            ResultsFileListAdapter resultsFileListAdapter = new ResultsFileListAdapter(mainActivity, resultsFileListItems);

            filesList.setAdapter(resultsFileListAdapter);
        }
        else{
            filesSectionTitle.setVisibility(View.GONE);
            filesList.setVisibility(View.GONE);
        }

        // 5. Contacts
        TextView contactsSectionTitle = (TextView) mainActivity.findViewById(R.id.result_contacts_received_title);
        ListView contactsList = (ListView) mainActivity.findViewById(R.id.result_contacts_received_list);
        // Contact paths use the same item and adapter types as the files section.
        if (justReceivedContactsList != null){

            contactsSectionTitle.setVisibility(View.VISIBLE);
            String str = mainActivity.getFSString(R.string.SAVED_TO_CONTACT_LIST);
            str = str.replace("999", ""+justReceivedContactsList.size());
            contactsSectionTitle.setTypeface(tfReg);
            contactsSectionTitle.setText(str);

            contactsList.setVisibility(View.VISIBLE);

            ArrayList<ResultsFileListItem> resultsContactsListItems = new ArrayList<ResultsFileListItem>();
            for (int i = 0; i< justReceivedContactsList.size(); i++){
                resultsContactsListItems.add(new ResultsFileListItem(mainActivity, justReceivedContactsList.get(i)));
            }

            ResultsFileListAdapter resultsContactsListAdapter = new ResultsFileListAdapter(mainActivity, resultsContactsListItems);

            contactsList.setAdapter(resultsContactsListAdapter);
        }
        else{
            contactsSectionTitle.setVisibility(View.GONE);
            contactsList.setVisibility(View.GONE);
        }

        // This runs only when at least one contact path exists. It unlocks the contacts tab for
        // free users and starts the contact import in the background while the screen is shown.
        if (justReceivedContactsList != null && justReceivedContactsList.size() > 0){
            // unlock for import
            if (!mainActivity.appRMS.getIsPaidVersion()){
                mainActivity.viewManager.screenFilePicker.unlockContactsTabForThisSession();
            }

            mainActivity.utils.launchContactImportInBackground(justReceivedContactsList, false);
        }



    }

    /**
     * Blanks the second subtitle, which setResults may have filled with a pause reason. It does
     * this only while the result screen is current, since the id is looked up in whatever layout
     * is showing.
     */
    public void clearPauseMessage(){
        try{
            if (ViewManager.SCREEN.RESULT == mainActivity.viewManager.getCurrentScreen()){
                TextView subTitleTV2 = (TextView) mainActivity.findViewById(R.id.result_title_2);
                if (subTitleTV2 != null) {
                    subTitleTV2.setText("");
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // complete the view with proper values for the transfer.
    public void setResults(boolean initiator_, int numTransferred_, String otherDeviceName_, boolean sentAsInvite_){

        try{
            initiator = initiator_;
            String str;
            TextView titleTV = (TextView) mainActivity.findViewById(R.id.banner_xfer_complete_text);

            // Title
            String bannerTitleStr;
            if (initiator_){

                bannerTitleStr = mainActivity.getFSString(R.string.SENT_ONE_FILE);

                if (numTransferred_ > 1){
                    bannerTitleStr = mainActivity.getFSString(R.string.SENT_MANY_FILES);
                }
            }
            else{
                bannerTitleStr = mainActivity.getFSString(R.string.RECEIVED_ONE_FILE);

                if (numTransferred_ > 1){
                    bannerTitleStr = mainActivity.getFSString(R.string.RECEIVED_MANY_FILES);
                }
            }
            bannerTitleStr = bannerTitleStr.replace("999", ""+numTransferred_);
            if (titleTV != null){
                titleTV.setText(bannerTitleStr);
            }



            // Sub Title Lines #1 & 2
            TextView subTitleTV1 = (TextView) mainActivity.findViewById(R.id.result_title_1);
            if (initiator_) {
                str = mainActivity.getFSString(R.string.SENT_TO_THEM);
                if (sentAsInvite_){
                    str = mainActivity.getFSString(R.string.SENT_VIA_INVITE);
                }

            }
            else{
                str = mainActivity.getFSString(R.string.RECEIVED_FROM_THEM);
            }

            // name of the other device, or a generic one if unknown
            String otherStr = mainActivity.getFSString(R.string.OTHER_DEVICE);
            if (otherDeviceName_ != null){
                if (otherDeviceName_.trim().length() > 0){
                    otherStr = otherDeviceName_;
                }
            }

            // substitute the other device name into the string
            str = str.replace("XWYZ", otherStr);

            if (subTitleTV1 != null){
                subTitleTV1.setTypeface(tfBold);
                subTitleTV1.setText(str);
            }


            if (initiator_){
                str = mainActivity.getFSString(R.string.ONE_FILE_SENT);
                if (numTransferred_ > 1){
                    str = mainActivity.getFSString(R.string.MANY_FILES_SENT);
                }
            }
            else{
                // A receiver paired for replication whose transfer was paused shows the progress
                // screen's pause reason instead of a count. The "999" replacement below still runs
                // on that text.
                if (mainActivity.getIsPairedForPhoneReplicate() && mainActivity.viewManager.screenProgress.transferPaused){
                    // show why the duplicate transfer was paused
                    str = mainActivity.viewManager.screenProgress.transferPauseReason;
                }
                else{
                    str = mainActivity.getFSString(R.string.ONE_FILE_RECEIVED);
                    if (numTransferred_ > 1){
                        str = mainActivity.getFSString(R.string.MANY_FILES_RECEIVED);
                    }
                }
            }

            str = str.replace("999", ""+numTransferred_);
            TextView subTitleTV2 = (TextView) mainActivity.findViewById(R.id.result_title_2);
            if (subTitleTV2 != null){
                subTitleTV2.setTypeface(tfReg);
                subTitleTV2.setText(str);
            }


            // Only the sender schedules the automatic ad; a receiver sees its ad only when leaving
            // the screen.
            if (initiator_){
                autoDisplayAdAfterDelay();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Lists are reset before the file picker is shown. The picker is switched to the tab it
     * already reports, and the interstitial comes last.
     */
    private void dismissScreenAndShowThumbnails(){

        resetForNewTransfer();

        mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
        mainActivity.viewManager.screenFilePicker.switchTabs(mainActivity.viewManager.screenFilePicker.getTabType());

        showInterstitialAd();

    }

    // after a send the ad is shown only once and only if the send succeeded
    private void showInterstitialAd(){
        try{
            if (initiator){
                if (!interstitialAdShown) {
                    interstitialAdShown = true;
                    adHandler.removeCallbacksAndMessages(null);
                    if (mainActivity.sendWasSuccessful){
                        mainActivity.appInterstitialManager.showInterstitialAd(AppInterstitialManager.AD_OCCASION.AFTER_SEND);
                    }
                }
            }
            else{
                mainActivity.appInterstitialManager.showInterstitialAd(AppInterstitialManager.AD_OCCASION.AFTER_RECEIVE);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Creates the list lazily. Callers must store the returned reference, because a new list is
     * returned when list_ is null.
     */
    private ArrayList<String> addPathToArrayList(String path_, ArrayList<String> list_){
        if (list_ == null){
            list_ = new ArrayList<String>();
        }

        list_.add(path_);
        return list_;
    }

    private Handler adHandler;
    private boolean interstitialAdShown = false;
    // sorts a received file into its media type list
    public void downloadComplete(String sDownloadFullPath_){
        try{
            String uniqueID = mainActivity.utils.getRandomAlphaString(7);
            MEDIA_TYPE downloadMediaType = mainActivity.viewManager.getMediaTypeFromFileExtension(sDownloadFullPath_);

            if (MEDIA_TYPE.APPS == downloadMediaType){

                mainActivity.viewManager.screenFilePicker.addAppToInstall(sDownloadFullPath_);
                justReceivedApps = addPathToArrayList(sDownloadFullPath_, justReceivedApps );

            }
            else if (MEDIA_TYPE.PHOTOS==downloadMediaType){

                // image files
                justReceivedPathsPhotos = addPathToArrayList(sDownloadFullPath_, justReceivedPathsPhotos );
                mainActivity.viewManager.screenFilePicker.thumbnails.downloadComplete( sDownloadFullPath_, uniqueID, true);
                scanFile(sDownloadFullPath_);
            }
            else if (MEDIA_TYPE.VIDEOS== downloadMediaType){
                // videos
                justReceivedPathsVideos = addPathToArrayList(sDownloadFullPath_, justReceivedPathsVideos );
                scanFile(sDownloadFullPath_);

            }
            else if (MEDIA_TYPE.CONTACTS== downloadMediaType){
                // contact .vcf file
                justReceivedContactsList = addPathToArrayList(sDownloadFullPath_, justReceivedContactsList );
            }
            else if (MEDIA_TYPE.CALL_LOGS== downloadMediaType){
                Log.d(TAG, "new call log received");
                receivedCallLogDuringDuplicate = true;
            }
            else if (MEDIA_TYPE.SMS== downloadMediaType){
                Log.d(TAG, "new sms log received");
                receivedSMSFileDuringDuplicate = true;

            }
            else{

                if (MEDIA_TYPE.AUDIO == downloadMediaType){
                    ++numAudioReceived;
                }
                else{
                    ++numFilesReceived;
                }
                // audio or any other type of file
                justReceivedFiles = addPathToArrayList(sDownloadFullPath_, justReceivedFiles );
                // The thumbnail is updated only while the progress screen exists and is the
                // current screen.
                if (mainActivity.viewManager.screenProgress != null && ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()){
                    mainActivity.viewManager.screenProgress.setThumb(sDownloadFullPath_);
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The counter is synchronized because the scanner's completion callback can run on a different
     * thread from the one that called scanFile.
     */
    private synchronized void incrScanFileCount(){
        ++scanFileCount;
    }
    private synchronized void decrScanFileCount(){
        --scanFileCount;
    }
    /**
     * Clears the pending-scan count and the completion flag together, so a new transfer does not
     * inherit an earlier transfer's count.
     */
    public void resetScanFileCount() {
        scanFileCount = 0;
        transferCompleted = false;
    }

    /**
     * The count is raised before the scan starts, so it stays above zero while the scan is
     * pending. For example, 3 scans with transferCompleted true: the callbacks take the count
     * 3→2→1→0, and only the last one reloads the thumbnails and the video adapter.
     */
    public void scanFile(String myPath) {
        incrScanFileCount();
        MediaScannerConnection.scanFile(mainActivity,
            new String[]{myPath}, null,
            new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    try {

                        decrScanFileCount();

                        if (ViewManager.SCREEN.PROGRESS == mainActivity.viewManager.getCurrentScreen()){
                            mainActivity.viewManager.screenProgress.setThumb(myPath);
                        }

                        // reload thumbnails once the transfer is done and the last scan finished
                        if (transferCompleted==true && scanFileCount<=0){
                            Log.d(TAG, "!!!reloading thumbs from scan file!!!");
                            mainActivity.viewManager.screenFilePicker.reloadThumbnails();
                            mainActivity.viewManager.screenFilePicker.refreshVideoAdapter();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
    }

    /**
     * An open zoom view is closed first. When paired for replication, the user is asked whether to
     * stop the duplicate. Otherwise this leaves the screen like the done button, but without the
     * rating prompt.
     */
    void onBackPressed(){

        if (mainActivity.zoomManager.zoomed){
            mainActivity.zoomManager.dismissZoomView();
        }
        else{
            if (mainActivity.getIsPairedForPhoneReplicate()){
                // the user pressed back BEFORE import is done, so ask if he wants to stop the duplicate
                mainActivity.viewManager.screenReceive.askUserToStopPhoneDuplicate();
            }
            else{
                dismissScreenAndShowThumbnails();
            }
        }

    }

    /**
     * Yes creates an invite and reports true, and No reports false. Only
     * Resources.NotFoundException is caught here; any other exception goes to the caller.
     */
    private void askUserToInviteFriends() {
    try{
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
        String message = mainActivity.getFSString(R.string.INVITE_FRIENDS_Q);
        alert.setMessage(message);

        alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mainActivity.createInvite(false);
                mainActivity.appTracker.reportInvitePrompt(true);
            }
        });

        alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mainActivity.appTracker.reportInvitePrompt(false);
            }
        });

        alert.show();


    }
    catch (Resources.NotFoundException rnfe){
        rnfe.printStackTrace();
    }

}

    /**
     * Paths that makeAppsListItemFromPath turns into null are skipped. For example, if 3 APKs
     * arrive and one fails, the title still says 3 but the list shows 2.
     */
    private void setAPKList(){
        try {
            ArrayList<AppsListItem> appsListItems = new ArrayList<AppsListItem>();
            for (int i = 0; i< justReceivedApps.size(); i++){
                AppsListItem item = mainActivity.utils.makeAppsListItemFromPath(justReceivedApps.get(i), false);
                if (item != null){
                    appsListItems.add(item);
                }
            }

            ListView appsList = (ListView) mainActivity.findViewById(R.id.result_apps_received_list);
            appsList.setVisibility(View.VISIBLE);

            AppsListAdapter appsListAdapter = new AppsListAdapter(mainActivity, appsListItems);

            appsList.setAdapter(appsListAdapter);

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stores the caller's list object itself, so later changes by the caller show up here, and
     * resetForNewTransfer's clear also empties it for the caller.
     */
    public void setPathsToContacts(ArrayList<String> pathsToContacts_){
        try{
            if (justReceivedContactsList != null){
                justReceivedContactsList.clear();
            }

            justReceivedContactsList = pathsToContacts_;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Same replacement rule as setPathsToContacts, for the app list that feeds the apps import and
     * the apps section.
     */
    public void setPathsToApps(ArrayList<String> pathsToApps_){
        try{
            if (justReceivedApps != null){
                justReceivedApps.clear();
            }

            justReceivedApps = pathsToApps_;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * Lets other code mark an SMS log as received without going through downloadComplete; the flag
     * feeds getAreThereImportsNeeded and the SMS import step.
     */
    public void setDidReceiveSMSLog(boolean flag_){
        receivedSMSFileDuringDuplicate = flag_;
    }

    /**
     * Handler() binds to the calling thread's Looper, so the runnable runs on that thread after
     * 6000 ms. If the screen was already dismissed, showInterstitialAd's guard makes the call do
     * nothing.
     */
    private void autoDisplayAdAfterDelay(){
        try{

            adHandler = new Handler();
            adHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    showInterstitialAd();

                }
            }, DELAY_BEFORE_SHOWING_INTERSTITIAL_MILLIS);

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }
}
