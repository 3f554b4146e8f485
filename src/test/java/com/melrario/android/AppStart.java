/*
 * Starts MainActivity under Robolectric and lets it run for a set time, then prints the current
 * screen, the nearby-device count and every visible text, and writes PNG pictures of the window
 * and of each dialog still showing. start drives the run: it lets the main looper work, then calls
 * printTexts, which walks the view tree, and save, which measures, lays out and draws one view
 * into a bitmap at the display's size.
 */
package com.melrario.android;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): launches MainActivity under Robolectric as
 * Android does, prints the screen that shows and its visible texts, and saves a picture of the window
 * (and of a dialog on it) under target/. -Dmelrario.start.seconds=N keeps the app running N seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.joinWiFi();
        MainActivity activity = TestHost.launch();
        // The run's length comes from the melrario.start.seconds system property, defaulting to 3;
        // with the default, end is 3000 ms after now.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("melrario.start.seconds", 3L);
        while (System.currentTimeMillis() < end) {
            // Idling the main looper about every 100 ms lets work posted to it run while real time
            // passes, so timers and callbacks get a chance to finish before anything is printed.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Screen: " + activity.viewManager.getCurrentScreen());
        System.out.println("Devices on the same Wi-Fi or nearby: " + activity.viewManager.screenDevicePicker.getNumNearbyDevices());
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // The window is forced to the full display height; dialogs further down use AT_MOST, so
        // each is measured at its own height, capped at the display's.
        save(window, "target/start.png", View.MeasureSpec.EXACTLY);
        int n = 0;
        // getShownDialogs also lists dialogs that were shown and later dismissed, so only those
        // still showing are printed; n numbers their pictures 1, 2, and so on.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "target/start-dialog" + (++n) + ".png", View.MeasureSpec.AT_MOST);
        }
    }

    static void printTexts(View view_) {
        // isShown is false when this view or any ancestor is not visible, so returning here skips
        // the whole hidden branch.
        if (!view_.isShown()) return;
        if (view_ instanceof TextView && ((TextView) view_).getText().length() > 0) {
            System.out.println("  " + ((TextView) view_).getText());
        }
        if (view_ instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view_).getChildCount(); i++) printTexts(((ViewGroup) view_).getChildAt(i));
        }
    }

    static void save(View view_, String path_, int heightMode_) throws Exception {
        // With the hdpi qualifier (density 1.5), the 320dp width gives 480 pixels.
        int w = view_.getRootView().getResources().getDisplayMetrics().widthPixels;
        int h = view_.getRootView().getResources().getDisplayMetrics().heightPixels;
        view_.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, heightMode_));
        // Layout must follow measure before draw; without it the view would draw with no size.
        view_.layout(0, 0, view_.getMeasuredWidth(), view_.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view_.getMeasuredWidth(), view_.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view_.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path_)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + path_);
    }
}
