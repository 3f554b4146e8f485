package com.melrario.lightning;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.melrario.android.TestHost;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Another phone in the same JVM: a MelraRioSDK on a Context with its own preferences and files,
 * recording what the SDK tells its app. It answers offers with answer (null: not at all) and, like
 * MainActivity, stops its send when the receiver declines. Its receive folder is the JVM's.
 */
public class Phone implements MelraRioSDKInterface {

    public final MelraRioSDK sdk;
    public Boolean answer = true;
    public final ArrayList<BundleMetaData> offers = new ArrayList<>();
    public volatile Boolean acknowledged = null;
    public volatile MelraRioSDK.TRANSFER_TYPE type = null;
    public volatile int numDone = -1;
    public volatile int numProgress = 0;
    public volatile boolean otherCanceled = false;
    public volatile boolean invalidCode = false;
    private volatile CountDownLatch hold = null;

    /** Starts the phone and waits until it is online (the app's FirebaseInitProvider must exist). */
    public Phone(final String name_) throws Exception {
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public SharedPreferences getSharedPreferences(String file_, int mode_) {
                return super.getSharedPreferences(name_ + file_, mode_);
            }

            @Override
            public File getFilesDir() {
                File dir = new File(super.getFilesDir(), name_);
                dir.mkdirs();
                return dir;
            }
        };
        sdk = new MelraRioSDK(context, this, true);
        sdk.init("appID", -1.0, -1.0, "", true);
        sdk.setDisplayName(name_);
        TestHost.waitUntil(() -> isOnline(sdk), 20000);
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

    public void onInit(Error error_) {}
    public String getContactIDForPhoneNumber(String number_) { return null; }
    public void onInviteCreated(String code_, boolean limit_) {}
    public void onNewFileAvailable(String path_) {}
    public void onNewFileAvailable(String path_, int num_) {}
    public void onNewInviteFriendAdded(String id_, String name_) {}
    public void onPairingBundleForOngoingDupSendQueryResult(BundleMetaData bundle_) {}
    public void onTransferDownloadFileStarted(String path_) {}
    public void onTransferSendFileStarted(String path_, String name_, long sent_, long size_) {}
    public void onTransferProgressPaused(int reason_) {}
    public void onTransferProgressResumed() {}
    public void onSMSImportStart(int num_, int start_) {}
    public void onSMSImportProgress(int index_, int total_, boolean init_) {}
    public void onSMSImportComplete(int index_, int total_, boolean done_) {}
    public void onDuplicateFinished(boolean initiator_) {}
    public void onDataConnection(boolean initiator_, String name_, String type_, BundleMetaData bundle_) {}
    public void onDataConnectionClosed() {}
}
