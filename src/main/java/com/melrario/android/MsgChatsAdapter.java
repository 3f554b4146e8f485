/*
 * Backs a list of conversations, filling each chats_row view with the title, most recent message
 * text, timestamp, an unseen-count badge and a round avatar for the first other participant.
 * getView reuses row views through a ViewHolder kept in each view's tag. It then calls
 * getRoundBitmap, which finds a contact photo id for the participant's user name through a
 * phone-filter query, loads that photo, scales it and crops it to a circle with a white rim.
 * Without a photo it falls back to a circle drawn from the initials. Row ids are each
 * conversation's index in the list given to the constructor.
 */
package com.melrario.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MsgChatsAdapter extends ArrayAdapter<MsgConversation> {
    private static class ViewHolder {
    	ImageView imageViewThumb;
    	ImageView imageViewBadge;
    	TextView usernameTextView;
    	TextView lastMessageTextView;
    	TextView timestampTextView;
    }
    
    private Context myContext;
    /**
     * Filled once in the constructor. Items added later have no entry, and for conversations that
     * are equal the last index wins.
     */
    HashMap<MsgConversation, Integer> mIdMap = new HashMap<MsgConversation, Integer>();
    private MainActivity mainActivity;

    public MsgChatsAdapter(Context context, MainActivity mainActivity, int textViewResourceId, List<MsgConversation> objects) {
        super(context, textViewResourceId, objects);        
        myContext = context;
        this.mainActivity = mainActivity;
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
    	// An empty map yields id 0 for every row.
    	long result = 0;
    	if ( (mIdMap != null) && (mIdMap.size() != 0) ){
    		MsgConversation item = getItem(position);
    		// The item must be a key of mIdMap, because the Integer is unboxed to long here.
    		result = mIdMap.get(item);
    	}
        return result;
    }

    @Override
    public boolean hasStableIds() {
        // Tells the list that the ids from getItemId stay with their items across data changes.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	MsgConversation msgConvo = getItem(position);
    	ViewHolder holder;
		// findViewById runs only when a row is first inflated; recycled rows take their views from
		// the holder in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing false lets the parent's layout params apply without attaching the row, which
			// the list does itself.
			convertView = inflater.inflate(R.layout.chats_row, parent, false);
			holder.usernameTextView = (TextView) convertView.findViewById(R.id.chats_username);
			holder.imageViewThumb = (ImageView) convertView.findViewById(R.id.chats_image);
			holder.lastMessageTextView = (TextView) convertView.findViewById(R.id.chats_last_message);
			holder.timestampTextView = (TextView) convertView.findViewById(R.id.chats_timestamp);
			holder.imageViewBadge = (ImageView) convertView.findViewById(R.id.chats_badge);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		String displayStr = msgConvo.getTitle();
		
		// The badge is drawn when there are unseen messages and cleared otherwise, so a recycled
		// row does not keep the badge from an earlier conversation.
		if (msgConvo.hasUnseenMessages()){
			 Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			 // The badge is sized from the avatar width. For a bubbleHeadWidth of 100: radius 20,
			 // badgeW 40, centred at (20, 20). A new bitmap is built on every bind.
			 int radius = (int)(mainActivity.appG.bubbleHeadWidth * 0.2f);
			 int badgeW = (int)(radius * 2);
			 Bitmap bmBadge = Bitmap.createBitmap(badgeW, badgeW, conf); 
			 Canvas canvas = new Canvas(bmBadge);
			 mainActivity.msgUtils.drawBadge(canvas, (badgeW >> 1), (badgeW >> 1), radius, msgConvo.getNumUnseenMessages());
			 holder.imageViewBadge.setImageBitmap(bmBadge);
		}
		else {
			 holder.imageViewBadge.setImageDrawable(null);
		}
		
		holder.usernameTextView.setText(displayStr);
		String lastMessageStr = msgConvo.getTextMostRecentMessage();
		holder.lastMessageTextView.setText(lastMessageStr);
		String timestampStr = msgConvo.getDateLastAddedString(mainActivity);
		holder.timestampTextView.setText(timestampStr);
	    ArrayList<MsgUser> others = msgConvo.getEverybodyElse();
	    // The conversation must have at least one other participant. The null check below covers a
	    // null entry, not an empty list.
	    MsgUser otherUser = others.get(0);
	    String phoneStr = "", initials = "" ;
	    if (otherUser != null){
	    	phoneStr = otherUser.getUserName();
	    	initials = otherUser.getInitials();
	    }
	    // Empty strings reach getRoundBitmap when there is no other user. Two contact queries and
	    // a bitmap build run on every bind.
	    Bitmap bm = getRoundBitmap(phoneStr, initials, mainActivity.appG.bubbleHeadWidth, mainActivity.appG.bubbleHeadHeight, myContext.getContentResolver(), mainActivity.appG.paintTextBubbleHead);
	    // A null avatar clears the image so a recycled row does not keep the previous bitmap.
	    if (bm != null) {
	    	holder.imageViewThumb.setImageBitmap(bm);
	    }
	    else {
	    	holder.imageViewThumb.setImageDrawable(null);
	    }
		
		return convertView;
    }    
    
    /**
     * Returns the participant's contact photo cropped to a circle, or an initials circle when no
     * contact matches or no photo decodes.
     */
    public static Bitmap getRoundBitmap(String phoneStr, String initials, int width, int height, ContentResolver contentResolver, Paint paintText){
    	Bitmap croppedBitmap = null;
        
    	Integer thumbnailId = fetchThumbnailId(phoneStr, contentResolver);
    	
    	// Use the contact photo if there is one, otherwise draw the initials
        if (thumbnailId != null){
			Bitmap thumbnail = fetchThumbnail(thumbnailId, contentResolver); 
	        
			// FIT scaling brings the photo to the avatar size before it is cropped.
			Bitmap scaledBitmapThumbnail = ScalingUtilities.createScaledBitmap(thumbnail, width, height, ScalingUtilities.ScalingLogic.FIT);
	        Utils.recycleBitmapStatic(thumbnail);
	        // A photo id that matched but gave no decodable blob leaves thumbnail null, which
	        // falls back to initials.
	        if (thumbnail != null){
	        	croppedBitmap = getCroppedBitmap(scaledBitmapThumbnail);
	        	// The crop draws into new bitmaps, so the scaled copy can be recycled.
	        	Utils.recycleBitmapStatic(scaledBitmapThumbnail);
	        }        
	        else {
	        	croppedBitmap = MsgUtils.createRoundCircleBitmap(width, height, initials, paintText);	        
	    	}
		}
    	 else {
            croppedBitmap = MsgUtils.createRoundCircleBitmap(width, height, initials, paintText);
    	}
    	
    	return croppedBitmap;

    }
    
    /**
     * Masks the image to an inner circle and lays it over a white disc of the full radius, which
     * leaves a thin white ring. For a width of 100: radius 50, inner radius 47.5, rim 2.5 px. Any
     * exception returns null.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
    	Bitmap roundedBitmap;
    	try
    	{
	   		 Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	   		        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	   		 roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	   		 Canvas canvas = new Canvas(output);
	
	   		 Canvas canvas2 = new Canvas(roundedBitmap);
	   		 Paint paint = new Paint();
	   		 paint.setAntiAlias(true);
	   		 paint.setColor(0xff424242);
	   		 Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	   		 
	
	   		// The radius comes from the width only, so a non-square image is circled to its width
	   		// while the centre still uses both sides.
	   		float radius = (int)(bitmap.getWidth() >> 1);
	   		float innerRadius = radius * 0.95f;
	   		float roundPx = radius;
	   		float centreX = bitmap.getWidth() >> 1;
	   		float centreY = bitmap.getHeight() >> 1;

	   		// Clip the image to the inner circle, then put it on a white outer circle
	   		 canvas.drawARGB(0, 0, 0, 0);
	   		 canvas.drawCircle(centreX, centreY, innerRadius, paint);
	   		 // SRC_IN keeps bitmap pixels only where the circle was just drawn and drops
	   		 // everything outside it.
	   		 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	   		 canvas.drawBitmap(bitmap, rect, rect, paint);
	   		 Paint paint2 = new Paint();
	   		 paint2.setAntiAlias(true);
	   		 paint2.setColor(Color.WHITE);
	   		 canvas2.drawARGB(0, 0, 0, 0);
	   		 canvas2.drawCircle(centreX, centreY, roundPx, paint2);
	   		 // The masked image goes on top of the white disc with no paint. After that, output is
	   		 // no longer needed and is recycled.
	   		 canvas2.drawBitmap(output, 0, 0, null);	  
	   		 Utils.recycleBitmapStatic(output);
    	}
   		 catch (Exception e)
   		 {
    		 roundedBitmap = null;
   			 e.printStackTrace();
   		 }
   		 return roundedBitmap;
    	}
    	
    /**
     * Looks up a phone number through the phone-filter URI and takes the first match ordered by
     * display name. It returns that contact's photo id, or null when no row matches. The cursor is
     * closed in finally, whether or not the read succeeds.
     */
    private static Integer fetchThumbnailId(String phoneNumber, ContentResolver contentResolver){
        final String[] PHOTO_ID_PROJECTION = 
        	new String[] {ContactsContract.Contacts.PHOTO_ID};

        final Uri uri = Uri.withAppendedPath(
            ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber));
        
    	Cursor cursor = contentResolver.query(
            uri,
            PHOTO_ID_PROJECTION,
            null,
            null,
            ContactsContract.Data.DISPLAY_NAME + " ASC");

        Integer thumbnailId = null;
        try {
            if (cursor.moveToFirst()) {
                final int thumbnailIdIndex = 
                    cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
                thumbnailId = cursor.getInt(thumbnailIdIndex);
            }
        }
        finally {
            cursor.close();
        }
        return thumbnailId;
    }
    
    private static final String[] PHOTO_BITMAP_PROJECTION = 
    	new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO};     
    /**
     * Reads the Data row whose id is the photo id and decodes its photo blob. The result is null
     * when there is no row, no blob, or the bytes do not decode.
     */
    public static Bitmap fetchThumbnail(int thumbnailId, ContentResolver contentResolver) {
        final Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
        		thumbnailId);

        final Cursor cursor = contentResolver.query(
        		uri, 
        		PHOTO_BITMAP_PROJECTION, 
                null, 
                null, 
                null);

        Bitmap thumbnail = null;
        try {
            if (cursor.moveToFirst()) {
            	final byte[] thumbnailBytes = cursor.getBlob(0);
                if (thumbnailBytes != null) {
                	thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
                }
            }
        }
        finally {
            cursor.close();
        }
        return thumbnail;
    }
    

}
