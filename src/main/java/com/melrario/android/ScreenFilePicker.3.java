package com.melrario.android;
import android.app.Dialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.melrario.lightning.MelraRioSDK;
import java.util.ArrayList;

public class ScreenFilePicker {

    //flags to indicate whether user is choosing files to transfer, or this is a usage screen for some other function
    public enum MODE {DUPLICATE, TRANSFER, USAGE, SEND_COMPUTER, DELETE};

    private MainActivity mainActivity;
    private int iFolderIndex = 0;

    public MODE currentMode = MODE.TRANSFER;
    private boolean isPhoneDuplicateTransferPaused = false;

    //views and list views for the pick screen
    RelativeLayout tabAllView;
    ListView listView;
    ListView folderListView;

    ListView appsListView;
    ListView videosListView;
    ListView contactsListView;
    ListView audioListView;
    ListView filesListView;

    RelativeLayout contactsPayWall;

    //adapters for the pick screen
    DateViewAdapter dateViewAdapter;
    FileHelper fileHelper;

    private ArrayList<AppsListItem> appsListItems;
    AppsListAdapter appsListAdapter;
    AppsListAdAdapter appsListAdAdapter;

    FilesListAdapter filesListAdapter;

    AudioListAdapter audioListAdapter;

    private ArrayList<VideosListItem> videosListItems;
    VideosListAdapter videosListAdapter;
    VideosListAdAdapter videosListAdAdapter;

    private ArrayList<ContactListItem> contactListItems;
    ContactsListAdapter contactsListAdapter;
    ContactsListAdAdapter contactsListAdAdapter;

    FolderListAdapter folderListAdapter;

    Thumbnails thumbnails;
    private Typeface tfReg;


    private void showSendFilesButton() {
        try {
            RelativeLayout sendFilesButton =
                    (RelativeLayout) mainActivity.findViewById(R.id.buttonSendFiles);

            TextView sendTV = (TextView) sendFilesButton.findViewById(R.id.buttonSendFilesText);

            ImageView buttonIconIV =
                    (ImageView) sendFilesButton.findViewById(R.id.sendFilesIconIV);

            String str;

            // Delete mode changes both the label and the icon. The send branch leaves the icon as
            // it is, so it keeps whatever was set before.
            if ( MODE.DELETE == currentMode ) {

                str = mainActivity.getFSString(R.string.DELETE_ONE_FILE_STATEMENT);
                if (mainActivity.viewManager.getNumSelected() > 1) {
                    str = mainActivity.getFSString(R.string.DELETE_MANY_FILES_STATEMENT);
                    // Plural resource strings carry the literal placeholder "999", which is
                    // replaced with the selected count; with 3 selected the text reads as the
                    // plural form with 3 in place of 999.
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
                    // Same "999" placeholder scheme as the delete text. A count of exactly 1 keeps
                    // the singular string untouched.
                    str = str.replace("999", "" + mainActivity.viewManager.getNumSelected());
                }
            }

            if (sendTV != null) {
                sendTV.setTypeface(tfReg);
                sendTV.setText(str);

            }


            // The button is shown and brought to the front before its listener is set. Any failure
            // here is caught and only logged, so the button may stay hidden.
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
     * The restrict-data preference is checked before connectivity. A user on mobile data with the
     * restriction on gets the alert, even if not yet connected.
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
     * Nothing is handed to the device picker unless the connectivity checks pass. The selected
     * paths are stored before branching, so every mode sees the same list.
     */
    public void onNextButtonClicked(){

        if ( ! getOKToTransferBasedOnConnectivity() ){

            return;
        }


        // This runs before any mode branch, so delete mode also stores the selection as paths to
        // send.
        mainActivity.viewManager.screenDevicePicker.setPathsOfFilesToSend( mainActivity.viewManager.getPathsOfSelectedFiles() );


        mainActivity.appTracker.reportUserClickedNextDimension();

        if ( MODE.SEND_COMPUTER == currentMode ){

            //go directly to the code-entry screen
            mainActivity.viewManager.screenDevicePicker.startSendWithCode( ScreenSendWithCode.MODE.SEND_TO_COMPUTER, null );

        }

        else if ( MODE.DELETE == currentMode ){

            askUserToConfirmDelete();


        }

            else {

                // TRANSFER, DUPLICATE and USAGE all end up on the device picker screen.
                mainActivity.viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
            }

    }


    /**
     * The paused-duplicate state takes precedence over the current mode. When it is set, usage
     * mode never gets the data-usage tab and setDataUsageScreen is not called.
     */
    private void initTabAllViewBasedOnDuplicateResumeState(){

        if ( isPhoneDuplicateTransferPaused ){

            tabAllView = (RelativeLayout) mainActivity.findViewById(R.id.tabAllContentDuplicateResume);
        }

        else if ( MODE.USAGE == currentMode ){

            tabAllView = (RelativeLayout) mainActivity.findViewById(R.id.tabDataUsage);

            setDataUsageScreen();

        }
        else {

            tabAllView = (RelativeLayout) mainActivity.findViewById(R.id.tabAllContent);

        }

        //scenario of going straight to Enter Code.
        if ( MODE.SEND_COMPUTER == currentMode
                || MODE.DELETE == currentMode) {

            hideEnterCodeButton();
        }
    }


    //attach the list items to  LISTS

    public void initAdapterViews() {

        // Views are looked up and bound on the UI thread. tabAllView is dereferenced right after
        // the lookup, so the chosen layout id must exist in the current content view.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                initTabAllViewBasedOnDuplicateResumeState();

            tabAllView.setVisibility( View.GONE );

            appsListView = (ListView) mainActivity.findViewById(R.id.appsListView);
            // The apps, videos and contacts lists are bound to their Ad adapters, not the plain
            // ones. Both kinds are notified elsewhere, so each must stay non-null.
            appsListView.setAdapter(appsListAdAdapter);
            appsListView.setVisibility(View.GONE);

            videosListView = (ListView) mainActivity.findViewById(R.id.videosListView);
            videosListView.setAdapter(videosListAdAdapter);
            videosListView.setVisibility(View.GONE);

            filesListView = (ListView) mainActivity.findViewById(R.id.filesListView);
            filesListView.setAdapter(filesListAdapter);
            filesListView.setVisibility(View.GONE);

            filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    FilesListItem itemValue = (FilesListItem) filesListView.getItemAtPosition(position);
                    // A tap toggles selection on the item itself. invalidateViews redraws the rows
                    // without notifying the adapter.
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
                    mainActivity.utils.launchIntentForFile(itemValue.path);

                    // Returning true consumes the long press, so no regular click toggle follows
                    // it.
                    return true;
                }
            });

