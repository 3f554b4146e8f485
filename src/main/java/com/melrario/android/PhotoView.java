/*
 * A photo placeholder view that places itself in a RelativeLayout by its center point. It draws
 * either an upload thumbnail or a translucent black panel inside a frame painted by appG.
 * Placement uses top and left margins computed from the center. moveTo repositions the view raised
 * by a quarter of its height, keeping pointCenter in step. When multifiles is above one, the count
 * is drawn near the upper left.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PhotoView extends ImageView {

	public Context _context;
	
	public AppG appG;
	
	public String[] uid;
	public String[] fullPath;
	
	/**
	 * A quarter of the view height, applied only by moveTo to lift the view above the point it is
	 * given.
	 */
	public int offsetY;
	
	public boolean right;
	
	public int multifiles;
	public Transport transport;
	
	/**
	 * Holds the view's center in parent coordinates: the constructor stores the given center, and
	 * moveTo stores the raised one.
	 */
	public Point pointCenter;
	private Paint paintPhotoFrame;
	private Rect areaPhoto;
	private int frameW;
	
	public Bitmap thumbnailForUpload = null;

	private Utils utils;
	
	public int ViewWidth;
	public int ViewHeight;
	
	public PhotoView(Context context, int widthInludingFrame,
			int heightIncludingFrame, int centerX, 
			int centerY, AppG anAppG) {
		super(context);

		_context = context;
		
		this.appG = anAppG;
		
		pointCenter = new Point(centerX, centerY);

		utils = new Utils(_context);
		
		paintPhotoFrame = new Paint();
		paintPhotoFrame.setStyle(Paint.Style.FILL);
		paintPhotoFrame.setColor(Color.BLACK);
		paintPhotoFrame.setAntiAlias(true);
		paintPhotoFrame.setAlpha(180);
		
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				widthInludingFrame,    // width including frame
				heightIncludingFrame);   // height including frame
		
		// The margins place the top-left corner so the given point is the view's center; a 200x300
		// view centered at (500,400) gets margins (400,250).
		params.setMargins(centerX - (widthInludingFrame / 2), centerY - (heightIncludingFrame / 2), 0, 0);
		
		setLayoutParams(params);		
		getLayoutParams().width = widthInludingFrame;
		getLayoutParams().height = heightIncludingFrame;
		
		ViewWidth = widthInludingFrame;
		ViewHeight = heightIncludingFrame;
		
		offsetY = (int) ((float) heightIncludingFrame * .25f);
		
		// The frame is 4% of the width; for a 100x150 view frameW is 4 and the photo area is the
		// rect (2,2)-(96,146).
		frameW = (int) ((float) ViewWidth * .04f);
		areaPhoto = new Rect((frameW >> 1) + 0, (frameW >> 1) + 0, ViewWidth - frameW, ViewHeight - frameW);
	}
	
	public void moveTo(int centerX, int centerY) {

		try {
			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewWidth,    // width including frame
					ViewHeight);   // height including frame

			// With height 200, offsetY is 50, so moveTo(300,400) gives a top margin of 400-100-50
			// = 250 and pointCenter (300,350).
			params.setMargins(centerX - (ViewWidth / 2), centerY - (ViewHeight / 2) - offsetY, 0, 0);
			
			setLayoutParams(params);		
			
			getLayoutParams().width = ViewWidth;
			getLayoutParams().height = ViewHeight;
			
			pointCenter.x = centerX;
			pointCenter.y = centerY - offsetY;
		}
		catch(Exception e) {}
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		if (thumbnailForUpload != null) {
			// The thumbnail is scaled into areaPhoto and the frame is drawn over it; without a
			// thumbnail, the same area is filled with black at alpha 180.
			canvas.drawBitmap(thumbnailForUpload, new Rect(0,0,thumbnailForUpload.getWidth(),thumbnailForUpload.getHeight()), areaPhoto, null);
			appG.drawPhotoFrameWithHole(canvas, ViewWidth >> 1, ViewHeight >> 1, ViewWidth, ViewHeight, false, frameW, true);
		}
		else {
			canvas.drawRect(areaPhoto,  paintPhotoFrame);
			appG.drawPhotoFrameWithHole(canvas, ViewWidth >> 1, ViewHeight >> 1, ViewWidth, ViewHeight, false, frameW, true);
		}
		
	    if (multifiles > 1) {
			int fontsize;
			fontsize = ViewWidth / 4;
			
			int infoTextY = (int) (ViewHeight / 3.5);
			
			// Sets the size on appG's shared paint. For a 100x150 view the count is drawn at font
			// size 25, x 10 and baseline 42.
			appG.paintOutgoingFrameText.setTextSize(fontsize);

			int startW2 = (int) (ViewWidth * .1);
			canvas.drawText("" + multifiles, startW2, infoTextY, appG.paintOutgoingFrameText);
	    }
			
	}

	public void freeMemory() {
		try {
			// Exceptions from recycling are swallowed, and the field still holds its reference to
			// the bitmap.
			utils.recycleBitmap(thumbnailForUpload);
		}
		catch(Exception e) {}
	}
	
}
