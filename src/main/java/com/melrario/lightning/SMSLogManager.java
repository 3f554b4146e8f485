package com.melrario.lightning;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exports the device's SMS mailboxes to a JSON file and imports such a file back into the
 * provider, in chunks that can be paused and resumed from a saved index.
 */
public class SMSLogManager {

    private static final String TAG = "SMSLogManager";

    /**
     * Running count of entries imported across all sections in the current import, including those
     * skipped on resume; it is persisted after each chunk.
     */
    int currentSMSImportIdx = 0;
    /**
     * Entries still to skip before inserting resumes. Each section consumes it until it reaches 0,
     * so sections must be visited in the same order on every run.
     */
    private int numSMSEntriesToSkipAtStartOfResume;

    private MelraRioSDK melraRioSDK = null;
    private Context appContext = null;

    /**
     * The cancel and pause flags are polled between sections and between chunks, so a request
     * takes effect only after the chunk in progress has been inserted.
     */
    private boolean userCanceledSMSImportFlag = false;  //true once cancelSMSImport() has been called during an SMS import
    private boolean userPausedSMSImportFlag = false;    //true once pauseSMSImport() has been called during an SMS import

    private static final String JSON_SECTION_INBOX = "inbox";
    private static final String JSON_SECTION_DRAFT = "draft";
    private static final String JSON_SECTION_OUTBOX = "outbox";
    private static final String JSON_SECTION_SENT = "sent";
    private static final String JSON_SECTION_CONVERSATIONS = "conversations";

    private static final String JSON_DATE_ID = "date";
    private static final String JSON_BODY_ID = "body";
    private static final String JSON_ADDRESS_ID = "address";
    private static final String JSON_READ_ID = "read";

    public SMSLogManager(MelraRioSDK melraRioSDK_) {
        melraRioSDK = melraRioSDK_;
        appContext = melraRioSDK.getContext();
    }

    /**
     * @return  the total number of messages currently stored on the phone; a mailbox that can't be read counts as 0.
     */
    @TargetApi(19)
    public int getCountOfMessagesOnDevice() {
        int numMessages = 0;

        numMessages += getCountOfMessagesInMailbox(Telephony.Sms.Inbox.CONTENT_URI);
        numMessages += getCountOfMessagesInMailbox(Telephony.Sms.Draft.CONTENT_URI);
        numMessages += getCountOfMessagesInMailbox(Telephony.Sms.Outbox.CONTENT_URI);
        numMessages += getCountOfMessagesInMailbox(Telephony.Sms.Sent.CONTENT_URI);
        numMessages += getCountOfMessagesInMailbox(Telephony.Sms.Conversations.CONTENT_URI);

        return numMessages;
    }

