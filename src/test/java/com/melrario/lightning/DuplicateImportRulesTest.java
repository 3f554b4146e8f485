/*
 * Checks the SMS and call-log files through DeviceContent providers registered as "sms" and
 * "call_log". Rows put in a first provider are written to a file by the SDK. A second provider
 * registered under the same name then receives the import, and the tests read its rows back.
 * Pausing is triggered from inside bulkInsert, so it happens in the middle of an import.
 */
package com.melrario.lightning;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;

import com.melrario.android.DeviceContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

import static org.junit.Assert.*;

/**
 * What importing on the new phone rests on: the SMS file imported in chunks that a pause stops and a
 * resume continues, and the call-log file made on one phone and imported on another.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicateImportRulesTest {

    @Test
    public void smsImportGoesInChunksAndResumesWhereItPaused() throws Exception {
        MelraRioSDK sdk = new Phone("phone").sdk;
        DeviceContent old = new DeviceContent().register("sms");
        // 30 inbox messages plus one sent message make the 31 entries counted in the file.
        for (int i = 0; i < 30; i++) old.add(Telephony.Sms.Inbox.CONTENT_URI, "address", "555", "body", "in" + i, "date", i, "read", 1);
        old.add(Telephony.Sms.Sent.CONTENT_URI, "address", "555", "body", "out", "date", 99, "read", 1);
        String file = sdk.smsLogManager.loadSMSAndWriteJSON();
        assertEquals(31, sdk.smsLogManager.countSMSLogEntriesInJSONFile(file));

        DeviceContent mine = pausedAtTheFirstChunk(sdk);
        // false means the import stopped early. The first chunk of 25 still went in, and the
        // stored index of 25 marks where the resume starts.
        assertFalse(sdk.smsLogManager.readJSONFromFileAndImport(file));
        assertEquals(25, mine.rows(Telephony.Sms.Inbox.CONTENT_URI).size());
        assertEquals(25, sdk.appRMS.getNumSMSImportedIdx());

        // The resume adds the last 5 inbox rows and the sent row. Thirty distinct bodies show that
        // no row was inserted twice.
        assertTrue(sdk.smsLogManager.readJSONFromFileAndImport(file));
        HashSet<String> bodies = new HashSet<>();
        for (ContentValues row : mine.rows(Telephony.Sms.Inbox.CONTENT_URI)) bodies.add(row.getAsString("body"));
        assertEquals(30, mine.rows(Telephony.Sms.Inbox.CONTENT_URI).size());
        assertEquals(30, bodies.size());
        assertEquals("out", mine.rows(Telephony.Sms.Sent.CONTENT_URI).get(0).getAsString("body"));
        assertEquals(31, sdk.appRMS.getNumSMSImportedIdx());
    }

    @Test
    public void aPauseInTheLastSectionLeavesTheRestForTheResume() throws Exception {
        MelraRioSDK sdk = new Phone("phone").sdk;
        DeviceContent old = new DeviceContent().register("sms");
        // Only the Conversations section holds rows, so the pause falls inside it.
        for (int i = 0; i < 30; i++) old.add(Telephony.Sms.Conversations.CONTENT_URI, "address", "555", "body", "c" + i, "date", i, "read", 1);
        String file = sdk.smsLogManager.loadSMSAndWriteJSON();

        DeviceContent mine = pausedAtTheFirstChunk(sdk);
        assertFalse(sdk.smsLogManager.readJSONFromFileAndImport(file));
        assertTrue(sdk.smsLogManager.readJSONFromFileAndImport(file));
        assertEquals(30, mine.rows(Telephony.Sms.Conversations.CONTENT_URI).size());
    }

    /** This phone's SMS provider, where the user pauses the import while its first chunk goes in. */
    private static DeviceContent pausedAtTheFirstChunk(MelraRioSDK sdk_) {
        // A one-element array lets the anonymous provider count its calls. Only the first
        // bulkInsert pauses, and its rows are still inserted through super.
        int[] chunks = new int[1];
        return new DeviceContent() {
            @Override
            public int bulkInsert(Uri uri_, ContentValues[] values_) {
                if (chunks[0]++ == 0) sdk_.pauseSMSImport();
                return super.bulkInsert(uri_, values_);
            }
        }.register("sms");
    }

    @Test
    public void callLogFileCarriesTheCallsAndAddsOnlyThoseMissing() throws Exception {
        MelraRioSDK sdk = new Phone("phone").sdk;
        new DeviceContent().register("call_log")
                .add(CallLog.Calls.CONTENT_URI, "number", "5550101", "type", 1, "date", 1500000000000L, "duration", 60)
                .add(CallLog.Calls.CONTENT_URI, "number", "5550102", "type", 3, "date", 1500000005000L, "duration", 0);
        String file = sdk.appUtils.makeCallLogFile();

        // This phone already holds the 5550101 call from the file.
        DeviceContent mine = new DeviceContent().register("call_log")
                .add(CallLog.Calls.CONTENT_URI, "number", "5550101", "type", 1, "date", 1500000000000L, "duration", 60);
        assertEquals(2, sdk.appUtils.importCallLogFile(file));
        assertEquals(2, mine.rows(CallLog.Calls.CONTENT_URI).size());
        // The call that was missing, 5550102, is appended as row 1 with its date and type
        // unchanged.
        ContentValues added = mine.rows(CallLog.Calls.CONTENT_URI).get(1);
        assertEquals("5550102", added.getAsString(CallLog.Calls.NUMBER));
        assertEquals(Long.valueOf(1500000005000L), added.getAsLong(CallLog.Calls.DATE));
        assertEquals(Integer.valueOf(3), added.getAsInteger(CallLog.Calls.TYPE));
    }
}
