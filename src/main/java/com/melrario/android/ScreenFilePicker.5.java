package com.melrario.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;
import com.melrario.lightning.MelraRioSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class ScreenFilePicker {


    public enum FILE_CAT {
        TEXT,
        DATA,
        AUDIO, VIDEO, IMAGE3D, RASTER, VECTOR, PAGE, SHEET, DB, EXE, GAME, CAD, GIS, WEB, PLUGIN, FONT, SYSTEM, SETTINGS, ENCODED, COMPRESSED, DISK, DEV, BAK, MSC,

        CONTACT, CALL_LOG, SMS, NONE;
    }


    private int iFolderIndex = 0;//TODO VERIFY: IS THIS ALWAYS PHOTOS?
    private boolean gotoTopAfterDelete = false;

    private Handler updateDeleteProgressBarHandler;
    private ProgressDialog deleteProgressDialog = null;


    private ArrayList<VideosListItem> videosListItems;


    private MainActivity mainActivity;

    //VIEWS RETURNED BY LAYOUT
    ListView folderListView;
    ListView videosListView;
    ListView audioListView;

    private ArrayList<String> appsToInstallPathNameList = null;



    Thumbnails thumbnails;
    FolderListAdapter folderListAdapter;
    VideosListAdapter videosListAdapter;
    VideosListAdAdapter videosListAdAdapter;


    FileHelper fileHelper;

    //CONTACTS
    //TODO TRY CONTACT LOADER INSTEAD - this MAYBE NEEDS TO BE CONTACTLOADERITEM
    private ArrayList<ContactListItem> contactListItems = null;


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

    /**
     * Rebuilds the video list and both adapters on the calling thread. Only the view lookup and
     * adapter binding happen on the UI thread. The ad adapter wraps the list adapter, so both are
     * notified.
     */
    public void refreshVideoAdapter() {
        Log.d("ScreenFilePicker", "Refreshing Video Adapter");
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


    /**
     * Marks only the first video whose path matches exactly, then refreshes the selection UI. An
     * unknown path, or a list that has not been built yet, changes nothing.
     */
    public void selectVideoFromPath(String path_) {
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
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioListView.invalidateViews();
                mainActivity.viewManager.updateNumSelected();
            }
        });


    }


    public void updateVideosAfterSelection() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videosListAdapter.notifyDataSetChanged();
                videosListView.invalidateViews();
                mainActivity.viewManager.updateNumSelected();
            }
        });


    }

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
        int numSelected = mainActivity.viewManager.getNumSelected();
        // With nothing selected, no dialog is shown.
        if (numSelected > 0) {
            //LET'S CONFIRM DELETION WITH THE USER
            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
            String str = mainActivity.getFSString(R.string.DELETE_ONE_FILE);
            if (numSelected > 1) {
                str = mainActivity.getFSString(R.string.DELETE_MANY_FILES);
                // The many-files string carries "999" as the spot where the real count goes, for
                // example "999" becomes "3".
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
                    // Not cancelable, so the dialog stays up until the worker's final UI-thread
                    // step dismisses it.
                    deleteProgressDialog.setCancelable(false);
                    deleteProgressDialog.setProgress(0);

                    deleteProgressDialog.show();

                    // Created here, on the UI thread, so that runnables the worker posts to it run
                    // on the UI thread.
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
     * Runs on the worker thread started from the delete confirmation. Dialog changes are posted
     * through updateDeleteProgressBarHandler, which was created on the UI thread in that click
     * handler, and the final refresh goes through runOnUiThread. Any exception stops the remaining
     * deletions, is printed, and is not reported to the user.
     */
    public void deleteSelectedFiles() {
        try {
            ArrayList<String> selectedFiles = mainActivity.viewManager.getPathsOfSelectedFiles();
            Log.d("ScreenFilePicker", "deleteSelectedFiles: " + selectedFiles.size());
            // Reset on every run so a value left from an earlier delete cannot send the view to
            // the top level.
            gotoTopAfterDelete = false;

            //FIND IF WE'LL NEED TO GO TO TOP AFTER DELETED (IF ALL FILES IN FOLDER SELECTED)

            if (getIsAtFolderLevel() == false) {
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
                deleteProgressDialog.setMax(selectedFiles.size());
            }
            for (int i = 0; i < selectedFiles.size(); i++) {
                final String path = selectedFiles.get(i);
                Log.d("ScreenFilePicker", "delete: " + path);

                File ff = new File(path);
                // The name is lower-cased and trimmed, so both the category lookup and the
                // "contact:" prefix test ignore case and surrounding spaces.
                String fn = ff.getName().toLowerCase().trim();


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
                    // The apk is removed from the persisted install list before the file itself is
                    // deleted, so the list never keeps a path whose file is gone.
                    removeAppToInstall(pathStr);
                    mainActivity.utils.deleteFile(ff);
                    numDeletedApps++;
                } else {
                    Log.d("ScreenFilePicker", "deleting file");

                    mainActivity.utils.deleteFile(ff);
                    numDeletedFiles++;
                }


                // One increment is posted per selected path, including skipped "contact:" entries,
                // so the bar reaches the max set above.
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
            // The contacts phase restarts the same dialog. Its max becomes the contact count and
            // progress goes back to 0, so the bar fills twice when both files and contacts are
            // selected.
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


                        // Runs before the reloads, so the lists rebuild while the top-level folder
                        // view is showing instead of inside a folder that may now be empty.
                        if (gotoTopAfterDelete) {
                            gotoTopLevelView();
                        }
                        mainActivity.viewManager.screenFilePicker.reloadThumbnails();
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
            Uri rootUri = ScreenFilePicker.getImageContentUri(mainActivity, ff_);
            mainActivity.getContentResolver().delete(rootUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteVideo(String path_) {
        try {
            String[] retCol = {MediaStore.Video.Media._ID};
            Cursor cur = mainActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, retCol, MediaStore.Video.Media.DATA + "=?", new String[]{path_}, null);
            // Only the first matching row is deleted, even when several rows share the path.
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

    /**
     * Looks up the MediaStore image row whose DATA column equals the absolute path. If there is no
     * row but the file exists, a new row is inserted and its uri returned. If neither holds, it
     * returns null, and deletePhoto then passes null to delete, whose exception it catches.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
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

    public void addAppToInstall(String path_) {
        try {
            // Blank or null paths are ignored. Paths are stored trimmed, the same path may be
            // added more than once, and the whole list is persisted after every add.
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
     * Does nothing until addAppToInstall has created the list. Matching compares against the
     * trimmed path, and the list is persisted again after the scan.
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

            HashSet<String> lookupKeys = new HashSet<>();

            Log.d("Orin", "Got cursor, about to iterate for contacts");
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    String androidLookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                    // Set.add returns false for a key already seen, and that row is skipped.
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
     * Returns a new bitmap the same size as the input. The photo is clipped to a circle of radius
     * width/2 times 0.95, centred on the image, and sits on an opaque white circle of radius
     * width/2, which leaves a thin white ring. For a 100x100 input, r = 50, innerRadius = 47.5 and
     * the centre is (50, 50). The halving is integer: a width of 101 also gives 50. Returns null
     * if anything throws. The input bitmap is never recycled here.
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

            r = bitmap.getWidth() >> 1;
            // the photo circle is slightly smaller than the white border circle
            float innerRadius = r * 0.95F;

            float cx = bitmap.getWidth() >> 1;
            float cy = bitmap.getHeight() >> 1;

            //////////////////////// 1
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawCircle(cx, cy, innerRadius, paint);
            // With SRC_IN, the photo drawn next keeps only the pixels where the grey circle
            // already is. The circle's colour does not appear in the result, only its coverage.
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

            // output has been copied onto temp, so it is freed here, and temp is what gets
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
            // Before deleting, checks that a row with this lookup key still exists. A contact
            // removed elsewhere in the meantime then causes no delete call.
            Cursor cursor = cr.query(MelraRioSDK.CONTACT_RETRIEVE_URI, null, "lookup = ?", new String[]{lookupKey_}, null);
            boolean exists = cursor.moveToNext();
            if (exists) {
                // The delete goes through CONTENT_LOOKUP_URI plus the lookup key. Lookup keys are
                // meant to stay valid when the contact's numeric id changes.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey_);
                cr.delete(lookupUri, null, null);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
