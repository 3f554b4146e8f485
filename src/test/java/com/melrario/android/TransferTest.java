/*
 * Drives MainActivity through its own buttons and dialogs while a second Phone in the same JVM
 * sends to it or receives from it. The tests cover sending, accepting and declining an offer,
 * receiving by typed code, delivery through the inbox, the zoom viewer on received photos,
 * cancelling from either side, and a receiver that vanishes mid-file. setUp brings both SDKs
 * online and writes three random photo files, and tearDown closes both. The helpers click as the
 * user would and then idle the looper. assertReceived compares every sent file byte for byte with
 * its copy in the receive directory.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrario.lightning.Device;
import com.melrario.lightning.MelraRioSDK;
import com.melrario.lightning.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app (MainActivity) sends to and receives from another phone, a second MelraRioSDK in this
 * JVM, through the database and AWS stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private MainActivity app;
    private Phone other;
    private final ArrayList<String> photos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.startDatabase();
        TestHost.startAws();
        TestHost.joinWiFi();
        app = TestHost.launch();
        // One condition checks both the null and the online state, so isOnline is only reached
        // once the activity has its SDK.
        TestHost.waitUntil(() -> app.melraRioSDK != null && Phone.isOnline(app.melraRioSDK), 20000);
        other = new Phone("Other").online();
        File dir = Files.createTempDirectory("photos").toFile();
        // Seed 1 gives the same photo bytes on every run, so a failing comparison repeats.
        Random random = new Random(1);
        for (int i = 0; i < 3; i++) {
            // The sizes are 20000, 21000 and 22000 bytes, so a copy that is swapped, truncated or
            // mixed up fails assertReceived.
            byte[] data = new byte[20000 + i * 1000];
            random.nextBytes(data);
            File photo = new File(dir, "photo" + i + ".jpg");
            Files.write(photo.toPath(), data);
            photos.add(photo.getPath());
        }
    }

    /** Both phones go offline, so later tests do not list them. */
    @After
    public void tearDown() {
        other.sdk.onClose();
        app.melraRioSDK.onClose();
    }

    @Test
    public void sendsPhotosToAPhoneOnTheSameWiFi() throws Exception {
        // With true the transfer type is expected to be RTC; the offline-inbox test passes false
        // and expects AWS.
        send(photos, other.device(true));

        TestHost.waitFor(app, ViewManager.SCREEN.RESULT);
        // The sender's result screen alone does not show that the receiver has finished, so the
        // receiver's count of finished files is awaited too.
        TestHost.waitUntil(() -> other.numDone == 3, 5000);
        assertEquals(MelraRioSDK.TRANSFER_TYPE.RTC, other.type);
        assertReceived(photos);
        assertEquals("Sent 3 files", text(R.id.banner_xfer_complete_text));
    }

    @Test
    public void receivesPhotosOverTheNetworkOnceTheOfferIsAccepted() throws Exception {
        // Here the app receives: the other phone starts the send, and nothing arrives until the
        // app's offer dialog is accepted.
        other.sdk.startSendWithDevices(photos, list(Phone.deviceOf(app.melraRioSDK, true)), false, null, null);

        // answerOffer reads the message before clicking, so the offer text can still be checked
        // after the dialog closes.
        assertEquals("Other wants to send you 3 files. Accept?", answerOffer(DialogInterface.BUTTON_POSITIVE));
        TestHost.waitFor(app, ViewManager.SCREEN.RESULT);
        assertEquals(MelraRioSDK.TRANSFER_TYPE.RTC, other.type);
        assertReceived(photos);
        assertEquals("Received 3 files", text(R.id.banner_xfer_complete_text));
        assertEquals("3 photos saved to your gallery", text(R.id.result_photos_received_title));
    }

    @Test
    public void aReceivedPhotoTappedOnTheResultsOpensZoomedAndBackClosesIt() throws Exception {
        RecyclerView strip = receivedAndTapped(photos, 1);
        TestHost.idle();
        // After idling, the tapped photo (index 1) must be open in the zoom view.
        assertTrue(app.zoomManager.zoomView2.isShown());
        String zoomed = app.zoomManager.paths[app.zoomManager.currentPathIdx];
        assertEquals(1, app.zoomManager.currentPathIdx);
        // The zoomed path must be the received copy in the receive directory, not the temporary
        // original.
        assertTrue(zoomed, photos.stream().anyMatch(p_ -> received(p_).getPath().equals(zoomed)));

        app.onBackPressed();
        assertFalse(app.zoomManager.zoomed);
        assertEquals(ViewManager.SCREEN.RESULT, app.viewManager.getCurrentScreen());
        assertTrue(strip.isShown());
    }

    @Test
    public void nextAndBackInTheZoomViewShowTheOtherReceivedPhoto() throws Exception {
        // The widths are 300 and 200, which sum to 500. The first width shown is read rather than
        // assumed, and after Next the other photo must be 500 minus it.
        receivedAndTapped(list(jpeg(300, 200), jpeg(200, 300)), 0);
        SubsamplingScaleImageView zoom = app.zoomManager.zoomView2;
        // -1 accepts any width; this only waits until the first photo is ready.
        showsPhotoOfWidth(zoom, -1);
        int first = zoom.getSWidth();

        app.zoomManager.viewRightSideArrow.performClick();
        showsPhotoOfWidth(zoom, 500 - first);
        app.zoomManager.viewLeftSideArrow.performClick();
        showsPhotoOfWidth(zoom, first);

        // closed while it slides off to the next photo, it stays closed
        app.zoomManager.viewRightSideArrow.performClick();
        app.zoomManager.zoomCloseXView.performClick();
        // 40 frames of 50 ms advance 2 s of main-looper time, with a draw on each frame, before
        // zoomed is checked.
        for (int frame = 0; frame < 40; frame++) {
            drawFrame();
        }
        assertFalse(app.zoomManager.zoomed);
    }

    @Test
    public void findsPhotosSentToItWhileOfflineInItsInbox() throws Exception {
        // false for the app's device; the transfer type is then expected to be AWS.
        other.sdk.startSendWithDevices(photos, list(Phone.deviceOf(app.melraRioSDK, false)), false, null, null);

        answerOffer(DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(app, ViewManager.SCREEN.RESULT);
        assertEquals(MelraRioSDK.TRANSFER_TYPE.AWS, other.type);
        assertReceived(photos);
        assertEquals("3 photos saved to your gallery", text(R.id.result_photos_received_title));
    }

    @Test
    public void receivesWithTheCodeTypedOnTheReceiveScreen() throws Exception {
        // The code comes from the sending SDK and is used for the send, so the receiver types that
        // same code.
        String code = other.sdk.getSendCode();
        other.sdk.startSendWithRTCode(photos, code, false, null);

        typeCode(code);
        TestHost.waitFor(app, ViewManager.SCREEN.RESULT);
        assertReceived(photos);
        assertEquals("Received 3 files", text(R.id.banner_xfer_complete_text));
    }

    @Test
    public void aCodeWithNothingSentShowsTheInvalidCodeAlert() throws Exception {
        // No send stands behind 000000.
        typeCode("000000");

        // The alert appears only after the lookup, so its text is awaited; the app must stay on
        // the file picker.
        TestHost.waitUntil(() -> shadowMessage(ShadowAlertDialog.getLatestAlertDialog()).equals("No files found at code 000000"), 10000);
        assertEquals(ViewManager.SCREEN.FILE_PICKER, app.viewManager.getCurrentScreen());
    }

    @Test
    public void decliningTheOfferTellsTheSender() throws Exception {
        other.sdk.startSendWithDevices(photos, list(Phone.deviceOf(app.melraRioSDK, true)), false, null, null);

        answerOffer(DialogInterface.BUTTON_NEGATIVE);
        // acknowledged stays null until the sender hears an answer; false means it was declined.
        TestHost.waitUntil(() -> other.acknowledged != null, 10000);
        assertFalse(other.acknowledged);
        assertFalse(ViewManager.SCREEN.PROGRESS == app.viewManager.getCurrentScreen());
    }

    @Test
    public void cancellingWhileSendingTellsTheReceiver() throws Exception {
        // A 64 MB file keeps the transfer running long enough to cancel it midway.
        String big = bigFile();
        other.holdProgress();
        send(list(big), other.device(true));

        // The total shown is 64 << 20 = 67108864 bytes, formatted as 64.00 MB, so the progress
        // screen is showing this send.
        TestHost.waitUntil(() -> text(R.id.progress_size).endsWith("/ 64.00 MB"), 10000);
        cancelOnProgressScreen();
        TestHost.waitUntil(() -> other.otherCanceled, 10000);
        other.release();
        // The receiver's partial copy must be removed after the cancel.
        TestHost.waitUntil(() -> !received(big).exists(), 5000);
        assertEquals(ViewManager.SCREEN.FILE_PICKER, app.viewManager.getCurrentScreen());
    }

    @Test
    public void cancellingWhileReceivingTellsTheSender() throws Exception {
        String big = bigFile();
        other.holdProgress();
        other.sdk.startSendWithDevices(list(big), list(Phone.deviceOf(app.melraRioSDK, true)), false, null, null);

        answerOffer(DialogInterface.BUTTON_POSITIVE);
        // Both the progress screen and its total must be showing before the cancel is pressed.
        TestHost.waitUntil(() -> ViewManager.SCREEN.PROGRESS == app.viewManager.getCurrentScreen()
                && text(R.id.progress_size).endsWith("/ 64.00 MB"), 10000);
        cancelOnProgressScreen();
        TestHost.waitUntil(() -> other.otherCanceled, 10000);
        other.release();
        TestHost.waitUntil(() -> !received(big).exists(), 5000);
        assertEquals(ViewManager.SCREEN.FILE_PICKER, app.viewManager.getCurrentScreen());
    }

    @Test
    public void aReceiverThatDisappearsMidFileEndsTheSendWithNothingSent() throws Exception {
        String big = bigFile();
        other.holdProgress();
        send(list(big), other.device(true));

        // At least one progress report has reached the other phone, so it vanishes in the middle
        // of the file.
        TestHost.waitUntil(() -> other.numProgress > 0, 10000);
        other.vanish();
        other.release();
        TestHost.waitFor(app, ViewManager.SCREEN.RESULT);
        assertTrue(text(R.id.banner_xfer_complete_text).startsWith("Sent 0 "));
        // otherCanceled staying false separates this ending from a cancel made by the user.
        assertFalse(other.otherCanceled);
    }

    // ---------------------------------------------------------------- as the user does it
    /** Files chosen in the file picker, sent from the device picker as its send bar does. */
    private void send(ArrayList<String> paths_, Device device_) {
        // These are the two steps the device picker takes: it stores the paths, then sends to the
        // list of devices.
        app.viewManager.screenDevicePicker.setPathsOfFilesToSend(paths_);
        app.viewManager.screenDevicePicker.sendToDevices(null, null, list(device_));
        TestHost.idle();
    }

    /**
     * Waits up to 20 s for an offer dialog, clicks button_ on it, and returns the message it
     * showed.
     */
    private String answerOffer(int button_) throws Exception {
        TestHost.waitUntil(() -> offer() != null, 20000);
        AlertDialog offer = offer();
        String message = shadowMessage(offer);
        offer.getButton(button_).performClick();
        TestHost.idle();
        return message;
    }

    /**
     * Searches every shown dialog, because the latest one may be a different alert. Returns the
     * first AlertDialog still showing whose message ends in "Accept?", or null.
     */
    private static AlertDialog offer() {
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && shadowMessage((AlertDialog) d).endsWith("Accept?")) return (AlertDialog) d;
        }
        return null;
    }

    private void typeCode(String code_) {
        app.viewManager.setScreen(ViewManager.SCREEN.RECEIVE);
        app.findViewById(R.id.buttonEnterCode).performClick();
        // The enter-code button has just opened this dialog, so it is the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.enter_code_edit_text)).setText(code_);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private void cancelOnProgressScreen() {
        app.findViewById(R.id.banner_progress_cancel).performClick();
        // Cancelling asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    private String text(int id_) {
        TextView view = (TextView) app.findViewById(id_);
        // A missing view gives "", so waitUntil conditions can run before their screen exists.
        return view == null ? "" : view.getText().toString();
    }

    private static String shadowMessage(AlertDialog dialog_) {
        CharSequence message = shadowOf(dialog_).getMessage();
        // A dialog without a message gives "", so callers compare strings and never null.
        return message == null ? "" : message.toString();
    }

    private static String bigFile() throws Exception {
        File big = File.createTempFile("big", ".bin");
        big.deleteOnExit();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 64 << 20 = 67108864 bytes. setLength grows the file to that size without writing its
            // bytes.
            f.setLength(64 << 20);
        }
        return big.getPath();
    }

    /** The other phone's photos_ received, and the one at index_ tapped on the results' strip, which is returned. */
    private RecyclerView receivedAndTapped(ArrayList<String> photos_, int index_) throws Exception {
        other.sdk.startSendWithDevices(photos_, list(Phone.deviceOf(app.melraRioSDK, true)), false, null, null);
        answerOffer(DialogInterface.BUTTON_POSITIVE);
        TestHost.waitFor(app, ViewManager.SCREEN.RESULT);
        RecyclerView strip = app.findViewById(R.id.result_recycler_view_photos);
        // getChildAt(index_) needs its row laid out, so this waits for one child per photo.
        TestHost.waitUntil(() -> strip.getChildCount() == photos_.size(), 5000);
        strip.getChildAt(index_).findViewById(R.id.customimageView1).performClick();
        return strip;
    }

    /** A real JPEG of width_ x height_, one colour. */
    private static String jpeg(int width_, int height_) throws Exception {
        File photo = File.createTempFile("photo" + width_, ".jpg");
        // A new BufferedImage keeps one value in every pixel; ImageIO encodes it as a real JPEG
        // that the zoom view can decode to its width.
        ImageIO.write(new BufferedImage(width_, height_, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo.getPath();
    }

    /** Draws the screen frame by frame, as the display does, until the zoom view is ready with a picture of width_ (-1: any). */
    private void showsPhotoOfWidth(SubsamplingScaleImageView zoom_, int width_) throws Exception {
        // Each check draws a frame first, with a 15 s limit in all; width_ -1 skips the width
        // test.
        TestHost.waitUntil(() -> {
            drawFrame();
            return zoom_.isReady() && (width_ == -1 || zoom_.getSWidth() == width_);
        }, 15000);
    }

    /** One frame 50 ms on: Robolectric doesn't draw by itself. */
    private void drawFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The 320x533 bitmap is only a target for drawing; its pixels are thrown away.
        app.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 533, Bitmap.Config.ARGB_8888)));
    }

    private static File received(String path_) {
        // Only the file name is kept, so the sender's directory has no effect on where the copy is
        // looked for.
        return new File(Environment.getExternalStorageDirectory(), MelraRioSDK.MELRARIO_RECEIVE_DIRECTORY_NAME + "/" + new File(path_).getName());
    }

    private static void assertReceived(ArrayList<String> paths_) throws Exception {
        for (String path : paths_) {
            // The expected bytes come first; a missing copy makes readAllBytes throw, which also
            // fails the test.
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(received(path).toPath()));
        }
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items_) {
        // A resizable ArrayList copy, since the SDK methods here take ArrayList and Arrays.asList
        // has a fixed size.
        return new ArrayList<>(Arrays.asList(items_));
    }
}
