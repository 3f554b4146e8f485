/*
 * Holds one chat conversation: its messages, the other participants (the local user is kept apart
 * in msgUserMe), a title built from participant names, the time a message was last added, and ten
 * spare strings. writeConversationToFile and loadConversationFromFile use the same field order: an
 * empty id string, the date as "yyyy/MM/dd/HH/mm", a message count and the messages, a participant
 * count and the participants, then NUM_EXTRA strings. compareTo puts the newest conversation
 * first. The isEqual overloads and compareRecipientLists match participant sets by object ID,
 * ignoring order.
 */
package com.melrario.android;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MsgConversation implements Comparable<MsgConversation> {
	/**
	 * Kept in the order added; getTextMostRecentMessage treats the last element as the newest.
	 */
	private ArrayList<MsgMessage> messages;
	private ArrayList<MsgUser> participants; //not including me!
	private String title = "";
	private String filename = "";
	public String filenameWithPath = "";
	/**
	 * Set at construction, by addMessage and by a load, and read by compareTo for sorting. The
	 * save pattern stops at minutes, so a saved and reloaded date loses its seconds.
	 */
	private Date dateMessageLastAdded;
	private SimpleDateFormat sdf;
	private MsgUser msgUserMe;
	/**
	 * Initialized to empty strings so writeUTF gets a non-null value for every slot on save.
	 */
	private String[] extraString; 
	private final static int NUM_EXTRA = 10;

	private MainActivity mainActivity;
	
	/**
	 * The caller's participant list is stored as is, so addParticipant later adds to that same
	 * list. The filename stays random until a load replaces it.
	 */
	public MsgConversation(MainActivity mainActivity_, MsgUser msgUserMe_, ArrayList<MsgUser> otherMsgUsers_) 
	{
		mainActivity = mainActivity_;
		messages = new ArrayList<MsgMessage>();
		participants = otherMsgUsers_;
		msgUserMe=msgUserMe_;
		title = createTitleFromParticipants();
		dateMessageLastAdded = new Date();
		sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");

		extraString = new String[NUM_EXTRA];
		for (int i=0;i<NUM_EXTRA;i++) {
			extraString[i] = new String();
		}
		filename = AppUtils.makeRandomString();
	}
	
	/**
	 * When filename is empty, each call returns a new random string, so the caller should keep the
	 * result.
	 */
	public String getFileName() {
		if ((null != filename) && (0 != filename.length())) {
			return filename;
		}
		else {
			return AppUtils.makeRandomString();
		}
	}
	public Date getDateMessageLastAdded() 
	{
		return dateMessageLastAdded;
	}
	/**
	 * Relative text at minute resolution; after an hour has passed, DateUtils falls back to an
	 * absolute date.
	 */
	public String getDateLastAddedString(Context c_) 
	{
		String result = "";
		result+=DateUtils.getRelativeDateTimeString(c_, dateMessageLastAdded.getTime(), 
				DateUtils.MINUTE_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, 0);
		return result;
	}
	@Override
    //-1: this smaller than target
    // 1: this larger than target
    // most recently updated conversation appears higher in list
    public int compareTo(MsgConversation msgConv) 
	{
    	// Argument and receiver are swapped to sort newest first. Example: this at 10:00 and the
    	// other at 11:00 gives 1, so this sorts after the other.
    	return msgConv.getDateMessageLastAdded().compareTo(this.getDateMessageLastAdded());
    }

	/**
	 * msgUserMe and mainActivity.msgUtils are passed to each message load, so they must be set
	 * before this call. fillInDetails_ is passed on unchanged.
	 */
	public boolean loadConversationFromFile(DataInputStream dis_, String filenameOnly_, boolean fillInDetails_,
			String filenameWithPath_) 
	{
		// On any read or parse failure the rest is skipped, the conversation keeps all of its
		// old fields, including filename and filenameWithPath, and false is returned.
		try {
			// The id field, which the writer stores as an empty string, is read only to move the
			// stream forward.
			dis_.readUTF(); //unused id
			String dateString = dis_.readUTF();
			// A date in any other pattern throws ParseException and ends in the catch.
			Date dateLoaded = sdf.parse(dateString);
			int numMessages = dis_.readInt();

			ArrayList<MsgMessage> messagesLoaded = new ArrayList<MsgMessage>();
			for (int i=0;i<numMessages;i++) {
				MsgMessage msg = new MsgMessage();
				msg.loadMessageFromFile(dis_,msgUserMe,mainActivity.msgUtils,fillInDetails_);
				messagesLoaded.add(msg);				
			}
			ArrayList<MsgUser> participantsLoaded = new ArrayList<MsgUser>();
			int numParticipants = dis_.readInt();
			for (int i=0;i<numParticipants;i++) {
				MsgUser msgUser = new MsgUser("","");
				msgUser.loadUserFromFile(dis_);
				// Links the loaded user to the matching device contact.
				mainActivity.msgUtils.fillInContactFields(msgUser); //in order to point to the device contact
				participantsLoaded.add(msgUser);
			}
			String[] extraLoaded = new String[NUM_EXTRA];
			for (int i=0;i<NUM_EXTRA;i++) {
				extraLoaded[i] = dis_.readUTF();
			}
			// The fields are replaced only after every read has succeeded.
			dateMessageLastAdded = dateLoaded;
			messages = messagesLoaded;
			participants = participantsLoaded;
			// The title is rebuilt from the loaded participants, not read from the file.
			title = createTitleFromParticipants();
			extraString = extraLoaded;
			filename = filenameOnly_;
			filenameWithPath = filenameWithPath_;
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * With one participant the title is the display name. With several, each contributes its first
	 * name, else its last name, else its user name, joined by ", ". Example: first "A" and blank
	 * first with last "B" give "A, B". No participants gives "", which getTitle shows as "---".
	 */
	private String createTitleFromParticipants()
	{
		String title="";
		if ((null==participants) || (0==participants.size())) {
			return "";
		}
		else {
			int num = participants.size();
			if (1==num) {
				MsgUser user = participants.get(0);
				title = user.getDisplayName();
			}
			else {
				for (int i=0;i<num;i++) {
					MsgUser user = participants.get(i);
					String name = user.getFirstName();
					if ((null==name) || (0==name.trim().length())) {
						name = user.getLastName();
					}
					if ((null==name) || (0==name.trim().length())) {
						name = user.getUserName();
					}
					title+=name;
					if (i<num-1) {
						title+=", ";
					}
				}
			}
		}
		return title;
	}
	/**
	 * An exception part way through is printed and not rethrown, so the stream holds only what was
	 * written before it, and the caller gets no result.
	 */
	public void writeConversationToFile(DataOutputStream dos_) 
	{
		try {
			dos_.writeUTF("");
			// A null date is replaced with the current time and kept in the field.
			if (null==dateMessageLastAdded) {
				dateMessageLastAdded = new Date();
			}
			dos_.writeUTF(sdf.format(dateMessageLastAdded));
			int numMessages=0;
			if (null!=messages) {
				numMessages = messages.size();
			}
			dos_.writeInt(numMessages);
			for (int i=0;i<numMessages;i++) {
				MsgMessage msg = messages.get(i);
				msg.writeMessageToFile(dos_);
			}
			int numParticipants=0;
			if (null!=participants) {
				numParticipants = participants.size();
			}
			dos_.writeInt(numParticipants);
			for (int i=0;i<numParticipants;i++) {
				MsgUser msgUser = participants.get(i);
				msgUser.writeUserToFile(dos_);
			}
			// Always exactly NUM_EXTRA strings, matching the loader's loop.
			for (int i=0;i<NUM_EXTRA;i++) {
				dos_.writeUTF(extraString[i]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void addParticipant(MsgUser user_)
	{
		participants.add(user_);
	}
	
	/**
	 * Returns the stored list itself; changes made through it change the conversation.
	 */
	public ArrayList<MsgUser> getEverybodyElse() {
		return participants;
	}
	/**
	 * Object IDs joined by single spaces, e.g. "id1 id2", which is the form isEqual(String)
	 * splits.
	 */
	public String getParticipantsAsString() {
		String s="";
		int numParticipants = 0;
		if (null != participants) {	
			numParticipants = participants.size();
		}
		for (int i=0;i<numParticipants;i++) {
			MsgUser user = participants.get(i);
			s+=user.getObjectID();
			if (i<numParticipants-1) {
				s+=" ";
			}
		}
		return s;
	}
	/**
	 * The first participant whose user name equals username_; username_ must not be null.
	 */
	public MsgUser getParticipant(String username_) {
		int numParticipants = 0;
		if (null != participants) {
			numParticipants = participants.size();
		}
		for (int i=0;i<numParticipants;i++) {
			MsgUser user = participants.get(i);
			if (username_.equals(user.getUserName())) {
				return user;
			}
		}
		return null;
	}
	public ArrayList<MsgMessage> getMessages() {
		return messages;
	}

	public void addMessage(MsgMessage msg_) 
	{
		messages.add(msg_);
		// A new time moves this conversation to the top when the list is sorted.
		dateMessageLastAdded = new Date();
	}

	public void markAllMessagesAsSeen() 
	{
		int numMessages = 0;
		if (null != messages) {
			numMessages = messages.size();
		}
		for (int i=0;i<numMessages;i++) {
			MsgMessage msg = messages.get(i);
			msg.setAsSeen();
		}
	}
	/**
	 * Counts only unseen messages from other users; the local user's own messages never count.
	 */
	public boolean hasUnseenMessages() 
	{
		int numMessages = 0;
		if (null != messages) {
			numMessages = messages.size();
		}
		for (int i=0;i<numMessages;i++) {
			MsgMessage msg = messages.get(i);
			if (!msg.hasBeenSeen()) {
				if (!msg.isMine()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public int getNumUnseenMessages() 
	{
		int numMessages = 0;
		int numUnseen = 0;
		if (null != messages) {
			numMessages = messages.size();
		}
		for (int i=0;i<numMessages;i++) {
			MsgMessage msg = messages.get(i);
			if (!msg.hasBeenSeen()) {
				if (!msg.isMine()) {
					numUnseen++;
				}
			}
		}
		return numUnseen;
	}
	
	public int getNumMessages() 
	{
		int numMessages = 0;
		if (null != messages) {
			numMessages = messages.size();
		}
		return numMessages;
	}
	
	public String getTitle() {
		if ((null == title) || (title.length()<=0)) {
			return "---";
		}
		else {
			return title;			
		}
	}
	public void setUserMe(MsgUser msgUserMe_) {
		this.msgUserMe = msgUserMe_;
	}
	public MsgMessage getMessage(String messageID_) {
		MsgMessage msg;
		int numMessages = 0;
		if (null != messages) {
			numMessages = messages.size();
		}
		for (int i=0;i<numMessages;i++) {
			msg = messages.get(i);
			if (msg.getID().equals(messageID_)) {
				return msg;
			}
		}
		return null;
	}
	
	/**
	 * Walks from the newest message back and skips messages with no sender ID. The first with a
	 * sender decides the text: "Photos sent" or "Photos received" if it has images, depending on
	 * whether the sender is the local user, else its text. Returns "" when the local user has no
	 * object ID or no message has a sender.
	 */
	public String getTextMostRecentMessage() 
	{
		String lastMessage = "";
		if (null == messages) {
			return lastMessage;
		}
		if (0 == messages.size()) {
			return lastMessage;
		}
		String myObjectID = msgUserMe.getObjectID();
		if ((null == myObjectID) || (0 == myObjectID.length())) {
			return lastMessage;
		}
		MsgMessage msg = null;
		String senderObjectID = "";
		int lastMessageIdx = messages.size()-1;
		for (int i=lastMessageIdx;i>=0;i--) {
			msg = messages.get(i);
			senderObjectID = msg.getSenderObjectID();
			if ((null == senderObjectID) || (0 == senderObjectID.length())) {
				//skip messages without a sender
				continue;
			}
			else {
				if (msg.getNumImages()>0) {
					if (senderObjectID.equals(myObjectID)) {
						lastMessage = "Photos sent";
					}
					else {
						lastMessage = "Photos received";
					}
				}
				else {
					lastMessage = msg.getText();
				}
				return lastMessage;
			}
		}
		return lastMessage;
	}

	/**
	 * Sizes must match and each of this conversation's participants must appear in the other by
	 * object ID.
	 */
	public boolean isEqual(MsgConversation conv_) 
	{
		ArrayList<MsgUser> listA = this.getEverybodyElse();
		ArrayList<MsgUser> listB = conv_.getEverybodyElse();
		return areListsEqual(listA,listB);
	}

	public boolean isEqual(ArrayList<MsgUser> participants_) 
	{
		ArrayList<MsgUser> listA = this.getEverybodyElse();
		ArrayList<MsgUser> listB = participants_;
		return areListsEqual(listA,listB);
	}

	/**
	 * Example: "b a" matches participants with IDs a and b, in any order.
	 */
	public boolean isEqual(String spaceSeparatedParticipantObjectIDs_) 
	{
		boolean result = false;
		String[] users = spaceSeparatedParticipantObjectIDs_.split(" ");
		if (this.getEverybodyElse().size()==users.length) {
			for (int i=0;i<users.length;i++) {
				if (!isUserInList(users[i], this.getEverybodyElse())) {
					return false;
				}
			}
			return true;
		}
		return result;
	}
	/**
	 * otherUsers_ should exclude the local user. If the local user sent the message, toUser_ plus
	 * the others is compared with the participants; otherwise fromUser_ plus the others is
	 * compared.
	 */
	public boolean compareRecipientLists(MsgUser toUser_, MsgUser fromUser_,
			ArrayList<MsgUser> otherUsers_) 
	{
		boolean result = false;
		ArrayList<MsgUser> listA;
		ArrayList<MsgUser> listB;
		if (fromUser_.getObjectID().equals(msgUserMe.getObjectID())) {
			//i'm sending, so add the "to" recipients to the "other" recipients
			listA = new ArrayList<MsgUser>();
			listA.add(toUser_);
			//add all other recipients (excluding me)
			if (null != otherUsers_) {
				listA.addAll(otherUsers_);
			}
			listB = this.getEverybodyElse();
			result = areListsEqual(listA,listB);
		}
		else {
			//add "from" user to "other" recipients
			listA = new ArrayList<MsgUser>();
			listA.add(fromUser_);
			//add all other recipients (excluding me)
			if (null != otherUsers_) {
				listA.addAll(otherUsers_);
			}
			listB = this.getEverybodyElse();
			result = areListsEqual(listA,listB);
		}		
		return result;
	}

	private boolean areListsEqual(ArrayList<MsgUser> listA, ArrayList<MsgUser> listB) 
	{
		boolean listsEqual = false;
		int numA = listA.size();
		int numB = listB.size();
		if (numA == numB) {
			for (int i=0;i<numA;i++) {
				MsgUser userA = listA.get(i);
				if (!isUserInList(userA, listB)) {
					return false;
				}
			}
			return true;
		}
		return listsEqual;
	}

	/**
	 * Returns false for a null or empty list.
	 */
	private boolean isUserInList(MsgUser user_, ArrayList<MsgUser> list) 
	{
		if ((null != list) && (0 != list.size())) {
			MsgUser tmpUser;
			for (int i=0;i<list.size();i++) {
				tmpUser = list.get(i);
				if (tmpUser.getObjectID().equals(user_.getObjectID())) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isUserInList(String userObjectID_, ArrayList<MsgUser> users) 
	{
		MsgUser user;
		for (int i=0;i<users.size();i++) {
			user = users.get(i);
			if (userObjectID_.equals(user.getObjectID())) {
				return true;
			}
		}
		return false;
	}

	public boolean isUserInConversation(MsgUser user_) {
		return isUserInList(user_,participants);
	}

}
