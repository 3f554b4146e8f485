package com.melrario.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * Auto-fills and submits the signup code when a "MelraRio code:" SMS arrives while the signup
 * page is showing.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SMSBroadcastReceiver";
	
	@Override
    public void onReceive(Context context, Intent intent) {    
    	try {

    		// Only set the code if the 'signup sms page' is active
    		if (MelraRio.isActivityVisible() == true) {
			
		    	Context appContext = MelraRio.getAppContext();
		    	if (appContext != null) {
		    		// This assumes the app context is the MainActivity; any other type throws and
		    		// ends up in the catch below.
		    		MainActivity mainActivityContext = (MainActivity) appContext;
		    		
		    		if ((mainActivityContext != null) && 
		    			(mainActivityContext.msgConversationManager != null) &&
		    			((mainActivityContext.viewTopBanner != null) && (mainActivityContext.viewTopBanner.getShowingSignupPage() == true))) {
		    		
			            //---retrieve the SMS message received---
				        SmsMessage msgs = null;
				        Bundle bundle = intent.getExtras();        
				        Object[] pdus = (Object[]) bundle.get("pdus");

				        // Only the first PDU is read, so a code split across SMS parts would not
				        // be found.
				        msgs = SmsMessage.createFromPdu((byte[])pdus[0]);
				            
				        String msgBody = msgs.getMessageBody();
				        	
				        // Ensure that this is a MelraRio code. 'MelraRio code: _code_'
				        if (msgBody != null) {
				        	if (msgBody.startsWith("MelraRio code:")) {
				        			
				        		// Get the first item after the ':'
				        		int idx = msgBody.indexOf(":");
				        		String code = msgBody.substring(idx + 1);
				        			
				        		if (code != null) code = code.trim();
				        			
				        		// Only a 4-character code is accepted.
				        		if (4 == code.trim().length()) {
				        			
				        			if (mainActivityContext.msgConversationManager.signupLayout != null) {
				        				
										EditText editCodeText = (EditText) mainActivityContext.msgConversationManager.signupLayout.findViewById(R.id.signup2EditText);
										editCodeText.setText(code);

										// Simulate pushing the 'verify' button
										RelativeLayout verifyButtonArea = (RelativeLayout) mainActivityContext.msgConversationManager.signupLayout.findViewById(R.id.signup1_verify_code_area);
										// Clicking the verify area runs the same verification path
										// as a user tap.
										verifyButtonArea.performClick();

									}
				        		}
				        	}
				        }
		    		}
		    	}
    		}
        } catch (Exception e) {
        	Log.e(TAG, "Error parsing SMS: " + e);
        }
    }
    
}
