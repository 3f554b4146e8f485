/*
 * Holds one chat message (sender, a first receiver plus any further receivers, text, creation
 * date, image paths, seen flag and ten spare strings) and stores it to and restores it from a data
 * stream. writeMessageToFile and loadMessageFromFile must keep exactly the same field order,
 * because the stream carries no field names. Receivers travel as two space-separated strings, one
 * of IDs and one of usernames, which the loader splits back into toUser and otherMsgUsers. Whether
 * a loaded message is the local user's is not stored; it is recomputed by comparing the sender ID
 * with the user passed in. Read and write errors are printed and swallowed, so a failed load can
 * leave a message only partly filled.
 */
package com.melrario.android;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MsgMessage
{
    /**
     * Both the reader and the writer loop over this count, so changing it makes files written
     * under the old count unreadable.
     */
    private static final int NUM_EXTRA = 10;

    /**
     * The pattern has minute precision, so seconds and milliseconds are lost when a message is
     * written and read back.
     */
    private SimpleDateFormat sdf;
    private String ID = "";

    private MsgUser fromUser = new MsgUser("","");

    private MsgUser toUser = new MsgUser("","");
    private ArrayList<MsgUser> otherMsgUsers = new ArrayList<MsgUser>();

    private String text = "";
    private Date creationDate = new Date();

    private boolean isMine = false;

    private ArrayList<String> pathsToImages = new ArrayList<String>();

    private boolean seen = false;

    private String[] extraString; // spare fields, persisted with the message

    /**
     * Starts an empty message that loadMessageFromFile fills in; ID stays "" and both users have
     * empty names until then.
     */
    public MsgMessage()
    {
        sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");

        extraString = new String[NUM_EXTRA];

        for(int i = 0; i< NUM_EXTRA; i++){
            // Each slot must be non-null, because writeUTF throws on null and the whole write
            // would stop at that point.
            extraString[i] = new String();
        }
    }

    public MsgMessage(MsgUser fromUser_, MsgUser toUser_,
                      ArrayList<MsgUser> otherMsgUsers_, String text_,
                      Date creationDate_,boolean isMine_)
    {
        ID = AppUtils.makeRandomString();

        fromUser = fromUser_;

        toUser = toUser_;
        otherMsgUsers = otherMsgUsers_;
        text = text_;
        creationDate = creationDate_;
        isMine = isMine_;

        pathsToImages = new ArrayList<String>();

        sdf = new SimpleDateFormat("yyyy/MM/dd/HH/mm");

        seen = false;

        // A message this user sends starts out already seen.
        if(isMine == true){
            setAsSeen();
        }

        extraString = new String[NUM_EXTRA];

        for(int i = 0; i< NUM_EXTRA; i++){
            extraString[i] = new String();
        }
    }

    public void loadMessageFromFile(DataInputStream dis_, MsgUser me_, MsgUtils msgUtils_, boolean fillInDetails_)
    {
        try {
            // The fields are read in the same order writeMessageToFile writes them.
            ID = dis_.readUTF();

            // conversation ID, not used
            dis_.readUTF();

            // load message creation date
            String ts = dis_.readUTF();
            // The date is parsed with the same pattern it was written with.
            creationDate = sdf.parse(ts);

            // load sender details
            String senderID = dis_.readUTF();
            String senderUsername = dis_.readUTF();


            fromUser = new MsgUser(senderUsername,senderID);

            // load receiver details
            String receiverID = dis_.readUTF();
            String receiverUsername = dis_.readUTF();

            // The ID and username lists are split in parallel, with index i of each forming one
            // user; for example, IDs "a b c" give toUser a and otherMsgUsers [b, c].
            String[] receiverIDArray = receiverID.split(" ");
            String[] receiverUsernameArray = receiverUsername.split(" ");

            MsgUser user;

            // With more than one receiver, the first entry is toUser and the rest go to
            // otherMsgUsers.
            if(receiverIDArray.length > 1){
                toUser = new MsgUser(receiverUsernameArray[0], receiverIDArray[0]);
                otherMsgUsers  = new ArrayList<MsgUser>();
                for(int i = 1; i < receiverIDArray.length; i++){
                    user = new MsgUser(receiverUsernameArray[i], receiverIDArray[i]);
                    otherMsgUsers.add(user);
                }
            } else {
                toUser = new MsgUser(receiverUsername, receiverID);
                // With one receiver, otherMsgUsers becomes null rather than an empty list, so
                // readers must check for null, as getAllOtherUsers does.
                otherMsgUsers = null;
            }

            // read in the message.
            text = dis_.readUTF();

            // The count of image paths comes first so the loop knows how many strings follow.
            int numImages = dis_.readInt();

            pathsToImages = new ArrayList<String>();

            for(int i = 0; i< numImages ; i++){
                String pathToImage = dis_.readUTF();
                pathsToImages.add(pathToImage);
            }

            seen = dis_.readBoolean();

            // me_ must be non-null; if it is null, the NullPointerException is caught and the
            // spare strings are never read.
            if(senderID.equals(me_.getObjectID())){
                isMine = true;
            } else {
                isMine = false;
            }

            for(int i =0; i<NUM_EXTRA; i++){
                extraString[i] = dis_.readUTF();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the fields in the exact order that loadMessageFromFile reads them back.
     */
    public void writeMessageToFile(DataOutputStream dos_)
    {
        try {
            dos_.writeUTF(ID);

            // Only an empty string is written here, to fill the slot that the loader reads and
            // discards.
            String conversationID = "";

            dos_.writeUTF(conversationID);

            if(creationDate == null)creationDate = new Date();

            dos_.writeUTF(sdf.format(creationDate));

            dos_.writeUTF(fromUser.getObjectID());

            dos_.writeUTF(fromUser.getUserName());

            String receiverID = toUser.getObjectID();
            String receiverUsername = toUser.getUserName();

            // The receivers are joined with single spaces; for example, toUser "a" with others [b,
            // c] gives "a b c".
            if(otherMsgUsers != null && otherMsgUsers.size() > 0){
                MsgUser user;

                for(int i = 0; i< otherMsgUsers.size(); i++){
                    user = otherMsgUsers.get(i);

                    receiverID += " " + user.getObjectID();
                    receiverUsername += " " + user.getUserName();
                }
            }

            dos_.writeUTF(receiverID);
            dos_.writeUTF(receiverUsername);

            if(text == null) text = "";
            dos_.writeUTF(text);

            // A size prefix lets the loader know how many path strings follow.
            dos_.writeInt(pathsToImages.size());

            for(int i = 0; i< pathsToImages.size(); i++){
                dos_.writeUTF(pathsToImages.get(i));
            }

            dos_.writeBoolean(seen);

            for(int i =0; i<NUM_EXTRA; i++){
                dos_.writeUTF(extraString[i]);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getText()
    {
        return text;
    }

    public void setText(String str_)
    {
        text = str_;
    }

    public boolean isMine(){return isMine;}

    public String getSenderObjectID() {return fromUser.getObjectID(); }
    public String getSenderUsername(){return fromUser.getUserName();}

    public String getID(){return ID;}

    public void addPathToImage(String path_)
    {
        pathsToImages.add(path_);
    }

    public ArrayList<String> getPathsToImages()
    {
        return pathsToImages;
    }

    public int getNumImages()
    {
        return pathsToImages.size();
    }

    public boolean hasBeenSeen()
    {
        return seen;
    }

    public void setAsSeen()
    {
        seen = true;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    /**
     * The result is relative at minute resolution, such as minutes or hours ago; once the message
     * is older than a day, it shows a date instead.
     */
    public String getCreationDateString(Context c_)
    {
        String creationDateString = "";

        CharSequence relativeDateTimeString = DateUtils.getRelativeDateTimeString(c_,
                creationDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);

        creationDateString += relativeDateTimeString;

        return creationDateString;
    }

    public MsgUser getToUser()
    {
        return toUser;
    }

    public MsgUser getFromUser(){return fromUser;}

    public ArrayList<MsgUser> getOtherUsersList()
    {
        return otherMsgUsers;
    }

    /**
     * The other party is the recipient when this user sent the message and the sender otherwise;
     * extra receivers are added after that first entry.
     */
    public ArrayList<MsgUser> getAllOtherUsers()
    {
        ArrayList<MsgUser> others = new ArrayList<MsgUser>();

        if(isMine == true){
            others.add(toUser);
        }else{
            others.add(fromUser);
        }

        if(otherMsgUsers != null){
            others.addAll(otherMsgUsers);
        }

        return others;
    }

    /**
     * Joins the IDs with single spaces and no trailing space; for example, users a and b give "a
     * b".
     */
    public String getAllOtherUsersAsString()
    {
        String str = "";

        int size = 0;

        ArrayList<MsgUser> others = getAllOtherUsers();

        if(others != null) size = others.size();

        for(int i =0; i< size; i++){
            MsgUser user = others.get(i);

            str += user.getObjectID();

            if(i < size-1){
                str += " ";
            }
        }

        return str;
    }
}
