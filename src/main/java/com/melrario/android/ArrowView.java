/*
 * An ImageView showing AppG's swipe-arrow bitmap in a row as wide as the screen and as tall as the
 * bitmap, with its middle at y. For a 100 px arrow and y=500, the top margin is 450.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ArrowView extends ImageView {  
	private AppG appG;
	
    public ArrowView(Context context, Bitmap aframe, int x, int y, AppG appG) {  
        super(context);
        this.appG = appG;
        
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(
        		this.appG.iScreenWidth,
        		this.appG.swipeArrow.getHeight());
        params.setMargins(0, y-this.appG.swipeArrow.getHeight()/2, 0, 0);	// center the arrow vertically on y
        setLayoutParams(params);
        
        // Alpha is on the 0–255 scale, so the arrow is drawn partly transparent.
        setAlpha(200);
        
        setImageBitmap(this.appG.swipeArrow);
    }
    
	
    @Override
       public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    }

}
