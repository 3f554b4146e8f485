/*
 * Drawing and bitmap helpers: a three-layer rounded progress bar placed near the bottom of a
 * picture box, bitmap scaling, insetting a thumbnail inside a transparent square border, and a
 * random 8-letter uppercase string.
 */
package com.melrario.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Random;

public class AppUtils {
	
	/**
	 * Sizes come from the picture box. For picW=1000 and picH=800 at (0,0), the bar is 700x40 and
	 * padding is 32+5=37, so centerY=722 and the outer rect spans x 150–850 and y 702–742. Each
	 * later layer shrinks by 4 px around the same centre.
	 */
	public static void drawProgressBar(Canvas canvas, int ulx, int uly, int picW, int picH, int progressPercent, AppG appG) {
		int barX, barY;
		
		int centerX = ulx + (picW>>1);
		int barW = (int)(picW*0.7f);
		int barH = (int)(picW*0.04f);
		float xr = barH * 0.3f;
		float yr = xr;
		int padding = (int)(picH*0.04f) * 1 + (int)(picW*0.005f)*1;
		int centerY = uly + picH-1 - barH - padding;
		
		barX = centerX - (barW>>1);
		barY = centerY - (barH>>1);
		
		try {
			RectF rectFullBar = new RectF(barX, barY, barX + barW, barY + barH);
			
			barW -= 4;
			barH -= 4;
			barX = centerX - (barW>>1);
			barY = centerY - (barH>>1);
			RectF rectFullInnerBar = new RectF(barX, barY, barX + barW, barY + barH);
			
			barW -= 4;
			barH -= 4;
			barX = centerX - (barW>>1);
			barY = centerY - (barH>>1);
			int fakeProgress = progressPercent;
			// Progress below 10 is drawn as 10 so the fill stays visible; in the example above, 5%
			// gives a fill of 692*10/100=69 px.
			if (progressPercent<10)		fakeProgress = 10;
			RectF rectProgressBar = new RectF(barX, barY, barX + (barW*fakeProgress/100), barY + barH);
			
			// Order matters: the white frame goes first, then the black interior over it, then the
			// gray fill on top.
			canvas.drawRoundRect(rectFullBar, xr, yr, appG.whiteFrameBackground);
			canvas.drawRoundRect(rectFullInnerBar, xr, yr, appG.paintBlackBackground);
			canvas.drawRoundRect(rectProgressBar, xr, yr, appG.paintGrayBackground);
		}
		catch (Exception e) {
			
		}
	}
	
	public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // The last argument turns on filtering for smoother scaling.
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}

	public static Bitmap makeTransparentBorderAroundThumb(Bitmap squareThumbAtFullViewWidth, int reqWidth, float frameThicknessPercent) {
		// calc area picture
		int paddingEachSide = (int)(reqWidth*0.005f);
		// For reqWidth=500 and 0.1: padding is 2 and the frame is (int)(496*0.1)=49, so the photo
		// lands at 51..449, a 398 px square.
		int frameW = (int)((reqWidth-paddingEachSide*2)*frameThicknessPercent);
		int left = paddingEachSide+frameW, top = paddingEachSide+frameW;
		int newW = reqWidth-frameW*2-paddingEachSide*2;
		Rect areaPic = new Rect(left, top, left+newW, top+newW);	// rect where to place inner photo
		
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // A new ARGB_8888 bitmap starts fully transparent. The whole source is scaled into the
        // square area, so a non-square source is stretched.
        Bitmap bmWithTransparentBorder = Bitmap.createBitmap(reqWidth, reqWidth, conf);	// create a new bitmap with transparent borders
        Canvas canvas = new Canvas(bmWithTransparentBorder);
        
        // draw the photo into the inner area, leaving the border transparent
        canvas.drawBitmap(squareThumbAtFullViewWidth, new Rect(0, 0, squareThumbAtFullViewWidth.getWidth(), squareThumbAtFullViewWidth.getHeight()), areaPic, null);
        
        return bmWithTransparentBorder;
	}
	
	
	// returns a random string among A-Z
 	public static String makeRandomString() {
 		// Eight characters, each 65 plus 0..25, that is 'A' to 'Z'; a new Random is created on
 		// each call.
 		int l = 8;
 	    String res = "";
 	    Random r = new Random();
 	    char ch;
 	    for (int i=0; i<l; i++) {
 	        ch = (char)(r.nextInt(26)+65);
 	        res = res + ch;
 	    }
 	    return res;
 	}
}
