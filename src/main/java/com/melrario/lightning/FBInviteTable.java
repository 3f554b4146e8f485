/*
 * Firebase record with a device's user ID, name, token and type, its last change time and an
 * optional bundle.
 */
package com.melrario.lightning;

import com.google.firebase.database.ServerValue;

/**
 * These are the fields visible for the inviteTable.
 */

public class FBInviteTable
{
    public String uniqueUserID;
    public String deviceName;
    public String deviceToken;
    public String deviceType = Device.DEVICE_TYPE_ANDROID;
    public Object modifiedAt;
    public BundleMetaData bundle = null;

    public FBInviteTable()
    {
    }

    /**
     * bundle stays null here, and modifiedAt becomes the server time when written.
     */
    public FBInviteTable(String uniqueUserID_, String deviceName_, String deviceToken_)
    {
        uniqueUserID = uniqueUserID_;
        deviceName = deviceName_;
        modifiedAt = ServerValue.TIMESTAMP;
        deviceToken = deviceToken_;
    }
}
