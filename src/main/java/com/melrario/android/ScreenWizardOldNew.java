/*
 * Wizard step asking whether this phone is the old or the new one. The old choice clears earlier
 * picks, resets categories for sending, and then opens the receiver picker when devices share this
 * Wi-Fi or the nobody-here screen when none do. It then starts counting call log and SMS entries.
 * The new choice opens the receive screen. Each showing also clears the file picker selection and
 * the device picker's send paths, and back returns to the file picker.
 */
package com.melrario.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenWizardOldNew {

    @SuppressWarnings("unused")
    private static final String TAG = "ScreenWizardOldNew";

    private String defaultSmsApp;
    MainActivity mainActivity;

    public ScreenWizardOldNew(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    public void showScreen() {



        mainActivity.setContentView(R.layout.screen_wizard_old_new);

        // set nav tap listener (back button does same)
        ImageView backIV = (ImageView) mainActivity.findViewById(R.id.banner_back);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        TextView navTitleTV = (TextView) mainActivity.findViewById(R.id.banner_text);
        // None of these lookups are null-checked, so the layout must contain every id or
        // showScreen throws.
        navTitleTV.setTypeface(mainActivity.appG.tfBold);

        TextView titleTV = (TextView) mainActivity.findViewById(R.id.wizard2Text);
        titleTV.setTypeface(mainActivity.appG.tfBold);

        TextView oldTV = (TextView) mainActivity.findViewById(R.id.wizardButtonOldPhoneText);
        oldTV.setTypeface(mainActivity.appG.tfBold);

        TextView newTV = (TextView) mainActivity.findViewById(R.id.wizardButtonNewPhoneText);
        newTV.setTypeface(mainActivity.appG.tfBold);

        RelativeLayout buttonOldRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardButtonOldPhone);
        buttonOldRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selections are cleared again at tap time, so picks made since the screen was
                // shown don't carry into the send.
                mainActivity.viewManager.screenFilePicker.unselectAll();
                mainActivity.viewManager.screenWizardCat.resetForSend();

                mainActivity.appTracker.reportPhoneDuplicate(AppTracker.PHONE_DUPLICATE_ACTION.OLD_PHONE);

                // see if there are devices to choose from
                if ((mainActivity.viewManager.screenWizardPickRecvDevice!=null)&&
                        (mainActivity.viewManager.screenWizardPickRecvDevice.getAreThereDevicesOnSameWiFiAsMe())) {
                    mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_PICK_RECV);
                }
                else {
                    mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_NOBODY_HERE);
                }

                // Logged after the screen switch; the phone-duplicate event above is logged before
                // it.
                mainActivity.appTracker.reportWizardOldNewOption(AppTracker.OLD_NEW_ACTION.OLD);

                // count call log and SMS entries
                mainActivity.viewManager.screenFilePicker.getCountOfCallLogAndSMSEntries();
            }
        });



        RelativeLayout buttonNewRL = (RelativeLayout) mainActivity.findViewById(R.id.wizardButtonNewPhone);
        buttonNewRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The new-phone path keeps current selections and only logs both events around
                // opening the receive screen.
                mainActivity.appTracker.reportPhoneDuplicate(AppTracker.PHONE_DUPLICATE_ACTION.NEW_PHONE);

                mainActivity.viewManager.screenFilePicker.showReceiveScreen(true,null);

                mainActivity.appTracker.reportWizardOldNewOption(AppTracker.OLD_NEW_ACTION.NEW);
            }
        });


        // reset information for current SEND choices
        mainActivity.viewManager.screenFilePicker.unselectAll();
        // Runs on every showing, so coming back here from a later step drops the send choices made
        // there.
        mainActivity.viewManager.screenDevicePicker.clearPathsOfFilesToSend();

    }

    public void onBackPressed() {
        // Back returns to the file picker rather than to the start screen.
        mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
    }
}
