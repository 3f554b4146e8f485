/*
 * Package-private Firebase record with a device's user ID, name, token, type, IP, Wi-Fi SSID,
 * location and last change time.
 */
package com.melrario.lightning;

import com.google.firebase.database.ServerValue;

class FBOnlineTable
{
    public String uniqueUserID;
    public double longitude;
    public double latitude;
    public String deviceName;
    public Object modifiedAt;
    public String ssid;
    public String deviceToken;
    public String deviceType = BundleMetaData.DEVICE_TYPE_ANDROID;
    public String ip;

    public FBOnlineTable()
    {
    }

    /**
     * Uses -1 for both coordinates and the server timestamp for modifiedAt; ip is left null and
     * deviceType keeps its android default.
     */
    public FBOnlineTable(String uniqueUserID_, String SSID_, String deviceName_, String deviceToken_)
    {
        uniqueUserID = uniqueUserID_;
        longitude = -1;
        latitude = -1;
        ssid = SSID_;
        deviceName = deviceName_;
        modifiedAt = ServerValue.TIMESTAMP;
        deviceToken = deviceToken_;
    }
}
