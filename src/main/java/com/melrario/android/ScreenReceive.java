/*
 * Drives the receiving side of a transfer on the hosting activity. showScreen loads the layout and
 * resets both wizard flags, so setWizardReceive, which restyles the same views for a paired or
 * unpaired wizard flow, has to be called after it. The two flags then decide where onBackPressed
 * goes: the file picker outside the wizard, the old/new choice when unpaired, or a
 * confirm-and-quit dialog when paired. askUserForReceiveCode collects a numeric code and hands it
 * to the SDK, and the two stop dialogs either finish the activity or cancel the transfer.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrario.lightning.BundleMetaData;

public class ScreenReceive {
	private static final String TAG = "ScreenReceive";
	private MainActivity mainActivity;

	/**
	 * True only from setWizardReceive until the next showScreen; it switches onBackPressed to its
	 * wizard branches.
	 */
	private boolean wizardReceive = false;
	/**
	 * True when setWizardReceive got a non-null pairing bundle; onBackPressed reads it only while
	 * wizardReceive is also true.
	 */
	private boolean isPairedForWizardReceive = false;

	ScreenReceive(MainActivity a_mainActivity) {
		mainActivity = a_mainActivity;
	}

	public void showScreen() {
		mainActivity.setContentView(R.layout.screen_receive);

		// Reset on each showing so flags left from an earlier wizard run can't change where back
		// navigation goes.
		wizardReceive = false;
		isPairedForWizardReceive = false;

		// paired stuff is not visible until we start receiving
		TextView bannerStopTV = (TextView) mainActivity.findViewById(R.id.banner_receiving_stop);
		// Every lookup in this method is null-checked, so a layout lacking one of these ids still
		// shows without throwing.
		if (bannerStopTV != null) {
			bannerStopTV.setVisibility(View.GONE);
		}

		TextView titleTV = (TextView) mainActivity.findViewById(R.id.banner_receiving_text);
		if (titleTV != null) {
			titleTV.setTypeface(mainActivity.appG.tfReg);
		}

		ImageView backIV = (ImageView) mainActivity.findViewById(R.id.banner_receiving_back);
		if (backIV != null) {
			backIV.setVisibility(View.VISIBLE);

			backIV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		TextView section1TitleTV = (TextView) mainActivity.findViewById(R.id.receive_title);
		if (section1TitleTV != null) {
			section1TitleTV.setTypeface(mainActivity.appG.tfReg);

			String str = mainActivity.getFSString(R.string.WAITING_ON_OTHER_PHONE);
			section1TitleTV.setText(str);
		}

		TextView myNameTV = (TextView) mainActivity.findViewById(R.id.receive_my_name);
		if (myNameTV != null) {
			myNameTV.setTypeface(mainActivity.appG.tfReg);
			myNameTV.setText(mainActivity.appRMS.getDisplayName());
		}

		TextView section2TitleTV = (TextView) mainActivity.findViewById(R.id.receive_title_code_section);
		if (section2TitleTV != null) {
			section2TitleTV.setTypeface(mainActivity.appG.tfReg);
		}

		LinearLayout enterCodeButton = (LinearLayout) mainActivity.findViewById(R.id.buttonEnterCode);
		if (enterCodeButton != null) {
			enterCodeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					askUserForReceiveCode();
				}
			});
		}

		// The code-entry section starts visible and the wizard waiting text hidden; a paired
		// setWizardReceive reverses both.
		RelativeLayout bottomRL = (RelativeLayout) mainActivity.findViewById(R.id.receive_bottom_part);
		if (bottomRL != null) {
			bottomRL.setVisibility(View.VISIBLE);
		}

		TextView waitingTV = (TextView) mainActivity.findViewById(R.id.receive_wizard_waiting);
		if (waitingTV != null) {
			waitingTV.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the back target from the two flags: for example, wizardReceive true with no pairing
	 * goes to WIZARD_OLD_NEW, and while paired the user is asked before the activity is finished;
	 * outside the wizard it returns to the file picker.
	 */
	void onBackPressed() {
		if (wizardReceive) {
			if (isPairedForWizardReceive) {
				askReceiverToConfirmLeavingPhoneDuplicateAndKillApp();
			} else {
				mainActivity.viewManager.setScreen(ViewManager.SCREEN.WIZARD_OLD_NEW);
			}
		} else
			mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
	}

	/**
	 * When the restrict-data preference is on and there is no Wi-Fi connection, only an alert is
	 * shown. Otherwise a dialog with a digits-only field is built and its code is passed to the
	 * SDK on OK.
	 */
	private void askUserForReceiveCode() {
		boolean okToUse = true;
		if (mainActivity.appRMS.getPrefRestrictData() && !mainActivity.utils.isConnectedWifi()) {
			mainActivity.utils.showAlertMessage(mainActivity.getFSString(R.string.DISABLE_RESTRICT_DATA));

			okToUse = false;
		}

		if (okToUse) {

			AlertDialog.Builder alert1 = new AlertDialog.Builder(mainActivity);
			LayoutInflater inflater = mainActivity.getLayoutInflater();
			final View dialoglayout = inflater.inflate(R.layout.enter_code_dialog, null);

			TextView title = new TextView(mainActivity);
			title.setText(mainActivity.getFSString(R.string.ENTER_SENDER_CODE));
			title.setPadding(10, 10, 10, 10);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(mainActivity.getResources().getColor(R.color.text_primary));
			title.setTextSize(20);
			alert1.setCustomTitle(title);

			final EditText edittext = (EditText) dialoglayout.findViewById(R.id.enter_code_edit_text);
			Typeface tf = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);
			edittext.setTypeface(tf);
			edittext.setTextSize(24);

			edittext.setInputType(InputType.TYPE_CLASS_NUMBER);

			alert1.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String code = edittext.getText().toString();

					// Stats are reset before the SDK call, so they are reset even when nothing is
					// found at the code.
					mainActivity.resetStatsForReceivingAnalytics(true);
					// A false result means nothing was received at that code; the XWYZ placeholder
					// in the message is replaced by the typed code before the toast is shown.
					if (!mainActivity.melraRioSDK.receiveWithCode(code)) {
						String msg = mainActivity.getFSString(R.string.NO_FILES_AT_CODE);
						msg = msg.replace("XWYZ", code);
						mainActivity.utils.showToastMessage(msg, false);
					}
					else {
						// On success the activity is told a data connection began, with empty
						// strings and null for the remaining details.
						mainActivity.onDataConnection(false, "", "", null);
					}
				}
			});

			alert1.setNegativeButton(mainActivity.getFSString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Canceled.
				}
			});

			alert1.setView(dialoglayout);

			final AlertDialog ad = alert1.create();

			// The keyboard and button colours are handled in onShow because the dialog's buttons
			// can be fetched with getButton only once the dialog has been created and shown.
			ad.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					try {
						// make the keyboard appear right away on the EditText
						InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						if(edittext != null) {
							imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
						}

						// Changing the color locally for these buttons.
						final Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
						b.setTextColor(mainActivity.getResources().getColor(R.color.text_primary));
						final Button b2 = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
						b2.setTextColor(mainActivity.getResources().getColor(R.color.text_primary));
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
			});

			ad.show();
			// Focus is requested after show so that the code field takes the typed input.
			if(edittext != null) {
				edittext.requestFocus();
			}
		}
	}

	/**
	 * Sets the wizard flags from the bundle, where non-null means paired, and restyles views
	 * already on screen, so showScreen must have loaded the receive layout first. A view that is
	 * missing throws inside the try and is only printed, which leaves the screen partly updated.
	 */
	public void setWizardReceive(BundleMetaData pairingBundle) {
		try {
			wizardReceive = true;
			isPairedForWizardReceive = false;
			if (pairingBundle != null) {
				isPairedForWizardReceive = true;
			}

			TextView bannerTV = (TextView) mainActivity.findViewById(R.id.banner_receiving_text);
			ImageView bannerIV = (ImageView) mainActivity.findViewById(R.id.banner_receiving_back);
			TextView bannerStopTV = (TextView) mainActivity.findViewById(R.id.banner_receiving_stop);

			TextView section1TitleTV = (TextView) mainActivity.findViewById(R.id.receive_title);
			TextView myDeviceNameTV = (TextView) mainActivity.findViewById(R.id.receive_my_name);
			RelativeLayout bottomRL = (RelativeLayout) mainActivity.findViewById(R.id.receive_bottom_part);
			TextView waitingTV = (TextView) mainActivity.findViewById(R.id.receive_wizard_waiting);

			// Paired: the banner reads as paired with no back arrow, the title names the sender
			// device, and the own-name and code section are hidden in favour of the waiting text.
			if (isPairedForWizardReceive) {
				bannerTV.setText(mainActivity.getFSString(R.string.PAIRED));
				bannerTV.setTypeface(mainActivity.appG.tfReg);

				bannerIV.setVisibility(View.GONE);
				bannerStopTV.setVisibility(View.GONE);

				String str = "";
				if (isPairedForWizardReceive) {
					if (pairingBundle != null) {
						str = mainActivity.getFSString(R.string.PAIRED_WITH_THEM);
						// The sender's device name replaces the XWYZ placeholder.
						str = str.replace("XWYZ", pairingBundle.senderDeviceName);
					}
				}
				section1TitleTV.setText(str);
				section1TitleTV.setTypeface(mainActivity.appG.tfBold);

				myDeviceNameTV.setVisibility(View.GONE);
				bottomRL.setVisibility(View.GONE);

				waitingTV.setVisibility(View.VISIBLE);
				waitingTV.setTypeface(mainActivity.appG.tfReg);
			} else {
				bannerTV.setText(mainActivity.getFSString(R.string.NEW_PHONE));
				bannerTV.setTypeface(mainActivity.appG.tfReg);

				bannerIV.setVisibility(View.VISIBLE);
				bannerStopTV.setVisibility(View.GONE);

				section1TitleTV.setText(mainActivity.getFSString(R.string.WAITING_ON_TRANSFER_TO_BEGIN));
				section1TitleTV.setTypeface(mainActivity.appG.tfReg);

				myDeviceNameTV.setVisibility(View.VISIBLE);
				bottomRL.setVisibility(View.VISIBLE);

				waitingTV.setVisibility(View.GONE);

				TextView bottomTitleTV = (TextView) mainActivity.findViewById(R.id.receive_title_code_section);
				bottomTitleTV.setText(mainActivity.getFSString(R.string.IF_OLD_PHONE_IS_USING_CODE));
				bottomTitleTV.setTypeface(mainActivity.appG.tfReg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Confirms before finishing the activity; onBackPressed reaches it while paired in the wizard.
	 * Stay closes the dialog and changes nothing.
	 */
	public void askReceiverToConfirmLeavingPhoneDuplicateAndKillApp() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

		alert.setTitle(mainActivity.getFSString(R.string.STOP_THE_PHONE_DUPLICATE_TITLE));
		alert.setMessage(mainActivity.getFSString(R.string.ARE_YOU_SURE_RECEIVER_STOP));

		alert.setPositiveButton(mainActivity.getFSString(R.string.STOP), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					mainActivity.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton(mainActivity.getFSString(R.string.STAY), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	/**
	 * Shows the same title and buttons as the leaving dialog but a different message, and Stop
	 * cancels the wizard transfer instead of finishing the activity.
	 */
	public void askUserToStopPhoneDuplicate() {

		AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

		alert.setTitle(mainActivity.getFSString(R.string.STOP_THE_PHONE_DUPLICATE_TITLE));
		alert.setMessage(mainActivity.getFSString(R.string.ARE_YOU_SURE));

		alert.setPositiveButton(mainActivity.getFSString(R.string.STOP), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					cancelWizardReceive();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton(mainActivity.getFSString(R.string.STAY), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	private void cancelWizardReceive() {
		mainActivity.cancelTransfer(false, true, false);
	}
}
