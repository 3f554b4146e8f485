/*
 * Drives the startup screen's drawer through MainActivity under Robolectric, clicking views by id
 * and reading back header text, the view manager's current screen, the latest alert dialog and the
 * next started intent. Each test starts its own activity through TestHost. Several tests answer
 * the first-start name dialog through NearbyTest before going on.
 */
package com.melrario.android;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup screen's drawer: name, settings, help, about and rate. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Reads the text of the TextView with the given id; the cast fails if that id names another
     * kind of view.
     */
    static String text(MainActivity phone_, int id_) {
        return ((TextView) phone_.findViewById(id_)).getText().toString();
    }

    @Test
    public void anEmptyNameShowsTheNameGuessedFromTheDevice() throws Exception {
        MainActivity a = TestHost.start(MainActivity.class, null).get();
        // Captured before any name is given, so it holds the name the header shows by itself; the
        // last assertion expects the header to return to exactly this text.
        String guessed = text(a, R.id.drawer_header_name);
        NearbyTest.answerNameDialog(a, "Zed");
        assertEquals("Zed", text(a, R.id.drawer_header_name));
        // The edit image on the header reopens the name dialog, so the second answer replaces
        // "Zed".
        a.findViewById(R.id.drawer_header_edit_image).performClick();
        // Answering with an empty name must not leave the header blank: it falls back to the
        // guessed name read at the start.
        NearbyTest.answerNameDialog(a, "");
        assertEquals(guessed, text(a, R.id.drawer_header_name));
    }

    @Test
    public void wifiOnlyBlocksASendOffWifi() throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt").toPath(), "notes".getBytes());
        MainActivity a = TestHost.start(MainActivity.class, null).get();
        NearbyTest.answerNameDialog(a, "Zed");
        // Opens settings from the drawer, ticks the restrict check and leaves through the settings
        // banner's back arrow, so the send below runs with the restriction on.
        a.findViewById(R.id.drawer_menu_settings_layout).performClick();
        a.findViewById(R.id.settings_restrict_check).performClick();
        a.findViewById(R.id.banner_settings_back).performClick();

        a.findViewById(R.id.startupButtonTransfer).performClick();
        a.findViewById(R.id.pick_tab_file).performClick();
        ListView files = a.findViewById(R.id.filesListView);
        // The file list fills in the background, so the test polls for up to 20000 ms for a first
        // row before clicking row 0.
        TestHost.waitUntil(() -> files.getCount() > 0, 20000);
        files.performItemClick(null, 0, 0);
        a.findViewById(R.id.buttonSendFiles).performClick();
        TestHost.idle();
        // Off Wi-Fi with the restriction on, the send stops at a dialog carrying the
        // DISABLE_RESTRICT_DATA string, and the picker stays on screen.
        assertEquals(a.getString(R.string.DISABLE_RESTRICT_DATA), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(ViewManager.SCREEN.FILE_PICKER, a.viewManager.getCurrentScreen());

        // After the host joins Wi-Fi, the same selection goes on to the device picker with the
        // setting unchanged, so the block depends on the network and not on the tick alone.
        TestHost.joinWiFi();
        a.findViewById(R.id.buttonSendFiles).performClick();
        assertEquals(ViewManager.SCREEN.DEVICE_PICKER, a.viewManager.getCurrentScreen());
    }

    @Test
    public void choosingALanguageReloadsTheStrings() throws Exception {
        MainActivity a = TestHost.start(MainActivity.class, null).get();
        a.findViewById(R.id.drawer_menu_settings_layout).performClick();
        ((Spinner) a.findViewById(R.id.language_spinner)).setSelection(3);
        TestHost.idle();
        // The language change takes effect by finishing this activity, not by relabelling its
        // views in place.
        assertTrue(a.isFinishing());
        // The activity it asked to start is built from that same intent and set up here, as the
        // system would start it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The new activity's transfer label reads in German, so spinner position 3 must select the
        // German strings.
        assertEquals("Dateiübertragung", text(again, R.id.startupButtonTransferText));
    }

    @Test
    public void helpAboutAndRate() throws Exception {
        MainActivity a = TestHost.start(MainActivity.class, null).get();
        a.findViewById(R.id.drawer_menu_feedback_layout).performClick();
        assertEquals(ViewManager.SCREEN.HELP, a.viewManager.getCurrentScreen());
        // Help opens as a screen of its own that loads the FAQ page into the web view; its banner
        // back arrow returns to the startup choice.
        assertEquals("http://www.sharing.example/faq.html", shadowOf((WebView) a.findViewById(R.id.help_webview)).getLastLoadedUrl());
        a.findViewById(R.id.banner_webview_back).performClick();
        assertEquals(ViewManager.SCREEN.STARTUP_CHOICE, a.viewManager.getCurrentScreen());

        a.findViewById(R.id.drawer_menu_about_layout).performClick();
        // About opens no screen: the version text is the message of an alert dialog.
        assertEquals("MelraRio 4.0.5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Rate leaves the app: it starts an ACTION_VIEW intent on a market URI that carries the
        // app's package name as the id.
        a.findViewById(R.id.drawer_menu_rate_layout).performClick();
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.melrario.android", rate.getDataString());
    }
}
