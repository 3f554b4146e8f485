/*
 * Manages chat conversations and phone-number signup against a Parse backend. An in-memory list of
 * conversations is loaded from files in the app's files directory at construction. Incoming and
 * outgoing messages go through addMessageToConversation, which finds or creates the matching
 * conversation, rewrites its file and re-sorts the list. Incoming messages are fetched from the
 * "Messages" class, where toUser is the current user's object ID and isOpened is 0, and are then
 * marked opened; photo attachments are queued with msgTransport for download. Outgoing text is
 * saved as a Messages object readable only by the recipient, followed by a push. The signup pages
 * request an access code by phone, verify it for a password, store it in SharedPreferences and log
 * in with it.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MsgConversationManager {

	/**
	 * Subdirectory appended to the app's files directory; each conversation is one file in it,
	 * named by MsgConversation.getFileName(), and loadAllConversations reads every file found
	 * there.
	 */
	private static final String CONVERSATIONS_DIR = "/MelraRioConvo";
	private MainActivity mainActivity;
	/**
	 * All three are removed from the main layout by hideChatsList; chatsLayout is inflated in the
	 * constructor and invalidated after each new message.
	 */
	private LinearLayout chatsLayout, chatsLayoutEmpty, chatsBackground;
	private MsgChatsAdapter chatsAdapter;
	/**
	 * Adapter over the messages of the conversation on screen; replaced by
	 * rebuildConversationAdapter and notified when a message lands in that conversation.
	 */
	private MsgAdapter convoAdapter;
	/**
	 * Re-sorted by MsgConversation's natural ordering after every load and every added message;
	 * loadAllConversations replaces the whole list.
	 */
	private ArrayList<MsgConversation> conversations;
	private CountryCodeManager ccm;
	private LinearLayout importLayout;
	public MsgGridViewAdapter importGridViewAdapter;
	
	public static final int STATE_NOT_LOGGED_IN   = 0;
	public static final int STATE_LOGGED_IN       = 1;
	/**
	 * Cached login state; loggedInToParse only moves it from NOT_LOGGED_IN to LOGGED_IN and
	 * nothing shown moves it back.
	 */
	private int parseLoginState = STATE_NOT_LOGGED_IN;

	/**
	 * E.164 number for which an access code was last requested; the verify handler sends it with
	 * the typed code and then uses it as the login username.
	 */
	public String phoneStrForEnteringConfirmationCode = "";

	/**
	 * Built with the stored username and Parse's cached current user's object ID, or the literal
	 * "unknown" when there is no cached user; loginToParse overwrites both fields on success.
	 */
	public MsgUser msgUserMe;
	public LinearLayout signupLayout;
	private TextView chatsEmptyTextView;
	
	public GridView photosGridView;
	/**
	 * Space-delimited object IDs matched by getCurrentConversation to find the conversation on
	 * screen; dismissConversation resets it to empty.
	 */
	public String currentConversationParticipantString = "";
	public boolean downloadingImage = false;
	public String downloadingImageUnqiueIDs[];
	public String downloadingImageMessageIDs[];
	public MsgTransport msgTransport;

	/**
	 * Filled from the "MelraRioPrefs" preferences by loadParseLoginCredentials, defaulting to
	 * empty when the keys are absent.
	 */
	public String parseLoginUsername="", parseLoginPassword="";
	
	/**
	 * Cached total of unseen messages; recomputed by countNumUnseenMessagesInAllConversations and
	 * reported as 0 while not logged in.
	 */
	private int numUnreadMessages = 0;
	/**
	 * Set to true once the access-code request succeeds.
	 */
	public boolean signingUp = false;

	/**
	 * Order matters: credentials are loaded before msgUserMe is built because msgUserMe takes
	 * parseLoginUsername, and msgUserMe must exist before loadAllConversations because each loaded
	 * MsgConversation receives it.
	 */
	public MsgConversationManager(MainActivity mainActivity_) {
		mainActivity = mainActivity_;

		LayoutInflater inflater = mainActivity.getLayoutInflater();
		chatsLayout = (LinearLayout)inflater.inflate(R.layout.chats, null);
		chatsEmptyTextView = (TextView)inflater.inflate(R.layout.empty_list, null);

		loadParseLoginCredentials();
		ParseUser currentUser = ParseUser.getCurrentUser();
		String currentUserObjectID = "unknown";
		if (currentUser != null) currentUserObjectID = currentUser.getObjectId();
		msgUserMe = new MsgUser(parseLoginUsername, currentUserObjectID);
		conversations = new ArrayList<MsgConversation>();
		loadAllConversations();
		
		msgTransport = new MsgTransport(mainActivity);
	}
	
	/**
	 * Appends without checking for an existing conversation with the same participants, and does
	 * not re-sort; callers such as createConversationForNewMessage look for a match first.
	 */
	public MsgConversation createConversation(ArrayList<MsgUser> otherUsers_) {
		MsgConversation conv = new MsgConversation(mainActivity, msgUserMe, otherUsers_);
		conversations.add(conv);
		return conv;
	}
	
	/**
	 * Removes only the first conversation whose participants match and then stops; the
	 * conversation's file on disk is left in place. A null list gives zero iterations.
	 */
	public void deleteConversationFromMemory(ArrayList<MsgUser> participants_) {
		int numConversations = 0;
		if (null != conversations) numConversations = conversations.size();
		for (int i = 0; i < numConversations; i++) {
			MsgConversation msgConv = conversations.get(i);
			if (msgConv.isEqual(participants_)) { conversations.remove(i); break; }
			else continue;
		}
	}

	/**
	 * The current conversation is looked up before currentConversationParticipantString is cleared
	 * at the end, since clearing it first would leave getCurrentConversation nothing to find. Any
	 * exception is printed and the remaining steps are skipped.
	 */
	public void dismissConversation() {
		try {
			System.out.println("DISMISS CONVERSATION");
			MsgConversation conv = getCurrentConversation();
			// Only a conversation with no messages is dropped, so a conversation opened but never
			// used does not stay in the chats list.
			if (null != conv && conv.getNumMessages() == 0) { // abort this conversation we're viewing if empty.
				deleteConversationFromMemory(conv.getEverybodyElse());
			}
			// Runs before convoLayout is nulled below, because hideKeyboardConversation finds the
			// edit text through convoLayout.
			hideKeyboardConversation();
			MainActivity.showingConversation = false;
			mainActivity.setScreenState(2);
			ViewGroup mainlayout = (ViewGroup)mainActivity.findViewById(R.id.main_layout);
			// Children are cleared, then the layout is detached and both references nulled so
			// later lookups see no conversation view.
			if (null != mainActivity.msgContactsManager.convoLayout) {
				mainActivity.msgContactsManager.convoLayout.removeAllViews();
			}
			mainlayout.removeView(mainActivity.msgContactsManager.convoLayout);
			mainActivity.msgContactsManager.photosGridView = null;
			mainActivity.msgContactsManager.convoLayout = null;
			mainActivity.viewTopBanner.doneWithConversation();
			mainActivity.viewTopBanner.invalidate();
			currentConversationParticipantString = "";
		} catch (Exception ee) { ee.printStackTrace(); }
	}

	/**
	 * Does nothing when convoLayout or the message field is absent; exceptions are swallowed.
	 */
	public void hideKeyboardConversation() {
		try {
			if (null != mainActivity.msgContactsManager.convoLayout) {
				EditText editTextMessageArea = (EditText)mainActivity.msgContactsManager.convoLayout.findViewById(R.id.message_text_edit_text);
				InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (null != editTextMessageArea) {
					imm.hideSoftInputFromWindow(editTextMessageArea.getWindowToken(), 0);
				}
			}
		} catch (Exception ee) {}
	}

	/**
	 * Same pattern as hideKeyboardConversation, for the access-code field of the signup page; does
	 * nothing before signupLayout exists.
	 */
	public void hideKeyboardEditCode() {
		try {
			if (null != signupLayout) {
				EditText editCodeText = (EditText)signupLayout.findViewById(R.id.signup2EditText);
				InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (null != editCodeText) {
					imm.hideSoftInputFromWindow(editCodeText.getWindowToken(), 0);
				}
			}
		} catch (Exception ee) {}

	}

	/**
	 * Same pattern again, for the phone-number field of the signup page.
	 */
	public void hideKeyboardEditPhone() {
		try {
			if (null != signupLayout) {
				EditText editText = (EditText)signupLayout.findViewById(R.id.signup1EditText);
				InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (null != editText) {
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
		} catch (Exception ee) {}
	}
	
	/**
	 * Returns true when the state is already LOGGED_IN, or when Parse has a cached current user,
	 * latching the state in that case. With no cached user it returns false and leaves the state
	 * alone, so the next call checks again.
	 */
	public boolean loggedInToParse() {
		boolean loginResult = true;

		if (STATE_LOGGED_IN != parseLoginState) {
			ParseUser currentUser = ParseUser.getCurrentUser();
			if (currentUser != null) parseLoginState = STATE_LOGGED_IN;
			else loginResult = false;
		}
		
		return loginResult;
	}

	/**
	 * Logs in asynchronously. On success it tags the user with "os" and "country", stores the user
	 * on the device's ParseInstallation, copies username and object ID into msgUserMe and starts
	 * the contacts lookup; on failure it only logs and shows a toast.
	 */
	public void loginToParse(String username_, String password_) {

		ParseUser.logInInBackground(username_,  password_, new LogInCallback() {
			public void done(ParseUser user, ParseException e) {
				if (user != null) {
					mainActivity.showToastMessage("Successful login");
					
					user.put("os", "Android");
					user.put("country", mainActivity.utils.getCountryCode());
					user.saveInBackground();
					ParseInstallation installation = ParseInstallation.getCurrentInstallation();
					installation.put("user", ParseUser.getCurrentUser());
					installation.saveInBackground();

					msgUserMe.setUserName(user.getUsername());
					msgUserMe.setObjectID(user.getObjectId());

					// The contacts lookup runs on its own thread rather than inside the login
					// callback.
					new Thread(
							new Runnable() {
								@Override
								public void run() {
									mainActivity.msgContactsManager.getPhonesFromContactsAndFindFriendsFromParse();
								}
							}).start();
				} else {
					System.out.println("MsgConversationManager::loginToParse: login failed." + e.getCode() + ", " + e.getMessage()); 
					mainActivity.showToastMessage("Login failed");
				}
			}
		});

	}


	/**
	 * Requires a cached Parse user, since its object ID is read directly. The query runs in the
	 * background and all processing happens in the callback; any exception there is swallowed.
	 */
	public void getNewMessagesFromParse() {
		
		/// Download any new messages from parse
		
		ParseUser currentUser = ParseUser.getCurrentUser();
		String myObjectID = currentUser.getObjectId();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
		query.whereEqualTo("toUser", myObjectID);
		query.whereEqualTo("isOpened", 0);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objectList, ParseException e) {
				try {
					ArrayList<MsgMessage> msgMsgList = new ArrayList<MsgMessage>();
					// A query error is only logged; nothing is retried.
					if (null != e) {
						System.out.println("Problem getting messages " + e);
					} else {
						if (null == objectList || 0 == objectList.size()) System.out.println("MsgConversationManager::getNewMessageFromParse: No new messages");
						else {
							mainActivity.resetNumReceivedWhileAsleep();
							boolean someoneHadPhotos = false;
							for (ParseObject po : objectList) {
								String senderObjectIDStr = po.getString("fromUser");
								String msgText = po.getString("text");
								String senderPhone = po.getString("senderPhone");
								Date creationDate = po.getCreatedAt();
								// Each fetched message is flagged opened, tagged with receiver OS
								// and app version and saved in the background, so the isOpened ==
								// 0 query stops returning it.
								po.put("isOpened", 1);
								po.put("recvOS", "Android");
								po.put("recvAppVersion", mainActivity.myLoc.appVersion);
								po.saveInBackground();

								// otherUsers and otherPhoneNumbers are space-separated lists
								// paired by position, and numOtherUsers entries are read from
								// each. Example: 2, "a b" and "p q" give users (p, a) and (q, b).
								// With 0 the list stays null.
								int numOtherUsers = po.getInt("numOtherUsers");
								ArrayList<MsgUser> otherUsersList = null;
								if (numOtherUsers > 0) {
									otherUsersList = new ArrayList<MsgUser>();
									String otherPhones = po.getString("otherPhoneNumbers");
									String otherUsers = po.getString("otherUsers");
									String[] otherUsersArray = otherUsers.trim().split(" ");
									String[] otherPhonesArray = otherPhones.trim().split(" ");
									for (int i = 0; i < numOtherUsers; i++) {
										otherUsersList.add(new MsgUser(otherPhonesArray[i], otherUsersArray[i]));
									}
								}

								// Sender is rebuilt from the stored phone and object ID, then
								// completed from the device contacts.
								MsgUser fromUser = new MsgUser(senderPhone, senderObjectIDStr);
								mainActivity.msgUtils.fillInContactFields(fromUser);

								MsgMessage msg = new MsgMessage(fromUser, msgUserMe, otherUsersList, msgText, creationDate, false);
								addMessageToConversation(msg);

								// An absent multifiles field counts as 0. For a count of, say, 3,
								// three random local IDs are made and the group is queued with the
								// message's participant string and ID.
								int multifiles = 0;
								Number multifilesNum = po.getNumber("multifiles");
								if (null != multifilesNum) multifiles = multifilesNum.intValue();
								if (multifiles >= 1) {
									someoneHadPhotos = true;
									String[] UIDs = new String[multifiles];
									for (int i = 0; i < UIDs.length; i++) UIDs[i] = mainActivity.utils.randomString();
									msgTransport.addDownloadGroup(po, UIDs, msg.getAllOtherUsersAsString(), msg.getID());
								}
							}
							
							// Recounted once after the loop, not per message.
							countNumUnseenMessagesInAllConversations();	// recount unseen messages over all conversations
							// The contacts list is rebuilt only while tab index 2 is selected and
							// no conversation is open.
							if (2 == mainActivity.viewMenuTabs.getSelectedTabIdx() && !MainActivity.showingConversation) {
								mainActivity.msgContactsManager.createCombinedContactsList();
								mainActivity.msgContactsManager.rebuildContactsAdapter();
							}
							// Downloads start once, after every group from this batch has been
							// queued.
							if (someoneHadPhotos) msgTransport.consumeNextDownloadGroup();
						}
					}
				} catch (Exception ee) {}
			}
		});

	}
	
	/**
	 * Linear scan returning the first conversation whose recipient list matches the message's to,
	 * from and other users, or null.
	 */
	public MsgConversation locateConversationForNewMessage(MsgMessage msg_) {
		MsgConversation conv = null;
		for (int i = 0; i < conversations.size(); i++) {
			conv = conversations.get(i);
			if (conv.compareRecipientLists(msg_.getToUser(), msg_.getFromUser(), msg_.getOtherUsersList())) {
				break;
			} else conv = null;
		}
		
		return conv;
	}
	
	/**
	 * Completes every user from getAllOtherUsers with contact details before creating the
	 * conversation from that list; the result is never null here.
	 */
	public MsgConversation createConversationForNewMessage(MsgMessage msg_) {
		ArrayList<MsgUser> others = msg_.getAllOtherUsers();
		for (int i = 0; i < others.size(); i++) {
			MsgUser user = others.get(i);
			mainActivity.msgUtils.fillInContactFields(user);
		}
		MsgConversation conv = createConversation(others);
		return conv;
	}

	/**
	 * Shared path for incoming and own messages: find or create the conversation, mark the message
	 * seen if that conversation is on screen, add it, rewrite the file, re-sort, refresh the open
	 * view and invalidate the tabs. Exceptions are printed.
	 */
	public void addMessageToConversation(final MsgMessage msg_) {

		try {
		
			int numConversations = 0;
			if (conversations != null) numConversations = conversations.size();

			MsgConversation conv = locateConversationForNewMessage(msg_);
			if (null == conv) {
				conv = createConversationForNewMessage(msg_);
				if (null == conv) return;
			}

			// Marked seen before addMessage, so a message arriving in the conversation the user is
			// viewing is stored as already seen.
			if (MainActivity.showingConversation) {
				final MsgConversation currentConv = getCurrentConversation();
				if (currentConv != null && conv.isEqual(currentConv)) msg_.setAsSeen(); 
			}

			conv.addMessage(msg_);
			// Every added message rewrites the whole conversation file.
			saveConversation(conv);

			// Re-sorted after each added message so the list order reflects the update.
			sortConversations();

			if (MainActivity.showingConversation) {
				MsgConversation currentConv = getCurrentConversation();
				if (currentConv != null && conv.isEqual(currentConv)) {
					final MsgConversation finalConv = conv;
					// The adapter is rebuilt around the conversation's message list and then
					// notified on the UI thread.
					rebuildConversationAdapter(finalConv);
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (null != convoAdapter) { 
								convoAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}

			/// update count for chats tab
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						/// now invalidate tab layout
						mainActivity.viewMenuTabs.invalidateTabs();
						if (null != mainActivity.msgConversationManager.chatsLayout) {
							mainActivity.msgConversationManager.chatsLayout.invalidate();
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
			} );
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
	
	/**
	 * A null conversation does nothing. Otherwise a new MsgAdapter wraps the message list and is
	 * installed on the UI thread; msgContactsManager.convoLayout must still exist when that
	 * runnable runs.
	 */
	public void rebuildConversationAdapter(MsgConversation convo_) {
		if (convo_ != null) {
			ArrayList<MsgMessage> messages = convo_.getMessages();
			convoAdapter = new MsgAdapter(mainActivity, android.R.layout.simple_list_item_1, messages);
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					ListView convoListView = (ListView)mainActivity.msgContactsManager.convoLayout.findViewById(R.id.convo_listview);
					convoListView.setAdapter(convoAdapter);
				}
			});
		}
	}
	
	/**
	 * Sends nothing when my object ID is null, empty or "unknown", the constructor's value before
	 * login. Nothing is added to a local conversation here.
	 */
	public void sendTextMessage(final String text_,
                               final MsgUser toUser_,
                               final int numOtherUsers_,
                               final String otherUsersObjectIDs_,
                               final String otherUsersPhoneNumbers_) {

		String id = msgUserMe.getObjectID();
		if (id == null || id.length() == 0 || id.equals("unknown")) {
			System.out.println ("sendTextMessage: my object id is UNKNOWN!!!!!!");
		} else {

			ParseObject msgObject = new ParseObject("Messages");

			// No public access; only the recipient may read and write, and writing is what lets
			// the recipient flag isOpened in getNewMessagesFromParse.
			ParseACL acl = new ParseACL();
			acl.setPublicReadAccess(false);
			acl.setPublicWriteAccess(false);
			acl.setReadAccess(toUser_.getObjectID(), true);
			acl.setWriteAccess(toUser_.getObjectID(), true);
			msgObject.setACL(acl);
			
			// Field names match those read by getNewMessagesFromParse; the other-user fields are
			// written only when numOtherUsers_ > 0, which is also the only case in which the
			// reader uses them.
			msgObject.put("toUser", toUser_.getObjectID());
			msgObject.put("fromUser", msgUserMe.getObjectID());
			if (numOtherUsers_ > 0) {
				msgObject.put("numOtherUsers", numOtherUsers_);
				msgObject.put("otherUsers", otherUsersObjectIDs_);
				msgObject.put("otherPhoneNumbers", otherUsersPhoneNumbers_);
			}
			// senderPhone is the login username, which the signup flow sets to the E.164 phone
			// number.
			msgObject.put("senderPhone", parseLoginUsername);
			msgObject.put("isOpened", 0);
			msgObject.put("text", text_);
			msgObject.put("sendType", 2);
			msgObject.put("deviceid", mainActivity.utils.getMacAddr());
			msgObject.put("country", mainActivity.utils.getCountryCode());
			msgObject.put("os", "Android");
			msgObject.put("appversion", mainActivity.myLoc.appVersion);

			// The push is sent only after the save succeeds; a failed save is just printed.
			msgObject.saveInBackground(new SaveCallback() {
				public void done(ParseException e) {
					if (e == null) {
						mainActivity.msgUtils.sendParsePushToUser(toUser_.getObjectID(), text_, mainActivity.getString(R.string.PARSE_PUSH_TITLE), parseLoginUsername, false);
						} else {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Each bringToFront puts that view on top, so the call order sets the stacking and leaves the
	 * top banner highest.
	 */
	public void hideChatsList() {
		ViewGroup mainlayout = (ViewGroup)mainActivity.findViewById(R.id.main_layout);
		mainlayout.removeView(chatsLayout);
		mainlayout.removeView(chatsLayoutEmpty);
		mainlayout.removeView(chatsBackground);
		mainActivity.gridView.setVisibility(View.VISIBLE);
		mainActivity.gridView.bringToFront();
		mainActivity.viewReceiveArea.setVisibility(View.VISIBLE);
		mainActivity.viewReceiveArea.bringToFront();
		mainActivity.viewMenuTabs.bringToFront();
		mainActivity.viewTopBanner.bringToFront();
		mainActivity.setScreenState(2);
	}
	
	/**
	 * A null or empty conversation is never written. The file is overwritten in full on each call.
	 */
	public void saveConversation(MsgConversation conv_) {

		if (conv_ == null || conv_.getNumMessages() == 0) return;

		DataOutputStream dout = null;
		FileOutputStream fos = null;
		try {
			File appDir = new File("" + mainActivity.getFilesDir());
			final File convoDir = new File(appDir + CONVERSATIONS_DIR);
			// mkdir creates only the final directory; the files directory above it already exists.
			if (false == convoDir.exists()) convoDir.mkdir();
			File convoFile = new File(convoDir + "/" + conv_.getFileName());

			fos = new FileOutputStream(convoFile);
			dout = new DataOutputStream(fos);
			conv_.writeConversationToFile(dout);
		} catch (Exception ee) {
			System.out.println("MsgConversationManager::saveConversation: Exception " + ee);
			ee.printStackTrace();
		} finally {
			try {
				// Closing the DataOutputStream also closes the FileOutputStream it wraps.
				if (dout != null) dout.close();
			} catch (IOException ex) {}
		}


	}
	

	/**
	 * Replaces the list with a fresh one and loads every file in the directory; a file that fails
	 * to load gives null and is skipped. A missing directory makes listFiles return null, leaving
	 * the list empty.
	 */
	public void loadAllConversations() {
		long timeStart = System.currentTimeMillis();
		conversations = new ArrayList<MsgConversation>();
		File appDir = new File("" + mainActivity.getFilesDir());
		File convoDir = new File(appDir + CONVERSATIONS_DIR);
		File f = new File(convoDir.getAbsolutePath());
		File files[] = f.listFiles();
		if (null != files) {
			for (int i = 0; i < files.length; i++) {
				System.out.println("+++++ loadAllConversations:loading " + (System.currentTimeMillis() - timeStart));
				// Details are not filled in for the startup load.
				MsgConversation msgConversation = loadConversation(files[i].getAbsolutePath(), files[i].getName(), false);
				if (msgConversation != null) conversations.add(msgConversation);
			}
		} else {
			System.out.println("MsgConversationManager::loadAllConversation: files is null!");
		}

		System.out.println("+++++ loadAllConversations about to sort " + (System.currentTimeMillis() - timeStart) );
		sortConversations();
		System.out.println("+++++ loadAllConversations sorting took " + (System.currentTimeMillis() - timeStart) );
	}
	
	/**
	 * Collections.sort relies on MsgConversation being Comparable; it is stable, so equal
	 * conversations keep their load order.
	 */
	public void sortConversations() {
		if (conversations != null) {
			if (conversations.size() > 0) Collections.sort(conversations); 
		}
	}

	/**
	 * Returns the conversation only when loadConversationFromFile reports success; a missing file
	 * or any exception gives null. The conversation starts with an empty other-users list for the
	 * loader to fill.
	 */
	public MsgConversation loadConversation(String filenameWithPath_, String filenameOnly_, boolean fillInDetails_) {
		try {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(filenameWithPath_));
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				return null;
			}
			DataInputStream dis = null;
			
			try {
				dis = new DataInputStream(fis);
				MsgConversation conversation = new MsgConversation(mainActivity, msgUserMe, new ArrayList<MsgUser>());
				boolean loaded = conversation.loadConversationFromFile(dis, filenameOnly_, fillInDetails_, filenameWithPath_);
				if (dis != null) dis.close();
				if (fis != null) fis.close();
				return loaded ? conversation : null;
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				return null;
			} 
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * With one recipient that user becomes toUser with no others; with more, the first becomes
	 * toUser and the rest others. Example: [A, B, C] gives to A with others [B, C]. With none,
	 * nothing is sent. Each path is attached before the message goes through
	 * addMessageToConversation.
	 */
	public void addPhotoMessageFromMe(String[] pathsToPhotos_, MsgConversation conv_, boolean rebuildCurrentConversation_) {
		ArrayList<MsgUser> others = conv_.getEverybodyElse();
		int numRecipients = others.size();
		MsgMessage msg;
		if (1 == numRecipients) msg = new MsgMessage(msgUserMe, others.get(0), null, "", new Date(), true); 
		else {
			if (numRecipients <= 0) {
				System.out.println("addPhotoMessageFromMe: ERROR, No recipients.");
				return;
			} else {
				MsgUser toUser = others.get(0);
				ArrayList<MsgUser> othersMinusToUser = new ArrayList<MsgUser>();
				for (int i = 1; i < others.size(); i++) othersMinusToUser.add(others.get(i));
				msg = new MsgMessage(msgUserMe, toUser, othersMinusToUser, "", new Date(), true);
			}
		}
		
		for (int i = 0; i < pathsToPhotos_.length; i++) msg.addPathToImage(pathsToPhotos_[i]);
		addMessageToConversation(msg);
		if (rebuildCurrentConversation_) rebuildConversationAdapter(conv_);
	}

	/**
	 * Null when no conversation matches currentConversationParticipantString.
	 */
	public MsgConversation getCurrentConversation() {
		return getConversationMatchingParticipantString(currentConversationParticipantString);
	}
	
	/**
	 * Linear scan; first match or null.
	 */
	public MsgConversation getConversationMatchingParticipantList(ArrayList<MsgUser> participants_) {
		MsgConversation msgConv = null;
		for (int i = 0; i < conversations.size(); i++) {
			msgConv = conversations.get(i);
			if (msgConv.isEqual(participants_)) break; else msgConv = null;
		}
		
		return msgConv;
	}

	/**
	 * Same scan as above, matching on a space-delimited object ID string.
	 */
	public MsgConversation getConversationMatchingParticipantString(String spaceDelimitedObjectIDs_) {
		MsgConversation msgConv = null;
		for (int i = 0; i < conversations.size(); i++) {
			msgConv = conversations.get(i);
			if (msgConv.isEqual(spaceDelimitedObjectIDs_)) break; else msgConv = null;
		}
		
		return msgConv;
	}
	
	/**
	 * Null when no conversation is current.
	 */
	public ArrayList<MsgUser> getCurrentConversationRecipients() {
		MsgConversation msgConv = getCurrentConversation();
		return (null != msgConv ? msgConv.getEverybodyElse() : null);
	}
	
	/**
	 * Only while a conversation is shown; if none matches, rebuildConversationAdapter does
	 * nothing.
	 */
	public void refreshCurrentConversation() {
		if (MainActivity.showingConversation) {
			MsgConversation currentConv = getCurrentConversation();
			rebuildConversationAdapter(currentConv);
		}
	}

	public int getNumConversations() {
		return (conversations == null ? 0 : conversations.size());
	}
	
	/**
	 * Returns the live list, so changes made by callers affect the manager directly.
	 */
	public ArrayList<MsgConversation> getConversations() {
		return conversations;
	}

	/**
	 * Builds and shows a fresh signup page each call. Any exception is printed and building stops.
	 */
	public void showAndCreateSignup1() {
		try {
			mainActivity.viewTopBanner.setShowingSignupPage(true);
			mainActivity.viewTopBanner.invalidate();
			mainActivity.setScreenState(3);
			mainActivity.gridView.setVisibility(View.INVISIBLE);
			mainActivity.viewReceiveArea.setVisibility(View.INVISIBLE);

			LayoutInflater inflater = mainActivity.getLayoutInflater();
			signupLayout = (LinearLayout) inflater.inflate(R.layout.signup_1, null);

			// Initial state: the send-code area waits for a typed number, and the verify area,
			// code entry, error text and resend button start hidden.
			RelativeLayout signupButtonArea = (RelativeLayout) signupLayout.findViewById(R.id.signup1_send_code_area);
			signupButtonArea.setVisibility(View.INVISIBLE);
			
			RelativeLayout verifyButtonArea = (RelativeLayout) signupLayout.findViewById(R.id.signup1_verify_code_area);
			verifyButtonArea.setVisibility(View.GONE);
			
			LinearLayout enterCodeLayout = (LinearLayout) signupLayout.findViewById(R.id.signup1_enter_code_layout);
			enterCodeLayout.setVisibility(View.GONE);
			
			RelativeLayout errorMessageLayout = (RelativeLayout) signupLayout.findViewById(R.id.signup1_error_layout);
			errorMessageLayout.setVisibility(View.GONE);

			Button resendCodeButton = (Button) signupLayout.findViewById(R.id.signup1_error_resend_code_button);
			resendCodeButton.setVisibility(View.GONE);
			
			Spinner dropdown = (Spinner)signupLayout.findViewById(R.id.country_code_spinner);
			// Countries load into the spinner, and the entry matching the device's country code is
			// preselected.
			ccm = new CountryCodeManager(mainActivity);
			ccm.loadCodes();
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, ccm.countryNames);
			dropdown.setAdapter( adapter );
		
			/// choose sensible entry from country code list based on our best guess of locale
			String countryGuess = mainActivity.utils.getCountryCode();
			int countryGuessIndex = ccm.getIndexCountryMatchingCode(countryGuess);
			dropdown.setSelection(countryGuessIndex);
			
			dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				// Writes "+" and the chosen country's digits into the code label, which the send
				// handler prepends to the typed number.
				public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {

		        	mainActivity.runOnUiThread(new Runnable() { public void run() {
						TextView ccTextView = (TextView)signupLayout.findViewById(R.id.signup1_cc_textview);
						String digitsStr = "+" + ccm.getDigitsFromIndex(position);
						ccTextView.setText(digitsStr);
						signupLayout.invalidate();
		        	} } );

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});

			EditText editPhoneNumberText = (EditText)signupLayout.findViewById(R.id.signup1EditText);
			// Formats the number as typed; the second watcher below shows the send-code area only
			// while the field is non-empty.
			editPhoneNumberText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			editPhoneNumberText.requestFocus();
			
			editPhoneNumberText.addTextChangedListener( new TextWatcher() {
				@Override public void afterTextChanged(Editable arg0) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					RelativeLayout signupButtonArea = (RelativeLayout)signupLayout.findViewById(R.id.signup1_send_code_area);
					if (s != null && s.length() != 0) signupButtonArea.setVisibility(View.VISIBLE); 
					else signupButtonArea.setVisibility(View.INVISIBLE);
				}

			});

			// Used by both the send-code area and the resend button. Example: label "+1" and typed
			// "5551234567" give "+15551234567" for convertPhoneToE164; a null or empty result
			// counts as invalid.
			View.OnClickListener handlerSignupButton = new View.OnClickListener() {
				public void onClick(View v) { 					

					RelativeLayout errorMessageLayout = (RelativeLayout) signupLayout.findViewById(R.id.signup1_error_layout);
					errorMessageLayout.setVisibility(View.GONE);

					Button resendCodeButton = (Button) signupLayout.findViewById(R.id.signup1_error_resend_code_button);
					resendCodeButton.setVisibility(View.GONE);
					
					EditText editText = (EditText)signupLayout.findViewById(R.id.signup1EditText);
					String phoneStr = editText.getText().toString();
					
					TextView ccTextView = (TextView)signupLayout.findViewById(R.id.signup1_cc_textview);
					String countryCodeStr = "" + ccTextView.getText();
					
					phoneStr = countryCodeStr + phoneStr;
					
					boolean valid = false;
					final String phoneStrE164 = mainActivity.msgUtils.convertPhoneToE164(phoneStr);
					if (phoneStrE164 != null && phoneStrE164.length() > 0) valid = true;
					
					if (valid) {

						RelativeLayout signupButtonArea = (RelativeLayout)signupLayout.findViewById(R.id.signup1_send_code_area);
						signupButtonArea.setVisibility(View.GONE);
						
						HashMap<String, Object> hm = new HashMap<String, Object>();
						hm.put("phone", phoneStrE164);

						// Stored before the cloud call so the verify handler uses this same
						// number.
						phoneStrForEnteringConfirmationCode = phoneStrE164;
						
						// On success the code entry appears empty and focused, and the verify area
						// shows once at least 4 characters are typed.
						ParseCloud.callFunctionInBackground("createAndSendAccessCode", hm, new FunctionCallback<String>() {
							public void done(String result, ParseException e) {

								if (null == e) {
									signingUp = true;
									LinearLayout enterCodeLayout = (LinearLayout) signupLayout.findViewById(R.id.signup1_enter_code_layout);
									enterCodeLayout.setVisibility(View.VISIBLE);
									EditText editCodeText = (EditText)signupLayout.findViewById(R.id.signup2EditText);
									editCodeText.setText("");
									editCodeText.requestFocus();
									editCodeText.addTextChangedListener( new TextWatcher() {
										@Override public void afterTextChanged(Editable arg0) {}
										@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

										@Override
										public void onTextChanged(CharSequence s, int start, int before, int count) {
											if ((null != s) && (s.length() >= 4)) {
												((RelativeLayout)signupLayout.findViewById(R.id.signup1_verify_code_area)).setVisibility(View.VISIBLE);
											} else {
												((RelativeLayout)signupLayout.findViewById(R.id.signup1_verify_code_area)).setVisibility(View.GONE);
											}
										}
									});


									
								} else {
									
									// On failure the server message is shown; OK removes this
									// signup layout and builds a new page from scratch.
									AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
									alert.setCancelable(false);
									alert.setTitle("Invalid format"); 
									String errorStr = e.getMessage();
									if (null != errorStr) alert.setMessage(errorStr);
									alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											((ViewGroup)mainActivity.findViewById(R.id.main_layout)).removeView(signupLayout);
											showAndCreateSignup1();
										}
									});
									alert.show();
								}


							}
						});
					} else {
						// An invalid number only shows a dialog; the page and its typed text stay
						// as they are.
						AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
						alert.setCancelable(false);
						alert.setTitle("Invalid format"); 
						alert.setMessage("The phone number you entered (" + phoneStr + ") appears to be invalid. Please try again.");
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { }
						});
						alert.show();
					}
				}
			};

			signupButtonArea.setOnClickListener(handlerSignupButton);
			resendCodeButton.setOnClickListener(handlerSignupButton);

			// Sends the stored phone and typed code. The password is the text after the first ':'
			// of the result: "x:abc" gives "abc", and with no ':' indexOf returns -1 so the whole
			// result is used.
			View.OnClickListener handlerSubmitAccessCodeButton = new View.OnClickListener() {
				public void onClick(View v) {
					EditText editText = (EditText)signupLayout.findViewById(R.id.signup2EditText);
					String accessStr = editText.getText().toString();
					
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("phone", phoneStrForEnteringConfirmationCode);
					hm.put("code", accessStr);

					ParseCloud.callFunctionInBackground("verifyCodeSignupUserReturnPassword", hm, new FunctionCallback<String>() {
						public void done(String result, ParseException e) {

							if (null == e) {
								hideKeyboardEditCode();
								int startIdx = result.indexOf(':');
								String pwd = result.substring(startIdx + 1);
								// Saved, then reloaded so the credential fields match before login
								// starts; the page switches without waiting for the login result.
								saveParseLoginCredentials(phoneStrForEnteringConfirmationCode, pwd);
								loadParseLoginCredentials();
								loginToParse(phoneStrForEnteringConfirmationCode, pwd);

								hideSignupPage();
								mainActivity.msgContactsManager.showAddFriendsPage();
							} else {
								// On failure the code entry is hidden and the error with resend
								// button is shown; resend reuses handlerSignupButton.
								RelativeLayout verifyButtonArea = (RelativeLayout)signupLayout.findViewById(R.id.signup1_verify_code_area);
								verifyButtonArea.setVisibility(View.GONE);

								LinearLayout enterCodeLayout = (LinearLayout)signupLayout.findViewById(R.id.signup1_enter_code_layout);
								enterCodeLayout.setVisibility(View.GONE);

								RelativeLayout errorMessageLayout = (RelativeLayout) signupLayout.findViewById(R.id.signup1_error_layout);
								errorMessageLayout.setVisibility(View.VISIBLE);

								Button resendCodeButton = (Button) signupLayout.findViewById(R.id.signup1_error_resend_code_button);
								resendCodeButton.setVisibility(View.VISIBLE);
							}
						}
					});
				}

			};

			verifyButtonArea.setOnClickListener(handlerSubmitAccessCodeButton);

			ViewGroup mainlayout = (ViewGroup)mainActivity.findViewById(R.id.main_layout);
			// Padding keeps the content between the top banner and the menu tabs, which are
			// brought to front afterwards.
			signupLayout.setPadding(0, mainActivity.heightBanner, 0, mainActivity.heightMenuTab);
			mainlayout.addView(signupLayout);
			signupLayout.bringToFront();

			// Layout params are applied in a posted runnable, which runs on the UI thread after
			// the current work.
			signupLayout.post(new Runnable() { public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				signupLayout.setLayoutParams(params);
				signupLayout.setVisibility(View.VISIBLE);
			}});

			mainActivity.viewMenuTabs.bringToFront();
			mainActivity.viewTopBanner.bringToFront();
		} catch (Exception ee) { ee.printStackTrace(); }
	}
	
	/**
	 * Re-shows the layout from an earlier showAndCreateSignup1, so signupLayout must already
	 * exist.
	 */
	public void showExistingSignupPage() {
		mainActivity.viewTopBanner.setShowingSignupPage(true);
		mainActivity.viewTopBanner.invalidate();
		signupLayout.setVisibility(View.VISIBLE);
		signupLayout.bringToFront();
		mainActivity.viewMenuTabs.bringToFront();
		mainActivity.viewTopBanner.bringToFront();
	}

	/**
	 * The signup layout is hidden, not removed, so showExistingSignupPage can bring it back.
	 */
	public void hideSignupPage() {
		mainActivity.viewTopBanner.setShowingSignupPage(false);
		mainActivity.viewTopBanner.invalidate();
		if (null != signupLayout) {
			signupLayout.setVisibility(View.GONE);
		}
		mainActivity.gridView.setVisibility(View.VISIBLE);
		mainActivity.gridView.bringToFront();
		mainActivity.viewReceiveArea.setVisibility(View.VISIBLE);
		mainActivity.viewReceiveArea.bringToFront();
		mainActivity.viewMenuTabs.bringToFront();
		mainActivity.viewTopBanner.bringToFront();
		
		mainActivity.setScreenState(2);
	}

	/**
	 * Missing keys give empty strings; an exception leaves the previous values.
	 */
	public void loadParseLoginCredentials() {
		try {
			SharedPreferences settings = mainActivity.getSharedPreferences("MelraRioPrefs", 0);
			parseLoginUsername = settings.getString("PARSE_LOGIN_USERNAME", "");
			parseLoginPassword = settings.getString("PARSE_LOGIN_PASSWORD", "");
		} catch (Exception ee) {}
	}

	/**
	 * commit writes the preferences synchronously.
	 */
	public void saveParseLoginCredentials(String username_, String password_) {
		try {
			SharedPreferences settings = mainActivity.getSharedPreferences("MelraRioPrefs", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("PARSE_LOGIN_USERNAME", username_);
			editor.putString("PARSE_LOGIN_PASSWORD", password_);
			editor.commit();
		} catch (Exception ee) {}
	}

	/**
	 * Example tile size: a 1080 px wide screen gives a 648 px grid and 324 px tiles. Any exception
	 * is printed and the page is left partly built.
	 */
	public void showImportPage() {
		
		 try {
				int unknownPos = mainActivity.adapter._thumbnails.getUnknownPos();
				mainActivity.setScreenState(3);
				mainActivity.gridView.setVisibility(View.GONE);
				mainActivity.viewReceiveArea.setVisibility(View.INVISIBLE);

				LayoutInflater factory = mainActivity.getLayoutInflater();
				importLayout = (LinearLayout)factory.inflate(R.layout.send_to_friends_import, null);

				// Leads to signup; the keyboard is requested in a posted runnable so the phone
				// field of the new signupLayout already exists.
				View.OnClickListener handlerImportButton = new View.OnClickListener() {
					public void onClick(View v) {
						hideImportPage();
						showAndCreateSignup1();
						Handler mHandler = new Handler();
						mHandler.post(new Runnable() { public void run() {
							InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
							if (null != imm) {
								EditText editPhoneNumberText = (EditText)signupLayout.findViewById(R.id.signup1EditText);
								imm.showSoftInput(editPhoneNumberText, 0);
							}
						} });
					}
				};
				ImageButton importButton = (ImageButton)importLayout.findViewById(R.id.send_import_button);
				importButton.setOnClickListener(handlerImportButton);

					// Folder 0 is opened first so the adapter below gets that folder's thumbnails.
					mainActivity.goIntoFolder(0, false);

					int gridViewW = (int)(mainActivity.appG.iScreenWidth * (3.0f / 5.0f));
					int iTileWidth = gridViewW / 2;
					importGridViewAdapter = new MsgGridViewAdapter(mainActivity, mainActivity, mainActivity.adapter._thumbnails, iTileWidth, mainActivity.appG);
					photosGridView = (GridView)importLayout.findViewById(R.id.send_grid_view_import);
					photosGridView.setAdapter(importGridViewAdapter);
					mainActivity.runOnUiThread(new Runnable() { public void run() { importGridViewAdapter.notifyDataSetChanged(); } });

					importLayout.setPadding(0, 0 + mainActivity.heightBanner, 0, mainActivity.heightMenuTab);
				    ViewGroup mainlayout = (ViewGroup)mainActivity.findViewById(R.id.main_layout);
				    mainlayout.addView(importLayout);
				    importLayout.bringToFront();
					
					importLayout.post(new Runnable() { public void run() {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						importLayout.setLayoutParams(params);
						importLayout.setVisibility(View.VISIBLE);
					} } );

				
		
		 } catch (Exception ee) {
			 ee.printStackTrace();
		 }
	}

	/**
	 * Removes the import layout if present and restores the same stacking as hideChatsList.
	 */
	public void hideImportPage() {
		if (null != importLayout) {
			ViewGroup mainlayout = (ViewGroup) mainActivity.findViewById(R.id.main_layout);
			mainlayout.removeView(importLayout);
		}
		mainActivity.gridView.setVisibility(View.VISIBLE);
		mainActivity.gridView.bringToFront();
		mainActivity.viewReceiveArea.setVisibility(View.VISIBLE);
		mainActivity.viewReceiveArea.bringToFront();
		mainActivity.viewMenuTabs.bringToFront();
		mainActivity.viewTopBanner.bringToFront();
		mainActivity.setScreenState(2);
	}
	
	/**
	 * invalidate redraws the grid itself; invalidateViews also rebuilds its child views.
	 */
	public void invalidateViews() {
		if (null != photosGridView) {
			photosGridView.invalidate();
			photosGridView.invalidateViews();
		}
		
	}
	
	public void incrNumUnseenMessagesInAllConversations() {
		numUnreadMessages++;
	}

	public void setNumUnseenMessagesInAllConversations(int newValue_) {
		numUnreadMessages = newValue_;
	}

	/**
	 * Reports 0 while not logged in, whatever the stored count.
	 */
	public int getNumUnseenMessagesInAllConversations() {
		if (!loggedInToParse()) return 0;
		return numUnreadMessages;
	}
	
	/**
	 * Sums getNumUnseenMessages over every conversation and caches the total.
	 */
	public int countNumUnseenMessagesInAllConversations() {

		int numUnread = 0;
		int numConversations = 0;
		if (conversations != null) { numConversations = conversations.size(); }

		for (int i = 0; i < numConversations; i++) {
			MsgConversation conv = conversations.get(i);
			numUnread += conv.getNumUnseenMessages();
		}

		numUnreadMessages = numUnread;
		
		return numUnread;
	}
	
	/**
	 * notifyDataSetChanged runs on the UI thread, only if an adapter is set.
	 */
	public void notifyChatsChanged() {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (null != chatsAdapter) { 
					chatsAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Returns the index, in the current sorted order, of the first conversation containing the
	 * user, or -1 when there is none or the list is null.
	 */
	public int getMostRecentConversationIdxForUser(MsgUser user_) {
		if (null != conversations) {
			for (int i = 0; i < conversations.size(); i++) {
				MsgConversation conv = conversations.get(i);
				if (conv.isUserInConversation(user_)) return i;
			}
		} else return -1;
		return -1;
	}

}
