package com.melrario.android;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.melrario.lightning.MelraRioSDK;
import java.util.ArrayList;

public class ScreenFilePicker {

    private MainActivity mainActivity;


    /**** PHOTOS RELATED ****/

    ListView listView;
    Thumbnails thumbnails;
    FolderListAdapter folderListAdapter;
    DateViewAdapter dateViewAdapter;

    ListView folderListView;


    /**** APP WALL RELATED ****/

    private ArrayList<AppsListItem> appsListItems;
    AppsListAdapter appsListAdapter;
    AppsListAdAdapter appsListAdAdapter;
    ListView appsListView;

    /**** VIDEOS RELATED ****/

    private ArrayList<VideosListItem> videosListItems;

    /**** FILES RELATED ****/

    FileHelper fileHelper;
    FilesListAdapter filesListAdapter;
    ListView filesListView;

    /**** AUDIO RELATED ****/

    AudioListAdapter audioListAdapter;
    ListView audioListView;

    /**** CONTACT RELATED ****/

    private ArrayList<ContactListItem> contactListItems;
    ContactsListAdapter contactsListAdapter;
    ContactsListAdAdapter contactsListAdAdapter;
    ListView contactsListView;

    /**** END OF ADAPTERS ****/

    private boolean isAtFolderLevel = true;

    //holds what tab we are currently in
    public enum TAB_TYPE {ALL, PHOTOS, VIDEOS, APPS, AUDIO, FILES, CONTACTS};
    /**
     * Photos is the tab shown before any tab change.
     */
    private TAB_TYPE currentTabType = TAB_TYPE.PHOTOS;

    //Holds info on which folder we are in. UI level (at folder level or at thumbnail level) holds info here
    private int iFolderIndex = 0;
    private int touchDownPosition = -1;
    private int touchDownFolder;

    /**
     * -1 means no folder has been entered yet.
     */
    private int mostRecentSubFolderWeWereIn = -1;

    private boolean loadingContacts = false;

    //Counts of call log and SMS entries
    private int numCallLogEntries = 0;
    private int numSMSEntries = 0;