    /**
     * Returns 0 when the cursor is empty or the query throws, including a null cursor, which
     * throws on moveToFirst and is caught.
     */
    public int getCountOfMessagesInMailbox(Uri mailBoxURI_) {
        Cursor c = null;
        int numMessages = 0;
        try {
            c = appContext.getContentResolver().query(mailBoxURI_, null, null, null, null);

            if (c.moveToFirst()) {
                numMessages += c.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return numMessages;
    }


    /**
     * Read the messages from the given mailbox and return them in a list of SMSEntry objects.
     * @param print_    if true, prints out each message (described by one string) to the log.
     * @return  the list of messages, or null if the mailbox query failed
     */
    public ArrayList<SMSEntry> readSMSFromMailbox(Uri mailBoxURI_, boolean print_) {
        // Returns null if the query throws before the list is created. After that point, any
        // failure returns the rows read so far.
        Cursor c = null;
        ArrayList<SMSEntry> result = null;
        try {
            String msgData = "";
            c = appContext.getContentResolver().query(mailBoxURI_, null, null, null, null);
            result = new ArrayList<SMSEntry>();

            Log.e(TAG, "----- readSMS: -----");
            if (c.moveToFirst()) {
                do {
                    msgData = "";
                    SMSEntry newEntry = new SMSEntry();
                    // Columns other than date, body, address and read are listed in the trace
                    // string but not kept.
                    for (int idx = 0; idx < c.getColumnCount(); idx++) {
                        msgData += " " + c.getColumnName(idx) + ":" + c.getString(idx);
                        if (c.getColumnName(idx).equals("date")) {
                            newEntry.date = c.getString(idx);
                        } else if (c.getColumnName(idx).equals("body")) {
                            newEntry.body = c.getString(idx);
                        } else if (c.getColumnName(idx).equals("address")) {
                            newEntry.address = c.getString(idx);
                        } else if (c.getColumnName(idx).equals("read")) {
                            newEntry.read = c.getString(idx);
                        }
                    }

                    if (print_) {
                        Log.e(TAG, "Date: " + newEntry.date + ", Address: " + newEntry.address + ", Body: " + newEntry.body);
                    }

                    result.add(newEntry);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Load the SMS information from the phone and write it to a temporary JSON file. The file can then be
     * read and imported during a restore operation.
     * @return  the full filepath to the file on the local device, or null if there was an error.
     */
    @TargetApi(19)
    public String loadSMSAndWriteJSON() {
        // Mailboxes are read and written in the order inbox, draft, outbox, sent, conversations.
        // The import and count methods use the same order, and resume offsets depend on it.
        String result = null;

        try {
            // A null list from a failed mailbox query makes the size check below throw. The outer
            // catch then returns null.
            ArrayList<SMSEntry> inboxEntries = readSMSFromMailbox(Telephony.Sms.Inbox.CONTENT_URI, false);
            ArrayList<SMSEntry> draftEntries = readSMSFromMailbox(Telephony.Sms.Draft.CONTENT_URI, false);
            ArrayList<SMSEntry> outboxEntries = readSMSFromMailbox(Telephony.Sms.Outbox.CONTENT_URI, false);
            ArrayList<SMSEntry> sentEntries = readSMSFromMailbox(Telephony.Sms.Sent.CONTENT_URI, false);
            ArrayList<SMSEntry> convEntries = readSMSFromMailbox(Telephony.Sms.Conversations.CONTENT_URI, false);


            FileWriter fw = null;
            try {
                String pathToTmpFolder = melraRioSDK.appUtils.getMelrarioInternalTmpFolderPathAsString();

                // The file name is fixed, so each export overwrites the previous one.
                File f = new File(pathToTmpFolder, "smsLog.sms");
                fw = new FileWriter(f);

                JSONObject masterJSON = new JSONObject();
                // Empty mailboxes get no section, and readers treat a missing section as zero
                // entries.
                if (inboxEntries.size() > 0) {
                    writeJSONToMasterJSON(masterJSON, inboxEntries, JSON_SECTION_INBOX);
                }
                if (draftEntries.size() > 0) {
                    writeJSONToMasterJSON(masterJSON, draftEntries, JSON_SECTION_DRAFT);
                }
                if (outboxEntries.size() > 0) {
                    writeJSONToMasterJSON(masterJSON, outboxEntries, JSON_SECTION_OUTBOX);
                }
                Log.d(TAG, "writing sent..." + sentEntries.size());
                if (sentEntries.size() > 0) {
                    writeJSONToMasterJSON(masterJSON, sentEntries, JSON_SECTION_SENT);
                }
                if (convEntries.size() > 0) {
                    writeJSONToMasterJSON(masterJSON, convEntries, JSON_SECTION_CONVERSATIONS);
                }

                Log.d(TAG, "masterJSON: " + masterJSON.toString());

                fw.write(masterJSON.toString());
                result = f.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fw != null) {
                    try {
                        fw.flush();
                        fw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }



    /**
     * Given an ArrayList<SMSEntry> entries_, create a JSONArray of corresponding JSONObjects that
     * capture the message entries. Note these should not be confused with the Cursor entries returned from the mailboxes!
     * Then write this ArrayList into masterJSON as a JSONArray with the section name sectionTitle_
     * @param jsonObj_
     * @param entries_
     * @param sectionTitle_
     */
    public void writeJSONToMasterJSON(JSONObject jsonObj_, ArrayList<SMSEntry> entries_, String sectionTitle_) {
        JSONArray jsonArr = new JSONArray();

        if (entries_ != null) {
            for (SMSEntry entry : entries_) {
                JSONObject jsonEntryObj = entry.createJSONObject();
                if (jsonEntryObj == null) {
                    Log.d(TAG, "null jsonEntryObj!");
                } else {
                    jsonArr.put(jsonEntryObj);
                }
            }
        }

        try {
            jsonObj_.put(sectionTitle_, jsonArr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Count the total number of SMS entries in the JSON file
     *
     * @param fullPathToFileOnDevice  full path (string) to the file that holds the SMS log JSON.
     * @return  the number of entries, or 0 if no file was found, or 0 for any error condition
     */
    @TargetApi(19)
    public int countSMSLogEntriesInJSONFile(String fullPathToFileOnDevice) {
        // Only the number of array elements is counted, and each section is counted on its own. A
        // missing section adds 0, while a parse failure leaves the total at whatever was summed
        // before it.
        int numEntries = 0;
        if (fullPathToFileOnDevice == null) {
            numEntries = 0;
        } else {
            FileInputStream fis = null;
            try {
                File f = new File(fullPathToFileOnDevice);
                if (f.exists()) {
                    byte[] buffer = fullyReadFileToBytes(f);
                    String bufferStr = new String(buffer);
                    Log.d(TAG, bufferStr);

                    JSONObject jsonObject = new JSONObject(bufferStr);
                    numEntries += countSMSForType(jsonObject, JSON_SECTION_INBOX, Telephony.Sms.Inbox.CONTENT_URI);
                    numEntries += countSMSForType(jsonObject, JSON_SECTION_DRAFT, Telephony.Sms.Draft.CONTENT_URI);
                    numEntries += countSMSForType(jsonObject, JSON_SECTION_OUTBOX, Telephony.Sms.Outbox.CONTENT_URI);
                    numEntries += countSMSForType(jsonObject, JSON_SECTION_SENT, Telephony.Sms.Sent.CONTENT_URI);
                    numEntries += countSMSForType(jsonObject, JSON_SECTION_CONVERSATIONS, Telephony.Sms.Conversations.CONTENT_URI);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return numEntries;
    }


    /**
     * Read the SMS information for this phone that from fullPathToSMSFile_ and create the message
     * entries for the appropriate mailboxes.
     *
     * @param fullPathToSMSFile_  full path (as a string) to the file on the device
     * @return  false if the user canceled or paused the import, true otherwise
     */
    @TargetApi(19)
    public boolean readJSONFromFileAndImport(String fullPathToSMSFile_) {
        // Returns true for a null path, a missing file, or a parse error. Only a cancel or pause
        // seen at a section boundary returns false.
        boolean result = true;
        if (fullPathToSMSFile_ == null) {
            result = true;
        } else {
            FileInputStream fis = null;

            //get resume information here
            currentSMSImportIdx = melraRioSDK.appRMS.getNumSMSImportedIdx();
            numSMSEntriesToSkipAtStartOfResume = currentSMSImportIdx;
            try {
                File f = new File(fullPathToSMSFile_);
                if (f.exists()) {
                    // The flags are cleared only once the file is known to exist. A cancel from an
                    // earlier run therefore does not stop this one.
                    userCanceledSMSImportFlag = false;
                    userPausedSMSImportFlag = false;

                    byte[] buffer = fullyReadFileToBytes(f);
                    String bufferStr = new String(buffer);
                    Log.d(TAG, "------ SMS buffer -----");
                    Log.d(TAG, bufferStr);
                    Log.d(TAG, "------ SMS buffer -----");

                    //make sure users see the count go from 1..End, not 0..End-1
                    int fakeStartIdxForInititalizationProgressDisplay = currentSMSImportIdx;
                    if (fakeStartIdxForInititalizationProgressDisplay == 0) {
                        fakeStartIdxForInititalizationProgressDisplay = 1;
                    }
                    // The third argument is true for this first call only, and false afterwards.
                    melraRioSDK.updateUIWithSMSImportProgress(fakeStartIdxForInititalizationProgressDisplay, melraRioSDK.numSMSLogEntriesCurrentlyImporting, true);

                    JSONObject jsonObject = new JSONObject(bufferStr);

                    Log.d(TAG, "saving inbox...");
                    // Each section is guarded the same way so that a pause or cancel stops before
                    // the next section starts. It also runs the cleanup that keeps the file on
                    // pause and deletes it on cancel.
                    if (userCanceledSMSImportFlag || userPausedSMSImportFlag) {
                        onUserCanceledOrPausedSMSImport();
                        return false;
                    } else {
                        melraRioSDK.updateUIWithSMSImportProgress(fakeStartIdxForInititalizationProgressDisplay, melraRioSDK.numSMSLogEntriesCurrentlyImporting, false);
                        saveSMSForType(jsonObject, JSON_SECTION_INBOX, Telephony.Sms.Inbox.CONTENT_URI);
                    }


                    Log.d(TAG, "saving draft...");
                    if (userCanceledSMSImportFlag || userPausedSMSImportFlag) {
                        onUserCanceledOrPausedSMSImport();
                        return false;
                    } else {
                        saveSMSForType(jsonObject, JSON_SECTION_DRAFT, Telephony.Sms.Draft.CONTENT_URI);
                    }

                    Log.d(TAG, "saving outbox...");
                    if (userCanceledSMSImportFlag || userPausedSMSImportFlag) {
                        onUserCanceledOrPausedSMSImport();
                        return false;
                    } else {
                        saveSMSForType(jsonObject, JSON_SECTION_OUTBOX, Telephony.Sms.Outbox.CONTENT_URI);
                    }

                    Log.d(TAG, "saving sent...");
                    if (userCanceledSMSImportFlag || userPausedSMSImportFlag) {
                        onUserCanceledOrPausedSMSImport();
                        return false;
                    } else {
                        saveSMSForType(jsonObject, JSON_SECTION_SENT, Telephony.Sms.Sent.CONTENT_URI);
                    }

                    Log.d(TAG, "saving conv...");
                    if (userCanceledSMSImportFlag || userPausedSMSImportFlag) {
                        onUserCanceledOrPausedSMSImport();
                        return false;
                    } else {
                        saveSMSForType(jsonObject, JSON_SECTION_CONVERSATIONS, Telephony.Sms.Conversations.CONTENT_URI);
                    }
                    if (userCanceledSMSImportFlag || userPausedSMSImportFlag) {
                        onUserCanceledOrPausedSMSImport();
                        return false;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    /**
     * The uri_ argument is unused, and the count does not look at entry contents.
     */
    private int countSMSForType(JSONObject jsonObject_, String sectionTitle_, Uri uri_) {
        int numEntries = 0;

        try {
            JSONArray jArr = jsonObject_.getJSONArray(sectionTitle_);
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject obj = jArr.getJSONObject(i);

                numEntries++;
            }
        } catch (JSONException ex) {
            Log.d(TAG, "no value for " + sectionTitle_);
        }

        return numEntries;
}

    private void saveSMSForType(JSONObject jsonObject_, String sectionTitle_, Uri uri_) {
        try {
            JSONArray jArr = jsonObject_.getJSONArray(sectionTitle_);
            if (jArr != null) {
                final int len = jArr.length();
                //allows resume from arbitrary point (numSMSEntriesToSkipAtStartOfResume)
                if (numSMSEntriesToSkipAtStartOfResume >= len) {
                    numSMSEntriesToSkipAtStartOfResume -= len;

                } else {
                    int chunkIdx = 0;
                    int currentSMSIdxThisSection = numSMSEntriesToSkipAtStartOfResume;
                    // The offset is cleared so that later sections start at their first entry.
                    numSMSEntriesToSkipAtStartOfResume = 0; //this value only applies to the section where the resume starts.

                    // Inserts are done 25 rows per bulkInsert. For example, 60 entries give chunks
                    // of 25, 25 and 10, with progress saved after each.
                    int maxChunkSize = 25;
                    // A cancel or pause stops only at a chunk boundary, and the saved index then
                    // points just past the last chunk inserted.
                    while (currentSMSIdxThisSection < len && !userCanceledSMSImportFlag && !userPausedSMSImportFlag) {
                        int currentChunkSize = Math.min(maxChunkSize, len - currentSMSIdxThisSection);
                        ContentValues[] values = new ContentValues[currentChunkSize];
                        Log.e(TAG, "saveSMSForType: chunk(" + chunkIdx + ") size= " + currentChunkSize);

                        for (int i = 0; i < currentChunkSize; i++) {
                            JSONObject obj = jArr.getJSONObject(currentSMSIdxThisSection);

                            SMSEntry entry = new SMSEntry();
                            entry.readFromJSON(obj);

                            // A contact lookup is done only for entries from the inbox section.
                            values[i] = createContentValueForEntry(entry, JSON_SECTION_INBOX.equals(sectionTitle_));

                            currentSMSImportIdx++;
                            currentSMSIdxThisSection++;
                        }
                        int numInsertedWithBulk = appContext.getContentResolver().bulkInsert(uri_, values);
                        Log.e(TAG, "just did bulk import of chunkIdx: " + chunkIdx + ", numInserted: " + numInsertedWithBulk);
                        // A short insert is only logged. The index still advances as though every
                        // row had been saved, so a resume will not retry those rows.
                        if (numInsertedWithBulk != values.length) {
                            Log.e(TAG, "ERROR IMPORTING BULK!");
                        }

                        //save progress so the import can be resumed later
                        melraRioSDK.appRMS.setNumSMSImportedIdx(currentSMSImportIdx);
                        melraRioSDK.updateUIWithSMSImportProgress(currentSMSImportIdx, melraRioSDK.numSMSLogEntriesCurrentlyImporting, false);
                        Log.e(TAG, "just updated UI for chunkIdx: " + chunkIdx);
                        chunkIdx++;
                    }
                }

            }

        } catch (JSONException ex) {
            Log.d(TAG, "no value for " + sectionTitle_);
        }

}

    private ContentValues createContentValueForEntry(SMSEntry entry_, boolean isInbox_) {
        ContentValues values = new ContentValues();

        // Null fields are left out rather than stored as null, so the provider applies its own
        // defaults.
        if (entry_.date != null) {
            values.put(Telephony.TextBasedSmsColumns.DATE, entry_.date);
        }
        if (entry_.body != null) {
            values.put(Telephony.TextBasedSmsColumns.BODY, entry_.body);
        }
        if (entry_.address != null) {
            values.put(Telephony.TextBasedSmsColumns.ADDRESS, entry_.address);
        }
        if (entry_.read != null) {
            values.put(Telephony.TextBasedSmsColumns.READ, entry_.read);
        }

        //if the message is only in your inbox, have your phone go lookup the appropriate contact id for the phone number
        if (isInbox_) {
            String contactID = melraRioSDK.getContactIDForPhoneNumber(entry_.address);
            if (contactID != null) {
                Log.e( "DevTrace", "Setting address {" + entry_.address + "}, contactID=" + contactID );
                values.put(Telephony.TextBasedSmsColumns.PERSON, contactID);
            }
        }

        return values;
    }


    /**
     * Reads the whole file into a byte array.
     */
    byte[] fullyReadFileToBytes(File f) throws IOException {
        // The size is taken once up front, and the file is assumed to fit in an int. If the file
        // shrinks while being read, read returns -1 and the copy throws.
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];
        FileInputStream fis = new FileInputStream(f);
        try {

            // A single read may return fewer bytes than asked for. The loop keeps filling the
            // rest, placing each piece at offset size minus remain.
            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        }  catch (IOException e){
            throw e;
        } finally {
            fis.close();
        }

        return bytes;
    }

    /**
     * Sets the flag userCanceledSMSImportFlag to true, causing whichever section of the code is currently
     * importing to gracefully cancel.
     */
    public void cancelSMSImport() {
        try {
            userCanceledSMSImportFlag = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the flag userPausedSMSImportFlag to true, causing whichever section of the code is currently
     * importing to gracefully pause.
     */
    public void pauseSMSImport() {
        try {
            userPausedSMSImportFlag = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called when the user cancels or pauses an SMS import.
     */
    private void onUserCanceledOrPausedSMSImport() {
        Log.e(TAG, "onUserCanceledOrPausedSMSImport: implement callback to get rid of dialog");

        //we actually want to save the file in case we want to resume, only delete if user pressed cancel
        if (!userPausedSMSImportFlag) {
            melraRioSDK.appUtils.deleteFileAtStringPath(melraRioSDK.pathToSMSJSONFileForImport);
        }
    }

    /**
     * A grouping class that makes it easier to read/write the JSON objects. When writing to a JSON
     * file, the SMSEntry objects go into the JSON file, but when reading from the mailboxes, the
     * Cursor entries are the ones being read.
     */
    class SMSEntry {
        /**
         * Provider values are all kept as strings, so dates and the read flag go round the JSON as
         * text.
         */
        public String date;
        public String body;
        public String address;
        public String read;

        public SMSEntry() {
            date = null;
            body = null;
            address = null;
            read = null;
        }

        /**
         * Read an SMS entry from a JSON object and store the fields into this object.
         * @param jObj_
         */
        public void readFromJSON(JSONObject jObj_) {
            // Each missing key becomes null by itself rather than aborting the whole entry.
            try {
                date = readStringFromJSON(jObj_, JSON_DATE_ID);
                body = readStringFromJSON(jObj_, JSON_BODY_ID);
                address = readStringFromJSON(jObj_, JSON_ADDRESS_ID);
                read = readStringFromJSON(jObj_, JSON_READ_ID);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Null fields are left out, so an entry with nothing set serialises as an empty object
         * that is still added.
         */
        public JSONObject createJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                if (date != null) {
                    jsonObject.put(JSON_DATE_ID, date);
                }
                if (body != null) {
                    jsonObject.put(JSON_BODY_ID, body);
                }
                if (address != null) {
                    jsonObject.put(JSON_ADDRESS_ID, address);
                }
                if (read != null) {
                    jsonObject.put(JSON_READ_ID, read);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        private String readStringFromJSON(JSONObject jObj_, String fieldName_) {
            String result = null;

            try {
                result = jObj_.getString(fieldName_);
            } catch (JSONException ex) {
                //value not found
            }

            return result;
        }

    }
}
