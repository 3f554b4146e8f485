/*
 * Draws and handles taps on a fixed-height banner across the top of the main screen. The banner
 * has a center title, a left action (menu, back, cancel or unselect) and a right action (help, new
 * message, skip or add). The host activity reports mode changes through the setters: category,
 * folder state, transfer state, selection count, conversation, signup and favorites pages. Each
 * setter stores a field, and onDraw reads those fields in a fixed priority order to decide what to
 * draw. The touch listener checks the same fields in a matching order against two hit rectangles
 * built in initialize, then calls back into the activity and its managers. A tap on the left area
 * can also slide a popup menu in or out below the banner.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Only the four-argument constructor sets up the activity, paints, bitmaps, hit areas and touch
 * handler; the two AttributeSet constructors leave all of these unset.
 */
public class ViewTopBanner extends ImageView
{
    /**
     * Values for state: 0 shows the menu icon with the category icon and title, and 1 shows a back
     * icon with the folder name.
     */
    public final static int STATE_MAIN_FOLDER = 0;
    public final static int STATE_SUB_FOLDER = 1;
    /**
     * Values for transferState: MATCHING and TRANSFERRING put a cancel label on the left, and
     * COMPLETE shows resultsStr in the center.
     */
    public final static int TRANSFER_STATE_READY = 0;
    public final static int TRANSFER_STATE_MATCHING = 1;
    public final static int TRANSFER_STATE_TRANSFERRING = 2;
    public final static int TRANSFER_STATE_COMPLETE = 3;
    
    /**
     * Values for buttonToShow, the right-hand action; onDraw tests HELP and ADD_MESSAGE by their
     * literal values 1 and 0, and NONE draws nothing.
     */
    private final static int SHOW_BUTTON_HELP = 0;
    private final static int SHOW_BUTTON_ADD_MESSAGE = 1;
    private final static int SHOW_BUTTON_NONE = 2;
    private final static int SHOW_BUTTON_FAVORITES_SKIP = 3;
    private final static int SHOW_BUTTON_FAVORITES_ADD = 4;

    
	private Context _context;
	
	private MainActivity mainActivity;
	
	/**
	 * Banner size in pixels, taken from the constructor; every bitmap size, text size and hit area
	 * below is derived from these two values.
	 */
	public int ViewWidth;
	public int ViewHeight;
	
	public Bitmap logo;
	public Bitmap navbutton;
	
	public Bitmap bmButtonBack;
	public Bitmap bmButtonHelp;

	public Bitmap bmButtonNewMessage;
	
	/**
	 * Hit rectangles built in initialize; the touch handler tests taps against the left and right
	 * ones.
	 */
	private Rect areaLogo;
	private Rect areaActionLeft;
	private Rect areaActionRight;
	
	/**
	 * X center of the menu icon, chosen so it lines up with the center of the back icon.
	 */
	private int leftButtonCenterX;
	
	/**
	 * Scratch rectangle shared by all text measuring in onDraw and its helpers; its contents are
	 * only meaningful right after the getTextBounds call that filled it.
	 */
	private Rect bounds;
	private Paint labelPaint;
	private Paint paintText;
	private Paint paintActionText;
	
	private int state = 0;
	private int categoryIdx = 0;
	private String sFolder;
	private String categoryTitle = "";
	
	// transfer state (ready, matching, transferring, complete)
	private int transferState = TRANSFER_STATE_READY;
	private int numSelected = 0;
	private String resultsStr = "";
	/**
	 * Selects the right-hand action, one of the SHOW_BUTTON values; set by setCategory, the
	 * conversation setter and the favorites setters.
	 */
	private int buttonToShow = 0;
	
	private String conversationTitle = "";
	
	public boolean showingPopup = false;
	/**
	 * True while a show or hide animation runs; togglePopupMenu ignores taps until it is cleared.
	 */
	private boolean popupMoving = false;
	
	public boolean sortByFolderTest = false;
	
	LinearLayout popupLayout;
	
	/**
	 * Inset from the right screen edge for the right-hand icons, equal to 20% of the back icon
	 * width, set in initialize.
	 */
	private int marginLeft = 0;
	
	/**
	 * The signup and add-favorites modes override the normal left and center drawing and take
	 * priority in the touch handler.
	 */
	private boolean showingSignupPage = false;
	public boolean showingAddFavoritesPage = false;
	
    ViewTopBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    ViewTopBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	/**
	 * Sets up paints, banner size, bitmaps and hit areas, then installs the touch handler.
	 * mainActivity must be assigned before setCategory, which reads its string resources.
	 * initialize must run after ViewWidth and ViewHeight are set, because it sizes everything from
	 * them.
	 */
	public ViewTopBanner(Context context, MainActivity al, int iTile, int iBannerHeight) 
	{
		super(context);	
		_context = context;
		mainActivity = al;
	
		setBackgroundColor( mainActivity.getResources().getColor( R.color.top_banner_background ));
		
	    bounds = new Rect();

	    labelPaint = new Paint();
	    labelPaint.setStyle(Style.FILL);
	    labelPaint.setColor(Color.WHITE);
	    labelPaint.setAntiAlias(true);
	    labelPaint.setTypeface(al.appG.custFont);
	    
	    paintActionText = new Paint();
	    paintActionText.setStyle(Style.FILL);
	    paintActionText.setColor(Color.WHITE);
	    paintActionText.setAntiAlias(true);
	    paintActionText.setTypeface(al.appG.custFont);
	    
	    paintText = new Paint();
	    paintText.setStyle(Style.FILL);
	    paintText.setColor(Color.WHITE);
	    paintText.setAntiAlias(true);
	    paintText.setTypeface(al.appG.custFont);
	    // Text is 40% of the banner height; for example, a 120 px banner gives 48 px text.
	    paintText.setTextSize( (int)(iBannerHeight * .40f) );
	    
	    ViewWidth = iTile;
	    ViewHeight = iBannerHeight;
	    
	    setCategory(0);
	    
	    initialize();
	    
		// Acts only on ACTION_DOWN and returns false, so the listener never consumes the event.
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int x = (int)event.getX();
				int y = (int)event.getY();

				if(event.getAction() == MotionEvent.ACTION_DOWN) {

					// Branches are tested in priority order and only the first match runs. While
					// the signup page is shown, a left tap on any tab other than 2 therefore does
					// nothing.
					if( showingSignupPage && areaActionLeft.contains(x, y) ){
						if( 2 == (ViewTopBanner.this.mainActivity.viewMenuTabs.getSelectedTabIdx()) )
						{
							ViewTopBanner.this.mainActivity.msgConversationManager.hideSignupPage();
							ViewTopBanner.this.mainActivity.msgConversationManager.hideKeyboardEditCode();
							ViewTopBanner.this.mainActivity.msgConversationManager.hideKeyboardEditPhone();
							ViewTopBanner.this.mainActivity.msgConversationManager.showImportPage();
						}
					}
					else if( MainActivity.showingConversation && 2 == (ViewTopBanner.this.mainActivity.viewMenuTabs.getSelectedTabIdx()) && areaActionLeft.contains(x, y) ){
						// A left tap while a conversation is open on tab 2 closes it and returns
						// to the friends page.
						ViewTopBanner.this.mainActivity.msgConversationManager.dismissConversation();
						ViewTopBanner.this.mainActivity.msgContactsManager.showFriendsPage();
					}
					else if ( (TRANSFER_STATE_MATCHING == transferState) && areaActionLeft.contains(x, y) ) {
						
						// The receive area may be absent, in which case the cancel prompt is not
						// offered.
						if(ViewTopBanner.this.mainActivity.viewReceiveArea!=null) {
							ViewTopBanner.this.mainActivity.viewReceiveArea.askUserIfTheyWantToCancelObjectMatch();
						}
						
					}
					else if( TRANSFER_STATE_TRANSFERRING == transferState && areaActionLeft.contains(x, y) )
					{
						if( ViewTopBanner.this.mainActivity.transferStatusView != null )
							ViewTopBanner.this.mainActivity.transferStatusView.askUserIfTheyWantToCancel();
					}
					else if ( numSelected > 0 && ViewTopBanner.this.areaActionLeft.contains(x, y) ) {

						// Clears every thumbnail selection, refreshes whichever grid adapters
						// exist, and redraws; numSelected itself is not changed here.
						ViewTopBanner.this.mainActivity.adapter._thumbnails.resetAllSelected();
						ViewTopBanner.this.mainActivity.adapter.notifyDataSetChanged();
						
						if( ViewTopBanner.this.mainActivity.msgConversationManager.importGridViewAdapter != null )  
						    ViewTopBanner.this.mainActivity.msgConversationManager.importGridViewAdapter.notifyDataSetChanged();
						if( ViewTopBanner.this.mainActivity.msgContactsManager.msgGridViewAdapter != null )  
						    ViewTopBanner.this.mainActivity.msgContactsManager.msgGridViewAdapter.notifyDataSetChanged();
						    		
						invalidate();
					}
					else if ( 1 == state && ViewTopBanner.this.areaActionLeft.contains(x, y) ) {
						// Going back also drops a finished transfer's results, so they are not
						// shown after leaving the folder.
						if( TRANSFER_STATE_COMPLETE == transferState )
							transferState = TRANSFER_STATE_READY; 
						
						ViewTopBanner.this.mainActivity.onBackPressed();
					}
					else if (ViewTopBanner.this.areaActionRight.contains(x, y) ) {
						
						// In the right area, categories 0 and 1 open help, and category 2's
						// add-favorites page runs the favorites action. Otherwise a zoomed view is
						// backed out of.
						if( 0 == categoryIdx || 1 == categoryIdx )
						{
							ViewTopBanner.this.mainActivity.showHelp( false );
						}
						else if ( 2 == categoryIdx && showingAddFavoritesPage )
						{
							ViewTopBanner.this.mainActivity.msgContactsManager.handleAddFavoritesButton();
						}
						else if ( ViewTopBanner.this.mainActivity.zoomed )
						{
							ViewTopBanner.this.mainActivity.onBackPressed();
						}
					}
					else if ( ViewTopBanner.this.areaActionLeft.contains(x, y) ) {
						// Reached only when no mode above claimed the left tap.
						ViewTopBanner.this.togglePopupMenu();
					}
				}
				
				return false;
			}
		});
	}
 
	private void togglePopupMenu()
	{
		// Taps during an animation are dropped, so a show and a hide never overlap.
		if( !popupMoving )
		{
			if ( showingPopup ) {
				dismissPopup();
				System.out.println( "ViewTopBanner: showingPopup is " + showingPopup );		
			} else {
				showPopup();
				System.out.println( "ViewTopBanner: showingPopup is " + showingPopup );							
			}
		}
	}

	public void dismissPopup()
	{
		// Slides from its resting position just below the banner up past the top by the popup's
		// own height, so it ends fully hidden. popupLayout must already exist, which means showPopup
		// has to have run first.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -1*(ViewHeight+popupLayout.getHeight()));
		// The hide takes 300 ms, faster than the 500 ms show.
		anim.setDuration(300);
		anim.setAnimationListener(new AnimationListener()
		{
			public void onAnimationEnd(Animation animation)
			{
				// Hidden only after the slide ends, so the popup stays visible while it moves.
				popupLayout.setVisibility(View.INVISIBLE);
				popupMoving = false;
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});

		popupMoving = true;
		popupLayout.startAnimation(anim);
		
		// Set at once rather than when the animation ends, so getIsShowingPopupMenu reports false
		// during the slide.
		showingPopup = false;
	}
	
	public void showPopup()
	{
		// Set at once, even though the popup only appears after the layout pass below.
		showingPopup = true;
		
		// A fresh popup layout is inflated and added to main_layout on every show, replacing the previous one.
		if ( popupLayout != null && popupLayout.getParent() != null )
			((ViewGroup)popupLayout.getParent()).removeView(popupLayout);
		// Inflated with no parent, then added to main_layout.
		popupLayout = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.popup_menu_sort_folder, null);
		ViewGroup mainlayout = (ViewGroup)mainActivity.findViewById(R.id.main_layout);
		popupLayout.setVisibility(View.INVISIBLE);
		mainlayout.addView(popupLayout);

		// Raises the banner to the top of its parent's drawing order after the popup has been
		// added.
		this.bringToFront();

		// Wait until it is laid out so its height is known before animating it in.
		popupLayout.post(new Runnable() 
		{
		    @Override
		    public void run() {

		    	// Rests 2 px from the left and exactly one banner height down, just under the
		    	// banner.
		    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    	params.setMargins(2, ViewHeight, 0, 0);
		    	popupLayout.setLayoutParams(params);
		    	// Starts shifted up by the banner height plus its own height, which puts its
		    	// bottom at the parent's top edge, then slides to rest. For example, a 120 px
		    	// banner and a 400 px popup start at -520.
		    	TranslateAnimation anim = new TranslateAnimation(0, 0, -1*(ViewHeight+popupLayout.getHeight()), 0);
		    	anim.setDuration(500);
		    	anim.setAnimationListener(new AnimationListener()
		    	{
		    		public void onAnimationEnd(Animation animation)
		    		{
		    			popupMoving = false;
		    		}
		    		public void onAnimationRepeat(Animation animation) {}
		    		public void onAnimationStart(Animation animation) {}
		    	});

		    	popupMoving = true;
		    	popupLayout.startAnimation(anim);
		    	// Made visible as the slide starts, so it never flashes at its resting place.
		    	popupLayout.setVisibility(View.VISIBLE);

		    }
		});
	}

	public void initialize()
	{
	    // The params start as a screen-wide square; their width and height are then overwritten
	    // with the banner size.
	    int mTile = _context.getResources().getDisplayMetrics().widthPixels;
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTile, mTile);
	    params.setMargins(0, 0, 0, 0);
	    setLayoutParams(params);
	    
	    getLayoutParams().width = ViewWidth;
	    setAdjustViewBounds(true);
	    setScaleType(ScaleType.CENTER_CROP);
	    getLayoutParams().height = ViewHeight;

	    // Try to decode the image with a purgeable bitmap and compress it with rgb565 for less memory consumption.
	    BitmapFactory.Options myOptionsBack565 = new BitmapFactory.Options();
	    myOptionsBack565.inDither = true;
	    myOptionsBack565.inScaled = true;
	    myOptionsBack565.inPreferredConfig = Bitmap.Config.RGB_565;
	    myOptionsBack565.inPurgeable = true;

	    // The logo is scaled to the full banner height with its aspect ratio kept; a 400x100 image
	    // in a 120 px banner becomes 480x120.
	    logo = BitmapFactory.decodeResource(_context.getResources(), R.raw.logo_bar, myOptionsBack565);
	    double ratio = (double)logo.getWidth() / (double)logo.getHeight();
	    logo = resizeBitmap(logo, (int)(ViewHeight * ratio), ViewHeight);

	    bmButtonBack = BitmapFactory.decodeResource(_context.getResources(), R.raw.back, myOptionsBack565);
	    ratio = (double)bmButtonBack.getWidth() / (double)bmButtonBack.getHeight();
	    // The back, help and new-message icons are 60% of the banner height, and the menu icon is
	    // 70%.
	    bmButtonBack = resizeBitmap(bmButtonBack, (int)((double)ViewHeight * .6 * ratio), (int)((double)ViewHeight * .6));


	    bmButtonHelp = BitmapFactory.decodeResource(_context.getResources(), R.raw.help, myOptionsBack565);
	    ratio = (double)bmButtonHelp.getWidth() / (double)bmButtonHelp.getHeight();
	    bmButtonHelp = resizeBitmap(bmButtonHelp, (int)((double)ViewHeight * .6 * ratio), (int)((double)ViewHeight * .6));

	    
	    
	    navbutton = BitmapFactory.decodeResource(_context.getResources(), R.raw.menu, myOptionsBack565);
	    ratio = (double)navbutton.getWidth() / (double)navbutton.getHeight();
	    navbutton = resizeBitmap(navbutton, (int)(ViewHeight * .7f * ratio), (int)(ViewHeight * .7f));

	    
	    
	    
	    bmButtonNewMessage = BitmapFactory.decodeResource(_context.getResources(), R.raw.add_new_message, myOptionsBack565);
	    ratio = (double)bmButtonNewMessage.getWidth() / (double)bmButtonNewMessage.getHeight();
	    bmButtonNewMessage = resizeBitmap(bmButtonNewMessage, (int)((double)ViewHeight * .6 * ratio), (int)((double)ViewHeight * .6));
	    
	    
	    
	    
	    
	    labelPaint.setTextSize( (int)(ViewHeight * .4) );
	    paintActionText.setTextSize( (int)(ViewHeight * .4) );
	  
	    // Centers the logo; because it was scaled to exactly ViewHeight, top works out to 0.
	    int left = (ViewWidth>>1) - (logo.getWidth()>>1);
	    int top = (ViewHeight>>1) - (logo.getHeight()>>1);
	    areaLogo = new Rect(left, top, left + logo.getWidth(), top + logo.getHeight());

	    left = 2;
	    int cancelW = (int)(ViewWidth * 0.2f);
	    // Each side area is 20% of the width, one starting at x=2 and one ending at the right
	    // edge. With top at 0 they span the full height; for a 1080 px banner they run 2..218 and
	    // 864..1080.
	    areaActionLeft = new Rect( 2, 0, left + cancelW, top + ViewHeight);
	    left = ViewWidth - cancelW;
	    areaActionRight = new Rect(left, 0, left + cancelW, top + ViewHeight);
	    
	    marginLeft = (int)(bmButtonBack.getWidth() * .2f);
	    // The menu icon center is the margin plus half the back icon width, so the two icons share
	    // a center.
	    leftButtonCenterX = (int)( marginLeft + (bmButtonBack.getWidth() * .5f) );
	}
	
	public Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight)
	{
	    return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
	}
	
	/**
	 * Draws the right-hand action first. It then picks one mode for the left and center, in this
	 * order: add-favorites page, signup page, an open conversation on category 2, then the default
	 * view. In the default view, a cancel or unselect label on the left sets showingCancel. That
	 * flag suppresses the menu or back icon so the two never overlap.
	 */
	@Override
	public void onDraw (Canvas canvas) 
	{
		super.onDraw(canvas);
		
		int left = 0;
		int top = 0; 
		int imageHeight = ViewHeight;
	    // Icons are centered vertically on this line by subtracting half their height.
	    int iCenter = top + (imageHeight / 2);
	    
	    String txt;
	    
	    
	    // Right-hand icons sit marginLeft in from iScreenWidth, not from ViewWidth.
	    if ( 1 == buttonToShow )
	    	canvas.drawBitmap(bmButtonNewMessage, left + mainActivity.appG.iScreenWidth - bmButtonNewMessage.getWidth() - marginLeft, iCenter - (bmButtonNewMessage.getHeight()>>1), null);
	    else if ( 0 == buttonToShow )
	    	canvas.drawBitmap(bmButtonHelp, left + mainActivity.appG.iScreenWidth - bmButtonHelp.getWidth() - marginLeft, iCenter - (bmButtonHelp.getHeight()>>1), null);
	    else if ( SHOW_BUTTON_FAVORITES_SKIP == buttonToShow )
	    {
	    	// This local rectangle shadows the shared bounds field, for this block only.
	    	Rect bounds = new Rect();
	    	txt = "Skip";
	    	paintText.getTextBounds(txt, 0, txt.length(), bounds);
	    	// Skip starts 1.5 text widths from the right edge, so it ends half its width short of
	    	// the edge. Add, below, ends flush with the edge.
	    	canvas.drawText(txt, ViewWidth - ((int)((float)bounds.width() * 1.5f)), iCenter + (bounds.height()>>1), paintText);
	    }
	    else if ( SHOW_BUTTON_FAVORITES_ADD == buttonToShow )
	    {
	    	Rect bounds = new Rect();
	    	txt = "Add";
	    	paintText.getTextBounds(txt, 0, txt.length(), bounds);
	    	canvas.drawText(txt, ViewWidth - bounds.width(), iCenter + (bounds.height()>>1), paintText);
	    }
	    
	    int textY = top + (ViewHeight>>1) - bounds.centerY();
	    
	    boolean showingCancel = false;
	    
	    if ( showingAddFavoritesPage ) // exclusive to Favorites/Add task.
	    {
	    	// Add Friends or # Favorites selected 
    		final String title = categoryTitle;
    		labelPaint.getTextBounds(title, 0, title.length(), bounds);
    		// The baseline is half the height minus the glyph box's center, which is negative
    		// above the baseline. For a 100 px banner with bounds top -30 and bottom 0, centerY is
    		// -15, so the baseline is 65 and the glyphs span 35..65, centered at 50.
    		textY = top + (ViewHeight>>1) - bounds.centerY();
    		
    		int fmLeft = (ViewWidth>>1) - (bounds.width()>>1);
	    	final int maxWidth = (int)(ViewWidth * .7f);
		    // The left position for clipping.
			final int maskLeft = (ViewWidth>>1) - (maxWidth>>1);
			
		    canvas.save();
		    // Clips to the middle 70% of the width. For a 1000 px banner that is x 150..850, so a
		    // 900 px title starting at x 50 loses 100 px at each end.
		    canvas.clipRect(maskLeft, 0, (maskLeft+maxWidth), ViewHeight);
		    canvas.drawText(title, fmLeft, textY, labelPaint);
			canvas.restore();
	    }
	    else if ( showingSignupPage )
		{
	    	canvas.drawBitmap(bmButtonBack, left + (int)(bmButtonBack.getWidth() * .1f), iCenter - (bmButtonBack.getHeight()>>1), null);
	    	drawCategoryTitleAndIcon(canvas);
		}
	    else if ( MainActivity.showingConversation && 2 == categoryIdx )
	    {
    		final String title = conversationTitle;
    		canvas.drawBitmap(bmButtonBack, left + (int)(bmButtonBack.getWidth() * .1f), iCenter - (bmButtonBack.getHeight()>>1), null);
    		drawCenteredText(canvas, title);
	    }
		else
		{
		    
		    txt = mainActivity.getString(R.string.CANCEL);
	    	paintActionText.getTextBounds(txt, 0, txt.length(), bounds);
	    	
		    // Matching and transferring both draw the cancel label at x=2, inside the left hit
		    // area that triggers the cancel prompts.
		    if ( 1 == transferState ) {
		    	showingCancel = true;
		    	
		    	txt = mainActivity.getString(R.string.CANCEL);
		    	paintActionText.getTextBounds(txt, 0, txt.length(), bounds);
		    	
		    	textY = top + (ViewHeight>>1) - bounds.centerY();
		    	canvas.drawText(txt, 2, textY, paintActionText);
		    } else if ( 2 == transferState ) {
		    	showingCancel = true;
		    	
		    	txt = mainActivity.getString(R.string.CANCEL);
		    	paintActionText.getTextBounds(txt, 0, txt.length(), bounds);
		    	textY = top + (ViewHeight>>1) - bounds.centerY();
		    	canvas.drawText(txt, 2, textY, paintActionText);
		    } else if ( numSelected > 0 ) {
		    	// The unselect label appears only when no transfer cancel label is shown.
		    	showingCancel = true;
		    	
		    	txt = mainActivity.getString(R.string.UNSELECT);
		    	paintActionText.getTextBounds(txt, 0, txt.length(), bounds);
		    	textY = top + (ViewHeight>>1) - bounds.centerY();
		    	
		    	canvas.drawText(txt, 2, textY, paintActionText);
		    }
		    
		    if ( TRANSFER_STATE_COMPLETE == transferState ) {

		    	// Show the transfer results in the center.
		    	txt = resultsStr;

		    	labelPaint.getTextBounds(txt, 0, txt.length(), bounds);
		    	textY = top + (ViewHeight>>1) - bounds.centerY();
		    	int fmLeft = (ViewWidth>>1) - (bounds.width()>>1);
		    	final int maxWidth = (int)(ViewWidth * .7f);
			    // The left position for clipping.
				final int maskLeft = (ViewWidth>>1) - (maxWidth>>1);
				
			    canvas.save();
			    canvas.clipRect(maskLeft, 0, (maskLeft+maxWidth), ViewHeight); 
			    canvas.drawText(txt, fmLeft, textY, labelPaint);
			    canvas.restore();
		    }
		    
	    	if( numSelected > 0 )
	    	{
	    		// For example, 3 selected on tab 1 gives "3 videos selected"; on a tab other than
	    		// 0, 1 or 2, only the number and a space remain.
	    		String sNumSelected = "" + numSelected + " ";
	    		final int currentTabIdx = mainActivity.viewMenuTabs.getSelectedTabIdx();
	    		
	    		if( 0 == currentTabIdx || 2 == currentTabIdx )
	    		{
	    			if ( 1 == numSelected )
	    				sNumSelected += "photo selected";
	    			else
	    				sNumSelected += "photos selected";
	    		}
	    		else if( 1 == currentTabIdx )
	    		{
	    			if ( 1 == numSelected )
	    				sNumSelected += "video selected";
	    			else
	    				sNumSelected += "videos selected";
	    		}
	    		
		    	labelPaint.getTextBounds(sNumSelected, 0, sNumSelected.length(), bounds);
		    	textY = top + (ViewHeight>>1) - bounds.centerY();
		    	int fmLeft = (ViewWidth>>1) - (bounds.width()>>1);
		    	final int maxWidth = (int)(ViewWidth * .7f);
			    // The left position for clipping.
				final int maskLeft = (ViewWidth>>1) - (maxWidth>>1);
				
			    canvas.save();
			    canvas.clipRect(maskLeft, 0, (maskLeft+maxWidth), ViewHeight);
			    canvas.drawText(sNumSelected, fmLeft, textY, labelPaint);
			    canvas.restore();
	    	}
	    	else if( TRANSFER_STATE_COMPLETE == transferState )
	    	{
	    		// A finished transfer shows a back icon unless a cancel label already occupies the
	    		// left.
	    		if ( !showingCancel )
	    			canvas.drawBitmap(bmButtonBack, left + (int)(bmButtonBack.getWidth() * .1f), iCenter - (bmButtonBack.getHeight()>>1), null);
	    	}
	    	else 
	    	{
	    		// State 0 shows the menu icon plus the category icon and title; state 1 shows the
	    		// back icon plus the folder name.
	    		if( 0 == state )
	    		{
	    			if ( !showingCancel )
	    				canvas.drawBitmap(navbutton, leftButtonCenterX - (navbutton.getWidth()>>1), iCenter - (navbutton.getHeight()>>1), null);
	    			
	    			drawCategoryTitleAndIcon(canvas);
	    		}
	    		else if ( 1 == state )
	    		{
	    			if ( !showingCancel )
	    				canvas.drawBitmap(bmButtonBack, left + (int)(bmButtonBack.getWidth() * .1f), iCenter - (bmButtonBack.getHeight()>>1), null);
	    			
	    			final String title = "" + sFolder;
	    			drawCenteredText(canvas, title);
	    		}
	    	}
		}
	}

	/**
	 * Centers text horizontally on ViewWidth and vertically on the banner, clipped to the middle
	 * 70% of the width so long text is cut at both ends.
	 */
	private void drawCenteredText(Canvas canvas, String text)
	{
		labelPaint.getTextBounds(text, 0, text.length(), bounds);
    	int fmLeft = (ViewWidth>>1) - (bounds.width()>>1);
    	final int maxWidth = (int)(ViewWidth * .7f);
	    // The left position for clipping.
		final int maskLeft = (ViewWidth>>1) - (maxWidth>>1);

		int textY = (ViewHeight>>1) - bounds.centerY();
		
	    canvas.save();
	    canvas.clipRect(maskLeft, 0, (maskLeft+maxWidth), ViewHeight);
	    canvas.drawText(text, fmLeft, textY, labelPaint);
	    canvas.restore();
	}
	
	public boolean getIsShowingPopupMenu() {
		return showingPopup;
	}
	
	/**
	 * Any selection change also turns a COMPLETE transfer back into READY, so the results text
	 * gives way to the selection count; then the view is redrawn.
	 */
	public void setNumSelected( int ns )
	{
		numSelected = ns;
		if ( TRANSFER_STATE_COMPLETE == transferState )
			transferState = TRANSFER_STATE_READY; 

		invalidate();
	}

	/**
	 * Only states 0 and 1 touch sFolder: 0 clears it, 1 stores folder, and any other value keeps
	 * the old name. It also clears a finished transfer. There is no invalidate here, so the change
	 * shows at the next redraw.
	 */
	public void setState( int newState, String folder )
	{		
		state = newState;
		if ( 1 == state )
			sFolder = folder;
		else if ( 0 == state ) 		// We are in the main folder, so set folder to ""
			sFolder = "";
		
		if ( TRANSFER_STATE_COMPLETE == transferState )
			transferState = TRANSFER_STATE_READY; 
	}

	public void setTransferState( int newState )
	{
		transferState = newState;
		
		invalidate();
	}
	
	public void setResultsStr( String str )
	{
		// Stored only; it is drawn at the next redraw, and only while transferState is COMPLETE.
		resultsStr = str;
	}
	
	public void setCategory( int type )
	{
		// Values other than 0, 1 and 2 change categoryIdx but keep the old title and right-hand
		// button.
		categoryIdx = type;
		
		switch(categoryIdx)
		{
			case 0:
				categoryTitle = mainActivity.getResources().getString( R.string.TAB_TITLE_PHOTOS );
				buttonToShow = SHOW_BUTTON_HELP;
				break;
			case 1:
				categoryTitle = mainActivity.getResources().getString( R.string.TAB_TITLE_VIDEOS );
				buttonToShow = SHOW_BUTTON_HELP;
				break;
			case 2:
				categoryTitle = mainActivity.getResources().getString( R.string.TAB_TITLE_SEND_TO_FRIENDS );				
				buttonToShow = SHOW_BUTTON_NONE;
				break;
		}
	}
	
	/**
	 * categoryIdx must be 0, 1 or 2; otherwise bm stays null and getWidth throws. The icon is 45%
	 * of the banner height with its aspect kept, with a gap of 20% of its width before the title,
	 * and the pair is centered on the screen width. For a 100 px banner, a square icon and a 200
	 * px title, the icon is 45x45, the gap 9 and the total 254. On a 1080 px screen the icon then
	 * starts at x 413 and the title at 467.
	 */
	private void drawCategoryTitleAndIcon(Canvas canvas)
	{
		Bitmap bm = null;
		switch(categoryIdx)
		{
			case 0:
				bm = mainActivity.appG.bmTabPhotosUnselected;
				break;
			case 1:
				bm = mainActivity.appG.bmTabVideosUnselected;
				break;
			case 2:
				bm = mainActivity.appG.bmTabFriendsUnselected;
				break;
		}

		// Get original image size.
		final int originalBmW = bm.getWidth();
		final int originalBmH = bm.getHeight();
		final float ratio = ((float)originalBmW) / ((float)originalBmH);
		
		// Define icon.
		final int iconH = (int)(ViewHeight * .45f);
		final int iconW = (int) ( (float)iconH * ratio );
		final int gap = (int) ( (float)iconW * .2f );
		
		// Define bounds of the icon and text.
	    labelPaint.getTextBounds(categoryTitle, 0, categoryTitle.length(), bounds);
	    final int iconAndTextW = iconW + gap + bounds.width();
		
	    final int iconL = (mainActivity.appG.iScreenWidth>>1) - (iconAndTextW>>1);
	    final int iconT = (ViewHeight>>1) - (iconH>>1);
	    Rect areaIcon = new Rect(iconL, iconT, iconL + iconW, iconT + iconH);
		//we want to keep aspect ratio when drawn
		canvas.drawBitmap(bm, new Rect(0,0,originalBmW, originalBmH), areaIcon, null);
		
		// The baseline sits at the center plus half the text height, which puts the glyph box near
		// the vertical center.
		canvas.drawText(categoryTitle, areaIcon.right + gap, (ViewHeight>>1) + (bounds.height()>>1), labelPaint);
	}
	
	public void setShowingConversation( String title )
	{
		// The title is shortened to fit half the screen width, and the right-hand button is
		// hidden.
		conversationTitle = createTitleThatFits(title, (int)(mainActivity.appG.iScreenWidth * 0.5f) );
		
		buttonToShow = SHOW_BUTTON_NONE;
		invalidate();
	}
	
	// Returns the comma-separated names that fit in maxWidth, followed by ", +N more" when some are left out.
	private String createTitleThatFits(String title, int maxWidth)
	{
	 Rect tmpBounds = new Rect();
	 labelPaint.getTextBounds(title, 0, title.length(), tmpBounds);
     final int txtWidth = tmpBounds.width();
     // Only a title strictly narrower than maxWidth is returned at once. A title exactly maxWidth
     // wide goes through the loop, which cuts only when a prefix is wider, so it comes back whole.
     if ( txtWidth < maxWidth )
    	 return title;
     else
     {
    	 // Break up names and create a title that fits.
    	 String currentBuildStr = "";
    	 String buildStr = "";
    	 final String[] names = title.split(",");
    	 for ( int i = 0; i < names.length; i++ )
    	 {
    		 if ( i > 0 )
    			 buildStr += ", ";
    		 
    		 buildStr += names[i];

    	     labelPaint.getTextBounds(buildStr, 0, buildStr.length(), tmpBounds);
    		 final int w = tmpBounds.width();
    		 // For "A,B,C,D" where "A, B" fits but adding C does not: at i=2, moreCount is 4-2=2,
    		 // giving "A, B, +2 more". If even the first name is too wide, it is kept alone with
    		 // "+3 more".
    		 if ( w > maxWidth )
    		 {
    			if ( 0 == i )
    				currentBuildStr = names[0];
    			// Using max(i, 1) counts the first name as shown even when it alone overflows; a
    			// single overflowing name gives moreCount 0 and no suffix.
    			int moreCount = names.length - Math.max(i, 1);
    		 
    			if ( moreCount > 0 )
    				currentBuildStr += ", +" + moreCount + " more";
    			break;
    		 }
    		 else
    			 currentBuildStr = buildStr;
    	 }
    	 
    	 return currentBuildStr;
     }
	}
	
	public void hideButtonToShow()
	{
		buttonToShow = SHOW_BUTTON_NONE;
		invalidate();
	}
	
	public void doneWithConversation()
	{
		conversationTitle = "";
		buttonToShow = SHOW_BUTTON_NONE;
		// Going back to the friends category restores its title.
		setCategory(2);
	}
	
	public void setShowingSignupPage( boolean state )
	{
		showingSignupPage = state;
	}
	
	public boolean getShowingSignupPage()
	{
		return showingSignupPage;
	}

	/**
	 * With 0 selected, shows "Add Friends" and a Skip button; otherwise it shows the count,
	 * singular for 1, and an Add button. No invalidate is called here.
	 */
	public void setShowingAddFavorites( int selected )
	{
		showingAddFavoritesPage = true;
		
		buttonToShow = SHOW_BUTTON_FAVORITES_SKIP;
		categoryTitle = "Add Friends";
		if ( 0 < selected )
		{
			buttonToShow = SHOW_BUTTON_FAVORITES_ADD;
			if ( 1 == selected )
				categoryTitle = "" + selected + " Favorite Selected";
			else
				categoryTitle = "" + selected + " Favorites Selected";
		} 
	}
	
	/**
	 * Leaves favorites mode, hides the right-hand button and restores the category 2 title;
	 * setCategory also sets buttonToShow to NONE.
	 */
	public void doneShowingAddFavorites(  )
	{
		showingAddFavoritesPage = false;
		hideButtonToShow();
		setCategory(2);
	}
}
