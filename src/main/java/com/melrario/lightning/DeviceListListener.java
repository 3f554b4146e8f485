/*
 * Receives device lists grouped under the four keys declared here, each key mapping to a list of
 * Device.
 */
package com.melrario.lightning;

import java.util.ArrayList;
import java.util.HashMap;

public interface DeviceListListener
{
    String KEY_FRIENDS_ONLINE = "friendsOnline";
    String KEY_FRIENDS_OFFLINE = "friendsOffline";
    String KEY_ANYBODY_SAME_WIFI = "anybodySameWiFi";
    String KEY_NOT_FRIENDS_NEARBY = "notFriendsNearby";

    void onDeviceListChanged(HashMap<String, ArrayList<Device>> devices);
}
