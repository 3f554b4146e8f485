package com.melrario.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

//-------------------------------------- class ViewMenuTabs --------------------------------------
public class ViewMenuTabs extends HorizontalScrollView {

	/**
	 * The tab indices must match the order of myTabs built in the constructor, since
	 * getSelectedTabIdx returns array positions.
	 */
	public static final int IDX_PHOTOS = 0;
	public static final int IDX_VIDEOS = 1;
	public static final int IDX_SEND_FRIENDS = 2;
	/**
	 * Must equal the number of tabs created in the constructor. Every loop indexes myTabs up to
	 * this count.
	 */
	private int numTabs = 3;
	
	private MyTab[] myTabs;
	private MainActivity mainActivity;
	
	private int viewW;
	private int viewH;
	
	public boolean flagShowFriendsBadge = false; 


	//-------------------------------------- class MyTab --------------------------------------
	class MyTab extends ImageView {

		Bitmap bmSelected;
		Bitmap bmUnselected;
		int w;
		int h;
		private ViewMenuTabs viewMenuTabs;
		private int tabIdx;
		private boolean selected = false;

		private int colorSelected = 0; 
		private int colorUnselected= 0; 
		
		private Paint paintText;
		
		public MyTab(Context context_, MainActivity mainActivity_, Bitmap bmSelected_, Bitmap bmUnselected_, int w_, int h_,
				ViewMenuTabs viewMenuTabs_, int tabIdx_) {

			super(context_);
			
			bmSelected = bmSelected_;
			bmUnselected = bmUnselected_;
			w = w_;
			h = h_;
			viewMenuTabs = viewMenuTabs_;
			tabIdx = tabIdx_;
			
			colorSelected = mainActivity.getResources().getColor(R.color.tab_selected); 
			colorUnselected= mainActivity.getResources().getColor(R.color.tab_unselected); 
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
			setLayoutParams(params);
			getLayoutParams().width = w;
			getLayoutParams().height = h;
			
			paintText = new Paint();
			paintText.setColor(Color.DKGRAY);
			paintText.setTypeface(mainActivity.appG.custFont);
			paintText.setTextSize((int)(h * .45f));
			paintText.setAntiAlias(true);
			
			this.setBackgroundColor(mainActivity.getResources().getColor(R.color.ui_bar_background));  
		}

		/* (non-Javadoc)
		 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
		 */
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			Bitmap bm = bmSelected;
			if(selected==false)
				bm = bmUnselected;
			
			int originalBmW = bm.getWidth();
			int originalBmH = bm.getHeight();
			// Keeps the icon's aspect ratio. For example, h = 150 gives an icon 90 px high, and a
			// 200 x 100 bitmap (ratio 2) gives 180 px wide.
			float ratio = (float) originalBmW / (float) originalBmH;
			
			int iconH = (int) (h * .60f);
			int iconW = (int) ((float)iconH * ratio);
			//
			int centerOfButtonX = w >> 1;
			int centerOfButtonY = h >> 1;

			int iconL = centerOfButtonX - (iconW >> 1);
			int iconT = centerOfButtonY - (iconH >> 1);
			Rect areaIcon = new Rect(iconL, iconT, iconL + iconW, iconT + iconH);
			canvas.drawBitmap(bm, new Rect(0, 0, originalBmW, originalBmH),
					areaIcon, null);
			
			// The friends badge shows the unread count when logged in. Otherwise it shows a dot
			// with 1 while flagShowFriendsBadge is set.
			if(IDX_SEND_FRIENDS == tabIdx) {
				if(mainActivity.msgConversationManager.loggedInToParse()) {
					int numUnread = mainActivity.msgConversationManager.getNumUnseenMessagesInAllConversations(); 
					if(numUnread > 0) {
						//Draw badge: radius of dot is 3/10 of icon height:
						int radius = (int)(iconH * .3f);
						int centerX = centerOfButtonX + radius + radius;
						int centerY = centerOfButtonY - (int)(radius * 1.4f);
						mainActivity.msgUtils.drawBadge(canvas, centerX, centerY, radius, numUnread); 
					}
				}
				else {
					if(mainActivity.viewMenuTabs.flagShowFriendsBadge) {
						//Draw badge: radius of dot is 3/10 of icon height:
						int radius = (int)(iconH * .3f);
						int centerX = centerOfButtonX + radius + radius;
						int centerY = centerOfButtonY - (int)(radius * 1.4f);
						mainActivity.msgUtils.drawBadge(canvas, centerX, centerY, radius, 1); 
					}
				}
			}
		} //onDraw(...)

