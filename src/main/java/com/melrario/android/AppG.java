/*
 * Builds and holds the shared drawing resources for gallery thumbnails: fonts, bitmap decode
 * options, fill paints, and small bitmaps scaled to the thumbnail widths that MainActivity keeps.
 * The constructor fills these in a fixed order, because the sub-folder bitmaps are drawn with
 * paints made earlier in it. drawPhotoFrame and createIncomingFrame render a rounded frame around
 * a gray photo area. resizeBitmap and shrinkBitmap scale images. freeMemory hands every held
 * bitmap to MainActivity's utils for recycling.
 */
package com.melrario.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class AppG {
	private MainActivity mainActivity;
	public Bitmap frameerror;	
	/**
	 * Starts null and is set nowhere in this class; freeMemory recycles whatever bitmap it holds
	 * by then.
	 */
	public Bitmap thumbnailForDownload=null;
	public Typeface tfReg, tfBold, tfItalic;	
	public Paint paintPhotoFrameUnselected, paintPhotoFrameSelected;
	public Paint paintGrayBackground, paintAntialias;

	public Bitmap bmFolderCheckUnselected;
	public Bitmap bmFolderCheckSelected;	
	/**
	 * The two option sets differ only in pixel config: ARGB_8888 keeps alpha at four bytes per
	 * pixel, RGB_565 has no alpha and uses two.
	 */
	public BitmapFactory.Options myOptionsBack, myOptionsBack565;	
	public Bitmap bmCheck;		
	public Bitmap bmVideoIcon;
	public final static float FOLDER_HEIGHT_RATIO = 0.3f;
	public final static int GRID_PADDING_BETWEEN_THUMBS = 1;	
	public Bitmap bmIncomingFramePhoto;
	public final static float PHOTO_PADDING_PERCENT = 0f; 
	/**
	 * Border width on each side as a fraction of the frame width; a 200 px frame gets
	 * (int)(200*0.02) = 4 px.
	 */
	public final static float PHOTO_FRAME_THICKNESSS_PERCENT = 0.02f;
	public final static float PHOTO_FRAME_THICKNESSS_NONE_PERCENT = 0f;
	public final static float GRID_PAD_LEFT_RIGHT_PERCENT = 0f;	
	
	public AppG(MainActivity mainActivity_) {
		mainActivity = mainActivity_;	
		
		tfBold = FontCache.get("fonts/OpenSans-Semibold.ttf", mainActivity);
		tfReg = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);
		tfItalic = FontCache.get("fonts/OpenSans-Italic.ttf", mainActivity);				
		
		 myOptionsBack = new BitmapFactory.Options();
		 myOptionsBack.inDither = true;
		 myOptionsBack.inScaled = true;			 
		 myOptionsBack.inPreferredConfig = Bitmap.Config.ARGB_8888;
		 myOptionsBack.inPurgeable = true;
		 
		 myOptionsBack565 = new BitmapFactory.Options();
		 myOptionsBack565.inDither = true; 
		 myOptionsBack565.inScaled = true;			 
		 myOptionsBack565.inPreferredConfig = Bitmap.Config.RGB_565;
		 myOptionsBack565.inPurgeable = true;		 

		paintPhotoFrameUnselected = new Paint();
		paintPhotoFrameUnselected.setStyle(Paint.Style.FILL);
		paintPhotoFrameUnselected.setColor(mainActivity.getResources().getColor(R.color.photo_frame_unselected));
		paintPhotoFrameUnselected.setAntiAlias(true);
		
		paintPhotoFrameSelected = new Paint();
		paintPhotoFrameSelected.setStyle(Paint.Style.FILL);
		paintPhotoFrameSelected.setColor(mainActivity.getResources().getColor(R.color.photo_frame_selected));
		paintPhotoFrameSelected.setAntiAlias(true);		
		
		paintGrayBackground = new Paint();		
		paintGrayBackground.setColor(mainActivity.getResources().getColor(R.color.background_primary_dark3));
		paintGrayBackground.setStyle(Paint.Style.FILL);
		
		paintAntialias = new Paint();
		paintAntialias.setAntiAlias(true);
		
		// Must run after the paints are created, since setThumbSizeSubFolder calls
		// createIncomingFrame, which draws with paintPhotoFrameUnselected and paintGrayBackground.
		setThumbSizeFolder();
		setThumbSizeSubFolder();
		
		bmFolderCheckUnselected = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.select_off, myOptionsBack);
		bmFolderCheckSelected = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.select_on_3, myOptionsBack);			
		// The folder check marks are squares 12% of the folder thumb width, e.g. a 300 px thumb
		// gives 36 x 36 px.
		float sf = .12f;			
		bmFolderCheckUnselected = resizeBitmap(bmFolderCheckUnselected, (int)(mainActivity.thumbWidthFolderLevel * sf), (int)(mainActivity.thumbWidthFolderLevel * sf));
		bmFolderCheckSelected = resizeBitmap(bmFolderCheckSelected, (int)(mainActivity.thumbWidthFolderLevel * sf),(int)( mainActivity.thumbWidthFolderLevel * sf));
		
					
		
	}
	
	public void setThumbSizeFolder() {			
	}	
	
	public void setThumbSizeSubFolder() {
		frameerror = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.framegalleryerror, myOptionsBack565);		
		// Scaled to a square of the sub-level thumb width, whatever the resource's own aspect.
		frameerror = resizeBitmap(frameerror, mainActivity.thumbWidthSubLevel, mainActivity.thumbWidthSubLevel);
		bmIncomingFramePhoto = createIncomingFrame(mainActivity.thumbWidthSubLevel, mainActivity.thumbWidthSubLevel);
		
		bmCheck = BitmapFactory.decodeResource(mainActivity.getResources(), R.raw.select, myOptionsBack);
		
		// Height over width of the decoded check image, used so the resize below keeps its aspect;
		// e.g. a 200 px thumb gives a width of 80 and a height of 80*ratio.
		double ratio = bmCheck.getHeight() / (double) bmCheck.getWidth();
		float sf = .4f;			
		bmCheck = resizeBitmap(bmCheck, (int)(mainActivity.thumbWidthSubLevel * sf) , (int)(mainActivity.thumbWidthSubLevel * sf * ratio));
		
		bmVideoIcon = BitmapFactory.decodeResource(mainActivity.getResources(), R.raw.video_icon, myOptionsBack);
		// The video icon is a square one eighth of the thumb width, 25 px for a 200 px thumb.
		bmVideoIcon = resizeBitmap(bmVideoIcon, (mainActivity.thumbWidthSubLevel)/8, (mainActivity.thumbWidthSubLevel)/8);		
	}	
	
	public Bitmap createIncomingFrame(int reqW, int reqH) {					
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		Bitmap bmp = Bitmap.createBitmap(reqW, reqH, conf);
		Canvas canvas = new Canvas(bmp);
		int centerX = reqW>>1;
		int centerY = reqH>>1;
		// Photo area is the frame minus the border on both sides; with reqW 200 this is 200 - 4*2
		// - 0 = 192, leaving a 4 px frame edge around it.
		int picW = reqW - (int)(reqW * PHOTO_FRAME_THICKNESSS_PERCENT) * 2 - (int)(reqW * PHOTO_PADDING_PERCENT)*2;
		int picH = reqH - (int)(reqH * PHOTO_FRAME_THICKNESSS_PERCENT) * 2 - (int)(reqW * PHOTO_PADDING_PERCENT)*2;
		// The unselected rounded frame fills the whole bitmap (padding is 0), and the gray
		// rectangle drawn next covers all but its border.
		this.drawPhotoFrame(canvas, reqW>>1, reqH>>1, reqW - (int)(reqW * PHOTO_PADDING_PERCENT)*2, reqH - (int)(reqW * PHOTO_PADDING_PERCENT)*2, false, true);
		canvas.drawRect(centerX - (picW>>1), centerY - (picH>>1), (picW>>1) + centerX, (picH>>1) + centerY, paintGrayBackground);		
		return bmp;
	}
	
	public void drawPhotoFrame(Canvas canvas, int centerX, int centerY, int frameW, int frameH, boolean selected, boolean roundCorners) {		
		try {
			RectF r = new RectF(centerX - (frameW>>1), centerY - (frameH>>1), (frameW>>1) + centerX, (frameH>>1) + centerY);
			
			// Corner radius is 5% of the frame width for both axes, e.g. 10 px on a 200 px frame.
			float rx = (float)frameW * .05f;
			float ry = rx;	
			
			if (selected) {
				if (roundCorners)
					canvas.drawRoundRect (r, rx, ry, paintPhotoFrameSelected);
				else
					canvas.drawRect(r, paintPhotoFrameSelected);
			} else {
				if (roundCorners)
					canvas.drawRoundRect (r, rx, ry, paintPhotoFrameUnselected);
				else
					canvas.drawRect(r, paintPhotoFrameUnselected);
			}			
		} catch (Exception e) {
		}
	}		
	
	  Bitmap shrinkBitmap(String file, int width, int height){
		 Bitmap bitmap = null;
		    try {
			    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			    // With inJustDecodeBounds the first decode only fills outWidth and outHeight, so
			    // the source size is known without loading pixels.
			    bmpFactoryOptions.inJustDecodeBounds = true;
	
			    bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
	
			    // Ratios are rounded up, so a 1000 px side into 300 gives 4; the larger of the two
			    // ratios becomes the sample size.
			    int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)height);
			    int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)width);
			
			    if (heightRatio > 1 || widthRatio > 1)
			    {
			     if (heightRatio > widthRatio)
			     {
			      bmpFactoryOptions.inSampleSize = heightRatio;
			     } else {
			      bmpFactoryOptions.inSampleSize = widthRatio; 
			     }
			    }
			
			    if (bmpFactoryOptions.inSampleSize > 1)
			     bmpFactoryOptions.inSampleSize = Integer.highestOneBit(bmpFactoryOptions.inSampleSize - 1) << 1;
			    bmpFactoryOptions.inJustDecodeBounds = false;
			    bitmap = BitmapFactory.decodeFile(file, bmpFactoryOptions);
		    } catch (Exception e) {
		    }	    
		    // Null if an exception is thrown before the full decode completes.
		    return bitmap;
		    }
	  
	  public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {				 
			// Filtering is on, so scaling smooths pixels rather than picking the nearest one.
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth,	newHeight, true);
			return resizedBitmap;
	  }	
	  
		public void freeMemory() {
			try {					
				// An exception on any bitmap stops the remaining ones from being handed over and
				// is only printed.
				mainActivity.utils.recycleBitmap(frameerror);						
				mainActivity.utils.recycleBitmap(bmIncomingFramePhoto);	
				mainActivity.utils.recycleBitmap(thumbnailForDownload);						
				mainActivity.utils.recycleBitmap(bmCheck);						
				mainActivity.utils.recycleBitmap(bmFolderCheckUnselected);						
				mainActivity.utils.recycleBitmap(bmFolderCheckSelected);						
				mainActivity.utils.recycleBitmap(bmVideoIcon);						
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	  
}
