package com.melrario.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

// Adapter class extends BaseAdapter and implements the Adapter methods:
// getCount(), getItem(), getItemId(), getView()
public class GridViewImageAdapter extends BaseAdapter 
{
	// Class members
	private Activity _activity;
	/**
	 * Kept public so other classes can reach the thumbnail store through this adapter.
	 */
	public Thumbnails _thumbnails;
	private int imageWidth;
	private AppG _appG;

	private MainActivity mainActivity;
	/**
	 * True shows the folder list; false shows the photos of folder iFolderIndex. getCount, getView
	 * and the long-press handler all branch on it.
	 */
	public boolean bFolder;
	public int iFolderIndex;
	
	private Paint paintFakePicStrip;
	
	private Paint paintPrivacyFolder, paintFolderBandBackground;
	private Paint paintFolderText;
	
	
	public GridViewImageAdapter( 
		Activity activity, MainActivity callBack, Thumbnails thumbnails, int imageWidth, AppG appG ) 
	{
		this._activity = activity;
		mainActivity = callBack;
		this._thumbnails = thumbnails;
		this.imageWidth = imageWidth;
		this._appG = appG;
		
		bFolder = true;
		
		paintFakePicStrip = new Paint();
		paintFakePicStrip.setColor( 0xff111133 );
		
		paintPrivacyFolder = new Paint();
		paintPrivacyFolder.setColor( mainActivity.getResources().getColor( R.color.melrario_blue ) );		

		paintFolderBandBackground = new Paint();
		paintFolderBandBackground.setColor( mainActivity.getResources().getColor( R.color.melrario_blue ) );		
		paintFolderBandBackground.setAlpha( 220 );
		
		paintFolderText = new Paint();
		paintFolderText.setColor( mainActivity.getResources().getColor( R.color.folder_text ) );		
		paintFolderText.setAntiAlias( true );
	}
	
	
	public void setImageWidth( int newWidth )
	{
		imageWidth = newWidth;
	}
	
	
	@Override
	public int getCount() 
	{
		// Photo mode indexes folderNumPhotosInFolder with iFolderIndex, so it must be a valid
		// folder index before switching bFolder to false.
		if ( bFolder )
			return _thumbnails.folderTotalNumFolders;
		else
			return _thumbnails.folderNumPhotosInFolder[iFolderIndex];
	}

	
	@Override
	public Object getItem( int position ) 
	{
		return position;
	}

	
	@Override
	public long getItemId( int position ) 
	{
		return position;
	}

	
	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) 
	{
		PhotoPlaceHolderView imageView;
		// Photo cells are rebuilt every time; only folder cells reuse convertView, because the
		// folder path frees and resets the old image below.
		if ( convertView == null || ! bFolder )
			imageView = new PhotoPlaceHolderView( _activity, mainActivity, position, _appG );
		else
			imageView = (PhotoPlaceHolderView) convertView;
		
		Bitmap image = _thumbnails.getPlaceHolderBitmap( position, imageWidth, imageWidth, bFolder, iFolderIndex );
		// Empty photo cells keep isEmpty true so long-press logic can tell them apart; a folder
		// with no image still takes the else branch.
		if ( image == null && ! bFolder )
		{
			// Do this so that longPressActions will know this is not a valid photo.
			imageView.isEmpty = true;
		}
		else
		{
			imageView.isEmpty = false;
		
			if ( bFolder )
			{
				// The recycled folder cell's old bitmap is recycled and cleared before reuse; any
				// failure, such as a drawable that is not a BitmapDrawable, is swallowed so
				// drawing continues.
				if ( convertView != null )
				{
					// The recycled cell still holds the bitmap drawn for its previous folder; free it.
					try
					{
						// This sometimes yields a NULL point exception.
						mainActivity.utils.recycleBitmap
							( ( (BitmapDrawable) imageView.getDrawable() ).getBitmap() );
						imageView.setImageDrawable( null );
						imageView.setImageBitmap( null );
						// Only set here for recycled cells; new cells get the position in their
						// constructor.
						imageView.position = position;
					}
					catch( Exception e )
					{
					}
				}
				imageView.folderName = _thumbnails.getFolderName( position );
				imageView.folderCount = _thumbnails.getCountOfPicsInThisFolder( position );
			}
			else
			{
				imageView.downloaded = _thumbnails.isDownloaded( position, iFolderIndex );
				imageView.sent = _thumbnails.isSent( position, iFolderIndex );
				imageView.selected = _thumbnails.isSelected( position, iFolderIndex );
				
				imageView.downloading = _thumbnails.isDownloading( position, iFolderIndex );
				// Step and progress are refreshed only while downloading; otherwise the fields
				// keep whatever the view was built with.
				if ( imageView.downloading )
				{
					imageView.transferSteps = _thumbnails.getDownloadingStep( position, iFolderIndex );
					imageView.progress = _thumbnails.getDownloadingProgress( position, iFolderIndex );
				}
				imageView.sending = _thumbnails.isSending( position, iFolderIndex );
			}
		}
			
		imageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
		imageView.setLayoutParams( new AbsListView.LayoutParams( imageWidth, imageWidth ) );
		
		if ( bFolder && image != null )
		{
			// Create a new bitmap in order to draw the folder decorations.
			Bitmap.Config conf = Bitmap.Config.RGB_565;
			int fullW = image.getWidth();
			int fullH = image.getHeight();
			// The decorated copy has the thumbnail's size, so the band and icons scale with the
			// thumbnail, not with imageWidth.
			Bitmap bmp = Bitmap.createBitmap( fullW, fullH, conf );
			Canvas canvas = new Canvas( bmp );
			
			// Draw the folder thumbnail to fill the whole square.
			canvas.drawBitmap( image, new Rect( 0, 0, image.getWidth(), image.getHeight() ), 
				new Rect( 0, 0, fullW, fullH ), null );
			
			if ( _thumbnails.getFolderSelectedState( position ) )
				canvas.drawRect( new Rect( 0, 0, fullW, fullH ), _appG.paintFolderSelectedTint );
			
			// Draw the folder band along the bottom.
			// Set up the rectangular area for the folder band.
			int bandW = fullW;
			// Band height is a fifth of the width, e.g. a 300 px tile gets a 60 px band from y =
			// 240 to 300.
			int bandH = (int)( ( (float)bandW ) * 0.2f );
			int bandTop = fullH - bandH;
			canvas.drawRect( new Rect( 0, bandTop, fullW, fullH ), paintFolderBandBackground );

			// Draw the check mark to show if this folder has been selected by the user.
			int selectW = _appG.bmSelect.getWidth();
			int selectH = _appG.bmSelect.getHeight();
			Bitmap bmCheckbox = _appG.bmSelectEmpty;
			if ( _thumbnails.getFolderSelectedState( position ) )
				bmCheckbox = _appG.bmSelect;
			// The checkbox sits 1.5 checkbox widths from the right edge, centred in the band; both
			// states use bmSelect's size.
			canvas.drawBitmap( bmCheckbox, fullW - (int)( selectW * 1.5f ), 
				(bandH>>1) + bandTop - (selectH>>1), null );

			// Draw the folder icon, centred vertically in the band.
			int left = (int)( _appG.bmFolderIcon.getWidth() * 0.45f );
			int top = bandTop + ( bandH>>1 ) - ( _appG.bmFolderIcon.getHeight() >> 1 );
			canvas.drawBitmap( _appG.bmFolderIcon, 
				// Draw the icon on the left.
				left, top, null );

			// Draw the album name on the bottom band.
			int textLeft = left + _appG.bmFolderIcon.getWidth();
			int textRow1 = bandTop + ( bandH>>1 );
			// Text is 40% of the band height, e.g. 24 px in a 60 px band; the name sits on the
			// band's middle and the count one text size lower.
			int textSize = (int)( (float)( bandH ) * 0.4f );
			paintFolderText.setTextSize( textSize );
			drawFolderName( canvas, textLeft + (int)( (float)( selectW ) * 0.4f ), textRow1, 
				imageView.folderName, 
				(int)( (float)( fullW ) * 0.7f ) );
			
			// Draw the count of photos in this folder on the bottom band.
			textRow1 += textSize;
			canvas.drawText( "" + imageView.folderCount,
				textLeft + (int)( (float)( selectW ) * 0.4f ), textRow1, paintFolderText );
			
			imageView.setImageBitmap( bmp );
		}
		else
		{
			if ( ! imageView.downloading && ! imageView.sending )
				imageView.setImageBitmap( image );
			else
			{
				// Use the original bitmap
				Drawable d = new BitmapDrawable(mainActivity.getResources(), image);
				// While transferring, the photo becomes the background so the spinner drawn as the
				// image content sits on top of it.
				imageView.setBackgroundDrawable( d );
				// ... and graft a loading animation on top of it.
				imageView.setImageResource( R.drawable.spin_animation );
				// Relies on spin_animation being an AnimationDrawable; the cast fails otherwise.
				AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getDrawable();
				frameAnimation.start();
			}
		}
		
		// image view long press listener
		imageView.setOnLongClickListener( new OnImageLongClickListener( position ) );
			
		return imageView;
	}

	
	private void drawFolderName( Canvas canvas, int x, int y, String folderName, int maxW )
	{
		try
		{
			int i;
			int w;
			
			// Test to see if this string will be drawn longer that the max allowed width.
			String longestFitName = folderName;
			w = (int)( paintFolderText.measureText( folderName ) );
			i = folderName.length() - 1;
			// Drops one character per pass and adds "...", e.g. a name 5 px too wide becomes a
			// prefix plus "...". If it never fits, i goes negative and substring throws; the catch
			// below then skips drawing the name.
			while ( w >= maxW )
			{
				// Shorten the string by one character and then recheck length.
				// Don't trim if the entire word is under max limit.
				longestFitName = folderName.substring( 0, i ) + "...";
				w = (int)( paintFolderText.measureText( longestFitName ) );
				i--;
			}
			// Draw it!
			canvas.drawText( longestFitName, x, y, paintFolderText );
		} 
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	
	public void removefromGallery( final String uniqueID )
	{
		_thumbnails.removefromGallery( uniqueID );
	}
	
	
	public void downloadComplete( final String sDownloadFullPath, final String uniqueID )
	{
		_thumbnails.downloadComplete( sDownloadFullPath, uniqueID, true );
	}
	
	
	public void insertDownloadPhoto( final String UID )
	{
		try
		{
			// Opens the "MelraRio" folder before inserting, so the new photo goes into that
			// folder's indices.
			mainActivity.goIntoFolder( _thumbnails.getFolderIndex( "MelraRio" ), true );
			_thumbnails.insertNewPhoto2( bFolder, iFolderIndex, UID );

			// Adapter changes must be announced on the UI thread, since this may be called from a
			// background thread.
			mainActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					notifyDataSetChanged();
					
				} // End run
			});
		}
		catch ( Exception e )
		{
			System.out.println("GVIA::insertDownloadPhoto: Exception " + e );
		}
	}
	
	
	/**
	 * On long pressing an image in the gallery
	 * */
	class OnImageLongClickListener implements View.OnLongClickListener
	{
		// Photo being clicked position
		int _position;

		// constructor
		public OnImageLongClickListener( int position )
		{
			this._position = position;
		}

		
		@Override
		public boolean onLongClick( View view )
		{
			Log.d( "ImageView", "OnLongClickImageView Pos " + _position );
			if ( ! bFolder )
			{
				// If this is a normal photo, ask the user if they want to share it!
				if ( mainActivity.downloadPhoto == null && mainActivity.genericPhoto == null 
					  && mainActivity.uploadPhoto == null )
				{
					// Selecting the pressed photo first means count is at least 1 afterwards
					// unless setSelected fails, so the single-photo branch is a fallback.
					if ( ! _thumbnails.isSelected( _position, iFolderIndex ) )
					{
						// Select the pressed photo if it is not selected yet.
						_thumbnails.setSelected( _position, iFolderIndex, true );
						mainActivity.viewTopBanner.setNumSelected
							( _thumbnails.getCountOfNumPhotosSelected() );
						notifyDataSetChanged();
					}
					int count = _thumbnails.getCountOfNumPhotosSelected();
					mainActivity.sendType = 1;
					if ( count == 0 )
					{
						// Send just this one photo
						String[] paths = {_thumbnails.getFullPath( _position, iFolderIndex )};
						String[] uid = {_thumbnails.getUID( _position, iFolderIndex )};
						mainActivity.OnLongPress( _position, paths, uid, 1, true, true, true );
					}
					else
						mainActivity.OnLongPress
							( _position, _thumbnails.getMultiPath( count ), 
							_thumbnails.getUIDs( count ), count, true, true, true );
				}
			}
			// Always consumes the long press, even in folder mode where nothing happens, so no
			// regular click follows.
			return true;
		}
	}
}
