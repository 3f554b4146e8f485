/*
 * Firebase record of a device's user ID, name, push token, type, IP, location and last change
 * time. The constructor sets both coordinates to -1 and stamps modifiedAt with the server time.
 */
package com.melrario.lightning;

import com.google.firebase.database.ServerValue;

public class FBExistingDeviceNewFriends
{
    public String uniqueUserID;
    public double longitude;
    public double latitude;
    public String deviceName;
    public Object modifiedAt;
    public String deviceToken;
    public String deviceType = BundleMetaData.DEVICE_TYPE_ANDROID;
    public String ip;

    public FBExistingDeviceNewFriends()
    {
    }

    public FBExistingDeviceNewFriends(String uniqueUserID_, String deviceName_, String deviceToken_)
    {
        uniqueUserID = uniqueUserID_;
        longitude = -1;
        latitude = -1;
        deviceName = deviceName_;
        modifiedAt = ServerValue.TIMESTAMP;
        deviceToken = deviceToken_;
    }
}
