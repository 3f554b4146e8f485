/*
 * Checks the rules under the file picker's tabs on a phone whose media, apps, files and contacts
 * DeviceContent installs before each test and, in most tests, fills. Most tests open the picker
 * from a startup button through DeviceContent and toggle selections with the select area and
 * folder rows. Results are read from the views (banner and tab labels) and from ScreenFilePicker's
 * counters and path lists. Deletions go through confirmDelete or the send button, and the
 * assertions check the MediaStore and the files on external storage as well as the lists.
 */
package com.melrario.android;

import android.content.DialogInterface;
import android.provider.MediaStore;

import com.melrario.android.ScreenFilePicker.FILE_CAT;
import com.melrario.lightning.MelraRioSDK.MEDIA_TYPE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.melrario.android.TestHost.tapRow;
import static com.melrario.android.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the file picker's tabs rest on: counts per media type, select-all, empty tabs, file categories. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerRulesTest {

    @Before
    public void phone() {
        // Runs before every test, so the empty-phone and categories tests, which skip fill, start
        // from the same installed phone.
        DeviceContent.install();
    }

    @Test
    public void selectAllTogglesAWholeTabAndTheCountsAndPathsFollow() throws Exception {
        DeviceContent.fill();
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonTransfer);
        ScreenFilePicker picker = activity.viewManager.screenFilePicker;
        // Opening the Trip folder first limits the photo tab's select-all to that folder's photos.
        tapRow(activity, R.id.folderlistView, "Trip");
        int[] tabs = {R.id.pick_tab_photo, R.id.pick_tab_video, R.id.pick_tab_apps, R.id.pick_tab_audio, R.id.pick_tab_file, R.id.pick_tab_contacts};
        // Running totals after select-all on each tab in order: 2 photos in Trip, then +2 videos =
        // 4, +2 apps = 6, +1 audio = 7, +2 files = 9, +3 contacts = 12.
        int[] selected = {2, 4, 6, 7, 9, 12};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            activity.findViewById(R.id.select_area).performClick();
            TestHost.idle();
            assertEquals(selected[i], picker.getNumSelectedAllTabs());
        }

        // getNumMedia counts what each tab holds, not what is selected: photos report 4 although
        // only Trip's 2 are selected, and the six counts sum to 14 against 12 selected.
        assertEquals(Arrays.asList(4, 2, 2, 1, 2, 3), Arrays.asList(picker.getNumMedia(MEDIA_TYPE.PHOTOS), picker.getNumMedia(MEDIA_TYPE.VIDEOS),
                picker.getNumMedia(MEDIA_TYPE.APPS), picker.getNumMedia(MEDIA_TYPE.AUDIO), picker.getNumMedia(MEDIA_TYPE.FILES), picker.getNumMedia(MEDIA_TYPE.CONTACTS)));
        assertEquals("12 selected", text(activity, R.id.banner_main_text));
        assertEquals(12, activity.viewManager.getPathsOfSelectedFiles().size());
        // false asks for every photo path and true for the selected ones only, which all lie in
        // Trip.
        assertEquals(4, picker.getPathsOfPhotos(false).size());
        assertTrue(picker.getPathsOfPhotos(true).stream().allMatch(p -> p.contains("/Trip/")));
        // Contacts are identified as contact: plus their lookup key rather than as file paths.
        assertEquals(Arrays.asList("contact:keyAnn", "contact:keyBob", "contact:keyCy"), picker.getContactIdentifiers(true));

        // The contacts tab is still current, so a second tap on the select area clears only its 3
        // contacts: 12 - 3 = 9. The unselected list still holds all 3.
        activity.findViewById(R.id.select_area).performClick();
        TestHost.idle();
        assertEquals(9, picker.getNumSelectedAllTabs());
        assertTrue(picker.getContactIdentifiers(true).isEmpty());
        assertEquals(3, picker.getContactIdentifiers(false).size());
    }

    @Test
    public void deletingAllVideosAndAudioRemovesThemFromMediaStoreAndStorage() throws Exception {
        DeviceContent.fill();
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonDelete);
        // Select-all on the video and audio tabs in turn marks the videos and the song for
        // deletion, while the photos stay unselected.
        for (int tab : new int[]{R.id.pick_tab_video, R.id.pick_tab_audio}) {
            activity.findViewById(tab).performClick();
            activity.findViewById(R.id.select_area).performClick();
            TestHost.idle();
        }
        confirmDelete(activity);

        // Deletion removes the rows from the MediaStore as well as the files, so the video query
        // returns a count of 0.
        assertEquals(0, activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        File ext = android.os.Environment.getExternalStorageDirectory();
        assertFalse(new File(ext, "Movies/v1.mp4").exists() || new File(ext, "Movies/v2.mp4").exists() || new File(ext, "Music/song.mp3").exists());
        // The audio tab is still current, so its label is checked first; the video tab must be
        // reopened to read its own label.
        assertEquals("0 audio files", text(activity, R.id.select_text));
        activity.findViewById(R.id.pick_tab_video).performClick();
        TestHost.idle();
        assertEquals("0 videos", text(activity, R.id.select_text));
        // The 4 photos were never selected, so all of them survive.
        assertEquals(4, activity.viewManager.screenFilePicker.getPathsOfPhotos(false).size());
    }

    @Test
    public void deletingOnePhotoOfAFolderKeepsThatFolderOpenWithoutIt() throws Exception {
        DeviceContent.fill();
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonDelete);
        // Opening Trip before the tap makes photo 0 one of Trip's two photos.
        tapRow(activity, R.id.folderlistView, "Trip");
        DeviceContent.tapPhoto(activity, 0);
        // The path is read before deletion because the selection is empty afterwards.
        String deleted = activity.viewManager.getPathsOfSelectedFiles().get(0);
        confirmDelete(activity);

        // After the reload the picker stays inside Trip, and its label counts down from 2 photos
        // to 1 while the phone's total drops from 4 to 3.
        assertEquals("Trip - 1 photo", text(activity, R.id.select_text));
        assertFalse(new File(deleted).exists());
        assertEquals(3, activity.viewManager.screenFilePicker.getPathsOfPhotos(false).size());
    }

    @Test
    public void clearingOneFolderKeepsAnotherFoldersPhotosSelected() throws Exception {
        DeviceContent.fill();
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonTransfer);
        // Tapping the selection area of Trip's row selects the whole folder without opening it.
        TestHost.row(activity.findViewById(R.id.folderlistView), "Trip").findViewById(R.id.folder_selection_layout).performClick();
        tapRow(activity, R.id.folderlistView, "Home");
        // Two taps in Home select all its photos and then clear them, which must leave Trip's
        // selection untouched: the banner still counts 2, all in Trip.
        activity.findViewById(R.id.select_area).performClick();
        activity.findViewById(R.id.select_area).performClick();
        TestHost.idle();

        assertEquals("2 selected", text(activity, R.id.banner_main_text));
        assertTrue(activity.viewManager.getPathsOfSelectedFiles().stream().allMatch(p -> p.contains("/Trip/")));
        // The banner's unselect clears the selection across every folder.
        TestHost.click(activity, R.id.banner_unselect);
        assertEquals(0, activity.viewManager.getNumSelected());
    }

    @Test
    public void deleteOfflineRemovesTheSelectedFiles() throws Exception {
        DeviceContent.fill();
        // Starting and then stopping the database leaves the app no server to reach, so the delete
        // runs offline.
        TestHost.startDatabase();
        TestHost.stopDatabase();
        MainActivity activity = TestHost.launch();
        // The picker can be used only once the SDK exists and the background adapters have loaded;
        // the test waits up to 10 s for both.
        TestHost.waitUntil(() -> activity.melraRioSDK != null && activity.viewManager.screenFilePicker.backgroundAdaptersLoaded, 10000);
        TestHost.click(activity, R.id.startupButtonDelete);
        TestHost.click(activity, R.id.pick_tab_file);
        tapRow(activity, R.id.filesListView, "list.txt");
        tapRow(activity, R.id.filesListView, "notes.pdf");
        // In delete mode the send button starts the delete and asks for confirmation, naming the
        // number of files.
        activity.findViewById(R.id.buttonSendFiles).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete these 2 files?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete finishes in the background, and the cleared selection marks its end.
        TestHost.waitUntil(() -> activity.viewManager.getNumSelected() == 0, 10000);

        // The activity never connected, yet both files are gone from Documents.
        assertFalse(activity.connected);
        File ext = android.os.Environment.getExternalStorageDirectory();
        assertFalse(new File(ext, "Documents/list.txt").exists() || new File(ext, "Documents/notes.pdf").exists());
        TestHost.startDatabase(); // running again for the tests after this one
    }

    @Test
    public void anEmptyPhoneShowsEmptyTabsWhereSelectAllSelectsNothing() throws Exception {
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonTransfer);

        // Even on an empty phone the folder list shows two folders, each with a count of 0.
        assertEquals(Arrays.asList("All Photos", "0", "MelraRio", "0"), FilePickerTabsTest.folders(activity));
        // Tab ids are stored as strings beside their expected labels and parsed back inside the
        // loop.
        String[][] tabs = {{"" + R.id.pick_tab_video, "0 videos"}, {"" + R.id.pick_tab_apps, "0 apps"}, {"" + R.id.pick_tab_audio, "0 audio files"},
                {"" + R.id.pick_tab_file, "0 files"}, {"" + R.id.pick_tab_contacts, "0 contacts"}};
        for (String[] tab : tabs) {
            activity.findViewById(Integer.parseInt(tab[0])).performClick();
            activity.findViewById(R.id.select_area).performClick();
            TestHost.idle();
            // Select-all on an empty tab selects nothing: the label stays at 0, the banner keeps
            // its title instead of a count, and the send button stays hidden.
            assertEquals(tab[1], text(activity, R.id.select_text));
            assertEquals("File transfer", text(activity, R.id.banner_main_text));
            assertFalse(activity.findViewById(R.id.buttonSendFiles).isShown());
        }
    }

    @Test
    public void fileCategoriesFollowTheExtensionWhateverItsCase() throws Exception {
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonDelete);
        FileHelper fileHelper = activity.viewManager.screenFilePicker.fileHelper;
        // Extensions match whatever their case, so B.PNG is RASTER, and backup.tar.gz is
        // COMPRESSED. A contact identifier, a name with no dot and a name ending in a dot all fall
        // to NONE.
        String[] names = {"a.jpg", "B.PNG", "clip.mp4", "song.mp3", "app.apk", "card.vcf", "calls.cll", "texts.sms", "doc.pdf",
                "art.eps", "backup.tar.gz", "contact:0r1-2A", "README", "dot."};
        FILE_CAT[] cats = {FILE_CAT.RASTER, FILE_CAT.RASTER, FILE_CAT.VIDEO, FILE_CAT.AUDIO, FILE_CAT.EXE, FILE_CAT.CONTACT, FILE_CAT.CALL_LOG,
                FILE_CAT.SMS, FILE_CAT.PAGE, FILE_CAT.VECTOR, FILE_CAT.COMPRESSED, FILE_CAT.NONE, FILE_CAT.NONE, FILE_CAT.NONE};
        for (int i = 0; i < names.length; i++) {
            // The name is passed as the failure message, so a failing case names its file.
            assertEquals(names[i], cats[i], fileHelper.getFileCategory(names[i]));
        }
    }

    /** Taps the trash icon and confirms, then waits for the lists to reload. */
    static void confirmDelete(MainActivity activity_) throws Exception {
        // The confirmation is the latest dialog, so its positive button is pressed right after the
        // trash tap.
        activity_.findViewById(R.id.banner_trash).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for both the cleared selection and the closed dialog lets callers read the lists
        // only after the delete and the reload have ended.
        TestHost.waitUntil(() -> activity_.viewManager.getNumSelected() == 0 && !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }
}
