/*
 * A custom ImageView that runs an interactive tutorial with two phones. The user long-presses the
 * left phone's screen, drags out of it into the right phone's screen and releases. A download bar
 * then shows for two seconds, then the received picture, and two seconds later the activity is
 * asked to dismiss the tutorial. loadGraphics runs from the constructor; it scales bitmaps into
 * appG fields and computes the screen rectangles that onDraw, onTouchEvent and the long-click
 * listener all test against. Progress lives in currentCompletedStep and the showing* flags, which
 * touch handlers and timer callbacks change before calling invalidate; onDraw renders from them
 * alone.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class TutorialAnimationView extends ImageView {

	private Context context;
	private MainActivity callBack;
	private AppG appG;
	private Paint paintBlack;
	private Paint paintBackground;
	private Paint paintTitle;
	private Paint paintStepsNotDone;
	private Paint paintStepsDone;
	private Paint paintFinalLine;
	private Paint paintFirstLine;
	private Point backgroundUL;
	private Rect tutorialBackgroundSrc;
	private Rect tutorialBackgroundDst;
	private Rect areaLeftScreen;
	private Rect areaRightScreen;
	private Rect areaPhone1Pic;
	private Rect areaPhone2Pic;
	private Rect areaPhone1PicInside;
	private Rect areaPhone2PicInside;
	/**
	 * Scale factor computed in loadGraphics and applied to every decoded bitmap, so the picture,
	 * finger and arrow keep their proportion to the phones.
	 */
	private double ratio;
	/**
	 * Advances 0 to 1 on a long press inside the left screen, 1 to 2 when a drag leaves it, and 2
	 * to 3 when a release follows entering the right screen.
	 */
	private int currentCompletedStep = 0;
	private boolean showingOutgoingFrame = false;
	private boolean showingIncomingFrame = false;
	private boolean showingDownloadImage = false;
	private boolean showingReceivedPicture = false;
	private static final int STEP_0 = 0; // Nothing done
	private static final int STEP_1 = 1; // Sent picture
	private static final int STEP_2 = 2; // Received picture
	private static final int STEP_3 = 3; // Downloaded picture
	/**
	 * Starts true so the finger hint rests on the left screen until the long press switches to the
	 * animated swipe.
	 */
	private boolean showingFingerSendStill = true;
	private boolean showingFingerSendSwipe = false;
	private boolean showingFingerReceiveSwipe = false;
	/**
	 * Recorded on ACTION_DOWN because OnLongClickListener receives no coordinates; the listener
	 * reads these instead.
	 */
	private int touchDownX = 0;
	private int touchDownY = 0;
	/**
	 * Tracks the pointer on down and move; the dragged outgoing and incoming frames are centred
	 * here.
	 */
	private int userFingerX = 0;
	private int userFingerY = 0;
	/**
	 * Pixels the virtual finger moves per 50 ms tick, a twentieth of half the left screen's width.
	 * For example, a 400 px wide screen gives 200 / 20 = 10 px, so the send swipe crosses from
	 * near the centre to the right edge in a little over 20 ticks, about one second.
	 */
	private int fingerStep;
	private int virtualFingerX;
	private int virtualFingerY;
	private Utils utils;

	public TutorialAnimationView(Context context_, MainActivity callBack_, AppG appG_) {
		super(context_);
		context = context_;
		callBack = callBack_;
		appG = appG_;
		utils = new Utils(callBack);

		// Must run before the first draw or touch, since it creates every Rect used there; if it
		// throws partway, the later fields stay null and the catch blocks make drawing and touches
		// silently do nothing.
		loadGraphics();

		paintBlack = new Paint();
		paintBlack.setColor(Color.BLACK);

		paintBackground = new Paint();
		paintBackground.setColor(0xFF0281C4);

		// Text sizes are scaled against a 1620 px reference width; on a 1080 px wide screen the
		// ratio is about 0.667, so the 130 px title becomes 86 px.
		float fontRatio = ((float) appG.iScreenWidth / (float) 1620);

		paintTitle = new Paint();
		paintTitle.setTypeface(appG.boldFont);
		paintTitle.setColor(Color.WHITE);
		paintTitle.setAntiAlias(true);
		paintTitle.setTextSize((int) (130 * fontRatio));

		paintStepsNotDone = new Paint();
		paintStepsNotDone.setTypeface(appG.custFont);
		paintStepsNotDone.setColor(Color.WHITE);
		paintStepsNotDone.setAntiAlias(true);
		paintStepsNotDone.setTextSize((int) (70 * fontRatio));

		paintStepsDone = new Paint();
		paintStepsDone.setTypeface(appG.custFont);
		paintStepsDone.setColor(Color.GREEN);
		paintStepsDone.setAntiAlias(true);
		paintStepsDone.setTextSize((int) (70 * fontRatio));

		paintFinalLine = new Paint();
		paintFinalLine.setTypeface(appG.boldFont);
		paintFinalLine.setColor(Color.YELLOW);
		paintFinalLine.setAntiAlias(true);
		paintFinalLine.setTextSize((int) (130 * fontRatio));

		paintFirstLine = new Paint();
		paintFirstLine.setTypeface(appG.boldFont);
		paintFirstLine.setColor(Color.WHITE);
		paintFirstLine.setAntiAlias(true);
		paintFirstLine.setTextSize((int) (86 * fontRatio));

		ViewGroup group = (ViewGroup) this.findViewById(R.id.main_layout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		params.setMargins(0, 0, 0, 0);
		setLayoutParams(params);
		setBackgroundColor(0x0281C4);

		// Only a long press that began inside the left phone's screen starts the send step and its
		// finger animation; returning true consumes the long click.
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick (View v) {
				try {
					// touchDownX/Y are in view coordinates, as set in onTouchEvent,
					// so areaLeftScreen is tested in that same coordinate space.
					if (areaLeftScreen.contains(touchDownX, touchDownY)) {
						currentCompletedStep = STEP_1;
						showingOutgoingFrame = true;
						startFingerSwipingSend();	
						invalidate();
					}
				} catch (Exception e) {}
				return true;
			}
		});
	}

	@Override
	public void onDraw(Canvas canvas) {

		try {
			// Draw order sets stacking: full-screen background, the two-phone image, the
			// background again inside each phone screen, then text, pictures, dragged frames and
			// finally the finger on top.
			super.onDraw(canvas);

			Rect rectBkg = new Rect(0, 0, appG.backgroundBM.getWidth(), appG.backgroundBM.getHeight());
			canvas.drawBitmap(appG.backgroundBM, rectBkg, new Rect(0, 0, appG.iScreenWidth, appG.iScreenHeight), null);
			canvas.drawBitmap(appG.tutorialBackground, tutorialBackgroundSrc, tutorialBackgroundDst, null);
			canvas.drawBitmap(appG.backgroundBM, rectBkg, areaLeftScreen, null);
			canvas.drawBitmap(appG.backgroundBM, rectBkg, areaRightScreen, null);

			// ================ Text work ================
			int midX = appG.iScreenWidth >> 1;
			String str = callBack.getString(R.string.TUTORIAL_TITLE);
			Rect bounds = new Rect();
			paintTitle.getTextBounds(str, 0, str.length(), bounds);

			// The title baseline sits at twice the title's text height from the top, centred on
			// midX.
			int stepY = bounds.height() * 2;
			int stepX = midX - (bounds.width() >> 1);
			canvas.drawText(str, stepX, stepY, paintTitle);

			// =================
			stepY = stepY + (int) (bounds.height() * 1.9f);

			// Gap between a check or arrow icon and its step text, 40% of the check bitmap's
			// width.
			int checkBoxOffsetX = (int) (appG.tutorialStepDone.getWidth() * 0.4f);								
			str = callBack.getString(R.string.TUTORIAL_FIRST_LINE);
			paintFirstLine.getTextBounds(str, 0, str.length(), bounds);
			stepX = midX - (bounds.width() >> 1);
			canvas.drawText(str, stepX, stepY, paintFirstLine);

			// Step texts start at the first line's left edge pushed right by icon width plus gap,
			// leaving room for the icon to its left.
			stepX += appG.tutorialStepDone.getWidth() + checkBoxOffsetX;

			stepY = stepY + (int)(bounds.height() * 1.5f);

			// ======== Step 1
			str = callBack.getString(R.string.STEP_1_PRESS);
			paintStepsNotDone.getTextBounds(str, 0, str.length(), bounds);
			// A finished step is drawn green with a check; an unfinished one is white, and the
			// arrow marks only the step to do next.
			if (currentCompletedStep >= STEP_1) {
				paintStepsDone.getTextBounds(str, 0, str.length(), bounds);
				// Dropping the baseline by 0.4 of the text height roughly centres the text on
				// stepY, where the icon is vertically centred.
				canvas.drawText(str, stepX, stepY + (int) (bounds.height() * 0.4f), paintStepsDone);
				canvas.drawBitmap(appG.tutorialStepDone, stepX - appG.tutorialStepDone.getWidth() - checkBoxOffsetX, stepY - (appG.tutorialStepDone.getHeight() >> 1), null);
			} else {
				paintStepsNotDone.getTextBounds(str, 0, str.length(), bounds);
				canvas.drawText(str, stepX, stepY + (int) (bounds.height() * 0.4f), paintStepsNotDone);
				if (currentCompletedStep == STEP_0) // Draw arrow in empty space
					canvas.drawBitmap(appG.tutorialArrow, stepX - appG.tutorialArrow.getWidth() - checkBoxOffsetX, stepY - (appG.tutorialArrow.getHeight() >> 1), null);
			}

			// Line spacing comes from the step 1 text bounds and is reused for the gaps below.
			int lineH = (int) (bounds.height() * 1.5f);
			stepY = stepY + lineH;

			// ======== Step 2
			str = callBack.getString(R.string.STEP_2_DRAG);
			paintStepsNotDone.getTextBounds(str, 0, str.length(), bounds);
			if (currentCompletedStep >= STEP_2) {
				paintStepsDone.getTextBounds(str, 0, str.length(), bounds);
				canvas.drawText(str, stepX, stepY + (int) (bounds.height() * 0.4f), paintStepsDone);
				canvas.drawBitmap(appG.tutorialStepDone, stepX - appG.tutorialStepDone.getWidth() - checkBoxOffsetX, stepY - (appG.tutorialStepDone.getHeight() >> 1), null);
			} else {
				paintStepsNotDone.getTextBounds(str, 0, str.length(), bounds);
				canvas.drawText(str, stepX, stepY + (int) (bounds.height() * 0.4f), paintStepsNotDone);
				if (STEP_1 == currentCompletedStep) // Draw arrow in empty space
					canvas.drawBitmap(appG.tutorialArrow, stepX - appG.tutorialArrow.getWidth() - checkBoxOffsetX, stepY - (appG.tutorialArrow.getHeight() >> 1), null);
			}
	
			// ===========================				
			stepY = stepY + lineH * 3;
			str = callBack.getString(R.string.TUTORIAL_TRY_IT);
			// The colour change persists on the shared Paint, so the final line stays green on
			// every later frame.
			if (showingReceivedPicture) {
				str = callBack.getString(R.string.TUTORIAL_YOU_DID_IT);
				paintFinalLine.setColor(Color.GREEN);
			}
			paintFinalLine.getTextBounds(str, 0, str.length(), bounds);
			canvas.drawText(str, midX - (bounds.width() >> 1), stepY, paintFinalLine);

			// ============ Pics ===============
			appG.drawPhotoFrame(canvas, areaPhone1Pic.centerX(), areaPhone1Pic.centerY(), areaPhone1Pic.width(), areaPhone1Pic.height(), false);
			canvas.drawBitmap(appG.tutorialPic, new Rect(0, 0, appG.tutorialPic.getWidth(), appG.tutorialPic.getHeight()), areaPhone1PicInside, null);
			if (showingReceivedPicture) {
				appG.drawPhotoFrame(canvas, areaPhone2Pic.centerX(), areaPhone2Pic.centerY(), areaPhone2Pic.width(), areaPhone2Pic.height(), false);
				canvas.drawBitmap(appG.tutorialPic, new Rect(0, 0, appG.tutorialPic.getWidth(), appG.tutorialPic.getHeight()), areaPhone2PicInside, null);
			}

			// Show outgoing frame
			if (showingOutgoingFrame) {
				// Clipping to the left screen makes the dragged copy vanish at the phone's edge;
				// the restore undoes the clip for later drawing.
				canvas.save();
				canvas.clipRect(areaLeftScreen);
				int picW = appG.tutorialPic.getWidth();
				int picH = appG.tutorialPic.getHeight();
				// The frame adds 4% of each picture dimension on both sides, and the picture's
				// upper-left is offset by half its size so it is centred on the finger.
				int frameW = picW + (int) (picW * 0.04f) * 2;
				int frameH = picH + (int) (picH * 0.04f) * 2;
				int ulx = userFingerX - (picW >> 1);
				int uly = userFingerY - (picH >> 1);
				appG.drawPhotoFrame(canvas,  userFingerX, userFingerY, frameW, frameH, false);
				canvas.drawBitmap(appG.tutorialPic, ulx, uly, null);
				canvas.restore();
			}

			// Show incoming frame
			if (showingIncomingFrame) {
				canvas.save();
				// Same dragged frame as the outgoing one, but clipped to the right screen so it
				// appears only after the pointer crosses into it.
				canvas.clipRect(areaRightScreen);
				int picW = appG.tutorialPic.getWidth();
				int picH = appG.tutorialPic.getHeight();
				int frameW = picW + (int) (picW * 0.04f) * 2;
				int frameH = picH + (int) (picH * 0.04f) * 2;
				int ulx = userFingerX - (picW >> 1);
				int uly = userFingerY - (picH >> 1);
				appG.drawPhotoFrame(canvas,  userFingerX, userFingerY, frameW, frameH, false);
				canvas.drawBitmap(appG.tutorialPic, ulx, uly, null);
				canvas.restore();
			}

			// Show downloaded image
			if (showingDownloadImage) {
				int incomingPicW = appG.tutorialIncoming.getWidth();
				int incomingPicH = appG.tutorialIncoming.getHeight();
				// The incoming image is centred on the right screen, with the progress bar placed
				// 10% of its height above it.
				int incomingULX = areaRightScreen.centerX() - (incomingPicW >> 1);
				int incomingULY = areaRightScreen.centerY() - (incomingPicH >> 1);
				canvas.drawBitmap(appG.tutorialIncoming, incomingULX, incomingULY, null);
				AppUtils.drawProgressBar(canvas, incomingULX, incomingULY - (int) (incomingPicH * 0.1f), appG.tutorialIncoming.getWidth(), appG.tutorialIncoming.getHeight(), 40, appG);
			}

			// ============
			// Finger part of send step 1
			if (showingFingerSendStill) {
				// The resting hint sits at the left screen's centre, shifted left by 20% of the
				// finger's width; at step 3 every finger flag is false, so no finger is drawn.
				canvas.drawBitmap(appG.tutorialFinger, areaLeftScreen.centerX() - (int) (appG.tutorialFinger.getWidth() * 0.2f), areaLeftScreen.centerY(), null);
			} else if (showingFingerSendSwipe || showingFingerReceiveSwipe) {
				canvas.drawBitmap(appG.tutorialFinger, virtualFingerX, virtualFingerY, null);
			}
			// ============

		} catch (Exception e) {}
	}

	private void loadGraphics() {

		try {
			// RGB_565 decoding stores no alpha channel.
			BitmapFactory.Options myOptionsBack565 = new BitmapFactory.Options();
			myOptionsBack565.inDither = true;
			myOptionsBack565.inScaled = true;
			myOptionsBack565.inPreferredConfig = Bitmap.Config.RGB_565;
			myOptionsBack565.inPurgeable = true;

			appG.tutorialBackground = BitmapFactory.decodeResource(context.getResources(), R.raw.tutorial_2_phones_4, myOptionsBack565);
			// The background is drawn at twice its scaled size, so its drawn width is screen
			// height / 1.95; on a 1920 px tall screen the scaled width is about 492 px and the
			// drawn width about 984 px.
			ratio = ((double) appG.iScreenHeight / ((double) appG.tutorialBackground.getWidth() * 1.95 * 2));
			appG.tutorialBackground = appG.resizeBitmap(appG.tutorialBackground, (int) (appG.tutorialBackground.getWidth() * ratio), (int) (appG.tutorialBackground.getHeight() * ratio));

			appG.tutorialPic = BitmapFactory.decodeResource(context.getResources(), R.raw.tutorial_sample_pic4, myOptionsBack565);
			appG.tutorialPic = appG.resizeBitmap(appG.tutorialPic, (int) (appG.tutorialPic.getWidth() * ratio), (int) (appG.tutorialPic.getHeight() * ratio));

			// The incoming frame is built at the scaled picture's size, so it matches the picture
			// it stands in for.
			appG.tutorialIncoming = appG.createIncomingFrame(appG.tutorialPic.getWidth(), appG.tutorialPic.getHeight());

			appG.tutorialFinger = BitmapFactory.decodeResource(context.getResources(), R.raw.tutorial_finger2, myOptionsBack565);
			appG.tutorialFinger = appG.resizeBitmap(appG.tutorialFinger, (int) (appG.tutorialFinger.getWidth() * ratio), (int) (appG.tutorialFinger.getHeight() * ratio));

			appG.tutorialArrow = BitmapFactory.decodeResource(context.getResources(), R.raw.tutorial_arrow, myOptionsBack565);
			appG.tutorialArrow = appG.resizeBitmap(appG.tutorialArrow, (int) (appG.tutorialArrow.getWidth() * ratio), (int) (appG.tutorialArrow.getHeight() * ratio));

			// Calculate top left of the background image
			int bkgW = appG.tutorialBackground.getWidth() * 2;
			int bkgH = appG.tutorialBackground.getHeight() * 2;
			// Centres the doubled background horizontally and lifts its bottom 10% of its height
			// above the screen's bottom.
			backgroundUL = new Point((appG.iScreenWidth >> 1) - (bkgW >> 1), appG.iScreenHeight - bkgH - (int) (bkgH * 0.1f));

			// Pick out the backgrounds we need from the tutorial background
			tutorialBackgroundSrc = new Rect(0, 0, appG.tutorialBackground.getWidth(), appG.tutorialBackground.getHeight());
			tutorialBackgroundDst = new Rect(backgroundUL.x, backgroundUL.y, backgroundUL.x + bkgW, backgroundUL.y + bkgH);

			// Calculate the screen areas in question
			Point screenLeftUL = new Point(backgroundUL.x + (int) (0.0575 * bkgW), backgroundUL.y + (int) (0.162* bkgH));
			Point screenLeftLR = new Point(backgroundUL.x + (int) (0.425 * bkgW), backgroundUL.y + (int) (0.841 * bkgH));
			int screenLeftW = screenLeftLR.x - screenLeftUL.x;
			int screenLeftH = screenLeftLR.y - screenLeftUL.y;
			areaLeftScreen = new Rect(screenLeftUL.x, screenLeftUL.y, screenLeftUL.x + screenLeftW, screenLeftUL.y + screenLeftH);
			// Depends on areaLeftScreen, so it must be computed after the rectangle.
			fingerStep = (areaLeftScreen.right - areaLeftScreen.centerX()) / 20;				

			Point screenRightUL = new Point(backgroundUL.x + (int) (0.543 * bkgW), backgroundUL.y + (int) (0.144 * bkgH));
			Point screenRightLR = new Point(backgroundUL.x + (int) (0.95 * bkgW), backgroundUL.y + (int) (0.851 * bkgH));
			int screenRightW = screenRightLR.x - screenRightUL.x;
			int screenRightH = screenRightLR.y - screenRightUL.y;
			areaRightScreen = new Rect(screenRightUL.x, screenRightUL.y, screenRightUL.x + screenRightW, screenRightUL.y + screenRightH);

			// Calculate the picture frame ULs which we will reuse
			int ulx = areaLeftScreen.centerX() - (appG.tutorialPic.getWidth() >> 1);
			int uly = areaLeftScreen.centerY() - (appG.tutorialPic.getHeight() >> 1);
			int picW = appG.tutorialPic.getWidth();
			int picH = appG.tutorialPic.getHeight();
			int frameW = (int) (picW * 0.04f);
			areaPhone1Pic = new Rect(ulx, uly, ulx + picW, uly + picH);
			areaPhone1PicInside = new Rect(areaPhone1Pic.left + frameW, areaPhone1Pic.top + frameW, areaPhone1Pic.right - frameW, areaPhone1Pic.bottom - frameW);

			ulx = areaRightScreen.centerX() - (picW >> 1);
			uly = areaRightScreen.centerY() - (picH >> 1);
			areaPhone2Pic = new Rect(ulx, uly, ulx + picW, uly + picH);
			areaPhone2PicInside = new Rect(areaPhone2Pic.left + frameW, areaPhone2Pic.top + frameW, areaPhone2Pic.right - frameW, areaPhone2Pic.bottom - frameW);

	} catch (Exception e) {}
}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {
			// Coordinates are truncated to ints to match the Rect tests and drawing positions.
			int x = (int) event.getX();
			// Y is in view coordinates, which match the drawing layout.
			int y = (int) event.getY();
			int action = event.getAction();
			// Down only records positions; the long-click listener, fired through
			// super.onTouchEvent, decides whether the send step starts.
			if (action == MotionEvent.ACTION_DOWN) {
				touchDownX = x;
				touchDownY = y;
				userFingerX = x;
				userFingerY = y;
			} else if (MotionEvent.ACTION_MOVE == action) {
				userFingerX = x;
				userFingerY = y;

				// Leaving the left screen completes the press step
				if (!areaLeftScreen.contains(x, y)) {
					if (STEP_1 == currentCompletedStep) {
						currentCompletedStep = STEP_2; // - In drag step
						showingOutgoingFrame = false;
						startFingerSwipingReceive();
					}
				}

				// Show incoming frame
				if (areaRightScreen.contains(x, y)) {
					if (STEP_2 == currentCompletedStep) // - In drag step
						showingIncomingFrame = true;
				}
				invalidate();
			} else if (MotionEvent.ACTION_UP == action) {
				// A release completes the tutorial only after the incoming frame has been shown;
				// releasing elsewhere keeps step 2, so a later drag into the right screen can
				// still finish it.
				if (STEP_2 == currentCompletedStep) { // - In drag step
					if (showingIncomingFrame) {
						showingIncomingFrame = false;
						showingFingerSendSwipe = false;
						showingFingerSendStill = false;
						currentCompletedStep = STEP_3;
						showingDownloadImage = true;
						showingFingerReceiveSwipe = false;
						invalidate();
						// Show download for 2 seconds
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								TutorialAnimationView.this.callBack.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showingDownloadImage = false;
										invalidate();
										showReceivedPictureAndExitTutorial();
									}
								});
							}
						}, 2 * 1000);
					}
				}
			}
		} catch (Exception e) {}

		// Passing the event to the base view keeps its long-press detection running, which is what
		// fires the long-click listener.
		return super.onTouchEvent(event);
	}

	/**
	 * Shows the picture on the right phone and switches the final line to its success text, then
	 * after two seconds asks the activity to dismiss the tutorial on the UI thread.
	 */
	private void showReceivedPictureAndExitTutorial() {

		try {
			showingReceivedPicture = true;
			invalidate();
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					TutorialAnimationView.this.callBack.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callBack.dismissHelpAndTutorial();
						}
					});
				}
			}, 2 * 1000);			
		} catch (Exception e) {}
	}

	private void startFingerSwipingReceive() {
		try {
			// The receive finger starts at the right screen's left edge, at the left screen's
			// centre height.
			virtualFingerX = areaRightScreen.left;  
			virtualFingerY = areaLeftScreen.centerY();
			showingFingerReceiveSwipe = true;
			moveVirtualFingerReceive();
		} catch (Exception e) {}
	}

	/**
	 * Swaps the resting hint for an animated finger that starts at the hint's position and moves
	 * right.
	 */
	private void startFingerSwipingSend() {
		try {
			virtualFingerX = areaLeftScreen.centerX() - (int) (appG.tutorialFinger.getWidth() * 0.2f); 
			virtualFingerY = areaLeftScreen.centerY();
			showingFingerSendStill = false;
			showingFingerSendSwipe = true;
			moveVirtualFingerSend();
		} catch (Exception e) {}
	}					

	/**
	 * Each tick creates a new Timer, moves the finger one fingerStep on the UI thread, and
	 * schedules the next tick while the send swipe is shown and the finger is left of the left
	 * screen's right edge.
	 */
	private void moveVirtualFingerSend() {

		try {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					TutorialAnimationView.this.callBack.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							virtualFingerX = virtualFingerX + fingerStep;
							if (showingFingerSendSwipe && virtualFingerX < areaLeftScreen.right) {
								moveVirtualFingerSend();
							}
							invalidate();
						}
					});
				}
			}, 50);			
		} catch (Exception e) {}

	}

	/**
	 * Like the send swipe, but it stops at the right screen's centre or when a completed release
	 * clears showingFingerReceiveSwipe.
	 */
	private void moveVirtualFingerReceive() {

		try {
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					TutorialAnimationView.this.callBack.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							virtualFingerX = virtualFingerX + fingerStep;
							if (showingFingerReceiveSwipe && virtualFingerX < areaRightScreen.centerX()) {
								moveVirtualFingerReceive();
							}
							invalidate();
						}
					});
				}
			}, 50);			
		} catch (Exception e) {}

	}

	/**
	 * Recycles the bitmaps loadGraphics stored in appG; the null checks cover graphics that never
	 * loaded, and after this onDraw can no longer draw them.
	 */
	public void freeMemory() {

		try {
			if (appG.tutorialBackground != null)
				appG.tutorialBackground.recycle();

			if (appG.tutorialPic != null)
				appG.tutorialPic.recycle();

			if (appG.tutorialIncoming != null)
				appG.tutorialIncoming.recycle();

			if (appG.tutorialFinger != null)
				appG.tutorialFinger.recycle();

			if (appG.tutorialArrow != null)
				appG.tutorialArrow.recycle();
		} catch (Exception e) {}
	}
}
