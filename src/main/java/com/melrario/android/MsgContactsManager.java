/*
 * Manages the friends list and the two send screens of MainActivity: the friends page and the
 * single-conversation page. It keeps three lists: userCache holds friends and is saved to a
 * private file, notFriends holds device contacts with a phone number that are not in the cache,
 * and combinedList is the ordered display list built from conversations and the cache.
 * getPhonesFromContactsAndFindFriendsFromParse turns device phone numbers into E.164 strings and
 * asks Parse for users with those usernames. The matches are merged into userCache, saved, and the
 * other lists are rebuilt on a worker thread. Taps on the friends list set selection flags on
 * MsgUser objects, and the send handlers read those flags to choose recipients. Work split across
 * threads puts view changes back on the UI thread through runOnUiThread or View.post.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every method reaches back into the owning activity for views, sizes, utilities and the
 * conversation manager, so the activity passed to the constructor must be non-null before any
 * other call.
 */
public class MsgContactsManager {

	private MainActivity mainActivity = null;
	public MsgContactsManager( MainActivity mainActivity_ ) {
		mainActivity = mainActivity_;
	}
	
	/**
	 * Each is re-inflated every time its page is shown, and the hide methods detach it. Methods
	 * that look up child views through these fields need the matching page to have been shown at
	 * least once.
	 */
	public LinearLayout convoLayout = null;
	public LinearLayout friendsLayout = null;
	/**
	 * Friends list, loaded from file and extended by Parse matches and by the add-friends page.
	 * Lookups by username compare against the trimmed cached name.
	 */
	private ArrayList<MsgUser> userCache = null;
	/**
	 * Device contacts that have a phone number and whose Android contact ID is not in userCache,
	 * sorted by first name. It is the data behind the add-friends page.
	 */
	private ArrayList<MsgUser> notFriends = null;
	/**
	 * Taken from whichever friendsLayout was inflated most recently. The hit-test and selection
	 * helpers below use it directly.
	 */
	public ListView contactsListView = null;
	public MsgContactsAdapter msgContactsAdapter = null;
	public MsgContactsAdapter msgContactsMelrarioUsersOnlyAdapter = null;
	
	/**
	 * Shared by the friends page and the conversation page. Whichever page was shown last owns
	 * these two references.
	 */
	public MsgGridViewAdapter msgGridViewAdapter = null;
	public GridView photosGridView = null;
	
	
	/**
	 * The exact rows of the friends page. Both adapter builders prefer it over userCache when it
	 * is non-null.
	 */
	private ArrayList<MsgUser> combinedList = null;

	private LinearLayout favoritesLayout = null;
	private MsgFavoritesAdapter msgFavoritesAdapter = null;
	private ListView favoritesListView = null;
	
	private LinearLayout friendsEmptyLayout = null;
	
	private LinearLayout sendButtonLayout = null;
	
	private AlertDialog dialogStartConversation = null;

	/**
	 * The file load and contact fill run on the calling thread and only when logged into Parse.
	 * The worker that builds notFriends starts after that load, so its exclusion check sees the
	 * loaded cache.
	 */
	public void loadFriendsCache() {
		
		if ( mainActivity.msgConversationManager.loggedInToParse() ) {
			loadUserCacheFromFile();
			fillInWithDeviceContactData( userCache, true );
			updateParseWithFriendStats();
		}
		// Reading the whole device address book can be slow, so it happens off the calling thread.
		// notFriends is assigned by that worker.
		Thread thr = new Thread( new Runnable() {
			public void run() {
				createNotFSUsersList();
			}
		});
		thr.start();
	}
	
	/**
	 * Replaces notFriends with a new list on every call. The exclusion step reads userCache, so
	 * the cache should be current before this runs.
	 */
	public void createNotFSUsersList() {
		getContactsNotInFriendsList();
		fillInWithDeviceContactData( notFriends, false );
		Collections.sort( notFriends, new MsgContactsManager.SortBasedOnName() );		
	}
	
	
	/**
	 * Builds the list the friends page shows. The order is fixed: the "Add Friends" row, one
	 * marker row per conversation, Melrario friends with a conversation (most recent first), the
	 * other Melrario friends by first name, then friends who are not Melrario users by first
	 * name. If the cache is null or empty the list stops after the conversation rows.
	 */
	public void createCombinedContactsList() {
		
		combinedList = new ArrayList<MsgUser>();
		
		// the first item added will be the plus
		MsgUser fakeUser = new MsgUser( null, null );
		fakeUser.setDisplayName( "Add Friends" );
		combinedList.add( fakeUser );
		
		// second, the conversations
		ArrayList<MsgConversation> conversations = mainActivity.msgConversationManager.getConversations();
		if ( conversations != null && conversations.size() > 0 ) {
			ArrayList<MsgUser>convs = new ArrayList<MsgUser>();
			for ( int i = 0; i < conversations.size(); i++ ) {
				MsgConversation con = conversations.get( i );
				// Marker rows carry the conversation's other participants. The send paths resolve
				// the conversation or the upload list from these participants.
				MsgUser fake = new MsgUser( "", "" );
				fake.isConversationMarker = true;
				fake.setDisplayName( con.getTitle() );
				fake.participants = con.getEverybodyElse();
				convs.add( fake );
			}
			combinedList.addAll( convs );
		}
		
		// then the friend list
		if ( userCache == null || userCache.size() == 0 ) {
			return;
		}

		ArrayList<MsgUser> fsUsers = new ArrayList<MsgUser>();
		ArrayList<MsgUser> nonFsUsers = new ArrayList<MsgUser>();
		
		// Splits the cache by getIsMelrarioUser() so the two groups can be ordered separately.
		int numInUserCache = userCache.size();
		for ( int i = 0; i < numInUserCache; i++ ) {
			MsgUser user = userCache.get( i );
			if ( user.getIsMelrarioUser() ) {
				fsUsers.add( user );
			} else {
				nonFsUsers.add( user );			
			}
		}
		
		ArrayList<MsgUser> fsUsersActive = new ArrayList<MsgUser>();
		ArrayList<MsgUser> fsUsersInactive = new ArrayList<MsgUser>();
		if ( fsUsers != null ) {
			int numFsUsers = fsUsers.size();
			for ( int i = 0; i < numFsUsers; i++ ) {
				MsgUser user = fsUsers.get( i );
				// A non-negative index means the user takes part in at least one conversation,
				// which puts them in the group sorted by conversation index.
				if ( mainActivity.msgConversationManager.getMostRecentConversationIdxForUser( user ) >= 0 ) {
					fsUsersActive.add( user );
				} else {
					fsUsersInactive.add( user );
				}
			}
		}
		
		// Example: A has index 3 and B has index 1, so B is placed before A. The other two groups
		// are ordered by first name, ignoring case.
		Collections.sort( fsUsersActive, new MsgContactsManager.SortBasedOnDate() );
		Collections.sort( fsUsersInactive, new MsgContactsManager.SortBasedOnName() );
		Collections.sort( nonFsUsers, new MsgContactsManager.SortBasedOnName() );

		if ( fsUsersActive != null ) {
			combinedList.addAll( fsUsersActive );
		}
		if( fsUsersInactive != null ) {
			combinedList.addAll( fsUsersInactive );
		}
		if ( nonFsUsers != null ) {
			combinedList.addAll( nonFsUsers );
		}
		
	}
	
	
	private void printList( ArrayList<MsgUser> users_ ) {
		int num = users_.size();
		if (( users_ == null ) || ( users_.size() == 0 )) {
			System.out.println("empty list");
		}
		for ( int i = 0; i < num; i++) {
			MsgUser user = users_.get(i);
			System.out.println("user: " + user.getDisplayName());
		}
	}
	
	/**
	 * Does nothing for a null list. Each entry is passed to msgUtils.fillInContactFields, which
	 * fills in that MsgUser object itself; no new objects are created.
	 */
	public void fillInWithDeviceContactData( ArrayList<MsgUser> cache_, boolean isMelrarioUser_ ) {
		if ( cache_ == null ) {
			return;
		}
		
		int numInCache = cache_.size();
		for ( int i = 0; i < numInCache; i++ ) {
			MsgUser cacheUser = cache_.get( i );
			mainActivity.msgUtils.fillInContactFields( cacheUser );
		}
	}
	
