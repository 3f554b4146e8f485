/*
 * Robolectric tests that drive MainActivity's file picker over phone content staged by
 * DeviceContent before every test. Each test opens the picker from a startup button, then taps
 * tabs, folder rows and photo cells through the TestHost and DeviceContent helpers, and checks
 * view text, the selection count and the send button's label. Choices made on one tab stay
 * selected when another tab opens, and the count assertions depend on that. The delete test also
 * checks storage and the media and contacts providers after deletion, and the last test covers the
 * zoom overlay and the video dialog.
 */
package com.melrario.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.melrario.android.DeviceContent.tapPhoto;
import static com.melrario.android.TestHost.tapRow;
import static com.melrario.android.TestHost.text;
import static com.melrario.android.TestHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file picker's jobs from the app's start: browse and select, delete, zoom a photo, play a video. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTabsTest {

    /**
     * Runs before each test, so each test starts from a fresh fill and the counts below (four
     * photos, three contacts) are not affected by the delete test's removals.
     */
    @Before
    public void phone() throws Exception {
        DeviceContent.install();
        DeviceContent.fill();
    }

    @Test
    public void tabsListThePhonesFilesAndTwoPhotosAndAContactMakeThreeToSend() throws Exception {
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonTransfer);

        // folders() flattens rows into name and count pairs; "All Photos" 4 is Trip's 2 plus
        // Home's 2, with the MelraRio folder empty.
        assertEquals(Arrays.asList("All Photos", "4", "MelraRio", "0", "Trip", "2", "Home", "2"), folders(activity));
        String[][] tabs = {{"" + R.id.pick_tab_video, "2 videos"}, {"" + R.id.pick_tab_apps, "2 apps", "Chess", "Maps"},
                {"" + R.id.pick_tab_audio, "1 audio file", "song.mp3"}, {"" + R.id.pick_tab_file, "2 files", "notes.pdf", "list.txt"},
                {"" + R.id.pick_tab_contacts, "3 contacts", "Ann", "Bob", "Cy"}};
        for (String[] tab : tabs) {
            activity.findViewById(Integer.parseInt(tab[0])).performClick();
            // Lets queued main-looper work finish, so the tab's list has loaded before its header
            // is read.
            TestHost.idle();
            assertEquals(tab[1], text(activity, R.id.select_text));
            // subList(2, length) skips the id and the header. For the video tab the sublist is
            // empty, so only the count is checked there.
            assertTrue(texts(activity.findViewById(R.id.main_layout)).containsAll(Arrays.asList(tab).subList(2, tab.length)));
        }

        // Back on the photo tab, the Trip row opens its grid, and tapping cells 0 and 1 selects
        // its two photos.
        activity.findViewById(R.id.pick_tab_photo).performClick();
        tapRow(activity, R.id.folderlistView, "Trip");
        tapPhoto(activity, 0);
        tapPhoto(activity, 1);
        activity.findViewById(R.id.pick_tab_contacts).performClick();
        tapRow(activity, R.id.contactsListView, "Ann");

        // Two Trip photos plus Ann make 3, so selections made on separate tabs add up.
        assertEquals("3 selected", text(activity, R.id.banner_main_text));
        assertTrue(activity.findViewById(R.id.buttonSendFiles).isShown());
        assertEquals("Send 3 files", text(activity, R.id.buttonSendFilesText));
    }

    @Test
    public void deleteRemovesTheSelectedPhotosFileAndContactAndTheTabsReload() throws Exception {
        // Opened from the delete button, so the action button reads "Delete" instead of "Send".
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonDelete);
        // No tab is clicked first: the picker opens on the photo folders.
        tapRow(activity, R.id.folderlistView, "Trip");
        tapPhoto(activity, 0);
        tapPhoto(activity, 1);
        activity.findViewById(R.id.pick_tab_contacts).performClick();
        tapRow(activity, R.id.contactsListView, "Ann");
        activity.findViewById(R.id.pick_tab_file).performClick();
        tapRow(activity, R.id.filesListView, "list.txt");
        // Waits up to 10 seconds for the activity's connected flag before the button label is read
        // and the button is pressed.
        TestHost.waitUntil(() -> activity.connected, 10000);

        // 2 photos + Ann + list.txt = 4.
        assertEquals("Delete 4 files", text(activity, R.id.buttonSendFilesText));
        activity.findViewById(R.id.buttonSendFiles).performClick();
        TestHost.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete these 4 files?", shadowOf((android.app.AlertDialog) confirm).getMessage());
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is done once the selection count drops to 0 and the confirm dialog is no longer
        // the one showing.
        TestHost.waitUntil(() -> activity.viewManager.getNumSelected() == 0 && !ShadowDialog.getLatestDialog().isShowing(), 10000);

        File ext = android.os.Environment.getExternalStorageDirectory();
        // The two selected Trip photos and list.txt are gone, while the unselected c.jpg and
        // notes.pdf remain.
        assertFalse(new File(ext, "Pictures/Trip/a.jpg").exists() || new File(ext, "Pictures/Trip/b.jpg").exists());
        assertFalse(new File(ext, "Documents/list.txt").exists());
        assertTrue(new File(ext, "Pictures/Home/c.jpg").exists() && new File(ext, "Documents/notes.pdf").exists());
        // The media store drops from 4 images to 2, and the contacts provider from 3 contacts to
        // 2.
        assertEquals(2, activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        assertEquals(2, activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null).getCount());
        // The Trip row disappears with its two photos, and "All Photos" falls from 4 to 2.
        assertEquals(Arrays.asList("All Photos", "2", "MelraRio", "0", "Home", "2"), folders(activity));
        activity.findViewById(R.id.pick_tab_contacts).performClick();
        TestHost.idle();
        // Ann is gone from the reloaded contacts tab, leaving Bob and Cy in order.
        assertEquals(Arrays.asList("2 contacts", "Bob", "Cy"), Arrays.asList(text(activity, R.id.select_text),
                texts(activity.findViewById(R.id.contactsListView)).get(0), texts(activity.findViewById(R.id.contactsListView)).get(1)));
        activity.findViewById(R.id.pick_tab_file).performClick();
        TestHost.idle();
        // Only notes.pdf is left on the files tab after list.txt was deleted.
        assertEquals(Arrays.asList("notes.pdf"), activity.viewManager.screenFilePicker.getPathsOfSelectedFiles(false).stream().map(p -> new File(p).getName()).toList());
    }

    @Test
    public void doubleTapZoomsAPhotoBackClosesItAndAVideoPlays() throws Exception {
        MainActivity activity = DeviceContent.openPicker(R.id.startupButtonTransfer);
        tapRow(activity, R.id.folderlistView, "Trip");
        // Two taps on the same cell make the double tap that opens the zoom view.
        tapPhoto(activity, 0);
        tapPhoto(activity, 0);

        assertTrue(activity.zoomManager.zoomed);
        assertTrue(activity.zoomManager.zoomView2.isShown());
        activity.onBackPressed();
        TestHost.idle();
        assertFalse(activity.zoomManager.zoomed);
        // Back closes the zoom, clears the zoomView2 reference to null and leaves the screen on
        // the file picker.
        assertEquals(null, activity.zoomManager.zoomView2);
        assertEquals(ViewManager.SCREEN.FILE_PICKER, activity.viewManager.getCurrentScreen());

        activity.findViewById(R.id.pick_tab_video).performClick();
        TestHost.idle();
        ((android.widget.ListView) activity.findViewById(R.id.videosListView)).getChildAt(1).findViewById(R.id.videos_list_icon).performClick();
        TestHost.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        // The second row's video is Movies/v2.mp4.
        assertTrue(shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath().endsWith("Movies/v2.mp4"));
    }

    /** Each folder row's name and number of photos. */
    static List<String> folders(MainActivity activity_) {
        // Each folder row's texts include a ">" marker, which is dropped so only name and count
        // pairs remain.
        return texts(activity_.findViewById(R.id.folderlistView)).stream().filter(t -> !t.equals(">")).toList();
    }
}
