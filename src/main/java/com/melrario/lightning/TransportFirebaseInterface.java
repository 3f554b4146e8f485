/*
 * Declares the callbacks that report results from the Firebase transport layer: parameter checks,
 * friend devices going online or offline, nearby-device query results, bundle send
 * acknowledgements and bundle availability, and invite nodes being found, created or answered.
 */
package com.melrario.lightning;

import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;

/**
 * <P>Callbacks from the Firebase transport layer.</P>
 */

interface TransportFirebaseInterface {

    void onParameterCheck(boolean result_);

    void onFriendDeviceOnline(Device device_);
    void onFriendDeviceOffline(String deviceKey_);
    void onNearbyDevicesQueryReturned(AppDB.NEARBY_QUERY_TYPE type_, ArrayList<Device> nearbyDevices_);

    void onSendBundleAcknowledged(DatabaseReference ref_, BundleMetaData metaData_, String callID_);

    void onBundleAvailableForCode(BundleMetaData metaData_, String code_, boolean result_);
    void onBundleAvailableInbox(BundleMetaData metaData_);

    //invites
    void onInviteNodeFound(String inviteKey_, FBInviteTable invite_, boolean result_);
    void onNewInviteFriendFound(FBOnlineTable item_);
    void onInviteNodeCreated(String inviteKey_, boolean result_);
    void onInviteResponseCreated(String callID_, String inviteKeyOfCreatedResponseNode_);

}
