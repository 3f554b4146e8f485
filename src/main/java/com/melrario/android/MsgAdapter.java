/*
 * Binds each MsgMessage to a chat row. A row view is inflated from convo_row only when no recycled
 * view is given, and its child views are cached in a ViewHolder stored as the view's tag. Each
 * getView call then rebuilds the row from scratch: the image list, the chat head, left or right
 * alignment, the message text, the timestamp and the background. Tapping an image passes that
 * image's path to mainActivity.createZoomView. Because rows are recycled, both branches of each
 * sender and text check set or clear the same views.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MsgAdapter extends ArrayAdapter<MsgMessage> 
{
	private Context myContext;
	private MainActivity mainActivity;
	/**
	 * Filled in the constructor with each message's list index. If two messages are equal, the
	 * later index wins.
	 */
	HashMap<MsgMessage, Integer> mIdMap = new HashMap<MsgMessage, Integer>();
	private Utils utils;
	
	
	public MsgAdapter( MainActivity mainActivity_, int textViewResourceId, List<MsgMessage> objects) 
	{
		super( mainActivity_.mContext, textViewResourceId, objects );
		
		mainActivity = mainActivity_;
		myContext = mainActivity.mContext;
		utils = new Utils( myContext );
		for ( int i = 0; i < objects.size(); i++) 
			mIdMap.put( objects.get( i ), i );
	}

	
	@Override
	public boolean hasStableIds() 
	{
		// Ids are plain positions since getItemId is not overridden here, so they are not stable.
		return false;
	}


	@Override
	public View getView( int position, View convertView, ViewGroup parent ) 
	{
		MsgMessage msg;
		// This fresh holder is used only for a newly inflated row. A recycled row replaces it with
		// the holder from its tag.
		ViewHolder holder = new ViewHolder();
		msg = getItem( position );
		int numPics = msg.getNumImages();
		
		if ( convertView == null ) 
		{
			// Create row view from convo_row
			LayoutInflater inflater = 
				(LayoutInflater)myContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

			convertView = inflater.inflate( R.layout.convo_row, parent, false );

			holder.messageTextView = (TextView) convertView.findViewById( R.id.convo_text );
			holder.timestampTextView = (TextView) convertView.findViewById( R.id.convo_timestamp );
			holder.chatHeadImageViewLeft = (ImageView) convertView.findViewById( R.id.convo_chat_head_left );
			holder.chatHeadImageViewRight = (ImageView) convertView.findViewById( R.id.convo_chat_head_right );
			for ( int i = 0; i < holder.imageViews.length; i++ ) 
				holder.imageViews[i] = new ImageView( myContext );
			convertView.setTag( holder );
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		LinearLayout rowLayout = (LinearLayout) convertView.findViewById( R.id.convo_row_layout );
		LinearLayout innerLayout = (LinearLayout) convertView.findViewById( R.id.convo_contents );

		// Remove the images left over from the previous use of this row
		for ( int i = 0; i < holder.imageViews.length; i++ ) 
		{
			innerLayout.removeView( holder.imageViews[i] );
			holder.imageViews[i] = null;
		}
		
		// Add pictures in the right order
		if ( numPics > 0 )
		{
			ArrayList<String> pathsToImages = msg.getPathsToImages();
			
			for ( int i = 0; i < numPics; i++ )
			{
				holder.imageViews[i] = new ImageView( myContext );
				Bitmap photoBM = utils.createTinyThumb( pathsToImages.get( i ), 0, 1 );
				// Needs its own final local so the anonymous click listener can capture this
				// image's path.
				final String pathToImage = pathsToImages.get( i );
				if ( photoBM != null )
				{
					photoBM = mainActivity.adapter._thumbnails.adjustRotation
						( photoBM, pathToImage );
					// The image is 85% of screen width and keeps the photo's aspect ratio. For
					// example, a 1080-pixel screen gives newW 918, and a 400x300 thumb then gives
					// newH = 918 * 0.75 = 688 after truncation.
					int newW = (int)( mainActivity.appG.iScreenWidth * 0.85f ); 
					int newH = (int)( (float)( newW ) * ( (float)( photoBM.getHeight() ) 
						/ (float)( photoBM.getWidth() ) ) );
					
				    RelativeLayout.LayoutParams lp = 
				    	new RelativeLayout.LayoutParams( newW, newH );
				    // Small top and bottom margin between adjacent images
					lp.setMargins( 0, 5, 0, 5 );
					
					holder.imageViews[i].setLayoutParams( lp );
					
					holder.imageViews[i].setImageBitmap( photoBM );
					holder.imageViews[i].setOnClickListener( new View.OnClickListener() 
					{
			            @Override
			            public void onClick( View v )
			            {
			            	mainActivity.createZoomView( pathToImage );
			            }
		        	});
				}
				
				// The view is added even when the thumbnail is null. It then shows nothing and has
				// no click listener.
				innerLayout.addView( holder.imageViews[i] );
			}
		}
		
		// Take care of left/right chat head
		String initials = "?";
		// Own messages show "Me". Other messages use the participant's initials from the matching
		// conversation, and stay "?" if no participant is found.
		if ( msg.isMine() )
		{
			initials = "Me";
		}
		else
		{
			MsgUser fromUser = msg.getFromUser();
			MsgConversation conv = mainActivity.msgConversationManager.locateConversationForNewMessage( msg );
			if ( conv != null )
				fromUser = conv.getParticipant( fromUser.getUserName() );
			if ( fromUser != null )
				initials = fromUser.getInitials();
		}

		// The chat head is a square 13% of screen width, for example 140 pixels on a 1080-pixel
		// screen.
		int headW = (int)( mainActivity.appG.iScreenWidth * 0.13f );
		int headH = headW;
		Bitmap bm = MsgChatsAdapter.getRoundBitmap( msg.getSenderUsername(), initials, headW, headH,
			myContext.getContentResolver(), mainActivity.appG.paintTextBubbleHead );

		LinearLayout msgLayout = (LinearLayout) convertView.findViewById( R.id.convo_contents_message );
		
		// Keep the timestamp below the images
		innerLayout.removeView( holder.timestampTextView );
		innerLayout.addView( holder.timestampTextView );
		// If this message is from myself, show it to the right
		if ( msg.isMine() )
		{
			rowLayout.setGravity( Gravity.RIGHT );
			// One LayoutParams object sets the gravity for both the timestamp and the message
			// layout.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
				( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT );
			lp.gravity = Gravity.RIGHT;
			holder.timestampTextView.setLayoutParams( lp );
			msgLayout.setLayoutParams( lp );
			// The opposite head is cleared because a recycled row may still show the head from its
			// last message.
			holder.chatHeadImageViewLeft.setImageBitmap( null );
			holder.chatHeadImageViewRight.setImageBitmap( bm );
		}
		// If message is from the other person, show to the left
		else 
		{
			rowLayout.setGravity( Gravity.LEFT );
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
				( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT );
			lp.gravity = Gravity.LEFT;
			holder.timestampTextView.setLayoutParams( lp );
			msgLayout.setLayoutParams( lp );
			holder.chatHeadImageViewLeft.setImageBitmap( bm );
			holder.chatHeadImageViewRight.setImageBitmap( null );
		}

		String msgText = msg.getText();
		// Null, empty or whitespace-only text hides the view with GONE, so it takes up no space in
		// the row.
		if ( msgText != null && msgText.trim().length() != 0 )
		{
			holder.messageTextView.setText( msgText );
			holder.messageTextView.setVisibility( View.VISIBLE );
			holder.messageTextView.setTextColor( 
				myContext.getResources().getColor( R.color.chat_text ) );
		}
		else
		{
			holder.messageTextView.setText( "" );
			holder.messageTextView.setVisibility( View.GONE );
		}
		
		String msgTimestamp = msg.getCreationDateString( myContext );
		holder.timestampTextView.setText( msgTimestamp );
		
	    // Background colour shows the sender: background_convo_2 for own messages,
	    // background_convo_1 for others.
	    if ( msg.isMine() ) 
	    	rowLayout.setBackgroundColor( myContext.getResources().getColor( R.color.background_convo_2 ) );
	    else
	    	rowLayout.setBackgroundColor( myContext.getResources().getColor( R.color.background_convo_1 ) );

		return convertView;
	}

	
	/**
	 * Holds the row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder 
	{
		TextView messageTextView;
		TextView timestampTextView;
		ImageView chatHeadImageViewLeft;
		ImageView chatHeadImageViewRight;
		LinearLayout layout;

		ImageView[] imageViews = new ImageView[100];
	}
}
