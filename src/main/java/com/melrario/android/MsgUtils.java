/*
 * Collects messaging helpers that sit between the UI and the Parse backend. Phone numbers are
 * normalized to E.164 using the signed-in user's region. Contacts are matched by phone number to
 * fill in display names and avatars, and pushes go out through the cloud function sendPushToUser.
 * The drawing helpers paint a numbered badge and a round initials avatar onto a canvas. After an
 * upload, each Messages row gets its recipient set, and the recipient is pushed a greeting only
 * once that save succeeds.
 */
package com.melrario.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MsgUtils {

	private MainActivity mainActivity;
	private Utils utils;
	/**
	 * The three badge paints are built once in the constructor and reused by drawBadge, which
	 * changes the text paint's size on every call.
	 */
	private Paint paintBadgeBorder;
	private Paint paintBadgeBackground;
	private Paint paintBadgeText;
	
	public MsgUtils(MainActivity mainActivity_, Utils utils_) {
		mainActivity = mainActivity_;
		utils = utils_;
		
		paintBadgeBorder = new Paint();
		paintBadgeBorder.setColor(Color.WHITE);
		paintBadgeBorder.setAntiAlias(true);

		paintBadgeBackground = new Paint();
		paintBadgeBackground.setColor(mainActivity.getResources().getColor(R.color.background_badge));
		paintBadgeBackground.setAntiAlias(true);
		
		paintBadgeText = new Paint();
		paintBadgeText.setColor(mainActivity.getResources().getColor(R.color.text_badge));
		paintBadgeText.setAntiAlias(true);
		paintBadgeText.setTypeface(mainActivity.appG.custFont);
	}
	//-----------------------------------------------------------------------------------------
	public String convertPhoneToE164(String phoneStr_) {

		// Reads phoneStr_ in the signed-in user's region, found by parsing that user's username as
		// a phone number with US as the default. It falls back to utils.getCountryCode() when
		// there is no user or no region. For example, a username starting with +44 gives region
		// GB, so a number without a prefix is read as a UK number. Any parse failure, including
		// one on the username, makes the method return an empty string.
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		  
		String convertedPhoneNumber = "";
		
		try {
			ParseUser user = ParseUser.getCurrentUser();
			String userCountryCode = "";
			if (user != null) {
				String userPhone = user.getUsername();
				Phonenumber.PhoneNumber pn = phoneUtil.parse(userPhone, "US");
				userCountryCode = phoneUtil.getRegionCodeForNumber(pn);
			}
			Phonenumber.PhoneNumber numberProto = null;
			if ((userCountryCode == null) || (userCountryCode.trim().length() == 0)) {
				String countryCode = utils.getCountryCode();
				numberProto = phoneUtil.parse(phoneStr_, countryCode);				
			} else {
				numberProto = phoneUtil.parse(phoneStr_, userCountryCode);
			}
			convertedPhoneNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
		}
		catch(Exception eParse) {}
		
		return(convertedPhoneNumber);
	}
	//-----------------------------------------------------------------------------------------
	public void fillInContactFields(MsgUser user_) {
		
		// Looks up the first contact whose number matches the username and copies its display name
		// and contact ID onto user_. These fields keep their old values when nothing matches or a
		// column is null.
		String phoneNumber = user_.getUserName();
		
	    ContentResolver cr = mainActivity.getContentResolver();
	    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
	    Cursor cursor = cr.query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);

	    if (cursor != null) {
	    	if (cursor.moveToFirst()) {

	    		
	    		String contactName = null;
	    		if (cursor.moveToFirst()) contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

	    		if (contactName != null) {
	   			 	user_.setDisplayName(contactName);
	    		}
	    		
	    		String androidContactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	    		if (androidContactID != null) {
	    			user_.setAndroidContactID(androidContactID);
	    		}
	    		
	    		// The round avatar is only rebuilt for users flagged as MelraRio users, and only
	    		// when a contact matched.
	    		if (user_.getIsMelrarioUser() == true) {
	    			user_.setBM(MsgChatsAdapter.getRoundBitmap(user_.getUserName(), user_.getInitials(), 50, 50, mainActivity.getContentResolver(), mainActivity.appG.paintTextBubbleHead));
	    		}

	    	}
	    }

	    // The cursor is closed on both the matched and the unmatched path.
	    if (cursor != null) {
	    	if (cursor.isClosed() == false) {
	    		cursor.close();
	    	}
	    }
		
	}
	//-----------------------------------------------------------------------------------------
	public void sendParsePushToUser(final String recipientObjectID_, final String message_, String title_, String senderPhoneNumber_, boolean isPhotos_) {
	
			// The text form is "phone: message" and the photo form is "phone message".
			// ParsePushReceiver splits the alert at the first colon, or at "sent you", to swap the
			// phone number for a contact name. The cloud call's result and any error are ignored.
			HashMap<String, Object> hm = new HashMap <String, Object>();
			hm.put("recipientId", recipientObjectID_);
			if (isPhotos_ == true) {
				hm.put("message", "" + senderPhoneNumber_ + " " + message_);
			}
			else {
				hm.put("message", "" + senderPhoneNumber_ + ": " + message_);
			}
			hm.put("title", title_);
			
			ParseCloud.callFunctionInBackground("sendPushToUser", hm, new FunctionCallback<String>() {
				   public void done(String result, ParseException e) {
				   }
			});		
	}
	//-----------------------------------------------------------------------------------------
	public void drawBadge(Canvas c_, int centerX_, int centerY_, int radius_, int num_) {

		// Counts above 9 are capped at the label "9+"; any other value, including zero and
		// negatives, is drawn as is.
		String str = "" + num_;
		if (num_ > 9) {
			str = "9+";
		}
		
		// The white circle at full radius shows as a ring 5% wide around the badge colour; for
		// radius 20 the inner circle is 19 and the text size 28.
		int smallerRadius = (int) (((float) radius_) * .95f);
		c_.drawCircle(centerX_, centerY_, radius_, paintBadgeBorder);
		c_.drawCircle(centerX_, centerY_, smallerRadius, paintBadgeBackground);
		
		paintBadgeText.setTextSize((int) (((float) radius_ * 1.4f)));
		
		Rect bounds = new Rect();
		paintBadgeText.getTextBounds(str, 0, str.length(), bounds);
		
		// Shifting by half the text bounds centers the label horizontally and puts the baseline
		// half its height below centerY, so the glyphs sit roughly centered.
		c_.drawText(str, centerX_ - (bounds.width() >> 1), centerY_ + (bounds.height() >> 1), paintBadgeText);
	}
	//-----------------------------------------------------------------------------------------
	public static Bitmap createRoundCircleBitmap(int w_, int h_, String initials_, Paint paintText_) {
		// The radius comes from the width alone, so a bitmap taller than wide still gets a circle
		// of width/2. Any exception, such as the IllegalArgumentException Bitmap.createBitmap
		// throws for a zero or negative size, yields null.
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(w_, h_, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			
			canvas.drawARGB(0, 0, 0, 0);

			int centerX = w_ >> 1;
			int centerY = h_ >> 1;
			int radius = w_ >> 1;
			
			int smallerRadius = (int) (((float) radius) * .95f);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(centerX, centerY, radius, paint);
			paint.setColor(0xFF3A83B1);
			canvas.drawCircle(centerX, centerY, smallerRadius, paint);
			
			if ((initials_ != null) && (initials_.length() > 0) && (paintText_ != null)) {
				// This changes the text size on the caller's own paint, here to 45% of the height
				// (22 for a 50-pixel bitmap).
				paintText_.setTextSize((int) (((float) h_ * .45f)));
				
				Rect bounds = new Rect();
				paintText_.getTextBounds(initials_, 0, initials_.length(), bounds);
				
				// Subtracting bounds.centerX() rather than half the width also corrects for the
				// glyphs' left bearing.
				canvas.drawText(initials_, centerX - bounds.centerX(), centerY + (bounds.height() >> 1), paintText_);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	//-----------------------------------------------------------------------------------------
	public void updateToUsersAfterMessageUpload(ArrayList<MsgSendTracker> sends_) {
		// Each tracker starts its own background query, so rows are updated and pushes sent in no
		// guaranteed order.
		for (int i = 0;i<sends_.size();i++) {
			MsgSendTracker trackItem = sends_.get(i);
			updateToUserInMessagesTable(trackItem.msgRowObjectID, trackItem.toUserObjectID);
		}
		
	}
	private void updateToUserInMessagesTable(String objectIdOfMessagesRow_, final String toUserObjectID_) {
		
		// Matching on objectId finds at most one row, and the loop stops after the first in any
		// case.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
		query.whereEqualTo("objectId", objectIdOfMessagesRow_);
		query.findInBackground(new FindCallback<ParseObject>() {
		    public void done(List<ParseObject> resultList, com.parse.ParseException e) {
		      		if (resultList == null) return;
		    		if (resultList.size() == 0) return;
		    		if (e != null) return;
		    			
		    		try {
						Iterator<ParseObject> iterator = resultList.iterator();

						while(iterator.hasNext()) {
							ParseObject foto = (ParseObject)iterator.next();
		
							// Now finally update the to user in Messages
							foto.put("toUser", toUserObjectID_);
							
							foto.saveInBackground(new SaveCallback() {
								public void done(ParseException e) {
									if (e != null) {
										e.printStackTrace();
									}
									else {
										// The push goes out only after the save succeeds. It uses
										// the photo form, with the sender's login username as the
										// leading phone number.
										sendParsePushToUser(toUserObjectID_, mainActivity.getResources().getString(R.string.PARSE_SEND_GREETING), mainActivity.getResources().getString(R.string.PARSE_PUSH_TITLE), mainActivity.msgConversationManager.parseLoginUsername, true);
									}
								}
							});
							break;
		
						}
		    		}
		    		catch(Exception e1) { e1.printStackTrace(); }
		      }
		  });

	}
	
}
