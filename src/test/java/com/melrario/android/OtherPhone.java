package com.melrario.android;

import com.melrario.lightning.BundleMetaData;
import com.melrario.lightning.Device;
import com.melrario.lightning.Error;
import com.melrario.lightning.FBInviteTable;
import com.melrario.lightning.MelraRioSDK;
import com.melrario.lightning.MelraRioSDKInterface;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A second phone in the same JVM, without screens: the SDK with settings and files of its own (TestHost's
 * OwnStorage), keeping what the SDK reports. Like its user tapping OK, it accepts what is sent to it.
 */
public class OtherPhone implements MelraRioSDKInterface {

    /** The phones gone online, which DuplicateHost.closePhones takes offline again. */
    static final List<OtherPhone> all = new CopyOnWriteArrayList<>();
    public final MelraRioSDK sdk;
    final String name;
    final List<String> received = new CopyOnWriteArrayList<>();
    volatile int transfersComplete;
    /** The number of files the last transfer carried. */
    volatile int filesInLastTransfer;
    volatile boolean canceled;
    /** Runs as a file starts to come in or go out. */
    Consumer<String> onFileStarted = path_ -> { };

    public OtherPhone(final String name_) throws Exception {
        // phones of earlier tests may still be listed: this one's name is its own
        name = name_ + " " + System.nanoTime() % 100000;
        sdk = new MelraRioSDK(new TestHost.OwnStorage(RuntimeEnvironment.getApplication()), this, false);
    }

    /** Starts as the app does, going online on the database stand-in. */
    OtherPhone online() {
        sdk.init("appID", -1.0, -1.0, "", true);
        sdk.setDisplayName(name);
        all.add(this);
        return this;
    }

    public void onBundleAvailable(BundleMetaData bundle_, FBInviteTable invite_) {
        sdk.acceptBundle(bundle_, true, invite_);
    }

    public void onTransferDownloadFileStarted(String path_) {
        onFileStarted.accept(path_);
    }

    public void onTransferSendFileStarted(String path_, String name_, long sentBytes_, long bytes_) {
        onFileStarted.accept(path_);
    }

    public void onNewFileAvailable(String path_) {
        received.add(path_);
    }

    public void onNewFileAvailable(String path_, int numEntries_) {
        received.add(path_);
    }

    public void onTransferComplete(boolean a, boolean b, int c, int numFiles_, String e, String f, ArrayList<Device> g, boolean h, boolean i, boolean j) {
        filesInLastTransfer = numFiles_;
        transfersComplete++;
    }

    public void onOtherDeviceCanceled(boolean a, boolean b, boolean c) {
        canceled = true;
    }

    public void onInit(Error error_) { }
    public String getContactIDForPhoneNumber(String number_) { return null; }
    public void onInviteCreated(String a, boolean b) { }
    public void onNewInviteFriendAdded(String a, String b) { }
    public void onInvalidCode(String a, boolean b) { }
    public void onPairingBundleForOngoingDupSendQueryResult(BundleMetaData a) { }
    public void onTransferProgressPaused(int a) { }
    public void onTransferProgressResumed() { }
    public void onBundleISentAcknowledged(boolean a, BundleMetaData b, boolean c) { }
    public void onTransferProgress(boolean a, String b, long c, long d, int e, int f, String g) { }
    public void onSMSImportStart(int a, int b) { }
    public void onSMSImportProgress(int a, int b, boolean c) { }
    public void onSMSImportComplete(int a, int b, boolean c) { }
    public void onTransferTypeDecided(MelraRioSDK.TRANSFER_TYPE a) { }
    public void onDuplicateFinished(boolean a) { }
    public void onDataConnection(boolean a, String b, String c, BundleMetaData d) { }
    public void onDataConnectionClosed() { }
}
