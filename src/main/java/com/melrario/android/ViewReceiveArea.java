/*
 * Draws and animates a full-width strip placed menuTabsH above the bottom of the screen. The strip
 * shows a receive circle, and in the matching state it adds a translucent box, a photo frame, a
 * label and a separately added spinning arrow view. initialize() sets the geometry and paints once
 * from the screen size held by MainActivity. changeHeight() later rebuilds the height-dependent
 * rects and layout margins, and onDraw() reads those rects together with state, heightState and
 * fullyMinimized. setState() switches modes: it resizes first, then adds or removes the arrow view
 * in the activity's main layout on the UI thread. minimize() slides the strip down until only a
 * row as tall as the min/max control is on screen, after which onDraw() paints only a small dashed
 * square.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

/**
 * An ImageView that does its own drawing in onDraw(); all coordinates in the Rect fields are local
 * to this view, whose left margin is always 0 in its parent.
 */
public class ViewReceiveArea extends ImageView  {
	/**
	 * Values for state; setState() ties STATE_MATCHING to the big height and the spinner, and any
	 * other value to the small height.
	 */
	public static final int STATE_READY = 0;
	public static final int STATE_MATCHING = 1;
	
	// height 1 = 3x normal, 0 is normal
	public static final int HEIGHT_STATE_BIG = 1;
	public static final int HEIGHT_STATE_SMALL = 0;

	/**
	 * Read by onDraw() to decide whether the matching overlay is drawn; set it through setState()
	 * so that height and spinner follow.
	 */
	public int state = STATE_READY;

	/**
	 * Selects which receive-circle bitmap onDraw() uses; only changeHeight() writes it.
	 */
	public int heightState = HEIGHT_STATE_SMALL;
	
	

	private int viewWidth;
	private int viewHeight;
	/**
	 * Top margins for the two positions; minimize() animates by their difference. viewTopMaximized
	 * is recomputed by changeHeight(), viewTopMinimized only by initialize().
	 */
	public int viewTopMaximized;
	public int viewTopMinimized;

	public boolean minimized = false;
	
	/**
	 * Set only after the minimize slide finishes and cleared by changeHeight(); while true,
	 * onDraw() paints just the background and the small dashed square.
	 */
	private boolean fullyMinimized = false; 


	private boolean animating = false;
	
	private int downX = 0;
	private int downY = 0;
	public boolean scrolling = false;
	
	private boolean dismissedPopup = false;
	
	/**
	 * Layout params shared by initialize(), minimize() and changeHeight(); changeHeight() replaces
	 * the object, so a later minimize() edits the newest one.
	 */
	private RelativeLayout.LayoutParams params;

	private MainActivity mainActivity;

	public Rect areaReceiveCircle;
	/**
	 * Area of the matching overlay and photo frame; equal to areaReceiveCircle after initialize(),
	 * but sized with 0.3 instead of 0.45 of the height per half side after changeHeight().
	 */
	public Rect areaReceiveCircleMatching;

	private Rect areaReceiveSquareMinimized;

	public Rect areaBackground;



	private Paint paintText;
	private Paint paintTextMatching;



	/**
	 * Scratch rect filled by getTextBounds() in onDraw() and drawX(), reused so that measuring
	 * text allocates no new Rect.
	 */
	private Rect bounds;
	private Paint paintBackground;
	
	private Paint paintSquareReady;
	private Paint paintSquareMatching;
	private Paint paintSmallSquare;

	
	
	private Paint paintBackgroundMinMax;
	private Paint paintTextMinMax;

	public Rect areaMinMax;
	private Rect areaMinusLine;
	private Rect areaPlusVertical;
	private Rect areaRotatingArrow;
	
	
	
	/**
	 * Once initialize() ends, this holds the small square's corner radius (0.3 of its side),
	 * because the second assignment overwrites the big-square value; onDraw() uses it for the
	 * rounded matching rect.
	 */
	private float radius;
	private RotateAnimation rotateAnimation;
	/**
	 * The spinner is a separate ImageView added to the activity's main layout, not drawn on this
	 * canvas; it is null whenever no spinner is attached.
	 */
	private ImageView rotateArrowView;
	private Path pathSquare;
	private Path pathSquareSmall;

