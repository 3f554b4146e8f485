/*
 * Represents a user by object ID and username; these two fields and ten spare strings are the only
 * ones written to or read from a stream, in the same order. Display name, derived initials, first
 * and last names, contact ID and bitmap live in memory only. setDisplayName derives the initials
 * and name parts. Public flags and a participants list let the same type act as a selectable entry
 * or as a conversation marker.
 */
package com.melrario.android;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

public class MsgUser
{
    /**
     * Reader and writer both depend on this count, so changing it breaks existing files.
     */
    private static final int NUM_EXTRA = 10;

    private String objectID;
    private String userName;

    // contact details, kept in memory only
    private String displayName = "";
    private String firstName = "";
    private String lastName = "";
    private String nameInitials = "";
    private String androidContactID = "";

    private Bitmap bm;

    private String[] extraString;

    public boolean selected = false;

    // conversation marker user (i.e. not a real user)
    public boolean isConversationMarker = false;
    public ArrayList<MsgUser> participants = null;

    public MsgUser(String userName_, String objectID_)
    {
        userName = userName_;
        objectID = objectID_;

        extraString = new String[NUM_EXTRA];

        // Slots start non-null so that writeUserToFile can write them without throwing.
        for(int i = 0; i< NUM_EXTRA; i++){
            extraString[i] = new String();
        }
    }

    /**
     * True only when both the ID and the username are null.
     */
    public boolean getIsFakeUser(){
        return (getObjectID() == null && getUserName() == null);
    }

    public void loadUserFromFile(DataInputStream dis_)
    {
        try {
            // Reads the same order that writeUserToFile writes: ID, username, then the spare
            // strings.
            objectID = dis_.readUTF();
            userName= dis_.readUTF();

            for(int i =0; i<NUM_EXTRA; i++){
                extraString[i] = dis_.readUTF();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void writeUserToFile(DataOutputStream dos_)
    {
       try {
            // writeUTF throws on null, so a null ID is stored as empty text; a user with a null name is not written completely.
            dos_.writeUTF(objectID == null ? "" : objectID);
            dos_.writeUTF(userName);

            for(int i =0; i<NUM_EXTRA; i++){
                dos_.writeUTF(extraString[i]);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getObjectID()
    {
        return objectID;
    }

    public void setObjectID(String newObjectID_)
    {
        objectID = newObjectID_;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String newUserName_)
    {
         userName = newUserName_;
    }

    public String toString()
    {
        return "user: '" + userName + "', objectID: '" + objectID + "'";
    }

    /**
     * Falls back to the username when no display name is set or it is empty.
     */
    public String getDisplayName()
    {
        if(displayName != null && displayName.length() != 0) return displayName;
        return userName;
    }

    public String getInitials(){ return nameInitials; }

    public String getLastName(){return lastName;}

    public String getFirstName(){return firstName;}

    public void setDisplayName(String name_)
    {
        displayName = name_;

        setInitialsAndFirstLastNames();
    }

    public void setBM(Bitmap bm_)
    {
        bm = bm_;
    }

    public Bitmap getBM(){return bm;}

    /**
     * "Ann Lee Smith" splits at its last space (index 7) into first "Ann Lee", last "Smith",
     * initials "AS"; a one-character name such as "J" gives "J"; an empty name gives "--". A
     * trailing space, as in "Ann ", makes charAt go out of range, so the initials become "**"
     * while the old first and last names are kept.
     */
    private void setInitialsAndFirstLastNames()
    {

        try {
            if( displayName == null || displayName.length() == 0){
                nameInitials = "--";
                firstName = "";
                lastName = "";
                return;
            }

            if( 1 == displayName.length() ){
                nameInitials = "" + displayName.charAt(0);
                firstName = displayName;
                lastName = "";
                return;
            }

            int spaceIdx = displayName.lastIndexOf(' ');

            String firstLetter;
            String lastLetter;

            // A leading-only space gives index 0 and falls to the single-name branch, so " Ann"
            // yields initial "A" and firstName " Ann".
            if( spaceIdx > 0 ){
                firstLetter = "" + displayName.trim().charAt(0);
                lastLetter = "" + displayName.charAt(spaceIdx+1);
                nameInitials = firstLetter + lastLetter;
                firstName = displayName.substring(0,spaceIdx);
                lastName = displayName.substring(spaceIdx+1);
            } else {
                nameInitials = "" + displayName.trim().charAt(0);
                firstName = displayName;
                lastName = "";
            }
        } catch(Exception e){
            nameInitials = "**";
        }
    }

    /**
     * Any object ID that is not blank counts as a registered user.
     */
    public boolean getIsMelrarioUser()
    {
        return ( objectID != null && objectID.trim().length() != 0);
    }

    public void setAndroidContactID(String id_)
    {
        androidContactID = id_;
    }

    public String getAndroidContactID()
    {
        return androidContactID;
    }

}
