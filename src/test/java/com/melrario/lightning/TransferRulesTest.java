/*
 * Two phones come online against the database and AWS services that TestHost starts, then each
 * test drives the sender's SDK and waits, through TestHost.waitUntil, on what the receiver's
 * callbacks recorded. setUp joins Wi-Fi before the phones start, so every test begins on Wi-Fi and
 * switches to the cloud path only by calling leaveWiFi itself. Two small photo files in a new temp
 * folder are the usual payload. tearDown closes both SDKs after each test.
 */
package com.melrario.lightning;

import android.os.Environment;

import com.melrario.android.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the transfers rest on, between two phones in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {

    private Phone sender;
    private Phone receiver;
    /**
     * JUnit makes a new instance for each test, so this list starts empty and holds only the two
     * paths setUp adds.
     */
    private final ArrayList<String> photos = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.joinWiFi();
        sender = new Phone("Sender").online();
        receiver = new Phone("Receiver").online();
        File dir = Files.createTempDirectory("photos").toFile();
        // Two files, so a complete transfer of them reports numDone == 2.
        for (int i = 0; i < 2; i++) {
            File photo = new File(dir, "rule" + i + ".jpg");
            Files.write(photo.toPath(), ("photo " + i).getBytes());
            photos.add(photo.getPath());
        }
    }

    /** Both phones go offline, so later tests do not list them. */
    @After
    public void tearDown() {
        sender.sdk.onClose();
        receiver.sdk.onClose();
    }

    @Test
    public void receiveWithCodeLooksUpOnlySixCharacterCodes() throws Exception {
        // Null and five- or seven-character codes are refused with false, and after idle lets
        // pending work run, no invalid-code callback has come.
        assertFalse(receiver.sdk.receiveWithCode(null));
        assertFalse(receiver.sdk.receiveWithCode("12345"));
        assertFalse(receiver.sdk.receiveWithCode("1234567"));
        TestHost.idle();
        assertFalse(receiver.invalidCode);

        // A six-character code is taken up (true), and the lookup later reports it through
        // onInvalidCode.
        assertTrue(receiver.sdk.receiveWithCode("000001"));
        TestHost.waitUntil(() -> receiver.invalidCode, 10000);
    }

    @Test
    public void aRealTimeSendGoesOverTheNetworkOnWiFiAndThroughTheCloudOffIt() throws Exception {
        // With answer null the receiver records each offer but neither accepts nor declines it.
        receiver.answer = null;

        // The offer flags are ints: on Wi-Fi a real-time offer with isUsingCloud 0, and after
        // leaveWiFi the same send gives isUsingCloud 1.
        assertOffer(list(receiver.device(true)), 1, 0);
        TestHost.leaveWiFi();
        assertOffer(list(receiver.device(true)), 1, 1);
    }

    @Test
    public void aRealTimeSendNobodyConnectsToMovesToTheCloud() throws Exception {
        // Both sides get a lowered WebRTC timeout, as the move to the cloud must finish within the
        // 20000 ms wait below.
        sender.sdk.parameters.PARAMETER_WEBRTC_TIMEOUT_TIME = 1000;
        receiver.sdk.parameters.PARAMETER_WEBRTC_TIMEOUT_TIME = 1000;
        // an address nobody answers at (TEST-NET-1)
        String host = System.setProperty("melrario.rtc.host", "192.0.2.1");
        try {
            sender.sdk.startSendWithDevices(photos, list(receiver.device(true)), false, null, null);
            TestHost.waitUntil(() -> receiver.numDone == 2, 20000);
        } finally {
            // The previous host comes back even when the wait fails; null means the property was
            // unset before.
            if (host == null) System.clearProperty("melrario.rtc.host");
            else System.setProperty("melrario.rtc.host", host);
        }
        // numDone alone does not tell how the files came; the decided type and byte-for-byte
        // copies in the receive folder do.
        assertEquals(MelraRioSDK.TRANSFER_TYPE.AWS, receiver.type);
        for (String path : photos) {
            File got = new File(Environment.getExternalStorageDirectory(), MelraRioSDK.MELRARIO_RECEIVE_DIRECTORY_NAME + "/" + new File(path).getName());
            assertArrayEquals(Files.readAllBytes(new File(path).toPath()), Files.readAllBytes(got.toPath()));
        }
    }

    @Test
    public void aReceiverCancellingStopsAnUploadThroughTheCloud() throws Exception {
        File big = File.createTempFile("big", ".bin");
        big.deleteOnExit();
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 4 << 20 is 4,194,304 bytes of zeros.
            f.setLength(4 << 20);
        }
        TestHost.leaveWiFi();
        // The sender's first progress report blocks on the latch, so the receiver's cancel lands
        // while the upload is under way.
        sender.holdProgress();
        sender.sdk.startSendWithDevices(list(big.getPath()), list(receiver.device(true)), false, null, null);

        TestHost.waitUntil(() -> sender.numProgress > 0, 10000);
        receiver.sdk.cancelReceive(false);
        TestHost.waitUntil(() -> sender.otherCanceled, 10000);
        // The progress callback is still waiting, for up to 20 seconds, on the latch; release lets
        // the stopped send unwind before the check.
        sender.release();
        assertFalse(sender.sdk.getStillActiveSend());
    }

    private void assertOffer(ArrayList<Device> devices_, int realTime_, int usingCloud_) throws Exception {
        // n is read before sending, so the wait and checks see only the offer this send produces.
        int n = receiver.offers.size();
        sender.sdk.startSendWithDevices(photos, devices_, false, null, null);
        TestHost.waitUntil(() -> receiver.offers.size() > n, 10000);
        assertEquals(realTime_, receiver.offers.get(n).isRealTime);
        assertEquals(usingCloud_, receiver.offers.get(n).isUsingCloud);
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items_) {
        // Copies into an ArrayList, since Arrays.asList alone gives a fixed-size List that is no
        // ArrayList.
        return new ArrayList<>(Arrays.asList(items_));
    }
}