		/**
		 * 
		 * set the select state for this tab and show or hide its content
		 */
		public void setSelectedState(boolean selectedState_, boolean dismissCurrentConversation_) {
			boolean selected = this.selected;
			this.selected = selectedState_;
						
			if(this.selected) {
				paintText.setColor(colorSelected);
				
				// Photos and videos differ only in media type and banner category. Both show the
				// grid and the receive area.
				switch(tabIdx) {
					case IDX_PHOTOS:
						mainActivity.setMediaType(0);
						
						//set right text label: 
						mainActivity.viewTopBanner.setCategory(0); 			

						mainActivity.gridView.setVisibility(View.VISIBLE);
						
						mainActivity.viewReceiveArea.setVisibility(View.VISIBLE);
						
						mainActivity.viewTopBanner.invalidate();
						
						//Make sure the transfer status view stays on top: 
						if(mainActivity.transferStatusView != null) {
							mainActivity.transferStatusView.bringToFront();
						}
							
						break;
						
					case IDX_VIDEOS:
						mainActivity.setMediaType(1);
						
						mainActivity.viewTopBanner.setCategory(1);
						mainActivity.gridView.setVisibility(View.VISIBLE); 
						
						mainActivity.viewTopBanner.invalidate();
						
						mainActivity.viewReceiveArea.setVisibility(View.VISIBLE);
						
						//Make sure the transfer status view stays on top: 
						if(mainActivity.transferStatusView != null) {
							mainActivity.transferStatusView.bringToFront();
						}
							
						break;
						
					case IDX_SEND_FRIENDS:
						mainActivity.setMediaType(0);
						
						mainActivity.viewTopBanner.setCategory(2);
						mainActivity.viewTopBanner.invalidate();
						
						// Friends content changes only once the contacts manager exists. The
						// transfer status view is raised either way.
						if(mainActivity.msgContactsManager !=null) {
							if(mainActivity.msgConversationManager.loggedInToParse()) {
								// With dismiss set, the open conversation is dropped and the list
								// is shown. Otherwise a conversation that was showing is restored.
								if(dismissCurrentConversation_) {
									//Dismiss the open conversation and show the friends list: 
									mainActivity.msgConversationManager.dismissConversation(); 
									mainActivity.msgContactsManager.showFriendsPage(); 
								}
								else {
									if(MainActivity.showingConversation) {
										//If we were already showing a conversation, go back into the conversation with the saved state: 
										MsgConversation convo = mainActivity.msgConversationManager.getCurrentConversation();
										mainActivity.msgContactsManager.showConversation(convo);
									}
									else {
										mainActivity.msgContactsManager.showFriendsPage();
									}	
								}
							}
							else if(mainActivity.msgConversationManager.signingUp) {
								mainActivity.msgConversationManager.showExistingSignupPage(); 
							}
							else {
								mainActivity.msgConversationManager.showImportPage();
								
							}
						}
						
						//Make sure the transfer status view stays on top: 
						if(mainActivity.transferStatusView != null) {
							mainActivity.transferStatusView.bringToFront();
						}
							
						break;
				} //switch(tabIdx) on select
			} //if(this.selected)
			else { //Unselected
				paintText.setColor(colorUnselected);
				
				switch(tabIdx) {
					case IDX_PHOTOS:
						// INVISIBLE keeps the grid's layout space, while GONE removes the receive
						// area from the layout.
						mainActivity.gridView.setVisibility(View.INVISIBLE);
						mainActivity.viewReceiveArea.setVisibility(View.GONE);
						break;
						
					case IDX_VIDEOS:
						mainActivity.gridView.setVisibility(View.INVISIBLE);
						mainActivity.viewReceiveArea.setVisibility(View.GONE);
						break;
						
					case IDX_SEND_FRIENDS:
						// Both managers must exist before the friends pages are hidden.
						if(mainActivity.msgConversationManager !=null && mainActivity.msgContactsManager != null) {
							if(mainActivity.msgConversationManager.loggedInToParse()) {
								mainActivity.msgContactsManager.hideFriends();
							}
							else {
								mainActivity.msgConversationManager.hideSignupPage();
								mainActivity.msgConversationManager.hideImportPage();
							}
						}
						break;
				} //switch(tabIdx) on UNSelect
			} //else Unselected
			
			this.invalidate();
		} //setSelectedState(...)

