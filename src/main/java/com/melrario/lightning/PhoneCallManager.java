/*
 * Copies call-log entries between the Android call log and a JSON file, in both directions.
 * loadPhoneLogFromDevice fills the device list from the CallLog provider, and writeJSONToFile
 * saves that list under "calls" as callLog.cll in the SDK temp folder, so a load must come first
 * or the file holds an empty array. Import reads a file into the received list, reloads the device
 * list, and inserts each received entry that matches no device entry on all four fields. Every
 * CallEntry field is kept as text and is parsed only when printing or inserting. Most errors are
 * caught and printed rather than thrown.
 */
package com.melrario.lightning;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCallManager {
	private static final String TAG = "PhoneCallManager";
	private Context appContext = null;
	/**
	 * Snapshot of the device call log; it is the source for export and the reference set for
	 * duplicate checks during import.
	 */
	private ArrayList<CallEntry> callLogOnDevice = null;
	/**
	 * Entries parsed from an import file; rebuilt only when readJSONFromFile finds the file.
	 */
	private ArrayList<CallEntry> callLogReceived = null;
	
	/**
	 * These keys are shared by createJSONObject, readFromJSON and the completeness check in
	 * readJSONFromFile, so renaming one changes the file format.
	 */
	private static final String JSON_ARRAY_ID = "calls";
	private static final String JSON_PHONE_ID = "phone";
	private static final String JSON_CALLTYPE_ID = "callType";
	private static final String JSON_CALLDATE_ID = "callDate";
	private static final String JSON_CALLDURATION_ID = "callDuration";
	
	/*
	 * Manages the sending and loading of call log entries on android
	 */
	private MelraRioSDK melraRioSDK = null;
	/**
	 * The SDK supplies both the Context used for content queries and the temp folder path used by
	 * writeJSONToFile.
	 */
	PhoneCallManager(MelraRioSDK melraRioSDK_){
		melraRioSDK = melraRioSDK_;
		appContext = melraRioSDK_.getContext();
		callLogOnDevice = new ArrayList<CallEntry>();
		callLogReceived = new ArrayList<CallEntry>();
	}
	
	/*
	 * create a .cll file and write all call entries to it in a json array
	 */
	public String writeJSONToFile(){
		// Stays null unless every step succeeds, so callers must treat a null return as a failed
		// export.
		String pathToJSON = null;
		FileWriter jsonOutputFile = null;
		
		try{
			
		    //create json object to write out to
		    JSONObject jObj = new JSONObject();
		    
		    //create json array
			JSONArray callJArray = new JSONArray();
			if (callLogOnDevice != null){
				for (CallEntry entry : callLogOnDevice){
			
					JSONObject jObjEntry = entry.createJSONObject();
					callJArray.put(jObjEntry);
				}				
			}
			
			jObj.put(JSON_ARRAY_ID, callJArray);
		    
		    String pathToTmpFolder = melraRioSDK.appUtils.getMelrarioInternalTmpFolderPathAsString();
		    String jFileName = "callLog.cll";
			File jFile = new File(pathToTmpFolder, jFileName);
			// FileWriter truncates an existing callLog.cll, so each export replaces the previous
			// one.
			jsonOutputFile = new FileWriter(jFile);
			jsonOutputFile.write(jObj.toString());
			pathToJSON = jFile.getAbsolutePath();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if (jsonOutputFile != null){
				try{
					// Flush and close run in finally so the handle is released even when the write
					// throws.
					jsonOutputFile.flush();
					jsonOutputFile.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		return pathToJSON;
	}
	
	/*
	 * Reads in the call entries from the info json file.
	 */
	public void readJSONFromFile(String path_){
		
		// A null path returns early and leaves the previous received list in place.
		if (path_ == null){
			return;
		}
		
		FileInputStream fileIn = null;
		
		try{
			File jFile = new File(path_);
			if (jFile.exists()){
				fileIn = new FileInputStream(jFile);
				
				// The buffer is sized from available() and filled with a single read, and the
				// bytes are then treated as the whole JSON text.
				int sizeofJSON = fileIn.available();
				byte[] jsonBytes = new byte[sizeofJSON];
				fileIn.read(jsonBytes);
				fileIn.close();
				
				callLogReceived = new ArrayList<CallEntry>();
				JSONObject jObj = new JSONObject(new String(jsonBytes));
				// A missing "calls" key throws here; the exception is caught below, leaving the
				// freshly emptied list.
				JSONArray jArray = jObj.getJSONArray(JSON_ARRAY_ID);
				for (int i = 0; i < jArray.length(); i++){
					JSONObject entryJObj = jArray.getJSONObject(i);
					// An entry lacking any of the four keys is skipped, so the log index counts
					// raw array positions; with three objects where the second lacks "phone", two
					// entries are kept.
					if (!entryJObj.has(JSON_PHONE_ID) || !entryJObj.has(JSON_CALLTYPE_ID) ||
						!entryJObj.has(JSON_CALLDATE_ID) || !entryJObj.has(JSON_CALLDURATION_ID)){
						Log.d(TAG, "Skipping incomplete call entry at index " + i);
						continue;
					}
					CallEntry callEntry = new CallEntry();
					callEntry.readFromJSON(entryJObj);
					callLogReceived.add(callEntry);	
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if (fileIn != null){
				try{
					fileIn.close();
				}
				catch(IOException e){
					e.printStackTrace();					
				}
			}
		}
	}
	
	/*
	 * Loads all of the on device call logs
	 */
	public void loadPhoneLogFromDevice(){
		Cursor callLogDataCur = null;
		// The list is cleared first so repeated loads do not accumulate duplicates.
		callLogOnDevice.clear();
		
		try{
			ContentResolver contentResolver = appContext.getContentResolver();
	        // The query passes no projection, selection or sort, so it fetches every column of
	        // every call row.
	        callLogDataCur = contentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
	        
	        //loop through and add all the data to an object array
	        int number = callLogDataCur.getColumnIndex(CallLog.Calls.NUMBER);    
			int type = callLogDataCur.getColumnIndex( CallLog.Calls.TYPE); 
			int date = callLogDataCur.getColumnIndex( CallLog.Calls.DATE);
			int  duration = callLogDataCur.getColumnIndex( CallLog.Calls.DURATION);
	        // Each row becomes one CallEntry with all four columns read as strings; DATE holds
	        // milliseconds since the epoch, which getDate turns back into a Date.
	        while (callLogDataCur.moveToNext()) {
	        	CallEntry entry = new CallEntry();
	        	entry.phNumber = callLogDataCur.getString(number);
	        	entry.callType = callLogDataCur.getString(type);
	        	entry.callDateStr = callLogDataCur.getString(date);
	        	entry.callDuration = callLogDataCur.getString(duration);
	        	
	        	//add the entry to the array list
	        	callLogOnDevice.add(entry);
	        }
		}
		catch(Exception e){
			e.printStackTrace();	
		}
		finally{
			if (callLogDataCur != null){
				callLogDataCur.close();
			}
		}
	}

	public void printLog(ArrayList<CallEntry> log_){
		Log.d(TAG, "----- Call Log -----");
		
		// A null or empty list prints a placeholder between the header and footer lines.
		if (log_ == null || log_.size() == 0){
			Log.d(TAG, "Empty call log");			
		}
		else{
			for (CallEntry entry : log_){
				entry.print();
			}			
		}
		
		
		Log.d(TAG, "----- End Call Log -----");
	}
	
	/*
	 * import the call log file into the phone
	 */
	public int importCallLogIntoPhoneFromFile(String path_){
		int importedEntries = 0;
		// A null, empty or whitespace-only path imports nothing and returns 0.
		if (path_ == null || path_.trim().length() == 0){
			return importedEntries;
		}
		
		try{
			//read json into arraylist
			readJSONFromFile(path_);
			
			// Checked before the device reload so an empty or unreadable file avoids a full
			// call-log query.
			if (callLogReceived == null || callLogReceived.size() == 0){
				//nothing to add
				return importedEntries;
			}
			
			//load phone logs
			loadPhoneLogFromDevice();
			
			//loop through each entry and insert into android
			//before inserting, check if it doesn't already exist
			ContentResolver contentResolver = appContext.getContentResolver();
			for (CallEntry entry : callLogReceived){
				// The comparison runs against the device snapshot loaded just before this loop.
				boolean entryAlreadyInList = checkIsEntryInList(entry);
				if (!entryAlreadyInList){
					entry.insertCallIntoPhone(contentResolver);
				}
			}
			
			// The count covers every received entry, not only those inserted; with five entries in
			// the file and two already on the device, three are inserted and 5 is returned.
			importedEntries = callLogReceived.size();
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return importedEntries;
	}
	
	/**
	 * Linear scan; a match needs all four strings to be equal exactly, so a duration of "60" and
	 * one of "060" count as different calls.
	 */
	private boolean checkIsEntryInList(CallEntry newEntry_){
		boolean entryFound = false;

		for (CallEntry origEntry : callLogOnDevice){
			if (newEntry_.phNumber.equals(origEntry.phNumber) &&
				newEntry_.callDateStr.equals(origEntry.callDateStr) &&				
				newEntry_.callDuration.equals(origEntry.callDuration) &&
				newEntry_.callType.equals(origEntry.callType)){
				entryFound = true;
				break;
			}
		}
		
		return entryFound;
	}
	
	/**
	 * Fields default to empty strings, so an entry never filled from a source holds "" rather than
	 * null.
	 */
	class CallEntry{
		String phNumber = "";
		String callType = "";
		String callDateStr = "";
		String callDuration = "";
		
		public JSONObject createJSONObject() {
			JSONObject jObj = new JSONObject();
			// On a JSONException the partly filled object is still returned.
			try {
				jObj.put(JSON_PHONE_ID, phNumber);
				jObj.put(JSON_CALLTYPE_ID, callType);
				jObj.put(JSON_CALLDATE_ID, callDateStr);
				jObj.put(JSON_CALLDURATION_ID, callDuration);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return jObj;
		}

		public void readFromJSON(JSONObject jObj_) {
			try{
				// If a later getString throws, the fields read before it keep their new values and
				// the rest keep their old ones.
				phNumber = jObj_.getString(JSON_PHONE_ID);
				callType = jObj_.getString(JSON_CALLTYPE_ID);
				callDateStr = jObj_.getString(JSON_CALLDATE_ID);
				callDuration = jObj_.getString(JSON_CALLDURATION_ID);				
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * The binary form writes the fields in this order, and readFromFile must read them back in
		 * the same order.
		 */
		public void writeToFile(DataOutputStream dos_) {
			try{
				dos_.writeUTF(phNumber);
				dos_.writeUTF(callType);
				dos_.writeUTF(callDateStr);
				dos_.writeUTF(callDuration);
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
		
		public void readFromFile(DataInputStream dis_) {
			try{
				phNumber = dis_.readUTF();
				callType = dis_.readUTF();
				callDateStr = dis_.readUTF();
				callDuration = dis_.readUTF();
			}
			catch(Exception e){
				e.printStackTrace();
			}			
		}
		
		public Date getDate(){
			// Only null yields null; a non-numeric or empty string throws NumberFormatException.
			// For example, "1000" gives one second after the epoch.
			return callDateStr == null ? null : new Date(Long.valueOf(callDateStr));
		}
		
		public void print(){
			Log.d(TAG, "\nPhone: " + phNumber +
					   "\nType: " + getCallTypeStr() + 
					   "\nDate: " + getDate() + 
					   "\nDuration: " + callDuration);
		}

		public String getCallTypeStr() {
			String callType = null;
			
			// A non-numeric type throws here; a numeric type outside the three cases returns null.
			// For example, "2" maps to OUTGOING.
			int type = Integer.parseInt(this.callType);
		    switch (type) {
	        	case android.provider.CallLog.Calls.INCOMING_TYPE:  {
	        		callType = "INCOMING";
	        		break; 
	        	}
	        	
	        	case android.provider.CallLog.Calls.OUTGOING_TYPE:  {
	        		callType = "OUTGOING";
	        		break; 
	        	}
	        	
	        	case android.provider.CallLog.Calls.MISSED_TYPE:  {
	        		callType = "MISSED";
	        		break; 
	        	}
	        	
	        	default:  {
	        		break; 
	        	}
		    }
			
			return callType;
		}
		
		/**
		 * Any unparseable date, duration or type throws NumberFormatException, which is caught, so
		 * that entry is not inserted. Other exceptions from insert reach the caller's catch and
		 * end the import loop.
		 */
		public void insertCallIntoPhone(ContentResolver contentResolver_){
			ContentValues values = null;
			try{
				values = new ContentValues();
				values.put(CallLog.Calls.NUMBER, phNumber);
				
				Date callDate = getDate();
				// DATE is added only when a date could be built, so the provider applies its own
				// value otherwise.
				if (callDate != null){
					values.put(CallLog.Calls.DATE, getDate().getTime());
				}
				
				values.put(CallLog.Calls.DURATION, Long.valueOf(callDuration));

				if (callType != null){
					values.put(CallLog.Calls.TYPE, Integer.parseInt(callType));					
				}
				
				contentResolver_.insert(CallLog.Calls.CONTENT_URI, values);
				
				
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
	}
}
