/*
 * Draws a full-screen prompt asking for location access and opens the system location settings
 * when its button is tapped. The constructor fixes every area once from the screen size held by
 * appG: a centered title near the top, an icon, a label with a wrapped paragraph beside it below
 * mid-screen, and a button near the bottom. onDraw paints these areas in turn and lays the
 * paragraph out again on each draw from the text last given to setMessage.
 */
package com.melrario.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ViewPermissions extends ImageView {

	private Context context;

    private StaticLayout mTextLayout;
	private Paint paintTextTitle;
	private Paint paintTextNormal;
	private TextPaint mTextPaint;
    private Rect areaTitle;  
    private Rect areaIcon;
    private Rect areaIconBM;
    private Rect areaButtonContinue;
    private Typeface custFont;
    private Typeface boldFont;
    private String message = "";
    private int   textX;
    private int	  textY;
    private int	  textH;
	private Paint paintButtonBackground;
	private Paint paintButtonText;
	private int textMarginX;
	private Rect areaLocationHeading;
	
    private MainActivity mainActivity;
    private AppG appG;
	
	public ViewPermissions(Context context, MainActivity activity, AppG appG) {
		super(context);
		
		this.context = context;
		this.mainActivity = activity;
		this.appG = appG;
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(appG.iScreenWidth, appG.iScreenHeight);
		params.setMargins(0, 0, 0, 0);               		
		setLayoutParams(params);
		// The button text below uses this same color value, so it matches the background.
		setBackgroundColor(-12942415);

        custFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/SansPro.otf");
        boldFont = Typeface.create(custFont, Typeface.BOLD);
		
        // "Melrario needs":
		paintTextTitle = new Paint();
		paintTextTitle.setColor(Color.WHITE);
		paintTextTitle.setAntiAlias(true);
		paintTextTitle.setTextSize(appG.iScreenWidth / 18);
		paintTextTitle.setTypeface(custFont);

		// paragraph:
		paintTextNormal = new Paint();
		paintTextNormal.setColor(Color.WHITE);
		paintTextNormal.setAntiAlias(true);
		paintTextNormal.setTextSize(appG.iScreenWidth / 20);
		paintTextNormal.setTypeface(custFont);        
		textH = (int) paintTextNormal.getTextSize();
		textX = (int) (appG.iScreenWidth * 0.33f);
		// Paragraph top sits one text height above mid-screen; for a 1080x1920 screen the text
		// size is 54 and textY is 960 - 54 = 906.
		textY = (appG.iScreenHeight >> 1) - textH;

        // paragraph 1
		mTextPaint = new TextPaint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(appG.iScreenWidth / 20);
		mTextPaint.setTypeface(custFont);                	

        // button, continue:       
        paintButtonBackground = new Paint();
        paintButtonBackground.setColor(Color.WHITE);        
        
        int marginX = (int) (appG.iScreenWidth * .05f);
        int marginY = marginX;
        // For width 1080, marginX is 54 and textMarginX is 27.
        textMarginX = marginX >> 1;
        
		String txt = context.getString(R.string.MELRARIO_NEEDS);  			    		  			
		int textWidth = (int) paintTextTitle.measureText(txt);
		int txtH_ = (int) paintTextTitle.getTextSize();
		
		int cY = marginY;
		// cY2 is the title baseline: 54 + 60 = 114 for width 1080, since the title size is 1080/18
		// = 60.
		int cY2 = cY + txtH_;					
		areaTitle = new Rect((appG.iScreenWidth >> 1) - (textWidth >> 1),
				cY2 - txtH_,
				(appG.iScreenWidth >> 1) + (textWidth >> 1),
				cY2);
		
		// icon is centered between the title and the paragraph
		int startY = (areaTitle.bottom + ((textY - areaTitle.bottom) >> 1));
        int w = appG.bmIcon.getWidth();
        int h = appG.bmIcon.getHeight();
        // The icon is scaled into a square 45% of the screen width (486 for width 1080), whatever
        // the bitmap's own proportions, and centered on startY.
        int iconScale = (int) (appG.iScreenWidth * .45f);
        int iconScaleH = iconScale;
        int startX = (appG.iScreenWidth >> 1) - (iconScale >> 1);
        int startY_ = startY - (iconScaleH >> 1);        		
		areaIcon = new Rect(startX, startY_, startX + iconScale, startY_ + iconScaleH);				
		// Source rectangle covering the whole bitmap, so drawBitmap scales all of it into
		// areaIcon.
		areaIconBM = new Rect(0, 0, w, h);
		
	    // Continue
        int sizeX = (int) (appG.iScreenWidth * .7f);		
        // For width 1080 the button is 756 by 151, left edge 540 - 378 = 162.
        int sizeY = (int) (sizeX * .20f);		
        w = appG.iScreenWidth;
        h = appG.iScreenHeight;		
        int buttonLeft = (w >> 1) - (sizeX >> 1);
        // The bottom margin also clears the status bar height.
        int buttonTop = h - marginY - sizeY - mainActivity.utils.getStatusBarHeight();
        areaButtonContinue = new Rect(buttonLeft, buttonTop, buttonLeft + sizeX, buttonTop + sizeY);
        paintButtonText = new Paint();
        paintButtonText.setColor(-12942415);
        paintButtonText.setAntiAlias(true);
        paintButtonText.setTextAlign(Paint.Align.CENTER);
        paintButtonText.setTextSize((int) (sizeY * 0.6f));                    
        paintButtonText.setTypeface(boldFont);
		        
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int x = (int) event.getX();
					int y = (int) event.getY();
					
					// Only the release is checked, so the button fires on lift rather than on
					// press.
					if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (areaButtonContinue.contains(x, y)) {
    						mainActivity.runOnUiThread(new Runnable() {
    							
    							@Override
    							public void run() {
    								mainActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    							}
    						});

                        } 
					}					
				} catch (Exception e) {

				}
				// Every event is reported as consumed, even when an exception was caught, so the
				// view keeps receiving the touch sequence that ends in ACTION_UP.
				return true;
			}
		});
	}

    @Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		String txt = context.getString(R.string.MELRARIO_NEEDS);        
		// The title is drawn with its baseline at areaTitle.bottom, matching how areaTitle was
		// sized from the text height.
		canvas.drawText(txt, areaTitle.left, areaTitle.bottom, paintTextTitle);
		
        // icon:
        canvas.drawBitmap(appG.bmIcon, areaIconBM, areaIcon, null);

        // draw paragraph texts
        txt = mainActivity.getString(R.string.LOCATION);
        // The label is drawn one text height below textY, so its baseline lines up with the
        // paragraph's top area.
        canvas.drawText(txt, textMarginX, textY + textH, this.paintTextTitle);

        Rect bounds = new Rect();                       
        paintTextTitle.getTextBounds(txt, 0, txt.length(), bounds);                
        // textX is recomputed from the label's measured width: label start, label width, then a
        // gap of twice textMarginX, overriding the constructor value.
        textX = textMarginX + bounds.width() + (textMarginX << 1);
        
        // paragraph, multi-line
        mTextLayout = new StaticLayout(message, mTextPaint, appG.iScreenWidth - textX - (textMarginX), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Translating lets StaticLayout draw at its own origin; restore undoes the shift before
        // the button is drawn.
        canvas.save();
        canvas.translate(textX, textY);
        mTextLayout.draw(canvas);
        canvas.restore();
                                
        // button, continue:
        mainActivity.utils.drawButton(canvas, mainActivity.getString(R.string.CONTINUE), this.paintButtonBackground, this.paintButtonText, this.custFont, areaButtonContinue);	         
        
    }

    
    /**
     * The new text is used by the next onDraw, when the layout is rebuilt.
     */
    public void setMessage(String txt) {
    	message = txt;
    }
    
}
