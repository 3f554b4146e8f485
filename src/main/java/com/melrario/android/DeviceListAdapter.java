/*
 * Shows devices as list rows whose background, text color and check icon follow each item's
 * selection flag. Tapping the check icon flips the flag and updates the send bar. Tapping the row
 * flips it and also starts a send. A long press on a friend device asks to delete it. The friend
 * flag chooses which of two lists the picker screen redraws.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrario.lightning.Device;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<DeviceListItem> {
	private final MainActivity mainActivity;
	private final ArrayList<DeviceListItem> values;
	/**
	 * When true, the row at position 0 uses the bold font.
	 */
	private boolean setFirstItemBold;
	private Typeface tfBold, tfRegular;

	public DeviceListAdapter(MainActivity mainActivity_, ArrayList<DeviceListItem> values) {
		super(mainActivity_, -1, values);
		setFirstItemBold = false;
		this.mainActivity = mainActivity_;
		this.values = values;
		
		tfRegular = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);
		tfBold = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
	}
	public void setFirstItemBold(boolean flag_) {
		setFirstItemBold = flag_;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		final View rowView = inflater.inflate(R.layout.device_list_item, parent, false);
		
		Device dd = values.get(position).device;
		boolean rowIsSelected = values.get(position).selectedFlag;

		boolean friendFlag = values.get(position).friendFlag;
		// Set background based on selected
		{
			RelativeLayout rowLayout = (RelativeLayout) rowView.findViewById(R.id.device_row_layout);
			if(rowIsSelected)
			{
				rowLayout.setBackground(mainActivity.getResources().getDrawable(R.drawable.device_background_selected));
			}
			else
			{
				rowLayout.setBackground(mainActivity.getResources().getDrawable(R.drawable.device_background_unselected));

			}
		}
		// Text name of device
		{
			TextView textView = (TextView) rowView.findViewById(R.id.device_list_name);
			String name = dd.deviceName;
			// Online devices have a period added after their name.
			if(values.get(position).device.online)
				name = name + '.';
			textView.setText(name);
			textView.setTypeface(tfRegular);
			if(setFirstItemBold && position==0)
				textView.setTypeface(tfBold);
			if(rowIsSelected)
			{
				textView.setTextColor(mainActivity.getResources().getColor(R.color.melrario_blue));
			}
			else
			{
				textView.setTextColor(mainActivity.getResources().getColor(R.color.text_gray_dark2));
			}
		}

		// image selected/unselected
		{
			ImageView deviceIV = (ImageView) rowView.findViewById(R.id.device_list_selection);
			if(rowIsSelected)
			{
				deviceIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.select_on_2d));
			}
			else
			{
				deviceIV.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.select_circle));
			}
			deviceIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is read when tapped, so the flip acts on the current entry at this
					// position.
					DeviceListItem itemValue = values.get(position);
					itemValue.selectedFlag = !itemValue.selectedFlag;
					mainActivity.viewManager.screenDevicePicker.determineSendBar();
					// Friend rows live in listFriends and the rest in listNonFriends; only that
					// list is redrawn.
					if(itemValue.friendFlag) {
						mainActivity.viewManager.screenDevicePicker.listFriends.invalidateViews();
					}
					else {
						mainActivity.viewManager.screenDevicePicker.listNonFriends.invalidateViews();						
					}
				}
			});
		}
		// Whole area touched
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				DeviceListItem itemValue = values.get(position);
				itemValue.selectedFlag = !itemValue.selectedFlag;
				if(itemValue.friendFlag) {
					mainActivity.viewManager.screenDevicePicker.listFriends.invalidateViews();
				}
				else {
					mainActivity.viewManager.screenDevicePicker.listNonFriends.invalidateViews();						
				}
				mainActivity.viewManager.screenDevicePicker.determineSendBar();
				// Unlike a tap on the icon, tapping the row also calls sendToDevices with all null
				// arguments.
				mainActivity.viewManager.screenDevicePicker.sendToDevices(null, null, null);
			}
		});
		// Long press
		rowView.setOnLongClickListener(new View.OnLongClickListener() {
    	    @Override
    	    public boolean onLongClick(View v) {
    	        // Offer to delete friend devices
				DeviceListItem itemValue = values.get(position);
    	        if(itemValue.friendFlag)
    	        mainActivity.viewManager.screenDevicePicker.askConfirmDeleteDevice(itemValue.device);
    	        // Returns true for every device, so a long press never also fires the row click,
    	        // even when nothing is offered.
    	        return true;
    	    }
    	});
		
		return rowView;
	}
}
