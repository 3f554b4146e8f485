/*
 * Shows the wizard step that asks the user to accept on the other device, with that device's name
 * placed into the prompt. The close icon and the back key both go through onBackPressed. In
 * phone-duplicate resume mode it pauses the transfer and returns to the file picker; otherwise it
 * returns to the device-pick screen.
 */
package com.melrario.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ScreenWizardTapOK
{
    private static final String TAG = "ScreenWizardTapOK";

    MainActivity mainActivity;

    public ScreenWizardTapOK(MainActivity mainActivity_)
    {
        mainActivity = mainActivity_;
    }

    public void showScreen()
    {
        mainActivity.setContentView(R.layout.screen_wizard_tap_ok);

        ImageView closeIV = (ImageView)mainActivity.findViewById(R.id.wizard_tap_OK_close);
        // findViewById returns null if the layout has no such view, and then no listener is set.
        if (closeIV != null) {
            closeIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }});
        }
    }

    public void onBackPressed()
    {
        try {
            if (mainActivity.getPhoneDuplicateResumeMode()) {
                mainActivity.melraRioSDK.pausePhoneDuplicateTransfer();
                mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
            } else
                mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_PICK_RECV);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOtherDeviceName(final String name_)
    {
        // A null or blank name is ignored, which leaves the prompt as the layout shows it.
        if (name_ == null || name_.trim().length() == 0)
            return;

        mainActivity.runOnUiThread(new Runnable() { public void run() {
            try {
                TextView tv = (TextView)mainActivity.findViewById(R.id.wizard_tap_OK_text);
                if (tv != null) {
                    String tapOkText = mainActivity.getFSString(R.string.TAP_OK_ON_THEIR_DEVICE);
                    // Every occurrence of the XWYZ token in the string is replaced with the device
                    // name.
                    tapOkText = tapOkText.replace("XWYZ", name_);
                    tv.setText(tapOkText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }});

    }
}
