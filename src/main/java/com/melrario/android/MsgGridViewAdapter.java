/*
 * Builds grid cells for the thumbnails of folder 0 in a Thumbnails object, one square
 * PhotoPlaceHolderView of imageWidth per position. Each cell copies download, send, selection and
 * progress state from Thumbnails, and shows a spinning animation over the thumbnail while it is
 * downloading or sending. When msgConversationManager.loggedInToParse() is true, a long press
 * selects the photo, passes the selected paths and UIDs to MainActivity.OnLongPress and updates
 * the send button. Item and id are the position itself.
 */
package com.melrario.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MsgGridViewAdapter extends BaseAdapter {

	private Activity _activity;
	private MainActivity mainActivity;
	public Thumbnails _thumbnails;
	private int imageWidth;
	private AppG _appG;
	
	public MsgGridViewAdapter(Activity activity, MainActivity callBack, Thumbnails thumbnails, int imageWidth, AppG appG) {
		_activity = activity;
		mainActivity = callBack;
		_thumbnails = thumbnails;
		this.imageWidth = imageWidth;
		_appG = appG;
	}
	
	public void setImageWidth(int newWidth_) {
		imageWidth = newWidth_;
	}

	@Override
	public int getCount() {
		// Every Thumbnails call in this adapter uses folder index 0.
		return _thumbnails.folderNumPhotosInFolder[0];
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new cell is built on every call, and the status below is read again from Thumbnails
		// each time.
		PhotoPlaceHolderView imageView = new PhotoPlaceHolderView(_activity, mainActivity, position, _appG);
		Bitmap image = _thumbnails.getPlaceHolderBitmap(position, imageWidth, imageWidth, false, 0);
		if (null==image) {
			//prevent evaluation of status values below
			imageView.isEmpty = true;
		}
		else {
			// The state flags are copied only when a thumbnail exists; download step and progress
			// are copied only while downloading.
			imageView.isEmpty = false;
			//status values
			imageView.downloaded = _thumbnails.isDownloaded(position, 0);
			imageView.sent = _thumbnails.isSent(position, 0);
			imageView.selected = _thumbnails.isSelected(position, 0);
			imageView.downloading = _thumbnails.isDownloading(position, 0);
			if (imageView.downloading) {
				imageView.transferSteps = _thumbnails.getDownloadingStep(position, 0);
				imageView.progress = _thumbnails.getDownloadingProgress(position, 0);
			}
		}
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));

		if (imageView.downloading || imageView.sending) {
		    // Put bitmap in drawable
		    Drawable drawable = new BitmapDrawable(mainActivity.getResources(),image);
		    // Put BitmapDrawable in the ImageView
		    imageView.setBackgroundDrawable(drawable);
		    imageView.setImageResource(R.drawable.spin_animation);
			// The cast works because spin_animation is a frame animation, which must be started
			// explicitly.
			AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getDrawable();
			frameAnimation.start();
		}
		else {
		    imageView.setImageBitmap(image);
		}		
		// The listener keeps this cell's position for the long press.
		imageView.setOnLongClickListener(new OnImageLongClickListener(position));
		return imageView;
	}
	
	class OnImageLongClickListener implements View.OnLongClickListener 
	{
		int _position;
		public OnImageLongClickListener(int position){
			_position = position;		
		}		
		@Override
		public boolean onLongClick(View v) {
			
			if (mainActivity.msgConversationManager.loggedInToParse()) { //not in local mode
				// The pressed photo is selected if it is not yet, the banner count is updated and
				// the grid redrawn before sending.
				if (!_thumbnails.isSelected(_position, 0)) {
					_thumbnails.setSelected(_position, 0, true);
					mainActivity.viewTopBanner.setNumSelected(_thumbnails.getCountOfNumPhotosSelected());
	    			notifyDataSetChanged();
				}
				//send to users
        		int count = _thumbnails.getCountOfNumPhotosSelected();
        		mainActivity.sendType = 1;
        		// With no selection, only this position's path and UID go out; otherwise all count
        		// selected photos do.
        		if (0 == count) {
	        		String[] fullPaths = new String[1];
	        		String[] uid = new String[1];
        			fullPaths[0] = _thumbnails.getFullPath(_position, 0);
    				uid[0] = _thumbnails.getUID(_position, 0);
    				mainActivity.OnLongPress(_position, fullPaths, uid, 1,false,true,false);
        		}
        		else {
    				mainActivity.OnLongPress(_position, _thumbnails.getMultiPath(count),
    						_thumbnails.getUIDs(count),count,false,true,false);        			
        		}
    			// Only on tab 2 is the send button refreshed, for the open conversation or for the
    			// friends list depending on showingConversation.
    			if (2 == mainActivity.viewMenuTabs.getSelectedTabIdx()) {
    				if (MainActivity.showingConversation) {
    					mainActivity.msgContactsManager.modifySendButtonStatusConversation();
    				}
    				else {
    					mainActivity.msgContactsManager.modifySendButtonStatusSendFriends();
    				}
            	}
			}
            // Returns true even when not logged in, so every long press is consumed.
            return true;
		}	
	}
	

	public void removefromGallery(String uniqueID){
		_thumbnails.removefromGallery(uniqueID);
	}

}