    public boolean getAreAllSelected( TAB_TYPE tab_, boolean onlyAllPhotos_) {
        boolean allSelected = false;
        MelraRioSDK.MEDIA_TYPE mediaType = getMediaTypeForTab(tab_);
        int numFilesInTab =  getNumMedia(mediaType);
        switch (tab_) {
            case VIDEOS:
                // The count must be above zero because an empty tab would otherwise count as all
                // selected (0 selected == 0 items).
                allSelected = (numFilesInTab > 0 && getNumVideosSelected() == numFilesInTab) ? true : false;
                break;
            case APPS:
                allSelected = (numFilesInTab > 0 && getNumAppsSelected() == numFilesInTab) ? true : false;
                break;
            case PHOTOS:
                if (onlyAllPhotos_) {
                    // Uses the all-photos folder regardless of the folder currently open.
                    FolderGroup fGroup = mainActivity.viewManager.screenFilePicker.thumbnails.getFolder(thumbnails.getAllPhotosFolderIdx());
                    // Photos compare selected with photos inside the folder itself, with no
                    // above-zero guard, so a folder holding 0 photos counts as all selected.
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
            // Call logs and SMS have no item list here. Their counts come from the stored
            // counters, which start at 0.
            case CALL_LOGS:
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
    public int getNumVideosSelected() {
        int numSelected = 0;
        // Returns 0 when the list has not been loaded yet (null), instead of failing.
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
            // Null entries in the apps list are skipped and never counted.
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
        // post() defers the work until the main layout has been laid out and runs it on the UI
        // thread.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                int topPad = 0;
                // Top padding is always 0 here. Only the bottom padding, reserved for the send
                // button, varies.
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
        // Converts 1dp to pixels for the left padding. For example, at density 2.0 this gives 2px.
        // Right padding is always 0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, mainActivity.getResources().getDisplayMetrics());
        int listViewPadding = padding;
        // Without clipping, rows draw into the padding, so the last rows can scroll clear of the
        // bottom padding, which is the send button height.
        listView.setClipToPadding(false);
        listView.setPadding(listViewPadding, topPad_ * 1, 0, bottomPad_);
    }

    /*
    * This function is called when coming back from a thumbnail to folder view.
    * Positions are reset to -1.
    * */
    public void gotoTopLevelView() {
        try {
            setIsAtFolderLevel(true);
            // -1, -1 clears any pending touch position and folder.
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

    public void goIntoFolder(int folderPosition_) {
        // These views are touched directly, not through runOnUiThread, so this method must be
        // called on the UI thread.
        folderListView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        setIsAtFolderLevel(false);
        iFolderIndex = folderPosition_;
        setPositionFolder(-1, -1);
        dateViewAdapter.setFolder(folderPosition_);
        showThumbnails(false);
        // Scroll to the top only when entering a folder other than the last one opened. Going back
        // into the same folder keeps its scroll position. The stored value starts at -1, so the
        // first folder entered always scrolls.
        if (mostRecentSubFolderWeWereIn < 0 || mostRecentSubFolderWeWereIn != iFolderIndex) {
            // Order matters: iFolderIndex is already updated, so the comparison uses the new
            // folder against the previous one.
            scrollToTopOfDateViewFolder();
        }
        // Recorded after the scroll check so the next entry compares against this folder.
        mostRecentSubFolderWeWereIn = iFolderIndex;
        onNumSelectedChanged(getNumSelectedAllTabs());
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMediaSelectHeaderArea();
            }
        });

    }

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

    public void notifyDataSetChangedGridViews() {
        // Only the adapter of the visible level is notified. invalidateViews() rebuilds the
        // visible rows so selection marks redraw.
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
                    // setSelection is posted so it runs after the adapter change queued by
                    // showThumbnails has been applied. Otherwise the jump could act on the old
                    // rows.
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
        // A new Thumbnails instance replaces the old one, so the folder adapter must be refreshed
        // right after.
        thumbnails = new Thumbnails(mainActivity, mainActivity,
                                    mainActivity.appG, mainActivity.getUIMediaState(),
                                    mainActivity.thumbWidthFolderLevel);
        refreshFolderAdapter();
    }

    public TAB_TYPE getTabType() {
        return currentTabType;
    }

    private MelraRioSDK.MEDIA_TYPE getMediaTypeForTab(TAB_TYPE tabType_) {
        // PHOTOS is the fallback, so ALL and any unlisted tab map to photos.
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
        return thumbnails.getPathsOfFiles(onlyGetSelected_);
    }

    public ArrayList<String> getPathsOfVideos(boolean onlyGetSelected_) {
        ArrayList<String> pathsList = new ArrayList<String>();
        for (int i = 0; i < videosListItems.size(); i++) {
            VideosListItem currentLItem = videosListItems.get(i);
            // Null entries are skipped, so the result can be shorter than the item count.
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
        ArrayList<String> pathsList = new ArrayList<String>();
        for (int i = 0; i < appsListItems.size(); i++) {
            AppsListItem currentLItem = appsListItems.get(i);
            if (currentLItem != null) {
                if (onlyGetSelected_) {
                    if (currentLItem.selected) {
                        // Apps whose path is null or blank are left out even when selected. The
                        // number of paths can therefore be lower than getNumAppsSelected().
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
        ArrayList<String> pathsList = new ArrayList<String>();
        try {

            ArrayList<ContactListItem> contactListItemsLocal = getContactListItems(onlyGetSelected_);
            if (contactListItemsLocal != null) {
                for (int i = 0; i < contactListItemsLocal.size(); i++) {
                    // Each contact lookup key is converted by the SDK. Null results are dropped.
                    // An exception stops the loop, and the paths gathered so far are still
                    // returned.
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
        ArrayList<String> pathsList = new ArrayList<String>();
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.CALL_LOGS)) {
            // Adds a single fixed name only when call logs are selected in the wizard. It does not
            // depend on numCallLogEntries.
            pathsList.add("callLog.cll");
        }
        return pathsList;
    }

    public ArrayList<String> getPathOfSelectedSMSLog() {
        ArrayList<String> pathsList = new ArrayList<String>();
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.SMS)) {
            // Same rule as for call logs: the name is added only when SMS is selected in the
            // wizard.
            pathsList.add("smsMessages.sms");
        }
        return pathsList;
    }

    public void refreshAppsAdapter(boolean deleteAlreadyInstalledAPKS_) {
        try {
            appsListItems = getInstalledApps2(deleteAlreadyInstalledAPKS_, true);

            // The final local copy fixes the list reference used to build the adapters at this
            // point.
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
                        // The wrapper is notified even when the list view is not found, so its
                        // data stays current for a later bind.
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

    public void refreshContactsAdapter() {
        Log.d("ScreenFilePicker", "Refreshing Contacts Adapter");
        // Stays true until the UI runnable below has bound the new adapter.
        loadingContacts = true;

        // The progress bar and loading text are shown only when the contacts tab is current. They
        // are hidden later regardless of tab.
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

        // Loading runs on the calling thread. Only view changes go through runOnUiThread, which
        // runs at once on the UI thread and is posted from any other thread.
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

                    // The view is looked up again each time because it may not exist when this
                    // runs. If it is null, the adapters are built but not bound.
                    contactsListView = (ListView) mainActivity.findViewById(R.id.contactsListView);
                    if (contactsListView != null) {
                        contactsListView.setAdapter(contactsListAdAdapter);
                    }

                    loadingContacts = false;
                    //CLOSE DOWN PROGRESS BAR
                    ProgressBar pb = (ProgressBar) mainActivity.findViewById(R.id.contacts_progress);
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                    }
                    // Called after the progress bar is hidden, so the header reflects the loaded
                    // contacts.
                    setMediaSelectHeaderArea();


                } catch (Exception fail) {
                    fail.printStackTrace();
                }
            }
        });

        // The phone-number lookup is built on its own thread and is not awaited. It may still be
        // running after this method returns.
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
        // Only the files list is reloaded here. The audio adapter uses whatever
        // fileHelper.audioListItems already holds.
        fileHelper.filesListItems = fileHelper.getFilesList();
        Log.d("Taylor", "getFilesList");

        filesListAdapter = new FilesListAdapter(mainActivity, fileHelper.filesListItems);

        audioListAdapter = new AudioListAdapter(mainActivity, fileHelper.audioListItems);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    filesListAdapter.notifyDataSetChanged();
                    audioListAdapter.notifyDataSetChanged();

                    // Both list views are looked up on each refresh. A missing view leaves its
                    // adapter unbound.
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
}
