package com.melrario.lightning;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The real-time path between two devices on one network. org.webrtc is not served, so the files
 * go straight over TCP: the sender listens on a free port and puts "host:port" in the bundle's
 * offer; once the bundle is matched to the receiver, the receiver writes its ID as the answer,
 * connects and sends the same ID (UTF), and the sender, knowing the receiver, takes the connection
 * that sends that ID and closes any other. The sender then writes the number of files and, for
 * each, its name (UTF), size (long) and bytes; the receiver answers one byte once every file is on
 * its disk. If nobody connects within webrtcTimeoutTime of the match, the send moves to the cloud
 * (AWSManager).
 * The host put in the offer is the setting melrario.rtc.host, else this device's network address.
 */
class RTCManager {

    private static final String TAG = "RTCManager";

    /**
     * A connection the other side closes on canceling fails here before the database tells of the
     * cancel; waiting this long lets the cancel win, so it is not reported as a failed transfer.
     */
    private static final long MILLIS_TO_HEAR_OF_CANCEL = 2000;
    private static final int BUFFER_SIZE = 65536;

    private MelraRioSDK melraRioSDK;

    // sending: the bundle (its code in its code field), what it sends, the listening and the connected socket
    private BundleMetaData sendBundle = null;
    private ArrayList<String> sendPaths = null;
    private String[] sendNames = null;
    private ServerSocket serverSocket = null;
    private Socket sendSocket = null;

    // receiving: the accepted bundle, its connection, and the listener watching a bundle for its match
    private BundleMetaData recvBundle = null;
    private Socket recvSocket = null;
    private DatabaseReference watchHead = null;
    private ValueEventListener watchListener = null;

    RTCManager(Context context_, MelraRioSDK melraRioSDK_) {
        melraRioSDK = melraRioSDK_;
    }

