/*
 * An ImageView sized exactly to AppG's rotating-arrow bitmap that displays it, leaving all drawing
 * to ImageView.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ArrowViewRotating extends ImageView {  
	private AppG appG;
	
    public ArrowViewRotating(Context context, AppG appG) {  
        super(context);
        this.appG = appG;
        
        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(
        		this.appG.bmRotatingArrow.getWidth(),
        		this.appG.bmRotatingArrow.getHeight());
        // The size is read from the bitmap, so the bitmap must be loaded before this view is
        // built.
        setLayoutParams(params);
        setImageBitmap(this.appG.bmRotatingArrow);
    }
    
	
    @Override
       public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    }

}
