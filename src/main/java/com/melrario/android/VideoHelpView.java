/*
 * Draws a help or first-run welcome screen around a video player: centred text lines at the top, a
 * "got it" button centred in the space below the player, and in normal mode a short reference
 * string in the bottom-left corner. The player height comes from the host activity or from
 * notifyHeightOfMediaPlayer, and fixes where the button goes. The button rectangle and its paints
 * are built on the first draw, and that draw then calls invalidate. Only later draws paint the
 * button. mode picks the header text and whether the corner string is shown.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

//-------------------------------------- class VideoHelpView --------------------------------------
public class VideoHelpView extends ImageView {

	public static final int MODE_WELCOME_FIRST_TIME = 0;
	public static final int MODE_NORMAL = 1;
	
	private MainActivity mainActivity;
	private Paint labelPaint; 
	private Typeface custFont; 
	private Typeface boldFont; 

	public  int fontSize; 
	public AppG _appG = null; 
	private Context _context = null; 

	public int iScreenWidth; 
	public int iScreenHeight; 
	
	private Paint labelRefID; 
	
	private Paint paintWelcomeTitle; 
	private Paint paintWelcomeTag; 
	private Paint paintWelcomeIcon; 
	
	private int marginTop; 
	
	/**
	 * Zero means the player height is not known yet; onDraw asks mainActivity again on every frame
	 * until it is nonzero.
	 */
	private int mediaPlayerViewH = 0; 
	
	/**
	 * Once true, areaButtonGotIt stays fixed, so a later change of player height does not move the
	 * button.
	 */
	private boolean computedButtonLocations = false; 
	/**
	 * Null until the first onDraw runs; code that hit-tests against it must allow for that.
	 */
	public Rect areaButtonGotIt = null; 
	private Paint paintButtonBackground; 
	private Paint paintButtonText; 
	
	private Utils _utils; 

	/**
	 * Flipped by toggleDeviceIDFormat; picks which _utils string onDraw writes in the corner.
	 */
	private boolean showPartialDeviceID = true; 

	public int mode = MODE_NORMAL; 	
	
	
	
	/**
	 * These inflation constructors leave the paints, mainActivity, _utils and _appG unset; only
	 * the six-argument constructor prepares them.
	 */
	VideoHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	VideoHelpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VideoHelpView(Context context, MainActivity callBack, int ifullWidth, int ifullHeight, int iMargin, AppG appG) {
		super(context);
		_context = context; 
		mainActivity = callBack;
		
		_appG = appG; 
		
		_utils = new Utils(callBack);  
		
		iScreenHeight = ifullHeight; 
		iScreenWidth = ifullWidth; 
		
		labelPaint = new Paint(); 
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setAntiAlias(true);
		// Text scales with the screen width given here; at 1080 px wide, fontSize is 56 and the
		// welcome title is 77.
		fontSize = iScreenWidth / 19; 
		labelPaint.setTextSize(fontSize);
		
		custFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/SansPro.otf");
		boldFont = Typeface.create(custFont, Typeface.BOLD); 
		labelPaint.setTypeface(custFont);

		labelRefID = new Paint(); 
		labelRefID.setStyle(Paint.Style.FILL);
		labelRefID.setColor(Color.LTGRAY);
		labelRefID.setTextSize(fontSize);
		labelRefID.setTypeface(custFont);
		
		paintWelcomeTitle = new Paint(); 
		paintWelcomeTitle.setColor(Color.WHITE);
		paintWelcomeTitle.setAntiAlias(true);
		paintWelcomeTitle.setTextSize(iScreenWidth/14); 
		paintWelcomeTitle.setTypeface(custFont);

		paintWelcomeTag = new Paint(); 
		paintWelcomeTag.setColor(Color.WHITE);
		paintWelcomeTag.setAntiAlias(true);
		paintWelcomeTag.setTextSize(iScreenWidth/19); 
		paintWelcomeTag.setTypeface(custFont);

		paintWelcomeIcon = new Paint(); 
		paintWelcomeIcon.setAlpha(100); 
		
		// 5% of the width is used as a top gap in welcome mode, e.g. 54 px at 1080 wide.
		marginTop = (int)(iScreenWidth * .05f); 
		
		Initialize();  
	}

	/**
	 * Sets the layout size of this view to the full screen size
	 */
	public void Initialize() {
		BitmapFactory.Options myOptionsBack565 = new BitmapFactory.Options();
		myOptionsBack565.inDither = true;
		myOptionsBack565.inScaled = true;
		myOptionsBack565.inPreferredConfig = Bitmap.Config.RGB_565;// important
		myOptionsBack565.inPurgeable = true;

		// The params start at the display width in both directions; the next lines then replace
		// both with the size passed to the constructor.
		int mTile = _context.getResources().getDisplayMetrics().widthPixels;
	 	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	 			mTile,
			 mTile);

		setLayoutParams(params);
		getLayoutParams().width = iScreenWidth;
		getLayoutParams().height = iScreenHeight;
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);

			if (0 == mediaPlayerViewH) {
				// getHeight must be nonzero by now for the centring below to be meaningful.
				mediaPlayerViewH = mainActivity.getHeightOfVideoPlayer();
			}
			
			int myViewH = this.getHeight();
			
			// Centres the player vertically in this view; e.g. view 1920 and player 608 give y =
			// 960 - 304 = 656.
			int mediaPlayerY = (myViewH >> 1) - (mediaPlayerViewH >> 1);
			// The normal-mode header starts about one ninth down; 1920 / 9.1 = 210.98, cast to
			// 210.
			int topOfAbove = (int)(iScreenHeight/9.1);
			int lineY = topOfAbove; 
				
			int w; 
			if (mode == MODE_WELCOME_FIRST_TIME) {
				String str = mainActivity.getString(R.string.WELCOME_TO_MELRARIO);
				w = (int)paintWelcomeTitle.measureText(str);
				int titleH = (int)paintWelcomeTitle.getTextSize(); 
				// drawText takes a baseline, so the first line is placed one text size below the
				// margin.
				lineY = marginTop + titleH; 
				canvas.drawText(str, (iScreenWidth - w) / 2, lineY, paintWelcomeTitle);
				lineY += titleH; 
				str = mainActivity.getString(R.string.WELCOME_START_SHARING);
				w = (int)paintWelcomeTag.measureText(str);
				canvas.drawText(str, (iScreenWidth - w) / 2, lineY, paintWelcomeTag);
				lineY += (int)paintWelcomeTag.getTextSize(); 
			}
			else {
				// If the version lookup fails, the line still draws as "MelraRio v" with nothing
				// after it.
				String versionName = ""; 
				try {
					versionName = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
				} catch (Exception e1) {
				}
				final String Line1 = "MelraRio v" + versionName; 
				w = (int)labelPaint.measureText(Line1);
				canvas.drawText(Line1, (iScreenWidth - w) / 2, lineY, labelPaint);
				
				// Compound assignment narrows the double result back to int: 210 + 56 * 1.05 =
				// 268.8 becomes 268.
				lineY += fontSize * 1.05; 
				
				final String Line2 = _context.getString(R.string.COMPANY_NAME_COPYRIGHT); 
				w = (int)labelPaint.measureText(Line2);
				canvas.drawText(Line2, (iScreenWidth - w) / 2, lineY, labelPaint);
				
				lineY += (int)(fontSize * 1.5f); 
				final String Line4 = _context.getString(R.string.HELP_TEXT_1); 
				w = (int)labelPaint.measureText(Line4);
				canvas.drawText(Line4, (iScreenWidth - w) / 2, lineY, labelPaint);
			}
			
			//Area below the video player:
			int topOfBelow = mediaPlayerY + mediaPlayerViewH;
				
			if (!computedButtonLocations) {
				//Lay out the "got it" button centered in the area below the video player: 
						int centerOfBelow = topOfBelow + ((myViewH  - topOfBelow) >> 1);		
						
						// The width comes from _appG rather than this view's iScreenWidth; at 1080
						// that gives 486 by 97, centred at x = 297.
						int buttonW = (int)(_appG.iScreenWidth * 0.45f); 
						int buttonH = (int)(buttonW * 0.20f); 
						int buttonPadding = (int)(buttonH * 0.20f); 
						
						final int buttonY = centerOfBelow - (buttonH >> 1);

						int buttonLeft = (iScreenWidth >> 1) - (buttonW >> 1); 
						areaButtonGotIt = new Rect(buttonLeft, buttonY, buttonLeft + buttonW, buttonY + buttonH);		
						
				paintButtonBackground = new Paint();
				paintButtonBackground.setColor(0xffDDDDDD);
				paintButtonText = new Paint();
				paintButtonText.setColor(0xff444444);
				paintButtonText.setAntiAlias(true);
				paintButtonText.setTextAlign(Paint.Align.CENTER);
				paintButtonText.setTextSize((int)(buttonH * 0.60f));
				paintButtonText.setTypeface(boldFont);	
				
				computedButtonLocations = true;	
				
				// The button is not drawn on the frame that lays it out; this requests a second
				// frame to draw it.
				invalidate(); //Draw again now that the button is laid out
			}
			else {
				_utils.drawButton(canvas, mainActivity.getString(R.string.BUTTON_GOT_IT), paintButtonBackground, paintButtonText, 

						_appG.boldFont, areaButtonGotIt);
				
			}				
			if (MODE_NORMAL == mode) {
				if (showPartialDeviceID) {
					// String concatenation writes "null" if _utils returns null; the baseline sits
					// 10 px above the bottom edge.
					canvas.drawText("" + _utils.getLast4CharsFromMacAddr(), 10, myViewH - 10, labelRefID);
				}
				else {
					canvas.drawText("" + _utils.getMacAddr(), 10, myViewH - 10, labelRefID);
				}
			}
		} //try
		catch (Exception e) {
			// Any failure in drawing is printed and the rest of that frame is skipped.
			System.out.println("!!!!!!!!!!!!!!!!!!!!VideoHelpView::onDraw: Exception " + e); 
		}
	} //onDraw(...)


	/**
	 * Resizing images in Android
	 * @param bitmap
	 * @param newWidth
	 * @param newHeight
	 * @return Bitmap of new size
	 */
	public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
	
	public void notifyHeightOfMediaPlayer(int mediaPlayerViewH_) {    
		// Takes effect only until the button has been laid out; after that, only the text and
		// player centring use the new height.
		mediaPlayerViewH = mediaPlayerViewH_;     	
	}


	public void toggleDeviceIDFormat() {
		showPartialDeviceID = !showPartialDeviceID; 
	} 

} //class VideoHelpView