	public Rect areaReceiveSquare;
	private Rect areaArrowLeftSide;
	private Rect areaArrowRightSide;
	private Context context;


	/**
	 * The geometry depends on mainActivity.appG and utils, so the activity must be stored before
	 * initialize() runs.
	 */
	public ViewReceiveArea(Context context, MainActivity callBack, int menuTabsH) {
		super(context);


		this.context = context;
		this.mainActivity = callBack;
		initialize(menuTabsH);

		// The listener reads each touch but returns false, so it never consumes an event.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
		    public boolean onTouch(View v, MotionEvent event) {
		        int x = (int) event.getX();
		        int y = (int) event.getY();

		        switch (event.getAction()) {
		        	case MotionEvent.ACTION_DOWN:
		        		break;
		        	case MotionEvent.ACTION_MOVE:
		        		break;
		        	case MotionEvent.ACTION_UP:
		        		break;
		        }
		        return false;
		    }
		});

	}


	/**
	 * Builds the paints, paths and rects from the screen width and menuTabsH; the fields it sets
	 * must exist before the first onDraw().
	 */
	public void initialize(int menuTabsH) {
		// The view is the full screen width and menuTabsH high; with menuTabsH 100 on a 480-wide
		// screen it is 480 x 100.
		viewWidth = this.mainActivity.appG.iScreenWidth;


		viewHeight = menuTabsH;

		params = new RelativeLayout.LayoutParams(viewWidth, viewHeight);

		// The top margin puts the view's bottom edge menuTabsH above the screen bottom, excluding
		// the status bar; a screen of 800, a status bar of 25 and tabs of 100 give 800 - 25 - 100
		// - 100 = 575.
		viewTopMaximized = mainActivity.appG.iScreenHeight - mainActivity.utils.getStatusBarHeight() - viewHeight - menuTabsH;

		params.setMargins(0, viewTopMaximized,0,0);
		this.setLayoutParams(params);


		paintText = new Paint();
		paintText.setStyle(Style.FILL);
		paintText.setColor(0xFFFFFFFF);
		paintText.setAntiAlias(true);
		paintText.setTypeface(mainActivity.appG.custFont);
		paintText.setTextSize((int) (viewHeight * 0.18f));

		paintTextMatching = new Paint(paintText);
		paintTextMatching.setTextSize((int) (viewHeight * 0.25f));


		paintBackground = new Paint();
		paintBackground.setColor(mainActivity.getResources().getColor(R.color.background_receive_area));
		// Alpha 230 of 255 leaves the background slightly see-through.
		paintBackground.setAlpha(230);
		//background area
		areaBackground = new Rect(0, 0, viewWidth, viewHeight);

		bounds = new Rect();
		
		
		//MIN MAX Control
		int minMaxSize = (int) (viewHeight * 0.3f);
		// The min/max control is a square of 30% of the height in the top-right corner; a height
		// of 100 and a width of 480 give (450, 0, 480, 30).
		areaMinMax = new Rect( viewWidth - minMaxSize, 0, viewWidth, minMaxSize);
		int minusWidth = (int) (areaMinMax.width() * 0.5f);
		int minusHeight = (int) (minusWidth * 0.2f);
		// The minus bar is half the control's width and a fifth of that high, centred with shifted
		// halves that truncate: a width of 15 and a height of 3 give (458, 14, 472, 16), which is
		// 14 x 2.
		areaMinusLine = new Rect(areaMinMax.centerX() - (minusWidth>>1), areaMinMax.centerY()  - (minusHeight>>1), areaMinMax.centerX() + (minusWidth>>1), areaMinMax.centerY() + (minusHeight>>1));
				
		// The minimized top leaves only a strip as tall as the min/max control above the screen
		// bottom: 800 - 25 - 30 = 745 in the same example.
		viewTopMinimized = mainActivity.appG.iScreenHeight - mainActivity.utils.getStatusBarHeight() - areaMinMax.height();
		// The same bar turned upright by swapping the half width and half height around the same
		// centre.
		areaPlusVertical = new Rect(areaMinMax.centerX() - (minusHeight>>1), areaMinMax.centerY() - (minusWidth>>1), areaMinMax.centerX() + (minusHeight>>1), areaMinMax.centerY() + (minusWidth>>1));
	
		//receiving circle big
		int bigCircleSize = (int) (viewHeight * 0.45f);

		// bigCircleSize is half the side of the circle rect, and xTrans shifts the rect right by
		// 9% of it. A height of 100 gives 45 and 4, so the rect is (199, 5, 289, 95) on a 480-wide
		// view.
		int xTrans = (int)(bigCircleSize * 0.09f);

		areaReceiveCircle = new Rect(
				(viewWidth >> 1) - bigCircleSize + xTrans,
				(viewHeight >> 1) - bigCircleSize,
				((viewWidth >> 1) - bigCircleSize + xTrans) + (bigCircleSize << 1),
				((viewHeight >> 1) - bigCircleSize) + (bigCircleSize << 1));

		

		areaReceiveCircleMatching = new Rect(
				(viewWidth >> 1) - bigCircleSize + xTrans,
				(viewHeight >> 1) - bigCircleSize,
				((viewWidth >> 1) - bigCircleSize + xTrans) + (bigCircleSize << 1),
				((viewHeight >> 1) - bigCircleSize) + (bigCircleSize << 1));

		////////////////
		//RECEIVING SQUARE
		int squareSize = (int) (viewHeight * 0.9f);

		// A square of 90% of the height, centred in the view: (195, 5, 285, 95) for a 480 x 100
		// view.
		areaReceiveSquare = new Rect(
				(viewWidth >> 1) - (squareSize >> 1),
				(viewHeight >> 1) - (squareSize >> 1),
				((viewWidth >> 1) - (squareSize >> 1)) + (squareSize),
				((viewHeight >> 1) - (squareSize >> 1)) + (squareSize));

		
		paintSquareReady = new Paint();
		paintSquareReady.setColor(0xFFFFFFFF);
		paintSquareReady.setStyle(Style.STROKE);
		paintSquareReady.setStrokeWidth(3);
		paintSquareReady.setAntiAlias(true);
		
		// The corner radius for the dashed outline is 30% of the side, so 27 for a side of 90.
		radius = 0.3f * squareSize;
		
		int visibleDash = (int)(squareSize * 0.06f);
		int invisibleDash =  (int)(squareSize * 0.06f);
		    
		float[] intervals = new float[]{visibleDash, invisibleDash};
	    float phase = 0;

	    // The dash and the gap are each 6% of the side, which is 5 px for a side of 90.
	    DashPathEffect dashPathEffect = new DashPathEffect(intervals, phase);
		CornerPathEffect cornerPathEffect = new CornerPathEffect(radius);
		
		// ComposePathEffect applies the inner dash effect first, then rounds the result's corners
		// with the outer corner effect.
		ComposePathEffect composePathEffect = new ComposePathEffect(cornerPathEffect, dashPathEffect);
		paintSquareReady.setPathEffect(composePathEffect);
		
		
		
		
		paintSquareMatching = new Paint();
		paintSquareMatching.setColor(Color.DKGRAY);
		paintSquareMatching.setAntiAlias(true);
		// Calling setAlpha after setColor leaves dark gray at alpha 50 of 255, a faint fill under
		// the frame.
		paintSquareMatching.setAlpha(50);
		pathSquare = new Path();

		// The outline has each corner cut back by 8% of the side. Each quadTo's control point
		// equals the point it starts from, so every corner is a straight diagonal; a side of 90
		// gives 7 px cuts.
		int diagonal = (int) (squareSize * 0.08);
		int radiusCorner = diagonal;
		pathSquare.moveTo(areaReceiveSquare.left + diagonal, areaReceiveSquare.top); //start point
		pathSquare.lineTo(areaReceiveSquare.right - diagonal, areaReceiveSquare.top);
		pathSquare.quadTo(areaReceiveSquare.right - radiusCorner, areaReceiveSquare.top, areaReceiveSquare.right, areaReceiveSquare.top + diagonal);
		pathSquare.lineTo(areaReceiveSquare.right, areaReceiveSquare.bottom - diagonal);
		pathSquare.quadTo(areaReceiveSquare.right, areaReceiveSquare.bottom - radiusCorner, areaReceiveSquare.right - diagonal, areaReceiveSquare.bottom);
		pathSquare.lineTo(areaReceiveSquare.left + diagonal, areaReceiveSquare.bottom);
		pathSquare.quadTo(areaReceiveSquare.left + diagonal, areaReceiveSquare.bottom, areaReceiveSquare.left, areaReceiveSquare.bottom - diagonal);
		pathSquare.lineTo(areaReceiveSquare.left, areaReceiveSquare.top + diagonal);
		pathSquare.quadTo(areaReceiveSquare.left, areaReceiveSquare.top + diagonal, areaReceiveSquare.left + diagonal, areaReceiveSquare.top);
		pathSquare.close();
		
		// The spinner is 40% of the matching rect's width and centred on it: a width of 90 centred
		// at (244, 50) gives (226, 32, 262, 68).
		int spinnerSize = (int) (areaReceiveCircleMatching.width() * 0.4f);
		areaRotatingArrow = new Rect(areaReceiveCircleMatching.centerX() - (spinnerSize >> 1), areaReceiveCircleMatching.top + (int)(areaReceiveCircleMatching.height() * 0.5f) - (spinnerSize >> 1), areaReceiveCircleMatching.centerX() - (spinnerSize >> 1) + (spinnerSize), areaReceiveCircleMatching.top + (int)(areaReceiveCircleMatching.height() * 0.5f) - (spinnerSize >> 1) + spinnerSize);
		
		
		
		
		//small square
		int squareSizeSmall = areaMinMax.width() - 4;
		// The small square is 4 px narrower than the min/max control, centred horizontally and 2
		// px from the top, so it fits in the strip left visible when minimized; a width of 30
		// gives a side of 26.
		areaReceiveSquareMinimized = new Rect(
				(viewWidth >> 1) - (squareSizeSmall >> 1),
				2,
				((viewWidth >> 1) - (squareSizeSmall >> 1)) + (squareSizeSmall),
				2 + (squareSizeSmall));
		
		pathSquareSmall = new Path();

		// The same chamfered outline as pathSquare, scaled to the small side; the literal 2 is the
		// rect's top.
		int diagonalMaxSize = (int) (squareSizeSmall * 0.08);
		int radiusCornerMaxSize = diagonalMaxSize;
		pathSquareSmall.moveTo(areaReceiveSquareMinimized.left + diagonalMaxSize, areaReceiveSquareMinimized.top); //start point
		pathSquareSmall.lineTo(areaReceiveSquareMinimized.right - diagonalMaxSize, areaReceiveSquareMinimized.top);
		pathSquareSmall.quadTo(areaReceiveSquareMinimized.right - radiusCornerMaxSize, areaReceiveSquareMinimized.top, areaReceiveSquareMinimized.right, 2 + diagonalMaxSize);
		pathSquareSmall.lineTo(areaReceiveSquareMinimized.right, areaReceiveSquareMinimized.bottom - diagonalMaxSize);
		pathSquareSmall.quadTo(areaReceiveSquareMinimized.right, areaReceiveSquareMinimized.bottom - radiusCornerMaxSize, areaReceiveSquareMinimized.right - diagonalMaxSize, areaReceiveSquareMinimized.bottom);
		pathSquareSmall.lineTo(areaReceiveSquareMinimized.left + diagonalMaxSize, areaReceiveSquareMinimized.bottom);
		pathSquareSmall.quadTo(areaReceiveSquareMinimized.left + diagonalMaxSize, areaReceiveSquareMinimized.bottom, areaReceiveSquareMinimized.left, areaReceiveSquareMinimized.bottom - diagonalMaxSize);
		pathSquareSmall.lineTo(areaReceiveSquareMinimized.left, 2 + diagonalMaxSize);
		pathSquareSmall.quadTo(areaReceiveSquareMinimized.left, 2 + diagonalMaxSize, areaReceiveSquareMinimized.left + diagonalMaxSize, areaReceiveSquareMinimized.top);
		pathSquareSmall.close();
		
		
		paintSmallSquare = new Paint();
		paintSmallSquare.setColor(0xFFFFFFFF);
		paintSmallSquare.setStyle(Style.STROKE);
		paintSmallSquare.setStrokeWidth(2);
		paintSmallSquare.setAntiAlias(true);
		
		radius = 0.3f * squareSizeSmall;
		
		// 6% of a side of 26 truncates to a 1 px dash and a 1 px gap.
		int visibleDashSmall =(int)(squareSizeSmall * 0.06f);
		int invisibleDashSmall =  (int)(squareSizeSmall * 0.06f);
	    
		float[] intervalsSmall = new float[]{visibleDashSmall, invisibleDashSmall};
	    float phaseSmall = 0;

	    DashPathEffect dashPathEffectSmall = new DashPathEffect(intervalsSmall, phaseSmall);
		CornerPathEffect cornerPathEffectSmall = new CornerPathEffect(radius);
		
		
		
		ComposePathEffect composePathEffectSmall = new ComposePathEffect(cornerPathEffectSmall, dashPathEffectSmall);
		paintSmallSquare.setPathEffect(composePathEffectSmall);
		
		paintBackgroundMinMax =  new Paint();
		paintBackgroundMinMax.setColor(0xFFFFFFFF);
		
		
		paintTextMinMax = new Paint();
		paintTextMinMax.setStyle(Style.FILL);
		paintTextMinMax.setColor(0xFF3A83B1);
		paintTextMinMax.setAntiAlias(true);
		paintTextMinMax.setTypeface(mainActivity.appG.custFont);
		// The min/max label's text size is a quarter of the initial height, and changeHeight()
		// does not rescale it.
		paintTextMinMax.setTextSize((int) (viewHeight * 0.25f));
		
		
		// The arrow rects sit on both sides of the square, vertically centred on it. Each is 70%
		// of the square's width wide and half that high, with a gap of half the arrow width. A
		// side of 90 gives 63 x 31 arrows with a 31 px gap: left (101, 35, 164, 66), right (316,
		// 35, 379, 66).
		int arrowSize = (int) (areaReceiveSquare.width() * 0.7f);
		int arrowSizeY = (int) (arrowSize * 0.5);		
		int distance =  (int) (arrowSize * 0.5f);
		
		
		areaArrowLeftSide = new Rect(areaReceiveSquare.left - distance - arrowSize, areaReceiveSquare.centerY() - (arrowSizeY >> 1), areaReceiveSquare.left - distance - arrowSize + arrowSize, areaReceiveSquare.centerY() - (arrowSizeY >> 1) + arrowSizeY);
		areaArrowRightSide = new Rect(areaReceiveSquare.right + distance, areaReceiveSquare.centerY() - (arrowSizeY >> 1), areaReceiveSquare.right + distance + arrowSize, areaReceiveSquare.centerY() - (arrowSizeY >> 1) + arrowSizeY);
		
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The background is drawn first, so every later shape lies over it.
		canvas.drawRect(areaBackground, paintBackground);
		
		// Once fully minimized, only the small square is painted, and the circle and matching
		// overlay are skipped.
		if (fullyMinimized) {
			
			canvas.drawPath(pathSquareSmall, paintSmallSquare);		
		
		} else {
		
		// The literal 1 is HEIGHT_STATE_BIG; each bitmap is scaled from its full source rect into
		// areaReceiveCircle.
		if (1 == heightState) {
			// big base for results
			canvas.drawBitmap(
					this.mainActivity.appG.bmRcvCircleBig,
					new Rect(0, 0, this.mainActivity.appG.bmRcvCircleBig
							.getWidth(), this.mainActivity.appG.bmRcvCircleBig
							.getHeight()), areaReceiveCircle, null);
		} else {
			canvas.drawBitmap(
					this.mainActivity.appG.bmRcvCircleSmall,
					new Rect(0, 0, this.mainActivity.appG.bmRcvCircleSmall
							.getWidth(), this.mainActivity.appG.bmRcvCircleSmall
							.getHeight()), areaReceiveCircle, null);
		}

		// The matching overlay is a translucent rounded box, a photo frame and a label, all keyed
		// to areaReceiveCircleMatching.
		if (STATE_MATCHING == state) {
			
			canvas.drawRoundRect(new RectF(areaReceiveCircleMatching), radius, radius, paintSquareMatching);
			
			
			// The frame thickness is 4% of appG.thumbWidthSubLevel, not of this view's size.
			int frameWidth = (int)(mainActivity.appG.thumbWidthSubLevel * 0.04f);
			
			mainActivity.appG.drawPhotoFrameWithHole(canvas, areaReceiveCircleMatching.centerX(), areaReceiveCircleMatching.centerY(), areaReceiveCircleMatching.width(), areaReceiveCircleMatching.height(), false, frameWidth, true);
			
			
			String txtMatching = mainActivity.getString(R.string.MATCHING);
			
			paintTextMatching.getTextBounds(txtMatching, 0,
					txtMatching.length(), bounds);
			int textWidth = bounds.width();
			int textHeight = bounds.height();
			
			// The label is centred horizontally. Subtracting bounds.centerY(), which is negative
			// for text above the baseline, puts the text's middle at viewHeight minus a third of
			// the circle height. In BIG with a height of 300 the circle is 270 high, so the middle
			// lands at 300 - 89 = 211.
			canvas.drawText(txtMatching, (viewWidth >> 1)
					- (textWidth >> 1), viewHeight
					- (int) (areaReceiveCircle.height() * 0.33f)
					- bounds.centerY(), paintTextMatching);
		}
		
	}
	}
	
	/**
	 * Centres "X" in the min/max control by subtracting the measured bounds centre on both axes.
	 */
	private void drawX(Canvas canvas) {
		String txtMatching = "X";
		
		paintTextMinMax.getTextBounds(txtMatching, 0,
				txtMatching.length(), bounds);

		canvas.drawText(txtMatching, areaMinMax.centerX()
				- bounds.centerX(), areaMinMax.centerY()	- bounds.centerY(), paintTextMinMax);
		
	}


	

	/**
	 * Slides the view down by the gap between the two tops over 500 ms; with tops of 575 and 745
	 * that is 170 px.
	 */
	public void minimize() {
		minimized = true;
		
		int topAdjust = viewTopMinimized - viewTopMaximized;
		
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, topAdjust);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// The translation does not move the layout, so when it ends the margin is moved to
				// viewTopMinimized, keeping the view where the slide left it.
				params.setMargins(0, viewTopMinimized, 0,
						viewHeight);
				setLayoutParams(params);
				
				// A 1 ms zero translation replaces the finished one, so the view is drawn only at
				// its new layout position.
				TranslateAnimation animReset = new TranslateAnimation(0, 0, 0, 0);
				animReset.setDuration(1);
				startAnimation(animReset);

				
				// Set last, after the layout move, so onDraw() switches to the small square only
				// once the view is in place.
				fullyMinimized = true;
				
			}
		});
		startAnimation(anim);
	}

	/**
	 * Leaves the minimized position through changeHeight(), which clears both minimized flags and
	 * restores the top margin from viewTopMaximized.
	 */
	public void maximize() {

		changeHeight(HEIGHT_STATE_BIG);
		
	}

	
	/**
	 * Fades alpha from 1 to 0 over 500 ms and then sets GONE, so the view also stops taking space
	 * in the layout.
	 */
	public void fadeOut() {
		Animation fadeIn = new AlphaAnimation(1, 0);

		fadeIn.setDuration(500);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});
		startAnimation(fadeIn);
	}

	public void fadeIn() {
		// The view is made visible before the fade starts so that the 0-to-1 alpha animation can
		// be seen.
		setVisibility(View.VISIBLE);
		Animation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(500);
		startAnimation(fadeIn);
	}

	/**
	 * Order matters: changeHeight() runs before the spinner is added, because addRotatingArrow()
	 * positions it from the rects and background height that changeHeight() rebuilds.
	 */
	public void setState(int state) {
		this.state = state;

		if (STATE_MATCHING == state) {
			changeHeight(HEIGHT_STATE_BIG);
			startAnimation();
		} else {
			stopAnimation();
			changeHeight(HEIGHT_STATE_SMALL);
		}

		// Redraws so that onDraw() picks up the new state and rects.
		invalidate();
	}
	
	/**
	 * Shows a yes/no dialog that cannot be dismissed without a choice; it is built inside
	 * runOnUiThread, so this method may be called from any thread.
	 */
	public void askUserIfTheyWantToCancelObjectMatch() {
		try {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							mainActivity.mContext);

					alert.setCancelable(false);
					alert.setTitle(mainActivity.getString(R.string.STOP_RECEIVING_PHOTOS_TITLE));

					alert.setPositiveButton(mainActivity.getString(R.string.YES),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// The cancel is sent only when both downloadPhoto and its
									// transport exist; the resets below run either way.
									if (null != mainActivity.downloadPhoto
											&& null != mainActivity.downloadPhoto.transport) {
										mainActivity.downloadPhoto.transport
												.cancelObjectMatchQuery();
									}

									// Returns this view to ready, which removes the spinner and
									// shrinks the view, then resets the activity and the top
									// banner to state 0.
									setState(STATE_READY);
									mainActivity.setState(0);
									mainActivity.viewTopBanner.setTransferState(0);
								}
							});

					alert.setNegativeButton(mainActivity.getString(R.string.NO),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Canceled.
								}
							});

					alert.show();
				}
			});
		} catch (Exception e) {
			// Failures while building or posting the dialog are only printed.
			e.printStackTrace();
		}
	}
	
	
	private void startAnimation() {
		addRotatingArrow();
	}
	
	private void stopAnimation() {
		killRotatingArrow();
	}
	
	
	public void addRotatingArrow() {

		// The view creation and layout changes run inside runOnUiThread.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				rotateArrowView = new ImageView(mainActivity.mContext);

				// The arrow bitmap is scaled with the FIT logic of ScalingUtilities to the spinner
				// rect's width and height.
				Bitmap bm = ScalingUtilities.createScaledBitmap(mainActivity.appG.bmRotatingArrow, areaRotatingArrow.width(), areaRotatingArrow.height(), ScalingUtilities.ScalingLogic.FIT);
				rotateArrowView.setImageBitmap(bm);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				// The spinner lives in the parent layout, so local coordinates are converted. The
				// left is used as-is because this view starts at x 0, and the top adds the view's
				// top (screen height minus status bar, view height and menu tab) to the arrow's
				// local top. In BIG with 800, 25, 300 and 100 that top is 375, and a local top of
				// 150 - 36 = 114 gives 489.
				params.setMargins(areaRotatingArrow.left, mainActivity.appG.iScreenHeight - mainActivity.utils.getStatusBarHeight() - areaBackground.height() + areaReceiveCircleMatching.centerY() - (areaRotatingArrow.height() >> 1) - mainActivity.heightMenuTab, 0, 0);
				rotateArrowView.setLayoutParams(params);

				// The pivot is the bitmap centre in absolute pixels, so the arrow spins in place
				// at one turn per second, repeated forever at constant speed.
				rotateAnimation = new RotateAnimation(0.0f, 360.0f,
						(bm.getWidth() >> 1), (bm.getHeight() >> 1));

				rotateAnimation.setDuration(1000);
				rotateAnimation.setRepeatCount(Animation.INFINITE);
				rotateAnimation.setRepeatMode(Animation.RESTART);
				rotateAnimation.setInterpolator(new LinearInterpolator());

				rotateArrowView.startAnimation(rotateAnimation);
				rotateArrowView.invalidate();

				ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
				layout.addView(rotateArrowView);
			}
		});
	}
	
	public void killRotatingArrow() {

		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The guard makes the call do nothing when no spinner is attached, so repeated
				// calls have no effect.
				if (null != rotateArrowView) {
					if (null != rotateAnimation) {
						rotateAnimation.cancel();
					}
					rotateArrowView.clearAnimation();
					ViewGroup layout = (ViewGroup) mainActivity
							.findViewById(R.id.main_layout);
					// The arrow is hidden and removed from the main layout, then the field is
					// cleared so that a later addRotatingArrow() starts from scratch.
					rotateArrowView.setVisibility(View.INVISIBLE);
					layout.removeView(rotateArrowView);
					rotateArrowView = null;
				}
			}
		});

	}

	
	
	

	
	
	/**
	 * Switches between the two heights and rebuilds every height-dependent layout value. SMALL
	 * makes the view one menu tab high and BIG makes it three. Any other value keeps the current
	 * height but still stores it in heightState. Only the background, the two circle rects and the
	 * spinner rect are recomputed, so the square, arrows, min/max control and text sizes keep the
	 * geometry from initialize().
	 */
	public void changeHeight(int heightState) {
		
		this.heightState = heightState;
		
		// Clearing both flags brings onDraw() back to the full circle even if the view was
		// minimized.
		minimized = false;
		fullyMinimized = false;

		if (heightState == HEIGHT_STATE_SMALL) {
			viewHeight =  mainActivity.heightMenuTab;
		}else if (HEIGHT_STATE_BIG == heightState) {
			viewHeight =  mainActivity.heightMenuTab * 3;
		}

		params = new LayoutParams(viewWidth, viewHeight);

		// The top margin is recomputed so the bottom edge stays one menu tab above the screen
		// bottom; BIG with 800, 25 and a tab of 100 gives 800 - 25 - 300 - 100 = 375.
		viewTopMaximized = mainActivity.appG.iScreenHeight - mainActivity.utils.getStatusBarHeight() - viewHeight - mainActivity.heightMenuTab;

		params.setMargins(0, viewTopMaximized,0,0);
		this.setLayoutParams(params);


		// BIG with a tab of 100 gives a viewHeight of 300, a bigCircleSize of 135 and an xTrans of
		// 12, so the circle is (117, 15, 387, 285) on a 480-wide view.
		int bigCircleSize = (int) (viewHeight * 0.45f);

		int xTrans = (int)(bigCircleSize * 0.09f);

		areaReceiveCircle = new Rect(
				(viewWidth >> 1) - bigCircleSize + xTrans,
				(viewHeight >> 1) - bigCircleSize,
				((viewWidth >> 1) - bigCircleSize + xTrans) + (bigCircleSize << 1),
				((viewHeight >> 1) - bigCircleSize) + (bigCircleSize << 1));

		// The matching rect uses 0.3 of the height per half side but keeps xTrans from the 0.45
		// size: a half side of 90 gives (162, 60, 342, 240).
		bigCircleSize = (int) (viewHeight * 0.3f);

		areaReceiveCircleMatching = new Rect(
				(viewWidth >> 1) - bigCircleSize + xTrans,
				(viewHeight >> 1) - bigCircleSize,
				((viewWidth >> 1) - bigCircleSize + xTrans) + (bigCircleSize << 1),
				((viewHeight >> 1) - bigCircleSize) + (bigCircleSize << 1));

		// The spinner rect follows the new matching rect: 40% of 180 is 72, giving (216, 114, 288,
		// 186).
		int spinnerSize = (int) (areaReceiveCircleMatching.width() * 0.4f);
		areaRotatingArrow = new Rect(areaReceiveCircleMatching.centerX() - (spinnerSize >> 1), areaReceiveCircleMatching.top + (int)(areaReceiveCircleMatching.height() * 0.5f) - (spinnerSize >> 1), areaReceiveCircleMatching.centerX() - (spinnerSize >> 1) + (spinnerSize), areaReceiveCircleMatching.top + (int)(areaReceiveCircleMatching.height() * 0.5f) - (spinnerSize >> 1) + spinnerSize);

		// The background rect takes the new height, and addRotatingArrow() reads its height as the
		// view height.
		areaBackground = new Rect(0, 0, viewWidth, viewHeight);

	}


}
