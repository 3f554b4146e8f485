/*
 * Connects the app to a Firebase Realtime Database for presence, discovery and bundle exchange
 * between devices. It publishes this device's presence record under "online" and finds nearby
 * devices by querying that table by latitude band or by shared public IP. It watches friends'
 * presence nodes, listens to this device's inbox for incoming bundles, and writes bundles to
 * inbox, code or invite heads. Each bundle then moves through matchStatus values (unmatched,
 * matched, canceled, duplicatePaused, duplicateFinished) that both sides watch.
 * addClientToOnlineTable must run first, because most setters only write once addedUserOnline is
 * set. Results leave through TransportFirebaseInterface and SDK callbacks, often on listener or
 * background threads.
 */
package com.melrario.lightning;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

class TransportFirebase {

    private final static String TAG = "TransportFirebase";
    /**
     * Tree layout used below: online/<deviceID>, inbox/<recipientID>/<senderID>/<bundleID>,
     * sendWithCode/{realTime|nonRealTime}/<code>, inviteNewDevice/<nodeID> (with a "bundle" child
     * for invite bundles) and existingDeviceNewFriends/<otherDeviceID>/<myID>.
     */
    private static final String TABLE_ONLINE_NAME = "online";
    private static final String TABLE_INBOX_NAME = "inbox";
    private static final String TABLE_INVITE = "inviteNewDevice";
    private static final String TABLE_NEW_FRIENDS = "existingDeviceNewFriends";
    private static final String TABLE_SEND_WITH_CODE = "sendWithCode";
    private static final String SEND_WITH_CODE_HEAD_NON_REAL_TIME = "nonRealTime";
    private static final String SEND_WITH_CODE_HEAD_REAL_TIME = "realTime";

    private TransportFirebaseInterface transportFirebaseInterface;
    private DatabaseReference onlineReference;
    /**
     * In-memory copy of this device's presence record; every update rewrites the whole node from
     * this object rather than patching single fields.
     */
    private FBOnlineTable fbOnlineTable;
    /**
     * The queries are kept alongside their listeners because a listener can only be detached from
     * the same query it was attached to.
     */
    private Query queryForLocationMatch, queryForLocationMatchIP;
    /**
     * One slot per listener kind: registering again replaces the stored listener, and the remove
     * methods detach whatever the slot holds at that moment.
     */
    private ValueEventListener locationMatchListener, locationMatchIPListener, checkParamsEventListener,
            realtimeSendInitialListener, bundleEventListener;
    private ChildEventListener inboxListener;
    /**
     * Server and local clocks captured at the same moment, so that estimated server time is
     * serverTimeUserWentOnline + (now - localTimeUserWentOnline). Both stay 0 until the timestamp
     * read returns.
     */
    private long serverTimeUserWentOnline = 0, localTimeUserWentOnline = 0;
    /**
     * addedUserOnline gates all presence writes after setup; firstTimeListeningForInboxBundles
     * turns on the age-based inbox cleanup for the sender nodes present when listening starts.
     */
    private boolean addedUserOnline = false, firstTimeListeningForInboxBundles = true;
    /**
     * Bundles already reported to the interface, matched by bundleID; this class only ever adds to
     * it, so a bundle is announced at most once per instance.
     */
    private ArrayList<BundleMetaData> arrivingBundles;
    private MelraRioSDK melraRioSDK;
    /**
     * The head the current initial-match listener is attached to, or null once that listener has
     * been removed.
     */
    private DatabaseReference realtimeSendHead = null;

    public TransportFirebase(TransportFirebaseInterface transportFirebaseInterface_, MelraRioSDK melraRioSDK_) {
        melraRioSDK = melraRioSDK_;
        // Placeholder record so that the non-null checks in the setters pass before going online;
        // addClientToOnlineTable replaces it with a real one.
        fbOnlineTable = new FBOnlineTable("", "", "", "");
        transportFirebaseInterface = transportFirebaseInterface_;
        arrivingBundles = new ArrayList<BundleMetaData>();
    }