	/**
	 * Linear search by Android contact ID. It is called once per device contact, so building
	 * notFriends costs contacts × cache comparisons.
	 */
	private boolean isContactAMelrarioFriend( String androidContactID_ ) {
		
		if ( userCache == null ) {
			return false;
		}
		
		int numInCache = userCache.size();
		for ( int i = 0; i < numInCache; i++ ) {
			MsgUser cacheUser = userCache.get( i );
			if ( cacheUser.getAndroidContactID().equals( androidContactID_ ) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Walks every device contact and keeps those not already in userCache that have a phone
	 * number. It queries the phone table once per kept contact. Runs on whatever thread calls it,
	 * which is a worker in the shown callers.
	 */
	public void getContactsNotInFriendsList() {
		
		notFriends = new ArrayList<MsgUser>();
		
		ContentResolver cr = mainActivity.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		int count = 0;
		// An empty address book skips the loop, leaving notFriends empty rather than null.
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String androidContactID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				// The match is by Android contact ID, not by phone number.
				if ( isContactAMelrarioFriend( androidContactID )) {
					continue;
				}
				
				
				// HAS_PHONE_NUMBER is read as a string and parsed. A contact marked as having no
				// number is left out of notFriends.
				if ( Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0 ) {
					// The username stays "username" until a number converts to E.164. If a contact
					// has several numbers that convert, the last one read wins. Example: a second
					// number that converts overwrites the first.
					MsgUser user = new MsgUser( "username", "" );
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{androidContactID}, null);
					while (pCur.moveToNext()) {
						String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						String phoneStrE164 = mainActivity.msgUtils.convertPhoneToE164( phoneNo );
						if (( phoneStrE164 != null ) && ( phoneStrE164.length() > 0 )) {
							user.setUserName( phoneStrE164 );
						}
					} 
					pCur.close();
					user.setAndroidContactID( androidContactID );
					notFriends.add( user );
					count++;
							
					}
				}
			}
		cur.close();
	}
	
