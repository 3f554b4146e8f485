/*
 * Shows one row per MsgUser, with the user's picture or a generated initial circle and the display
 * name, colored by the user's selected flag. The constructor maps each user to its index in the
 * initial list. getItemId returns that index, and the selection helpers walk the map's keys, so
 * they cover the users given at construction. Selection is stored on the MsgUser objects, not in
 * the adapter.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MsgFavoritesAdapter extends ArrayAdapter<MsgUser> implements SectionIndexer {
	private Context myContext;
	/**
	 * Keys are looked up through MsgUser's equals and hashCode; the value is the user's position
	 * in the constructor's list.
	 */
	HashMap<MsgUser, Integer> mIdMap = new HashMap<MsgUser, Integer>();
	private MainActivity mainActivity;

    private static class ViewHolder {
	    ImageView imageView;
	    TextView nameTextView;
	}
	public MsgFavoritesAdapter(MainActivity mainActivity_,
			int textViewResourceId, List<MsgUser> objects) 
	{
		super(mainActivity_.mContext, textViewResourceId, objects);
		mainActivity = mainActivity_;
		myContext = mainActivity.mContext;
		if (null != objects) {
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}
	}

	@Override
	public long getItemId(int position) {
		MsgUser item = getItem(position);
		// Returns the constructor index, which keeps ids fixed as hasStableIds promises.
		return mIdMap.get(item);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		MsgUser con = getItem(position);

		// A new row is inflated only when there is no view to reuse; its child views are cached in
		// a ViewHolder tag so reused rows skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.favorites_row, parent, false);

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.favorites_image);
			holder.nameTextView = (TextView) convertView
					.findViewById(R.id.favorites_name_text);


			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		holder.nameTextView.setText(con.getDisplayName());
		
		if (con.getBM()!=null) {
			holder.imageView.setImageBitmap(con.getBM());
		}
		else {
			String initial = "-";
			String user = con.getDisplayName();
			if ((null != user) && (0 != user.trim().length())) {
				// Leading whitespace is skipped so the initial is the first visible character.
				initial = ""+user.trim().charAt(0);
			}
			// A 40 by 40 circle with the initial, "-" when the display name is null or blank.
			Bitmap bm = MsgUtils.createRoundCircleBitmap(40, 40, initial, mainActivity.appG.paintTextBubbleHead);
			holder.imageView.setImageBitmap(bm);
		}
		// Both colors are set in each branch because a reused row keeps the colors of the user it
		// showed before.
		if (con.selected) {
			convertView.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_contact_melrario_user_selected));
			holder.nameTextView.setTextColor(mainActivity.getResources().getColor(R.color.text_contact_melrario_user_selected));
		}
		else {
			convertView.setBackgroundColor(mainActivity.getResources().getColor(R.color.background_contact_nonfotoswipe_user));
			holder.nameTextView.setTextColor(mainActivity.getResources().getColor(R.color.text_contact_melrario_user_unselected));
		}

		return convertView;
	}

	/**
	 * Clears the flags on the user objects; this method does not redraw the list.
	 */
	public void clearAllSelected() {
		for (MsgUser key : mIdMap.keySet()) {
			key.selected = false;
		}
	}

	public int getNumSelected() {
		int count=0;
		for (MsgUser key : mIdMap.keySet()) {
			if (key.selected) {
				count++;
			}
		}
		return count;
	}
	public boolean isSomethingSelected()
	{
		for (MsgUser key : mIdMap.keySet()) {
			if (key.selected) {
				return true;
			}
		}
		return false;
	}
	/**
	 * The order follows HashMap iteration, not the list order.
	 */
	public ArrayList<MsgUser> getSelectedUsers() {
		ArrayList<MsgUser> users = new ArrayList<MsgUser>();
		for (MsgUser key : mIdMap.keySet()) {
			if (key.selected) {
				users.add(key);
			}
		}
		return users;
	}
	//for SectionIndexer implementation
	@Override
	public int getPositionForSection(int section) {
		return 0;
	}
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	@Override
	public Object[] getSections() {
		return null;
	}
}