    /**
     * A bundle's node as TransportFirebase lays it out: sendWithCode/realTime/<code> for a code,
     * else inbox/<receiver>/<sender>/<bundleID>.
     */
    static DatabaseReference getBundleHead(BundleMetaData bundle_, String code_) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        if (code_ != null) {
            return database.getReference("sendWithCode").child("realTime").child(code_);
        }
        return database.getReference("inbox").child(bundle_.recvDeviceID).child(bundle_.senderDeviceID).child(bundle_.bundleID);
    }

    /**
     * Marks the bundle at head_ canceled, which the other device's bundle listener reports. This
     * device's own listener there goes first, so it does not hear its own cancel. A null head
     * only stops waiting for a match.
     */
    void cancelBundleAt(DatabaseReference head_) {
        if (head_ != null) {
            melraRioSDK.appDB.removeBundleListener(head_);
        }
        melraRioSDK.appDB.cancelTransfer(head_, true);
    }

    // ---------------------------------------------------------------- sending
    /**
     * Listens for the receiver of bundle_ and offers the address: a code send (code_ not null)
     * writes the whole bundle at the code, a direct send's bundle is already in the receiver's
     * inbox and only gets its offer.
     */
    void send(String code_, BundleMetaData bundle_) {
        final ServerSocket server;
        try {
            server = new ServerSocket(0);
        } catch (IOException e) {
            Log.e(TAG, "cannot listen for the receiver", e);
            return;
        }
        bundle_.code = code_;
        synchronized (this) {
            closeSend();
            sendBundle = bundle_;
            sendPaths = new ArrayList<>(melraRioSDK.pathsOfFilesToSend);
            sendNames = melraRioSDK.filenamesOnlyToSend;
            serverSocket = server;
        }
        bundle_.offer = getAdvertisedHost() + ":" + server.getLocalPort();
        Log.d(TAG, "offering " + bundle_.offer);
        if (code_ != null) {
            melraRioSDK.appDB.addBundleAtCode(bundle_, code_, true);
        } else {
            getBundleHead(bundle_, null).child("offer").setValue(bundle_.offer);
        }
    }

    /**
     * Takes the receiver's connection and sends. It starts once the receiver is known, so the
     * transfer ends with its name; a receiver that connects sooner waits in server_'s backlog.
     * A connection that does not give recvDeviceID_, the bundle's answer, is closed.
     */
    private void acceptReceiver(final ServerSocket server_, final String recvDeviceID_) {
        new Thread(TAG) {
            public void run() {
                Socket socket = null;
                try {
                    socket = server_.accept();
                    while (!new DataInputStream(socket.getInputStream()).readUTF().equals(recvDeviceID_)) {
                        AppUtils.closeQuietly(socket);
                        socket = server_.accept();
                    }
                } catch (IOException e) {
                    AppUtils.closeQuietly(socket);
                    return; // closed: canceled, or moved to the cloud; or a connection that gave no ID
                }
                synchronized (RTCManager.this) {
                    if (server_ != serverSocket) {
                        AppUtils.closeQuietly(socket);
                        return;
                    }
                    serverSocket = null;
                    sendSocket = socket;
                }
                AppUtils.closeQuietly(server_);
                sendFiles(socket);
            }
        }.start();
    }

    private String getAdvertisedHost() {
        String host = System.getProperty("melrario.rtc.host");
        return (host != null && host.trim().length() > 0) ? host.trim() : melraRioSDK.appUtils.getLocalIPAddress();
    }

    private void sendFiles(Socket socket_) {
        ArrayList<String> paths;
        String[] names;
        synchronized (this) {
            paths = sendPaths;
            names = sendNames;
        }
        melraRioSDK.setTransferType(MelraRioSDK.TRANSFER_TYPE.RTC);
        int numSent = 0;
        boolean ok = false;
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket_.getOutputStream(), BUFFER_SIZE));
            out.writeInt(names.length);
            for (; numSent < names.length; numSent++) {
                String path = paths.get(numSent);
                File f = new File(melraRioSDK.getPathToOriginalOrTemp(path));
                long size = f.length();
                melraRioSDK.onTransferSendFileStarted(path, names[numSent], size, melraRioSDK.appUtils.getFileSize(path));
                try (InputStream in = new FileInputStream(f)) {
                    out.writeUTF(names[numSent]);
                    out.writeLong(size);
                    copy(in, out, true, size, numSent, names.length, names[numSent]);
                } finally {
                    melraRioSDK.cleanIntermediateFiles();
                }
            }
            out.flush();
            ok = socket_.getInputStream().read() == 1;
        } catch (IOException e) {
            Log.d(TAG, "send stopped: " + e);
        }

        if (!ok) {
            sleepQuietly(MILLIS_TO_HEAR_OF_CANCEL);
        }
        synchronized (this) {
            if (sendSocket != socket_) {
                return; // canceled
            }
            closeSend();
        }
        melraRioSDK.onTransferComplete(true, true, numSent, names.length,
                melraRioSDK.otherDeviceNameCurrentTransfer, melraRioSDK.otherDeviceTypeCurrentTransfer, true, false);
        melraRioSDK.onDataConnectionClosed();
    }

    /**
     * The receiver accepted bundle_ (a direct send, or a code send through
     * realTimeCodeMatchedByReceiver; also a pairing bundle, which sends nothing). It becomes a
     * friend, and the connection has webrtcTimeoutTime to come.
     */
    void onBundleAcceptedByReceiver(BundleMetaData bundle_) {
        melraRioSDK.friendManager.createDeviceAndAddAsFriend(bundle_.recvDeviceID, bundle_.recvDeviceName, bundle_.recvPushEndpoint, bundle_.recvDeviceType);
        melraRioSDK.onDataConnection(true, bundle_.recvDeviceName, bundle_.recvDeviceType, bundle_);

        final ServerSocket server;
        synchronized (this) {
            if (sendBundle == null || !sendBundle.bundleID.equals(bundle_.bundleID) || serverSocket == null) {
                return;
            }
            server = serverSocket;
        }
        acceptReceiver(server, bundle_.recvDeviceID);
        new Thread(TAG) {
            public void run() {
                sleepQuietly(melraRioSDK.parameters.PARAMETER_WEBRTC_TIMEOUT_TIME);
                BundleMetaData bundle;
                synchronized (RTCManager.this) {
                    if (server != serverSocket) {
                        return; // connected, canceled or already moved
                    }
                    bundle = sendBundle;
                    cancelSendReceive(true, true, false, false, false);
                }
                Log.d(TAG, "no connection in time: sending through the cloud");
                melraRioSDK.switchSendBundleToAWSRealtime(getBundleHead(bundle, bundle.code), bundle.code, bundle.bundleID);
            }
        }.start();
    }

    /**
     * The match of a code send comes with the code only: the receiver's details are read from
     * the bundle.
     */
    void realTimeCodeMatchedByReceiver(String code_) {
        getBundleHead(null, code_).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot_) {
                BundleMetaData bundle = snapshot_.getValue(BundleMetaData.class);
                if (bundle != null) {
                    onBundleAcceptedByReceiver(bundle);
                }
            }

            public void onCancelled(DatabaseError error_) {
            }
        });
    }

    // ---------------------------------------------------------------- receiving
    void receiveWithCode(String code_) {
        melraRioSDK.appDB.getBundleAtCodeAndRegisterBundleListener(code_, true);
    }

    /**
     * A duplicate starts: whatever this device was receiving before is over.
     */
    synchronized void acceptingPairingBundle() {
        closeReceive();
    }

    void onReceiveBundleAccepted(BundleMetaData bundle_) {
        startReceive(bundle_);
    }

    /**
     * A real-time code matched a bundle sent over the network; TransportFirebase accepts it next.
     */
    void onBundleAvailableRealtime(BundleMetaData bundle_, String code_) {
        if (bundle_ != null) {
            bundle_.code = code_;
            startReceive(bundle_);
        }
    }

    private void startReceive(BundleMetaData bundle_) {
        melraRioSDK.friendManager.createDeviceAndAddAsFriend(bundle_.senderDeviceID, bundle_.senderDeviceName, bundle_.senderPushEndpoint, bundle_.senderDeviceType);
        synchronized (this) {
            if (recvBundle == null || !recvBundle.bundleID.equals(bundle_.bundleID)) {
                closeReceive();
                recvBundle = bundle_;
            }
        }
        receiveFiles(bundle_);
    }

    /**
     * Watches bundle_ and connects to its sender once it is matched to this device and carries an
     * offer. Called for every inbox bundle as it arrives (nothing flows before the user accepts,
     * as only accepting matches it) and again on accepting; an accepted receive keeps its watch.
     */
    void receiveFiles(final BundleMetaData bundle_) {
        final DatabaseReference head = getBundleHead(bundle_, bundle_.code);
        ValueEventListener listener = new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot_) {
                onWatchedBundleChange(this, head, bundle_, snapshot_.getValue(BundleMetaData.class));
            }

            public void onCancelled(DatabaseError error_) {
            }
        };
        synchronized (this) {
            if (recvSocket != null || (recvBundle != null && !recvBundle.bundleID.equals(bundle_.bundleID))) {
                return;
            }
            unwatch();
            watchHead = head;
            watchListener = listener;
        }
        head.addValueEventListener(listener);
    }

    private void onWatchedBundleChange(ValueEventListener listener_, DatabaseReference head_, BundleMetaData bundle_, BundleMetaData now_) {
        final Socket socket;
        final String myID = melraRioSDK.appRMS.getUniqueIdentifierForThisInstall();
        synchronized (this) {
            if (listener_ != watchListener) {
                return;
            }
            boolean accepted = recvBundle != null && recvBundle.bundleID.equals(bundle_.bundleID);
            if (now_ == null || BundleMetaData.MATCH_STATUS_CANCELED.equals(now_.matchStatus) || 1 == now_.isUsingCloud) {
                // gone, declined, or moved to the cloud, where AWSManager follows an accepted one
                if (now_ != null && 1 == now_.isUsingCloud && accepted) {
                    melraRioSDK.awsManager.recvHead = head_;
                    melraRioSDK.setTransferType(MelraRioSDK.TRANSFER_TYPE.AWS);
                }
                closeReceive();
                return;
            }
            if (recvSocket != null || now_.offer == null
                    || !BundleMetaData.MATCH_STATUS_MATCHED.equals(now_.matchStatus) || !myID.equals(now_.recvDeviceID)) {
                return;
            }
            if (!accepted) {
                recvBundle = bundle_;
            }
            socket = new Socket();
            recvSocket = socket;
        }
        head_.child("answer").setValue(myID);
        final String offer = now_.offer;
        new Thread(TAG) {
            public void run() {
                try {
                    int colon = offer.lastIndexOf(':');
                    socket.connect(new InetSocketAddress(offer.substring(0, colon), Integer.parseInt(offer.substring(colon + 1))),
                            (int) melraRioSDK.parameters.PARAMETER_WEBRTC_TIMEOUT_TIME);
                    DataOutputStream answer = new DataOutputStream(socket.getOutputStream());
                    answer.writeUTF(myID);
                    answer.flush();
                } catch (Exception e) {
                    // the sender's timeout moves the transfer to the cloud
                    Log.d(TAG, "cannot reach the sender at " + offer + ": " + e);
                    dropConnection(socket);
                    return;
                }
                receive(socket, bundle_);
            }
        }.start();
    }

    private void receive(Socket socket_, BundleMetaData bundle_) {
        int total = -1;
        int numReceived = 0;
        boolean ok = false;
        String path = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket_.getInputStream(), BUFFER_SIZE));
            total = in.readInt();
            melraRioSDK.setTransferType(MelraRioSDK.TRANSFER_TYPE.RTC);
            for (; numReceived < total; numReceived++) {
                String name = in.readUTF();
                long size = in.readLong();
                path = melraRioSDK.appUtils.getReceivePath(name, bundle_);
                melraRioSDK.onTransferDownloadFileStarted(path);
                try (OutputStream out = new FileOutputStream(path)) {
                    copy(in, out, false, size, numReceived, total, name);
                }
                melraRioSDK.onNewFileAvailable(path);
                path = null;
            }
            socket_.getOutputStream().write(1);
            socket_.getOutputStream().flush();
            ok = true;
        } catch (IOException e) {
            Log.d(TAG, "receive stopped: " + e);
            if (path != null) {
                new File(path).delete();
            }
        }

        if (total < 0) {
            // nothing came: the sender moved to the cloud, or is gone
            dropConnection(socket_);
            return;
        }
        if (!ok) {
            sleepQuietly(MILLIS_TO_HEAR_OF_CANCEL);
        }
        synchronized (this) {
            if (recvSocket != socket_) {
                return; // canceled
            }
            closeReceive();
        }
        melraRioSDK.onTransferComplete(false, true, numReceived, total, bundle_.senderDeviceName, bundle_.senderDeviceType, true, false);
        melraRioSDK.onDataConnectionClosed();
    }

    private synchronized void dropConnection(Socket socket_) {
        if (recvSocket == socket_) {
            recvSocket = null;
        }
        AppUtils.closeQuietly(socket_);
    }

    /**
     * Copies exactly size_ bytes, reporting progress on the way.
     */
    private void copy(InputStream in_, OutputStream out_, boolean initiator_, long size_, int index_, int total_, String name_) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        while (done < size_) {
            int n = in_.read(buffer, 0, (int) Math.min(buffer.length, size_ - done));
            if (n < 0) {
                throw new EOFException("file cut short");
            }
            out_.write(buffer, 0, n);
            done += n;
            melraRioSDK.onTransferProgress(initiator_, melraRioSDK.otherDeviceNameCurrentTransfer, done, size_, index_, total_, name_);
        }
    }

    // ---------------------------------------------------------------- canceling
    /**
     * Stops this device's sending (iAmInitiator_) or receiving. With tellOtherSide_ the other
     * device learns of it through the bundles: a duplicate pause marks the pairing bundle paused;
     * otherwise the current bundle (RTC's, else the cloud transfer's) is marked canceled, and the
     * pairing bundle too with cancelPairing_. closeOnly_ only closes the connection, as the
     * transfer goes on through the cloud.
     */
    void cancelSendReceive(boolean closeOnly_, boolean iAmInitiator_, boolean cancelPairing_, boolean tellOtherSide_, boolean isDupPause_) {
        DatabaseReference head;
        synchronized (this) {
            if (iAmInitiator_) {
                head = sendBundle != null ? getBundleHead(sendBundle, sendBundle.code) : melraRioSDK.awsManager.sendHead;
                closeSend();
            } else {
                head = recvBundle != null ? getBundleHead(recvBundle, recvBundle.code) : melraRioSDK.awsManager.recvHead;
                closeReceive();
            }
        }
        if (closeOnly_ || !tellOtherSide_) {
            return;
        }
        BundleMetaData pairing = melraRioSDK.currentPairingBundle;
        DatabaseReference pairingHead = pairing == null ? null : getBundleHead(pairing, pairing.code);
        if (isDupPause_) {
            if (pairingHead != null) {
                melraRioSDK.appDB.pausePhoneDuplicateTransfer(pairingHead);
            }
            return;
        }
        if (cancelPairing_ && pairingHead != null) {
            cancelBundleAt(pairingHead);
        }
        if (head != null || iAmInitiator_) {
            cancelBundleAt(head);
        }
    }

    private void closeSend() {
        AppUtils.closeQuietly(serverSocket);
        AppUtils.closeQuietly(sendSocket);
        serverSocket = null;
        sendSocket = null;
        sendBundle = null;
    }

    private void closeReceive() {
        unwatch();
        AppUtils.closeQuietly(recvSocket);
        recvSocket = null;
        recvBundle = null;
    }

    private void unwatch() {
        if (watchHead != null) {
            watchHead.removeEventListener(watchListener);
        }
        watchHead = null;
        watchListener = null;
    }

    private static void sleepQuietly(long millis_) {
        try {
            Thread.sleep(millis_);
        } catch (InterruptedException e) {
        }
    }
}