	/**
	 * Uses the PhoneLookup filter URI, so the provider does the number matching. Returns the first
	 * matching display name, or null when nothing matches or the query returns no cursor.
	 */
	public String getContactName( String phoneNumber ) {
	    String contactName = null;
	    ContentResolver cr = mainActivity.getContentResolver();
	    Uri uri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	              Uri.encode( phoneNumber ));
	    Cursor cursor = cr.query( uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null );
	    if ( cursor != null ) {
	        if ( cursor.moveToFirst() ) {
	            contactName = cursor.getString( cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME ));
	        }
	        if ( cursor != null && !cursor.isClosed() ) {
	            cursor.close();
	        }
	    }
	    return contactName;
	}
	
	/**
	 * Collects every convertible E.164 number across all contacts, duplicates included. It also
	 * collects the object IDs of the cached users so they can be left out of the search. Both
	 * lists go to one Parse query.
	 */
	public void getPhonesFromContactsAndFindFriendsFromParse(){
		ArrayList<String> phoneNums = new ArrayList<String>();
		
		ContentResolver cr = mainActivity.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String androidContactID = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				if ( Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0 ) {
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{androidContactID}, null);
					while (pCur.moveToNext()) {
						String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						String phoneStrE164 = mainActivity.msgUtils.convertPhoneToE164(phoneNo);
						if (( phoneStrE164 != null ) && ( phoneStrE164.length() > 0 )) {
							phoneNums.add( phoneStrE164 );
						}
					} 
					pCur.close();
				}
			}
		}   
		cur.close() ;
		
		// An empty list is passed when there is no cache, so the exclusion filter then has nothing
		// to exclude.
		ArrayList<String> objectIDs = new ArrayList<String>();
		if ( userCache != null ) {
			int num = userCache.size();
			for ( int i = 0; i < num; i++ ) {
				MsgUser user = userCache.get( i );
				objectIDs.add( user.getObjectID() );
			}
		}
		
		queryParseForUsersMatchingPhoneList( phoneNums, objectIDs );
   	}   	
	
	/**
	 * Sets the loading flag, then runs an asynchronous Parse user query. Every outcome clears the
	 * loading message and sets okToAddFriends. Error and no-match do this at once; matches do it
	 * only after the rebuild thread finishes.
	 */
	public void queryParseForUsersMatchingPhoneList( final ArrayList<String> phoneStrs_, final ArrayList<String> objectIDStrs_ ){
		
		mainActivity.msgContactsManager.showLoadingContactsMessage();
		
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Parse usernames are compared with the E.164 strings, so only accounts whose username is
        // exactly that formatted number match.
        query.whereContainedIn( "username", phoneStrs_ );
        query.whereNotContainedIn( "objectID", objectIDStrs_ );
        query.whereNotEqualTo( "needsVerification", 1 );	// do not add users that are just pending their usernames to the address book yet.
        
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> resultList, ParseException e) {
                try {
                    if (e != null) {
                        System.out.println( "MsgContactsManager::queryParseForUsersMatchingPhoneList: Problem getting username " + e );
                        mainActivity.msgContactsManager.hideLoadingContactsMessage();
                        okToAddFriends = true;
                    } else {
                        if ( resultList == null || resultList.size() == 0 ) {
                            System.out.println("MsgContactsManager::queryParseForUsersMatchingPhoneList: No such user");
                            mainActivity.msgContactsManager.hideLoadingContactsMessage();
                            okToAddFriends = true;
                        } else {
                        	
                        	// Merges by username. A known user keeps its cached entry and only
                        	// gains an object ID if it lacked one. An unknown user is appended,
                        	// and the cache is created if needed.
                        	for ( ParseUser pu : resultList ) {                     		
                        		String usernameStr = pu.getString("username");
                        		String objectID = pu.getObjectId();
                        		MsgUser user = new MsgUser( usernameStr, objectID );
                        		
                        		// if this user is in the cache, make sure update the object ID
                        		if ( isInUserCache( usernameStr ) ) {
                        			MsgUser cachedUser = getUserFromCache( usernameStr );
                        			String cachedObjectID = cachedUser.getObjectID();
                        			if ( cachedObjectID == null || cachedObjectID.length() == 0 ) {
                        				cachedUser.setObjectID( objectID );
                        			}
                        		} else {
                        			// otherwise add the new user to the cache
                            		if ( userCache == null ) {
                            			userCache = new ArrayList<MsgUser>();
                            		}
                            		userCache.add( user );
                        		}
                        	}
                        	
                        	// The order matters. The cache is saved and filled first; notFriends
                        	// is rebuilt from the updated cache so new friends drop out of it;
                        	// then combinedList is built, and only after that is the adapter
                        	// rebuilt.
                        	Thread thr = new Thread(new Runnable() {
                        		public void run() {
                                	long tstart1 = System.currentTimeMillis();
                                	saveUserCacheToFile( userCache );
                                	fillInWithDeviceContactData( userCache, true );
				
                                	createNotFSUsersList();
                                	
                                    createCombinedContactsList();
                                	
        		    				mainActivity.msgContactsManager.hideLoadingContactsMessage();
        		    				// The adapter is replaced only while tab index 2 is selected
        		    				// and the add-favorites page is not covering it. Otherwise the
        		    				// new combinedList is used the next time showFriendsPage runs.
        		    				if (( 2 == mainActivity.viewMenuTabs.getSelectedTabIdx() ) && // friend tab
        		    					( false == mainActivity.viewTopBanner.showingAddFavoritesPage )) { // favorites page is not lying over the top
        		    					rebuildContactsAdapter();
        		    				}                                	
                                	
                                	// Opens the "Add Friends" row. Until this runs, tapping it
                                	// shows a "try again" toast. The failure and no-match paths
                                	// set it as well.
                                	okToAddFriends = true;
                                }
                            });
                            thr.start();                            
                        }
                    }
                } catch( Exception ex ) {
                             
                }
            }
        });
	}
	
	/**
	 * Writes the user count as an int, then each user in list order through writeUserToFile. A
	 * null or empty list writes nothing, so an existing file keeps its earlier contents. The file
	 * is overwritten, not appended.
	 */
	public void saveUserCacheToFile( ArrayList<MsgUser> userList ) {

		if (( userList == null ) || ( userList.size() == 0 )) {
			return;
		}
		
		DataOutputStream dout = null;
		try {
			// Builds the path from getFilesDir() plus MSGUSER_DIR, creating the directory if
			// needed, then MSGUSER_FILENAME. loadUserCacheFromFile uses the same path.
			File appDir = new File("" + mainActivity.getFilesDir());
			File userDir = new File( appDir + MSGUSER_DIR );
			if (!userDir.exists()) {
				userDir.mkdir();
			}
			
			File userFile = new File( userDir + "/" + MSGUSER_FILENAME );
			FileOutputStream fout = new FileOutputStream(userFile);			
			DataOutputStream dataOut = new DataOutputStream(fout);
			dout = dataOut;
			
			int numUsers = userList.size();
			dataOut.writeInt( numUsers );
			
			for ( int i = 0; i < numUsers; i++ ) {
				MsgUser u = userList.get( i );
				u.writeUserToFile( dataOut );
			}
		} catch( Exception ex ) {
			// Failures are only printed. The finally block still closes the stream when it was
			// opened.
			System.out.println( "MsgConversationManager::saveUserCacheToFile: Exception " + ex );
			ex.printStackTrace();
		} finally {
			if ( dout != null ) {
				try {
					dout.close();
				} catch (IOException e) {
					;
				}
			}			
		}
	}
	
	/**
	 * Reads the format written by saveUserCacheToFile. A missing file returns early and leaves
	 * userCache as it was, possibly null. Other exceptions are printed.
	 */
	public void loadUserCacheFromFile() {
		
		try {		
			String filenameWithPath = mainActivity.getFilesDir() + MSGUSER_DIR + "/" + MSGUSER_FILENAME;
			
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				fis = new FileInputStream(new File( filenameWithPath ) );
				dis = new DataInputStream(fis);
			} catch( FileNotFoundException fnf ) {
				return;
			}
			try {		
				int numUsers = dis.readInt();
				// userCache is replaced before the loop. If reading stops partway, the users read
				// so far remain as the cache.
				userCache = new ArrayList<MsgUser>();
				for ( int i = 0; i < numUsers; i++ ) {
					MsgUser user = new MsgUser("","");
					user.loadUserFromFile(dis);
					userCache.add(user);
				}
			} catch( FileNotFoundException fnf ) {
				;
			} finally {
				dis.close();
			}

		} catch ( Exception e ) {
			e.printStackTrace(); 
		}		
	}
	
	/**
	 * Gates the "Add Friends" row. It stays false until the Parse contact query reaches one of its
	 * outcomes.
	 */
	private boolean okToAddFriends = false;
	public boolean loadingContacts = true;
	private TextView loadingContactsMessageTV = null;
	/**
	 * showLoadingContactsMessage only sets this flag. showFriendsPage adds the visible message
	 * after layout when the flag is still set, and hideLoadingContactsMessage clears it.
	 */
	private boolean loadingContactsFlag = false;
	public void showLoadingContactsMessage() {
		loadingContactsFlag = true;
	}
	/**
	 * Fills the gap between the bottom of the last visible list row and the top of the send area
	 * with a message, but only if that gap exceeds half the menu tab height. It touches views, so
	 * it must run on the UI thread after the list has been laid out.
	 */
	private void addLoadingContactsMessage() {
		int lastIdx = this.contactsListView.getLastVisiblePosition();
		int bottomYOfLastChild = mainActivity.heightBanner;
		if ( lastIdx >= 0 ) {
			View lastVisibleChild = this.contactsListView.getChildAt( lastIdx );
			bottomYOfLastChild = lastVisibleChild.getBottom() + mainActivity.heightBanner;
		}
		// Example: screen 1920, status bar 75, menu tab 150, send area 200 gives 1495. If the last
		// row's bottom plus a 150 banner is 750, the gap is 745, which is greater than 75, so a
		// 745-pixel-high message is placed at y 750.
		int topOfSendButtonY = mainActivity.appG.iScreenHeight - mainActivity.utils.getStatusBarHeight() - 
		                       mainActivity.heightMenuTab - mainActivity.heightSendButtonArea;
		int spaceLeft = topOfSendButtonY - bottomYOfLastChild;
		int minGap = mainActivity.heightMenuTab>>1;
		if ( spaceLeft > minGap ) {
			loadingContactsMessageTV = new TextView( mainActivity );		
			loadingContactsMessageTV.setText("Loading contacts");
			loadingContactsMessageTV.setBackgroundColor( mainActivity.getResources().getColor(R.color.background_contact_melrario_user) );
			loadingContactsMessageTV.setTextColor( Color.BLACK );
			loadingContactsMessageTV.setTextSize( 22.0f );
			loadingContactsMessageTV.setGravity( Gravity.CENTER );
			LayoutParams paramsTV = new LayoutParams( this.contactsListView.getWidth(), spaceLeft );
			paramsTV.setMargins( this.contactsListView.getLeft(), bottomYOfLastChild, 0, 0 );
			loadingContactsMessageTV.setLayoutParams( paramsTV );
			ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);			
			mainlayout.addView( loadingContactsMessageTV );
		}
	}
	/**
	 * Clears the flag at once. Removal is queued on the UI thread only when a message view was
	 * actually added, so it is safe to call from the Parse callback threads.
	 */
	public void hideLoadingContactsMessage() {
		loadingContactsFlag = false;
		if ( loadingContactsMessageTV != null ) {
			mainActivity.runOnUiThread(new Runnable() { public void run() {
				ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
				mainlayout.removeView( loadingContactsMessageTV );
				loadingContactsMessageTV = null;
				mainlayout.invalidate();
			}});
		}
	}
	
	
	
	/**
	 * Overlays a multi-choice list of notFriends on main_layout, padded below the banner. Each tap
	 * flips the item's selected flag, and the banner shows how many are selected.
	 * handleAddFavoritesButton later reads those selections.
	 */
	public void showAddFriendsPage() {
		
		mainActivity.setScreenState( 3 );
		
		favoritesLayout = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.favorites_list, null);
	    
		favoritesListView = (ListView)  favoritesLayout.findViewById(R.id.favorites_listview);
		msgFavoritesAdapter = new MsgFavoritesAdapter( mainActivity, android.R.layout.simple_list_item_1, notFriends );
		favoritesListView.setAdapter( msgFavoritesAdapter );

		favoritesListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
		favoritesListView.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
        		MsgUser selectedFromList = (MsgUser) (favoritesListView.getItemAtPosition( myItemInt ));
        		// Selection lives on the MsgUser object. The banner count comes from
        		// msgFavoritesAdapter.getNumSelected(), and the adapter is redrawn to reflect the
        		// flag.
        		selectedFromList.selected = !selectedFromList.selected;
        		
        		msgFavoritesAdapter.notifyDataSetChanged();
        
        		mainActivity.viewTopBanner.setShowingAddFavorites( msgFavoritesAdapter.getNumSelected() );
        		mainActivity.viewTopBanner.invalidate();
            }  
        });
		
		favoritesLayout.setPadding( 0, mainActivity.heightBanner + 0, 0, 0 );		
		
		ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
        mainlayout.addView(favoritesLayout);
        favoritesLayout.bringToFront();
        
        System.out.println("showFavoritesPage: posting...");
        // Full-size layout params are set in a posted runnable, after the view is attached. The
        // banner is then raised again so the page does not cover it.
        favoritesLayout.post(new Runnable() {
        	public void run() {
        		System.out.println("showFavoritesPage: running post...");
	        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( -1, -1 );
	        	favoritesLayout.setLayoutParams(params);
	        	favoritesLayout.setVisibility( View.VISIBLE );
        		mainActivity.viewTopBanner.bringToFront();
        		mainActivity.viewTopBanner.invalidate();
	        	System.out.println("showFavoritesPage: layout posted");
        	}
        });

        mainActivity.viewTopBanner.setShowingAddFavorites( 0 );
        
	}
	
	/**
	 * Detaches the favorites page and restores the photo grid and receive area. The bringToFront
	 * calls run bottom to top, so the top banner ends up above everything. Screen state returns to
	 * 2.
	 */
	public void hideFavoritesPage() {
		mainActivity.viewTopBanner.doneShowingAddFavorites();
		ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
		if ( favoritesLayout != null ) {
			favoritesLayout.removeAllViews();
		}
		mainlayout.removeView( favoritesLayout );		
		mainActivity.gridView.setVisibility( View.VISIBLE );
		mainActivity.gridView.bringToFront();
		mainActivity.viewReceiveArea.setVisibility( View.VISIBLE );
		mainActivity.viewReceiveArea.bringToFront();
		mainActivity.viewMenuTabs.bringToFront();
		mainActivity.viewTopBanner.bringToFront();		
		mainActivity.setScreenState( 2 );
	}
	
	/**
	 * Chooses the adapter data the same way as showFriendsPage, and does nothing when both lists
	 * are null. The adapter is built on the calling thread, often a worker, but attached on the UI
	 * thread. The list view is looked up again there because the page may have been re-inflated.
	 */
	public void rebuildContactsAdapter() {
		
		boolean skipIt = false;
		if ( combinedList != null ) {
			msgContactsAdapter = new MsgContactsAdapter( mainActivity, android.R.layout.simple_list_item_1, combinedList );
		} else if ( userCache != null ) {
			msgContactsAdapter = new MsgContactsAdapter( mainActivity, android.R.layout.simple_list_item_1, userCache );
		} else {
			skipIt = true;
		}

		if ( skipIt == false ) {
			mainActivity.runOnUiThread(new Runnable() { public void run() {
				if ( friendsLayout != null ) {
					contactsListView = (ListView)  friendsLayout.findViewById(R.id.send_right_list_view);			
					if ( contactsListView != null ) {
						contactsListView.setAdapter( msgContactsAdapter );
					}
				}
			}});
		}
		
	}
	
	/**
	 * Inflates a fresh friends page on every call. It wires list selection, the photo grid, the
	 * text box and the send button, then attaches the page under the banner with a bottom margin
	 * for the menu tab. Any exception is printed and the rest of the setup is skipped.
	 */
	public void showFriendsPage() {
		
		try {
			mainActivity.setScreenState( 3 );
			
			mainActivity.gridView.setVisibility( View.GONE );
			mainActivity.viewReceiveArea.setVisibility( View.INVISIBLE );
	
			friendsLayout = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.send_to_friends3, null);
		    
			contactsListView = (ListView)  friendsLayout.findViewById(R.id.send_right_list_view);
			
			boolean skipIt = false;
			
			if ( combinedList != null ) {
				msgContactsAdapter = new MsgContactsAdapter( mainActivity, android.R.layout.simple_list_item_1, combinedList );
			} else if ( userCache != null ) {
				msgContactsAdapter = new MsgContactsAdapter( mainActivity, android.R.layout.simple_list_item_1, userCache );
			} else {
				skipIt = true;
			}
			
			if ( skipIt == false ) {
				contactsListView.setAdapter( msgContactsAdapter );
				
				contactsListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
				contactsListView.setOnItemClickListener(new OnItemClickListener() {
		        	public void onItemClick(AdapterView<?> myAdapter, View myView, int myItemInt, long mylng) {
		        		MsgUser selectedFromList = (MsgUser) (contactsListView.getItemAtPosition( myItemInt ));
		        		
		        		// The Add Friends row has three outcomes: "no more contacts" when
		        		// notFriends is null or empty, "try again" while okToAddFriends is false,
		        		// and otherwise swapping to the add-friends page.
		        		if ( selectedFromList.getIsFakeUser() ) { 
		        			System.out.println( "Add Favorites" );
		        			
		        			if( ( notFriends != null ) && ( notFriends.size() != 0 ) ) { 
			        			if ( okToAddFriends == false ) {
			        				mainActivity.showToastMessage("Loading address book. Please try again.");
			        			} else {
			                		// hideFriends detaches this page first, and the add-friends
			                		// page is built in a runnable queued on the UI thread.
			                		hideFriends();
                        			mainActivity.runOnUiThread(new Runnable() { public void run() {
			                			showAddFriendsPage();
			                		}});	        			
			        			}
		        			} else {
		        				mainActivity.showToastMessage("No more contacts to add.");
		        			}
		        			
		        		} else if ( selectedFromList.isConversationMarker ) {
		        			
		        			// The previous state is captured before clearContactSelections wipes
		        			// all flags. A marker therefore ends up as the only selection, and
		        			// tapping a selected marker again leaves nothing selected. Example:
		        			// true is captured, flags are cleared, and the marker is set to false.
		        			boolean currentState = selectedFromList.selected;
		        			clearContactSelections();
			        		
			        		contactsListView.setItemChecked( myItemInt, true );
			        		selectedFromList.selected = ( currentState == true ) ? false : true;
			        		
			        		modifySendButtonStatusSendFriends();
			        		msgContactsAdapter.notifyDataSetChanged();
		        		} else { 
		        			
		        			// Captured before clearing, for the same reason as the conversation
		        			// rows: a second tap on a selected user deselects it.
		        			boolean currentState = selectedFromList.selected;
			        		
		                    	if (selectedFromList.getIsMelrarioUser() == true) {	
		                    		// Melrario users can be picked together. Picking one clears
		                    		// only the selections of users who are not Melrario users.
		                    		// Picking a user who is not a Melrario user clears
		                    		// everything, so that user is the only selection.
		                    		clearNonMelraRioUserSelections();
		                		} else {
		                			clearContactSelections();
		                		}
		        		        		
		        			contactsListView.setItemChecked( myItemInt, true );
		                		selectedFromList.selected = ( currentState == true ) ? false : true;
				        		
		                		modifySendButtonStatusSendFriends();
				        		msgContactsAdapter.notifyDataSetChanged();
		        		}
		            }  
		        });			
			}
	
			mainActivity.goIntoFolder( 0, false );
			
			photosGridView = (GridView)  friendsLayout.findViewById(R.id.send_grid_view);
			
			// The grid is 60% of the screen width with two thumbnails across. Example: 1080 gives
			// 648, so each thumbnail is 324 wide.
			int gridViewW = (int) (0.6f*((float)mainActivity.appG.iScreenWidth));
			int thumbW = gridViewW/2;
	    	
	        msgGridViewAdapter = new MsgGridViewAdapter(mainActivity, mainActivity, mainActivity.adapter._thumbnails, thumbW, mainActivity.appG );
	        photosGridView.setAdapter( msgGridViewAdapter );
	        
			mainActivity.runOnUiThread(new Runnable() { public void run() {
				if ( msgContactsAdapter != null ) {
					msgContactsAdapter.notifyDataSetChanged();
				}
				if ( msgGridViewAdapter != null ) {
					msgGridViewAdapter.notifyDataSetChanged();
				}
			}});
	
	        EditTextBackEvent sendEditText = (EditTextBackEvent)  friendsLayout.findViewById(R.id.send_edit_text);
	    	
	        OnFocusChangeListener listener = new OnFocusChangeListener() {
	            public void onFocusChange(View v, final boolean hasFocus) {
	            	friendsLayout.post(new Runnable() {
	                    public void run() {
	                    	if ( hasFocus ) {
	                    		removeMarginFromSendFriendLayout();
	                    	}
	                    }
	                });
	            	// it's important to get rid of margins when the keyboard is visible, so when the keyboard
	            	// pushes the layout from underneath, the banner and the bottom do not collide... 
	            }
	        };
	        sendEditText.setOnFocusChangeListener( listener );
	
	        // Pressing back to dismiss the keyboard restores the menu-tab margin. The focus
	        // listener removes it again on the next focus.
	        EditTextImeBackListener etListener = new EditTextImeBackListener() {
		        public void onImeBack( EditTextBackEvent ctrl, String text ) {
		        	addMarginToSendFriendLayout();
		        }
		    };
	        sendEditText.setOnEditTextImeBackListener( etListener );
	        
	        // Every keystroke re-evaluates whether the send button looks active.
	        sendEditText.addTextChangedListener(new TextWatcher() {
	            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	            	modifySendButtonStatusSendFriends();
	                }
	            public void afterTextChanged(Editable arg0) {}
        	}); 
	        
			// Friends frame is positioned UNDER the measured height of the top banner. 
			friendsLayout.setPadding( 0, mainActivity.heightBanner + 0, 0, 0 );		
			
			ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
	        mainlayout.addView(friendsLayout);
	        friendsLayout.bringToFront();
	        
			// adds a margin at the bottom where the menu tab is	        
			friendsLayout.post(new Runnable() {
				public void run() {
		        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( -1, -1 );
		        	params.setMargins(0, 0, 0, mainActivity.heightMenuTab);
		        	friendsLayout.setLayoutParams(params);
		        	friendsLayout.setVisibility( View.VISIBLE );
		        	// The message is added here, after layout, because it needs measured row
		        	// positions and the list width.
		        	if ( loadingContactsFlag ) {
		        		addLoadingContactsMessage();
		        	}
				}
	        });	
	        
			// With photos selected, sendToFriends handles the photos and also takes and clears the
			// typed text. Only with no photos does this handler send text by itself, and blank
			// text is then ignored.
			OnClickListener handlerSendButton = new OnClickListener() {
	            public void onClick(View v) {
	
	            	EditText sendEditText = (EditText)  friendsLayout.findViewById(R.id.send_edit_text);
	            	String msgStr = sendEditText.getText().toString();
	            	boolean textOnly = false;
	            	int count = mainActivity.adapter._thumbnails.getCountOfNumPhotosSelected();
	            	if ( count <= 0 ) {
	            		textOnly = true;
	            	} else {	
	            		mainActivity.msgContactsManager.sendToFriends(0, null);
	            	}
	            	
	            	if (( textOnly == true ) && ( msgStr != null ) && ( msgStr.trim().length() != 0 )) {
	            		ArrayList<MsgUser> selectedUsers = msgContactsAdapter.getSelectedUsers();
	            		if (( selectedUsers != null ) && ( selectedUsers.size() != 0 )) {
	            			
	            			// A group made only of Melrario users reuses an existing conversation
	            			// with the same participants, or creates one. After creating one, the
	            			// list is rebuilt so the new conversation row appears.
	            			if ( isListAllMelraRioUsers( selectedUsers ) ) {
	            				
	            				// Participant lists are matched by the conversation manager. The
	            				// returned conversation is reused, so repeated sends to the same
	            				// group go to one thread.
	            				MsgConversation conv = mainActivity.msgConversationManager.getConversationMatchingParticipantList( selectedUsers );
	            				if ( conv == null ) {
	            					conv = mainActivity.msgConversationManager.createConversation( selectedUsers );
	            				    mainActivity.msgConversationManager.sortConversations();
	            					createCombinedContactsList();
	            					rebuildContactsAdapter();
	            				}
	            				sendTextToThisConversation( conv, msgStr, true );
	            				
	            			} else {
	            				// When the selection is not all app users, only a single selection
	            				// is acted on: a conversation marker gets the text, while a plain
	            				// contact is only reported to stdout.
	            				if ( selectedUsers.size() != 1 ) {
	            					System.out.println( "!!!!!!! ERROR sendToFriends: MORE THAN ONE NOT ALLOWED" );
	            				} else {
	            					MsgUser user = selectedUsers.get(0);
	            					if ( user.isConversationMarker ) {
	            						MsgConversation conv = mainActivity.msgConversationManager.getConversationMatchingParticipantList( user.participants );
	            						sendTextToThisConversation( conv, msgStr, true );
	            					} else {
	            						System.out.println( "!!!!!!! Send text to non-melrario user not yet supported." );
	            					}
	            				}
	            			}
	            			// The box is cleared after any text-only attempt that had a selection,
	            			// including the cases that only print a message.
	            			sendEditText.setText("");
	            		}
	            	}
	            }
	        };
	        
			ImageButton sendButton = (ImageButton) friendsLayout.findViewById(R.id.send_edit_button);
			sendButton.setOnClickListener( handlerSendButton );
			
			
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}
	
	public void removeMarginFromSendFriendLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( -1, -1 );
        params.setMargins(0, 0, 0, 0 );
        friendsLayout.setLayoutParams(params);
	}
	/**
	 * Restores the bottom margin for the menu tab and drops focus. A later tap then fires the
	 * focus listener, which removes the margin again.
	 */
	public void addMarginToSendFriendLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( -1, -1 );
        params.setMargins(0, 0, 0, mainActivity.heightMenuTab );
        friendsLayout.setLayoutParams(params);
        EditTextBackEvent sendEditText = (EditTextBackEvent)  friendsLayout.findViewById(R.id.send_edit_text);            	
        sendEditText.clearFocus();
	}

	public void removeMarginFromConversationLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( -1, -1 );
        params.setMargins(0, 0, 0, 0 );
        convoLayout.setLayoutParams(params);
	}
	/**
	 * Same pairing as the friends page, applied to the conversation layout and its chat_edit_text
	 * box.
	 */
	public void addMarginToConversationLayout() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( -1, -1 );
        params.setMargins(0, 0, 0, mainActivity.heightMenuTab );
        convoLayout.setLayoutParams(params);
        EditTextBackEvent sendEditText = (EditTextBackEvent)  convoLayout.findViewById(R.id.chat_edit_text);            	
        sendEditText.clearFocus();
	}
	
	/**
	 * The first of the other participants becomes the message's recipient and the rest are listed
	 * as others. The message is stored in the conversation as sent by msgUserMe. conv_ must be
	 * non-null with at least one other participant.
	 */
	public void sendTextToThisConversation( MsgConversation conv_, String msgStr_, boolean alsoSendTextMessage_ ) {
		ArrayList<MsgUser> recipients = conv_.getEverybodyElse();
		MsgUser toUser = recipients.get( 0 );
		ArrayList<MsgUser> otherList = new ArrayList<MsgUser>();
		if ( recipients.size() > 1 ) {			
			for ( int i = 1; i < recipients.size(); i++ ) {
				otherList.add( recipients.get( i ) );
			}
		}
		MsgMessage msg = new MsgMessage( 
				mainActivity.msgConversationManager.msgUserMe,
				toUser, 
				otherList,
				msgStr_, 
				new Date( System.currentTimeMillis() ), 
				true ); // this message was fromMe
		
		mainActivity.msgConversationManager.addMessageToConversation( msg );
		
		// Each participant other than msgUserMe gets its own text, with strings that list everyone
		// except that recipient. Example: for [A, B, C], A is told about B and C, B about A and C,
		// and so on.
		if ( alsoSendTextMessage_ ) {
			for ( int userIdx=0; userIdx < recipients.size(); userIdx++ ) {
				MsgUser user = recipients.get( userIdx );
				// don't send a message to yourself
				if ( !user.getObjectID().equals( mainActivity.msgConversationManager.msgUserMe.getObjectID() )) {
					String recipientID = user.getObjectID();
					String otherUsersString = mainActivity.buildUserStringExcludingRecipient( recipients, recipientID );
					String otherUsersPhonesString = mainActivity.buildPhoneStringExcludingRecipient( recipients, recipientID );
					int numOthers = mainActivity.getNumExcludingRecipient( recipients, recipientID );
					mainActivity.msgConversationManager.sendTextMessage( msgStr_, user, numOthers, otherUsersString, otherUsersPhonesString );
				}
			}
		}
	}
	
	/**
	 * Asks before sending photos, using the names of the selected friends. The dialog cannot be
	 * dismissed without a choice. OK calls sendToFriends; Cancel clears the long-press UI, the
	 * photo and contact selections, and the button state. Exceptions while building the dialog are
	 * swallowed.
	 */
	public void askConfirmForSendToFriends( final int swipeType_, final MsgConversation conv_ ) {
        try {       	
            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
            alert.setCancelable(false);
            alert.setTitle(mainActivity.getString(R.string.ASK_SEND_TITLE));
            alert.setMessage("Send photos to " + getNamesOfSelectedFriends() + "?" );
            alert.setPositiveButton(mainActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mainActivity.msgContactsManager.sendToFriends( swipeType_, conv_ );               
                }
            });
    	    alert.setNegativeButton(mainActivity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    mainActivity.msgContactsManager.clearLongPressSend();
                	mainActivity.msgContactsManager.clearStateSendToFriendsPage();
                	mainActivity.msgContactsManager.modifySendButtonStatusSendFriends();
                }
            });
          	alert.show();
        } catch( Exception ex ) {
        			
        }
	}
	
	/**
	 * Joins display names with ", " and puts "and " before the last one when there are several.
	 * Example: [Ann, Bob, Cy] gives "Ann, Bob, and Cy", [Ann, Bob] gives "Ann, and Bob", and no
	 * selection gives "".
	 */
	private String getNamesOfSelectedFriends() {   
		String str = "";
		ArrayList<MsgUser> users = mainActivity.msgContactsManager.msgContactsAdapter.getSelectedUsers();
		if ( users != null ) {
			int numUsers = users.size();
			for ( int i = 0; i < numUsers; i++ ) {
				MsgUser user = users.get( i );
				if (( i == numUsers-1 ) && ( i > 0 )) {
					str += "and ";
				}
				str += user.getDisplayName();
				if ( i < numUsers-1 ) {
					str += ", ";
				} 
			}
		}
		return str;
	}
	
	/**
	 * Shows the inactive image only when no photos are selected and the text is blank. Otherwise
	 * it shows the active image and redraws the button.
	 */
	public void modifySendButtonStatusConversation() {
		ImageButton sendButton = (ImageButton) convoLayout.findViewById(R.id.chat_edit_button);            	
        EditText sendEditText = (EditText) convoLayout.findViewById(R.id.chat_edit_text);
	    String msgStr = sendEditText.getText().toString();
	    int count = mainActivity.adapter._thumbnails.getCountOfNumPhotosSelected(); 
	    boolean noText = false;
	    if (( msgStr == null ) || ( msgStr.trim().length() == 0 )) {
	    	noText = true;
	    }
	    if (( count <= 0 ) && ( noText )) {
	    	sendButton.setImageDrawable( mainActivity.getResources().getDrawable(R.raw.send_button_unselected) );
	    } else {
	    	sendButton.setImageDrawable( mainActivity.getResources().getDrawable(R.raw.send_button) );
	    } 
	    sendButton.invalidate();
	}
	
	/**
	 * Like the conversation version, but with an extra condition that comes first: with no contact
	 * selected the button always looks inactive, whatever photos or text exist.
	 */
	public void modifySendButtonStatusSendFriends() {
		ImageButton sendButton = (ImageButton) friendsLayout.findViewById(R.id.send_edit_button);            	
	
		if ( msgContactsAdapter.isSomethingSelected() == false ) {
			if ( sendButton != null ) {
				sendButton.setImageDrawable( mainActivity.getResources().getDrawable(R.raw.send_button_unselected) );
				sendButton.invalidate();
			}
	    } else {
			int count = mainActivity.adapter._thumbnails.getCountOfNumPhotosSelected(); 
			boolean noText = false;
	    	EditText sendEditText = (EditText) friendsLayout.findViewById(R.id.send_edit_text);
			String msgStr = sendEditText.getText().toString();	
		    if (( msgStr == null ) || ( msgStr.trim().length() == 0 )) {
		    	noText = true;
		    }
			if (( count <= 0 ) && ( noText )) {
				sendButton.setImageDrawable( mainActivity.getResources().getDrawable(R.raw.send_button_unselected) );
			} else {
				sendButton.setImageDrawable( mainActivity.getResources().getDrawable(R.raw.send_button) );
			} 
			sendButton.invalidate();
	    }
	}	
	
	/**
	 * Combined with getFilesDir() by both the save and the load methods, so changing either value
	 * leaves the existing cache file behind.
	 */
	private static final String MSGUSER_FILENAME = "MSGUSER";
	private static final String MSGUSER_DIR = "/MelraRioUser";	
	
	/**
	 * Sends the selected photos together with the text box contents, which get cleared. A
	 * conversation passed in wins. Otherwise it goes to all selected Melrario users, or to a
	 * single conversation row, or to a single user who is not a Melrario user. That last user is
	 * first registered on Parse as needing verification. Nothing happens when no photos are
	 * selected.
	 */
	public void sendToFriends( final int msgSendType_, final MsgConversation conv_ ) {
		
		
		int count = mainActivity.adapter._thumbnails.getCountOfNumPhotosSelected();    	
		if ( count > 0 ) {

	    	// The paths are captured up front so the worker threads do not read the thumbnail
	    	// selection later.
	    	final String[] paths = mainActivity.adapter._thumbnails.getMultiPath( count );
	    	
	    	// The text is taken and the box cleared before any thread starts, so the caption
	    	// travels with this batch of photos.
	    	final String textWithPhoto = getTextAndClearEditText();

	    	if ( conv_ != null ) {
				Thread thr = new Thread(new Runnable() {
					public void run() {
						mainActivity.startMessagePhotoUpload( conv_.getEverybodyElse(), paths, msgSendType_, 
						                                      mainActivity.msgConversationManager.parseLoginUsername, false, null, textWithPhoto ); 
					}}) ;
					thr.start();
	    		
	    	} else {	
	    	
		    	if ( msgContactsAdapter.isSomethingSelected() ) {
		    		final ArrayList<MsgUser> selectedUsers = msgContactsAdapter.getSelectedUsers();
		    		
		    		// An all-app-user selection becomes one upload to every selected user. The
		    		// list is non-empty here because isSomethingSelected was checked.
		    		if ( isListAllMelraRioUsers( selectedUsers ) ) {
			            Thread thr = new Thread(new Runnable() {
							public void run() {
					    		mainActivity.startMessagePhotoUpload( selectedUsers, paths, msgSendType_, mainActivity.msgConversationManager.parseLoginUsername, false, null, textWithPhoto ); 
						}}) ;
			            thr.start();
		    		} else {
		    			if ( selectedUsers.size() != 1 ) {
		    				System.out.println("!!!!!!! ERROR sendToFriends: MORE THAN ONE NOT ALLOWED");
		    			} else {
		    				final MsgUser user = selectedUsers.get( 0 );
		    				if ( user.isConversationMarker ) {
		    					Thread thr = new Thread(new Runnable() {
		    						public void run() {
		    				    		mainActivity.startMessagePhotoUpload( user.participants, paths, msgSendType_, 
		    				    				mainActivity.msgConversationManager.parseLoginUsername, false, null, textWithPhoto ); 
		    				    	}}) ;
		    				    thr.start();
		    				} else {
		    					// A contact who is not an app user needs a Parse object ID first.
		    					// The upload is started from that request's callback.
		    					createUserNeedingVerification( selectedUsers.get( 0 ).getUserName(), paths, msgSendType_, textWithPhoto );
		    				}
		    			}
		    		}
		    	}
	    	}
		}
	}
	
	/**
	 * Returns true for an empty list, since no entry fails the check.
	 */
	private boolean isListAllMelraRioUsers( ArrayList<MsgUser> users ) {
		for ( int i = 0; i < users.size(); i++ ) {
			MsgUser user = users.get( i );
			if ( user.getIsMelrarioUser() == false ) {
				return false;
			}
		}
		return true;
	}
	
    /**
     * Mirrors hideFavoritesPage for the friends page: it detaches the page, restores the grid and
     * receive area in the same stacking order, and returns screen state to 2.
     */
    public void hideFriends() {
        ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
        if ( friendsLayout != null ) {
                friendsLayout.removeAllViews();
        }
        mainlayout.removeView( friendsLayout );             
        mainActivity.gridView.setVisibility( View.VISIBLE );
        mainActivity.gridView.bringToFront();
        mainActivity.viewReceiveArea.setVisibility( View.VISIBLE );
        mainActivity.viewReceiveArea.bringToFront();
        mainActivity.viewMenuTabs.bringToFront();
        mainActivity.viewTopBanner.bringToFront();
        mainActivity.setScreenState( 2 );
    }  
	
    /**
     * Runs on the UI thread, so it may be called from a worker. Removes friendsEmptyLayout from
     * main_layout and raises the menu tabs and banner back on top.
     */
    public void hideFriendsLoading() {
		mainActivity.runOnUiThread(new Runnable() { public void run() {
			ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
			mainlayout.removeView( friendsEmptyLayout );
			mainActivity.viewMenuTabs.bringToFront();
			mainActivity.viewTopBanner.bringToFront();
		
		}});
    }
    
	/**
	 * invalidateViews makes the grid rebuild its child views, so thumbnail selection changes show
	 * up; invalidate alone would only redraw.
	 */
	public void invalidateViews() {
		if ( photosGridView != null ) {
			photosGridView.invalidate();
			photosGridView.invalidateViews();			
		}
	}
	
	/**
	 * Resets both halves of a pending send: the selected photos, with the grid refreshed, and
	 * every contact selection.
	 */
	public void clearStateSendToFriendsPage() {
    	mainActivity.adapter._thumbnails.resetAllSelected();
    	if ( msgGridViewAdapter != null ) {
    		msgGridViewAdapter.notifyDataSetChanged();
		}
    	clearContactSelections();
    }
    
	/**
	 * Queued on the UI thread. Removes the upload and generic frames and puts the activity back to
	 * state 0.
	 */
	public void clearLongPressSend() {	           
		mainActivity.runOnUiThread(new Runnable() { public void run() {
			mainActivity.removeUploadFrame();
        	mainActivity.removeGenericFrame();
        	mainActivity.setState( 0 );
        }});
    }
	
	/**
	 * Does nothing when no adapter exists yet. The list view is refreshed only if one has been
	 * looked up.
	 */
	public void clearContactSelections() {
    	if ( msgContactsAdapter != null ) {
    		msgContactsAdapter.clearAllSelected();
    	    msgContactsAdapter.notifyDataSetChanged();
    	    if ( contactsListView != null ) {
    	    	contactsListView.requestLayout();
    	    	contactsListView.invalidate();
    	    }
		}
	}

	/**
	 * Drops the selections of users who are not app users and keeps those of app users. This lets
	 * several app users be picked together.
	 */
	public void clearNonMelraRioUserSelections() {	
		if ( msgContactsAdapter != null ) {
    		msgContactsAdapter.clearNonMelraRioUsersOnly();
    	    msgContactsAdapter.notifyDataSetChanged();
    	    contactsListView.requestLayout();
	    	contactsListView.invalidate();
		}
	}
	
	/**
	 * Converts the screen x into list coordinates and tests for the rightmost quarter. Example:
	 * list at x 100 and width 800, touch at 720 gives 620, which is greater than 600, so the
	 * result is true.
	 */
	public boolean isRightSideOfContactsListView( int x_ ) {
		int[] listViewCoords = new int[2];
		contactsListView.getLocationOnScreen( listViewCoords );
		int xx = x_ - listViewCoords[0];		
		return ( xx > (int) (0.75f * (float) contactsListView.getWidth()) );
	}
	
	/**
	 * Converts screen coordinates to list coordinates, with the status bar height also added to y,
	 * and hit-tests each visible child. It returns the adapter position, meaning child index plus
	 * first visible position, or -1. Example: first visible 5 and a hit on child 2 give 7.
	 */
	public int getPersonFromXY( int x_, int y_ ) {
		Rect rect = new Rect();

		int[] listViewCoords = new int[2];
		contactsListView.getLocationOnScreen( listViewCoords );
		int xx = x_ - listViewCoords[0];
		int yy = y_ - listViewCoords[1] + mainActivity.utils.getStatusBarHeight();
		
		int firstIdx = contactsListView.getFirstVisiblePosition();
	    int lastIdx = contactsListView.getLastVisiblePosition();
	    for (int i = 0; i <= lastIdx-firstIdx; i++) {
	        View child = contactsListView.getChildAt( i );
	        if ( child != null ) {
	        	child.getHitRect(rect);
	            if ( rect.contains(xx, yy) ){
	                return ( i + firstIdx );
	            }
	        }
	    }
	    return -1;	    
	}

	
	/*** FAVORITES METHODS ***********************************************************************/

	public void addFavoritesToUserCache( ArrayList<MsgUser> users ) {
		System.out.println( "addFavoritesToUserCache" );
		
		for ( int i = 0; i < users.size(); i++ ) {
			MsgUser user = users.get( i );
			user.selected = false;
			if ( isInUserCache( user.getUserName() ) == false ) {
				userCache.add( user );
			}
		}
		createCombinedContactsList();
		updateParseWithFriendStats();
	}
	
	/**
	 * For each given user, removes the first entry in notFriends with the same trimmed username.
	 * Later duplicates with that name stay. Needs msgFavoritesAdapter to exist, since it is
	 * notified at the end.
	 */
	public void removeUsersFromNonFriendsList( ArrayList<MsgUser> users ) {
		
		if (( notFriends == null ) || ( notFriends.size() == 0 )) {
			return;
		}		
		if (( users == null ) || ( users.size() == 0 )) {
			return;
		}
		
		for ( int i = 0; i < users.size(); i++ ) {
			MsgUser user = users.get( i );
			MsgUser notFriend = null;
			for ( int j = 0; j < notFriends.size(); j++ ) {
				notFriend = notFriends.get( j );
				if ( notFriend.getUserName().trim().equals( user.getUserName().trim() )) {
					notFriends.remove( j );
					break;
				}				
			}
		}
		msgFavoritesAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only the cached name is trimmed before comparing, so phone_ should already be trimmed. A
	 * blank phone_ or an empty cache gives false.
	 */
	private boolean isInUserCache( String phone_ ) {
		if (( phone_ == null ) || ( phone_.trim().length() == 0 )) {
			return false;
		}
		if (( userCache == null ) || ( userCache.size() == 0 )) {
			return false;
		}		
		for ( int i = 0; i < userCache.size(); i++ ) {
			MsgUser user = userCache.get( i );
			if ( user.getUserName().trim().equals( phone_ )) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same matching rules as isInUserCache. Returns the first match, or null.
	 */
	private MsgUser getUserFromCache( String phone_ ) {
		if (( phone_ == null ) || ( phone_.trim().length() == 0 )) {
			return null;
		}
		if (( userCache == null ) || ( userCache.size() == 0 )) {
			return null;
		}		
		for ( int i = 0; i < userCache.size(); i++ ) {
			MsgUser user = userCache.get( i );
			if ( user.getUserName().trim().equals( phone_ )) {
				return user;
			}
		}
		return null;
	}

	
	
	/**
	 * With selections, adds them to the cache, removes them from notFriends, then saves the file.
	 * In every case it closes the favorites page and shows a newly inflated friends page, which
	 * uses the rebuilt combinedList.
	 */
	public void handleAddFavoritesButton() {
		ArrayList<MsgUser> users = msgFavoritesAdapter.getSelectedUsers();
		if (( users == null ) || ( users.size() == 0 )) {

			System.out.println( "handleAddFavoritesButton: SKIP" );
			
		} else {
			
			System.out.println( "handleAddFavoritesButton: ADD" );

			addFavoritesToUserCache( users );			
			removeUsersFromNonFriendsList( users );
			if ( msgFavoritesAdapter != null ) {
				msgFavoritesAdapter.notifyDataSetChanged();
			}
			saveUserCacheToFile( userCache );
		}
		hideFavoritesPage();
		showFriendsPage();
	}
	
	
	/*** Methods for dealing with non-friends ********************************************************/
	
	
	private void createUserNeedingVerification( final String phone_, final String[] pathsToPhotos_, final int msgSendType_, final String textWithPhoto_ ) {
		
		// Calls the Parse cloud function with the phone number. The text after the first ':' in
		// the reply is taken as the new object ID. If there is no ':', indexOf gives -1 and the
		// whole reply is used. Example: "id:abc" gives "abc".
		if (( phone_ == null ) || ( phone_.trim().length() == 0 )) {
			System.out.println( "MsgContactsManager::createUserNeedingVerification: ERROR: null phone" );
			return;
		}
		
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put( "phone", phone_ );
		
		ParseCloud.callFunctionInBackground("createUserNeedingVerification", hm, new FunctionCallback<String>() {
			public void done( String result, ParseException e) {
				if ( e == null ) {
					
					int idx = result.indexOf(":");
					String newObjectID = result.substring( idx+1 );
					// A reply ending in "undefined" means no ID was produced, so no upload starts.
					if ( newObjectID.trim().equals( "undefined" )) {
						System.out.println( "MsgContactsManager::createUserNeedingVerification: undefined" );
					} else {
					// A recipient comes back only when the phone matches a cached user, who then
					// gets the new ID stored and saved. The upload is passed the phone so it
					// targets a user still needing verification.
					MsgUser recipient = assignObjectIDToUser( phone_, newObjectID );
					if ( recipient != null ) {
						final ArrayList<MsgUser> recipients = new ArrayList<MsgUser>();
						recipients.add( recipient );
						Thread thr = new Thread(new Runnable() {
							public void run() {
								mainActivity.startMessagePhotoUpload( recipients , pathsToPhotos_, msgSendType_, 
																mainActivity.msgConversationManager.parseLoginUsername, 
																false, phone_, textWithPhoto_ ); // uploading to a user needing verification
							}});
					    thr.start();										
					}
				}
				
				} else {
					System.out.println("MsgContactsManager::createUserNeedingVerification: callback responded. e == '" + e + "'");
					System.out.println ( e.getMessage() );
				}
			}
		});
	}
	
	/**
	 * Returns null, changing nothing, for a blank phone, a blank ID or an uncached phone.
	 * Otherwise it overwrites the user's object ID, persists the whole cache, and returns that
	 * same cached object.
	 */
	private MsgUser assignObjectIDToUser( String phone_, String objectID_ ) {
		
		if (( phone_ == null ) || ( phone_.trim().length() == 0 )) {
			return null;
		}
		if (( objectID_ == null ) || ( objectID_.trim().length() == 0 )) {
			return null;
		}
		MsgUser user = getUserFromCache( phone_ );
		if ( user == null ) {
			return null;
		}
		user.setObjectID( objectID_ );
		
		saveUserCacheToFile( userCache );
		
		return user;
	}
	
	/**
	 * Counts cached users and how many of them are app users, then saves both counts on the
	 * current Parse user in the background. This relies on a logged-in Parse user being present.
	 */
	private void updateParseWithFriendStats() {
		int numInUserCache = ( userCache == null ) ? 0 : userCache.size();
		int numFSUsers = 0;
		for ( int i = 0; i < numInUserCache; i++ ) {
			MsgUser user = userCache.get( i );
			if ( user.getIsMelrarioUser()) {
				numFSUsers++;
			}
		}
		ParseUser user = ParseUser.getCurrentUser();
		user.put("numFSFriends", numFSUsers );
		user.put("numFriends", numInUserCache);
		user.saveInBackground();
	}
	
	/**
	 * Case-insensitive order by first name. It is used for notFriends and for the two groups of
	 * the combined list that are not ordered by conversation.
	 */
	private class SortBasedOnName implements Comparator {
		public int compare(Object o1, Object o2) {
			MsgUser u1 = (MsgUser) o1;
			MsgUser u2 = (MsgUser) o2;
			return u1.getFirstName().compareToIgnoreCase( u2.getFirstName() );
		}
	}
	
	/**
	 * Orders users by their most recent conversation index, so the smaller index comes first. A
	 * negative index means no conversation, and such a user goes after any user with a positive
	 * index. Example: indices 3 and 1 return 2, so the second user sorts first.
	 */
	private class SortBasedOnDate implements Comparator {
		public int compare(Object o1, Object o2) {
			MsgUser u1 = (MsgUser) o1;
			MsgUser u2 = (MsgUser) o2;
			int u1Idx = mainActivity.msgConversationManager.getMostRecentConversationIdxForUser( u1 );
			int u2Idx = mainActivity.msgConversationManager.getMostRecentConversationIdxForUser( u2 );
			
			if ( u1Idx < 0 && u2Idx > 0 ) {
				return u2Idx;  
			} else if ( u1Idx > 0 && u2Idx < 0 ) {
				return -u1Idx;
			} else if ( u1Idx > 0 && u2Idx > 0 && u1Idx != u2Idx ) {
				if ( u1Idx < u2Idx ) {
					return (-(u2Idx-u1Idx));
				} else {
					return (u1Idx-u2Idx);
				}
			} else {
				return 0;
			}
		}
	}
	

	/*** Conversation methods and classes ************************************************************/
	
	public void showConversation( final MsgConversation conv_ ) {
		
		// Marks the conversation seen and flags MainActivity.showingConversation, which
		// getTextAndClearEditText uses to choose its text box. It then inflates the conversation
		// page with its photo grid, text box and send button under the banner. Any exception is
		// printed.
		try {       	
			mainActivity.setScreenState( 3 );
			
			mainActivity.gridView.setVisibility( View.GONE );
			mainActivity.viewReceiveArea.setVisibility( View.INVISIBLE );
			
			MainActivity.showingConversation = true;
			
			// mark the messages in this conversation as "seen:true"
			conv_.markAllMessagesAsSeen();
			// A one-shot timer moves the save and the unseen-message recount off the calling
			// thread. Tab and banner updates are queued to the UI thread, and the timer cancels
			// itself after one run.
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					// showing conversation changes color of tabs, so update them.
					mainActivity.runOnUiThread(new Runnable() { public void run() {
						mainActivity.viewMenuTabs.invalidateTabs();
					}});
					// save all conversation changes to file
					mainActivity.msgConversationManager.saveConversation( conv_ );
					mainActivity.msgConversationManager.countNumUnseenMessagesInAllConversations();
					mainActivity.runOnUiThread(new Runnable() { public void run() {
						mainActivity.viewTopBanner.setShowingConversation( conv_.getTitle() );
					}});
					t.cancel();
				}
			}, 1);
						
			// for setting when the user lets go of the send button
			mainActivity.msgConversationManager.currentConversationParticipantString = conv_.getParticipantsAsString();
			
			
			convoLayout = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.send_to_friends_convo, null);
			
			mainActivity.setScreenState( 3 );
			
			mainActivity.msgConversationManager.rebuildConversationAdapter( conv_ );
			
			mainActivity.goIntoFolder( 0, false );

			
			photosGridView = (GridView)  convoLayout.findViewById(R.id.send_grid_view);
			
			// Thumbnails here are 29% of the screen width. Example: 1080 gives 313.
			int thumbW = (int) (0.29f * ((float)mainActivity.appG.iScreenWidth));
	    	
	        msgGridViewAdapter = new MsgGridViewAdapter(mainActivity, mainActivity, mainActivity.adapter._thumbnails, thumbW, mainActivity.appG );
	        photosGridView.setAdapter( msgGridViewAdapter );
	        
			mainActivity.runOnUiThread(new Runnable() { public void run() {
				if ( msgGridViewAdapter != null ) {
					msgGridViewAdapter.notifyDataSetChanged();
				}
			}});
	
	        EditTextBackEvent sendEditText = (EditTextBackEvent)  convoLayout.findViewById(R.id.chat_edit_text);
	    	
	        OnFocusChangeListener listener = new OnFocusChangeListener() {
	            public void onFocusChange(View v, final boolean hasFocus) {
	            	convoLayout.post(new Runnable() {
	                    public void run() {
	                    	if ( hasFocus ) {
	                    		removeMarginFromConversationLayout();
	                    	}
	                    }
	                });
	            	// it's important to get rid of margins when the keyboard is visible, so when the keyboard
	            	// pushes the layout from underneath, the banner and the bottom do not collide... 
	            }
	        };
	        sendEditText.setOnFocusChangeListener( listener );
	
	        EditTextImeBackListener etListener = new EditTextImeBackListener() {
		        public void onImeBack( EditTextBackEvent ctrl, String text ) {
		        	addMarginToConversationLayout();
		        }
		    };
	        sendEditText.setOnEditTextImeBackListener( etListener );
	        
	        sendEditText.addTextChangedListener(new TextWatcher() {
	            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	            	modifySendButtonStatusConversation();
	                }
	            public void afterTextChanged(Editable arg0) {}
        	}); 
	        
			// Conversation frame is positioned UNDER the measured height of the top banner. 
			convoLayout.setPadding( 0, mainActivity.heightBanner + 0, 0, 0 );		
			
			ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
	        mainlayout.addView(convoLayout);
	        convoLayout.bringToFront();
	        
			// adds a margin at the bottom where the menu tab is	        
			convoLayout.post(new Runnable() {
				public void run() {
		        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( -1, -1 );
		        	params.setMargins(0, 0, 0, mainActivity.heightMenuTab);
		        	convoLayout.setLayoutParams(params);
		        	convoLayout.setVisibility( View.VISIBLE );
				}
	        });	
	        
			// With no photos, blank text is ignored and other text is sent to this conversation
			// and then cleared. With photos, sendToFriends gets this conversation, so it sends the
			// photos there and takes the text along.
			OnClickListener handlerSendButton = new OnClickListener() {
	            public void onClick(View v) {
	
	            	EditText sendEditText = (EditText)  convoLayout.findViewById(R.id.chat_edit_text);
	            	String msgStr = sendEditText.getText().toString();
	            	int count = mainActivity.adapter._thumbnails.getCountOfNumPhotosSelected();
	            	if ( count <= 0 ) {
	    		    	if (( msgStr == null ) || ( msgStr.trim().length() == 0 )) {
	    		    		return;
	    		    	}
	            		sendTextToThisConversation( conv_, msgStr, true );
	            		sendEditText.setText("");
	            	} else {	
	            		mainActivity.msgContactsManager.sendToFriends(0, conv_);
	            	}
	            }
	        };
	        
			ImageButton sendButton = (ImageButton) convoLayout.findViewById(R.id.chat_edit_button);
			sendButton.setOnClickListener( handlerSendButton );
			
			
		} catch( Exception ex ) {
			System.out.println( "!!!!!! Exception: MsgConversationManager::showConversation: " + ex );
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Returns "" when the page has not been inflated, so callers never receive null from these two
	 * getters.
	 */
	public String getTextFromConversationEditText() {
		String str = "";
		if ( convoLayout != null ) {
			EditText sendEditText = (EditText)  convoLayout.findViewById(R.id.chat_edit_text);
			str = sendEditText.getText().toString();
		}
		return str;
	}
	public String getTextFromSendFriendsEditText() {
		String str = "";
		if ( friendsLayout != null ) {
			EditText sendEditText = (EditText)  friendsLayout.findViewById(R.id.send_edit_text);
			str = sendEditText.getText().toString();
		}
		return str;
	}
	
	/**
	 * Chooses the conversation box or the friends box by MainActivity.showingConversation. The
	 * text is read on the calling thread, and clearing is queued on the UI thread. The returned
	 * string is a snapshot, and the box may still show the text briefly. Errors are printed and ""
	 * is returned.
	 */
	public String getTextAndClearEditText() {
		String str = "";
		try {
			if ( MainActivity.showingConversation ) {
				if ( convoLayout != null ) {
					EditText sendEditText = (EditText)  convoLayout.findViewById( R.id.chat_edit_text );
					str = sendEditText.getText().toString();
					
					mainActivity.runOnUiThread(new Runnable() { public void run() {
							EditText sendEditText = (EditText)  convoLayout.findViewById( R.id.chat_edit_text );
							sendEditText.setText("");
					}});
				}
			} else {
				if ( friendsLayout != null ) {
					EditText sendEditText = (EditText)  friendsLayout.findViewById(R.id.send_edit_text);
					str = sendEditText.getText().toString();
					
					mainActivity.runOnUiThread(new Runnable() { public void run() {
						EditText sendEditText = (EditText)  friendsLayout.findViewById(R.id.send_edit_text);
						sendEditText.setText("");
					}});
				}
			}
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
		return str;
	}
	
	
	
} // end MsgContactsManager
