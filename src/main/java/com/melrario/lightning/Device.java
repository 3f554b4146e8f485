/*
 * Describes one device by ID, name, push token, online state and type. It also holds a Firebase
 * ValueEventListener reference that subclasses and the package can reach. Text fields start as
 * empty strings rather than null.
 */
package com.melrario.lightning;

import com.google.firebase.database.ValueEventListener;

public class Device
{
    public static final String DEVICE_TYPE_IPHONE = "iphone";
    public static final String DEVICE_TYPE_IPAD = "ipad";
    public static final String DEVICE_TYPE_COMPUTER = "computer";
    public static final String DEVICE_TYPE_ANDROID = "android";

    public String deviceID = "";
    public String deviceName = "";
    public String deviceToken = "";
    public boolean online = false;
    public String deviceType = DEVICE_TYPE_ANDROID;
    protected ValueEventListener eventListener = null;

    public Device()
    {
    }

    /**
     * Copies field values, but the listener reference is shared, so both objects point to the same
     * listener; a null argument throws.
     */
    public Device(Device d_)
    {
        deviceID = d_.deviceID;
        deviceName = d_.deviceName;
        deviceToken = d_.deviceToken;
        online = d_.online;
        deviceType = d_.deviceType;
        eventListener = d_.eventListener;
    }

    /**
     * Leaves online false and eventListener null.
     */
    public Device(String deviceID_, String deviceName_, String deviceToken_, String deviceType_)
    {
        deviceID = deviceID_;
        deviceName = deviceName_;
        deviceToken = deviceToken_;
        deviceType = deviceType_;
    }

    public void print()
    {
        System.out.println("deviceID: " + deviceID + ", name " + deviceName + ", online: " + online);
    }

    @Override
    public String toString()
    {
        // The string form is the name alone; ID, token and type are left out.
        return deviceName;
    }

    /**
     * True for both iphone and ipad.
     */
    public boolean getIsDeviceAnIphone()
    {
        return (DEVICE_TYPE_IPHONE.equals(deviceType) || DEVICE_TYPE_IPAD.equals(deviceType));
    }
}
