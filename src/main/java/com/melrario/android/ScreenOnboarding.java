/*
 * Builds the onboarding screen on the hosting activity: showScreen loads its layout, applies the
 * activity's shared bold and regular typefaces to the title, body and button label, and attaches a
 * click listener to the button container.
 */
package com.melrario.android;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenOnboarding {
	private static final String TAG = "ScreenOnboarding";	
	
	MainActivity mainActivity;

	public ScreenOnboarding(MainActivity a_mainActivity) {
		mainActivity = a_mainActivity;
	}

	public void showScreen() {
		// The layout has to be set first, because findViewById below only searches the layout set
		// here.
		mainActivity.setContentView(R.layout.screen_onboarding2);
		TextView titleTV = (TextView) mainActivity.findViewById(R.id.onboardingTitle);
		titleTV.setTypeface(mainActivity.appG.tfBold);

		TextView textTV = (TextView) mainActivity.findViewById(R.id.onboardingText);
		textTV.setTypeface(mainActivity.appG.tfBold);

		TextView buttonFTMTV = (TextView) mainActivity.findViewById(R.id.onboardingButtonFTMText);
		buttonFTMTV.setTypeface(mainActivity.appG.tfReg);

		RelativeLayout buttonFTM = (RelativeLayout) mainActivity.findViewById(R.id.onboardingButtonFTM);
		buttonFTM.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}
};
