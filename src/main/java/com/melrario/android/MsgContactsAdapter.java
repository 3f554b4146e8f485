/*
 * Backs the contacts list, binding each MsgUser to a contacts_row. Each user is shown as one of
 * three kinds: a fake user as the add-new-message row, a conversation marker with an unseen badge
 * or an arrow, or an ordinary contact with a user image or an invite image. Selection is kept in
 * each MsgUser's selected field. The clear, query and collect methods walk the keys of mIdMap, so
 * they only see users given to the constructor. Row colours are chosen in order: fake, selected,
 * Melrario user, other.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MsgContactsAdapter extends ArrayAdapter<MsgUser> {
    private static class ViewHolder {
    	ImageView imageView;
    	ImageView convoActiveImage;
    	TextView nameTextView;
    }
    
    private Context myContext;
    /**
     * Maps each user to its index in the constructor list. A null list leaves it empty.
     */
    HashMap<MsgUser, Integer> mIdMap = new HashMap<MsgUser, Integer>();
    private MainActivity mainActivity;

    public MsgContactsAdapter(MainActivity mainActivity, int textViewResourceId, List<MsgUser> objects) {
        super(mainActivity.mContext, textViewResourceId, objects);        
        this.mainActivity = mainActivity;
    	this.myContext = this.mainActivity.mContext;
    	if (objects != null) {
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }
}

    @Override
    public long getItemId(int position) {
        MsgUser item = getItem(position);
        // The item must be a key of mIdMap, because the Integer is unboxed to long.
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	MsgUser con = getItem(position);
    	ViewHolder holder;
		
    	if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contacts_row, parent, false);
			holder.imageView = (ImageView) convertView.findViewById(R.id.contacts_image);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.contacts_name_text);
			holder.convoActiveImage = (ImageView) convertView.findViewById(R.id.contacts_convo_image);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
    	
		holder.nameTextView.setText(con.getDisplayName());
		
    	// Fake users are tested first, so they never take the marker or contact branches.
    	if (con.getIsFakeUser()){
			holder.imageView.setImageBitmap(mainActivity.appG.bmAddNewMessage);
			holder.convoActiveImage.setImageBitmap(null);
			// Align text to image
			alignTextToImage(holder);

    	}
    	else if (con.isConversationMarker){
    		// The marker's participant list picks its conversation. No match, or no unseen
    		// messages, shows the plain arrow instead.
    		MsgConversation conv = mainActivity.msgConversationManager.getConversationMatchingParticipantList(con.participants);
    		if ( (conv != null) && conv.hasUnseenMessages()) {
    		    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
    			 // The badge takes the arrow's size. For an arrow 48 px wide: radius 24, badgeW
    			 // 48, centred at (24, 24).
    			 int radius = (int)(mainActivity.appG.bmConvoCircleArrow.getWidth() * 0.5f);
    			 int badgeW = (int)(radius * 2);
    			 Bitmap bmBadge = Bitmap.createBitmap(badgeW, badgeW, conf); 
    			 Canvas canvas = new Canvas(bmBadge);
    			 mainActivity.msgUtils.drawBadge(canvas, (badgeW >> 1), (badgeW >> 1), radius, conv.getNumUnseenMessages());
    			 holder.convoActiveImage.setImageBitmap(bmBadge);
    			 // Clearing the avatar keeps a recycled row from showing an earlier contact's
    			 // image.
    			 holder.imageView.setImageBitmap(null);
    			 alignTextLeft(holder);
    		}
    		else {
    			holder.imageView.setImageBitmap(null);
    			holder.convoActiveImage.setImageBitmap(mainActivity.appG.bmConvoCircleArrow);
    			alignTextLeft(holder);
    		}
    	}
    	else {
    		// Clears any badge or arrow left on a recycled row.
    		holder.convoActiveImage.setImageBitmap(null);
    		alignTextToImage(holder);
    		if (con.getIsMelrarioUser()){
    			holder.imageView.setImageBitmap(con.getBM());
    		}
    		else {
    			holder.imageView.setImageBitmap(mainActivity.appG.bmInviteHead);
    		}    		
    		// Align text to image
    		alignTextToImage(holder);			
    	}
    	
    	// Row background and text colour depend on the kind of user and on selection
    	if (con.getIsFakeUser() == true) {
    		convertView.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_contact_add_friends));
    		holder.nameTextView.setTextColor(mainActivity.getResources().getColor(R.color.text_contact_add_friends));
    	}
    	else if (con.selected){
    		convertView.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_contact_melrario_user_selected));
    		holder.nameTextView.setTextColor(mainActivity.getResources().getColor(R.color.text_contact_melrario_user_selected));
    	}
    	else if (con.getIsMelrarioUser() == true){
    		convertView.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_contact_melrario_user));
    		holder.nameTextView.setTextColor(mainActivity.getResources().getColor(R.color.text_contact_melrario_user_unselected));
    	}
    	else {
    		convertView.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_contact_nonfotoswipe_user));
    		holder.nameTextView.setTextColor(mainActivity.getResources().getColor(R.color.text_contact_melrario_user_unselected));
    	}
    	
        return convertView;
    }   
    
    /**
     * The copy takes only the width and height from the current params, not earlier rules. A
     * recycled row therefore loses any RIGHT_OF rule before left alignment is applied.
     */
    private void alignTextLeft(ViewHolder holder){
        RelativeLayout.LayoutParams nameTextViewParam = 
        		new RelativeLayout.LayoutParams(holder.nameTextView.getLayoutParams());
        nameTextViewParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        nameTextViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
        holder.nameTextView.setLayoutParams(nameTextViewParam);
    }
    
    private void alignTextToImage(ViewHolder holder){
		RelativeLayout.LayoutParams nameTextViewParam = new RelativeLayout.LayoutParams(holder.nameTextView.getLayoutParams());
		// Places the name just after the avatar image; the rule set is built fresh the same way as
		// in alignTextLeft.
		nameTextViewParam.addRule(RelativeLayout.RIGHT_OF, R.id.contacts_image);
		nameTextViewParam.addRule(RelativeLayout.CENTER_VERTICAL);
		holder.nameTextView.setLayoutParams(nameTextViewParam);
    }
    
    /**
     * Deselects every user known to the adapter.
     */
    public void clearAllSelected(){
	    for (MsgUser user: mIdMap.keySet()){
			user.selected = false;
		}    	
    }
    
    /**
     * Only non-Melrario users are deselected here. Selected Melrario users stay selected.
     */
    public void clearNonMelraRioUsersOnly(){
	    for (MsgUser user: mIdMap.keySet()){
			if (user.getIsMelrarioUser() == false)
				user.selected = false;
		}    	
    }
    /**
     * Stops at the first selected user found.
     */
    public boolean isSomethingSelected(){
    	boolean result = false;
	    for (MsgUser user: mIdMap.keySet()){
			if (user.selected){
				result = true;
				break;
			}
		}
    	return result;
    }
    /**
     * The order follows HashMap iteration, not the list's row order.
     */
    public ArrayList<MsgUser> getSelectedUsers(){
	    ArrayList<MsgUser> users = new ArrayList<MsgUser>();
	    for (MsgUser user: mIdMap.keySet()){
			if (user.selected){
				users.add(user);
			}
		}
    	return users;
    }
}
