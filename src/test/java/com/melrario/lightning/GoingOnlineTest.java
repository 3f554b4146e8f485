/*
 * Tests going online and the bundle, invite, inbox and nearby rules, through the Firebase Realtime
 * Database, as seen by MainActivity and by extra SDKs built by phone(). Each extra SDK has its own
 * storage, and a dynamic proxy records every callback it makes into calls. waitForCall searches
 * that record for the n-th call of a callback, and ids reads the device lists from friendManager.
 * online writes raw records under "online" for phones that have no SDK. One test checks the
 * minimum-version rule in Parameters without the database.
 */
package com.melrario.lightning;

import android.app.AlertDialog;
import android.app.Dialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.melrario.android.MainActivity;
import com.melrario.android.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Going online through the database stand-in, and the database rules the transfer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GoingOnlineTest {

    // {phone, callback name, arguments} of each MelraRioSDKInterface call
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void goesOnlineWithItsNameAndAPhoneOnTheSameWiFiListsIt() throws Exception {
        TestHost.startDatabase();
        TestHost.joinWiFi();
        MainActivity activity = TestHost.startConnected(); // onInit with NONE
        AppRMS rms = new AppRMS(RuntimeEnvironment.getApplication());
        // This install id is the key of the app's record under "online".
        String id = rms.getUniqueIdentifierForThisInstall();
        Map<?, ?>[] record = new Map<?, ?>[1];
        // The one-element array lets the listener hand the record back; it stays null until the
        // node exists.
        FirebaseDatabase.getInstance().getReference("online").child(id).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot_) {
                record[0] = (Map<?, ?>) snapshot_.getValue();
            }

            public void onCancelled(DatabaseError error_) {
            }
        });
        TestHost.waitUntil(() -> record[0] != null, 20000);
        assertFalse(rms.getDisplayName().isEmpty()); // as MainActivity gave it to the SDK
        assertEquals(rms.getDisplayName(), record[0].get("deviceName"));

        MelraRioSDK two = phone("Phone Two", -1.0, -1.0);
        // Phone Two passes -1 for both coordinates, and is expected to list the app under the
        // same-Wi-Fi key.
        TestHost.waitUntil(() -> ids(two, DeviceListListener.KEY_ANYBODY_SAME_WIFI, "").contains(id), 20000);
    }

    @Test
    public void withTheDatabaseStoppedOnInitShowsANetworkError() throws Exception {
        TestHost.startDatabase();
        // Stopping right after starting means the launch meets a database that is down.
        TestHost.stopDatabase();
        TestHost.launch();
        TestHost.waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && "Error: Network error".equals(String.valueOf(shadowOf(dialog).getMessage()));
        }, 20000);
        TestHost.startDatabase(); // running again for the tests after this one
    }

    @Test
    public void anInviteAndItsBundleRoundTripThroughTheDatabase() throws Exception {
        TestHost.startDatabase();
        MelraRioSDK inviter = phone("Inviter", -1.0, -1.0), invited = phone("Invited", -1.0, -1.0);
        inviter.createInvite();
        // onInviteCreated hands back the invite's node as its first argument.
        String node = (String) waitForCall("Inviter", "onInviteCreated", 1)[0];
        BundleNumEachMediaType numEach = new BundleNumEachMediaType();
        numEach.numPhotos = 2;
        BundleMetaData sent = inviter.appDB.createBundle(new String[]{"a.jpg", "b.jpg"}, null, false, "bundle1", true, numEach, null);
        // A code is set on the bundle that is sent, yet the bundle received must come back with a
        // null code.
        sent.code = "1234567";
        inviter.appDB.addBundleToInvite(sent, node);
        invited.checkForInviteAtNode(node);

        Object[] got = waitForCall("Invited", "onBundleAvailable", 1);
        // onBundleAvailable passes the bundle first and the invite second.
        FBInviteTable invite = (FBInviteTable) got[1];
        assertEquals(inviter.appRMS.getUniqueIdentifierForThisInstall(), invite.uniqueUserID);
        assertEquals("Inviter", invite.deviceName);
        // modifiedAt and createdAt must come back as Long, a resolved timestamp.
        assertTrue(invite.modifiedAt instanceof Long);
        BundleMetaData bundle = (BundleMetaData) got[0];
        assertEquals("bundle1", bundle.bundleID);
        assertEquals(2, bundle.numFiles);
        // The file names arrive joined by "??".
        assertEquals("a.jpg??b.jpg", bundle.filenames);
        assertEquals("Inviter", bundle.senderDeviceName);
        assertEquals(1, bundle.isUsingCloud);
        assertTrue(bundle.createdAt instanceof Long);
        assertEquals(2, bundle.getNumEachMediaType().numPhotos);
        assertNull(bundle.code);
        assertNull(bundle.offer);
    }

    @Test
    public void nearbyDevicesShareTheIPOrLieInTheLatitudeAndLongitudeBand() throws Exception {
        TestHost.startDatabase();
        TestHost.joinWiFi();
        // ids with a capital, which no installation's id (20 small letters) has: phones of earlier tests stay listed
        online("QNear", null, 48.8571, 2.0, ServerValue.TIMESTAMP);
        // QNear is 0.0005 off in each coordinate and is listed; QNorth is 0.0205 off in latitude
        // and QEast 0.0205 off in longitude, and neither is listed.
        online("QNorth", null, 48.8771, 2.0, ServerValue.TIMESTAMP);
        online("QEast", null, 48.8571, 2.0205, ServerValue.TIMESTAMP);
        // QStale is near and shares the IP, but its modifiedAt of 1000 keeps it off both lists.
        online("QStale", "127.0.0.1", 48.8571, 2.0, 1000L);
        online("QWiFi", "127.0.0.1", -1.5, -1.5, ServerValue.TIMESTAMP);
        online("QOther", "10.0.0.9", -1.5, -1.5, ServerValue.TIMESTAMP);
        MelraRioSDK me = phone("Me", 2.0005, 48.8566);

        TestHost.waitUntil(() -> ids(me, DeviceListListener.KEY_NOT_FRIENDS_NEARBY, "Q").size() == 2, 20000);
        assertEquals(Arrays.asList("QNear", "QWiFi"), ids(me, DeviceListListener.KEY_NOT_FRIENDS_NEARBY, "Q"));
        assertEquals(Arrays.asList("QWiFi"), ids(me, DeviceListListener.KEY_ANYBODY_SAME_WIFI, "Q"));
    }

    @Test
    public void eachBundleInTheInboxIsAnnouncedOnceAsItArrivesOrChanges() throws Exception {
        TestHost.startDatabase();
        MelraRioSDK sender = phone("Sender", -1.0, -1.0), receiver = phone("Receiver", -1.0, -1.0);
        // Both phones must have reported onInit before the sender delivers anything.
        waitForCall("Sender", "onInit", 1);
        waitForCall("Receiver", "onInit", 1);
        Device to = new Device();
        to.deviceID = receiver.appRMS.getUniqueIdentifierForThisInstall();
        BundleMetaData first = sender.appDB.createBundle(new String[]{"a.jpg"}, to, false, "b1", true, null, null);
        sender.appDB.deliverBundleToDevice(first); // a new child of the inbox: the sender
        waitForCall("Receiver", "onBundleAvailable", 1);
        sender.appDB.deliverBundleToDevice(sender.appDB.createBundle(new String[]{"b.jpg"}, to, false, "b2", true, null, null));
        first.matchStatus = BundleMetaData.MATCH_STATUS_MATCHED;
        // Delivering b1 again with a new match status changes it. The exact list of b1, b2, b3
        // below shows that the change is not announced again.
        sender.appDB.deliverBundleToDevice(first); // changed, no new bundle
        sender.appDB.deliverBundleToDevice(sender.appDB.createBundle(new String[]{"c.jpg"}, to, false, "b3", true, null, null));
        waitForCall("Receiver", "onBundleAvailable", 3);

        List<String> announced = new ArrayList<>();
        for (Object[] c : new ArrayList<>(calls)) {
            if (c[0].equals("Receiver") && c[1].equals("onBundleAvailable")) announced.add(((BundleMetaData) ((Object[]) c[2])[0]).bundleID);
        }
        assertEquals(Arrays.asList("b1", "b2", "b3"), announced);
    }

    @Test
    public void staleOffersFromEverySenderAreDroppedAsTheAppStarts() throws Exception {
        TestHost.startDatabase();
        TestHost.startAws();
        Device me = new Device();
        me.deviceID = "staleOffersReceiver";
        // The install id is fixed before launch, so the offers below are addressed to this app.
        new AppRMS(RuntimeEnvironment.getApplication()).setUniqueIdentifierForThisInstall(me.deviceID);
        for (String sender : new String[]{"staleSender1", "staleSender2"}) { // real-time offers made long ago
            MelraRioSDK sdk = new Phone(sender, sender).sdk;
            BundleMetaData offer = sdk.appDB.createBundle(new String[]{"a.jpg"}, me, true, "old", false, null, null);
            // A createdAt of 1000 makes both offers old by the time the app starts.
            offer.createdAt = 1000L;
            sdk.appDB.deliverBundleToDevice(offer);
        }
        boolean[] inboxEmpty = {false};
        FirebaseDatabase.getInstance().getReference("inbox").child(me.deviceID).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot_) {
                inboxEmpty[0] = snapshot_.getValue() == null;
            }

            public void onCancelled(DatabaseError error_) {
            }
        });

        TestHost.launch();
        // The app must empty its inbox node at launch and show no "Accept?" dialog for either
        // offer.
        TestHost.waitUntil(() -> inboxEmpty[0], 20000);
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            assertFalse(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).endsWith("Accept?"));
        }
    }

    @Test
    public void theVersionGatePassesAnOlderOrMissingMinimumOnly() {
        Parameters parameters = new Parameters();
        // A fresh Parameters has no minimum set, so 4.0.5 passes; 4.0.4 is older and passes, while
        // 4.1.0 is newer and fails.
        assertTrue(parameters.isVersionOK("4.0.5"));
        parameters.PARAMETER_MIN_VERSION = "4.0.4";
        assertTrue(parameters.isVersionOK("4.0.5"));
        parameters.PARAMETER_MIN_VERSION = "4.1.0";
        assertFalse(parameters.isVersionOK("4.0.5"));
    }

    /**
     * Another phone in this JVM: a MelraRioSDK on settings and files of its own (its own installation id
     * and name), started as MainActivity starts it (the app's providers and the AWS stand-in its push
     * endpoint is registered through first), keeping every call it makes to its app in calls.
     */
    private MelraRioSDK phone(String name_, double longitude_, double latitude_) throws Exception {
        // Every callback on the proxy records the phone name, the method name and its raw argument
        // array, then returns null.
        MelraRioSDKInterface app = (MelraRioSDKInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MelraRioSDKInterface.class}, (proxy_, method_, args_) -> {
                    calls.add(new Object[]{name_, method_.getName(), args_});
                    return null;
                });
        TestHost.startAws();
        TestHost.createProviders();
        // OwnStorage keyed by name_ gives each phone its own installation id and name.
        MelraRioSDK sdk = new MelraRioSDK(new TestHost.OwnStorage(RuntimeEnvironment.getApplication(), name_), app, false);
        sdk.setDisplayName(name_);
        // The arguments go longitude first, then latitude, as phone's parameters are ordered.
        sdk.init("appID", longitude_, latitude_, "", true);
        return sdk;
    }

    /** The arguments of phone_'s n_-th call of method_, once it comes. */
    private Object[] waitForCall(String phone_, String method_, int n_) throws InterruptedException {
        Object[][] found = new Object[1][];
        TestHost.waitUntil(() -> {
            int n = 0;
            // The loop runs over a copy, since a synchronized list does not lock iteration. Each
            // check counts matches from the start, and ++n takes the n_-th one.
            for (Object[] c : new ArrayList<>(calls)) {
                if (c[0].equals(phone_) && c[1].equals(method_) && ++n == n_) found[0] = (Object[]) c[2];
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /** The ids of the devices sdk_ lists under key_ that start with prefix_. */
    private static List<String> ids(MelraRioSDK sdk_, String key_, String prefix_) {
        List<String> ids = new ArrayList<>();
        // The list is copied so the loop reads a snapshot of it.
        for (Device d : new ArrayList<>(sdk_.friendManager.getSortedDevices().get(key_))) {
            if (d.deviceID.startsWith(prefix_)) ids.add(d.deviceID);
        }
        return ids;
    }

    private static void online(String id_, String ip_, double latitude_, double longitude_, Object modifiedAt_) {
        FBOnlineTable record = new FBOnlineTable(id_, "", id_, "");
        record.ip = ip_;
        record.latitude = latitude_;
        record.longitude = longitude_;
        // modifiedAt is either ServerValue.TIMESTAMP, which the database replaces with its own
        // time, or a fixed long such as 1000.
        record.modifiedAt = modifiedAt_;
        FirebaseDatabase.getInstance().getReference("online").child(id_).setValue(record);
    }
}
