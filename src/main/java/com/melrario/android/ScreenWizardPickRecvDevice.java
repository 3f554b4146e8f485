package com.melrario.android;

import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrario.lightning.BundleNumEachMediaType;
import com.melrario.lightning.Device;
import com.melrario.lightning.MelraRioSDK;

import java.util.ArrayList;

public class ScreenWizardPickRecvDevice
{
    private static final String TAG = "WizPickRecvDevice";

    MainActivity mainActivity;

    /**
     * Five slots means at most four device buttons plus the special button, so the special button
     * always has a slot.
     */
    private static final int NUM_BUTTONS = 5;
    /**
     * Filled by showScreen, so both arrays hold zeros until the screen has been shown once.
     */
    int[] buttonLayoutIds = new int[NUM_BUTTONS];
    int[] buttonTextIds = new int[NUM_BUTTONS];

    /**
     * This class keeps its own copy of the latest device list, and the device drawn in slot i is
     * entry i, which sendPairingBundle and startSend rely on. It becomes null if cloneDeviceList
     * fails.
     */
    private ArrayList<Device> devicesSameWiFi;

    public ScreenWizardPickRecvDevice(MainActivity mainActivity_)
    {
        mainActivity = mainActivity_;

        devicesSameWiFi = new ArrayList<>();
    }