            audioListView = (ListView) mainActivity.findViewById(R.id.audioListView);
            audioListView.setAdapter(audioListAdapter);
            audioListView.setVisibility(View.GONE);


            folderListView = (ListView) mainActivity.findViewById(R.id.folderlistView);

            // The adapter is rebuilt over thumbnails.folderList on every call. Any earlier
            // folderListAdapter reference is replaced.
            folderListAdapter = new FolderListAdapter(mainActivity, thumbnails.folderList);
            folderListView.setAdapter(folderListAdapter);

            // Assign Event listener
            folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // This is an empty handler, so taps on folder rows do nothing here.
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

            // Without a click listener, taps would fall through the paywall overlay to the
            // contacts list behind it.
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

                   showRewardVideo();
           }});

        }
        });

    }



    //attach the folder views and adapter
    public void initGridViews() {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The grid is reshaped before the date list is bound, and the view then returns to
                // the top level.
                reshapeGridView(true);

                listView = (ListView) mainActivity.findViewById(R.id.listView);

                //date stacked view
                listView.setAdapter(dateViewAdapter);
                listView.setVisibility(View.GONE);
                gotoTopLevelView();
            }
        });

    }


    /**
     * The folder position is recorded before the empty-folder check. Tapping an empty folder still
     * changes the current index but selects nothing.
     */
    public void userTappedSelectFolder(int position_) {


        setPositionFolder(0, position_);

        setCurrentFolderIndex(position_);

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

            if (folderSelected) {

                // Both branches clear the folder-only state first. The second call then applies
                // the new state with the final flag true.
                thumbnails.setFolderSelectedStateOnly(position_, false);

                thumbnails.setFolderSelectedState(position_, false, true);

            } else {

                thumbnails.setFolderSelectedStateOnly(position_, false);

                thumbnails.setFolderSelectedState(position_, true, true);

            }

            // Folder state may change off the UI thread, but the adapter is notified on it.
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


    private Dialog videoDialog;

    public void showUserVideo(String path_) {


        // Each call replaces videoDialog. dismissUserVideo only closes the latest one.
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

        // The completion listener is set after start(). It closes the dialog when playback ends.
        videoViewUser.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                //close the player when playback ends
                dismissUserVideo();

            }
        });
    }

    private void dismissUserVideo(){

        if ( videoDialog != null ){

            videoDialog.dismiss();
        }
    }

    private void notifyAllAdaptersAndUpdateNumSelected(){

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every adapter, plain and Ad, must be non-null here. A null one throws on the UI
                // thread, outside the caller's try.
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

    /**
     * This is the sum of photos, videos, apps, audio, files and contacts. An exception in any
     * getter leaves a partial sum, since whatever was added before it is kept.
     */
    public int getNumSelectedAllTabs(){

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

        switch (mediaType_){

            case PHOTOS:

                // At folder level the All Photos folder stands for the whole tab. Inside a folder,
                // only iFolderIndex is affected.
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


            // Clearing also resets every photo selection, including photos outside the chosen
            // folder.
            if ( ! flag_ ){

                thumbnails.resetAllSelected();

            }
                break;

            case VIDEOS:

                //set the selection state of all videos
                for(int i = 0; i < videosListItems.size(); i++){
                    videosListItems.get(i).selected = flag_;

                }

                break;

            case APPS:

                for(int i = 0; i < appsListItems.size(); i++){

                    appsListItems.get(i).selected = flag_;
                }

                break;


            case AUDIO:

                // Audio and files are held by fileHelper, not by this class.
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

         // The notify is posted to the UI thread, while the flags above are set on the calling
         // thread.
         notifyAdapterForMediaType( mediaType_ );

    }


    public void notifyAdapterForMediaType( MelraRioSDK.MEDIA_TYPE mediaType_ ){

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Each case recounts across all tabs, not only the changed type, so the total
                // stays consistent.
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
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.PHOTOS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.VIDEOS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.APPS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.AUDIO, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.FILES, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.CONTACTS, false);
            // CALL_LOGS and SMS reach the default case. Only the notify is posted for them.
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.CALL_LOGS, false);
            setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.SMS, false);

            // The final notify refreshes every adapter once more, after the per-type notifies
            // queued above.
            notifyAllAdaptersAndUpdateNumSelected();


        }catch (Exception e){

            e.printStackTrace();
        }
    }

}
