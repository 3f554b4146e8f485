/*
 * Hosts the settings screen built from the preferences XML and keeps the "password" entry enabled
 * only while the "protect" checkbox is on. Preference changes are handled only between onResume
 * and onPause, while this activity is registered as the listener. Turning protection on opens the
 * password dialog at once. When that dialog closes with fewer than 4 characters, or the user
 * leaves with a shorter stored password, protection is switched back off.
 */
package com.melrario.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class AppPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        MyEditTextPreference metp = (MyEditTextPreference)findPreference("password");
        // Passes this activity to the password preference as its callback target.
        metp.setCallback(this);
        
    	Preference pref2 = findPreference("password");
		// Sets the initial enabled state from the saved flag, because the change listener only
		// reacts to later edits.
		boolean protect = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("protect", false);
		if (protect) 		pref2.setEnabled(true);
		else				pref2.setEnabled(false);
    }


	@Override
	protected void onResume() {
	    super.onResume();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}


	@Override
	protected void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    Preference pref = findPreference(key);
	    
	    if (pref instanceof ListPreference) {
	        ListPreference listPref = (ListPreference) pref;
	        // Any list preference that changed shows the label of its chosen entry as its summary.
	        pref.setSummary(listPref.getEntry());
	    }
	    
	    if (key.compareTo("protect")==0) {
	    	Preference pref2 = findPreference("password");
			boolean protect = sharedPreferences.getBoolean("protect", false);
			if (protect) {
				pref2.setEnabled(true);
				
				// open the password entry right away
				PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("pref_key");
				// Simulates a tap on the password row, which relies on its order value matching
				// its position in the "pref_key" screen's list.
				int pos = pref2.getOrder();
				preferenceScreen.onItemClick(null, null, pos, 0);
			}
			else		pref2.setEnabled(false);
	    }
	}
	
	@Override
	public void onBackPressed() {
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean protect = SP.getBoolean("protect", false);
		if (protect) {
			// With no stored password the default "NA" has length 2, so it counts as too short and
			// protection is cleared.
			String password = SP.getString("password", "NA");
			if (password.length()<4) {
				// uncheck
				SharedPreferences.Editor e = SP.edit();
				e.putBoolean("protect", false);
				// commit writes synchronously, so the flag is already off when the activity
				// finishes.
				e.commit();
			}
		}
		
	    super.onBackPressed();
	  }
	
    
	public void onPasswordDialogDismissed(boolean positiveResult, String newPasswordStr) {
		try {
			System.out.println("password dialog dismissed");
			// Any exception in here, for example from a null password string, is caught and
			// ignored.
			if (positiveResult) {
				if (newPasswordStr.length()<4) {
					Toast.makeText(this, getString(R.string.PIN_MUST_BE_4_DIGITS), Toast.LENGTH_LONG).show();
					// Unchecking persists false for "protect", which also disables the password
					// entry through onSharedPreferenceChanged while the listener is registered.
					CheckBoxPreference chk = (CheckBoxPreference)findPreference("protect");
					chk.setChecked(false);
				}
			}
			else {// Negative pressed
				// Cancelling with too short a password also clears protection, but without the
				// toast.
				if (newPasswordStr.length()<4) {
					// uncheck
					CheckBoxPreference chk = (CheckBoxPreference)findPreference("protect");
					chk.setChecked(false);
				}
			}
		}
		catch(Exception e) { }
	}
	
}
