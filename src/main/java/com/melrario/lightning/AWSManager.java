package com.melrario.lightning;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud path: files go through S3 under senderID/bundleID/name, in the real-time bucket for
 * transfers both sides follow live and in the other bucket for bundles fetched later from an
 * inbox or an invite. In a real-time transfer the sender adds each uploaded name to the bundle's
 * filenames and the receiver fetches what it has not fetched yet. Account, identity pool,
 * region, buckets and endpoint are settings (system properties), see the getters below.
 */
class AWSManager {

    private static final String TAG = "AWSManager";

    AWSCredentialsProvider cognitoProvider = null;
    /**
     * The bundle of a real-time send this class uploads for, set by MelraRioSDK on a match.
     */
    DatabaseReference sendHead = null;
    /**
     * The bundle of a real-time receive this class follows; RTCManager tells the sender through it
     * when this device cancels.
     */
    volatile DatabaseReference recvHead = null;

    private MelraRioSDK melraRioSDK;
    private AmazonS3Client s3 = null;
    // A cancel or a new transfer moves these on, which stops the work of the one before.
    private volatile int sendSession = 0;
    private volatile int recvSession = 0;
    // a real-time send handed over by RTCManager, uploaded once its bundle says it uses the cloud
    private String switchedBundleID = null;
    // an accepted inbox bundle sent through the cloud in real time: its head is taken from the first change
    private boolean recvInboxCloud = false;
    private int numRecvQueued = 0;
    private int numRecvDone = 0;
    private final ExecutorService downloads = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    AWSManager(Context context_, MelraRioSDK melraRioSDK_) {
        melraRioSDK = melraRioSDK_;
    }

    // ---------------------------------------------------------------- settings
    static String getEndpoint() {
        return System.getProperty("melrario.aws.endpoint", "http://localhost:9500");
    }

    static Regions getRegion() {
        return Regions.fromName(System.getProperty("melrario.aws.region", "us-east-1"));
    }

    static String getAccountID() {
        return System.getProperty("melrario.aws.account", "000000000000");
    }

    String getBucketName(boolean isRealTime_) {
        return isRealTime_ ? System.getProperty("melrario.aws.bucket.realtime", "melrario-transfer-realtime")
                : System.getProperty("melrario.aws.bucket", "melrario-transfer");
    }

    // ---------------------------------------------------------------- clients
    /**
     * An unauthenticated Cognito identity from the pool named by melrario.aws.identitypool, whose
     * credentials every AWS client here signs with. It is kept in memory only: the caching
     * provider needs the AndroidKeyStore, which the test host lacks.
     */
    void createCognitoCredentials() {
        AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        identityClient.setRegion(Region.getRegion(getRegion()));
        identityClient.setEndpoint(getEndpoint());
        cognitoProvider = new CognitoCredentialsProvider(getAccountID(),
                System.getProperty("melrario.aws.identitypool", getRegion().getName() + ":melrario"),
                null, null, identityClient, null);
    }

