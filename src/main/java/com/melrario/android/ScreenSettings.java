/*
 * Builds the settings screen: three check rows mirror the stored preferences for compressed
 * sending, restricted data and discoverability, and a spinner switches the app language. Each row
 * reads its preference when shown, and on click it flips the stored value, updates the check mark
 * and saves the value. The discoverability row also passes the new value to the SDK. Back always
 * returns to the startup choice screen.
 */
package com.melrario.android;

import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

public class ScreenSettings {
	private static final String TAG = "ScreenSettings";
	private MainActivity mainActivity;

	ScreenSettings(MainActivity a_mainActivity) {
		mainActivity = a_mainActivity;
	}

	public void showScreen() {
		mainActivity.setContentView(R.layout.screen_settings);

		ImageView backButton = (ImageView) mainActivity.findViewById(R.id.banner_settings_back);

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// These typefaces come from FontCache directly, not from the activity's appG fields that
		// the other screens use.
		Typeface tfBold = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
		Typeface tfReg = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);

		TextView titleTV = (TextView) mainActivity.findViewById(R.id.banner_settings_text);
		titleTV.setTypeface(tfBold);

		CheckedTextView compressedCTV = (CheckedTextView) mainActivity.findViewById(R.id.settings_compression_check);
		compressedCTV.setTypeface(tfBold);
		compressedCTV.setChecked(mainActivity.appRMS.getPrefSendCompressed());
		compressedCTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckedTextView compressedCTV = (CheckedTextView) mainActivity.findViewById(R.id.settings_compression_check);

				// The new state is derived from the stored preference rather than from the view,
				// so the check mark and the preference are always set to the same value.
				boolean nowChecked = !mainActivity.appRMS.getPrefSendCompressed();
				compressedCTV.setChecked(nowChecked);
				mainActivity.appRMS.setPrefSendCompressed(nowChecked);
			}
		});

		TextView compressedTV = (TextView) mainActivity.findViewById(R.id.settings_compression_detail);
		compressedTV.setTypeface(tfReg);

		CheckedTextView restrictCTV = (CheckedTextView) mainActivity.findViewById(R.id.settings_restrict_check);
		restrictCTV.setTypeface(tfBold);
		restrictCTV.setChecked(mainActivity.appRMS.getPrefRestrictData());
		restrictCTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckedTextView restrictCTV = (CheckedTextView) mainActivity.findViewById(R.id.settings_restrict_check);

				// Restricting data makes askUserForReceiveCode refuse to open unless the device is
				// on Wi-Fi.
				boolean nowChecked = !mainActivity.appRMS.getPrefRestrictData();
				restrictCTV.setChecked(nowChecked);
				mainActivity.appRMS.setPrefRestrictData(nowChecked);
			}
		});

		TextView restrictTV = (TextView) mainActivity.findViewById(R.id.settings_restrict_detail);
		restrictTV.setTypeface(tfReg);

		CheckedTextView discoverableCTV = (CheckedTextView) mainActivity.findViewById(R.id.settings_discoverable_check);
		discoverableCTV.setTypeface(tfBold);
		discoverableCTV.setChecked(mainActivity.appRMS.getPrefDiscoverable());
		discoverableCTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckedTextView discoverableCTV = (CheckedTextView) mainActivity.findViewById(R.id.settings_discoverable_check);

				boolean nowChecked = !mainActivity.appRMS.getPrefDiscoverable();
				discoverableCTV.setChecked(nowChecked);
				mainActivity.appRMS.setPrefDiscoverable(nowChecked);

				// Unlike the other two rows, this row also sends the change to the SDK at once,
				// not just to storage.
				mainActivity.melraRioSDK.setPublicDiscoverability(nowChecked);
			}
		});

		TextView discoverableTV = (TextView) mainActivity.findViewById(R.id.settings_discoverable_detail);
		discoverableTV.setTypeface(tfReg);

		Spinner dropdown = (Spinner) mainActivity.findViewById(R.id.language_spinner);
		// Positions line up one to one with the locales array in the listener; for example,
		// position 3, German, selects de. Adding a language needs an entry at the same index in
		// both arrays.
		String[] items = new String[]{"Select", "English", "Arabic", "German", "Spanish", "French", "Italian", "Japanese", "Korean", "Portuguese", "Russian", "Chinese"};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_dropdown_item, items);

		dropdown.setAdapter(adapter);
		dropdown.setSelection(Integer.MIN_VALUE, false);

		dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Index 0 holds an empty string that is never passed on, because of the check
				// below.
				String[] locales = new String[] {"",  "en", "ar", "de", "es", "fr", "it", "ja", "ko", "pt", "ru", "zh"};
				// position 0 is the "Select" placeholder and changes nothing
				if (position != 0) {
					// The locale is set before the refresh so that the refreshed strings come from
					// the newly selected language.
					mainActivity.utils.setLocale(locales[position]);
					mainActivity.utils.refreshStringsAfterLanguageSwitch();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	void onBackPressed() {
		mainActivity.viewManager.setScreen(ViewManager.SCREEN.STARTUP_CHOICE);
	}
}