    public void showScreen()
    {
        // Setting the content view drops the previous views, so the listener and typeface below
        // are set again on every show.
        mainActivity.setContentView(R.layout.screen_wizard_pick_recv_device);

        // back
        ImageView backIV = (ImageView)mainActivity.findViewById(R.id.banner_back);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }});

        TextView navTitleTV = (TextView)mainActivity.findViewById(R.id.banner_text);
        navTitleTV.setTypeface(mainActivity.appG.tfBold);

        // Slots fill in this order, so slot 0 takes the first device in the list.
        buttonLayoutIds[0] = R.id.wizardButtonSelect1;
        buttonLayoutIds[1] = R.id.wizardButtonSelect2;
        buttonLayoutIds[2] = R.id.wizardButtonSelect3;
        buttonLayoutIds[3] = R.id.wizardButtonSelect4;
        buttonLayoutIds[4] = R.id.wizardButtonSelect5;

        buttonTextIds[0] = R.id.wizardButtonSelect1Text;
        buttonTextIds[1] = R.id.wizardButtonSelect2Text;
        buttonTextIds[2] = R.id.wizardButtonSelect3Text;
        buttonTextIds[3] = R.id.wizardButtonSelect4Text;
        buttonTextIds[4] = R.id.wizardButtonSelect5Text;

        // Draws whatever list was stored before the screen opened.
        setButtonsForDevicesSameWiFi();
    }

    /**
     * Goes back to the old/new wizard step, not to the previous Activity.
     */
    public void onBackPressed()
    {
        mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_OLD_NEW);
    }

    /**
     * Turns slot idx_ into either a device button or the special button. The background and
     * listener are replaced on each call, so a slot can switch roles when the list changes.
     */
    private void setButton(final int idx_, final String deviceNameStr_, boolean special_)
    {
        try {
            // Checked so that no view is looked up in another screen's layout if this runs after
            // the user has moved on.
            if (ViewManager.SCREEN.WIZARD_PICK_RECV == mainActivity.viewManager.getCurrentScreen()) {
                RelativeLayout buttonRL = (RelativeLayout) mainActivity.findViewById(buttonLayoutIds[idx_]);
                buttonRL.setVisibility(View.VISIBLE);

                if (special_) {
                    buttonRL.setBackground(ContextCompat.getDrawable(
                            mainActivity, R.drawable.wizard_button_1));
                    buttonRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "I don't see my device Clicked");
                            // The index plays no part in a code send, because startSend reads
                            // devicesSameWiFi only when sendWithCode_ is false.
                            startSend(idx_, true);
                        }});
                } else {
                    buttonRL.setBackground(ContextCompat.getDrawable(
                            mainActivity, R.drawable.wizard_button_2));

                    buttonRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "Clicked idx: " + idx_);
                            // Pairing is requested first and the tap‑OK screen is shown next. The
                            // name is set last because setOtherDeviceName looks up its text view
                            // in the layout that is currently shown.
                            sendPairingBundle(idx_);
                            mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_TAP_OK);
                            mainActivity.viewManager.screenWizardTapOK.setOtherDeviceName(deviceNameStr_);
                        }});
                }

                TextView buttonTV = (TextView) mainActivity.findViewById(buttonTextIds[idx_]);
                buttonTV.setTypeface(mainActivity.appG.tfReg);
                buttonTV.setText(deviceNameStr_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setButtonsForDevicesSameWiFi()
    {
        // Posted to the UI thread so that callers on other threads can trigger a redraw.
        mainActivity.runOnUiThread(new Runnable() { public void run() {
            try {
                if (ViewManager.SCREEN.WIZARD_PICK_RECV == mainActivity.viewManager.getCurrentScreen()) {
                    // noneIdx ends up equal to the number of device buttons drawn, which is the
                    // slot for the special button.
                    int noneIdx = 0;
                    int numDevices = devicesSameWiFi.size();
                    final int maxDevices = 4;
                    // Capping at four keeps the fifth slot free; for example, six devices fill
                    // slots 0–3, the special button takes slot 4, and nothing is hidden.
                    if (numDevices > maxDevices)
                        numDevices = maxDevices;

                    for (int i=0;i<numDevices;i++) {
                        Device d = devicesSameWiFi.get(i);
                        setButton(i, d.deviceName, false);
                        noneIdx++;
                    }

                    // the "I don't see my device" button goes right after the device buttons
                    setButton(noneIdx, mainActivity.getFSString(R.string.I_DONT_SEE_MY_NEW_PHONE), true);

                    // Hides every slot after the special button; for example, two devices fill
                    // slots 0–1, the special button takes slot 2, and slots 3–4 become GONE.
                    for (int i = noneIdx + 1; i < NUM_BUTTONS; i++) {
                        RelativeLayout buttonRL = (RelativeLayout) mainActivity.findViewById(buttonLayoutIds[i]);
                        buttonRL.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }});
    }

    /**
     * True only for a non-null list with at least one device.
     */
    public boolean getAreThereDevicesOnSameWiFiAsMe()
    {
        return (devicesSameWiFi != null && devicesSameWiFi.size() != 0);
    }

    public void setDevicesSameWiFi(ArrayList<Device> devicesSameWiFi_)
    {
        try {
            // Clears only the copy this class made earlier and does not touch the list it was
            // given.
            if (devicesSameWiFi != null)
                devicesSameWiFi.clear();
            // The field becomes null if the copy fails, and both the check below and
            // getAreThereDevicesOnSameWiFiAsMe test for that.
            devicesSameWiFi = cloneDeviceList(devicesSameWiFi_);

            // Redraws in place while this screen is showing; on any other screen but "nobody
            // here", the list is only stored for the next showScreen.
            if (ViewManager.SCREEN.WIZARD_PICK_RECV == mainActivity.viewManager.getCurrentScreen()) {
                setButtonsForDevicesSameWiFi();
            } else if (ViewManager.SCREEN.WIZARD_NOBODY_HERE == mainActivity.viewManager.getCurrentScreen()) {
                // if currently on 'nobody is here', change to this screen
                if (devicesSameWiFi != null && devicesSameWiFi.size() > 0) {
                    // The screen change is posted to the UI thread because it replaces the content
                    // view.
                    mainActivity.runOnUiThread(new Runnable() { public void run() {
                        mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_PICK_RECV);
                    }});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list holding a new Device built from each entry, or null if any step throws,
     * for example when list_ is null.
     */
    private ArrayList<Device> cloneDeviceList(ArrayList<Device> list_)
    {
        ArrayList<Device> list;
        try {
            list = new ArrayList<>(list_.size());
            for (Device item : list_) {
                list.add(new Device(item));
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Builds per-type counts for the categories chosen in the wizard, gives the selected paths to
     * the device picker, and then either sends with a code or sends straight to the one device in
     * slot buttonIdx_.
     */
    private void startSend(int buttonIdx_, boolean sendWithCode_) {
        // Counts are never set for types not chosen on the category screen.
        BundleNumEachMediaType bundleNumMediaEachType = new BundleNumEachMediaType();

        // Each chosen type is marked selected in the file picker before its count is taken.
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.CONTACTS)) {
            mainActivity.viewManager.screenFilePicker.setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.CONTACTS, true);
            bundleNumMediaEachType.setNumMedia(MelraRioSDK.MEDIA_TYPE.CONTACTS,
                    mainActivity.viewManager.screenFilePicker.getNumContactsSelected());
        }
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.PHOTOS)) {
            mainActivity.viewManager.screenFilePicker.setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.PHOTOS, true);
            bundleNumMediaEachType.setNumMedia(MelraRioSDK.MEDIA_TYPE.PHOTOS,
                    mainActivity.viewManager.screenFilePicker.getNumPhotosSelected());
        }
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.VIDEOS)) {
            mainActivity.viewManager.screenFilePicker.setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.VIDEOS, true);
            bundleNumMediaEachType.setNumMedia(MelraRioSDK.MEDIA_TYPE.VIDEOS,
                    mainActivity.viewManager.screenFilePicker.getNumVideosSelected());
        }

        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.APPS)) {
            mainActivity.viewManager.screenFilePicker.setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.APPS, true);
            bundleNumMediaEachType.setNumMedia(MelraRioSDK.MEDIA_TYPE.APPS,
                    mainActivity.viewManager.screenFilePicker.getNumAppsSelected());
        }
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.AUDIO)) {
            mainActivity.viewManager.screenFilePicker.setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.AUDIO, true);
            bundleNumMediaEachType.setNumMedia(MelraRioSDK.MEDIA_TYPE.AUDIO,
                    mainActivity.viewManager.screenFilePicker.getNumAudioFilesSelected());
        }
        if (mainActivity.viewManager.screenWizardCat.getIsMediaTypeSelected(MelraRioSDK.MEDIA_TYPE.FILES)) {
            mainActivity.viewManager.screenFilePicker.setSelectStateOfMediaType(MelraRioSDK.MEDIA_TYPE.FILES, true);
            bundleNumMediaEachType.setNumMedia(MelraRioSDK.MEDIA_TYPE.FILES,
                    mainActivity.viewManager.screenFilePicker.getNumFilesSelected());
        }
        // call log and SMS each go as one file, counted as the paired send counts them
        bundleNumMediaEachType.setNumMedia(MelraRioSDK.MEDIA_TYPE.CALL_LOGS,
                mainActivity.viewManager.screenFilePicker.getCallLogIdentifierPath().size());
        bundleNumMediaEachType.setNumMedia(MelraRioSDK.MEDIA_TYPE.SMS,
                mainActivity.viewManager.screenFilePicker.getPathOfSelectedSMSLog().size());

        //----------- start send
        mainActivity.viewManager.screenDevicePicker.setPathsOfFilesToSend(
                mainActivity.viewManager.getPathsOfSelectedFiles());
        // Marked paired before either send path starts.
        mainActivity.setIsPairedForPhoneReplicate(true);

        // The direct path sends to exactly one device, a new Device built from the slot's list
        // entry.
        if (sendWithCode_)
            mainActivity.viewManager.screenDevicePicker.startSendWithCode(
                    ScreenSendWithCode.MODE.WIZARD_SEND, bundleNumMediaEachType);
        else {
            ArrayList<Device> devices = new ArrayList<>();
            Device dd = devicesSameWiFi.get(buttonIdx_);
            devices.add(new Device(dd));
            mainActivity.viewManager.screenDevicePicker.sendToDevices(null,
                    bundleNumMediaEachType, devices);
        }
    }

    private void sendPairingBundle(int buttonIdx_) {
        // Resets the progress screen's transfer type before the pairing request goes out.
        mainActivity.viewManager.screenProgress.setTransferType(MelraRioSDK.TRANSFER_TYPE.UNKNOWN);
        mainActivity.setIsPairedForPhoneReplicate(true);

        // The button index is also the list index, because setButtonsForDevicesSameWiFi draws
        // device i in slot i.
        Device dd = devicesSameWiFi.get(buttonIdx_);
        mainActivity.melraRioSDK.sendPairingBundle(dd, null);
    }
}
