package com.melrario.lightning;

import com.melrario.android.TestHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Another phone in the same JVM, without screens: a MelraRioSDK with settings and files of its own
 * (TestHost's OwnStorage), recording what the SDK tells its app. It answers offers with answer (null:
 * not at all) and, like MainActivity, stops its send when the receiver declines. Its receive folder
 * is the JVM's.
 */
public class Phone implements MelraRioSDKInterface {

    public final MelraRioSDK sdk;
    public final String name;
    public Boolean answer = true;
    public final List<BundleMetaData> offers = new CopyOnWriteArrayList<>();
    /** The files that came in. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile Boolean acknowledged = null;
    public volatile MelraRioSDK.TRANSFER_TYPE type = null;
    public volatile int numDone = -1;
    /** The number of files the last transfer carried. */
    public volatile int filesInLastTransfer;
    public volatile int transfersComplete;
    public volatile int numProgress = 0;
    public volatile boolean otherCanceled = false;
    public volatile boolean invalidCode = false;
    /** Runs as a file starts to come in or go out. */
    public Consumer<String> onFileStarted = path_ -> { };
    private volatile CountDownLatch hold = null;

    public Phone(String name_) throws Exception {
        this(name_, null);
    }

    /** Offline until online(); id_: the installation's ID, or null for a new one. */
    public Phone(String name_, String id_) throws Exception {
        name = name_;
        sdk = new MelraRioSDK(new TestHost.OwnStorage(RuntimeEnvironment.getApplication(), name_), this, false);
        if (id_ != null) sdk.appRMS.setUniqueIdentifierForThisInstall(id_);
    }

    /** Starts as the app does, with the database and AWS stand-ins running, and waits until it is online. */
    public Phone online() throws Exception {
        TestHost.startDatabase();
        TestHost.startAws();
        TestHost.createProviders();
        sdk.init("appID", -1.0, -1.0, "", true);
        sdk.setDisplayName(name);
        TestHost.waitUntil(() -> isOnline(sdk), 20000);
        return this;
    }

    /** The push endpoint of sdk_ is registered, which it does right before going online. */
    public static boolean isOnline(MelraRioSDK sdk_) {
        return sdk_.appRMS.getDevicePushToken().length() > 0;
    }

    /** How a device list shows the phone of sdk_. */
    public static Device deviceOf(MelraRioSDK sdk_, boolean online_) {
        Device device = new Device(sdk_.appRMS.getUniqueIdentifierForThisInstall(), sdk_.getDisplayName(), sdk_.appRMS.getDevicePushToken(), "android");
        device.online = online_;
        return device;
    }

    public Device device(boolean online_) {
        return deviceOf(sdk, online_);
    }

    /** The n_-th offer (from 0), once it has come. */
    public BundleMetaData offer(int n_) throws Exception {
        TestHost.waitUntil(() -> offers.size() > n_, 20000);
        return offers.get(n_);
    }

    /** Progress reports (and so the transfer) stop here until release. */
    public void holdProgress() {
        hold = new CountDownLatch(1);
    }

    public void release() {
        hold.countDown();
    }

    /** The phone drops off the network mid-receive: its connection closes, nobody is told. */
    public void vanish() {
        sdk.rtcManager.cancelSendReceive(true, false, false, false, false);
    }

    public void onBundleAvailable(BundleMetaData bundle_, FBInviteTable invite_) {
        offers.add(bundle_);
        if (answer != null) {
            sdk.acceptBundle(bundle_, answer, invite_);
        }
    }

    public void onBundleISentAcknowledged(boolean accepted_, BundleMetaData bundle_, boolean codeSend_) {
        acknowledged = accepted_;
        if (!accepted_) {
            sdk.cancelSend(false, false);
        }
    }

    public void onTransferProgress(boolean initiator_, String other_, long bytes_, long size_, int index_, int total_, String name_) {
        numProgress++;
        try {
            if (hold != null) {
                hold.await(20, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
        }
    }

    public void onTransferComplete(boolean initiator_, boolean realTime_, int numDone_, int total_, String other_, String otherType_,
                                   ArrayList<Device> friends_, boolean startedAsRTC_, boolean endedAsRTC_, boolean invite_) {
        numDone = numDone_;
        filesInLastTransfer = total_;
        transfersComplete++;
    }

    public void onTransferTypeDecided(MelraRioSDK.TRANSFER_TYPE type_) {
        type = type_;
    }

    public void onOtherDeviceCanceled(boolean initiator_, boolean pairing_, boolean paused_) {
        otherCanceled = true;
    }

    public void onInvalidCode(String code_, boolean realTime_) {
        invalidCode = true;
    }

    public void onTransferDownloadFileStarted(String path_) {
        onFileStarted.accept(path_);
    }

    public void onTransferSendFileStarted(String path_, String name_, long sent_, long size_) {
        onFileStarted.accept(path_);
    }

    public void onNewFileAvailable(String path_) {
        received.add(path_);
    }

    public void onNewFileAvailable(String path_, int num_) {
        received.add(path_);
    }

    public void onInit(Error error_) {}
    public String getContactIDForPhoneNumber(String number_) { return null; }
    public void onInviteCreated(String code_, boolean limit_) {}
    public void onNewInviteFriendAdded(String id_, String name_) {}
    public void onPairingBundleForOngoingDupSendQueryResult(BundleMetaData bundle_) {}
    public void onTransferProgressPaused(int reason_) {}
    public void onTransferProgressResumed() {}
    public void onSMSImportStart(int num_, int start_) {}
    public void onSMSImportProgress(int index_, int total_, boolean init_) {}
    public void onSMSImportComplete(int index_, int total_, boolean done_) {}
    public void onDuplicateFinished(boolean initiator_) {}
    public void onDataConnection(boolean initiator_, String name_, String type_, BundleMetaData bundle_) {}
    public void onDataConnectionClosed() {}
}
