/*
 * Checks that a freshly launched MainActivity opens on the startup choice screen with its transfer
 * button shown and its usage button visible.
 */
package com.melrario.android;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheStartupChoiceScreen() {
        MainActivity activity = TestHost.launch();

        assertEquals(ViewManager.SCREEN.STARTUP_CHOICE, activity.viewManager.getCurrentScreen());
        assertTrue(activity.findViewById(R.id.startupButtonTransfer).isShown());
        // isShown also needs every ancestor visible, while getVisibility reads only this view's
        // own flag.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startupButtonUsage).getVisibility());
    }
}