    private synchronized AmazonS3Client getS3() {
        if (s3 == null) {
            s3 = new AmazonS3Client(cognitoProvider);
            s3.setRegion(Region.getRegion(getRegion()));
            s3.setEndpoint(getEndpoint());
            s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return s3;
    }

    private static String getKey(String senderID_, String bundleID_, String name_) {
        return senderID_ + "/" + bundleID_ + "/" + name_;
    }

    // ---------------------------------------------------------------- sending
    /**
     * Uploads MelraRioSDK's files to send on a worker thread. A real-time send (to devices_, to
     * a computer, or handed over from RTC) adds each name to the bundle at sendHead as it lands.
     * Otherwise the bundle is delivered once the files are up, to devices_' inboxes or to the
     * invite node; it names only the files that made it. code_ is not needed: sendHead already
     * points at a real-time bundle.
     */
    void uploadFilesToAWS(String code_, final ArrayList<Device> devices_, final String bundleID_,
                          final boolean isRealTime_, BundleMetaData bundle_, final String inviteNodeID_) {
        final ArrayList<String> paths = new ArrayList<>(melraRioSDK.pathsOfFilesToSend);
        final String[] names = melraRioSDK.filenamesOnlyToSend;
        final DatabaseReference head = sendHead;
        final int session = ++sendSession;

        new Thread(TAG) {
            public void run() {
                melraRioSDK.setTransferType(MelraRioSDK.TRANSFER_TYPE.AWS);
                String bucket = getBucketName(isRealTime_);
                String myID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
                ArrayList<String> sent = new ArrayList<>();
                for (int i = 0; i < names.length; i++) {
                    String pathToSend = melraRioSDK.getPathToOriginalOrTemp(paths.get(i));
                    File f = new File(pathToSend);
                    melraRioSDK.onTransferSendFileStarted(paths.get(i), names[i], f.length(), melraRioSDK.appUtils.getFileSize(paths.get(i)));
                    try (InputStream in = new ProgressStream(new FileInputStream(f), true, f.length(), i, names.length, names[i], session)) {
                        ObjectMetadata metadata = new ObjectMetadata();
                        metadata.setContentLength(f.length());
                        getS3().putObject(new PutObjectRequest(bucket, getKey(myID, bundleID_, names[i]), in, metadata));
                    } catch (Exception e) {
                        Log.d(TAG, "upload of " + names[i] + " stopped: " + e);
                        break;
                    } finally {
                        melraRioSDK.cleanIntermediateFiles();
                    }
                    sent.add(names[i]);
                    if (isRealTime_) {
                        melraRioSDK.appDB.updateBundleFilenames(head, String.join(MelraRioSDK.FILENAME_DELIM, sent));
                    }
                }
                if (session != sendSession) {
                    return; // canceled: whoever canceled has told the other side
                }
                if (!isRealTime_ && sent.size() > 0) {
                    String[] sentNames = sent.toArray(new String[0]);
                    if (inviteNodeID_ != null) {
                        melraRioSDK.appDB.addBundleToInvite(melraRioSDK.appDB.createBundle(sentNames, null, false, bundleID_, true, null, null), inviteNodeID_);
                    } else {
                        melraRioSDK.appDB.deliverBundlesToInboxes(sentNames, devices_, false, bundleID_, true, null);
                    }
                }
                synchronized (AWSManager.this) {
                    sendHead = null;
                }
                melraRioSDK.onTransferComplete(true, isRealTime_, sent.size(), names.length,
                        melraRioSDK.otherDeviceNameCurrentTransfer, melraRioSDK.otherDeviceTypeCurrentTransfer,
                        false, inviteNodeID_ != null);
                melraRioSDK.onDataConnectionClosed();
            }
        }.start();
    }

    /**
     * A real-time send that is not on Wi-Fi: the bundle waits at the code, with isUsingCloud_, for
     * a receiver to match it (TransportFirebase listens for that).
     */
    void writeBundleAtCodeAndListenForMatch(String code_, boolean isRealTime_, boolean isUsingCloud_) {
        BundleMetaData bundle = melraRioSDK.appDB.createBundle(melraRioSDK.filenamesOnlyToSend, null, isRealTime_, code_, isUsingCloud_, null, code_);
        synchronized (this) {
            sendHead = RTCManager.getBundleHead(bundle, code_);
        }
        melraRioSDK.appDB.addBundleAtCode(bundle, code_, isRealTime_);
    }

    /**
     * RTC could not connect: the upload starts once the bundle shows it uses the cloud (see
     * onAWSRealTimeSendBundleChange).
     */
    synchronized void switchSendToAWSRealtimeSend(DatabaseReference head_, String code_, String bundleID_) {
        sendHead = head_;
        switchedBundleID = bundleID_;
    }

    /**
     * Every change of a matched real-time cloud bundle this device sends comes here, its own
     * filename updates too; only a send handed over from RTC starts uploading, once.
     */
    synchronized void onAWSRealTimeSendBundleChange(BundleMetaData bundle_) {
        if (bundle_.bundleID != null && bundle_.bundleID.equals(switchedBundleID) && 1 == bundle_.isUsingCloud) {
            switchedBundleID = null;
            uploadFilesToAWS(null, null, bundle_.bundleID, true, bundle_, null);
        }
    }

    // ---------------------------------------------------------------- receiving
    /**
     * Forgets any earlier receive. isRealTimeCloud_: an accepted inbox bundle the sender uploads
     * live, which onBundleChangedAWSRealtimeCloudReceive then follows.
     */
    synchronized void resetForReceive(boolean isRealTimeCloud_) {
        recvSession++;
        recvHead = null;
        numRecvQueued = 0;
        numRecvDone = 0;
        recvInboxCloud = isRealTimeCloud_;
        if (isRealTimeCloud_) {
            melraRioSDK.setTransferType(MelraRioSDK.TRANSFER_TYPE.AWS);
        }
    }

    /**
     * A real-time code whose sender uploads through the cloud; TransportFirebase then accepts it
     * and its bundle listener brings the uploads here.
     */
    void onBundleAvailableAWSRealtimeCloudReceiveWithCode(BundleMetaData bundle_, String code_) {
        bundle_.code = code_;
        melraRioSDK.friendManager.createDeviceAndAddAsFriend(bundle_.senderDeviceID, bundle_.senderDeviceName, bundle_.senderPushEndpoint, bundle_.senderDeviceType);
        synchronized (this) {
            recvHead = RTCManager.getBundleHead(bundle_, code_);
        }
        melraRioSDK.setTransferType(MelraRioSDK.TRANSFER_TYPE.AWS);
        melraRioSDK.onDataConnection(false, bundle_.senderDeviceName, bundle_.senderDeviceType, bundle_);
    }

    /**
     * The bundle of a real-time cloud receive changed: the names it lists beyond those already
     * queued are fetched in order. The transfer ends when numFiles are in, or at the first
     * failure.
     */
    synchronized void onBundleChangedAWSRealtimeCloudReceive(final BundleMetaData bundle_) {
        if (recvHead == null && recvInboxCloud) {
            recvHead = RTCManager.getBundleHead(bundle_, null);
        }
        if (bundle_.filenames == null) {
            return;
        }
        final String[] names = bundle_.filenames.split(MelraRioSDK.FILENAME_REG_EX_DELIM);
        final int session = recvSession;
        for (; numRecvQueued < names.length; numRecvQueued++) {
            final String name = names[numRecvQueued];
            downloads.execute(() -> {
                if (session != recvSession) {
                    return;
                }
                boolean ok = download(bundle_, name, numRecvDone, bundle_.numFiles, session);
                synchronized (AWSManager.this) {
                    if (session != recvSession) {
                        return;
                    }
                    if (ok) {
                        numRecvDone++;
                    }
                    if (ok && numRecvDone < bundle_.numFiles) {
                        return;
                    }
                    recvSession++;
                    recvHead = null;
                }
                melraRioSDK.onTransferComplete(false, true, numRecvDone, bundle_.numFiles,
                        bundle_.senderDeviceName, bundle_.senderDeviceType, false, false);
                melraRioSDK.onDataConnectionClosed();
            });
        }
    }

    /**
     * A non-real-time code: the files are already up, so they are fetched at once.
     * TransportFirebase reports a code with no bundle as invalid.
     */
    void onBundleAvailableNonRealtime(BundleMetaData bundle_, String code_) {
        if (bundle_ != null) {
            bundle_.code = code_;
            melraRioSDK.onDataConnection(false, bundle_.senderDeviceName, bundle_.senderDeviceType, bundle_);
            downloadFilesForNonRealtime(bundle_, false);
        }
    }

    /**
     * Fetches every file of a stored bundle (from the inbox, else from an invite or a code) on a
     * worker thread, stopping at the first failure.
     */
    void downloadFilesForNonRealtime(final BundleMetaData bundle_, final boolean fromInbox_) {
        final String[] names = bundle_.filenames == null ? new String[0] : bundle_.filenames.split(MelraRioSDK.FILENAME_REG_EX_DELIM);
        final int session = recvSession;
        new Thread(TAG) {
            public void run() {
                melraRioSDK.setTransferType(MelraRioSDK.TRANSFER_TYPE.AWS);
                int n = 0;
                while (n < names.length && download(bundle_, names[n], n, names.length, session)) {
                    n++;
                }
                if (session != recvSession) {
                    return;
                }
                melraRioSDK.onTransferComplete(false, false, n, names.length, bundle_.senderDeviceName, bundle_.senderDeviceType,
                        false, !fromInbox_ && bundle_.code == null);
                melraRioSDK.onDataConnectionClosed();
            }
        }.start();
    }

    /**
     * One file into its receive path; a real-time file is deleted from S3 once here. A failed or
     * canceled file leaves nothing behind.
     */
    private boolean download(BundleMetaData bundle_, String name_, int index_, int total_, int session_) {
        String key = getKey(bundle_.senderDeviceID, bundle_.bundleID, name_);
        String path = melraRioSDK.appUtils.getReceivePath(name_, bundle_);
        melraRioSDK.onTransferDownloadFileStarted(path);
        try {
            S3Object object = getS3().getObject(bundle_.bucket, key);
            try (InputStream in = new ProgressStream(object.getObjectContent(), false, object.getObjectMetadata().getContentLength(), index_, total_, name_, session_);
                 OutputStream out = new FileOutputStream(path)) {
                AppUtils.copy(in, out);
            }
            if (1 == bundle_.isRealTime) {
                getS3().deleteObject(bundle_.bucket, key);
            }
        } catch (Exception e) {
            Log.d(TAG, "download of " + name_ + " stopped: " + e);
            new File(path).delete();
            return false;
        }
        melraRioSDK.onNewFileAvailable(path);
        return true;
    }

    /**
     * Stops this side's uploads or downloads. Telling the other device is RTCManager's part
     * (cancelSendReceive), which reads sendHead and recvHead before this runs.
     */
    synchronized void cancelTransfer(boolean iAmInitiator_) {
        if (iAmInitiator_) {
            sendSession++;
            sendHead = null;
            switchedBundleID = null;
        } else {
            recvSession++;
            recvHead = null;
        }
    }

    /**
     * Reports the bytes read through it as transfer progress, and fails once its transfer has
     * been canceled or replaced.
     */
    private class ProgressStream extends FilterInputStream {
        private final boolean initiator;
        private final long size;
        private final int index;
        private final int total;
        private final String name;
        private final int session;
        private long count = 0;

        ProgressStream(InputStream in_, boolean initiator_, long size_, int index_, int total_, String name_, int session_) {
            super(in_);
            initiator = initiator_;
            size = size_;
            index = index_;
            total = total_;
            name = name_;
            session = session_;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b_, int off_, int len_) throws IOException {
            if (session != (initiator ? sendSession : recvSession)) {
                throw new IOException("canceled");
            }
            int n = super.read(b_, off_, len_);
            if (n > 0) {
                count += n;
                melraRioSDK.onTransferProgress(initiator, melraRioSDK.otherDeviceNameCurrentTransfer, count, size, index, total, name);
            }
            return n;
        }
    }
}