    //**********************************************************
    public void addClientToOnlineTable(String uniqueUserID_, String ssid_, String deviceName_, String senderPushEndpoint_) {
        try {
            fbOnlineTable = new FBOnlineTable(uniqueUserID_, ssid_, deviceName_,senderPushEndpoint_);

            // Discoverable devices expose the cached coordinates, and an IP only on Wi-Fi with a
            // non-blank address; otherwise ip keeps the record's initial value.
            if (melraRioSDK.appDB.discoverable) {
                fbOnlineTable.latitude = melraRioSDK.appDB.latitudeCacheCopy;
                fbOnlineTable.longitude = melraRioSDK.appDB.longitudeCacheCopy;
                if (melraRioSDK.appUtils.isConnectedWifi() && melraRioSDK.appDB.myIPAddress != null
                        && melraRioSDK.appDB.myIPAddress.trim().length() > 0) {
                    fbOnlineTable.ip = melraRioSDK.appDB.myIPAddress;
                }
            } else {
                // -1.0 for both coordinates is the same "no location" pair that
                // queryForNearbyDevices tests for, and a null ip keeps the node out of the equalTo
                // match on "ip".
                fbOnlineTable.ip = null;
                fbOnlineTable.longitude = -1.0;
                fbOnlineTable.latitude = -1.0;
            }
            updateOnlineTableInfoInDB();

            //get the serverTimeUserWentOnline (at which time the user went online, w.r.t. servertime)
            getServerTimestampUserWentOnline();

            // Set only after the write and the timestamp request have been issued; setters called
            // before this point change only the local copy.
            addedUserOnline = true;

            // Public IPs are only fetched on Wi-Fi, matching the Wi-Fi condition used when the IP
            // is put into the record.
            if (melraRioSDK.appUtils.isConnectedWifi()) {
                fetchMyIPAddress();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes the name in the local record and rewrites the node only after going online. A name
     * set before addClientToOnlineTable is discarded, because that call builds a new record from
     * its own deviceName_.
     */
    public void setDisplayName(String displayName_) {
        try {
            if (fbOnlineTable != null) {
                fbOnlineTable.deviceName = displayName_;
            }
            if (fbOnlineTable != null && this.addedUserOnline) {
                updateOnlineTableInfoInDB();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the IP in the local record and writes it once online. fetchMyIPAddress calls this only
     * when discoverable; a null argument removes the ip field from the node on the next write.
     */
    public void setIPAddressOnline(String IP_) {
        try {
            if (fbOnlineTable != null) {
                fbOnlineTable.ip = IP_;
            }

            if (fbOnlineTable != null && this.addedUserOnline) {
                updateOnlineTableInfoInDB();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing before going online. When discoverable it stores the new coordinates and a
     * fresh server timestamp; in every case it then reruns the latitude query. That query centres
     * on appDB's cached coordinates, not on these arguments, so the cache must already hold the
     * new fix for the search to move.
     */
    public void setLocation(double longitude_, double latitude_) {
        try {
            if (fbOnlineTable != null && this.addedUserOnline) {

                //if you're public at this time, then set your location in the table
                if (melraRioSDK.appDB.discoverable) {
                    fbOnlineTable.longitude = longitude_;
                    fbOnlineTable.latitude = latitude_;

                    // ServerValue.TIMESTAMP is a placeholder the server replaces with its own
                    // clock, which is the clock createDeviceFromHashmap compares against.
                    fbOnlineTable.modifiedAt = ServerValue.TIMESTAMP;
                    updateOnlineTableInfoInDB();
                }
                //no matter what, even if you're private, query nearby devices based on location
                queryForNearbyDevices();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Heartbeat write: other devices treat a record as stale once its modifiedAt is older than
     * PARAMETER_LOOKBACK_VALID_ONLINE_SECONDS. For example, with a lookback of 120 seconds this
     * must be called more often than every two minutes to stay visible.
     */
    public void updateTimeOnlineTable() {
        try {
            if (fbOnlineTable != null && this.addedUserOnline) {
                fbOnlineTable.modifiedAt = ServerValue.TIMESTAMP;
                updateOnlineTableInfoInDB();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds devices that report the same public IP. Any previous IP listener is detached first, so
     * only one IP query is live; the new listener stays attached and fires again whenever a
     * matching record changes.
     */
    public void queryForNearbyDevicesBasedOnIP(String ipStr_) {
        try {
            // Detaching must use the old query object, because the listener was attached to that
            // query and not to the one built below.
            if (locationMatchIPListener != null) {
                queryForLocationMatchIP.removeEventListener(locationMatchIPListener);
            }

            locationMatchIPListener = new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {

                    // Snapshot parsing is moved off the listener thread onto AsyncTask's shared
                    // executor, so onNearbyDevicesQueryReturned arrives on a background thread.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<Device> nearbyDevices = createNearbyDeviceListFromOnlineTableDataSnapshot(dataSnapshot);
                                transportFirebaseInterface.onNearbyDevicesQueryReturned(AppDB.NEARBY_QUERY_TYPE.IP, nearbyDevices);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }

                // Cancellation produces no callback, so the caller simply never hears back from
                // this query.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };


            // All matches share the same ip value, so ties are ordered by key and limitToLast(100)
            // keeps the 100 highest keys when more devices share the IP.
            queryForLocationMatchIP = FirebaseDatabase.getInstance().getReference(TABLE_ONLINE_NAME)
                    .orderByChild("ip")
                    .equalTo(ipStr_)
                    .limitToLast(100);

            queryForLocationMatchIP.addValueEventListener(locationMatchIPListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a snapshot of online records into Devices, skipping this install's own node, values
     * that are not maps, and records that createDeviceFromHashmap rejects as stale. An exception
     * partway through returns the devices collected so far.
     */
    private ArrayList<Device> createNearbyDeviceListFromOnlineTableDataSnapshot(DataSnapshot dataSnapshot_) {
        ArrayList<Device> nearbyDevices = new ArrayList<>();
        try {
            //convert the DataSnapshot dataSnapshot to a list of nearby devices
            String myDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
            for (DataSnapshot child : dataSnapshot_.getChildren()) {
                //make sure - the child exists (not null), that > we're not talking about ourselves (my deviceID == their key)
                if (child != null && !myDeviceID.equals(child.getKey())) {
                    Object p = child.getValue();
                    if (p != null && p instanceof HashMap) {
                        HashMap paramHash = (HashMap) p;

                        Device dd = createDeviceFromHashmap(child.getKey(), paramHash);
                        if (dd != null) {
                            nearbyDevices.add(dd);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return nearbyDevices;
    }

    /**
     * Finds devices within PARAMETER_LOCATION_METERS by asking the database for a latitude band
     * and filtering longitude on the client. The old location listener is always detached first;
     * with no location fix, no new query is attached, so nearby updates by location stop until a
     * later call.
     */
    public void queryForNearbyDevices() {
        try {
            if (locationMatchListener != null) {
                queryForLocationMatch.removeEventListener(locationMatchListener);
            }

            // Both cached coordinates equal to -1.0 is the "no fix yet" pair; a real fix with
            // either value different from -1.0 proceeds.
            if (-1.0 == melraRioSDK.appDB.longitudeCacheCopy && -1.0 == melraRioSDK.appDB.latitudeCacheCopy) {
                //no location data yet
            } else {
                locationMatchListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        try {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ArrayList<Device> nearbyDevices = createDeviceListForSameLocation(dataSnapshot);
                                        transportFirebaseInterface.onNearbyDevicesQueryReturned(AppDB.NEARBY_QUERY_TYPE.LOCATION, nearbyDevices);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };

                // Uses a flat 0.01 degrees per kilometre. For example, 500 metres gives 0.5 km and
                // 0.005 degrees, so a cached latitude of 40.000 queries the band from 39.995 to
                // 40.005.
                double distanceInKilometers = melraRioSDK.parameters.PARAMETER_LOCATION_METERS/1000.0;
                double oneKMInDegrees = 0.01;
                double distanceInDegrees = oneKMInDegrees * distanceInKilometers;

                // The database can range-filter on only one child per query, which is why
                // longitude is checked afterwards in createDeviceListForSameLocation.
                queryForLocationMatch = FirebaseDatabase.getInstance().getReference(TABLE_ONLINE_NAME)
                        .orderByChild("latitude")
                        .startAt(melraRioSDK.appDB.latitudeCacheCopy - distanceInDegrees)
                        .endAt(melraRioSDK.appDB.latitudeCacheCopy + distanceInDegrees)
                        .limitToLast(100);

                queryForLocationMatch.addValueEventListener(locationMatchListener);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the longitude half of the box to the latitude query results, then builds Devices the
     * same way as the IP path, also dropping this install's own node and stale records.
     */
    private ArrayList<Device> createDeviceListForSameLocation(DataSnapshot dataSnapshot) {
        ArrayList<Device> nearbyDevices = new ArrayList<>();
        try {
            String myDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
            for (DataSnapshot child : dataSnapshot.getChildren()) {
                if (child != null && !myDeviceID.equals(child.getKey())) {
                    //check longitude (latitude was already filtered by the query)
                    double longitude = -1;
                    boolean success = false;
                    try {
                        // A record whose longitude is missing or not a number fails here; it is
                        // caught and the record skipped. A whole number comes back as a Long.
                        longitude = ((Number) child.child("longitude").getValue()).doubleValue();
                        success = true;
                    } catch (Exception ex) {
                    }

                    // Only records inside the longitude band go on to the map and staleness
                    // checks.
                    if (success && isInSameLongitudeAsMe(longitude)) {
                        Object p = child.getValue();
                        if (p != null && p instanceof HashMap) {
                            HashMap paramHash = (HashMap) p;

                            Device dd = createDeviceFromHashmap(child.getKey(), paramHash);
                            if (dd != null) {
                                nearbyDevices.add(dd);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return nearbyDevices;
    }


    /**
     * Deletes the presence node for the given ID. It leaves addedUserOnline set, so any later
     * setter or heartbeat call writes the whole record back.
     */
    public void removeClientFromOnlineTable(String uniqueUserID_) {
        try {
            onlineReference = getDeviceOnlineReference(uniqueUserID_);
            if (onlineReference != null) {
                onlineReference.removeValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Keeps a live listener on one friend's presence node and reports each change as online or
     * offline. The listener is stored on the Device so that removeListenerForFriendDevice can
     * detach the same instance. A record present but stale makes createDeviceFromHashmap return
     * null, and then neither callback is made.
     */
    public void addListenerForFriendDevice(Device friendDevice_) {
        try {
            DatabaseReference friendDeviceReference = getDeviceOnlineReference(friendDevice_.deviceID); //set the reference to friend device online node
            friendDevice_.eventListener = new ValueEventListener() { //create new listener for this reference
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        Object p = dataSnapshot.getValue(); //get the on-line friend information from the snapshot
                        if (p != null && p instanceof HashMap) { //if available
                           HashMap paramHash = (HashMap) p;    //cast it to a hash of the online table fields
                            Device dd = createDeviceFromHashmap(dataSnapshot.getKey(), paramHash); //create a device from it
                            if (dd != null) {                                                    //if successful
                                transportFirebaseInterface.onFriendDeviceOnline(dd);            //call the post routine
                            }
                        } else {                //if not available
                            String deviceIDStr = dataSnapshot.getKey(); //get the appropriate key
                            transportFirebaseInterface.onFriendDeviceOffline(deviceIDStr); //call the post routine
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            friendDeviceReference.addValueEventListener(friendDevice_.eventListener); //start listening
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Detaches only the listener stored on the Device; a Device that never had one attached is
     * left alone.
     */
    public void removeListenerForFriendDevice(Device friendDevice_) { //function for removing listener from a specific friend device reference
        try {
            DatabaseReference friendDeviceReference = getDeviceOnlineReference(friendDevice_.deviceID);
            if(friendDevice_.eventListener != null){
                friendDeviceReference.removeEventListener(friendDevice_.eventListener);
           }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //************** MY INBOX *******************
    public void startListeningToMyInboxForBundles() { //listener for the inbox child nodes (each sender id node and each bundle in that)
        // Listens to inbox/<myID>, whose children are one node per sender holding that sender's
        // bundles. onChildAdded fires once for each sender already present and then for new
        // senders; onChildChanged re-reads all of a sender's bundles whenever any of them changes.
        // The first-time flag is set back here and cleared once every sender node present at start
        // has been read (a value event comes after the child events of the same read).
        firstTimeListeningForInboxBundles = true;
        inboxListener = new ChildEventListener() {
            // Decides whether an inbox bundle should be deleted instead of shown. Bundles missing
            // createdAt or matchStatus are always deleted. The remaining checks run only during
            // the first read, deleting finished or canceled bundles and those older than the
            // lookback for their kind. A bundle whose checks throw is kept.
            private boolean shouldWeDeleteThisBundleOnFirebase(BundleMetaData newBundle_) { //check if the bundle is valid or it should get removed from the inbox
                try {

                    if (newBundle_.createdAt == null) {
                        return true; //if the is in valid delete it
                    } else if (newBundle_.matchStatus == null) {
                        return true; //if the is in valid delete it
                    } else if (!firstTimeListeningForInboxBundles) {
                        return false; //make sure to do this only the first time (at app startup)
                    } else {
                        if ("duplicateFinished".equals(newBundle_.matchStatus) ||
                                "canceled".equals(newBundle_.matchStatus)) {
                            return true; //delete
                        } else {
                            // Estimates current server time. For example, online at server
                            // 1,000,000 and local 5,000,000 with local now 5,060,000 gives server
                            // now 1,060,000; a 30-second real-time lookback then sets the cutoff
                            // at 1,030,000. Before the timestamp read returns, both stored times
                            // are 0 and the estimate falls back to the local clock.
                            long millisSinceOnline = System.currentTimeMillis() - localTimeUserWentOnline; //check if the time is valid
                            long timeNowServerTime = serverTimeUserWentOnline + millisSinceOnline;
                            long acceptableServerTimeRT = timeNowServerTime - melraRioSDK.parameters.PARAMETER_LOOKBACK_VALID_RT_BUNDLE_SECONDS * 1000;
                            long acceptableServerTimeNonRT = timeNowServerTime - melraRioSDK.parameters.PARAMETER_LOOKBACK_VALID_NON_RT_BUNDLE_SECONDS * 1000;


                            // Pairing bundles are tested first and use the non-real-time lookback
                            // even when isRealTime is 1; an isRealTime value other than 0 or 1
                            // keeps the bundle.
                            if (1 == newBundle_.isJustPairing) {
                                if ((Long) newBundle_.createdAt < acceptableServerTimeNonRT) {
                                    return true;
                                } else {
                                    return false;
                                }

                            } else if (1 == newBundle_.isRealTime) {
                                if ((Long) newBundle_.createdAt < acceptableServerTimeRT) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else if (newBundle_.isRealTime == 0) {
                                if ((Long) newBundle_.createdAt < acceptableServerTimeNonRT) {
                                    return true;
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }


            private boolean shouldWeDeleteThisBundleOnFirebaseOLD(BundleMetaData newBundle_) { //check if the bundle is valid or it should get removed from the inbox
                boolean deleteBundleFromFirebase = false;
                try {

                    if (newBundle_.createdAt == null) {
                        deleteBundleFromFirebase = true; //if the is in valid delete it
                    } else if (newBundle_.matchStatus == null) {
                        deleteBundleFromFirebase = true; //if the is in valid delete it
                    } else {
                        if (firstTimeListeningForInboxBundles) { //make sure to do this only the first time (at app startup)

                            long millisSinceOnline = System.currentTimeMillis() - localTimeUserWentOnline; //check if the time is valid
                            long timeNowServerTime = serverTimeUserWentOnline + millisSinceOnline;
                            long acceptableServerTimeRT = timeNowServerTime - melraRioSDK.parameters.PARAMETER_LOOKBACK_VALID_RT_BUNDLE_SECONDS * 1000;
                            long acceptableServerTimeNonRT = timeNowServerTime - melraRioSDK.parameters.PARAMETER_LOOKBACK_VALID_NON_RT_BUNDLE_SECONDS * 1000;

                            //OK, now take a look at certain dupicate statuses or old bundles
                            if ("duplicateFinished".equals(newBundle_.matchStatus) ||
                                    "canceled".equals(newBundle_.matchStatus)) {
                                deleteBundleFromFirebase = true;
                            } else if ("duplicatePaused".equals(newBundle_.matchStatus) && (Long) newBundle_.createdAt < acceptableServerTimeNonRT) {
                                deleteBundleFromFirebase = true;
                            } else if (1 == newBundle_.isRealTime && (Long) newBundle_.createdAt < acceptableServerTimeRT) {
                                deleteBundleFromFirebase = true;
                            } else if (newBundle_.isRealTime == 0 && (Long) newBundle_.createdAt < acceptableServerTimeNonRT) {
                                deleteBundleFromFirebase = true;
                            }

                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return deleteBundleFromFirebase;
            }

            // Reads every bundle under one sender node. Each bundle is deleted, announced, or
            // ignored. A bundle is announced only when it is "unmatched" and not already in
            // arrivingBundles. A bundle that fails to deserialize lands in the catch and is
            // deleted from the inbox.
            private void readNewInboxBundle(DataSnapshot dataSnapshot_) {
                String senderDeviceID = dataSnapshot_.getKey(); //the inbox child key is the senderDeviceID
                long numChildren = dataSnapshot_.getChildrenCount();
                String bundleID = null;
                Log.d(TAG, "numChildren: " + numChildren);
                for (DataSnapshot child : dataSnapshot_.getChildren()) {
                    try {
                        bundleID = child.getKey();
                        Log.d(TAG, "readNewInboxBundle: " + bundleID);
                        // Firebase maps the child's fields onto BundleMetaData by name; a value
                        // that cannot be mapped throws and is handled by the catch below.
                        BundleMetaData newBundle = child.getValue(BundleMetaData.class); //get the data out from Firebase as POJO
                        boolean alertUserOfNewBundle = true; //decide if we should notify user or not

                        // Deleting through deleteBundle also detaches the shared bundle listener
                        // if it was attached to this same node.
                        if (shouldWeDeleteThisBundleOnFirebase(newBundle)) {
                            alertUserOfNewBundle = false;
                            String myRecvDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
                            DatabaseReference inboxBundleHead = getInboxBundleReference(myRecvDeviceID, senderDeviceID, bundleID); //get the bundle that we want to delete on Firebase
                            deleteBundle(inboxBundleHead); //delete it
                        } else {
                            alertUserOfNewBundle = shouldWeAlertUserAboutThisBundle(newBundle); //decide if we should notify user or not
                        }


                        // The && order means only bundles that passed the alert test are recorded;
                        // onChildChanged re-reads of an already announced bundle return false here
                        // and do not notify again.
                        if (alertUserOfNewBundle && addBundleToArrivingListUnlessAlreadyThere(newBundle)) {//if deciding to notify user
                            Log.d(TAG, "readNewInboxBundle: notifying user of new bundle...");
                            transportFirebaseInterface.onBundleAvailableInbox(newBundle); //notify the interface of the new bundle
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (bundleID != null) {
                            String myRecvDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
                            DatabaseReference inboxBundleHead = getInboxBundleReference(myRecvDeviceID, senderDeviceID, bundleID); //get the invalid bundle and remove it
                            deleteBundle(inboxBundleHead);
                        }
                    }
                }
            }

            // Only "unmatched" bundles are offered to the user; matched, paused or finished
            // bundles are not.
            private boolean shouldWeAlertUserAboutThisBundle(BundleMetaData newBundle_) {
                try {
                    if(newBundle_.matchStatus != null )
                        if ("unmatched".equals(newBundle_.matchStatus)) {
                            return true;
                        }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                //read the bundle into memory here...
                Log.d(TAG, "inbox onChildAdded: " );
                // Also runs for every sender node already in the inbox when the listener is
                // attached.
                readNewInboxBundle(dataSnapshot);

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "inbox onChildChanged!!!!!!!!!!!!!!!!!!!!!!!" );
                // Fires for changes this device makes too, such as its own matchStatus writes on
                // accept or reject; the arriving-list check keeps these from alerting again.
                readNewInboxBundle(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "inbox onChildRemoved: " );
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "inbox onChildMoved: " + s);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "inbox onCancelled: " );
            }
        };

        //assign the listener we just created
        DatabaseReference myInboxReference = getInboxReference(melraRioSDK.appRMS.getUniqueIdentifierForThisInstall());
        // Attaching triggers onChildAdded for existing senders, so inbox processing starts right
        // away.
        myInboxReference.addChildEventListener(inboxListener);
        myInboxReference.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                firstTimeListeningForInboxBundles = false;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Detaches from the same inbox path; inboxListener is not cleared, so calling this twice just
     * repeats the detach.
     */
    public void removeInboxListener() {
        try {
            if (inboxListener != null) {
                DatabaseReference myInboxReference = getInboxReference(melraRioSDK.appRMS.getUniqueIdentifierForThisInstall());
                myInboxReference.removeEventListener(inboxListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //************** MY INBOX END *******************


    //**********************************************************
    //**********************************************************
    //SEND with Devices beginning
    public void startSendWithDevices(String[] namesOfFilesToSend_, ArrayList<Device> devices_, boolean realtimeTransfer_, String bundleID_, boolean isUsingCloud_, BundleNumEachMediaType bundleNumMediaEachType_) {

        // Writes one bundle per recipient, all with the same bundleID_; they do not collide
        // because inbox paths include the recipient ID. For real-time sends, each write replaces
        // realtimeSendInitialListener and realtimeSendHead, so after the loop those fields refer
        // to the last device only.
        int numDevices = devices_.size();
        for (int i = 0; i < numDevices; i++) {
            //this function takes on the initiator role in Real-Time Bundles
            createBundleAndDeliverToDevice(namesOfFilesToSend_, devices_.get(i), realtimeTransfer_, bundleID_,
                    isUsingCloud_, bundleNumMediaEachType_);

            //if this is a regular send, then in addition to creating the bundle, must ping the endpoint in this device
            if (!realtimeTransfer_ && devices_.get(i).deviceToken != null && devices_.get(i).deviceToken.trim().length() > 0) {
                // Non-real-time recipients are also pushed a notice carrying the file count, and
                // only when they have a non-blank deviceToken.
                melraRioSDK.sendPushToEndpointSayingNewFiles(devices_.get(i).deviceToken, namesOfFilesToSend_.length);
            }
        }
    }

    /**
     * Builds the bundle through appDB and writes it to the recipient's inbox (no code, no invite
     * node). It returns null if either step throws, even when the bundle was already created.
     */
    public BundleMetaData createBundleAndDeliverToDevice(String[] namesOfFilesToSend_, Device recipientDevice_, boolean realTimeTransfer_, String bundleID_, boolean isUsingCloud_, BundleNumEachMediaType bundleNumEachMediaType_) {
        BundleMetaData bundle = null;
        try {
            //first create the bundle, then write it to firebase
            bundle = melraRioSDK.appDB.createBundle(namesOfFilesToSend_, recipientDevice_,
                    realTimeTransfer_, bundleID_, isUsingCloud_, bundleNumEachMediaType_, null);
            addBundleToFirebase(bundle, null, realTimeTransfer_, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            bundle = null;
        }
        return bundle;
    }

    /**
     * Chooses real-time mode from the bundle's own isRealTime flag, so a real-time bundle also
     * gets an initial-match listener; returns null if the write throws.
     */
    public BundleMetaData deliverBundleToDevice(BundleMetaData bundle_) {
        //take an existing bundle and only write it to firebase, nothing else

        try {
            boolean realTime = false;
            if (1 == bundle_.isRealTime) {
                realTime = true;
            }
            addBundleToFirebase(bundle_, null, realTime, null);
        } catch (Exception ex) {
            bundle_ = null;
            ex.printStackTrace();
        }
        return bundle_;
    }

    /**
     * Waits at the bundle head for the receiver to move matchStatus off "unmatched". The first
     * other status, including canceled, is acknowledged once and this listener removes itself.
     * Progress tracking as initiator starts only when that status is "matched" and a send is still
     * active or this is a pairing bundle. A deleted head (null bundle) is only logged.
     */
    public void registerListenerForInitialRealTimeMatch(final DatabaseReference head_, final String code_, final boolean isPairingBundle_) {
        realtimeSendInitialListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "ON_DATA_CHANGE for send");
                if (dataSnapshot != null) {
                    BundleMetaData newBundle = dataSnapshot.getValue(BundleMetaData.class);
                    if (newBundle == null) {
                        Log.d(TAG, "ON_DATA_CHANGE: matchStatus: NULL Bundle");
                    }
                    else {
                        Log.d(TAG, "ON_DATA_CHANGE: matchStatus: " + newBundle.matchStatus);
                        // Any status other than "unmatched" counts as the answer, so the
                        // receiver's write of "matched" is what normally arrives here.
                        if ((newBundle.matchStatus != null) && !newBundle.matchStatus.equals("unmatched")) {
                            transportFirebaseInterface.onSendBundleAcknowledged(head_, newBundle, code_);

                            //now that we've got a match we shouldn't need to listen to initial matching anymore.
                            head_.removeEventListener(this);
                            if (realtimeSendInitialListener == this) {
                                realtimeSendHead = null;
                            }
                            //Since this Bundle isn't Unmatched (reset or newly minted),
                            //we should register transfer progress updates.
                            if ((melraRioSDK.getStillActiveSend() || isPairingBundle_) && newBundle.matchStatus.equals("matched")) { //if we're sending or duplicating with a Pairing Bundle
                                // Registering here hands the head over from the one-shot matching
                                // listener to the ongoing bundle listener.
                                registerBundleListener(true, head_);
                            }
                        }
                    }
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        // Attaching fires at once with the current value, which for a bundle this device just
        // wrote is still "unmatched" and so only logs.
        head_.addValueEventListener(realtimeSendInitialListener);
        // Recorded so cancelRealtimeSendInitialListener can detach without being given the head.
        realtimeSendHead = head_;
        Log.d(TAG, "99999 Added RealTimeSendListener: '" + head_ + "'");
    }

    /**
     * Clears realtimeSendHead only when a listener was actually stored and a head was given.
     */
    private void removeRealtimeSendInitialListener(DatabaseReference head_) {
        try {
            if(realtimeSendInitialListener != null && head_ != null) {
                Log.d(TAG, "99999 Removing RealTimeSendListener: '" + head_ + "'");
                head_.removeEventListener(realtimeSendInitialListener);
                realtimeSendHead = null;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used by the finish, pause and cancel paths so that a later status change at the old head no
     * longer reaches the initial-match logic.
     */
    public void cancelRealtimeSendInitialListener() {
        if(realtimeSendHead != null) {
            removeRealtimeSendInitialListener(realtimeSendHead);
        }
    }


    /**
     * Follows later status changes of a bundle. The branches are tested in order, and the first
     * match wins. For a real-time cloud bundle where this device is the initiator, the second
     * branch catches every update, so duplicateFinished on such a bundle reaches none of the later
     * branches. Terminal statuses detach this listener; cloud progress updates keep it.
     */
    private void registerBundleListener(final boolean IAmInitiator_, final DatabaseReference bundleHead_) { //listen for status changes of the bundle at this head
        Log.d(TAG, "registerBundleListener...");
        bundleEventListener = new ValueEventListener() {            //the listener to be looking for
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {  //notify when data has changed
                if (dataSnapshot != null) {
                    try {
                        BundleMetaData newBundle = dataSnapshot.getValue(BundleMetaData.class);
                        if(newBundle != null)  {
                            //the receiver gets notified if the duplicate process was paused
                            if (!IAmInitiator_ && newBundle.matchStatus != null && newBundle.matchStatus.equals("duplicatePaused")) {
                                melraRioSDK.onOtherDeviceCanceled(false, newBundle, true);
                                bundleHead_.removeEventListener(this); //remove the listener for this bundle so no more updates will be received
                            }
                            else if (1 == newBundle.isRealTime && 1 == newBundle.isUsingCloud && IAmInitiator_) {   //if the transfer is a realtime and is using cloud and we are the sender

                                if (newBundle.matchStatus != null && newBundle.matchStatus.equals("matched")) { //when the status of a real time cloud bundle has just been updated to matched
                                    Log.d(TAG, "registerBundleListener: receiver matched for AWS-realtime transfer...");
                                    melraRioSDK.awsManager.onAWSRealTimeSendBundleChange(newBundle); //next steps for uploading
                                } else if (newBundle.matchStatus != null && newBundle.matchStatus.equals("canceled")) {
                                    Log.d(TAG, "other device wants to cancel...");
                                    melraRioSDK.onOtherDeviceCanceled(IAmInitiator_, newBundle, false);

                                    //no matter what we need to remove this bundle listener so that no more signal changes to sender
                                    bundleHead_.removeEventListener(this);
                                }
                            }
                            else if (newBundle.matchStatus != null && newBundle.matchStatus.equals("canceled")) { //on Cancel by the other device
                                melraRioSDK.onOtherDeviceCanceled(IAmInitiator_, newBundle, false);

                                //no matter what we need to remove this bundle listener so that no more signal changes to sender
                                bundleHead_.removeEventListener(this);
                            }
                            else if (newBundle.matchStatus != null && newBundle.matchStatus.equals("duplicateFinished")) { //if the dupe has completed, cancel this

                                melraRioSDK.onSenderSaysDuplicateFinished(IAmInitiator_);
                                bundleHead_.removeEventListener(this);
                            }
                            else if (1 == newBundle.isRealTime && 1 == newBundle.isUsingCloud && !IAmInitiator_) {   //if the transfer is a realtime and is using cloud and we are the recipient
                                Log.d(TAG, "registerBundleListener: the other device just uploaded a file for me(recvr) to download!");
                                melraRioSDK.awsManager.onBundleChangedAWSRealtimeCloudReceive(newBundle); //next steps for downloading
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            public void onCancelled(DatabaseError error) {
            }
        };
        // Listeners fire at once with the current value, so a receiver that has just written
        // "matched" gets an immediate callback.
        bundleHead_.addValueEventListener(bundleEventListener);
        Log.d(TAG, "99999 Adding BundleEventListener: '" + bundleHead_ + "'");
    }

    /**
     * Detaches the one stored bundle listener from the given head. If that listener was attached
     * to a different head, this call leaves it attached.
     */
    public void removeBundleListener(DatabaseReference bundleHead_) { //remove the listener
        try {
            if (bundleHead_ != null && bundleEventListener != null) {
                Log.d(TAG, "99999 Removing BundleEventListener: '" + bundleHead_ + "'");
                bundleHead_.removeEventListener(bundleEventListener);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes only the filenames child, so other bundle fields and any listeners on the head stay
     * as they are.
     */
    public void updateBundleFilenames(DatabaseReference head_, String filenamesStr_) {
        try {
            head_.child("filenames").setValue(filenamesStr_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Two separate writes: listeners may see isUsingCloud set to 1 before filenames is cleared.
     * Writing null deletes the filenames child.
     */
    public void switchSendBundleToAWSRealtime(DatabaseReference head_) {
        try {
            head_.child("isUsingCloud").setValue(1);
            head_.child("filenames").setValue(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //SEND with Devices END
    //**********************************************************
    //**********************************************************




    //**********************************************************
    //**********************************************************
    //RECEIVE from Inbox BEGINNING
    public void acceptInboxBundle(BundleMetaData bundle_) {
        // Claims an inbox bundle as receiver and then follows it as non-initiator; the listener's
        // first callback already sees the "matched" just written.
        String myRecvDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
        DatabaseReference myBundleReference = getInboxBundleReference(myRecvDeviceID, bundle_.senderDeviceID, bundle_.bundleID); //for receiver.

        this.setMatchStatusAndIdentifyOurselvesAsReceiver(myBundleReference);
        this.registerBundleListener(false, myBundleReference);
    }

    /**
     * Fills in the receiver's details on the bundle node and then accepts it. matchStatus is
     * written last, so with the writes applied in order, the receiver fields are already present
     * when the sender's initial-match listener sees "matched". Numbers and flags are stored as
     * strings.
     */
    void setMatchStatusAndIdentifyOurselvesAsReceiver(DatabaseReference bundleReference_) {
        //set ourselves as recipeint
        String myRecvDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
        bundleReference_.child("recvDeviceID").setValue(myRecvDeviceID);
        bundleReference_.child("recvDeviceName").setValue(melraRioSDK.appRMS.getDisplayName());
        bundleReference_.child("recvPushEndpoint").setValue(melraRioSDK.appRMS.getDevicePushToken());
        bundleReference_.child("recvDeviceType").setValue("android");
        bundleReference_.child("recvAvailableBytesExternal").setValue("" + melraRioSDK.appUtils.getAvailableExternalMemorySize());
        //android always supports dup pause
        bundleReference_.child("recvSupportsDupPause").setValue("1");

        //accept the bundle
        bundleReference_.child("matchStatus").setValue("matched");
    }

    //RECEIVE from Inbox END
    //**********************************************************
    //**********************************************************


    //**********************************************************
    //**********************************************************
    //FINISH the SEND process
    public void markPairingBundleDuplicateFinished(DatabaseReference bundleHead_) {
        // Marks the bundle as finished so the other side's bundle listener ends the transfer; a
        // null head only detaches the initial-match listener.
        try {
            //we either finished or aborted due to no connection, handle both the same in Firebase.
            cancelRealtimeSendInitialListener();

            if (bundleHead_ != null) {
                bundleHead_.child("matchStatus").setValue("duplicateFinished");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Setting duplicatePaused triggers onOtherDeviceCanceled on the receiver side of
     * registerBundleListener; this method has no exception guard.
     */
    public void pausePhoneDuplicateTransfer(DatabaseReference bundleHead_) {

        //we either finished or aborted due to no connection
        cancelRealtimeSendInitialListener();

        //set the status on the firebase node
        if (bundleHead_ != null) {
            bundleHead_.child("matchStatus").setValue("duplicatePaused");
        }
    }


    /**
     * With alsoSetMatchStatus_ false, this only stops listening for the initial match, and the
     * other side learns nothing from the database.
     */
    public void cancelTransfer(DatabaseReference bundleHead_, boolean alsoSetMatchStatus_) {
        //we either finished or aborted due to no connection
        cancelRealtimeSendInitialListener();

        //set the status on the firebase node
        if (bundleHead_ != null) {
            if (alsoSetMatchStatus_) {
                bundleHead_.child("matchStatus").setValue("canceled");
            }
        }
    }

    //FINISH the SEND process
    //**********************************************************
    //**********************************************************




    //**********************************************************
    //**********************************************************
    public void rejectInboxBundle(BundleMetaData bundle_) {

        // Setting "canceled" on our inbox copy reaches the sender through its bundle listener. The
        // node stays in the inbox until it is deleted elsewhere; on a later first read it is
        // deleted as canceled.
        String myRecvDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
        DatabaseReference myBundleReference = getInboxBundleReference(myRecvDeviceID, bundle_.senderDeviceID, bundle_.bundleID);
        myBundleReference.child("matchStatus").setValue("canceled");
    }


    //**********************************************************
    //**********************************************************
    public void addBundleToFirebase(BundleMetaData bundle_, String code_, boolean isRealTime_, String inviteNodeID_) {
        // Chooses where the bundle goes: an invite node wins, then the recipient's inbox when
        // there is no code, otherwise the code head for the real-time flag. The inbox path uses
        // the bundle's recvDeviceID and senderDeviceID, so both must be set.
        DatabaseReference ref;
        if (inviteNodeID_ != null) {
            ref = FirebaseDatabase.getInstance().getReference(TABLE_INVITE).child(inviteNodeID_).child("bundle");

        } else if (code_ == null) {
            ref = getInboxBundleReference(bundle_.recvDeviceID, bundle_.senderDeviceID, bundle_.bundleID);
        } else {
            ref = getHeadForCode(code_, isRealTime_);
        }
        // setValue replaces the whole node, so writing a bundle again resets every field,
        // matchStatus included, to what the object holds.
        ref.setValue(bundle_);

        //as the sender, we need to be notified when the matchStatus updates
        if (isRealTime_) {
            // Only real-time sends wait for a match; non-real-time bundles stay in place until the
            // receiver acts.
            registerListenerForInitialRealTimeMatch(ref, code_, (1 == bundle_.isJustPairing) ? true : false);
        }
    }

    /**
     * Detaches the shared bundle listener (only if it was on this node) before deleting, so no
     * handler runs on the removal.
     */
    public void deleteBundle(DatabaseReference bundleReference_) {
        try {
            Log.d(TAG, "Removing bundle from db...");
            removeBundleListener(bundleReference_);
            bundleReference_.removeValue();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    //**********************************************************
    //**********************************************************
    public void deleteBundleFromInbox(String senderID_, String bundleID_) {
        // Deletes a bundle from this device's own inbox, given the sender and bundle IDs.
        String myRecvDeviceID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
        DatabaseReference inboxBundleHead = getInboxBundleReference(myRecvDeviceID, senderID_, bundleID_);
        deleteBundle(inboxBundleHead);
    }

    //**********************************************************
    //**********************************************************
    public void checkParametersFromFirebase(final Parameters params_) {
        // Reads the Parameters node once. The listener field doubles as a guard: once set it is
        // never cleared, so later calls do nothing and parameters are fetched at most once per
        // instance. A missing or non-map value reports failure at once; a map is parsed on a new
        // thread, which reports success when it finishes.
        Log.d(TAG, "@@@@@ Star@@@@@ Starting param check from Firebase...");
        final DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("Parameters");
        if (checkParamsEventListener == null) {
            checkParamsEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        if (dataSnapshot == null) {
                            transportFirebaseInterface.onParameterCheck(false);
                        } else {
                            Object p = dataSnapshot.getValue();
                            if (p != null && p instanceof HashMap) {
                                final HashMap paramHash = (HashMap) p;

                                //Move the whole parsing process to another thread
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If a value has an unexpected type, the parse stops at
                                        // that key, later keys keep their old values, and
                                        // onParameterCheck is never called.
                                        populateParametersFromHash(params_, paramHash);
                                    }
                                }).start();
                            }
                            else {
                                transportFirebaseInterface.onParameterCheck(false);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d(TAG, "getParamsFromFB:onCancelled: " + (databaseError == null ? "null exception" : databaseError.toString()));
                    transportFirebaseInterface.onParameterCheck(false);
                }
            };
            myRef.addListenerForSingleValueEvent(checkParamsEventListener);
        }
    }

    /**
     * Copies known keys into params_, leaving fields unchanged when a key is absent. Firebase
     * returns whole numbers as Long, so int fields unbox and then narrow; for example,
     * 3,000,000,000 narrows to -1,294,967,296.
     */
    private void populateParametersFromHash(Parameters params_, HashMap paramHash_) {
        try {
            Log.d(TAG, "populateParametersFromHash: parsing out stuff");

            if (paramHash_.containsKey("protocol")) {
                params_.PARAMETER_PROTOCOL = (int) (long) ((Long) paramHash_.get("protocol"));
            }
            if (paramHash_.containsKey("edge")) {
                params_.PARAMETER_EDGE = (int) (long) ((Long) paramHash_.get("edge"));
            }
            if (paramHash_.containsKey("pitch")) {
                params_.PARAMETER_PITCH = (int) (long) ((Long) paramHash_.get("pitch"));
            }
            if (paramHash_.containsKey("location")) {
                params_.PARAMETER_LOCATION_METERS = (int) (long) ((Long) paramHash_.get("location"));
            }
            if (paramHash_.containsKey("heading")) {
                params_.PARAMETER_HEADING = (int) (long) ((Long) paramHash_.get("heading"));
            }
            if (paramHash_.containsKey("ellapsed")) {
                params_.PARAMETER_ELLAPSED = (int) (long) ((Long) paramHash_.get("ellapsed"));
            }

            //check if there is an country-specific android min version (i.e. minversion-android-ru) or just the generic
            String myCountryCode = melraRioSDK.appUtils.getCountryCode();
            // With country code C, keys are tried in the order minversion-android-C,
            // minversion-android, minversion; the first present wins.
            String versionKey = "minversion-android-" + myCountryCode;
            if (paramHash_.containsKey(versionKey)) {
                params_.PARAMETER_MIN_VERSION = (String) paramHash_.get(versionKey);
            } else if (paramHash_.containsKey("minversion-android")) {
                params_.PARAMETER_MIN_VERSION = (String) paramHash_.get("minversion-android");
            } else if (paramHash_.containsKey("minversion")) {
                params_.PARAMETER_MIN_VERSION = (String) paramHash_.get("minversion");
            }

            //check if there is a country-specific DB source:
            String countryDBSource = "db_" + myCountryCode;
            // Same fallback for the data source: db_C before the generic db key.
            if (paramHash_.containsKey(countryDBSource)) {
                params_.PARAMETER_DB_SOURCE = (String) paramHash_.get(countryDBSource);
            } else if (paramHash_.containsKey("db")) {
                params_.PARAMETER_DB_SOURCE = (String) paramHash_.get("db");
            }

            if (paramHash_.containsKey("lowquality")) {
                params_.PARAMETER_LOW_QUALITY = (int) (long) ((Long) paramHash_.get("lowquality"));
            }
            if (paramHash_.containsKey("midquality")) {
                params_.PARAMETER_MID_QUALITY = (int) (long) ((Long) paramHash_.get("midquality"));
            }
            if (paramHash_.containsKey("lowcompression")) {
                params_.PARAMETER_LOW_COMPRESSION = (int) (long) ((Long) paramHash_.get("lowcompression"));
            }
            if (paramHash_.containsKey("midcompression")) {
                params_.PARAMETER_MID_COMPRESSION = (int) (long) ((Long) paramHash_.get("midcompression"));
            }
            if (paramHash_.containsKey("thumbnail")) {
                long thumbnailVal = (Long) (paramHash_.get("thumbnail"));
                // 0 turns thumbnails off, and any other number turns them on.
                params_.PARAMETER_USE_THUMBNAIL = (0 == thumbnailVal) ? false : true;
            }
            if (paramHash_.containsKey("querywait")) {
                params_.PARAMETER_QUERY_WAIT = (int) (long) ((Long) paramHash_.get("querywait"));
            }
            if (paramHash_.containsKey("createsendfototimeout")) {
                params_.PARAMETER_TIMEOUT_CREATE_SENDFOTO = (int) (long) ((Long) paramHash_.get("createsendfototimeout"));
            }
            if (paramHash_.containsKey("amazonuploadfototimeout")) {
                params_.PARAMETER_TIMEOUT_AMAZON_UPLOAD_FOTO = (int) (long) ((Long) paramHash_.get("amazonuploadfototimeout"));
            }
            if (paramHash_.containsKey("createrecvfototimeout")) {
                params_.PARAMETER_TIMEOUT_CREATE_RECEIVE_FOTO = (int) (long) ((Long) paramHash_.get("createrecvfototimeout"));
            }
            if (paramHash_.containsKey("querysendfototimeout")) {
                params_.PARAMETER_TIMEOUT_QUERY_SENDFOTO = (int) (long) ((Long) paramHash_.get("querysendfototimeout"));
            }
            if (paramHash_.containsKey("amazonfileexiststimeout")) {
                params_.PARAMETER_TIMEOUT_AMAZON_FILE_EXISTS = (int) (long) ((Long) paramHash_.get("amazonfileexiststimeout"));
            }
            if (paramHash_.containsKey("amazondownloadfototimeout")) {
                params_.PARAMETER_TIMEOUT_DOWNLOAD_FOTO = (int) (long) ((Long) paramHash_.get("amazondownloadfototimeout"));
            }
            if (paramHash_.containsKey("sessionstoshareafter1")) {
                params_.PARAMETER_SESSIONS_TO_SHARE_AFTER_1 = (int) (long) ((Long) paramHash_.get("sessionstoshareafter1"));
            }
            if (paramHash_.containsKey("sessionstoshareafter2")) {
                params_.PARAMETER_SESSIONS_TO_SHARE_AFTER_2 = (int) (long) ((Long) paramHash_.get("sessionstoshareafter2"));
            }
            if (paramHash_.containsKey("recvfailstohelpafter")) {
                params_.PARAMETER_RECEIVE_FAILS_TO_HELP_AFTER = (int) (long) ((Long) paramHash_.get("recvfailstohelpafter"));
            }
            if (paramHash_.containsKey("a1")) {
                params_.PARAMETER_A1 = (String) paramHash_.get("a1");
            }
            if (paramHash_.containsKey("a2")) {
                params_.PARAMETER_A2 = (String) paramHash_.get("a2");
            }
            if (paramHash_.containsKey("a3")) {
                params_.PARAMETER_A3 = (String) paramHash_.get("a3");
            }
            if (paramHash_.containsKey("a4")) {
                params_.PARAMETER_A4 = (String) paramHash_.get("a4");
            }
            if (paramHash_.containsKey("a5")) {
                params_.PARAMETER_A5 = (String) paramHash_.get("a5");
            }
            if (paramHash_.containsKey("a6")) {
                params_.PARAMETER_A6 = (String) paramHash_.get("a6");
            }
            if (paramHash_.containsKey("a7")) {
                params_.PARAMETER_A7 = (String) paramHash_.get("a7");
            }
            if (paramHash_.containsKey("a8")) {
                params_.PARAMETER_A8 = (String) paramHash_.get("a8");
            }

            if (paramHash_.containsKey("preferredserverp2pport")) {
                params_.PARAMETER_SOCKET_PORT = (int) (long) ((Long) paramHash_.get("preferredserverp2pport"));
            }
            if (paramHash_.containsKey("clientconnecttoservertimeout")) {
                params_.PARAMETER_CLIENT_CONNECT_TO_SERVER_TIMEOUT = (int) (long) ((Long) paramHash_.get("clientconnecttoservertimeout"));
            }
            if (paramHash_.containsKey("clientnoresponsetimeout")) {
                params_.PARAMETER_CLIENT_NO_RESPONSE_TIMEOUT = (int) (long) ((Long) paramHash_.get("clientnoresponsetimeout"));
            }
            if (paramHash_.containsKey("serverreceiveclientconnectiontimeout")) {
                params_.PARAMETER_SERVER_RECEIVE_CLIENT_CONNECTION_TIMEOUT = (int) (long) ((Long) paramHash_.get("serverreceiveclientconnectiontimeout"));
            }
            if (paramHash_.containsKey("servernoclientrequesttimeout")) {
                params_.PARAMETER_SERVER_NO_CLIENT_REQUEST_TIMEOUT = (int) (long) ((Long) paramHash_.get("servernoclientrequesttimeout"));
            }
            if (paramHash_.containsKey("a9")) {
                params_.PARAMETER_A9 = (String) paramHash_.get("a9");
            }
            if (paramHash_.containsKey("a10")) {
                params_.PARAMETER_A10 = (String) paramHash_.get("a10");
            }
            if (paramHash_.containsKey("senderwaitforreceivertimeout")) {
                params_.PARAMETER_SENDER_WAIT_FOR_RECEIVER = (int) (long) ((Long) paramHash_.get("senderwaitforreceivertimeout"));
            }
            if (paramHash_.containsKey("senderwaitforreceivermanualtimeout")) {
                params_.PARAMETER_SENDER_WAIT_FOR_RECEIVER_MANUAL_TIMEOUT = (int) (long) ((Long) paramHash_.get("senderwaitforreceivermanualtimeout"));
            }
            if (paramHash_.containsKey("receiverwaittoshowentercodeifhaslocation")) {
                params_.PARAMETER_RECEIVER_WAIT_TO_SHOW_ENTER_CODE_IF_HAS_LOCATION = (int) (long) ((Long) paramHash_.get("receiverwaittoshowentercodeifhaslocation"));
            }
            if (paramHash_.containsKey("receivertimeoutmanual")) {
                params_.PARAMETER_RECEIVER_TIMEOUT_MANUAL = (int) (long) ((Long) paramHash_.get("receivertimeoutmanual"));
            }
            if (paramHash_.containsKey("ellapsedmanual")) {
                params_.PARAMETER_ELLAPSED_MANUAL = (int) (long) ((Long) paramHash_.get("ellapsedmanual"));
            }
            if (paramHash_.containsKey("senderqueryforreceiverinitialinterval")) {
                params_.PARAMETER_SENDER_QUERY_FOR_RECEIVER_INITIAL_INTERVAL = (int) (long) ((Long) paramHash_.get("senderqueryforreceiverinitialinterval"));
            }
            if (paramHash_.containsKey("senderqueryforreceiverlaterinterval")) {
                params_.PARAMETER_SENDER_QUERY_FOR_RECEIVER_LATER_INTERVAL = (int) (long) ((Long) paramHash_.get("senderqueryforreceiverlaterinterval"));
            }
            if (paramHash_.containsKey("senderwaittoshowcodeifhaslocation")) {
                params_.PARAMETER_SENDER_WAIT_TO_SHOW_CODE_IF_HAS_LOCATION = (int) (long) ((Long) paramHash_.get("senderwaittoshowcodeifhaslocation"));
            }
            if (paramHash_.containsKey("ellapsednonrealtime")) {
                params_.PARAMETER_ELLAPSED_CLOUD = (int) (long) ((Long) paramHash_.get("ellapsednonrealtime"));
            }
            if (paramHash_.containsKey("webrtcTimeoutTime")) {
                // Stored as a Long without narrowing; the same key also sets the RTC setup wait
                // below.
                params_.PARAMETER_WEBRTC_TIMEOUT_TIME = (Long) paramHash_.get("webrtcTimeoutTime");
            }
            if (paramHash_.containsKey("stunServer")) {
                params_.PARAMETER_STUN_SERVER = (String) paramHash_.get("stunServer");
            }
            if (paramHash_.containsKey("onlineUpdatePeriod")) {
                params_.PARAMETER_ONLINE_UPDATE_PERIOD_SECONDS = (Long) paramHash_.get("onlineUpdatePeriod");
            }
            if (paramHash_.containsKey("millisToWaitForIceCandidatesAndroid")) {
                params_.PARAMETER_MILLIS_TO_WAIT_FOR_ICE_CANDIDATES = (Long) paramHash_.get("millisToWaitForIceCandidatesAndroid");
            }
            //webrtcTimeoutTime also sets the RTC setup wait
            if (paramHash_.containsKey("webrtcTimeoutTime")) {
                params_.PARAMETER_TIME_TO_WAIT_FOR_RTC_SETUP_SECONDS = (Long) paramHash_.get("webrtcTimeoutTime");
            }
            // These lookbacks drive the inbox cleanup cutoffs and the presence staleness check in
            // createDeviceFromHashmap.
            if (paramHash_.containsKey("lookbackTimeForValidRealTimeSend")) {
                params_.PARAMETER_LOOKBACK_VALID_RT_BUNDLE_SECONDS = (Long) paramHash_.get("lookbackTimeForValidRealTimeSend");
            }
            if (paramHash_.containsKey("lookbackTimeForValidNonRealTimeSend")) {
                params_.PARAMETER_LOOKBACK_VALID_NON_RT_BUNDLE_SECONDS = (Long) paramHash_.get("lookbackTimeForValidNonRealTimeSend");
            }
            if (paramHash_.containsKey("lookbackTimeForValidOnline")) {
                params_.PARAMETER_LOOKBACK_VALID_ONLINE_SECONDS = (Long) paramHash_.get("lookbackTimeForValidOnline");
            }
            // Empty or blank disables fetchMyIPAddress.
            if (paramHash_.containsKey("getIPWebsite")) {
                params_.PARAMETER_IP_WEBSITE = (String) paramHash_.get("getIPWebsite");
            }


            if (paramHash_.containsKey("allowAdToBeDiscarded")) {
                params_.PARAMETER_ALLOW_AD_TO_BE_DISCARDED = (Long) paramHash_.get("allowAdToBeDiscarded");
            }
            if (paramHash_.containsKey("killVideoTabBlockAd")) {
                params_.PARAMETER_KILL_AD_VIDEO_TAB_BLOCK = (Long) paramHash_.get("killVideoTabBlockAd");
            }
            if (paramHash_.containsKey("killInterstitialAfterSend")) {
                params_.PARAMETER_KILL_AD_INTERSTITIAL_AFTER_SEND = (Long) paramHash_.get("killInterstitialAfterSend");
            }
            if (paramHash_.containsKey("killAdAppsTabBanner")) {
                params_.PARAMETER_KILL_AD_APPS_TAB = (Long) paramHash_.get("killAdAppsTabBanner");
            }


            // Success is reported only after every key has been parsed without throwing.
            transportFirebaseInterface.onParameterCheck(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //**********************************************************
    //**********************************************************
    private boolean isInSameLongitudeAsMe(double theirLongitude_) {
        // Same degree width as the latitude band, with strict bounds. For example, a cached
        // longitude of 10.000 and 500 metres gives 0.005, accepting values strictly between 9.995
        // and 10.005.
        boolean isInSameLongitude = false;
        try {
            double distanceInKilometers = melraRioSDK.parameters.PARAMETER_LOCATION_METERS/1000.0;
            double oneKMInDegrees = 0.01;
            double distanceInDegrees = oneKMInDegrees * distanceInKilometers;
            if ((theirLongitude_ < melraRioSDK.appDB.longitudeCacheCopy + distanceInDegrees) &&
                    (theirLongitude_ > melraRioSDK.appDB.longitudeCacheCopy - distanceInDegrees)) {
                isInSameLongitude = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isInSameLongitude;
    }

    //**********************************************************
    //**********************************************************
    private Device createDeviceFromHashmap(String deviceID_, HashMap onlineHash_) {
        // Builds a Device from an online record only if its modifiedAt is within
        // PARAMETER_LOOKBACK_VALID_ONLINE_SECONDS of the estimated server time. A missing
        // modifiedAt counts as 0 and is always too old; a non-Long value throws and yields null.
        // For example, a lookback of 120 s with server now 1,000,000,000 and modifiedAt
        // 999,890,000 gives 110,000 ms and keeps the device.
        Device device = null;
        try {
            //if user hasn't modified his own last modified entry in a while, then don't add it to the list...
            long millisSinceStartup = System.currentTimeMillis() - localTimeUserWentOnline;
            long serverTimeNow = serverTimeUserWentOnline + millisSinceStartup;
            long serverTimeLastModified = 0;
            if (onlineHash_.containsKey("modifiedAt")) {
                serverTimeLastModified = (Long) onlineHash_.get("modifiedAt");
            }
            if (serverTimeNow - serverTimeLastModified > melraRioSDK.parameters.PARAMETER_LOOKBACK_VALID_ONLINE_SECONDS * 1000) {
                device = null;
            } else {

                device = new Device();
                device.deviceID = deviceID_;
                if (onlineHash_.containsKey("deviceName")) {
                    device.deviceName = (String) onlineHash_.get("deviceName");
                }
                if (onlineHash_.containsKey("deviceToken")) {
                    device.deviceToken = (String) onlineHash_.get("deviceToken");
                }
                if (onlineHash_.containsKey("deviceType")) {
                    device.deviceType = (String) onlineHash_.get("deviceType");
                }
                // Records that pass the freshness test are reported as online; name, token and
                // type stay null when their keys are absent.
                device.online = true;
            }

        } catch (Exception ex) {
            device = null;
            ex.printStackTrace();
        }
        return device;
    }


    /**
     * Rewrites the whole node keyed by the record's uniqueUserID, so any field not present in
     * FBOnlineTable is dropped from the node.
     */
    private void updateOnlineTableInfoInDB() {
        try {
            onlineReference = getDeviceOnlineReference(fbOnlineTable.uniqueUserID);
            onlineReference.setValue(fbOnlineTable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //**********************************************************
    //**********************************************************
    private boolean addBundleToArrivingListUnlessAlreadyThere(BundleMetaData bundle_) {
        // Returns true only when the bundle was newly added, which is the signal
        // readNewInboxBundle uses to notify.
        if (!isBundleAlreadyInArrivingList(bundle_)) {
            arrivingBundles.add(bundle_);
            return true;
        }

        return false;
    }

    //**********************************************************
    //**********************************************************
    private boolean isBundleAlreadyInArrivingList(BundleMetaData bundle_) {
        // Linear scan by bundleID. Any exception, such as a null ID, counts as "already present",
        // which suppresses the notification.
        try {
            for (int i = 0; i < arrivingBundles.size(); i++) {
                BundleMetaData bb = arrivingBundles.get(i);
                if (bb.bundleID.equals(bundle_.bundleID)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true; //just pretend this is already in the arrivings list
        }

        return false;
    }

    //**********************************************************
    //**********************************************************
    private DatabaseReference getDeviceOnlineReference(String deviceID_) {
        // online/<deviceID>, the node both this device's presence writes and the friend listeners
        // use.
        return FirebaseDatabase.getInstance().getReference(TABLE_ONLINE_NAME).child(deviceID_);
    }


    //**********************************************************
    //**********************************************************
    private DatabaseReference getInboxBundleReference(String recipientID_, String senderID_, String bundleID_) {
        // inbox/<recipient>/<sender>/<bundle>: the sender writes into the recipient's tree, and
        // the recipient reads under its own ID.
        DatabaseReference recipientObject = FirebaseDatabase.getInstance().getReference(TABLE_INBOX_NAME).child(recipientID_).child(senderID_);
        return recipientObject.child(bundleID_);
    }


    //**********************************************************
    //**********************************************************
    private DatabaseReference getInboxReference(String deviceID_) {
        // The recipient's whole inbox, whose children are per-sender nodes.
        return FirebaseDatabase.getInstance().getReference(TABLE_INBOX_NAME).child(deviceID_);
    }


    //**********************************************************
    //**********************************************************
    private void getServerTimestampUserWentOnline() {
        // Reads this device's modifiedAt once and pairs it with the local clock at callback time
        // to anchor server-time estimates. If the value is missing or not a Long, the assignment
        // throws before the local time is set, and both fields keep their previous values.
        ValueEventListener timestampEventListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    try {
                        serverTimeUserWentOnline = (Long) dataSnapshot.getValue();
                        localTimeUserWentOnline = System.currentTimeMillis();
                        Log.d(TAG, "user went online at : " + serverTimeUserWentOnline);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        // Depends on fbOnlineTable already holding this device's ID, which addClientToOnlineTable
        // sets just before calling this.
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference(TABLE_ONLINE_NAME).child(fbOnlineTable.uniqueUserID).child("modifiedAt");
        ref.addListenerForSingleValueEvent(timestampEventListener);
    }


    //**********************************************************
    //**********************************************************
    void getBundleAtCodeAndRegisterBundleListener(final String code_, final boolean isRealTime_) {
        // Looks up a transfer code once and, if valid, hands the bundle to the interface; a null
        // or blank code is rejected without touching the database. A real-time code is valid only
        // while its bundle is still "unmatched". A non-real-time code is valid in any status, as
        // long as a bundle exists there.
        if (code_ == null || code_.trim().length() == 0) {
            melraRioSDK.onInvalidCode(code_, isRealTime_);
            return;
        }

        ValueEventListener codeBundleListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    BundleMetaData newBundle = dataSnapshot.getValue(BundleMetaData.class);
                    if (newBundle != null) {
                        if (isRealTime_ && newBundle.matchStatus != null && !newBundle.matchStatus.equals("unmatched")) {
                            //generate an error for invalid codes
                            melraRioSDK.onInvalidCode(code_, isRealTime_);
                        } else {
                            // For real-time codes, this device then claims the bundle and follows
                            // it as receiver, the same steps acceptInboxBundle takes for inbox
                            // bundles.
                            transportFirebaseInterface.onBundleAvailableForCode(newBundle, code_, isRealTime_);

                            //if this is a real-time code transfer - set ourselves as the recipient
                            if (isRealTime_) {
                                DatabaseReference ref = getHeadForCode(code_, isRealTime_);
                                setMatchStatusAndIdentifyOurselvesAsReceiver(ref);
                                registerBundleListener(false, ref);
                            }
                        }
                    } else {
                        //generate an error for invalid codes
                        melraRioSDK.onInvalidCode(code_, isRealTime_);
                    }
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        };

        // One read only; a database error reaches the empty onCancelled, and the caller gets no
        // callback at all.
        DatabaseReference ref = getHeadForCode(code_, isRealTime_);
        ref.addListenerForSingleValueEvent(codeBundleListener);
    }


    //**********************************************************
    //**********************************************************
    private DatabaseReference getHeadForCode(String transferCode_, boolean isRealTime_) {
        // For example, code "ABC" with real-time set resolves to sendWithCode/realTime/ABC,
        // otherwise to sendWithCode/nonRealTime/ABC.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        String headStr = SEND_WITH_CODE_HEAD_NON_REAL_TIME;
        if (isRealTime_) {
            headStr = SEND_WITH_CODE_HEAD_REAL_TIME;
        }
        return database.getReference(TABLE_SEND_WITH_CODE).child(headStr).child(transferCode_);
    }


    //**********************************************************
    //**********************************************************
    public void fetchMyIPAddress() {

        Thread thread = new Thread() {
            public void run() {
                try {
                    String urlStr = melraRioSDK.parameters.PARAMETER_IP_WEBSITE;
                    if (urlStr == null || urlStr.trim().length() == 0) {
                        return;
                    }
                    urlStr = urlStr.trim();

                    URL url = new URL(urlStr.trim());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    try {
                    if (conn.getResponseCode() == 200) {
                        String response = melraRioSDK.appUtils.readInputStreamToString(conn);

                        if (response == null || response.trim().length() == 0 || response.trim().equals("0.0.0.0")) {
                            //do nothing
                        } else {
                            melraRioSDK.appDB.myIPAddress = response.trim();

                            //update user table with IP
                            if (addedUserOnline) {
                                //if you're public, then set your IP in Firebase
                                if (melraRioSDK.appDB.discoverable) {
                                    setIPAddressOnline(melraRioSDK.appDB.myIPAddress);
                                }

                                //if you were online, then fire a query for devices based on IP
                                queryForNearbyDevicesBasedOnIP(melraRioSDK.appDB.myIPAddress);
                            }
                        }
                    }
                    } finally {
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * True when a non-blank IP is cached, whether or not it was ever published.
     */
    public boolean weKnowOurIPAddress() {
        if(melraRioSDK.appDB.myIPAddress != null && melraRioSDK.appDB.myIPAddress.trim().length() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Switches between exposing and hiding this device's IP and location in its online record; it
     * does nothing before going online. Going public also reruns both nearby queries. Going
     * private leaves any existing query listeners attached, so this device can still see others.
     */
    public void setPublicDiscoverability(boolean flag_) {
        try {

            if (fbOnlineTable != null && addedUserOnline) {
                if (flag_) {
                    //first set your IP if available
                    if (melraRioSDK.appUtils.isConnectedWifi() && melraRioSDK.appDB.myIPAddress != null
                            && melraRioSDK.appDB.myIPAddress.trim().length() > 0) {
                        // Off Wi-Fi the ip field keeps its previous value, which is null if the
                        // device was private before.
                        fbOnlineTable.ip = melraRioSDK.appDB.myIPAddress;
                    }

                    //also set your location
                    fbOnlineTable.longitude = melraRioSDK.appDB.longitudeCacheCopy;
                    fbOnlineTable.latitude = melraRioSDK.appDB.latitudeCacheCopy;

                } else {
                    fbOnlineTable.ip = null;
                    fbOnlineTable.longitude = -1.0;
                    fbOnlineTable.latitude = -1.0;
                }

                updateOnlineTableInfoInDB();


                if (flag_) {
                    //queryforLocation based
                    queryForNearbyDevices();

                    //queryfor IP based
                    if (melraRioSDK.appUtils.isConnectedWifi() && melraRioSDK.appDB.myIPAddress != null
                            && melraRioSDK.appDB.myIPAddress.trim().length() > 0) {
                        queryForNearbyDevicesBasedOnIP(melraRioSDK.appDB.myIPAddress);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void createInviteNode(String uniqueUserID_, String deviceName_, String senderPushEndpoint_) {
        try {
            // The random 8-character ID is the node key shared with the invited device; setValue
            // replaces any node already at that key.
            final String newNodeID = melraRioSDK.appUtils.getRandomAlphaString(AppDB.NUM_CHARS_INVITE_NODE_ID);
            FBInviteTable fbInviteTable = new FBInviteTable(uniqueUserID_, deviceName_, senderPushEndpoint_);
            final DatabaseReference inviteNodeReference = FirebaseDatabase.getInstance().getReference(TABLE_INVITE).child(newNodeID);
            inviteNodeReference.setValue(fbInviteTable);

            // The read after the write reports success with the new node ID; a synchronous
            // exception reports failure with a null ID.
            inviteNodeReference.addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    transportFirebaseInterface.onInviteNodeCreated(newNodeID, true);
                }

                public void onCancelled(DatabaseError error) {
                    transportFirebaseInterface.onInviteNodeCreated(newNodeID, false);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            transportFirebaseInterface.onInviteNodeCreated(null, false);
        }
    }

    void checkForInviteAtNode(final String inviteNodeID_) {
        Log.d(TAG, "checkForInviteAtNode: '" + inviteNodeID_ + "'");

        // A node that does not exist still counts as success, with a null invite passed to the
        // interface.
        final DatabaseReference inviteNodeReference = FirebaseDatabase.getInstance().getReference(TABLE_INVITE).child(inviteNodeID_);
        inviteNodeReference.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {

                FBInviteTable invite = dataSnapshot.getValue(FBInviteTable.class);
                transportFirebaseInterface.onInviteNodeFound(inviteNodeID_, invite, true);
            }

            public void onCancelled(DatabaseError error) {
                transportFirebaseInterface.onInviteNodeFound(inviteNodeID_, null, false);
            }
        });
    }

    /**
     * Writes this device's details under the other device's new-friends node, keyed by our ID, so
     * repeating this replaces the earlier entry. The follow-up read triggers
     * onInviteResponseCreated; errors are only printed.
     */
    void createNewFriendsNode(final String otherDeviceID_, final String otherDeviceToken_, String myUniqueUserID_, String myDeviceName_, String myToken_) {
        try {
            melraRioSDK.appUtils.getRandomAlphaString(8);
            FBExistingDeviceNewFriends newFriendsEntry = new FBExistingDeviceNewFriends(myUniqueUserID_, myDeviceName_, myToken_);
            final DatabaseReference newFriendsNodeReference = FirebaseDatabase.getInstance().getReference(TABLE_NEW_FRIENDS).child(otherDeviceID_).child(myUniqueUserID_);
            newFriendsNodeReference.setValue(newFriendsEntry);

            newFriendsNodeReference.addListenerForSingleValueEvent(new ValueEventListener() {
                public void onDataChange(DataSnapshot dataSnapshot) {
                    transportFirebaseInterface.onInviteResponseCreated(otherDeviceID_, otherDeviceToken_);
                }

                public void onCancelled(DatabaseError error) {
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void checkForNewFriends(String myUniqueID_) {

        // Reports every entry under our new-friends node, then deletes the whole node so the same
        // friends are not reported on the next check.
        final DatabaseReference newFriendsNodeReference = FirebaseDatabase.getInstance().getReference(TABLE_NEW_FRIENDS).child(myUniqueID_);
        newFriendsNodeReference.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    FBOnlineTable newFriend = child.getValue(FBOnlineTable.class);
                    transportFirebaseInterface.onNewInviteFriendFound(newFriend);
                }

                //trash the node when finished.
                newFriendsNodeReference.removeValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
    }


    /**
     * Rebuilds the database head of a phone-duplicate pairing bundle. A code always maps to the
     * real-time code head. Otherwise the inbox path is oriented by role: inbox/recipient/me/bundle
     * for the initiator and inbox/me/sender/bundle for the receiver. Both sides thus reach the
     * same node. Returns null if building the path throws.
     */
    public DatabaseReference getHeadFromBundleIDInfoForPhoneDuplicate(boolean IamInitiator_, BundleIDInfo bundleIDInfo_) {
        DatabaseReference newRef = null;
        try {

            FirebaseDatabase database = FirebaseDatabase.getInstance();

            if (bundleIDInfo_.code != null) {
                newRef = database.getReference(TABLE_SEND_WITH_CODE).child(SEND_WITH_CODE_HEAD_REAL_TIME).child(bundleIDInfo_.code);
            } else {

                if (IamInitiator_) {
                    newRef = database.getReference(TABLE_INBOX_NAME)
                            .child(bundleIDInfo_.recipientID)
                            .child(melraRioSDK.appRMS.getUniqueIdentifierForThisInstall())
                            .child(bundleIDInfo_.bundleID);
                } else {
                    newRef = database.getReference(TABLE_INBOX_NAME)
                            .child(melraRioSDK.appRMS.getUniqueIdentifierForThisInstall())
                            .child(bundleIDInfo_.senderID)
                            .child(bundleIDInfo_.bundleID);
                }
            }

        } catch (Exception ex) {
            newRef = null;
            ex.printStackTrace();
        }
        return newRef;
    }

    /**
     * One read of the pairing bundle at the head; a missing node is reported as null, and a
     * database error gives no callback.
     */
    void queryForOngoingPairingBundleAtHead(final DatabaseReference ref_) {

        Log.e(TAG, "queryForOngoingPairingBundleAtHead: looking at " + ref_);
        //read the pairing bundle at this head once and report it
        ValueEventListener bundleListener = new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    BundleMetaData newBundle = dataSnapshot.getValue(BundleMetaData.class);
                    melraRioSDK.onPairingBundleForOngoingDupSendQueryResult(newBundle);
                }
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        ref_.addListenerForSingleValueEvent(bundleListener);
    }

    /**
     * Progress is written as three separate string children, so the sender may briefly see one
     * field updated before the others.
     */
    void setPhoneDuplicatePairingBundleNumReceived(DatabaseReference bundleReference_, int numReceived_, int startIdx_, long totalNumBytesReceivedThisDuplicate_) {
        Log.e(TAG, "recvr updating numReceived at " + bundleReference_);
        bundleReference_.child("numFilesReceived").setValue("" + numReceived_);
        bundleReference_.child("startingAtFileNum").setValue("" + startIdx_);
        bundleReference_.child("totalNumBytesReceivedThisDuplicate").setValue("" + totalNumBytesReceivedThisDuplicate_);
    }
}
