/*
 * Shows a code that another device enters in order to receive a send. showScreen loads the layout
 * and wires the close icon; setMode and setCode then fill in the instruction text and the code,
 * posting to the UI thread so they can be called from other threads. The mode also decides where
 * back navigation goes and how the SDK send is cancelled.
 */
package com.melrario.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ScreenSendWithCode {
	private static final String TAG = "ScreenSendWithCode";
	private MainActivity mainActivity;

	/**
	 * Holds the last code passed to setCode, stored on the caller's thread.
	 */
	private String realTimeCode = null;
	private String nonRealTimeCode = null;
	/**
	 * Stays ADD_DEVICE until a task posted by setMode runs.
	 */
	private MODE screenMode = MODE.ADD_DEVICE;

	ScreenSendWithCode(MainActivity a_mainActivity) {
		mainActivity = a_mainActivity;
	}

	public void showScreen() {
		mainActivity.setContentView(R.layout.screen_send_with_code);

		ImageView closeIV = (ImageView) mainActivity.findViewById(R.id.code_close);
		closeIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	public void setMode(final MODE mode) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				String msg = "";
				// Assigned inside the posted task, so onBackPressed sees the new mode only after
				// that task has run.
				screenMode = mode;

				switch (mode) {
					case ADD_DEVICE:
						msg = mainActivity.getFSString(R.string.OPEN_AND_ENTER_CODE);
						break;
					case SEND_TO_COMPUTER:
						msg = mainActivity.getFSString(R.string.GOTO_MELRARIO_ON_COMPUTER);
						break;
					case WIZARD_SEND:
						msg = mainActivity.getFSString(R.string.WIZARD_CODE_INSTR);
						break;
				}

				TextView titleTV = (TextView) mainActivity.findViewById(R.id.code_title);
				titleTV.setText(msg);
			}
		});
	}

	public void setCode(final String code) {
		realTimeCode = code;
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				TextView tv = (TextView) mainActivity.findViewById(R.id.send_code_code);

				// Inserts a space after the third character, for example 123456 becomes 123 456;
				// the code needs at least three characters or substring throws.
				String prettyCode = code.substring(0, 3) + " " + code.substring(3);
				tv.setText(prettyCode);
			}
		});
	}

	public void onBackPressed() {
		// Wizard sends go back to WIZARD_PICK_RECV. Other sends go to the file picker when it is
		// in SEND_COMPUTER mode and to the device picker otherwise, and both paths cancel the
		// send.
		if (MODE.WIZARD_SEND == screenMode) {
			mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_PICK_RECV);
			mainActivity.melraRioSDK.cancelSend(true, false);
		} else {
			// Go back to the file picker or the device picker
			mainActivity.viewManager.screenDevicePicker.setAskTutorialFlag(false); // dont pop up the walkthrough now
			if (ScreenFilePicker.MODE.SEND_COMPUTER == mainActivity.viewManager.screenFilePicker.currentMode) {
				mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
			} else {
				mainActivity.viewManager.setScreen(ViewManager.SCREEN.DEVICE_PICKER);
			}
			mainActivity.melraRioSDK.cancelSend(false, false);
		}
	}

	public enum MODE {
		ADD_DEVICE,
		SEND_TO_COMPUTER,
		WIZARD_SEND
	}
};