		/**
		 * Consumes every touch event by returning true, so nothing beneath receives them. Only
		 * ACTION_UP acts, and exceptions are silently dropped.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
				try {
					int action = event.getAction();
					int x = (int) event.getX();
					int y = (int) event.getY();
					
					if(MotionEvent.ACTION_UP == action) {
						// Save what index was open before we unselect all: 
						int currentTab = viewMenuTabs.getSelectedTabIdx(); 
						
						//Unselect all tabs, then select the one that we tapped:
						viewMenuTabs.unselectAllTabs();
						
						boolean dismissConversation = false; //Keeps current conversation active
						//Leaving an open conversation by tapping a tab: 
						if (IDX_SEND_FRIENDS == currentTab && MainActivity.showingConversation) {
							 dismissConversation = true; //Will dismiss conversation 
						}
						
						setSelectedState(true, dismissConversation); 

						switch(tabIdx) {
							case IDX_PHOTOS: //Show photos
							case IDX_VIDEOS: //Show videos
								mainActivity.gotoTopLevelView();
								mainActivity.adapter._thumbnails.resetAllSelected(); // Nothing is selected at the top level
								break;
								
							case IDX_SEND_FRIENDS:
								// Clears the outer view's flag, so the not-logged-in badge
								// disappears once the friends tab is tapped.
								flagShowFriendsBadge = false; 
								break; 
										
						} //switch(tabIdx)
						mainActivity.adapter.notifyDataSetChanged();
						this.invalidate();
					} //UP
	
					viewMenuTabs.invalidate();
				}
				catch(Exception e) {
					
				}
				
			return true;
		} //dispatchTouchEvent(MotionEvent)
	} //class MyTab

	public ViewMenuTabs(Context context, MainActivity mainActivity_, int tabH_) {

		super(context);
		
		mainActivity = mainActivity_;
		
		viewW = mainActivity.appG.iScreenWidth;
		viewH = tabH_;

		//Place at the bottom of the screen: 
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewW, viewH);
		// Top margin puts the bar at the bottom, e.g. 1920 - 63 status bar - 150 = 1707.
		params.setMargins(0, mainActivity.appG.iScreenHeight - mainActivity.utils.getStatusBarHeight() - viewH, 0, 0);
		this.setLayoutParams(params);
		
		this.setBackgroundColor(mainActivity.getResources().getColor(R.color.ui_bar_background));  
		
		myTabs = new MyTab[numTabs];
		
		LinearLayout linLay = new LinearLayout(context);
		linLay.setOrientation(LinearLayout.HORIZONTAL);
		
		// Each tab is 33% of the width, e.g. 1080 gives 356, so three tabs cover 1068 px and leave
		// a 12 px gap.
		int bw = (int)(mainActivity.appG.iScreenWidth * .33f); 
		int bh = viewH; 
		
		myTabs[0] = new MyTab(context, mainActivity, mainActivity.appG.bmTabPhotosSelected, mainActivity.appG.bmTabPhotosUnselected, bw, bh, this, IDX_PHOTOS);
		myTabs[1] = new MyTab(context, mainActivity, mainActivity.appG.bmTabVideosSelected, mainActivity.appG.bmTabVideosUnselected, bw, bh, this, IDX_VIDEOS);
		myTabs[2] = new MyTab(context, mainActivity, mainActivity.appG.bmTabFriendsSelected, mainActivity.appG.bmTabFriendsUnselected, bw, bh, this, IDX_SEND_FRIENDS);

		for (int i = 0; i < numTabs; i++) {
			linLay.addView(myTabs[i]);
		}

		this.addView(linLay);
	} //Constructor

	
	/**
	 * 
	 * @param idx_ index of the tab to select
	 */
	public void tapTab(int idx_, boolean dismissCurrentConversation_) {
		//Get index of tab that had been selected, and deselect it:
		int currentIdx = getSelectedTabIdx();
		// Deselects before selecting. If idx_ is already selected, the same tab is hidden and then
		// shown again.
		myTabs[currentIdx].setSelectedState(false, dismissCurrentConversation_);
		
		//Select the tab that we tapped:  
		myTabs[idx_].setSelectedState(true, dismissCurrentConversation_); //Sets the color and shows the tab's content 
	}
	
	/**
	 * 
	 * @return idx of selected tab
	 */
	public int getSelectedTabIdx() {
		for(int i=0; i<numTabs; i++) {
			if(myTabs[i].selected)
				return i; 
		}
		// Also returned when no tab is selected, which is indistinguishable from the photos tab.
		return 0; //Just in case
	}

	public void invalidateTabs() {
		for(int i=0; i<numTabs; i++) {
			myTabs[i].invalidate();
		}
		this.invalidate(); 
	} 

	public void unselectAllTabs() {
		for(int i=0; i<numTabs; i++) {
			// Deselecting every tab runs each tab's hide logic, including for tabs that were not
			// selected.
			myTabs[i].setSelectedState(false, true); //Never keeps you in conversation when simply deselecting a tab
		} 
	} 
	
} //class ViewMenuTabs
