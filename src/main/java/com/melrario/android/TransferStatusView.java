/*
 * Draws and drives a bottom-of-screen progress panel for sending or receiving a batch of photos or
 * videos over a socket or the non-socket path. The constructor sizes the panel from the screen
 * width, computes every drawing rectangle once, and installs a touch listener that opens a cancel
 * dialog. Transfer code then calls setStatus, incrCurrentPhoto and setCurrentPhotoProgressPercent,
 * which update fields that onDraw reads to paint the thumbnail, two progress bars, status text and
 * a cancel or done button. Animated arrow and diagonal overlays are separate ImageViews added to
 * and removed from the activity's main layout on the UI thread. Once markAsDone is called, later
 * setStatus calls are ignored.
 */
package com.melrario.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TransferStatusView extends ImageView {
	
	/**
	 * Send states are 10 to 12 and receive states 13 to 15; setStatus switches on these plus the
	 * two cancel codes below, and the touch listener and onDraw treat 12 and 15 as finished.
	 */
	public static final int STATUS_SEND_MATCHING = 10;
	public static final int STATUS_SEND_SENDING = 11;
	public static final int STATUS_SEND_COMPLETE = 12;
	public static final int STATUS_RECEIVE_MATCHING = 13;
	public static final int STATUS_RECEIVE_RECEIVING = 14;
	public static final int STATUS_RECEIVE_COMPLETE = 15;

	public static final int MEDIA_TYPE_PHOTOS = 0;
	public static final int MEDIA_TYPE_VIDEOS = 1;
	public int mediaType = MEDIA_TYPE_PHOTOS;
	
	public static final int STATUS_CANCELING = 6;
	public static final int STATUS_CANCELED_BY_SERVER = 7;
	
	public static final int TRANSMISSION_TYPE_SOCKET = 0;
	public static final int TRANSMISSION_TYPE_AWS = 1;
	
	public static final int BAR_TYPE_SENDER = 0; //If you're sending a photo or sending a MMS/MIM here's the bar
	public static final int BAR_TYPE_RECEIVER = 1;
	
	/**
	 * Starts in the receive-matching state, so onDraw shows the close bitmap rather than the done
	 * button until a complete status is set.
	 */
	private int status = STATUS_RECEIVE_MATCHING;

	/**
	 * Latch set only by markAsDone; once true, setStatus returns without changing status or text.
	 */
	private boolean transferCompleteReadyToDie = false;
	
	/**
	 * Zero-based index; onDraw and the complete texts show it plus one, so index 2 of 5 reads
	 * "3/5".
	 */
	private int currentPhotoForDisplay = 0; //Which photo # we're currently sending/receiving
	public int maxPhotos = 0;
	
	//setStickPoint() holds the bar at the current photo.  While stickPoint > 0, each call to incrCurrentPhoto()
	//only counts stickPointNum up until it reaches stickPoint; then stickPoint is reset to -1 (the default)
	//and the bar advances one photo at a time again.
	public int stickPointNum = 1;
	public int stickPoint = -1;
	
	private String statusStr = "Starting...";
	
	private int transmissionType = TRANSMISSION_TYPE_AWS;
	
	public int barType = BAR_TYPE_SENDER;
	
	/**
	 * Starts at 0.6, so the lower bar is drawn 60% full until setOverallProgressPercent or
	 * setCurrentPhotoProgressPercent replaces it.
	 */
	private float percentDoneOverall = 0.6f;  //60%
	private float percentDoneCurrentPhoto = 0.0f; //0%
	
	private AppG appG;
	private MainActivity mainActivity;
	private String objectID;
	private Transport transport; //Can be null!
	
	private int myWidth, myHeight;
	public RectF areaWholeThing;
	private RectF areaCurrentPhotoShadow; //Drop shadow for current photo
	private int gap, gapForDiagonals;
	private RectF areaUpperProgressBar; //Progress bar of current photo (as opposed to whole group of recipients)
	private RectF areaProgressBarBackground; //The background of the progress bar
	private Rect areaStatus, areaCancel;
	private RectF areaWhiteBar, areaWhiteBarShadow;
	
	public Rect areaCurrentPhoto;
	private Rect areaCancelDraw;
	public Bitmap BMPhoto; //An entire view representing the current photo.  This achieves slight variations of the photo + white matte around it
	private Paint paintRainbow, paintBackground, paintWhiteBar, paintWhiteBarShadow, paintProgressBarBackground, paintUpperProgressBar, paintEmptyPhoto, paintText;

	public ArrayList<MsgUser> recipients = null;
	public ArrayList<MsgSendTracker> messageRowsToUpdateAfterSend = null;
	public String textAfterSendPhoneNumber = null;
	
	private TranslateAnimation slidingDiagonalsAnimation;
	private ImageView slidingDiagonalsView;
	
	private RotateAnimation statusViewRotateArrowAnimation;
	private ImageView statusViewRotateArrowView;
	public Rect areaRotatingArrow;
	
	/**
	 * Scratch rectangle reused by every getTextBounds call in onDraw so drawing allocates no new
	 * Rect for text measurement.
	 */
	Rect bounds;
	
	@SuppressLint("ClickableViewAccessibility")
	public TransferStatusView(Context context, MainActivity mainActivity_, AppG appG_, Transport transport_, int barType_, String objectID_, int mediaType_) {
		super(context);
		mainActivity = mainActivity_;
		appG = appG_;
		transport = transport_;
		barType = barType_;
		objectID = objectID_;
		
		// Example for a 1000-pixel screen: width 990, height (int)(990*.16) = 158, and the left
		// margin below is (1000-990)>>1 = 5, which centres the panel.
		myWidth = (int) (appG.iScreenWidth*.99f);
		
		myHeight = (int) (myWidth*.16f);
		
		mediaType = mediaType_;
		
		bounds = new Rect();
		
		Rect statusBarRectangle = new Rect();

		Window window = mainActivity.getWindow();
		// The visible display frame is the window area not covered by system bars, so its height
		// is where the usable screen ends.
		window.getDecorView().getWindowVisibleDisplayFrame(statusBarRectangle);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(myWidth, myHeight);
		
		///setMargins (int left, int top, int right, int bottom)
		lp.setMargins((appG.iScreenWidth - myWidth)>>1, statusBarRectangle.height() - myHeight - mainActivity.heightMenuTab, 0, 0);
		
		setPadding(0, 0, 0, 0);
		setLayoutParams(lp);
		requestLayout();
		
		areaWholeThing = new RectF(0, 0, myWidth, myHeight);
		// All offsets below come from the 158 by 990 example: gap = 9, bar width 891, bar height
		// 71, and the bar starts at x = 495 - 445 = 50.
		gap = (int) (myHeight*.06f);
		
		
		int barW = (int) (myWidth*.9f);
		int barH = (int) (barW*.08f);
		float left = areaWholeThing.centerX() - (barW>>1);
				
		// The thumbnail is a square as tall as the panel minus a gap above and below: 158 - 18 =
		// 140, placed at (50,9)-(190,149).
		int picW = (int) (areaWholeThing.height() - gap - gap); //Size of photo is based off of the size of the surrounding area!
		int gapLeftRightPic = (int) (picW * .05f);
		areaCurrentPhoto = new Rect((int)left, (int)areaWholeThing.top + gap, (int)left + picW, (int)areaWholeThing.top + gap + picW);
		areaCurrentPhotoShadow  = new RectF(areaCurrentPhoto.left + 2, areaCurrentPhoto.top + 2, areaCurrentPhoto.right + 4, areaCurrentPhoto.bottom + 4);
		
		
		// The white bar's bottom sits one small inset (7) above the thumbnail's bottom, so with
		// height 71 it spans y 71 to 142 and the thumbnail overlaps its left end.
		float top = areaCurrentPhoto.bottom - barH - gapLeftRightPic;
		
		areaWhiteBar = new RectF(left, top, left + barW, top + barH);
		areaWhiteBarShadow = new RectF(left + 2, top + 2, left + barW + 4, top + barH + 4); 
		
		//Progress bars
		int cancelAreaW = (int) (areaWhiteBar.height());
		// The progress track gets what is left of the white bar after the thumbnail, two insets
		// and a square cancel slot as wide as the bar is tall: 891 - 140 - 14 - 71 = 666.
		int progressBarW = (int) (areaWhiteBar.width() - picW - gapLeftRightPic - gapLeftRightPic - cancelAreaW);
		gapForDiagonals = (int) (progressBarW*.1f);
		int progressBarH = (int) (progressBarW*.06f);
		left = areaCurrentPhoto.right + gapLeftRightPic*2;
		top = areaWhiteBar.centerY() - (progressBarH>>1);
		// The track is inset by gapForDiagonals (66) on both sides and vertically centred on the
		// white bar, giving roughly (270,87.5)-(804,126.5) in the example.
		areaProgressBarBackground = new RectF(left + gapForDiagonals, top, left + gapForDiagonals + progressBarW - (gapForDiagonals*2), top + progressBarH);
		
		//All Right/Bottom values of RectF's represent the right point and the bottom point, not the width and height of the box
		left = areaCurrentPhoto.right;
		top = areaWhiteBar.top;
		// This strip runs from the thumbnail's right edge to the white bar's right edge and from 2
		// pixels below the top down to the white bar, e.g. (190,2)-(941,71); onDraw fills it left
		// to right for the current item.
		areaUpperProgressBar = new RectF(left, areaWholeThing.top + 2, areaWhiteBar.right, areaWhiteBar.top);
	
		//Status area (rotate arrow + "sending photos...")
		int textAreaH = (int) (areaWhiteBar.top - areaWholeThing.top);
		// The arrow square is 70% of 80% of the strip above the white bar and vertically centred
		// there: 71 gives 39, placed at (199,16)-(238,55).
		int statusH = (int) (textAreaH * .8f); //80%
		int arrowAreaW = (int) (statusH * .7f); //70%
		int arrowY = (int) (areaWholeThing.top + (textAreaH>>1) - (arrowAreaW>>1));
		int arrowLeft = areaCurrentPhoto.right + gap;
		areaRotatingArrow = new Rect(arrowLeft, arrowY, arrowLeft + arrowAreaW, arrowY + arrowAreaW);
		
		// Status text occupies the strip above the white bar from just right of the arrow to the
		// bar's right end, e.g. (247,0)-(941,71); text size is later set to 60% of its height.
		areaStatus = new Rect(areaRotatingArrow.right + gap, (int)areaWholeThing.top, (int)areaWhiteBar.right, (int)areaWhiteBar.top);
		
		int xH = (int)(areaProgressBarBackground.height());
		Rect tmpR = new Rect((int)areaProgressBarBackground.right + (gapForDiagonals>>1), (int)areaProgressBarBackground.top, 
				(int)areaWhiteBar.right, (int)areaProgressBarBackground.bottom);
		// A square of side xH centred in the space right of the track; halving with a shift makes
		// the side even, so xH 39 yields a 38-pixel square near (870,87)-(908,125).
		areaCancelDraw = new Rect(tmpR.centerX() - (xH>>1), tmpR.centerY() - (xH>>1), tmpR.centerX() + (xH>>1), tmpR.centerY() + (xH>>1));
		
		// The touch target is much larger than the drawn icon: it starts xH left of the track's
		// right end and covers the full height to the panel's right edge, e.g. x 765 to 990.
		areaCancel = new Rect((int)areaProgressBarBackground.right - xH, (int)areaWholeThing.top, (int)areaWholeThing.right, (int)areaWholeThing.bottom);
		
		// The done bitmap is stored on the shared appG object and resized to the drawn square, so
		// each new panel replaces the previous one's copy.
		appG.bmDoneButton = BitmapFactory.decodeResource(context.getResources(), R.raw.select, appG.myOptionsBack);
		appG.bmDoneButton = appG.resizeBitmap(appG.bmDoneButton, areaCancelDraw.width(), areaCancelDraw.height());
		
		paintRainbow = new Paint();
		paintRainbow.setColor(mainActivity.getResources().getColor(R.color.melrario_blue));
		paintBackground = new Paint();
		paintBackground.setColor(-7303024);
		paintBackground.setAlpha(230);
		paintWhiteBar = new Paint();
		paintWhiteBar.setColor(0xffffffff);
		paintWhiteBarShadow = new Paint();
		paintWhiteBarShadow.setColor(0xff000000);
		paintWhiteBarShadow.setAlpha(60);
		paintProgressBarBackground = new Paint();
		paintProgressBarBackground.setColor(0xff000000);
		paintProgressBarBackground.setAlpha(80);
		paintUpperProgressBar = new Paint();
		paintUpperProgressBar.setColor(0xff444444);
		paintUpperProgressBar.setAlpha(110);
		paintEmptyPhoto = new Paint();
		paintEmptyPhoto.setColor(0xff000000);
		paintText = new Paint();
		paintText.setStyle(Paint.Style.FILL);
		paintText.setColor(0xffffffff); 
		paintText.setAntiAlias(true);  //Smooth text edges
		// Text height is tied to the status strip so the string and the "n/max" counter scale with
		// screen width.
		paintText.setTextSize((int)(areaStatus.height() * .6f));
		paintText.setTypeface(appG.custFont);
		
		setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Any exception during touch handling is swallowed, so a bad event never crashes
				// the view.
				try { 
					int x = (int)e.getX();
					int y = (int)e.getY();
					switch (e.getAction())
					{
						// The down event is consumed by the final return true; Android only
						// delivers the matching up event when the down was consumed.
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_UP:
							// Cancel triggers on release inside areaCancel, not on press, and a
							// release in a completed state does nothing.
							if (areaCancel.contains(x, y)) {
								//Once the transfer is complete, the done button does not offer to cancel
								if (STATUS_RECEIVE_COMPLETE != status && STATUS_SEND_COMPLETE != status) {
									askUserIfTheyWantToCancel();
								}
							}
							break;
					}
				} catch (Exception ex) {
				}
				// Every touch is consumed, so touches on the panel never reach views behind it.
				return true;
			}
		});
		
		// Builds the framed black placeholder thumbnail so BMPhoto exists before the first real
		// image arrives.
		setCurrentPhoto(null);
	}
				
	/**
	 * Only the Yes button acts, choosing send or receive cancellation from barType; No leaves the
	 * transfer running.
	 */
	public void askUserIfTheyWantToCancel() {
		try
		{
			mainActivity.runOnUiThread(new Runnable() {  //May be called from a socket thread, so the dialog is shown on the UI thread
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity.mContext);
					// Non-cancelable means back or an outside tap cannot dismiss it; the user must
					// pick Yes or No.
					alert.setCancelable(false);
					if(barType == BAR_TYPE_SENDER) {
						alert.setTitle(mainActivity.getString(R.string.STOP_SENDING_PHOTOS_TITLE));
					} else if(BAR_TYPE_RECEIVER == barType) {
						alert.setTitle(mainActivity.getString(R.string.STOP_RECEIVING_PHOTOS_TITLE));
					}
					alert.setPositiveButton(mainActivity.getString(R.string.YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if(barType == BAR_TYPE_SENDER) {
								cancelAllSending();
							} else if(BAR_TYPE_RECEIVER == barType) {
								cancelAllReceiving();
							}
						}
					});
	
					alert.setNegativeButton(mainActivity.getString(R.string.NO), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					alert.show();
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops both transports for an outgoing batch: the socket server if one exists, then the
	 * upload, then schedules this panel's removal by objectID after the cancel delay.
	 */
	private void cancelAllSending() {
		try
		{
			if(mainActivity.socketServerThread != null) mainActivity.socketServerThread.cancelServer();
			
			// With a null transport only the socket server is stopped and the panel is not removed
			// here.
			if(transport != null) {
				transport.cancelAWSUpload();              
				transport.removeTransferStatusView(Transport.AUTO_REMOVE_CANCEL_DELAY_MILLIS, "tsv1", objectID);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops every incoming path: the socket client, the transport's download, and any conversation
	 * manager's pending downloads; removal is requested with an empty id.
	 */
	public void cancelAllReceiving() {
		try
		{
			if(mainActivity.socketClientTask != null) mainActivity.socketClientTask.cancelClient();
			
			if(transport != null) {
				transport.cancelAWSDownload();         
				transport.removeTransferStatusView(Transport.AUTO_REMOVE_CANCEL_DELAY_MILLIS, "tsv1", "");
			}
	
			if(mainActivity.msgConversationManager != null) mainActivity.msgConversationManager.msgTransport.cancelAllDownloads();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		try
		{
			// Corner radius is 5% of panel height, about 7.9 for a 158-pixel panel, shared by
			// every rounded shape.
			float rx = areaWholeThing.height()*.05f; //For roundRects
			
			// Shapes are painted back to front, so each later layer covers earlier ones:
			// background, shadows, white bar, track, thumbnail, fills, text, button.
			canvas.drawRoundRect(areaWholeThing, rx, rx, paintBackground);
			canvas.drawRoundRect(areaWhiteBarShadow, rx, rx, paintWhiteBarShadow);
			canvas.drawRoundRect(areaWhiteBar, rx, rx, paintWhiteBar);
			canvas.drawRoundRect(areaProgressBarBackground, rx, rx, paintProgressBarBackground);
			
			//Current Photo
			if(null == BMPhoto) {
				//No empty photo is drawn
			} else {
				// The shadow rectangle is offset 2 pixels and widened by 4, so it peeks out right
				// and below the thumbnail.
				canvas.drawRoundRect(areaCurrentPhotoShadow, rx, rx, paintWhiteBarShadow);
				canvas.drawBitmap(BMPhoto, areaCurrentPhoto.left, areaCurrentPhoto.top, null);
			}
			
			//Overall Progress Bar
			canvas.drawRoundRect(new RectF(areaProgressBarBackground.left, areaProgressBarBackground.top, areaProgressBarBackground.left + areaProgressBarBackground.width()*percentDoneOverall, areaProgressBarBackground.bottom), rx, rx, paintRainbow);
	
			//Current photo progress bar
			canvas.drawRoundRect(new RectF(areaUpperProgressBar.left, areaUpperProgressBar.top, areaUpperProgressBar.left + areaUpperProgressBar.width()*percentDoneCurrentPhoto, areaUpperProgressBar.bottom), rx, rx, paintUpperProgressBar);
			
			// Measures the text so its baseline can be placed half the text height below the strip
			// centre, vertically centring the glyphs.
			paintText.getTextBounds(statusStr, 0, statusStr.length(), bounds);
			canvas.drawText(statusStr, areaStatus.left + gap, areaStatus.top + (areaStatus.height()>>1) + ((bounds.bottom - bounds.top)>>1), paintText);

			// The counter appears only while sending or receiving, right-aligned one gap in from
			// the strip's right edge.
			if(STATUS_SEND_SENDING == status) {
				String str = (currentPhotoForDisplay + 1) + "/" + maxPhotos;
				paintText.getTextBounds(str, 0, str.length(), bounds);
				canvas.drawText(str, areaStatus.right - bounds.width() - gap, areaStatus.top + (areaStatus.height()>>1) + ((bounds.bottom - bounds.top)>>1), paintText);
			} else if (STATUS_RECEIVE_RECEIVING == status) {
				String str = (currentPhotoForDisplay + 1) + "/" + maxPhotos;
				paintText.getTextBounds(str, 0, str.length(), bounds);
				canvas.drawText(str, areaStatus.right - bounds.width() - gap, areaStatus.top + (areaStatus.height()>>1) + ((bounds.bottom - bounds.top)>>1), paintText);
			}

			//Cancel [X] / done button
			if((STATUS_RECEIVE_COMPLETE == status) || (STATUS_SEND_COMPLETE == status)) {
				canvas.drawBitmap(appG.bmDoneButton, new Rect(0,0,appG.bmCloseX.getWidth(), appG.bmCloseX.getHeight()), areaCancelDraw, null);
			} else {
				canvas.drawBitmap(appG.bmCloseX, new Rect(0,0,appG.bmCloseX.getWidth(), appG.bmCloseX.getHeight()), areaCancelDraw, null);
			}
		}
		catch(Exception ex)
		{
			mainActivity.utils.reportException(ex, "TransferStatusView", "onDraw");
		}
	}
	
	/**
	 * Sets status and derives the display text, choosing singular or plural wording from maxPhotos
	 * and mediaType, then requests a redraw on the UI thread; complete states also call
	 * doneTransferring.
	 */
	public void setStatus(final int status_, int transmissionType_) { //TRANSMISSION_TYPE_SOCKET or TRANSMISSION_TYPE_AWS for determing which words to change
		try
		{
			if(!transferCompleteReadyToDie) {  //If we've marked this as done, it can't be set to anything else
				// The default is TRANSMISSION_TYPE_AWS; after one socket update, later calls keep
				// socket, so the text stays with the two-dot suffix.
				if(transmissionType != TRANSMISSION_TYPE_SOCKET) transmissionType = transmissionType_; //Once this flag is set to socket, it stays that way
				
				String ellipsisStr = "...";
				if(TRANSMISSION_TYPE_SOCKET == transmissionType) ellipsisStr = "..";
		
				// Status is stored before the switch, so an unknown code still changes what onDraw
				// and the touch listener see while leaving the old text.
				status = status_;
				switch (status_) {
					case STATUS_SEND_MATCHING:
						if(1 == maxPhotos) {
							if(mediaType == MEDIA_TYPE_PHOTOS) {
								statusStr = mainActivity.getString(R.string.PHOTO_SENDING_NUM_IBAR) + ellipsisStr;
							} else {
								statusStr = mainActivity.getString(R.string.VIDEO_SENDING_NUM_IBAR) + ellipsisStr;
							}
						} else {
							String tmpStr;
							if(mediaType == MEDIA_TYPE_PHOTOS) {
								tmpStr = mainActivity.getString(R.string.PHOTOS_SENDING_NUM_IBAR);
							} else {
								tmpStr = mainActivity.getString(R.string.VIDEOS_SENDING_NUM_IBAR);
							}
							//Replace the parenthesized part of the string with the number
							int rightParen = tmpStr.indexOf(')') + 1;
							// The plus one lets a ")" at the very end still point just past it; if
							// no ")" exists the index becomes 0 and the whole template is appended
							// after the number.
							if(rightParen > tmpStr.length()) rightParen = tmpStr.length(); 
							statusStr = tmpStr.substring(0, tmpStr.indexOf('('));
							statusStr += maxPhotos;
							statusStr += tmpStr.substring(rightParen, tmpStr.length());
							statusStr += ellipsisStr;
						}
						break;
					case STATUS_SEND_SENDING:
						if(mediaType == MEDIA_TYPE_PHOTOS) {
							statusStr = mainActivity.getString(R.string.PHOTOS_SENDING_IBAR) + ellipsisStr;
						} else {
							statusStr = mainActivity.getString(R.string.VIDEOS_SENDING_IBAR) + ellipsisStr;
						}
						break;
					case STATUS_SEND_COMPLETE:
						if(maxPhotos == 1) {
							if(mediaType == MEDIA_TYPE_PHOTOS) {
								statusStr = mainActivity.getString(R.string.ONE_PHOTO_SENT_IBAR);
							} else {
								statusStr = mainActivity.getString(R.string.ONE_VIDEO_SENT_IBAR);
							}
						} else {
							String tmpStr;
							if(mediaType == MEDIA_TYPE_PHOTOS) {
								tmpStr = mainActivity.getString(R.string.PHOTOS_SENT_IBAR);
							} else {
								tmpStr = mainActivity.getString(R.string.VIDEOS_SENT_IBAR);
							}
							int rightParen = tmpStr.indexOf(')') + 1;
							if(rightParen > tmpStr.length()) rightParen = tmpStr.length(); 
							statusStr = tmpStr.substring(0, tmpStr.indexOf('('));
							// Complete texts use the shown index plus one, not maxPhotos, so they
							// report how far the counter got.
							statusStr += currentPhotoForDisplay + 1;
							statusStr += tmpStr.substring(rightParen, tmpStr.length());							
						}
						doneTransferring();
						break;
					case STATUS_CANCELING:
						// Canceling shows only the dot suffix.
						statusStr = "" + ellipsisStr;
						break;
					case STATUS_CANCELED_BY_SERVER:
						statusStr = "Server canceled" + ellipsisStr;
						break;
					case STATUS_RECEIVE_MATCHING:
						statusStr = mainActivity.getString(R.string.MATCHING) + ellipsisStr;
						break;
					case STATUS_RECEIVE_RECEIVING:
						if(mediaType == MEDIA_TYPE_PHOTOS) {
							statusStr = mainActivity.getString(R.string.PHOTOS_RECEIVING_IBAR) + ellipsisStr;
						} else {
							statusStr = mainActivity.getString(R.string.VIDEOS_RECEIVING_IBAR) + ellipsisStr;
						}
						break;
					case STATUS_RECEIVE_COMPLETE:
						if(maxPhotos == 1) {
							if(mediaType == MEDIA_TYPE_PHOTOS) {
								statusStr = mainActivity.getString(R.string.ONE_PHOTO_SAVED_IBAR);
							} else {
								statusStr = mainActivity.getString(R.string.ONE_VIDEO_SAVED_IBAR);
							}
						} else {
							String tmpStr;
							if(mediaType == MEDIA_TYPE_PHOTOS) {
								tmpStr = mainActivity.getString(R.string.PHOTOS_SAVED_IBAR);
							} else {
								tmpStr = mainActivity.getString(R.string.VIDEOS_SAVED_IBAR);
							}
							int rightParen = tmpStr.indexOf(')') + 1;
							if(rightParen > tmpStr.length()) rightParen = tmpStr.length(); 
							statusStr = tmpStr.substring(0, tmpStr.indexOf('('));
							statusStr += currentPhotoForDisplay + 1;
							statusStr += tmpStr.substring(rightParen, tmpStr.length());							
						}
						doneTransferring();
						break;
				}
				// Posted to the UI thread because setStatus may be called from a transfer thread
				// where invalidate cannot be used directly.
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						invalidate();
					}
				});
			}
		}
		catch(Exception ex)
		{
			mainActivity.utils.reportException(ex, "TransferStatusView", "setStatus");
		}
	}
		
	/**
	 * Rebuilds BMPhoto as a new bitmap the size of areaCurrentPhoto: a frame drawn by appG, then
	 * either a black fill or the image scaled to fill the hole.
	 */
	public void setCurrentPhoto(Bitmap bm_) {
		try
		{
			//Builds a new bitmap with frame and photo
			int frameW = (int) (areaCurrentPhoto.width() * 0.04f);
			
			int innerPhotoW = areaCurrentPhoto.width() - (frameW*2);
			int innerPhotoH = areaCurrentPhoto.height() - (frameW*2);
			
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			BMPhoto = Bitmap.createBitmap(areaCurrentPhoto.width(), areaCurrentPhoto.height(), conf);
			Canvas canvas = new Canvas(BMPhoto);
			
			appG.drawPhotoFrameWithHole(canvas, BMPhoto.getWidth()>>1, BMPhoto.getHeight()>>1, BMPhoto.getWidth(), BMPhoto.getHeight(), false, frameW, true);
			
			if(bm_ == null) {
				canvas.drawRect(new Rect(frameW, frameW, frameW + innerPhotoW, frameW + innerPhotoH), paintEmptyPhoto);
			} else {
				// Scaling ignores aspect ratio; the inner area is always filled exactly.
				Bitmap tmpBM = Bitmap.createScaledBitmap(bm_, innerPhotoW, innerPhotoH, true);
				canvas.drawBitmap(tmpBM, (BMPhoto.getWidth()>>1) - (tmpBM.getWidth()>>1) , (BMPhoto.getHeight()>>1) - (tmpBM.getHeight()>>1), null);
				// createScaledBitmap can return the source when sizes already match, so only a
				// distinct copy is recycled and the caller's bitmap is kept.
				if(tmpBM != bm_) mainActivity.utils.recycleBitmap(tmpBM);
			}
		}
		catch(Exception ex)
		{
			mainActivity.utils.reportException(ex, "TransferStatusView", "setCurrentPhoto");
		}
	}
	
	/**
	 * Stops both overlays, hands the final text to the top banner, and sets the banner's transfer
	 * state to 3 on the UI thread.
	 */
	private void doneTransferring() {
		killRotatingArrow();
		killSlidingDiagonals();
		mainActivity.viewTopBanner.setResultsStr(statusStr);
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				mainActivity.viewTopBanner.setTransferState(3);
			}
		});
	}

	
	/**
	 * With the example in the earlier comment: calling this at index 2 sets stickPoint 2; the next
	 * incrCurrentPhoto raises stickPointNum to 2, the one after clears stickPoint, and only the
	 * third call moves to index 3.
	 */
	public void setStickPoint() {
		stickPoint = currentPhotoForDisplay;
		stickPointNum = 1;
	}
	
	public void incrCurrentPhoto() {
		try
		{
			// A stick point of 0 is not greater than zero, so calling setStickPoint at the first
			// item does not hold the bar.
			if(stickPoint > 0) {
				if(stickPointNum < stickPoint) {
					stickPointNum++;
				} else {
					stickPoint = -1;
				}
			} else {
				// The index never passes maxPhotos - 1, so extra calls at the last item leave it
				// there while still resetting the current bar.
				if(currentPhotoForDisplay < maxPhotos - 1) {
					currentPhotoForDisplay++;
				}
			}
			percentDoneCurrentPhoto = 0f; //0%
		}
		catch(Exception ex)
		{
			mainActivity.utils.reportException(ex, "TransferStatusView", "incrCurrentPhoto");
		}
	}
	
	/**
	 * True when both ids match after trimming whitespace; both must be non-null.
	 */
	public boolean okToRemove(String objectID_) {
		return objectID.trim().equals(objectID_.trim());
	}

	public void setObjectID(String objectID_) {
		objectID = objectID_;
	}

	public void markAsDone() {
		transferCompleteReadyToDie = true;
	}
	
	public boolean isDone() {
		return transferCompleteReadyToDie;
	}
	
	/**
	 * A 500 ms alpha animation fades the panel in, and bringToFront moves it above its siblings in
	 * the parent.
	 */
	public void fadeIn() {
		this.setVisibility(View.VISIBLE);
		Animation a = new AlphaAnimation(0.00f, 1.00f);
		a.setDuration(500);
		this.startAnimation(a);
		this.bringToFront();
	}
	
	/**
	 * Sender and receiver branches compute the same thing: the current bar gets the clamped
	 * fraction, and the overall bar gets the item's start share plus that fraction of one item's
	 * share.
	 */
	public void setCurrentPhotoProgressPercent(float percent_, int photoIdx_) {
		if(barType == BAR_TYPE_SENDER) {
			// Progress reported for any item other than the shown one resets the current bar to
			// zero; values below zero are not clamped.
			if(photoIdx_ != currentPhotoForDisplay) {
				percent_ = 0f;
			} else if(percent_ > 1.0f) {
				percent_ = 1.0f;
			}
			
			percentDoneCurrentPhoto = percent_;
			// With maxPhotos 0 and index 0 this branch sets the overall bar to full, avoiding a
			// division by zero.
			if(currentPhotoForDisplay == maxPhotos) {
				setOverallProgressPercent(1.0f);
			} else {
				// Example: 4 items, index 1, fraction 0.5 gives 0.25 + 0.25 * 0.5 = 0.375; nothing
				// here invalidates, so the bars change on the next draw.
				float thisOverallTick = currentPhotoForDisplay/(float)maxPhotos;
			    float nextOverallTick = thisOverallTick + 1f/(float)maxPhotos;
				float diff = nextOverallTick - thisOverallTick;
				float distance = diff * percent_;
				setOverallProgressPercent(thisOverallTick + distance);  //The upper status bar maxes out before the overall does
			}
		} else if(TransferStatusView.BAR_TYPE_RECEIVER == barType) {
			if(photoIdx_ != currentPhotoForDisplay) {
				percent_ = 0f;
			} else if(percent_ > 1.0f) {
				percent_ = 1.0f;
			}
			
			percentDoneCurrentPhoto = percent_;
			if(currentPhotoForDisplay == maxPhotos) {
				setOverallProgressPercent(1.0f);
			} else {
				float thisOverallTick = currentPhotoForDisplay/(float)maxPhotos;
			    float nextOverallTick = thisOverallTick + 1f/(float)maxPhotos;
				float diff = nextOverallTick - thisOverallTick;
				float distance = diff * percent_;
				setOverallProgressPercent(thisOverallTick + distance);  //The upper status bar maxes out before the overall does
			}
		}
	}

	/**
	 * Stored unclamped; onDraw multiplies the track width by this value directly.
	 */
	public void setOverallProgressPercent(float percent_) {
		percentDoneOverall = percent_;
	}
	
	/**
	 * Adds a separate ImageView of diagonal stripes over the track, posted to the UI thread
	 * because it changes the activity's layout.
	 */
	public void addSlidingDiagonals() 
	{
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				slidingDiagonalsView = new ImageView(mainActivity.mContext);
				// The stripe bitmap is one gapForDiagonals wider than the track and starts that
				// far to its left, leaving room to slide without exposing an empty edge.
				int diagonalsW = (int) mainActivity.transferStatusView.areaProgressBarBackground.width() + (gapForDiagonals*1);
				Bitmap bm = ScalingUtilities.createScaledBitmap(mainActivity.appG.bmStatusDiagonals, diagonalsW, (int) mainActivity.transferStatusView.areaProgressBarBackground.height(), ScalingUtilities.ScalingLogic.CROP);
				slidingDiagonalsView.setImageBitmap(bm);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				//Position the diagonals over the progress bar
				lp.setMargins((int)areaProgressBarBackground.left - gapForDiagonals, mainActivity.appG.iScreenHeight - mainActivity.utils.getStatusBarHeight() - mainActivity.heightMenuTab - (int)mainActivity.transferStatusView.areaWholeThing.height() + (int)mainActivity.transferStatusView.areaProgressBarBackground.top, 0, 0);
				slidingDiagonalsView.setLayoutParams(lp);
				
				//horizontal slide
				slidingDiagonalsAnimation = new TranslateAnimation(
						0.0f, (int)(diagonalsW*.1f),
						0.0f, 0.0f
						); 
				slidingDiagonalsAnimation.setDuration(1000l);
				slidingDiagonalsAnimation.setRepeatCount(Animation.INFINITE);
				slidingDiagonalsAnimation.setRepeatMode(Animation.RESTART);
				slidingDiagonalsAnimation.setInterpolator(new LinearInterpolator());
				slidingDiagonalsView.startAnimation(slidingDiagonalsAnimation);

		        ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
		        layout.addView(slidingDiagonalsView);
			}
		});
	}

	/**
	 * Cancels and removes the stripe overlay on the UI thread; the null check and nulling the
	 * field make repeated calls harmless and let a later add create a fresh view.
	 */
	public void killSlidingDiagonals() {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(mainActivity.transferStatusView.slidingDiagonalsView != null)
				{
					if(slidingDiagonalsAnimation != null) slidingDiagonalsAnimation.cancel();
					mainActivity.transferStatusView.slidingDiagonalsView.clearAnimation();
					ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
					mainActivity.transferStatusView.slidingDiagonalsView.setVisibility(View.INVISIBLE);
					
					layout.removeView(mainActivity.transferStatusView.slidingDiagonalsView);
					mainActivity.transferStatusView.slidingDiagonalsView = null;
				}
			}
		});
	}
	
	/**
	 * Adds the spinning arrow as its own view placed over areaRotatingArrow, converting the
	 * panel-relative top to screen space the same way as the stripes.
	 */
	public void addRotatingArrow() 
	{
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				statusViewRotateArrowView = new ImageView(mainActivity.mContext);
				Bitmap bm = ScalingUtilities.createScaledBitmap(mainActivity.appG.bmRotatingArrow, mainActivity.transferStatusView.areaRotatingArrow.width(), mainActivity.transferStatusView.areaRotatingArrow.height(), ScalingUtilities.ScalingLogic.FIT);
				statusViewRotateArrowView.setImageBitmap(bm);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(mainActivity.transferStatusView.areaRotatingArrow.left, 
						mainActivity.appG.iScreenHeight - mainActivity.utils.getStatusBarHeight() - mainActivity.heightMenuTab - (int)mainActivity.transferStatusView.areaWholeThing.height() + mainActivity.transferStatusView.areaRotatingArrow.top, 0, 0);
				statusViewRotateArrowView.setLayoutParams(lp);

				// The pivot is the centre of the scaled bitmap, e.g. 19,19 for a 39-pixel arrow,
				// so it spins in place once per second.
				statusViewRotateArrowAnimation = new RotateAnimation(0, 360, bm.getWidth()>>1, bm.getHeight()>>1); 
				statusViewRotateArrowAnimation.setDuration(1000l);
				statusViewRotateArrowAnimation.setRepeatCount(Animation.INFINITE);
				statusViewRotateArrowAnimation.setRepeatMode(Animation.RESTART);
				statusViewRotateArrowAnimation.setInterpolator(new LinearInterpolator());
				statusViewRotateArrowView.startAnimation(statusViewRotateArrowAnimation);

		        ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
		        layout.addView(statusViewRotateArrowView);
			}
		});
	}

	/**
	 * Cancels, hides and removes the arrow overlay on the UI thread, then clears the field so
	 * another call does nothing.
	 */
	public void killRotatingArrow() {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if(mainActivity.transferStatusView.statusViewRotateArrowView != null)
				{
					statusViewRotateArrowAnimation.cancel();
					mainActivity.transferStatusView.statusViewRotateArrowView.clearAnimation();
					ViewGroup layout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
					mainActivity.transferStatusView.statusViewRotateArrowView.setVisibility(View.INVISIBLE);
					
					layout.removeView(mainActivity.transferStatusView.statusViewRotateArrowView);
					mainActivity.transferStatusView.statusViewRotateArrowView = null;
				}
			}
		});
	}
	
	public String getStatusStr() {
		return statusStr;
	}
	
	/**
	 * Zero-based; add one for the number shown on screen.
	 */
	public int getCurrentPhotoForDisplayIdx() {
		return currentPhotoForDisplay;
	}
	
	public int getMediaType() {
		return mediaType;
	}
}
