/*
 * Wizard step shown when no receiving device was found on the same Wi-Fi. It sets fonts on the
 * labels and then fills in instructions according to the current Wi-Fi state. Next moves on to the
 * receiver picker and back returns to the old/new phone choice. The instruction text is set after
 * the typefaces and reflects Wi-Fi only at the moment the screen is shown.
 */
package com.melrario.android;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenWizardNobodyHere {

    private static final String TAG = "ScreenWizardNobodyHere";

    MainActivity mainActivity;

    public ScreenWizardNobodyHere(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void showScreen() {

        mainActivity.setContentView(R.layout.screen_wizard_nobody_here);

        // set nav tap listener (back button does same)
        ImageView backIV = (ImageView) mainActivity.findViewById(R.id.banner_back);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView navTitleTV = (TextView) mainActivity.findViewById(R.id.banner_text);
        // These lookups have no null checks, so the layout must contain every id here or
        // showScreen throws.
        navTitleTV.setTypeface(mainActivity.appG.tfBold);

        TextView titleTV = (TextView) mainActivity.findViewById(R.id.wizard4Text);
        titleTV.setTypeface(mainActivity.appG.tfBold);

        TextView instrTitleTV = (TextView) mainActivity.findViewById(R.id.wizard4InstrTitle);
        instrTitleTV.setTypeface(mainActivity.appG.tfBold);

        TextView text1TV = (TextView) mainActivity.findViewById(R.id.wizard4Instr1);
        text1TV.setTypeface(mainActivity.appG.tfReg);

        TextView text2TV = (TextView) mainActivity.findViewById(R.id.wizard4Instr2);
        text2TV.setTypeface(mainActivity.appG.tfReg);

        TextView textWiFiTV = (TextView) mainActivity.findViewById(R.id.wizard4InstrWiFiName);
        textWiFiTV.setTypeface(mainActivity.appG.tfItalic);

        RelativeLayout buttonNextRL = (RelativeLayout) mainActivity.findViewById(R.id.wizard4Button);
        buttonNextRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"Next Clicked");
                // Always goes to the receiver picker, whether or not any device has appeared since
                // this screen was shown.
                mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_PICK_RECV);
            }
        });

        // Called last, after the views are typed, and checks Wi-Fi once.
        setTextBasedOnWifiConnectivity();
    }

    /**
     * Picks one of two instruction sets based on the Wi-Fi connection.
     */
    private void setTextBasedOnWifiConnectivity() {
        try {
            String str = "";
            TextView text1TV = (TextView) mainActivity.findViewById(R.id.wizard4Instr1);
            TextView text2TV = (TextView) mainActivity.findViewById(R.id.wizard4Instr2);
            TextView textWiFiTV = (TextView) mainActivity.findViewById(R.id.wizard4InstrWiFiName);

            // 1. no WiFi connectivity
            if (mainActivity.utils.isConnectedWifi()==false) {
                // Without Wi-Fi only the first line is set; the second line and the network name
                // keep their layout text.
                text1TV.setText(mainActivity.getFSString(R.string.OPEN_MELRARIO_STEP_1));
            }
            // 2. WiFi connected
            else {
                str = mainActivity.getFSString(R.string.CONNECT_TO_WIFI_STEP_1);

                // Whatever getWifiSSID returns is shown unchanged in the italic view, placed
                // between step 1 and step 2.
                String wifiName = mainActivity.utils.getWifiSSID();

                text1TV.setText(str);

                textWiFiTV.setText(wifiName);

                text2TV.setText(mainActivity.getFSString(R.string.OPEN_MELRARIO_STEP_2));
            }

        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void onBackPressed() {
        mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_OLD_NEW);
    }
}
